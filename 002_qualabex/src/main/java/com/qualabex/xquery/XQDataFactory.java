/*
 * Creates items, cached sequences, item types and sequence types without running a query. The
 * value overloads pair a Java value with the item type it is read as, and all of them return
 * cached items.
 */
package com.qualabex.xquery;

import java.util.Calendar;

import javax.xml.namespace.QName;

/**
 * Makes items, sequences and types outside of a query.
 *
 * @see XQConnection
 * @see XQDataSource
 */
public interface XQDataFactory {
    /**
     * This overload takes no sequence type, while the next one takes one.
     */
    XQCachedSequence createCachedSequence();

    XQCachedSequence createCachedSequence(XQSequenceType seqtype);

    /**
     * Copies an item.
     */
    XQCachedItem createItem(XQItem item) throws XQException;

    /**
     * Like the other value overloads, it throws XQTypeException, not the general XQException.
     */
    XQCachedItem createItemFromByte(byte[] bytes, XQItemType type) throws XQTypeException;

    XQCachedItem createItemFromDate(Calendar date, XQItemType type) throws XQTypeException;

    XQCachedItem createItemFromInt(int intval, XQItemType type) throws XQTypeException;

    XQCachedItem createItemFromLong(long longval, XQItemType type) throws XQTypeException;

    XQCachedItem createItemFromString(String strval, XQItemType type) throws XQTypeException;

    /**
     * Describes the item by a context path of QNames, and firstQNameIsType says whether the first
     * QName in that path names a type.
     */
    XQItemType createItemType(int itemtype, QName nodename, QName[] context_path,
                              boolean firstQNameIsType, boolean nillable) throws XQException;

    /**
     * Describes the item by a node name and a type name.
     */
    XQItemType createItemType(int itemtype, QName nodename, QName typename,
                              boolean nillable) throws XQException;

    /**
     * The sequence type is built from a name or from an item type, each with an occurrence
     * indicator.
     */
    XQSequenceType createSequenceType(QName name, int occurence);

    XQSequenceType createSequenceType(XQItemType item, int occurence);
}
