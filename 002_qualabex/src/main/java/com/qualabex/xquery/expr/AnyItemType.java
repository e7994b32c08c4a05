/*
 * Models an item type with no parts of its own, so a clone is just a new instance plus the common
 * properties copied by cloneCommonExpressionProperties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An 'AnyItemType' expression.
 */
public class AnyItemType extends Expression {

	public AnyItemType() {
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 74;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression clone = new AnyItemType();
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
