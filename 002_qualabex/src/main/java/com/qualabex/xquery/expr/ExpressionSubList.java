/*
 * Presents a contiguous range of another AbstractExpressionList as a list of its own, turning each
 * view index into a backing index by adding offset. Reads and writes go to the backing list.
 * Structural changes made through the view adjust the cached size and refresh expectedModCount.
 * Most public operations first compare the backing list's modCount with that snapshot and throw
 * ConcurrentModificationException if the backing list was changed by other means. The view's own
 * modCount goes up on each of its structural changes, so views nested on this one detect them the
 * same way.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * A view of a part of an ExpressionList. It is essentially identical to java.util.AbstractList.SubList
 */
class ExpressionSubList extends AbstractExpressionList {

    /**
     * Backing list that holds every element; the view stores none itself.
     */
    private AbstractExpressionList l;

    private int offset;

    /**
     * Cached element count, changed only by operations made through this view; changes to the
     * backing list made elsewhere are caught as a modCount mismatch rather than counted here.
     */
    private int size;

    /**
     * Backing modCount as last seen by this view; any difference means the backing list changed
     * behind the view.
     */
    private int expectedModCount;

    public ExpressionSubList(   AbstractExpressionList list,
                                int fromIndex,
                                int toIndex)
    {
       // Together these checks allow 0 <= fromIndex <= toIndex <= list.size(); fromIndex equal to
       // toIndex gives an empty view.
       if (fromIndex < 0)
	   throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
       if (toIndex > list.size())
	   throw new IndexOutOfBoundsException("toIndex = " + toIndex);
       if (fromIndex > toIndex)
	   throw new IndexOutOfBoundsException("fromIndex(" + fromIndex +
					       ") > toIndex(" + toIndex + ")");
       l = list;
       offset = fromIndex;
       // For a backing list of 6 and the range (2, 5): offset is 2 and size is 3, covering backing
       // indexes 2, 3 and 4.
       size = toIndex - fromIndex;
       expectedModCount = l.modCount;
    }

    public void add(int index, Expression e)
    {
       checkForComodification();
       // With offset 2, add(1, e) inserts at backing index 3.
       l.add(index+offset, e);
       // Refresh the snapshot after this view's own change so the next check does not throw, then
       // bump this view's modCount so views nested on it notice.
       expectedModCount = l.modCount;
       size++;
       modCount++;
    }

    public boolean addAll(ExpressionList el) 
    {
        return addAll(size, el);
    }

    public boolean addAll(int index, ExpressionList el) 
    {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);

        int elSize = el.size();
        // Empty input returns false with no modification check and no change.
        if (elSize == 0) {
            return false;
        }
        else {
            checkForComodification();

            l.addAll(offset+index, el);
            expectedModCount = l.modCount;
            // elSize is read before insertion, so size grows by exactly the number of elements
            // added.
            size += elSize;
            modCount++;
            return true;
        }
    }

    public boolean addAll(Collection c) 
    {
       return addAll(size, c);
    }

    public boolean addAll(int index, Collection c) 
    {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException(
                "Index: "+index+", Size: "+size);

        int elSize = c.size();
        if (elSize == 0)
            return false;
        else {
            checkForComodification();
            l.addAll(offset+index, c);
            expectedModCount = l.modCount;
            size += elSize;
            modCount++;
            return true;
        }
    }

    public Expression get(int index)
    {
        rangeCheck(index);
        checkForComodification();
        return l.get(index+offset);
    }

    public Expression getOwningExpression()
    {
       checkForComodification();
       return l.getOwningExpression();
    }

    public boolean isEmpty() 
    {
        checkForComodification();
        return size==0;
    }

    public ExpressionIterator iterator()
    {
        return listIterator();
    }

    /**
     * Wraps a backing iterator that starts at index + offset and maps its positions back to view
     * indexes.
     */
    public ExpressionListIterator listIterator(final int index)
    {
        checkForComodification();

        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);

        return new ExpressionListIterator() {
        private ExpressionListIterator i =
                l.listIterator(index+offset);

            public boolean hasNext() {
                // Bounds the walk by the view's size even though the backing iterator could go
                // further: with offset 2 and size 3, backing nextIndex 5 maps to 3, which ends
                // iteration.
                return nextIndex() < size;
            }

            public Expression next() 
            {
                if (hasNext())
                    return i.next();
                else
                    throw new NoSuchElementException();
            }

            public boolean hasPrevious() {
                // Stops backward iteration at backing index offset, which is the view's start.
                return previousIndex() >= 0;
            }

            public Expression previous()
            {
                if (hasPrevious())
                    return i.previous();
                else
                    throw new NoSuchElementException();
            }

            public int nextIndex() {
                return i.nextIndex() - offset;
            }

            public int previousIndex() {
                return i.previousIndex() - offset;
            }

            public void remove()
            {
                i.remove();
                // Removal and insertion through the iterator keep the enclosing view's size and
                // snapshot in step, so its other methods still work after iterating.
                expectedModCount = l.modCount;
                size--;
                modCount++;
            }

            public void set(Expression e)
            {
                // Replacement is not structural, so no counts change.
                i.set(e);
            }

            public void add(Expression e)
            {
                i.add(e);
                expectedModCount = l.modCount;
                size++;
                modCount++;
            }
        };
    }

    public Expression remove(int index) 
    {
        rangeCheck(index);
        checkForComodification();
        Expression result = l.remove(index+offset);
        expectedModCount = l.modCount;
        size--;
        modCount++;
        return result;
    }

    public Expression set(int index, Expression expression) 
    {
        rangeCheck(index);
        checkForComodification();
        return l.set(index+offset, expression);
    }

    public void setOwningExpression(Expression e)
    {
       checkForComodification();
       l.setOwningExpression(e);
    }

    public int size() 
    {
       checkForComodification();
       // Returns the cached count only after confirming the backing list is unchanged.
       return size;
    }

    public ExpressionList subList(int fromIndex, int toIndex) 
    {
        // The new view wraps this view, so changes made through it keep this view's size and
        // modCount in step: offset 2 and subList(1, 3) still give backing range 3..5.
        if (toIndex > size())
            throw new IndexOutOfBoundsException("toIndex = " + toIndex);
        return new ExpressionSubList(this, fromIndex, toIndex);
    }

    public Expression[] toArray()
    {
        checkForComodification();
        return super.toArray();
    }

    public ExpressionList cloneExpressionList()
        throws XQueryException
    {
        return cloneExpressionList(new Expression.CloneContext());
    }

    public ExpressionList cloneExpressionList(Expression.CloneContext cloneContext)
        throws XQueryException
    {
		// Builds a new DefaultExpressionList holding a clone of each element in view order, so
		// later additions to the copy do not reach the backing list.
		ExpressionList clone = new DefaultExpressionList(size());

		ExpressionIterator iter = iterator();
		while (iter.hasNext()) {
            clone.add(iter.next()._cloneExpression(cloneContext));
        }
    
        return clone;
    }

    public void accept(ExpressionVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

// helper

    private void checkForComodification() {
    	if (l.modCount != expectedModCount)
    	    throw new ConcurrentModificationException();
    }

    private void rangeCheck(int index)
    {
        // Element indexes run from 0 to size - 1; insertion positions are checked against size
        // separately.
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException(
                "Index: "+index+",Size: "+size);
    }
}
