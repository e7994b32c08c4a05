package com.qualabex.xquery3;

import java.io.InputStream;
import java.io.Reader;

/**
 * An expression that runs a new query text on each call.
 */
public interface XQExpression extends XQDynamicContext {
	void cancel() throws XQException;

	void clearWarnings() throws XQException;

	void close() throws XQException;

	/**
	 * Runs an implementation-defined command.
	 */
	void executeCommand(Reader cmd) throws XQException;

	void executeCommand(String cmd) throws XQException;

	XQResultSequence executeQuery(InputStream query) throws XQException;

	XQResultSequence executeQuery(Reader query) throws XQException;

	XQResultSequence executeQuery(String query) throws XQException;

	XQStaticContext getStaticContext() throws XQException;

	XQWarning getWarnings() throws XQException;

	boolean isClosed();
}
