/*
 * Lets code reach the XQConnection inside a JDBC connection.
 */
package com.qualabex.xquery.jdbc;

import javax.xml.xquery.XQConnection;

public interface XQueryConnectionWrapper {
  XQConnection getXQConnection();
}
