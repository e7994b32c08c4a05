package com.qualabex.xquery3;

/**
 * An item taken from the result of a query; it belongs to the connection the query ran on.
 */
public interface XQResultItem extends XQItem {
	XQConnection getConnection() throws XQException;
}
