/*
 * Models a castable test of one operand, held by UnaryExpression, against a required SingleType;
 * apart from its visitor overload and kind number 10 it is built and cloned like CastExpr.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A 'CastableExpr' expression.
 */
public class CastableExpr extends UnaryExpression {

	private SingleType singleType;

	public CastableExpr(Expression expression, SingleType singleType) {
		super(expression);
		setSingleType(singleType);
	}

	public SingleType getSingleType() {
		return singleType;
	}

	public void setSingleType(SingleType singleType) {
		assert singleType != null;
		expressionPropertyChanged(this.singleType, singleType);
		this.singleType = singleType;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 10;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression e = getExpression()._cloneExpression(cloneContext);
		// Deep-copies the target type after the operand and casts it to SingleType so the
		// constructor, which asserts a non-null type, accepts it.
		SingleType st = (SingleType)singleType._cloneExpression(cloneContext);
		Expression clone = new CastableExpr(e, st);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
