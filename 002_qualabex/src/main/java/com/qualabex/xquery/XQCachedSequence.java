/*
 * Defines a cached sequence that can be changed in place around a current position. Items are
 * inserted after the current item, and the current item can be removed or replaced. Both the
 * insert and replace families take a Java value with the item type to read it as, or a whole item,
 * sequence, node or stream. The data factory creates these sequences.
 */
package com.qualabex.xquery;

import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Node;

/**
 * A scrollable sequence held in memory, made by the data factory. Items are inserted after the
 * current item, and the current item can be replaced or removed.
 *
 * @see XQDataFactory
 */
public interface XQCachedSequence extends XQSequence {
    /**
     * The number of items now held, which changes after each insert or remove.
     */
    int count() throws XQException;

    /**
     * The position of the current item, which fixes where the next insert goes.
     */
    int getPosition() throws XQException;

    void insertBinary(byte[] bytes, XQItemType type) throws XQException;

    void insertDate(Calendar calendar, XQItemType type) throws XQException;

    void insertInt(int intval, XQItemType type) throws XQException;

    /**
     * Inserts an existing item, so it needs no separate type argument.
     */
    void insertItem(XQItem item) throws XQException;

    void insertLong(long longval, XQItemType type) throws XQException;

    void insertNode(Node node, XQItemType type) throws XQException;

    void insertObject(Object objval, XQItemType type) throws XQException;

    /**
     * Inserts the items of another sequence after the current item.
     */
    void insertSequence(XQSequence seq) throws XQException;

    void insertString(String strval, XQItemType type) throws XQException;

    void insertXMLStream(XMLStreamReader reader, XQItemType type) throws XQException;

    /**
     * Removes the current item rather than an item at a given index.
     */
    void remove() throws XQException;

    /**
     * The byte-array counterpart of insertBinary in the replace family.
     */
    void replaceWithByte(byte[] bytes, XQItemType type) throws XQException;

    void replaceWithDate(Calendar calendar, XQItemType type) throws XQException;

    void replaceWithInt(int intval, XQItemType type) throws XQException;

    void replaceWithItem(XQItem item) throws XQException;

    void replaceWithLong(long longval, XQItemType type) throws XQException;

    void replaceWithNode(Node node, XQItemType type) throws XQException;

    void replaceWithObject(Object objval, XQItemType type) throws XQException;

    /**
     * The stream counterpart of insertXMLStream, named differently in this family.
     */
    void replaceWithReader(XMLStreamReader reader, XQItemType type) throws XQException;

    void replaceWithString(String strval, XQItemType type) throws XQException;
}
