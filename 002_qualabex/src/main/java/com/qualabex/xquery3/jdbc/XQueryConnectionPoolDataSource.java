/*
 * Builds XQuery-backed JDBC connections, pooled or plain, from one stored connection URL, and can
 * describe itself to JNDI. Each getPooledConnection or getConnection call passes that URL to
 * XQueryDriver.createDDXQDataSource to get a fresh DDXQDataSource. It opens an XQConnection from
 * it and wraps the result in an XQueryPooledConnection for a pool, or in an XQueryConnection for
 * direct use. The URL must be set, through setConnectionUrl or the JNDI factory, before any
 * connection is requested. XQException failures are rethrown as the SQLException that
 * Util.createSQLException builds.
 */
package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.xqj.DDXQDataSource;
import com.qualabex.xquery3.xqj.Util;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class XQueryConnectionPoolDataSource implements ConnectionPoolDataSource, DataSource, Referenceable {

    /**
     * Address type under which getReference stores the connection URL and
     * XQueryConnectionPoolDataSourceFactory reads it back.
     */
    public static final String CONNECTIONURL = "connectionUrl";
    PrintWriter _out = null;
    private String _connectionUrl = null;
    /**
     * Prefix for the class names written into the JNDI reference; it must match this package,
     * because the factory compares the full class name string.
     */
    static String PACKAGE = "com.qualabex.xquery3.jdbc.";

    public XQueryConnectionPoolDataSource() { }

    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    public void setLoginTimeout(int seconds) throws SQLException { }

    public PrintWriter getLogWriter() throws SQLException {
        return _out;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        _out = out;
    }

    public PooledConnection getPooledConnection() throws SQLException {
        try {
            // A new DDXQDataSource is parsed from the URL on every call, so a change made with
            // setConnectionUrl applies to the next connection; a null URL fails there with the
            // JDBC009 error.
            DDXQDataSource ds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource", _connectionUrl);
            // The pooled wrapper takes the physical XQConnection and the driver-wide debug flag;
            // logical handles are later handed out through its getConnection.
            return new XQueryPooledConnection(_connectionUrl, ds.getConnection(), XQueryDriver.debug.getDebug());
        } catch(XQException xqe) {
            throw Util.createSQLException(xqe);
        }
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        try {
            DDXQDataSource ds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource", _connectionUrl);
            // Same as the no-argument form, except the user and password are passed to the
            // DDXQDataSource when the physical connection is opened.
            return new XQueryPooledConnection(_connectionUrl, ds.getConnection(user, password), XQueryDriver.debug.getDebug());
        } catch(XQException xqe) {
            throw Util.createSQLException(xqe);
        }
    }


    /** Sets the connection URL used to obtain connections for this DataSource.
     *
     * @param values The connection URL
     */
    public void setConnectionUrl(String values) {
        _connectionUrl = values;
    }

    /** Gets the connection URL used to obtain connections for this DataSource.
     *
     * @return The connectionUrl used by this DataSource.
     */
    public String getConnectionUrl() {
        return _connectionUrl;
    }

    public Reference getReference() throws NamingException {
        Reference reference =
                new Reference(PACKAGE + "XQueryConnectionPoolDataSource",
                                PACKAGE + "XQueryConnectionPoolDataSourceFactory",
                                null);
        // The URL is stored at position 0 so the factory can rebuild an equivalent data source; a
        // null URL yields a rebuilt data source with no URL.
        reference.add (0, new StringRefAddr (CONNECTIONURL, _connectionUrl));
        return reference;
    }

    public Connection getConnection () throws SQLException {
        try {
            DDXQDataSource ds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource", _connectionUrl);
            // Returns an XQueryConnection directly rather than a pooled wrapper, so no
            // ConnectionEventListener hears about it.
            return new XQueryConnection(_connectionUrl, ds.getConnection(), XQueryDriver.debug.getDebug());
        } catch(XQException xqe) {
            throw Util.createSQLException(xqe);
        }
    }

    public Connection getConnection (String username, String password) throws SQLException {
        try {
            DDXQDataSource ds = XQueryDriver.createDDXQDataSource("XQueryConnectionPoolDataSource", _connectionUrl);
            return new XQueryConnection(_connectionUrl, ds.getConnection(username, password), XQueryDriver.debug.getDebug());
        } catch(XQException xqe) {
            throw Util.createSQLException(xqe);
        }
    }

    public <T> T unwrap (java.lang.Class<T> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isWrapperFor(java.lang.Class<?> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The data source uses no java.util.logging logger; its log writer is the only log it keeps.
     */
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(Util.getHint(Util.JDBC_NOT_SUPPORTED));
    }

}
