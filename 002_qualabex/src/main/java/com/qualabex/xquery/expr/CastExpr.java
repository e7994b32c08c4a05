/*
 * Models a cast of one operand, held by UnaryExpression, to a required SingleType; the setter
 * asserts the type is non-null and passes the change to expressionPropertyChanged.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A 'CastExpr' expression.
 */
public class CastExpr extends UnaryExpression {

	private SingleType singleType;

	public CastExpr(Expression expression, SingleType singleType) {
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
		return 9;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		// The operand is cloned before the target type, both with the same clone context, and the
		// type copy is cast back to SingleType.
		Expression e = getExpression()._cloneExpression(cloneContext);
		SingleType st = (SingleType)singleType._cloneExpression(cloneContext);
		Expression clone = new CastExpr(e, st);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
