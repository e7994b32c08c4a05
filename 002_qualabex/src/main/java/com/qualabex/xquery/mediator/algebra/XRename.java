package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Operator that binds the value of a source variable to a target variable
 * and, optionally, the position of the item to a positional variable.
 */
public class XRename extends XUnaryOperator {
	/**
	 * Name of source variable.
	 * 
	 * @invariant sourceVariable != null
	 */
	private String sourceVariable;

	/**
	 * Name of target variable.
	 * 
	 * @invariant targetVariable != null
	 */
	private String targetVariable;

	/**
	 * Calculated quantifier and necessary type information of the
	 * target variable.
	 */
	private XQType xqtypeTargetVariable = null;
	
	/**
	 * Name of positional variable.
	 * It can be null.
	 */
	private String positionalVariable;
	
	/**
	 * Calculated quantifier and necessary type information of the
	 * positional variable.
	 */
	private XQType xqtypePositionalVariable = null;

	/**
	 * True if this operator is part of a XQuantify operator construction.
	 */
	private boolean isChildOfXQuantify;

	/**
	 * A sequence type declaration (optional).
	 */
	private SequenceType typeDeclaration = null;

	/**
	 * True if a type declaration is associated with the XRename operator.
	 */
	private boolean hasTypeDeclaration;

	/**
	 * True if this operator is sensitive to the scope.
	 */
	private boolean isScopeSensitive;
	
	/**
	 * Creates a XRename operator.
	 * 
	 * @param sourceVariable source variable
	 * @param targetVariable target variable
	 * @param child child operator
	 * @invariant sourceVariable != null
	 * @invariant targetVariable != null
	 * @precondition child != null
	 */
	XRename(String sourceVariable, String targetVariable, XOperator child) {
		super(child);
		
		assert sourceVariable != null;
		assert targetVariable != null;
		
		this.sourceVariable = sourceVariable;
		this.targetVariable = targetVariable;
		// Only this constructor leaves the positional variable null. That keeps
		// hasPositionalVariable() false, which setChildOfXQuantify() and setNotChildOfXQuantify()
		// require.
		positionalVariable = null;
		isChildOfXQuantify = false;
		typeDeclaration = null;
		hasTypeDeclaration = false;
	}

	/**
	 * Creates a XRename operator.
	 * 
	 * @param sourceVariable source variable
	 * @param targetVariable target variable
	 * @param positionalVariable positional variable
	 * @param child child operator
	 * @invariant sourceVariable != null
	 * @invariant targetVariable != null
	 * @invariant positionalVariable != null
	 * @precondition child != null
	 */
	XRename(String sourceVariable, String targetVariable, String positionalVariable, XOperator child) {
		super(child);
		
		assert sourceVariable != null;
		assert targetVariable != null;
		assert positionalVariable != null;
		
		this.sourceVariable = sourceVariable;
		this.targetVariable = targetVariable;
		this.positionalVariable = positionalVariable;
		// isChildOfXQuantify is not assigned here, so it keeps the field default of false.
		typeDeclaration = null;
		hasTypeDeclaration = false;
	}
	
	/**
	 * Returns the source variable.
	 * 
	 * @return the source variable
	 * @postcondition RET != null
	 */
	public String getSourceVariable() {
		return sourceVariable;
	}
	
	/**
	 * Sets the source variable.
	 * 
	 * @param sourceVariable new value for the source variable
	 * @precondition sourceVariable != null
	 */
	public void setSourceVariable(String sourceVariable) {
		assert sourceVariable != null;
		this.sourceVariable = sourceVariable;
	}

	/**
	 * Returns the target variable name.
	 * 
	 * @return the target variable
	 * @postcondition RET != null
	 */
	public String getTargetVariable() {
		return targetVariable;
	}

	/**
	 * Sets the target variable name.
	 * 
	 * @param targetVariable new value for the target variable
	 * @precondition targetVariable != null
	 */
	public void setTargetVariable(String targetVariable) {
		assert targetVariable != null;
		this.targetVariable = targetVariable;
	}

	/**
	 * Returns the quantifier of the target variable.
	 * 
	 * @return quantifier of the target variable
	 * @precondition xqtypeTargetVariable != null
	 * @postcondition RET == 0 || xqtypeTargetVariable.isEmpty()
	 */
	public int getQuantifierTargetVariable() {
		// The target type is filled in only by calculateQuantifiers(). Calling this earlier trips
		// the assertion.
		assert xqtypeTargetVariable != null;
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
		       xqtypeTargetVariable.isEmpty();
		return xqtypeTargetVariable.quantifier();
	}

	/**
	 * Returns the type information of the target variable.
	 * 
	 * @return type information of the target variable
	 * @precondition xqtypeTargetVariable != null
	 * @postcondition RET.quantifier() == 0 || xqtypeTargetVariable.isEmpty()
	 */
	public XQType getXQTypeTargetVariable() {
		assert xqtypeTargetVariable != null;
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
		       xqtypeTargetVariable.isEmpty();
		return xqtypeTargetVariable;
	}

	/**
	 * Returns the quantifier of the positional variable.
	 * 
	 * @return quantifier of the positional variable
	 * @precondition hasPositionalVariable()
	 * @postcondition RET == 0
	 */
	public int getQuantifierPositionalVariable() {
		// calculateQuantifiers() always sets the positional type, but reading it is allowed only
		// when a positional variable exists.
		assert hasPositionalVariable();
		assert xqtypePositionalVariable != null;
		assert xqtypePositionalVariable.quantifier() == Quantifier.ONE;
		return xqtypePositionalVariable.quantifier();
	}

	/**
	 * Returns the type information of the positional variable.
	 * 
	 * @return type information of the positional variable
	 * @precondition hasPositionalVariable()
	 * @postcondition RET.quantifier() == 0
	 */
	public XQType getXQTypePositionalVariable() {
		assert hasPositionalVariable();
		assert xqtypePositionalVariable != null;
		assert xqtypePositionalVariable.quantifier() == Quantifier.ONE;
		return xqtypePositionalVariable;
	}
	
	/**
	 * Returns the positional variable name.
	 * 
	 * @return the positional variable
	 */
	public String getPositionalVariable() {
		return positionalVariable;
	}

	/**
	 * Sets the positional variable name.
	 * 
	 * @param positionalVariable new value for the positional variable
	 * @precondition positionalVariable != null
	 * @precondition hasPositionalVariable()
	 */
	public void setPositionalVariable(String positionalVariable) {
		assert positionalVariable != null;
		// This only renames an existing positional variable. It cannot turn a plain rename into a
		// positional one, because the constructor fixes that choice.
		assert hasPositionalVariable();
		this.positionalVariable = positionalVariable;
	}

	/**
	 * Query, if a positional variable exists.
	 * 
	 * @return True, if a positional variable exists
	 */
	public boolean hasPositionalVariable() {
		return positionalVariable != null;
	}

	/**
	 * Sets a sequence type declaration. 
	 * 
	 * @param sequenceType sequence type declaration
	 * @precondition sequenceType != null
	 * @precondition xqtypeTargetVariable == null
	 * @precondition typeDeclaration == null
	 * @precondition !hasTypeDeclaration
	 */
	public void setTypeDeclaration(SequenceType sequenceType) {
		assert sequenceType != null;
		// The declaration may be set at most once, and only before calculateQuantifiers() has
		// computed the target type.
		assert xqtypeTargetVariable == null;
		assert typeDeclaration == null;
		assert !hasTypeDeclaration;
		
		typeDeclaration = sequenceType;
		hasTypeDeclaration = true;
	}
	
	/**
	 * Returns the sequence type declaration.
	 * 
	 * @return sequence type declaration
	 * @precondition hasTypeDeclaration
	 * @precondition typeDeclaration != null
	 */
	public SequenceType getTypeDeclaration() {
		assert hasTypeDeclaration;
		assert typeDeclaration != null;
		return typeDeclaration;
	}
	
	/**
	 * Query if a sequence type declaration is associated with this operator. 
	 * 
	 * @return True, if a sequence type declaration is associated with this operator.
	 */
	public boolean hasTypeDeclaration() {
		return hasTypeDeclaration;
	}
	
	/**
	 * Sets a flag that indicates that this XRename operator
	 * is part of a XQuantify operator construction.
	 * 
	 * @precondition !hasPositionalVariable()
	 * @precondition !isChildOfXQuantify
	 */
	protected void setChildOfXQuantify() {
		// Only a rename without a positional variable can be marked as part of an XQuantify
		// construction. Setting the flag twice in the same direction fails the assertion.
		assert !hasPositionalVariable();
		assert !isChildOfXQuantify;
		
		isChildOfXQuantify = true;
	}

	/**
	 * Sets a flag that indicates that this XRename operator
	 * is not part of a XQuantify operator construction.
	 * 
	 * @precondition !hasPositionalVariable()
	 * @precondition isChildOfXQuantify
	 */
	protected void setNotChildOfXQuantify() {
		assert !hasPositionalVariable();
		assert isChildOfXQuantify;
		
		isChildOfXQuantify = false;
	}

	/**
	 * Sets a new value for the <code>isScopeSensitive</code> flag.
	 * 
	 * @param isScopeSensitive new value for <code>isScopeSensitive</code> flag
	 */
	public void setScopeSensitive(boolean isScopeSensitive) {
		this.isScopeSensitive = isScopeSensitive;
	}

	/**
	 * Query, if this XRename operator is part of a XQuantify operator 
	 * construction.
	 * 
	 * @return True, if this XRename operator is part of a XQuantify operator 
	 *         construction
	 */
	protected boolean isChildOfXQuantify() {
		return isChildOfXQuantify;
	}

	/**
	 * Query, if this XRename operator is sensitive to the scope.
	 * 
	 * @return True, if this XRename operator is sensitive to the scope
	 */
	public boolean isScopeSensitive() {
		return isScopeSensitive;
	}
	
	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#calculateVariables()
	 */
	@Override
	void calculateVariables() throws XQueryException {
		// Calculate attributes needed in getAllDeclaredVariables()
		// and getAllExternalVariables().
		calculateAllDeclaredVariables();
		calculateAllExternalVariables();
	}
	
	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#calculateVariables(RecalculateVariablesFlags)
	 */
	@Override
	public void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags)
		throws XQueryException {
			
		assert recalculateVariablesFlags != null;
		assert recalculateVariablesFlags.isSet();

		if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
			calculateAllDeclaredVariables();
		}
		if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
			calculateAllExternalVariables();
		}
	}
	
	/**
	 * Calculates all declared variables.
	 * 
	 * @postcondition allDeclaredVariables != null
	 */
	private void calculateAllDeclaredVariables() throws XQueryException {
		boolean isAdded = false;
		
		// The size counts the target variable plus the optional positional variable: 2 with a
		// positional variable, otherwise 1.
		int size = positionalVariable != null ? 2 : 1;
		allDeclaredVariables = AlgebraUtil.getVarSet(size);

		// The target variable is declared.
		isAdded = allDeclaredVariables.add(targetVariable);
		// add() returns false for a duplicate. The assertions, together with the size check below,
		// catch a positional variable equal to the target variable.
		assert isAdded;

		// The positional variable is declared.
		if (positionalVariable != null) {
			isAdded = allDeclaredVariables.add(positionalVariable);
			assert isAdded;
		}
		assert allDeclaredVariables.size() == size;
	}
	
	/**
	 * Calculates all external variables.
	 * 
	 * @postcondition allExternalVariables != null
	 */
	private void calculateAllExternalVariables() throws XQueryException {
		// The child's set is shared by reference, not copied. The source variable is not added
		// here.
		assert getChild().getAllExternalVariables() != null;

		// The external variables of the child operator are taken over.
		allExternalVariables = getChild().getAllExternalVariables();
	}
	
	/**
	 * Calculates quantifiers and other type relevant properties of this 
	 * operator. 
	 * 
	 * @param algebra Algebra object for type inference.
	 * @precondition getChild() != null
	 * @postcondition quantifier == getChild().getQuantifier()
	 * @postcondition isVoid == getChild().isVoid() 
	 */
	@Override
	void calculateQuantifiers(Algebra algebra) throws XQueryException {
		// Renaming passes the child's quantifier and void flag through unchanged.
		quantifier = getChild().getQuantifier();
		assert Quantifier.debugCheck(quantifier);
		
		isVoid = getChild().isVoid();

		// A clone is stored so that later changes to this operator's target type do not reach the
		// type held in the child subtree.
		xqtypeTargetVariable = (XQType) AlgebraGetXQTypeVariable.getXQTypeVariable(getChild(), 
			sourceVariable).clone();
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
		       xqtypeTargetVariable.isEmpty();

		// The positional type is always xs:integer, even when this operator has no positional
		// variable.
		xqtypePositionalVariable = XQType.createXsInteger();
		assert xqtypePositionalVariable.quantifier() == Quantifier.ONE;
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#accept(AlgebraVisitor)
	 */
	@Override
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}
	
	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#getOperatorKind()
	 */
	@Override
	public int getOperatorKind() {
		return XOperator.XRENAME;
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#toString()
	 */
	@Override
	public String toString() {
		// Example output: "XRename (a -> b)" without a positional variable, "XRename (a -> b @ i)"
		// with one.
		if (positionalVariable == null) {
			return "XRename (" + sourceVariable + " -> " + targetVariable + ")";
		} else {
			return "XRename (" + sourceVariable + " -> " + targetVariable + " @ "
				+ positionalVariable + ")";
		}
	}

	/**
	 * Clones this operator.
	 * 
	 * @return The clone of the operator.
	 * @postcondition RET != null
	 */
	@Override
	public XOperator cloneOperator() throws XQueryException {
		// The copy gets its own cloned child subtree instead of sharing the original child.
		XOperator child = getChild().cloneOperator();
		String sourceVariable = this.sourceVariable;
		String targetVariable = this.targetVariable;
		// The three-argument constructor is used and the positional variable is assigned directly
		// afterwards. setPositionalVariable() would assert because the new operator has no
		// positional variable yet.
		XRename xrename = new XRename(sourceVariable, targetVariable, child);

		xrename.positionalVariable = positionalVariable;
		xrename.isChildOfXQuantify = isChildOfXQuantify;
		xrename.hasTypeDeclaration = hasTypeDeclaration;
		xrename.isScopeSensitive = isScopeSensitive;
		// typeDeclaration is non-null exactly when hasTypeDeclaration is true, so it is cloned
		// only in that case.
		if (xrename.hasTypeDeclaration) {
			xrename.typeDeclaration = (SequenceType) typeDeclaration.cloneExpression();
		}
		// The types are copied only if calculateQuantifiers() has run on the original; otherwise
		// the copy must still have it run.
		if (xqtypeTargetVariable != null) {
			xrename.xqtypeTargetVariable =
				(XQType) xqtypeTargetVariable.clone();
		}
		if (xqtypePositionalVariable != null) {
			xrename.xqtypePositionalVariable = (XQType) xqtypePositionalVariable.clone();
		}
		cloneCommonProperaties(xrename);
		return xrename;
	}
}
