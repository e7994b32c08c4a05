package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;

/**
 * Expression list holding Expression instances,
 * with an optional owning expression.
 *
 */
public interface ExpressionList extends ExpressionVisitable {

	/**
	 * Get the owning expression of this expression list.
	 * 
	 * @return The owning expression of this expression list.
	 * May be <code>null</code>.
	 */
	public Expression getOwningExpression();

	/**
	 * Set the owning expression of this expression list.
	 * 
	 * @param owningExpression The owning expression of this expression list.
	 * May be <code>null</code>.
	 */
	public void setOwningExpression(Expression owningExpression);

	/**
	 * Inserts the specified expression at the specified position in this list.
	 * Shifts the expression currently at that position (if any) and any subsequent expressions to the right.
	 * 
	 * @param index The index at which the specified expression is to be inserted.
	 * @param expression The expression instance to insert.
	 */
	public void add(int index, Expression expression);

	/**
	 * Appends the specified expression to the end of this list.
	 * 
	 * @param expression Expression instance to be appended to this expression list.
	 */
	public void add(Expression expression) ;

	/**
	 * Appends all of the expressions in the specified expression list to the end of this expression list.
	 * 
	 * @param expressionList Expression list containing expressions to be added to this expression list.
	 * @return <code>true</code> if this call changed this expression list.
	 */
	public boolean addAll(ExpressionList expressionList);

	/**
	 * Inserts all of the expressions in the specified expression list into this expression list at the
	 * specified position.
	 * 
	 * @param index Index at which to insert the first expression from the specified expression list.
	 * @param expressionList Expression list containing expressions to be added to this expression list.
	 * @return <code>true</code> if this call changed this expression list.
	 */
	public boolean addAll(int index, ExpressionList expressionList);

	/**
	 * Appends all of the expressions in the specified collection to the end of this expression list.
	 * 
	 * @param collection Collection containing expressions to be added to this expression list.
	 * @return <code>true</code> if this call changed this expression list.
	 */
	public boolean addAll(Collection collection);

	/**
	 * Inserts all of the expressions in the specified collection into this expression list at the specified position.
	 * 
	 * @param index Index at which to insert the first expression from the specified collection.
	 * @param collection Collection containing expressions to be added to this expression list.
	 * @return <code>true</code> if this call changed this expression list.
	 */
	public boolean addAll(int index, Collection collection);

	/**
	 * Removes all of the expressions from this expression list. The list will be empty after this call returns.
	 */
	public void clear();

	/**
	 * Determines whether this expression list contains the specified expression.
	 * 
	 * @param expression Expression whose presence in the list is determined.
	 * @return <code>true</code> if this expression list contains the specified expression.
	 */
	public boolean contains(Expression expression);

	/**
	 * Returns <code>true</code> if this expression list contains all of the expressions of the
	 * specified expression list.
	 * 
	 * @param expressionList Expression list to be checked for containment in this expression list.
	 * @return <code>true</code> if this expression list contains all of the expressions of the
	 * specified expression list.
	 */
	public boolean containsAll(ExpressionList expressionList);

	/**
	 * Compares the specified object with this expression list for equality.
	 * 
	 * @param expressionList Expression list to be compared for equality with this expression list.
	 * @return <code>true</code> if the specified object is equal to this expression list.
	 */
	public boolean equals(Object expressionList);

	/**
	 * Returns the hash code value for this expression list.
	 *  
	 * @return the hash code value for this expression list.
	 */
	public int hashCode();

	/**
	 * Returns the expression at the specified position in this expression list.
	 * 
	 * @param index Index of the expression to return.
	 * @return The expression at the specified position in this expression list.
	 */
	public Expression get(int index);

	/**
	 * Returns the index in this expression list of the first occurrence of the specified expression,
	 * or -1 if this list does not contain this expression.
	 * 
	 * @param expression Expression to search for.
	 * @return Index in this expression list of the first occurrence of the specified expression,
	 * or -1 if this list does not contain this expression.
	 */
	public int indexOf(Expression expression);

	/**
	 * Returns <code>true</code> if this expression list contains no expressions.
	 * 
	 * @return <code>true</code> if this expression list contains no expressions.
	 */
	public boolean isEmpty();

	/**
	 * Returns an iterator over the expressions in this expression list in proper sequence.
	 * 
	 * @return iterator over the expressions in this expression list in proper sequence.
	 */
	public ExpressionIterator iterator();

	/**
	 * Returns the index in this expression list of the last occurrence of the specified expression,
	 * or -1 if this list does not contain this expression.
	 * 
	 * @param expression The expression to search for.
	 * @return Index in this expression list of the last occurrence of the specified expression,
	 * or -1 if this list does not contain this expression.
	 */
	public int lastIndexOf(Expression expression);

	/**
	 * Returns a list iterator of the expressions in this expression list (in proper sequence).
	 * 
	 * @return List iterator of the expressions in this expression list (in proper sequence).
	 */
	public ExpressionListIterator listIterator();

	/**
	 * Returns a list iterator of the expressions in this expression list (in proper sequence),
	 * starting at the specified position in this expression list.
	 * 
	 * @param index Index of first expression to be returned from the list iterator
	 * (by a call to next).
	 * @return List iterator of the expressions in this expression list (in proper sequence),
	 * starting at the specified position in this expression list.
	 */
	public ExpressionListIterator listIterator(int index);

	/**
	 * Removes the expression at the specified position in this expression list.
	 * 
	 * @param index Index of the expression instance to remove.
	 * @return the element previously at the specified position.
	 */
	public Expression remove(int index);

	/**
	 * Removes the first occurrence in this expression list of the specified expression instance. 
	 * 
	 * @param expression Expression to be removed from this list, if present.
	 * @return <code>true</code> if this expression list contained the specified expression.
	 */
	public boolean remove(Expression expression);

	/**
	 * Replaces the expression at the specified position in this expression list with the specified expression.
	 * 
	 * @param index Index of the expression to replace.
	 * @param expression Expression to be stored at the specified position.
	 * @return the expression previously at the specified position.
	 */
	public Expression set(int index, Expression expression);
	
	/**
	 * Returns the number of expressions in this expression list.
	 * 
	 * @return The number of expressions in this expression list.
	 */
	public int size();

	/**
	 * Returns a view of the portion of this expression list between the
	 * specified fromIndex, inclusive, and toIndex, exclusive.
	 * 
	 * @param fromIndex Start of the range (inclusive).
	 * @param toIndex End of the range (exclusive).
	 * @return The subexpressionList.
	 */
	public ExpressionList subList(int fromIndex, int toIndex);

	/**
	 * Returns a deep copy of this expression list.
	 * 
	 * @return The cloned expression list.
	 * @throws XQueryException in case of some problem with sub-expression cloning.
	 */
	public ExpressionList cloneExpressionList() throws XQueryException;

	/**
	 * Returns a deep copy of this expression list, using the specified clone context.
	 * 
	 * @param cloneContext The context for this clone operation.
	 * @return clonedExpressionList The cloned expression list.
	 * @throws XQueryException in case of some problem with sub-expression cloning.
	 */
	public ExpressionList cloneExpressionList(Expression.CloneContext cloneContext) throws XQueryException;

	/**
	 * Returns an array containing all of the expressions in this expression list in proper sequence (from first to last expression).
	 * 
	 * @return Array containing all of the expressions in this list in proper sequence.
	 */
	public Expression[] toArray();
}
