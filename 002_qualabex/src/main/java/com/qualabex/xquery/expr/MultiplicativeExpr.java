package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class MultiplicativeExpr
extends LeftRightHandSideExpression {

	/** The multiply operator ('*'), see {@link #getOperator() getOperator}. */
	public static final int MULTIPLY = 700;

	/**
	 * The division operator ('div'), see {@link #getOperator() get
	 * Operator}.
	 */
	public static final int DIV = 701;

	/**
	 * The integer division operator ('idiv'), see {@link #getOperator()
	 * get Operator}.
	 */
	public static final int IDIV = 702;

	/**
	 * The modulo operator ('mod'), see {@link #getOperator() get Operator}.
	 */
	public static final int MOD = 703;

	/**
	 * One of MULTIPLY, DIV, IDIV or MOD. The codes are consecutive from 700.
	 */
	private int operator;

	public MultiplicativeExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
		// The sides are set by the superclass before the operator is asserted and stored.
		super(leftHandSide, rightHandSide);
		setOperator(operator);
	}

	/**
	 * Get the operator.
	 * @return The operator, one of {@link #MULTIPLY}, {@link #DIV}, {@link #IDIV}
	 * and {@link #MOD}.
	 */
	public int getOperator() {
		return operator;
	}

	/**
	 * Get the operator as a string.
	 * @return The literal of the operator, e.g. '*', 'div', 'idiv' or 'mod'.
	 */
	public String getOperatorAsString() {
		switch (getOperator()) {
			case MULTIPLY: return "*";
			case DIV: return "div";
			case IDIV: return "idiv";
			case MOD: return "mod";
			default:
				assert (false);
				return "UnknownOperator";
		}
	}

	/**
	 * Set the operator.
	 * @param operator The new operator, one of {@link #MULTIPLY}, {@link #DIV},
	 * {@link #IDIV} and {@link #MOD}.
	 */
	public void setOperator(int operator) {
		// Enforced only by assertion. With assertions off, an unknown value is stored and
		// getOperatorAsString returns "UnknownOperator".
		assert (operator == MULTIPLY || operator == DIV || operator == IDIV || operator == MOD);
		this.operator = operator;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}

	protected String getExpressionDescriptionKey() {
		String key = super.getExpressionDescriptionKey();
		// For example MOD (703) - MULTIPLY (700) gives "_3", so the suffix runs from 0 to 3.
		key += ('_' + Integer.toString(operator - MULTIPLY));
		return key;
	}

	public int getExpressionKind() {
		return 42;
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		// The operator is copied as an int, while both sides are deep-cloned with the same
		// context.
		Expression clone =
			new MultiplicativeExpr(
				getLeftHandSide()._cloneExpression(cloneContext),
				operator,
				getRightHandSide()._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
