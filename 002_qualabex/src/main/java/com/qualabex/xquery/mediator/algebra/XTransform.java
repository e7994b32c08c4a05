package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Transform operator.
 * <p>
 * Subclass of {@link XOperator}. Contains three child operators: the variables
 * operator, the modify operator and the return operator.
 * </p>
 */
public class XTransform extends XOperator {
	/**
	 * Creates the XTransform operator and sets targetVariable and the children.
	 * <p>
	 * The constructor is package protected.
	 * </p>
	 * 
	 * @param targetVariable
	 *            The target variable.
	 */
	XTransform(String targetVariable, XOperator variablesChild,
			XOperator modifyChild, XOperator returnChild) {
		// All four arguments must be non-null. This is checked only when assertions are enabled,
		// and every setter below enforces the same rule.
		assert targetVariable != null;
		assert variablesChild != null;
		assert modifyChild != null;
		assert returnChild != null;
		this.targetVariable = targetVariable;
		this.variablesChild = variablesChild;
		this.modifyChild = modifyChild;
		this.returnChild = returnChild;
	}

	public XOperator getVariablesChild() {
		return variablesChild;
	}

	public void setVariablesChild(XOperator variablesChild) {
		assert variablesChild != null;
		this.variablesChild = variablesChild;
	}

	public XOperator getModifyChild() {
		return modifyChild;
	}

	public void setModifyChild(XOperator modifyChild) {
		assert modifyChild != null;
		this.modifyChild = modifyChild;
	}

	public XOperator getReturnChild() {
		return returnChild;
	}

	public void setReturnChild(XOperator returnChild) {
		assert returnChild != null;
		this.returnChild = returnChild;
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
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
				|| xqtypeTargetVariable.isEmpty();
		return xqtypeTargetVariable.quantifier();
	}

	// \todo: In the documentation of the getQuantifier mention that the isVoid
	// property is implicit.
	public XQType getXQTypeTargetVariable() {
		assert xqtypeTargetVariable != null;
		// Target variable must have cardinality ONE or be the empty sequence.
		assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
				|| xqtypeTargetVariable.isEmpty();
		return xqtypeTargetVariable;
	}

	/**
	 * Calculate All Declared Variables and All External Variables.
	 * 
	 * @throws XQueryException
	 */
	void calculateVariables() throws XQueryException {
		// Both sets read the children's variable sets, so the children must have computed theirs
		// before this is called.
		calculateAllDeclaredVariables();
		calculateAllExternalVariables();
	}

	/**
	 * Calculate some variables (All Declared Variables and/or All External
	 * Variables), as selected by the flags.
	 * 
	 * @throws XQueryException
	 */
	public void calculateVariables(
			RecalculateVariablesFlags recalculateVariablesFlags)
			throws XQueryException {
		assert recalculateVariablesFlags != null;
		// At least one flag must be set. The two checks are independent, so both sets may be
		// recalculated in one call.
		assert recalculateVariablesFlags.isSet();
		if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
			calculateAllDeclaredVariables();
		}
		if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
			calculateAllExternalVariables();
		}
	}

	/**
	 * Calculate which output variables a transform operator produces.
	 */
	private void calculateAllDeclaredVariables() throws XQueryException {
		// The existing set is cleared and reused rather than replaced, so afterwards it holds
		// exactly the target variable.
		if (allDeclaredVariables == null) {
			allDeclaredVariables = new VarSingleton();
		} else {
			allDeclaredVariables.clear();
		}
		boolean isAdded = allDeclaredVariables.add(targetVariable);
		// Adding to a freshly cleared set always succeeds, so a false result would mean the set
		// still held entries.
		assert isAdded;
	}

	/**
	 * Calculate all external variables: the external variables of the three
	 * children, minus the variables declared by the variables operator.
	 */
	private void calculateAllExternalVariables() throws XQueryException {
		Set allExternalVariablesVariablesChild = getVariablesChild()
				.getAllExternalVariables();
		Set allExternalVariablesModifyChild = getModifyChild()
				.getAllExternalVariables();
		Set allExternalVariablesReturnChild = getReturnChild()
				.getAllExternalVariables();
		// A new set is built on each call, and a variable used by several children appears once.
		allExternalVariables = new HashSet();
		allExternalVariables.addAll(allExternalVariablesVariablesChild);
		allExternalVariables.addAll(allExternalVariablesModifyChild);
		allExternalVariables.addAll(allExternalVariablesReturnChild);
		// The variables child's declarations are removed only after all three children are merged.
		// For example, external sets {a}, {a,b} and {b,c}, with {c} declared by the variables
		// child, give {a,b}.
		allExternalVariables.removeAll(getVariablesChild()
				.getAllDeclaredVariables());
	}

	/**
	 * Calculate the quantifier, void-ness and type of the target variable
	 * from the return operator.
	 */
	void calculateQuantifiers(Algebra algebra) throws XQueryException {
		// Quantifier, void-ness and the target variable type all come from the return child alone.
		quantifier = getReturnChild().getQuantifier();
		assert Quantifier.debugCheck(quantifier);
		isVoid = getReturnChild().isVoid();
		xqtypeTargetVariable = AlgebraGetXQType.getXQType(getReturnChild());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualabex.xquery.mediator.algebra.XOperator#accept(com.qualabex.xquery
	 * .mediator.algebra.AlgebraVisitor)
	 */
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualabex.xquery.mediator.algebra.XOperator#getOperatorKind&#40;&#41;
	 */
	public int getOperatorKind() {
		return XOperator.XTRANSFORM;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "XTransform";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.qualabex.xquery.mediator.algebra.XOperator#cloneOperator&#40;&#41;
	 */
	public XOperator cloneOperator() throws XQueryException {
		XOperator variablesChild = this.variablesChild.cloneOperator();
		// The modify child's clone must be an XReturn, or the cast throws ClassCastException.
		XReturn modifyChild = (XReturn) this.modifyChild.cloneOperator();
		XOperator returnChild = this.returnChild.cloneOperator();
		// Strings are immutable, so the clone can share the name.
		String targetVariable = this.targetVariable;
		XTransform xtransform = new XTransform(targetVariable, variablesChild,
				modifyChild, returnChild);
		// calculateQuantifiers must have run before cloning, because a null type here throws
		// NullPointerException.
		xtransform.xqtypeTargetVariable = (XQType)xqtypeTargetVariable.clone();
		cloneCommonProperaties(xtransform);
		return xtransform;
	}

	private XOperator variablesChild;

	private XOperator modifyChild;

	private XOperator returnChild;

	private String targetVariable;

	private XQType xqtypeTargetVariable = null;
}
