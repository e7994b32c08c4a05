package com.qualabex.xquery.expr;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Skeletal implementation of an <code>ExpressionList</code>, in the manner of
 * java.util.AbstractList. Subclasses store the expressions and supply get, set,
 * add(int, Expression), remove(int) and size; the iterators, the searches, the
 * sub-list view, equality and the array copy are built on those here.
 */
public abstract class AbstractExpressionList implements ExpressionList {

    /**
     * The number of structural changes (adds and removes) made to this list.
     * Iterators and sub-lists compare it with the count they last saw, so a
     * change not made through them is detected.
     */
    protected transient int modCount = 0;

    /**
     * The owning expression of this list; may be <code>null</code>.
     */
    protected Expression owningExpression;

    /**
     * Constructs a list with a <code>null</code> owning expression.
     */
    protected AbstractExpressionList() {
    }

    /**
     * Constructs a list with the specified owning expression.
     * @param owningExpression the owning expression, may be <code>null</code>
     */
    protected AbstractExpressionList(Expression owningExpression) {
        this.owningExpression = owningExpression;
    }

    public Expression getOwningExpression() {
        return owningExpression;
    }

    /**
     * Appends the specified expression to the end of this list.
     * @param expression the expression to append
     */
    public void add(Expression expression) {
        add(size(), expression);
    }

    /**
     * Removes all of the expressions from this list, last one first.
     */
    public void clear() {
        for (int ix = size() - 1; ix >= 0; ix--)
            remove(ix);
    }

    public boolean contains(Expression expression) {
        return indexOf(expression) >= 0;
    }

    public boolean containsAll(ExpressionList expressionList) {
        int n = expressionList.size();
        for (int ix = 0; ix < n; ix++)
            if (!contains(expressionList.get(ix)))
                return false;
        return true;
    }

    /**
     * Like DefaultExpressionList, calls equals on the stored expression, so a
     * <code>null</code> argument never matches.
     */
    public int indexOf(Expression expression) {
        int n = size();
        for (int ix = 0; ix < n; ix++)
            if (get(ix).equals(expression))
                return ix;
        return -1;
    }

    public int lastIndexOf(Expression expression) {
        for (int ix = size() - 1; ix >= 0; ix--)
            if (get(ix).equals(expression))
                return ix;
        return -1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public ExpressionIterator iterator() {
        return listIterator();
    }

    public ExpressionListIterator listIterator() {
        return listIterator(0);
    }

    /**
     * The iterator works through get, set, add(int, Expression) and
     * remove(int) of this list, and throws ConcurrentModificationException when
     * the list was changed structurally other than through the iterator.
     */
    public ExpressionListIterator listIterator(int index) {
        if (index < 0 || index > size())
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        return new ListItr(index);
    }

    public boolean remove(Expression expression) {
        int ix = indexOf(expression);
        if (ix < 0)
            return false;
        remove(ix);
        return true;
    }

    /**
     * Returns a view of the part of this list from fromIndex (inclusive) to
     * toIndex (exclusive). Changes through the view write through to this list;
     * a structural change made to this list directly invalidates the view.
     */
    public ExpressionList subList(int fromIndex, int toIndex) {
        return new ExpressionSubList(this, fromIndex, toIndex);
    }

    /**
     * Two expression lists are equal when they have the same size and equal
     * expressions at each position.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ExpressionList))
            return false;
        ExpressionList other = (ExpressionList) o;
        int n = size();
        if (other.size() != n)
            return false;
        for (int ix = 0; ix < n; ix++)
            if (!get(ix).equals(other.get(ix)))
                return false;
        return true;
    }

    /**
     * Computed from the expressions as java.util.List does, so equal lists have
     * equal hash codes.
     */
    public int hashCode() {
        int hashCode = 1;
        int n = size();
        for (int ix = 0; ix < n; ix++)
            hashCode = 31 * hashCode + get(ix).hashCode();
        return hashCode;
    }

    /**
     * Returns a new array holding the expressions of this list in order.
     */
    public Expression[] toArray() {
        int n = size();
        Expression[] result = new Expression[n];
        for (int ix = 0; ix < n; ix++)
            result[ix] = get(ix);
        return result;
    }

    private class ListItr implements ExpressionListIterator {
        /**
         * Index of the expression returned by the next call to next.
         */
        private int cursor;

        /**
         * Index of the expression returned by the last call to next or
         * previous; -1 after remove or add, or before the first move.
         */
        private int lastRet = -1;

        private int expectedModCount = modCount;

        ListItr(int index) {
            cursor = index;
        }

        public boolean hasNext() {
            return cursor != size();
        }

        public Expression next() {
            checkForComodification();
            if (cursor >= size())
                throw new NoSuchElementException();
            Expression next = get(cursor);
            lastRet = cursor++;
            return next;
        }

        public boolean hasPrevious() {
            return cursor != 0;
        }

        public Expression previous() {
            checkForComodification();
            int ix = cursor - 1;
            if (ix < 0)
                throw new NoSuchElementException();
            Expression previous = get(ix);
            lastRet = cursor = ix;
            return previous;
        }

        public int nextIndex() {
            return cursor;
        }

        public int previousIndex() {
            return cursor - 1;
        }

        public void remove() {
            if (lastRet < 0)
                throw new IllegalStateException();
            checkForComodification();
            AbstractExpressionList.this.remove(lastRet);
            // After next the cursor sits past the removed expression and moves back; after
            // previous it already points at the removed position.
            if (lastRet < cursor)
                cursor--;
            lastRet = -1;
            expectedModCount = modCount;
        }

        public void set(Expression expression) {
            if (lastRet < 0)
                throw new IllegalStateException();
            checkForComodification();
            AbstractExpressionList.this.set(lastRet, expression);
            expectedModCount = modCount;
        }

        public void add(Expression expression) {
            checkForComodification();
            AbstractExpressionList.this.add(cursor++, expression);
            lastRet = -1;
            expectedModCount = modCount;
        }

        private void checkForComodification() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
        }
    }
}
