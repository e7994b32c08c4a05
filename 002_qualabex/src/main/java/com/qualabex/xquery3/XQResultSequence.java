package com.qualabex.xquery3;

/**
 * The result of a query; it belongs to the connection the query ran on.
 */
public interface XQResultSequence extends XQSequence {
	XQConnection getConnection() throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings() throws XQException;
}
