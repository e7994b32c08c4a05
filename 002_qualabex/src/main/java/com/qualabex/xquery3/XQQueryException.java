package com.qualabex.xquery3;

import javax.xml.namespace.QName;

/**
 * An error raised by the query itself, with the XQuery error code, the place in the query, the
 * module, the error object of fn:error and the query stack trace, each of them when known.
 */
public class XQQueryException extends XQException {
	private static final long serialVersionUID = 1L;

	private final QName errorCode;
	private final int line;
	private final int column;
	private final int position;
	private final String moduleURI;
	private final transient XQSequence errorObject;
	private final XQStackTraceElement[] trace;

	/**
	 * @param message		the description of the error
	 * @param vendorCode	the implementation's code for the error, or null
	 * @param errorCode		the XQuery error code, or null
	 * @param line			the line number in the query, or -1
	 * @param column		the column number in the query, or -1
	 * @param position		the character position in the query, or -1
	 * @param moduleURI		the module in which the error occurred, or null
	 * @param errorObject	the error object given to fn:error, or null
	 * @param trace			the query stack trace, or null
	 */
	public XQQueryException(String message, String vendorCode, QName errorCode,
			int line, int column, int position, String moduleURI,
			XQSequence errorObject, XQStackTraceElement[] trace) {
		super(message, vendorCode);
		this.errorCode = errorCode;
		this.line = line;
		this.column = column;
		this.position = position;
		this.moduleURI = moduleURI;
		this.errorObject = errorObject;
		this.trace = trace;
	}
}
