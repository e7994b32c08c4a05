package com.qualabex.xquery.util;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;

/**
 * A last-in-first-out stack of objects, like <code>java.util.Stack</code> but without
 * synchronization.
 * <pre>
 * iterator walks the stack from the bottom (the first pushed) to the top.
 * Booleans can be pushed and popped without boxing at the call site.
 * </pre>
 */
public class UnsynchronizedStack {

  public UnsynchronizedStack() {
    elements = new ArrayList();
  }

  public void push(Object o) {
    elements.add(o);
  }

  public void pushBoolean(boolean b) {
    elements.add(b ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Removes and returns the top element.
   */
  public Object pop() {
    int size = elements.size();
    if (size == 0) {
      throw new EmptyStackException();
    }
    return elements.remove(size - 1);
  }

  /**
   * Pops an element pushed by pushBoolean.
   */
  public boolean popBoolean() {
    return ((Boolean) pop()).booleanValue();
  }

  /**
   * Returns the top element without removing it.
   */
  public Object peek() {
    int size = elements.size();
    if (size == 0) {
      throw new EmptyStackException();
    }
    return elements.get(size - 1);
  }

  public boolean empty() {
    return elements.isEmpty();
  }

  public int size() {
    return elements.size();
  }

  public void clear() {
    elements.clear();
  }

  /**
   * Iterates from the bottom of the stack to the top.
   */
  public Iterator iterator() {
    return elements.iterator();
  }

  private final ArrayList elements;
}
