/*
 * Models a base URI declaration holding one required Literal; the setter asserts it is non-null
 * and passes the change to expressionPropertyChanged, and the clone deep-copies the literal and
 * casts it back to Literal for the constructor.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A 'BaseURIDecl' expression.
 */
public class BaseURIDecl extends Expression {

	private Literal URI;

	public BaseURIDecl(Literal URI) {
		setURI(URI);
	}

	public Literal getURI() {
		return URI;
	}

	public void setURI(Literal URI) {
		assert URI != null;
		expressionPropertyChanged(this.URI, URI);
		this.URI = URI;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 7;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression uri = URI._cloneExpression(cloneContext);
		Expression clone = new BaseURIDecl((Literal)uri);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
