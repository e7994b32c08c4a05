package com.qualabex.xquery3;

/**
 * The static type of a sequence: an item type and how often it occurs.
 */
public interface XQSequenceType {
	public static final int OCC_ZERO_OR_ONE = 1;
	public static final int OCC_EXACTLY_ONE = 2;
	public static final int OCC_ZERO_OR_MORE = 3;
	public static final int OCC_ONE_OR_MORE = 4;
	/** The empty sequence; it has no item type. */
	public static final int OCC_EMPTY = 5;

	/**
	 * Returns the item type, or null for the empty sequence.
	 */
	XQItemType getItemType();

	/**
	 * Returns one of the OCC_ constants.
	 */
	int getItemOccurrence();

	/**
	 * Returns the type in XQuery sequence type syntax.
	 */
	String toString();
}
