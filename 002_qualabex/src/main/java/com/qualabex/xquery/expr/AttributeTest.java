/*
 * Models an attribute kind test with an optional attribute name and an optional type name, either
 * of which may be null. It reports node kind 5, and the has and wildcard queries look only at
 * which names are set.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An 'AttributeTest' expression.
 */
public class AttributeTest extends KindTest {

	private QName attributeName;

	private QName typeName;

	/**
	 * Leaves both names null, so hasAttributeName is false and isAttributeNameWildcard is true.
	 */
	public AttributeTest() {
	}

	public AttributeTest(QName attributeName, QName typeName) {
		setAttributeName(attributeName);
		setTypeName(typeName);
	}

	public QName getAttributeName() {
		return attributeName;
	}

	public boolean hasAttributeName() {
		return attributeName != null;
	}

	public boolean isAttributeNameWildcard() {
		// A missing name counts as a wildcard, as does a name whose local part is "*".
		return attributeName == null || attributeName.getLocalPart().equals("*");
	}

	public void setAttributeName(QName attributeName) {
		expressionPropertyChanged(this.attributeName, attributeName);
		this.attributeName = attributeName;
	}

	public QName getTypeName() {
		return typeName;
	}

	public boolean hasTypeName() {
		return typeName != null;
	}

	public void setTypeName(QName typeName) {
		expressionPropertyChanged(this.typeName, typeName);
		this.typeName = typeName;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public byte getNodeKind() {
		return 5;
	}

	public int getExpressionKind() {
		return 4;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		// Null names stay null in the clone, so a test without names clones to a test without
		// names.
		QName n1 = attributeName == null? null : attributeName.cloneQName(cloneContext);
		QName n2 = typeName == null? null : typeName.cloneQName(cloneContext);
		Expression clone = new AttributeTest(n1, n2);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
