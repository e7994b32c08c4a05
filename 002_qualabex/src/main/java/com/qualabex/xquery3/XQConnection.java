package com.qualabex.xquery3;

import java.io.InputStream;
import java.io.Reader;

/**
 * A session with the XQuery engine. It makes expressions, holds the static context they start
 * from, the transaction mode and the metadata.
 */
public interface XQConnection extends XQDataFactory {
	void clearWarnings() throws XQException;

	void close() throws XQException;

	void commit() throws XQException;

	XQExpression createExpression() throws XQException;

	XQExpression createExpression(XQStaticContext properties) throws XQException;

	boolean getAutoCommit() throws XQException;

	XQMetaData getMetaData() throws XQException;

	/**
	 * Returns the value of a metadata property, or null for an unknown key.
	 */
	String getMetaDataProperty(String key) throws XQException;

	/**
	 * Returns a copy of the static context new expressions start from.
	 */
	XQStaticContext getStaticContext() throws XQException;

	String[] getSupportedMetaDataPropertyNames() throws XQException;

	XQWarning getWarnings() throws XQException;

	boolean isClosed();

	XQPreparedExpression prepareExpression(InputStream xquery) throws XQException;

	XQPreparedExpression prepareExpression(InputStream xquery, XQStaticContext properties) throws XQException;

	XQPreparedExpression prepareExpression(Reader xquery) throws XQException;

	XQPreparedExpression prepareExpression(Reader xquery, XQStaticContext properties) throws XQException;

	XQPreparedExpression prepareExpression(String xquery) throws XQException;

	XQPreparedExpression prepareExpression(String xquery, XQStaticContext properties) throws XQException;

	void rollback() throws XQException;

	void setAutoCommit(boolean autoCommit) throws XQException;

	void setStaticContext(XQStaticContext properties) throws XQException;
}
