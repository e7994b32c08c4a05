package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A conditional holding three required sub-expressions. All three go through the setters, so each
 * one is asserted non-null and reported via expressionPropertyChanged.
 */
public class IfExpr
extends Expression {
	private Expression ifExpression;
	private Expression thenExpression;
	private Expression elseExpression;

	public IfExpr(Expression ifExpression, Expression thenExpression, Expression elseExpression) {
		setIfExpression(ifExpression);
		setThenExpression(thenExpression);
		setElseExpression(elseExpression);
	}

	/**
	 * Get the if expression.
	 * @return The if expression, never null.
	 */
	public Expression getIfExpression() {
		return ifExpression;
	}

	/**
	 * Set the if expression.
	 * @param ifExpression The new if expression, may not be null.
	 */
	public void setIfExpression(Expression ifExpression) {
		assert (ifExpression != null);
		// The change is reported before the field is overwritten, so the notification still
		// receives the previous child as the old value.
		expressionPropertyChanged(this.ifExpression, ifExpression);
		this.ifExpression = ifExpression;
	}

	/**
	 * Get the then expression.
	 * @return The then expression, never null.
	 */
	public Expression getThenExpression() {
		return thenExpression;
	}

	/**
	 * Set the then expression.
	 * @param thenExpression The new then expression, may not be null.
	 */
	public void setThenExpression(Expression thenExpression) {
		assert (thenExpression != null);
		expressionPropertyChanged(this.thenExpression, thenExpression);
		this.thenExpression = thenExpression;
	}

	/**
	 * Get the else expression.
	 * @return The else expression, never null.
	 */
	public Expression getElseExpression() {
		return elseExpression;
	}

	/**
	 * Set the else expression.
	 * @param elseExpression The new else expression, may not be null.
	 */
	public void setElseExpression(Expression elseExpression) {
		assert (elseExpression != null);
		expressionPropertyChanged(this.elseExpression, elseExpression);
		this.elseExpression = elseExpression;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 34;
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		// Each branch is deep-cloned with the same context. Common properties are copied onto the
		// clone only after it is built.
		Expression clone =
			new IfExpr(
				ifExpression._cloneExpression(cloneContext),
				thenExpression._cloneExpression(cloneContext),
				elseExpression._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
