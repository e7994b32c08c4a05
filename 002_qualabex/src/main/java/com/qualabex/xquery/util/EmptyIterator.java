package com.qualabex.xquery.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An iterator over no elements. The one shared instance is <code>Instance</code>.
 */
public final class EmptyIterator implements ListIterator {

  public static final EmptyIterator Instance = new EmptyIterator();

  private EmptyIterator() { }

  /**
   * @see java.util.ListIterator#hasNext()
   */
  public boolean hasNext() {
    return false;
  }

  /**
   * @see java.util.ListIterator#next()
   */
  public Object next() {
    throw new NoSuchElementException();
  }

  /**
   * @see java.util.ListIterator#hasPrevious()
   */
  public boolean hasPrevious() {
    return false;
  }

  /**
   * @see java.util.ListIterator#previous()
   */
  public Object previous() {
    throw new NoSuchElementException();
  }

  /**
   * @see java.util.ListIterator#nextIndex()
   */
  public int nextIndex() {
    return 0;
  }

  /**
   * @see java.util.ListIterator#previousIndex()
   */
  public int previousIndex() {
    return -1;
  }

  /**
   * No element has been returned, so there is nothing to remove.
   * @see java.util.ListIterator#remove()
   */
  public void remove() {
    throw new IllegalStateException();
  }

  /**
   * No element has been returned, so there is nothing to replace.
   * @see java.util.ListIterator#set(Object)
   */
  public void set(Object o) {
    throw new IllegalStateException();
  }

  /**
   * The shared instance stays empty.
   * @see java.util.ListIterator#add(Object)
   */
  public void add(Object o) {
    throw new UnsupportedOperationException();
  }
}
