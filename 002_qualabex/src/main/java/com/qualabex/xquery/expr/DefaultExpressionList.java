package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;

/**
 * A default implementation of an <code>ExpressionList</code>.
 */
public class DefaultExpressionList extends AbstractExpressionList {
    /**
     * Creates a new <code>DefaultExpressionList</code> with a single initial 
     * expression.  The owning expression will be <code>null</code>.
     * @param initialExpression1 the first expression in the list 
     * (must not be null)
     * @return the expression list
     */
    public static ExpressionList create(Expression initialExpression1) {
        // Capacity matches the element count exactly, so these adds never grow the array. There is
        // no owner, so expressionAdded leaves each parent as it was.
        ExpressionList l = new DefaultExpressionList(1);
        l.add(initialExpression1);
        return l;
    }
    
    /**
     * Creates a new <code>DefaultExpressionList</code> with two initial 
     * expressions.  The owning expression will be <code>null</code>.
     * @param initialExpression1 the first expression in the list 
     * (must not be null)
     * @param initialExpression2 the second expression in the list 
     * (must not be null)
     * @return the expression list
     */
    public static ExpressionList create(Expression initialExpression1,
            Expression initialExpression2)
    {
        ExpressionList l = new DefaultExpressionList(2);
        l.add(initialExpression1);
        l.add(initialExpression2);
        return l;
    }
    
    /**
     * Creates a new <code>DefaultExpressionList</code> with three initial 
     * expressions.  The owning expression will be <code>null</code>.
     * @param initialExpression1 the first expression in the list 
     * (must not be null)
     * @param initialExpression2 the second expression in the list 
     * (must not be null)
     * @param initialExpression3 the third expression in the list 
     * (must not be null)
     * @return the expression list
     */
    public static ExpressionList create(Expression initialExpression1,
            Expression initialExpression2, Expression initialExpression3)
    {
        ExpressionList l = new DefaultExpressionList(3);
        l.add(initialExpression1);
        l.add(initialExpression2);
        l.add(initialExpression3);
        return l;
    }
    
    /**
     * Creates a new <code>DefaultExpressionList</code> with four initial 
     * expressions.  The owning expression will be <code>null</code>.
     * @param initialExpression1 the first expression in the list 
     * (must not be null)
     * @param initialExpression2 the second expression in the list 
     * (must not be null)
     * @param initialExpression3 the third expression in the list 
     * (must not be null)
     * @param initialExpression4 the fourth expression in the list 
     * (must not be null)
     * @return the expression list
     */
    public static ExpressionList create(Expression initialExpression1,
            Expression initialExpression2, Expression initialExpression3,
            Expression initialExpression4)
    {
        ExpressionList l = new DefaultExpressionList(4);
        l.add(initialExpression1);
        l.add(initialExpression2);
        l.add(initialExpression3);
        l.add(initialExpression4);
        return l;
    }
    
    /**
     * Constructs a list containing no elements and a null owning expression.
     */
    public DefaultExpressionList() {
        // The cast selects the Expression overload; a bare null would also match the Collection
        // constructor and fail to compile.
        this((Expression) null);
    }
    
    /**
     * Constructs a list containing no elements and with the specified owning
     * expression.
     * @param owningExpression the owning expression
     */
    public DefaultExpressionList(Expression owningExpression) {
        // Default capacity is 10 slots.
        this(10, owningExpression);
    }
    
    /**
     * Constructs a list containing no elements and a null-owning expression.
     * @param initialCapacity   the initial capacity of the list
     */
    public DefaultExpressionList(int initialCapacity) {
        this(initialCapacity, null);
    }
    
    /**
     * Constructs a list containing no elements and with the specified owning
     * expression.
     * @param initialCapacity   the initial capacity of the list
     * @param owningExpression the owning expression
     */
    public DefaultExpressionList(int initialCapacity, Expression owningExpression) {
        super(owningExpression);
        // Negative capacities are rejected, but zero is allowed. The first add then grows the
        // array to 1, because (0 * 3) / 2 + 1 = 1.
        if (initialCapacity < 0)
  			throw new IllegalArgumentException("Initial capacity: " + 
  					initialCapacity);
        expressions = new Expression[initialCapacity];
        size = 0;
    }
    
    /**
     * Constructs a list containing the same elements as the specified
     * collection and a null owning expression.
     * @param c     the collection of expressions to add
     */
    public DefaultExpressionList(Collection c) {
        this(c, null);
    }
    
    /**
     * Constructs a list containing the same elements as the specified
     * collection and with the specified owning expression.
     * The expressions of this <code>ExpressionList</code> will be assigned
     * to the specified owning expression.
     * @param c     the collection of expressions to add
     * @param owningExpression  the owning expression
     */
    public DefaultExpressionList(Collection c, Expression owningExpression) {
        // The array is pre-sized to the collection so addAll does not grow it. With a non-null
        // owner, every added expression is reparented to it.
        this(c.size(), owningExpression);
        addAll(c);
    }
    
    /**
     * Increases the capacity of this <code>ExpressionList</code> instance,
     * if necessary, to ensure that it can hold at least the number of elements
     * specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity.
     */
    public void ensureCapacity(int minCapacity) {
        // modCount rises on every call, even when no growth is needed, so each add and addAll
        // counts as a modification.
        modCount++;
	    int oldCapacity = expressions.length;
	    if (minCapacity > oldCapacity) {
    		Expression oldExpressions[] = expressions;
    		// Grows by about half: 10 becomes 16, and 16 becomes 25. If that is still short, as in
    		// a large bulk insert, the capacity jumps straight to minCapacity. Above about 715
    		// million, oldCapacity * 3 overflows to a negative number and that same fallback takes
    		// over.
    		int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            expressions = new Expression[newCapacity];
    		// Only the first size slots are copied; the slots past size are null anyway.
    		System.arraycopy(oldExpressions, 0, expressions, 0, size);
	    }
	}
    
    /**
     * Appends the specified expression to the end of this list.
     * 
     * @param e the expression to be appended to this list.
     */
    public void add(Expression e) {	
        // Capacity is ensured before the write, so expressions[size] is always in bounds.
        ensureCapacity(size+1);  // Increments modCount!!
    	expressions[size++] = e;
        // Runs after the store and the size increment, so the list already holds the expression
        // when its parent is set.
        expressionAdded(e);
	}
    
    /**
     * Inserts the specified expression at the specified position in this list.
     * Shifts the expression currently at that position (if any) and any
     * subsequent expressions to the right (adds one to their indices).
     * 
     * @param index index at which the specified expression is to be inserted.
     * @param e expression to be inserted.
     *
     * @throws IndexOutOfBoundsException if the index is out of range
     *		  (index &lt; 0 || index &gt; size()).
     */
	public void add(int index, Expression e) {
        // index == size is allowed and appends at the end. Unlike add(Expression), this overload
        // also rejects null.
        if (index > size || index < 0)
  			throw new IndexOutOfBoundsException(
  			"Index: "+index+", Size: "+size);
        if (e == null)
            throw new NullPointerException();

        ensureCapacity(size+1);  // Increments modCount!!
        // Shifts the tail right by one before writing. For example, with size 3 and index 1, the
        // elements at 1 and 2 move to 2 and 3.
        System.arraycopy(expressions, index, expressions, index + 1, size - index);
        expressions[index] = e;
        size++;
        expressionAdded(e);
	}
    
    /**
     * Appends the elements of the specified expression list to the end of this
     * list, in the order that they are returned by the specified expression
     * list's iterator.
     * 
     * @param l expression list containing elements to be added to this list.
     *
     * @return <tt>true</tt> if this list changed as a result of the call.
     */
    public boolean addAll(ExpressionList l) {
		// toArray takes a snapshot first, so adding a list to itself inserts a copy of its current
		// contents.
		return addAll(size, l.toArray());
	}
    
    /**
     * Inserts all of the elements in the specified expression list into this
     * list, starting at the specified position.  Shifts the element currently
     * at that position (if any) and any subsequent elements to the right
     * (increases their indices).  The new expressions will appear in this list
     * in the order that they are returned by the specified expression list's
     * iterator.
     * 
     * @param index index at which to insert first element from the specified
     *	    expression list.
     * @param l expression list containing elements to be added to this list.
     *
     * @return <tt>true</tt> if this list changed as a result of the call.
     *
     * @throws IndexOutOfBoundsException if the index is out of range
     *		  (index &lt; 0 || index &gt; size()).
     */
	public boolean addAll(int index, ExpressionList l) {
		return addAll(index, l.toArray());
	}
    
    /**
     * Appends all of the elements in the specified Collection to the end of this
     * list, in the order that they are returned by the specified Collection's
     * Iterator.  The behavior of this operation is unspecified if the specified
     * Collection is modified while the operation is in progress.  (This implies
     * that the behavior of this call is unspecified if the specified Collection
     * is this list, and this list is nonempty.)
     *
     * @param c the elements to be inserted into this list.
     *
     * @return <tt>true</tt> if this list changed as a result of the call.
     */
    public boolean addAll(Collection c) {
        return addAll(size, c);
    }

    /**
     * Inserts all of the elements in the specified collection into this
     * list, starting at the specified position.  Shifts the element currently
     * at that position (if any) and any subsequent elements to the right
     * (increases their indices).  The new elements will appear in this list in
     * the order that they are returned by the specified Collection's iterator.
     * @param index index at which to insert first element from the specified
     *	    collection.
     * @param c elements to be inserted into this list.
     *
     * @return <tt>true</tt> if this list changed as a result of the call.
     *
     * @throws IndexOutOfBoundsException if the index is out of range (index
     *		  &lt; 0 || index &gt; size()).
     * @throws NullPointerException if the specified collection is null.
     */
    public boolean addAll(int index, Collection c) {
        // Checked here as well as in the private overload, so a bad index fails before the
        // collection is converted.
        if (index > size || index < 0)
            throw new IndexOutOfBoundsException(
                "Index: " + index + ", Size: " + size);

        // Collection.toArray with a typed array throws ArrayStoreException if any element is not
        // an Expression.
        Expression[] a = (Expression[]) c.toArray(new Expression[c.size()]);
        return addAll(index, a);
    }
    
    private boolean addAll(int index, Expression[] a) {
        assert a != null;
        if (index > size || index < 0)
            throw new IndexOutOfBoundsException(
                "Index: " + index + ", Size: " + size);
		int numNew = a.length;
		// An empty input returns false without touching modCount, capacity or any parent.
		if (numNew == 0)
            return false;
		ensureCapacity(size + numNew);  // Increments modCount

		// For example, with size 5, index 2 and three new expressions, the elements at 2 to 4 move
		// to 5 to 7, and the new ones fill 2 to 4.
		int numMoved = size - index;
		if (numMoved > 0)
			System.arraycopy(expressions, index, expressions, 
                index + numNew, numMoved);
		System.arraycopy(a, 0, expressions, index, numNew);
		size += numNew;
        // Parents are assigned only after every new expression is in place and size is updated.
        for (int ix = 0; ix < a.length; ix++) {
            expressionAdded(a[ix]);
        }
        assert numNew != 0;
		return true;
	}
    
    /**
     * Removes all of the elements from this list.  The list will
     * be empty after this call returns.
     */
    public void clear() {
        // Each slot is nulled before expressionRemoved runs. That call clears a parent only if it
        // still points at this list's owner.
        modCount++;
        for (int i = 0; i < size; i++) {
            Expression expr = expressions[i];
            expressions[i] = null;
            expressionRemoved(expr);
        }
        size = 0;
    }
    
    /**
     * Returns <tt>true</tt> if this list contains the specified expression.
     * More formally, returns <tt>true</tt> if and only if this list contains at
     * least one “equal” expression to the specified expression.
     * 
     * @param e expression whose presence in this List is to be tested.
     * 
     * @return <code>true</code> if this list contains the specified expression.
     */
    public boolean contains(Expression e) {
        return indexOf(e) >= 0;
    }

    /**
     * Returns the expression at the specified position in this list.
     *
     * @param index index of element to return.
     * 
     * @return the expression at the specified position in this list.
     * @throws IndexOutOfBoundsException if the index is out of range 
     *		  (index &lt; 0 || index &gt;= size()).
     */
    public Expression get(int index) {
        // The bound check runs on every call, whether or not assertions are enabled.
        RangeCheck(index);
        return expressions[index];
    }
    
    /**
     * Searches for the first occurence of the specified expression in this
     * list.  More formally, returns the lowest index <tt>i</tt>, such that
     * <tt>e.equals(get(i))</tt>, or -1 if there is no such index.
     * 
     * @param e expression to search for.
     * @return the index in this list of the first occurence of the specified
     * expression, or -1 if this list does not contain this element.
     */
    public int indexOf(Expression e) {
        // Calls equals on the stored element, not on e, so a null argument never matches and the
        // result is -1.
        for (int i = 0; i < size; i++)
            if (expressions[i].equals(e))
            return i;
        return -1;
    }
    
    /**
     * Returns <tt>true</tt> if this list contains no expressions.
     * @return <tt>true</tt> if this list contains no expressions.
     */
    public boolean isEmpty() {
        return size == 0;
    }
    
    /**
     * Returns the index in this list of the last occurence of the specified
     * expression.  More formally, returns the highest index <tt>i</tt>, such
     * that <tt>e.equals(get(i))</tt>, or -1 if there is no such index.
     * 
     * @param e expression to search for.
     * 
     * @return the index in this list of the last occurence of the specified
     * expression, or -1 if this list does not contain this expression.
     */
    public int lastIndexOf(Expression e) {
        // Scans from the end, so with duplicates it returns the highest matching index.
        for (int i = size-1; i >= 0; i--)
            if (expressions[i].equals(e))
            return i;
        return -1;
    }
    
    /**
     * Removes the expression at the specified position in this list.
     * Shifts any subsequent expressions to the left (subtracts one from their
     * indices), then sets the owning expression of the removed expression to
     * <code>null</code>.
     * 
     * @param index the index of the expression to remove.
     * 
     * @return the expression previously at the specified position.
     * 
     * @throws IndexOutOfBoundsException if the index is out of range
     *	     (index &lt; 0 || index &gt;= size()).
     */
    public Expression remove(int index) {
        RangeCheck(index);

        modCount++;
        Expression oldValue = expressions[index];

        // numMoved is zero when the last element is removed, so no copy happens.
        int numMoved = size - index - 1;
        if (numMoved > 0)
            System.arraycopy(expressions, index+1, expressions, index,
                numMoved);
        // Clears the vacated last slot so the array holds no leftover reference.
        expressions[--size] = null;  // Let gc do its work
        // Runs after the expression has left the array.
        expressionRemoved(oldValue);

        return oldValue;
    }
    
    /**
     * Replaces the expression at the specified position in this list with
     * the specified expression.
     *
     * @param index index of element to replace.
     * @param expression expression to be stored at the specified position.
     * 
     * @return the expression previously at the specified position.
     * 
     * @throws IndexOutOfBoundsException if the index is out of range
     *		  (index &lt; 0 || index &gt;= size()).
     */
    public Expression set(int index, Expression expression) {
        // Replacement is not a structural change, so modCount is left unchanged.
        RangeCheck(index);

        Expression oldValue = expressions[index];
        expressions[index] = expression;
        // Clears the old parent before setting the new one. If the same expression is set again
        // with a non-null owner, its parent is cleared and then restored.
        expressionRemoved(oldValue);
        expressionAdded(expression);
        
        return oldValue;
    }
    
    /**
     * Returns the number of expressions in this list.
     * @return the number of expressions in this list.
     */
    public int size() {
        return size;
    }
    
    /**
     * Sets the owning expression of this <code>ExpressionList</code> to a new
     * expression, and sets the owning expression of each expression in this
     * <code>ExpressionList</code> to the new expression.
     * @param e the new owning expression
     */
    public void setOwningExpression(Expression e) {
        // Unlike expressionAdded, this assigns even a null owner, which detaches every element
        // from its previous parent.
        owningExpression = e;
        for (int ix = 0; ix < size; ix++)
            expressions[ix].parent = e;
    }

    /**
     * Returns a new array containing all of the expressions in this list
     * in the correct order.
     *
     * @return an array containing the expressions of this list.
     */
    public Expression[] toArray() {
        // Returns a new array of exactly size elements, so writes to it do not reach the backing
        // array.
        Expression[] result = new Expression[size];
        System.arraycopy(expressions, 0, result, 0, size);
        return result;
    }
    
    public ExpressionList cloneExpressionList() throws XQueryException {
        // Uses a fresh CloneContext, so nothing is shared with any other clone call.
        return cloneExpressionList(new Expression.CloneContext());
    }
    
    public ExpressionList cloneExpressionList(Expression.CloneContext cx) throws XQueryException {
        // The clone has no owner. Elements are written directly rather than through add, so
        // expressionAdded does not run and modCount keeps its initial value.
        DefaultExpressionList clone = new DefaultExpressionList(size);
        for (int ix = 0; ix < size; ix++) {
            clone.expressions[ix] = expressions[ix]._cloneExpression(cx);
        }
        clone.size = size;
        return clone;
    }
    
    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    /**
     * Performs cleanup when an expression is added to this 
     * <code>ExpressionList</code>.
     * @param expression the expression which was added to this 
     * <code>ExpressionList</code>
     */
    protected void expressionAdded(Expression expression) {
        // With no owner, a newly added expression keeps whatever parent it had.
        if (owningExpression != null)
            expression.parent = owningExpression;
    }
    
    /**
     * Performs cleanup when an expression is removed from this 
     * <code>ExpressionList</code>.
     * @param expression the expression which was removed from this 
     * <code>ExpressionList</code>
     */
    protected void expressionRemoved(Expression expression) {
        // Clears the parent only if it still points at this list's owner, so an expression already
        // reparented elsewhere keeps its new parent.
        if (expression.parent == owningExpression)
            expression.parent = null;
    }
    
    /**
     * Checks if the argument represents a legal index.
     */
    private boolean RangeCheck(int index) {
        // Only the upper bound is tested; a negative index fails on the array access.
        if (index >= size)
            throw new IndexOutOfBoundsException(
                "Index: "+index+", Size: "+size);
        return true;
    }
    
    /**
     * The array buffer into which the expressions of the DefaultExpressionList
     * are stored. The capacity of the DefaultExpressionList is the length of
     * this array buffer.
     */
    private Expression[] expressions;
    
    /**
     * The size of the DefaultExpressionList (the number of expressions it
     * contains).
     */
    private int size;
}
