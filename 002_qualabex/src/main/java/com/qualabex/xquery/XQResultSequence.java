package com.qualabex.xquery;

/**
 * The result of a query. It is closed when its expression is closed or runs again.
 *
 * @see XQExpression
 * @see XQPreparedExpression
 */
public interface XQResultSequence extends XQSequence {
    /**
     * Returns the connection the query ran on.
     */
    XQConnection getConnection() throws XQException;

    XQWarning getWarnings() throws XQException;

    void clearWarnings() throws XQException;
}
