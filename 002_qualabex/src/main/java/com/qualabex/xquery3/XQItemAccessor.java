package com.qualabex.xquery3;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Read access to one item: an item itself, or the current item of a sequence.
 */
public interface XQItemAccessor {
	String getAtomicValue() throws XQException;

	boolean getBoolean() throws XQException;

	byte getByte() throws XQException;

	double getDouble() throws XQException;

	float getFloat() throws XQException;

	int getInt() throws XQException;

	/**
	 * Returns the item as a stream of StAX events.
	 */
	XMLStreamReader getItemAsStream() throws XQException;

	/**
	 * Returns the item serialized with the given serialization parameters, which may be null.
	 */
	String getItemAsString(Properties props) throws XQException;

	XQItemType getItemType() throws XQException;

	long getLong() throws XQException;

	Node getNode() throws XQException;

	URI getNodeUri() throws XQException;

	/**
	 * Returns the item as the Java object its type maps to.
	 */
	Object getObject() throws XQException;

	short getShort() throws XQException;

	boolean instanceOf(XQItemType type) throws XQException;

	void writeItem(OutputStream os, Properties props) throws XQException;

	void writeItem(Writer ow, Properties props) throws XQException;

	void writeItemToResult(Result result) throws XQException;

	void writeItemToSAX(ContentHandler saxhdlr) throws XQException;
}
