package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Ungroup operator.
 * <p>
 * Subclass of {@link XOperator}. Declares targetVariable from the items of
 * sourceVariable.
 * </p>
 */
public class XUngroup extends XOperator {
	
	/**
	 * Creates the XUngroup operator and sets sourceVariable and targetVariable.
	 * <p>
	 * The constructor is package protected.
	 * </p>
	 * 
	 * @param sourceVariable
	 *            The source variable.
	 * @param targetVariable
	 *            The target variable.
	 */
	XUngroup(String sourceVariable, String targetVariable) {
		assert sourceVariable != null;
		assert targetVariable != null;
		this.sourceVariable = sourceVariable;
		this.targetVariable = targetVariable;
	}

	public String getSourceVariable() {
		return sourceVariable;
	}

	public void setSourceVariable(String sourceVariable) {
		assert sourceVariable != null;
		this.sourceVariable = sourceVariable;
	}

	public String getTargetVariable() {
		return targetVariable;
	}

	public void setTargetVariable(String targetVariable) {
		assert targetVariable != null;
		this.targetVariable = targetVariable;
	}

	public int getQuantifierTargetVariable() {
		assert xqtypeTargetVariable != null;
		// Target variable must have cardinality ONE or be the empty sequence.
		assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE)
			|| (xqtypeTargetVariable.isEmpty());
		return xqtypeTargetVariable.quantifier();
	}

	// \todo: In the documentation of the getQuantifier mention that the isVoid
	// property is implicit.
	public XQType getXQTypeTargetVariable() {
		assert xqtypeTargetVariable != null;
		// Target variable must have cardinality ONE or be the empty sequence.
		assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE)
			|| (xqtypeTargetVariable.isEmpty());
		return xqtypeTargetVariable;
	}
	
	public XQType getXQTypeSourceVariable() {
		assert xqtypeSourceVariable != null;
		return xqtypeSourceVariable;
	}


	/**
	 * Calculate All Declared Variables and All External Variables.
	 * 
	 * @throws XQueryException
	 */
	void calculateVariables() throws XQueryException {
		calculateAllDeclaredVariables();
		calculateAllExternalVariables();
	}

	/**
	 * Calculate which output variables an ungroup operator produces.
	 */
	private void calculateAllDeclaredVariables() throws XQueryException {
		if (allDeclaredVariables == null) {
			allDeclaredVariables = new VarSingleton();
		} else {
			allDeclaredVariables.clear();
		}
		boolean isAdded = allDeclaredVariables.add(targetVariable);
		assert isAdded;
	}

	/**
	 * Calculate all external variables (only the source variable).
	 */
	private void calculateAllExternalVariables() throws XQueryException {
		// The external set is exactly the source variable, and it is rebuilt on each call.
		if (allExternalVariables == null) {
			allExternalVariables = new VarSingleton();
		} else {
			allExternalVariables.clear();
		}
		boolean isAdded = allExternalVariables.add(sourceVariable);
		assert isAdded;
	}

	/**
	 * Calculate the quantifier, void-ness and types of the source and target
	 * variables from the operator declaring the source variable.
	 */
	void calculateQuantifiers(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		
		
		// The source variable is resolved by searching from the algebra root for the operator that
		// declares it. That operator supplies the type and void-ness used below.
		XOperator operator = AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(algebra.getRoot(),
				sourceVariable);
		// Despite the local name, this holds the declared type of the source variable.
		XQType xqtypeTargetVariable = AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(operator, 
				sourceVariable);
		// Void-ness is inherited from the declaring operator unless the target type turns out
		// empty.
		calculateQuantifiers(xqtypeTargetVariable, operator.isVoid());
	}
			
	void calculateQuantifiers(XQType xqtype, boolean isVoid) throws XQueryException {
		// The type is cloned so this operator owns its copy and changes to the caller's type do
		// not reach it.
		xqtypeSourceVariable = (XQType)xqtype.clone();
		assert xqtypeSourceVariable != null;
		// The operator's quantifier is the source variable's, not the target's. The target always
		// has quantifier 0 or is empty.
		quantifier = xqtypeSourceVariable.quantifier();
		assert Quantifier.debugCheck(quantifier);
		// An empty source yields an empty target. Otherwise the target takes prime() of the source
		// type, one item at a time.
		xqtypeTargetVariable = xqtypeSourceVariable.isEmpty() 
			? XQType.createEmpty() 
			: xqtypeSourceVariable.prime();
		assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE) || (xqtypeTargetVariable.isEmpty()); 
		// An empty target forces isVoid to true regardless of the declaring operator.
		this.isVoid = xqtypeTargetVariable.isEmpty() ?  true :  isVoid;
	}

	/* (non-Javadoc)
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#accept(com.qualabex.xquery.mediator.algebra.AlgebraVisitor)
	 */
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/* (non-Javadoc)
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#getOperatorKind()
	 */
	public int getOperatorKind() {
		return XOperator.XUNGROUP;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
	    return "XUngroup (" + sourceVariable + "->" + targetVariable +")";
	}

	/* (non-Javadoc)
	 * @see com.qualabex.xquery.mediator.algebra.XOperator#cloneOperator()
	 */
	public XOperator cloneOperator() throws XQueryException {
		String sourceVariable = this.sourceVariable;
		String targetVariable = this.targetVariable;
		XUngroup xungroup = new XUngroup(sourceVariable, targetVariable);
		// calculateQuantifiers must have run before cloning, because both types are dereferenced
		// here.
		xungroup.xqtypeSourceVariable = (XQType)this.xqtypeSourceVariable.clone();
		xungroup.xqtypeTargetVariable = (XQType)this.xqtypeTargetVariable.clone();
		cloneCommonProperaties(xungroup);
		return xungroup;
	}

	private String sourceVariable;

	private String targetVariable;
	
	private XQType xqtypeTargetVariable = null;
	
	private XQType xqtypeSourceVariable = null;
}
