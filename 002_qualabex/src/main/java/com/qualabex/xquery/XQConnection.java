package com.qualabex.xquery;

import java.io.Reader;

/**
 * A session with the XQuery engine. It is the static context its queries are prepared in and the
 * factory of their expressions. Holdability is 1 (hold cursors over commit) or 2 (close cursors at
 * commit), scrollability 1 (forward only) or 2 (scrollable), updatability 1 (read only) or
 * 2 (updatable), and the query language 1 (XQuery) or 2 (XQueryX).
 *
 * @see XQDataSource
 */
public interface XQConnection extends XQDataFactory, XQStaticContext, XQDynamicContext {
    void clearWarnings() throws XQException;

    /**
     * Closes the connection and everything made from it. A second close does nothing.
     */
    void close() throws XQException;

    void commit() throws XQException;

    XQExpression createExpression() throws XQException;

    int getHoldability() throws XQException;

    XQMetaData getMetaData() throws XQException;

    String getMetaDataProperty(String key) throws XQException;

    int getQueryLanguageTypeAndVersion() throws XQException;

    int getScrollability() throws XQException;

    String[] getSupportedMetaDataPropertyNames() throws XQException;

    int getUpdatability() throws XQException;

    XQWarning getWarnings() throws XQException;

    boolean isClosed();

    XQPreparedExpression prepareExpression(Reader xquery) throws XQException;

    XQPreparedExpression prepareExpression(String xquery) throws XQException;

    void rollback() throws XQException;

    void setCommonHandler(XQCommonHandler hdlr) throws XQException;

    void setHoldability(int holdability) throws XQException;

    void setQueryLanguageAndVersion(int langType) throws XQException;

    void setScrollability(int scrollability) throws XQException;

    void setUpdatability(int updatability) throws XQException;
}
