package com.qualabex.xmlconverter.meta;

/**
 * Represents one data item of a segment as the tokenizer found it: its value, where it sits in
 * the segment, and where it came from in the input.
 */
public interface Token {

	/**
	 * Get the value of the item.
	 * @return Value, may be null.
	 */
	String getValue();

	/**
	 * Replace the value of the item.
	 * @param value New value.
	 */
	void setValue(String value);

	/**
	 * Get the comment (for example a code list description) that goes with the value.
	 * @return Comment, or null if there is none.
	 */
	String getComment();

	/**
	 * Set the comment that goes with the value.
	 * @param comment Comment, may be null.
	 */
	void setComment(String comment);

	// Offset of the item in the input data.
	int getOffset();

	// First and last column of the item in the input data.
	int getStartCol();
	int getEndCol();

	/**
	 * Get the address of the item within its segment.
	 * @return Address of the item.
	 */
	Address getAddress();

	/**
	 * Move the item to another address within its segment.
	 * @param address New address.
	 */
	void updateAddress(Address address);

	/**
	 * Get the address the item maps back to in the input data.
	 * @return Backmap address, or the address when no separate backmap is set.
	 */
	Address getBackmapAddress();

	/**
	 * Answer if the item is data, as opposed to a structural part of the segment.
	 * @return True for data.
	 */
	boolean isDataToken();

} // end public interface Token
