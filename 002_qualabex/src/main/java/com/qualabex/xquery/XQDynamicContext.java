package com.qualabex.xquery;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Binds values to the external variables of a query.
 *
 * @see XQExpression
 * @see XQPreparedExpression
 */
public interface XQDynamicContext {
    void bindBase64Binary(QName varname, byte[] value) throws XQTypeException;

    void bindBoolean(QName varname, boolean value) throws XQTypeException;

    void bindByte(QName varname, byte value) throws XQTypeException;

    /**
     * Binds the context item of the query.
     */
    void bindContextItem(XQItem contextitem);

    void bindDecimal(QName varname, BigDecimal value) throws XQTypeException;

    void bindDouble(QName varname, double value) throws XQTypeException;

    void bindFloat(QName varname, float value) throws XQTypeException;

    void bindHexBinary(QName varname, byte[] value) throws XQTypeException;

    void bindInt(QName varname, int value) throws XQTypeException;

    void bindItem(QName varname, XQItem item) throws XQTypeException;

    /**
     * Binds a value given in its lexical form and the type to read it as.
     */
    void bindLexicalValue(QName varname, String value, XQItemType type) throws XQTypeException;

    void bindLong(QName varname, long value) throws XQTypeException;

    void bindNode(QName varname, Node node) throws XQTypeException;

    void bindNotation(QName varname, String value) throws XQTypeException;

    /**
     * Binds the items of the sequence, from its current position on.
     */
    void bindSequence(QName varname, XQSequence seq) throws XQTypeException;

    void bindString(QName varname, String value) throws XQTypeException;

    void bindTime(QName varname, Time value) throws XQTypeException;

    void bindTimestamp(QName varname, Timestamp value) throws XQTypeException;

    void bindURI(QName varname, URI value) throws XQTypeException;

    TimeZone getImplicitTimeZone();

    void setImplicitTimeZone(TimeZone implicitTimeZone);
}
