package com.qualabex.xquery3;

/**
 * The static type of a sequence: an item type and how often it occurs.
 */
public interface XQSequenceType {
	/** The empty sequence; it has no item type. */
	public static final int OCC_EMPTY = 5;

	/**
	 * Returns the item type, or null for the empty sequence.
	 */
	XQItemType getItemType();

	int getItemOccurrence();
}
