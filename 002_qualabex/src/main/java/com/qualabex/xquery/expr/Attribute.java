/*
 * Models an attribute built from a required QName and a required AttributeValue; both setters
 * assert non-null and pass the old and new value to expressionPropertyChanged before storing.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An <code>Attribute</code> expression.
 */
public class Attribute extends Expression {

	private QName name;

	private AttributeValue value;

	public Attribute(QName name, AttributeValue value) {
		setName(name);
		setValue(value);
	}

	public QName getName() {
		return name;
	}

	public void setName(QName name) {
		assert name != null;
		expressionPropertyChanged(this.name, name);
		this.name = name;
	}

	public AttributeValue getValue() {
		return value;
	}

	public void setValue(AttributeValue value) {
		assert value != null;
		expressionPropertyChanged(this.value, value);
		this.value = value;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 76;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		// The name is copied with cloneQName and the value with _cloneExpression, whose result is
		// cast back to AttributeValue so the constructor accepts it.
		Expression clone = new Attribute(name.cloneQName(cloneContext), (AttributeValue)value._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
