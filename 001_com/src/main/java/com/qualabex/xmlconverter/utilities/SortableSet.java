package com.qualabex.xmlconverter.utilities;

import java.util.LinkedHashSet;
import java.util.TreeSet;

/**
 * A set that keeps its insertion order until sort() puts the elements in natural order. Elements
 * must be Comparable.
 */
public class SortableSet<E> extends LinkedHashSet<E> {

	private static final long serialVersionUID = 1L;

	public SortableSet() {
	}

	/**
	 * Copies the elements in the other set's current order.
	 */
	public SortableSet(SortableSet<? extends E> other) {
		super(other);
	}

	/**
	 * Reorders the elements by their natural order. Elements added after this go to the end again.
	 */
	public void sort() {
		TreeSet<E> sorted = new TreeSet<E>(this);
		clear();
		addAll(sorted);
	}

} // end class SortableSet
