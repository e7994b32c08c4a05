package com.qualabex.xquery;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.ContentHandler;

/**
 * A sequence of items with a cursor. The item accessors read the item the cursor is on. Positions
 * count from 1; 0 is before the first item. The moves other than next need a scrollable sequence.
 *
 * @see XQResultSequence
 * @see XQCachedSequence
 */
public interface XQSequence extends XQItemAccessor {
    /**
     * Moves to the given position; a negative position counts from the end.
     */
    boolean absolute(int itempos) throws XQException;

    void afterLast();

    void beforeFirst();

    /**
     * Releases the sequence and its items. A second close does nothing.
     */
    void close() throws XQException;

    boolean first();

    /**
     * Returns a copy of the current item that stays valid when the cursor moves.
     */
    XQItem getCachedItem() throws XQException;

    /**
     * Returns the current item.
     */
    XQItem getItem() throws XQException;

    /**
     * Returns the sequence, from the current item on, as a stream of StAX events.
     */
    XMLStreamReader getSequenceAsStream() throws XQException;

    /**
     * Serializes the sequence, from the current item on.
     */
    String getSequenceAsString() throws XQException;

    String getSequenceAsString(Properties props) throws XQException;

    boolean isAfterLast();

    boolean isBeforeFirst();

    boolean isClosed();

    boolean isFirst();

    boolean isLast() throws XQException;

    boolean isOnItem();

    boolean isScrollable() throws XQException;

    boolean last();

    boolean next() throws XQException;

    boolean previous() throws XQException;

    /**
     * Moves by the given number of items, backwards when negative.
     */
    boolean relative(int itempos) throws XQException;

    void writeSequence(OutputStream os, Properties props) throws XQException;

    void writeSequence(Writer ow) throws XQException;

    void writeSequence(Writer ow, Properties props) throws XQException;

    void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException;

    void writeSequenceToStream(XMLStreamWriter writer) throws XQException;
}
