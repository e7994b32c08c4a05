/*
 * Moves a cursor over a sequence of items and reads the item under it through the inherited
 * XQItemAccessor methods. Those reads therefore have an item to read only while the cursor is on
 * one, which isOnItem reports. XQResultSequence extends this interface with the connection and
 * warnings of a query result.
 */
package com.qualabex.xquery3;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * A sequence of items with a cursor. The accessor methods read the item under the cursor.
 */
public interface XQSequence extends XQItemAccessor {
	boolean absolute(int itempos) throws XQException;

	void afterLast() throws XQException;

	void beforeFirst() throws XQException;

	void close() throws XQException;

	int count() throws XQException;

	boolean first() throws XQException;

	/**
	 * Gives the current item as a standalone XQItem, which has its own close and isClosed.
	 */
	XQItem getItem() throws XQException;

	int getPosition() throws XQException;

	/**
	 * Covers the whole sequence, whereas getItemAsStream and getItemAsString cover only the
	 * current item.
	 */
	XMLStreamReader getSequenceAsStream() throws XQException;

	String getSequenceAsString(Properties props) throws XQException;

	boolean isAfterLast() throws XQException;

	boolean isBeforeFirst() throws XQException;

	boolean isClosed();

	boolean isFirst() throws XQException;

	boolean isLast() throws XQException;

	boolean isOnItem() throws XQException;

	boolean isScrollable() throws XQException;

	boolean last() throws XQException;

	boolean next() throws XQException;

	boolean previous() throws XQException;

	boolean relative(int itempos) throws XQException;

	void writeSequence(OutputStream os, Properties props) throws XQException;

	void writeSequence(Writer ow, Properties props) throws XQException;

	void writeSequenceToResult(Result result) throws XQException;

	void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException;
}
