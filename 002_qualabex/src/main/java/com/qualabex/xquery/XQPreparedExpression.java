package com.qualabex.xquery;

/**
 * A query prepared once and run as often as needed, with new bindings each time. Each execution
 * closes the result sequence of the previous one.
 *
 * @see XQConnection#prepareExpression(String)
 */
public interface XQPreparedExpression extends XQDynamicContext {
    void cancel() throws XQException;

    void clearWarnings() throws XQException;

    /**
     * Closes the expression and its result sequence. A second close does nothing.
     */
    void close() throws XQException;

    XQResultSequence executeQuery() throws XQException;

    int getQueryTimeout() throws XQException;

    XQWarning getWarnings() throws XQException;

    boolean isClosed();

    void setQueryTimeout(int seconds) throws XQException;
}
