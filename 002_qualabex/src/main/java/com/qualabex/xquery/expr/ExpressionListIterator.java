package com.qualabex.xquery.expr;

/**
 * <p>List iterator over an expression list.</p>
 */
public interface ExpressionListIterator extends ExpressionIterator {

	/**
	 * Inserts the specified element into the list.
	 * The element is inserted immediately before the next element that would be returned by next, if any,
	 * and after the element that would be returned by previous, if any.
	 * 
	 * @param expression Expression to be inserted in this expression list.
	 */
	public void add(Expression expression);
	
	/**
	 * Returns <code>true</code> if this list iterator has more elements when traversing the list in the forward direction.
	 * 
	 * @return <code>true</code> if this list iterator has more elements when traversing the list in the forward direction.
	 */
	public boolean hasNext();
	
	/**
	 * Returns <code>true</code> if this list iterator has more elements when traversing the list in the reverse direction.
	 * 
	 * @return <code>true</code> if this list iterator has more elements when traversing the list in the reverse direction.
	 */
	public boolean hasPrevious();

	/**
	 * Returns the next element in the list and advances the cursor position.
	 */
	public Expression next();

	/*
	 * Returns the index of the element that would be returned by a subsequent call to next.
	 */
	public int nextIndex();

	/*
	 * Returns the previous element in the list and moves the cursor position backwards.
	 */
	public Expression previous();

	/**
	 * Returns the index of the element that would be returned by a subsequent call to previous.
	 */
	public int previousIndex();
	
	/**
	 * Removes from the list the last element that was returned by next or previous.
	 */
	public void remove();
	
	/**
	 * Replaces the last element returned by next or previous with the specified element.
	 * 
	 * @param expression The expression with which to replace the last element returned by next or previous.
	 */
	public void set(Expression expression);
}
