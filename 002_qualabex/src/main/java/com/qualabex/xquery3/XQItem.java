package com.qualabex.xquery3;

/**
 * A single item that lives on its own, outside a sequence.
 */
public interface XQItem extends XQItemAccessor {
	void close() throws XQException;

	boolean isClosed();
}
