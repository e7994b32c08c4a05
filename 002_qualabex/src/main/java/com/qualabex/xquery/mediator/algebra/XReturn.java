package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Operator for the return clause.
 *
 */
public class XReturn extends XUnaryOperator {
	/**
	 * Target variable name.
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
	 * Creates a XReturn operator.
	 * 
	 * @param child child operator
	 * @param targetVariable target variable
	 * @invariant targetVariable != null
	 * @precondition child != null 
	 */
	XReturn(String targetVariable, XOperator child) {
		super(child);
		
		assert targetVariable != null;
		
		this.targetVariable = targetVariable;
	}

	/**
	 * Returns the target variable.
	 * 
	 * @return the target variable
	 * @postcondition RET != null
	 */
	public String getTargetVariable() {
		return targetVariable;
	}

	/**
	 * Sets the target variable.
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
		boolean isTargetVariableDeclaredByChild;
		
		// Get the declared variables of the child.
		Set allDeclaredVariablesChild = getChild().getAllDeclaredVariables();
		
		// Check whether the child declares the target variable. 
		isTargetVariableDeclaredByChild = allDeclaredVariablesChild.contains(targetVariable); 
		if (isTargetVariableDeclaredByChild) {
			allDeclaredVariables = new VarSingleton();
			boolean isAdded = allDeclaredVariables.add(targetVariable);
			assert isAdded;
		} else {
			// The shared empty set is immutable, so later updates must replace
			// allDeclaredVariables rather than add to it.
			allDeclaredVariables = Collections.EMPTY_SET;
		}
	}
	
	/**
	 * Calculates all external variables.
	 * 
	 * @precondition allDeclaredVariables != null
	 * @postcondition allExternalVariables != null 
	 */
	private void calculateAllExternalVariables() throws XQueryException {
		boolean isTargetVariableDeclaredByChild;
		
		// This reads allDeclaredVariables, so calculateAllDeclaredVariables() must run first. When
		// only the external flag is set, the declared set from an earlier run is used.
		assert allDeclaredVariables != null;
		assert getChild().getAllExternalVariables() != null;

		isTargetVariableDeclaredByChild = !allDeclaredVariables.isEmpty();
		
		// If the target variable is declared by the child or one of its
		// descendants, the external variables of the child are taken over.
		// If not, the target variable is an additional external variable.
		Set allExternalVariablesChild = getChild().getAllExternalVariables();
		if (isTargetVariableDeclaredByChild) {
			// The child's set is shared by reference.
			allExternalVariables = allExternalVariablesChild;
		} else if (allExternalVariablesChild.size() == 0) {
			// Common case.
			allExternalVariables = new VarSingleton();
			allExternalVariables.add(targetVariable);
		} else {
			// A new set is built so that the child's external set is not modified.
			allExternalVariables = new HashSet();
			allExternalVariables.addAll(allExternalVariablesChild);
			allExternalVariables.add(targetVariable);
		}
	}
	
	/**
	 * See superclass documentation.
	 */
	@Override
	void calculateQuantifiers(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		
		// This reads allExternalVariables, so calculateVariables() must have run. An external
		// target takes its type from the operator that declares it, found from the algebra root;
		// otherwise the type comes from the child subtree.
		if (allExternalVariables.contains(targetVariable)) {
			XOperator operator = null;
			operator = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(
				algebra.getRoot(), targetVariable);
			assert operator != null;
			XQType xqtypeVariableDeclaration =
				AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(
					operator, targetVariable);
			calculateQuantifiers(xqtypeVariableDeclaration);
		} else {
			XQType xqtypeTargetVariableSubtree = 
				AlgebraGetXQTypeVariable.getXQTypeVariable(getChild(), targetVariable);
			calculateQuantifiers(xqtypeTargetVariableSubtree);
		}
	}

	/**
	 * Calculates the quantifier and the type of the target variable from
	 * the type of the variable.
	 * 
	 * @param xqtype xqtype of the variable
	 * @precondition xqtype != null
	 * @postcondition isVoid || quantifier ==
	 *                Quantifier.product(xqtype.quantifier(), getChild().getQuantifier()) 
	 */
	void calculateQuantifiers(XQType xqtype) throws XQueryException {
		assert xqtype != null;
	
		// The return operator is void if the type of the variable is empty
		// or the child operator is void.
		if (xqtype.isEmpty() || getChild().isVoid()) {
			// A void return always has quantifier 1 and an empty target type.
			quantifier = Quantifier.ZERO_OR_ONE;
			isVoid = true;							
		} else {
			isVoid = false;
			// Example: the variable's type quantifier is combined with the child's quantifier via
			// Quantifier.product().
			quantifier = Quantifier.product(xqtype.quantifier(), 
											getChild().getQuantifier());
			assert Quantifier.debugCheck(quantifier);
		}
		
		xqtypeTargetVariable = isVoid ? XQType.createEmpty() : xqtype.prime();
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE ||
			   xqtypeTargetVariable.isEmpty();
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
		return XOperator.XRETURN;		
	}

	/**
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#toString()
	 */
	@Override
	public String toString() {
		return "XReturn (" + targetVariable + ")";
	}
	
	/**
	 * Clones this operator.
	 * 
	 * @return The clone of the operator.
	 * @postcondition RET != null
	 */
	@Override
	public XOperator cloneOperator() throws XQueryException {
		XOperator child = getChild().cloneOperator();
		String targetVariable = this.targetVariable;

		XReturn xreturn = new XReturn(targetVariable, child);
		// The target type is cloned unconditionally, so cloning requires that
		// calculateQuantifiers() has already run.
		xreturn.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();
		// clone the common properties (allDeclared...)
		cloneCommonProperaties(xreturn);
		return xreturn;
	}
}
