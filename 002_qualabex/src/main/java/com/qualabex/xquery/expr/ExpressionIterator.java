package com.qualabex.xquery.expr;

/**
 * <p>Iterator over an expression list.</p>
 */
public interface ExpressionIterator {

	/**
	 * Returns <code>true</code> if there are one or more expressions to iterate.
	 * 
	 * @return <code>true</code> if there are one or more expressions to iterate.
	 */
	public boolean hasNext();
	
	/**
	 * Gets the next element in this iteration of expressions.
	 * 
	 * @return The next expression in this iteration of expressions.
	 */
	public Expression next();
	
	/**
	 * Removes the current expression in this iteration of expressions.
	 */
	public void remove();
}
