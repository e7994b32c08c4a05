package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A namespace declaration in a library module.
 */
public class ModuleDecl
extends Expression {
	
	/**
	 * The prefix is a plain string, not a child expression, so setPrefix reports no change.
	 */
	private String prefix;
	private Literal URI;

	/**
	 * Create an instance of this class.
	 * @param prefix The namespace prefix, may not be null.
	 * @param uri The namespace URI, may not be null.
	 */
	public ModuleDecl(String prefix, Literal uri) {
		setPrefix(prefix);
		setURI(uri);
	}
	
	/**
	 * Get the namespace prefix.
	 * @return The namespace prefix, never null.
	 */
	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * Set the namespace prefix.
	 * @param prefix The prefix, may not be null.
	 */
	public void setPrefix(String prefix) {
		assert (prefix != null);
		this.prefix = prefix;
	}
	
	/**
	 * Get the namespace URI.
	 * @return The namespace URI, never null.
	 */
	public Literal getURI() {
		return URI;
	}
	
	/**
	 * Set the namespace URI.
	 * @param uri The URI string, may not be null.
	 */
	public void setURI(Literal uri) {
		// The URI must be a string Literal. The old value is reported before it is replaced.
		assert (uri != null && uri.isString());
		expressionPropertyChanged(URI, uri);
		URI = uri;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}
	
	public int getExpressionKind() {
		return 40;
	}
	
	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		Literal uri = (Literal) URI._cloneExpression(cloneContext);
		// Only the URI literal is deep-cloned. The prefix string is passed as is.
		Expression clone = new ModuleDecl(prefix, uri);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}
