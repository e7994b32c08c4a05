package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * Abstract base class for operators with a single child.
 * <p>
 * Subclass of {@link com.qualabex.xquery.mediator.algebra.XOperator}. This
 * class is abstract.
 * </p>
 */
abstract class XUnaryOperator extends XOperator {
	/**
	 * Initializes the child field.
	 * <p>
	 * The constructor is protected because this is an abstract class.
	 * </p>
	 * 
	 * @param child
	 *            The (only) child of the unary operator.
	 */
	protected XUnaryOperator(XOperator child) {
		// A unary operator always has exactly one child. Null is rejected here and in setChild,
		// but only when assertions are enabled.
		assert child != null;
		this.child = child;
	}

	public XOperator getChild() {
		return child;
	}

	/**
	 * The setter is package-private, so only this package can replace the child.
	 */
	void setChild(XOperator child) {
		assert child != null;
		this.child = child;
	}


	/**
	 * Calculates All Declared Variables and/or All External Variables of the
	 * operator, as selected by the flags.
	 * 
	 * @param recalculateVariablesFlags
	 *            Selects which variable sets are recalculated.
	 * @throws XQueryException
	 */
	abstract void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags) throws XQueryException;

	private XOperator child;
}
