package com.qualabex.xquery;

import java.net.URI;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Read access to one item: the current item of a sequence or an item by itself.
 *
 * @see XQItem
 * @see XQSequence
 */
public interface XQItemAccessor {
    /**
     * Returns the value of a date, time or dateTime item.
     */
    Calendar getCalendar() throws XQException;

    double getDouble() throws XQException;

    int getInt() throws XQException;

    /**
     * Returns the type of the item.
     */
    XQItemType getItemType() throws XQException;

    /**
     * Returns the lexical form of an atomic value.
     */
    String getLexicalValue() throws XQException;

    long getLong() throws XQException;

    /**
     * Returns the item as a DOM node.
     */
    Node getNode() throws XQException;

    /**
     * Returns the URI of the document the node item belongs to.
     */
    URI getNodeUri() throws XQException;

    /**
     * Returns the item as a Java object, following the default mapping of XQuery types.
     */
    Object getObject() throws XQException;

    /**
     * Returns the item as the Java object that the handler makes of it.
     */
    Object getObject(XQCommonHandler hdlr) throws XQException;

    /**
     * Returns the string value of the item.
     */
    String getString() throws XQException;

    /**
     * Returns the item as a stream of StAX events.
     */
    XMLStreamReader getXMLStreamReader() throws XQException;

    /**
     * Tests whether the item is of the given type.
     */
    boolean instanceOf(XQItemType type) throws XQException;

    /**
     * Writes the item to a SAX handler.
     */
    void writeSAX(ContentHandler saxhdlr) throws XQException;

    /**
     * Writes the item to a StAX writer.
     */
    void writeXMLStream(XMLStreamWriter writer) throws XQException;
}
