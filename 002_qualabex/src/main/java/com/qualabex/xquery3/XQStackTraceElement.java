package com.qualabex.xquery3;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * One frame of the query stack trace carried by an XQQueryException: where in the query the
 * evaluation was and in which function.
 */
public class XQStackTraceElement implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String moduleURI;
	private final int line;
	private final int column;
	private final int position;
	private final QName function;

	/**
	 * @param moduleURI	the module of the frame, or null for the main module
	 * @param line		the line number in the query, or -1
	 * @param column	the column number in the query, or -1
	 * @param position	the character position in the query, or -1
	 * @param function	the function of the frame, or null
	 */
	public XQStackTraceElement(String moduleURI, int line, int column, int position, QName function) {
		this.moduleURI = moduleURI;
		this.line = line;
		this.column = column;
		this.position = position;
		this.function = function;
	}

	public String getModuleURI() {
		return moduleURI;
	}

	public int getLineNumber() {
		return line;
	}

	public int getColumnNumber() {
		return column;
	}

	public int getPosition() {
		return position;
	}

	public QName getFunctionQName() {
		return function;
	}
}
