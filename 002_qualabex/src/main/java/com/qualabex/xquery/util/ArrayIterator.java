package com.qualabex.xquery.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An ArrayIterator iterates over the elements of an array.
 * <pre>
 * Subclasses must override the
 * <code>.addToArray, .removeFromArray, .setInArray</code> methods
 * to support them.
 * </pre>
 */
public class ArrayIterator implements ListIterator {

  /**
   * Construct a new ArrayIterator.
   */
  public ArrayIterator(Object[] arr) {
    reset(arr);
  }

  protected ArrayIterator() { }

  /**
   * @see java.util.ListIterator#add(Object)
   */
  public final void add(Object o) {
    // Inserts after the last returned element and leaves arrIx unchanged, so the following next
    // returns the inserted object.
    arr = addToArray(arr, arrIx + 1, o);
  }

  /**
   * @see java.util.ListIterator#hasNext()
   */
  public final boolean hasNext() {
    return (arrIx + 1) < arr.length;
  }

  /**
   * @see java.util.ListIterator#hasPrevious()
   */
  public final boolean hasPrevious() {
    // arrIx is the index of the last returned element. After two next calls (arrIx 1), previous
    // returns arr[0] and then hasPrevious is false.
    return arrIx > 0;
  }

  /**
   * @see java.util.ListIterator#next()
   */
  public final Object next() {
    if ((arrIx + 1) == arr.length) {
      throw new NoSuchElementException();
    } else {
      return arr[++arrIx];
    }
  }

  /**
   * @see java.util.ListIterator#nextIndex()
   */
  public final int nextIndex() {
    return ((arrIx + 1) == arr.length) ? arr.length : (arrIx + 1);
  }

  /**
   * @see java.util.ListIterator#previous()
   */
  public final Object previous() {
    if (arrIx <= 0) {
      throw new NoSuchElementException();
    } else {
      return arr[--arrIx];
    }
  }

  /**
   * @see java.util.ListIterator#previousIndex()
   */
  public final int previousIndex() {
    return (arrIx <= 0) ? -1 : (arrIx - 1);
  }

  /**
   * @see java.util.ListIterator#remove()
   */
  public final void remove() {
    // Steps back one place, so next returns the element that shifted into the removed slot.
    // Overrides must return the shortened array.
    arr = removeFromArray(arr, arrIx--);
  }

  /**
   * @see java.util.ListIterator#set(Object)
   */
  public final void set(Object o) {
    arr = setInArray(arr, arrIx, o);
  }

  // may be overridden to support add()
  protected Object[] addToArray(Object[] arr, int arrIx, Object o) {
    throw new UnsupportedOperationException();
  }

  // may be overridden to support remove()
  protected Object[] removeFromArray(Object[] arr, int arrIx) {
    throw new UnsupportedOperationException();
  }

  // may be overridden to support set()
  protected Object[] setInArray(Object[] arr, int arrIx, Object o) {
    throw new UnsupportedOperationException();
  }

  /**
   * Lets subclasses reuse the instance for a new array. The cursor goes back before the first
   * element.
   */
  protected void reset(Object[] arr) {
    assert arr != null;
    this.arr = arr;
    arrIx = -1;
  }

  private Object[] arr;

  /**
   * -1 before the first next.
   */
  private int arrIx;
}
