package com.qualabex.xmlconverter.utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing. The shared raw INSTANCE is cast by callers to the element type they
 * need.
 */
public class NullIterator<E> implements Iterator<E> {

	@SuppressWarnings("rawtypes")
	public static final Iterator INSTANCE = new NullIterator();

	public boolean hasNext() {
		return false;
	}

	public E next() {
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new IllegalStateException();
	}

} // end class NullIterator
