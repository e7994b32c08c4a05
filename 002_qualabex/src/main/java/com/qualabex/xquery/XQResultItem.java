package com.qualabex.xquery;

/**
 * An item of a query result. It is valid while its result sequence is open.
 *
 * @see XQResultSequence
 */
public interface XQResultItem extends XQItem {
    /**
     * Returns the connection the result was made on.
     */
    XQConnection getConnection() throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
