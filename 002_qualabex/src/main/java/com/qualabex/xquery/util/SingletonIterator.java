/*
 * Hands out the item once: hasNext is true until next is called, then next throws and hasNext is
 * false; remove always throws.
 */
package com.qualabex.xquery.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over exactly one object.
 */
public class SingletonIterator implements Iterator {

  public SingletonIterator(Object item) {
    this.item = item;
  }

  /**
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext() {
    return !done;
  }

  /**
   * @see java.util.Iterator#next()
   */
  public Object next() {
    if (done) {
      throw new NoSuchElementException();
    }
    // Set before returning, so a second call throws; a null item is still returned once.
    done = true;
    return item;
  }

  /**
   * @see java.util.Iterator#remove()
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  private final Object item;

  private boolean done;
}
