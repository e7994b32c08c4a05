package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An element in the Abstract Syntax Tree that can be cloned
 * within a clone context.
 *
 */
public interface ExpressionClonable {
	
	/**
	 * Return a copy of this element, or this element itself.
	 * <p>This method is used to create a copy of
	 * the normalization context of an expression.
	 * 
	 * @param context The clone context for this cloning operation.
	 * @return a clone of this expression, or <code>this</code> element
	 * @throws XQueryException in case of some problem with cloning.
	 */
	public ExpressionClonable clone(Expression.CloneContext context) throws XQueryException;

}
