/*
 * Models a quoted attribute value as an optional list of content expressions held by
 * OptionalExpressionList, plus a code saying whether it was written with quotation marks or
 * apostrophes. The Content methods are aliases for the inherited list methods.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An <code>AttributeValue</code> expression.
 */
public class AttributeValue extends OptionalExpressionList {

	public static final int QUOT_ATTR_VALUE = 1800;

	public static final int APOS_ATTR_VALUE = 1801;

	private int type;

	public AttributeValue(int type) {
		setType(type);
	}

	public AttributeValue(int type, ExpressionList content) {
		super(content);
		setType(type);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		// Any other code is rejected only when assertions are enabled.
		assert type == QUOT_ATTR_VALUE || type == APOS_ATTR_VALUE;
		this.type = type;
	}

	public boolean hasContent() {
		return hasExpressions();
	}

	public ExpressionList getContent() {
		return getExpressionList();
	}

	public void setContent(ExpressionList content) {
		setExpressionList(content);
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 5;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		// When hasExpressions is false the clone gets a null list instead of a copy.
		ExpressionList l1 = hasExpressions()? getExpressionList().cloneExpressionList(cloneContext) : null;
		Expression clone = new AttributeValue(type, l1);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
