/*
 * Sets the values a query runs with: each bind method ties a Java value to an external variable
 * named by a QName, and the time-zone pair holds the implicit time zone. XQExpression and
 * XQPreparedExpression both extend it, and XQPreparedExpression.executeQuery takes no arguments,
 * so its bindings have to be made through these methods before that call. The typed binders take
 * an XQItemType that says what XQuery type the Java value becomes; the document binders take no
 * type.
 */
package com.qualabex.xquery3;

import java.io.InputStream;
import java.io.Reader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * The values an expression is run with: its external variables, or the context item under the
 * name XQConstants.CONTEXT_ITEM, and the implicit time zone.
 */
public interface XQDynamicContext {
	void bindAtomicValue(QName varName, String value, XQItemType type) throws XQException;

	void bindBoolean(QName varName, boolean value, XQItemType type) throws XQException;

	void bindByte(QName varName, byte value, XQItemType type) throws XQException;

	/**
	 * Binds the document parsed from the stream.
	 */
	void bindDocument(QName varName, InputStream value) throws XQException;

	void bindDocument(QName varName, Reader value) throws XQException;

	void bindDocument(QName varName, Source value) throws XQException;

	/**
	 * Binds the document whose text is the string.
	 */
	void bindDocument(QName varName, String value) throws XQException;

	void bindDocument(QName varName, XMLReader value) throws XQException;

	void bindDocument(QName varName, XMLStreamReader value) throws XQException;

	void bindDouble(QName varName, double value, XQItemType type) throws XQException;

	void bindFloat(QName varName, float value, XQItemType type) throws XQException;

	void bindInt(QName varName, int value, XQItemType type) throws XQException;

	/**
	 * Takes an XQItem that already carries its own type, so no XQItemType is passed.
	 */
	void bindItem(QName varName, XQItem value) throws XQException;

	void bindLong(QName varName, long value, XQItemType type) throws XQException;

	void bindNode(QName varName, Node value, XQItemType type) throws XQException;

	void bindObject(QName varName, Object value, XQItemType type) throws XQException;

	/**
	 * Binds a sequence, which may hold more than one item, where bindItem binds just one.
	 */
	void bindSequence(QName varName, XQSequence value) throws XQException;

	void bindShort(QName varName, short value, XQItemType type) throws XQException;

	void bindString(QName varName, String value, XQItemType type) throws XQException;

	TimeZone getImplicitTimeZone() throws XQException;

	void setImplicitTimeZone(TimeZone implicitTimeZone) throws XQException;
}
