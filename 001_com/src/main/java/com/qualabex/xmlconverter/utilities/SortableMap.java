package com.qualabex.xmlconverter.utilities;

import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * A map that keeps its insertion order until sort() puts the entries in key order. Keys must be
 * Comparable.
 */
public class SortableMap<K,V> extends LinkedHashMap<K,V> {

	private static final long serialVersionUID = 1L;

	public SortableMap() {
	}

	/**
	 * Reorders the entries by their keys' natural order. Entries put after this go to the end
	 * again.
	 */
	public void sort() {
		TreeMap<K,V> sorted = new TreeMap<K,V>(this);
		clear();
		putAll(sorted);
	}

} // end class SortableMap
