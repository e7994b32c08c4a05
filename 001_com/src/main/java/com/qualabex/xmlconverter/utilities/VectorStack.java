package com.qualabex.xmlconverter.utilities;

import java.util.ArrayList;

/**
 * An unsynchronized stack on an array list. The top of the stack is the last element, so get(0)
 * is the bottom and get(size()-1) the top.
 */
public class VectorStack<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	public VectorStack() {
	}

	public VectorStack(int initialCapacity) {
		super(initialCapacity);
	}

	public E push(E item) {
		add(item);
		return item;
	}

	/**
	 * Removes and returns the top element. An empty stack throws IndexOutOfBoundsException.
	 */
	public E pop() {
		return remove(size() - 1);
	}

	/**
	 * Returns the top element without removing it. An empty stack throws
	 * IndexOutOfBoundsException.
	 */
	public E peek() {
		return get(size() - 1);
	}

} // end class VectorStack
