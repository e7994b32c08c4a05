/*
 * Models a logical and of two operands held by LeftRightHandSideExpression; cloning deep-copies
 * both operands with the same clone context, builds a new node and then copies the shared
 * expression properties onto it.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An 'AndExpr' expression.
 */
public class AndExpr extends LeftRightHandSideExpression {

	public AndExpr(Expression leftHandSide, Expression rightHandSide) {
		super(leftHandSide, rightHandSide);
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 1;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression clone = new AndExpr(getLeftHandSide()._cloneExpression(cloneContext), getRightHandSide()._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
