package com.qualabex.xquery.expr;

/**
 * An abstract base-class for kind test expressions.
 */
public abstract class KindTest
extends Expression {

	/**
	 * Get the node kind for the node type to match.
	 * @return The node type to match.
	 */
	public abstract byte getNodeKind();

}
