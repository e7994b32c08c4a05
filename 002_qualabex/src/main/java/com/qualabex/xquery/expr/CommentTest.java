/*
 * Represents a comment() node test that dispatches itself to the visitor's CommentTest overload,
 * reports fixed node and expression kind codes, and clones by copying common expression properties
 * onto a fresh instance.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class CommentTest extends KindTest
{
	public void accept(ExpressionVisitor visitor)
	throws XQueryException
	{
		visitor.visit(this);
	}

	public byte getNodeKind()
	{
		return 2;
	}

	public int getExpressionKind()
	{
		return 11;
	}

	public Expression _cloneExpression(Expression.CloneContext cloneContext)
	throws XQueryException
	{
		Expression clone = new CommentTest();
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
