package com.qualabex.xmlconverter.meta;

/**
 * Describes a segment as it is handed to a listener: its content, its place in the input and the
 * versions of the standard that apply to it.
 */
public interface SegmentDetails
{
	/**
	 * Gets the value at an address of the segment.
	 * @return the value, or null if there is none
	 **/
	public String getContentData(Address address);
	/**
	 * Gets the value of a simple element (first repetition).
	 **/
	public String getContentData(int element);
	/**
	 * Gets the value of a component of a composite element (first repetition).
	 **/
	public String getContentData(int composite, int element);
	/**
	 * Gets the value of a sub-component (first repetition).
	 **/
	public String getContentData(int composite, int subcomposite, int element);
	/**
	 * Gets the value of a sub-component in a given repetition.
	 **/
	public String getContentData(int composite, int subcomposite, int element, int repeat);
	/**
	 * Gets the name of the dialect.
	 **/
	public String getDialect();
	/**
	 * Gets the name (tag) of the segment.
	 **/
	public String getSegment();
	/**
	 * Gets the number of the segment in the input, counting from 1.
	 **/
	public int getSegmentNumber();
	/**
	 * Gets the message type (transaction set) the segment belongs to.
	 **/
	public String getTransactionSet();
	/**
	 * Gets the syntax level.
	 **/
	public String getSyntaxLevel();
	/**
	 * Gets the syntax release.
	 **/
	public String getSyntaxRelease();
	/**
	 * Gets the message version.
	 **/
	public String getMessageVersion();
	/**
	 * Gets the message release.
	 **/
	public String getMessageRelease();
	/**
	 * Gets the code list version.
	 **/
	public String getCodeListVersion();
	/**
	 * Gets the version of the header segments.
	 **/
	public String getHeaderVersion();
	/**
	 * Gets the controlling agency.
	 **/
	public String getControllingAgency();
	/**
	 * Gets the system (header code list) version.
	 **/
	public String getSystemVersion();
}
