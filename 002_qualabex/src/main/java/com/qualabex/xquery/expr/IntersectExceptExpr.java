package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class IntersectExceptExpr
extends LeftRightHandSideExpression {

	/**
	 * The codes are consecutive, so operator - INTERSECT is 0 for intersect and 1 for except.
	 */
	public static final int INTERSECT = 900;
	public static final int EXCEPT = 901;

	/**
	 * The operator. Must be one of {@link #INTERSECT} and
	 * {@link #EXCEPT}.
	 */
	private int operator;
	
	public IntersectExceptExpr(Expression leftHandSide, int operator, Expression rightHandSide) {
		super(leftHandSide, rightHandSide);
		setOperator(operator);
	}

	/**
	 * Get the operator.
	 * @return The operator, one of {@link #INTERSECT}
	 * and {@link #EXCEPT}.
	 */
	public int getOperator() {
		return operator;
	}

	/**
	 * Get the operator as a string.
	 * @return The operator as a string, either 'intersect'
	 * or 'except'.
	 */
	public String getOperatorAsString() {
		switch (getOperator()) {
			case INTERSECT: return "intersect";
			case EXCEPT: return "except";
			default:
				// Reached only if the operator bypassed setOperator's assertion; with assertions
				// off the placeholder text is returned.
				assert (false);
				return "UnknownOperator";
		}
	}

	/**
	 * Set the operator.
	 * @param operator The new operator, one of {@link #INTERSECT}
	 * and {@link #EXCEPT}.
	 */
	public void setOperator(int operator) {
		assert (operator == INTERSECT || operator == EXCEPT);
		this.operator = operator;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}

	protected String getExpressionDescriptionKey() {
		String key = super.getExpressionDescriptionKey();
		// Appends the operator offset to the base key, e.g. EXCEPT (901) - INTERSECT (900) gives
		// the suffix "_1".
		key += ('_' + Integer.toString(operator - INTERSECT));
		return key;
	}
	
	public int getExpressionKind() {
		return 37;
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		Expression clone =
			new IntersectExceptExpr(
				getLeftHandSide()._cloneExpression(cloneContext),
				operator,
				getRightHandSide()._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
