package com.qualabex.xquery;

import java.io.Reader;

/**
 * Runs queries given at execution time. Each execution closes the result sequence of the previous
 * one.
 *
 * @see XQConnection#createExpression()
 */
public interface XQExpression extends XQDynamicContext {
    void cancel() throws XQException;

    void clearWarnings() throws XQException;

    /**
     * Closes the expression and its result sequence. A second close does nothing.
     */
    void close() throws XQException;

    void executeCommand(Reader cmd) throws XQException;

    void executeCommand(String cmd) throws XQException;

    XQResultSequence executeQuery(Reader query) throws XQException;

    XQResultSequence executeQuery(String query) throws XQException;

    /**
     * Returns the query language: 1 for XQuery, 2 for XQueryX.
     */
    int getQueryLanguageTypeAndVersion() throws XQException;

    int getQueryTimeout() throws XQException;

    XQWarning getWarnings() throws XQException;

    boolean isClosed();

    void setQueryTimeout(int seconds) throws XQException;
}
