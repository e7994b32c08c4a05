package com.qualabex.xquery;

/**
 * Makes connections to the XQuery engine. It is configured through named properties.
 *
 * @see XQConnection
 */
public interface XQDataSource extends XQDataFactory {
}
