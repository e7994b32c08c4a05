package com.qualabex.xquery.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An AppendIterator basically appends a list of iterators to a single iterator.
 * <pre>
 * An AppendIterator is an abstract class:
 * Subclass must implement the <code>.nextIterator()</code> method to provide
 * the iterators.
 * </pre>
 */
public abstract class AppendIterator implements Iterator {

  public AppendIterator() {
    this(null);
  }

  /**
   * A null start iterator is replaced by an empty one. iter becomes null only once nextIterator
   * returns null, which ends the iteration for good.
   */
  protected AppendIterator(Iterator iterator) {
    iter = (iterator == null) ? EmptyIterator.Instance : iterator;
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  public final boolean hasNext() {
    if (iter == null) {
      return false;
    }
    if (hasNext != FilterIterator.HAS_UNKNOWN) {
      return FilterIterator.HasToBoolean[hasNext];
    }
    if (iter.hasNext()) {
      hasNext = FilterIterator.HAS_TRUE;
      return FilterIterator.HasToBoolean[hasNext];
    } else {
      // Empty iterators are skipped until one has an element or nextIterator returns null.
      iter = nextIterator();
    }
    while (iter != null) {
      if (iter.hasNext()) {
        hasNext = FilterIterator.HAS_TRUE;
        return FilterIterator.HasToBoolean[hasNext];
      } else {
        iter = nextIterator();
      }
    }
    hasNext = FilterIterator.HAS_FALSE;
    return FilterIterator.HasToBoolean[hasNext];
  }

  /**
   * @see java.util.Iterator#next()
   */
  public final Object next() {
    if (iter == null) {
      throw new NoSuchElementException();
    }
    if (hasNext == FilterIterator.HAS_UNKNOWN && !hasNext()) {
      throw new NoSuchElementException();
    }
    // Resetting makes the next hasNext check the current iterator again, instead of reusing a
    // stale answer.
    hasNext = FilterIterator.HAS_UNKNOWN;
    return iter.next();
  }

  /**
   * @see java.util.Iterator#remove()
   */
  public final void remove() {
    if (iter == null) {
      throw new UnsupportedOperationException();
    }
    // This removes from whichever iterator is current. Call it before hasNext moves past the
    // iterator that produced the last element.
    iter.remove();
  }

  protected abstract Iterator nextIterator();

  private byte hasNext = FilterIterator.HAS_UNKNOWN;

  private Iterator iter;
}
