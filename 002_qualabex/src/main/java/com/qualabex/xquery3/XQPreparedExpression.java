package com.qualabex.xquery3;

import javax.xml.namespace.QName;

/**
 * A query that is compiled once and can be run many times with other bindings.
 */
public interface XQPreparedExpression extends XQDynamicContext {
	void cancel() throws XQException;

	void clearWarnings() throws XQException;

	void close() throws XQException;

	XQResultSequence executeQuery() throws XQException;

	QName[] getAllExternalVariables() throws XQException;

	QName[] getAllUnboundExternalVariables() throws XQException;

	XQStaticContext getStaticContext() throws XQException;

	XQSequenceType getStaticResultType() throws XQException;

	XQSequenceType getStaticVariableType(QName name) throws XQException;

	XQWarning getWarnings() throws XQException;

	boolean isClosed();
}
