/*
 * Models a kind test that carries no name or type; it reports node kind 0 and expression kind 2,
 * and cloning creates a fresh instance and copies the common properties onto it.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An 'AnyKindTest' expression.
 */
public class AnyKindTest extends KindTest {

	public AnyKindTest() {
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public byte getNodeKind() {
		return 0;
	}

	public int getExpressionKind() {
		return 2;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression clone = new AnyKindTest();
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
