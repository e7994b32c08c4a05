package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class AbortException extends XQueryException {

	/**
	 * Thrown as one shared instance, so an abort creates no new object and builds no stack trace.
	 */
	public static final AbortException Singleton = new AbortException();

	private AbortException() {
		super("Abort of expression visitor.");
	}

	/**
	 * This method overrides java.lang.Throwable.fillInStackTrace() in order to
	 * prevent building a stack trace for this shared exception instance.
	 * 
	 * @return This exception.
	 */
	public Throwable fillInStackTrace() {
		return this;
	}
}
