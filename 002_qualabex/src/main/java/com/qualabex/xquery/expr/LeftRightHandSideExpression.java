package com.qualabex.xquery.expr;

/**
 * A base-class for expressions containing both a left-hand side (LHS)
 * and a right-hand side (RHS) expression.
 */
public abstract class LeftRightHandSideExpression
extends Expression {
	/**
	 * Both sides are required. Subclasses call super first and set their operator afterwards.
	 */
	private Expression leftHandSide;
	private Expression rightHandSide;

	/**
	 * Goes through the setters so the non-null assertions apply and each child is reported via
	 * expressionPropertyChanged.
	 */
	public LeftRightHandSideExpression(Expression leftHandSide, Expression rightHandSide) {
		setLeftHandSide(leftHandSide);
		setRightHandSide(rightHandSide);
	}

	/**
	 * Get the left-hand side expression.
	 * @return The LHS expression, never null.
	 */
	public Expression getLeftHandSide() {
		return leftHandSide;
	}

	/**
	 * Set the left-hand side expression.
	 * @param leftHandSide The new LHS expression, may not be null.
	 */
	public void setLeftHandSide(Expression leftHandSide) {
		assert (leftHandSide != null);
		expressionPropertyChanged(this.leftHandSide, leftHandSide);
		this.leftHandSide = leftHandSide;
	}

	/**
	 * Get the right-hand side expression.
	 * @return The RHS expression, never null.
	 */
	public Expression getRightHandSide() {
		return rightHandSide;
	}

	/**
	 * Set the right-hand side expression.
	 * @param rightHandSide The new RHS expression, may not be null.
	 */
	public void setRightHandSide(Expression rightHandSide) {
		assert (rightHandSide != null);
		expressionPropertyChanged(this.rightHandSide, rightHandSide);
		this.rightHandSide = rightHandSide;
	}
}
