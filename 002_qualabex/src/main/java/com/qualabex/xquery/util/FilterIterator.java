package com.qualabex.xquery.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * FilterIterator iterates over items which meet some criteria. To
 * concrete subclasses must implement to provide such a criteria.
 * <p>
 * <pre>
 * A FilterIterator is an abstract class: the method
 * <code>accept(Object item)</code> must be implemented by subclasses.
 * </pre>
 */
public abstract class FilterIterator implements Iterator {

  /**
   * Constructor.
   * @param iterator - an Iterator over items to be filtered
   * must not be null.
   */
  protected FilterIterator(Iterator iterator) {
    assert iterator != null;
    this.iter = iterator;
  }

  /**
   * Filtering condition: iterator yields items which are accepted.
   * Implemented by subclasses.
   * @param item the item to be examined
   * @return true if item should be kept; false otherwise.
   */
  protected abstract boolean accept(Object item);

  /**
   * @see java.util.Iterator#hasNext()
   */
  public final boolean hasNext() {
    // Pulls source items until one is accepted and caches it, so repeated calls do not advance the
    // source.
    if (hasNext == HAS_UNKNOWN) {
      while (iter.hasNext()) {
        Object item = iter.next();
        if (accept(item)) {
          hasNext = HAS_TRUE;
          nextItem = item;
          return HasToBoolean[hasNext];
        }
      }
      hasNext = HAS_FALSE;
      nextItem = null;
    }
    return HasToBoolean[hasNext];
  }

  /**
   * @see java.util.Iterator#next()
   */
  public final Object next() {
    Object ret = null;
    if (hasNext == HAS_UNKNOWN) {
      // A null item cannot be returned, because a null nextItem means nothing is cached.
      assert nextItem == null;
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      assert nextItem != null;
      ret = nextItem;
    } else {
      if (hasNext == HAS_FALSE) {
        throw new NoSuchElementException();
      }
      assert nextItem != null;
      ret = nextItem;
    }
    hasNext = HAS_UNKNOWN;
    nextItem = null;
    return ret;
  }

  /**
   * @see java.util.Iterator#remove()
   */
  public final void remove() {
    // After hasNext has pre-fetched, the source's last item is the cached one rather than the one
    // next returned. Call remove before hasNext.
    iter.remove();
    hasNext = HAS_UNKNOWN;
    nextItem = null;
  }

  /**
   * These codes index HasToBoolean. HAS_UNKNOWN (2) lies outside that array and must be resolved
   * before any lookup.
   */
  static byte HAS_FALSE;
  static byte HAS_TRUE;
  static byte HAS_UNKNOWN;
  static final boolean[] HasToBoolean;

  static {
    HAS_FALSE = 0;
    HAS_TRUE = 1;
    HAS_UNKNOWN = 2;
    HasToBoolean = new boolean[] { false, /* HAS_FALSE */ true /* HAS_TRUE */ };
  }

  private byte hasNext = HAS_UNKNOWN;

  private Object nextItem = null;

  private final Iterator iter;
}
