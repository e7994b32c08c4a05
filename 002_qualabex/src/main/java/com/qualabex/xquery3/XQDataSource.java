/*
 * Hands out XQConnection objects, built on their own, with a user name and password, or over an
 * existing JDBC Connection; the properties, login timeout and log writer are the settings behind
 * them, and every failure comes back as XQException.
 */
package com.qualabex.xquery3;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Properties;

/**
 * Makes connections; its properties configure them.
 */
public interface XQDataSource {
	XQConnection getConnection() throws XQException;

	/**
	 * Makes a connection that works over the given JDBC connection.
	 */
	XQConnection getConnection(Connection con) throws XQException;

	XQConnection getConnection(String username, String passwd) throws XQException;

	/**
	 * The unit is not declared here; setLoginTimeout names its argument seconds.
	 */
	int getLoginTimeout() throws XQException;

	PrintWriter getLogWriter() throws XQException;

	String[] getSupportedPropertyNames();

	void setProperty(String name, String value) throws XQException;

	String getProperty(String name) throws XQException;

	void setProperties(Properties props) throws XQException;

	void setLoginTimeout(int seconds) throws XQException;

	void setLogWriter(PrintWriter out) throws XQException;
}
