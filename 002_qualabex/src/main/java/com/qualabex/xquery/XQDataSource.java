package com.qualabex.xquery;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Properties;

/**
 * Makes connections to the XQuery engine. It is configured through named properties.
 *
 * @see XQConnection
 */
public interface XQDataSource extends XQDataFactory {
    XQConnection getConnection() throws XQException;

    /**
     * Makes a connection that works on the given JDBC connection.
     */
    XQConnection getConnection(Connection con) throws XQException;

    XQConnection getConnection(String userName, String password) throws XQException;

    int getLoginTimeout() throws XQException;

    PrintWriter getLogWriter() throws XQException;

    String[] getSupportedPropertyNames();

    void setProperty(String name, String value) throws XQException;

    String getProperty(String name) throws XQException;

    void setProperties(Properties props) throws XQException;

    void setCommonHandler(XQCommonHandler hdlr) throws XQException;

    void setLoginTimeout(int seconds) throws XQException;

    void setLogWriter(PrintWriter out) throws XQException;
}
