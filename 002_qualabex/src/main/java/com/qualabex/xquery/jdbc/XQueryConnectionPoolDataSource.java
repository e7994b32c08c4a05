/*
 * Hands out JDBC connections over the XQuery data source named by a connection url, both as plain
 * connections and as pooled connections for a pool manager. Every getter builds a fresh
 * DDXQDataSource from the current url through XQueryDriver, takes an XQConnection from it and
 * wraps it, so a change to the url applies to the next call. The url is also the only state saved
 * into a JNDI Reference, which XQueryConnectionPoolDataSourceFactory reads back to rebuild the
 * data source.
 */
package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.xqj.DDXQDataSource;
import com.qualabex.xquery.xqj.Util;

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
import javax.xml.xquery.XQException;

/**
 * Data source handing out pooled and plain JDBC connections over the XQuery
 * data source configured by the connection url.
 */
public class XQueryConnectionPoolDataSource implements
    ConnectionPoolDataSource, DataSource, Referenceable {
  /**
   * Address name under which getReference stores the url and the factory looks it up.
   */
  public static final String CONNECTIONURL = "connectionUrl";

  PrintWriter _out = null;

  /**
   * Starts null and is set by setConnectionUrl or through the factory; it is passed unchanged to
   * each createDDXQDataSource call.
   */
  private String _connectionUrl = null;

  /**
   * Prefix for the class and factory names in the Reference; the factory compares against the same
   * string, so both must agree.
   */
  static String PACKAGE = "com.qualabex.xquery.jdbc.";

  public XQueryConnectionPoolDataSource() {
  }

  /**
   * Always 0, and setLoginTimeout ignores its argument.
   */
  public int getLoginTimeout() throws SQLException {
    return 0;
  }

  public void setLoginTimeout(final int seconds) throws SQLException {
  }

  public PrintWriter getLogWriter() throws SQLException {
    return _out;
  }

  public void setLogWriter(final PrintWriter out) throws SQLException {
    _out = out;
  }

  public PooledConnection getPooledConnection() throws SQLException {
    try {
      DDXQDataSource ds = XQueryDriver.createDDXQDataSource(
          "XQueryConnectionPoolDataSource", _connectionUrl);
      // The pooled connection wraps a fresh connection from the data source; an XQException from
      // creating the source or connecting is converted through Util.
      return new XQueryPooledConnection(_connectionUrl, ds.getConnection(),
          XQueryDriver.debug.getDebug());
    } catch (XQException xqe) {
      throw Util.createSQLException(xqe);
    }
  }

  /**
   * The credentials are passed straight to the data source and are not stored here.
   */
  public PooledConnection getPooledConnection(final String user,
      final String password) throws SQLException {
    try {
      DDXQDataSource ds = XQueryDriver.createDDXQDataSource(
          "XQueryConnectionPoolDataSource", _connectionUrl);
      return new XQueryPooledConnection(_connectionUrl, ds.getConnection(user,
          password), XQueryDriver.debug.getDebug());
    } catch (XQException xqe) {
      throw Util.createSQLException(xqe);
    }
  }

  public void setConnectionUrl(final String values) {
    _connectionUrl = values;
  }

  public String getConnectionUrl() {
    return _connectionUrl;
  }

  public Reference getReference() throws NamingException {
    // With a null factory location, JNDI loads the named factory from the classpath.
    Reference reference = new Reference(PACKAGE
        + "XQueryConnectionPoolDataSource", PACKAGE
        + "XQueryConnectionPoolDataSourceFactory", null);

    // store the connection url in the reference for the factory
    reference.add(0, new StringRefAddr(CONNECTIONURL, _connectionUrl));

    return reference;
  }

  public Connection getConnection() throws SQLException {
    try {
      DDXQDataSource ds = XQueryDriver.createDDXQDataSource(
          "XQueryConnectionPoolDataSource", _connectionUrl);
      // A plain connection: the XQConnection is wrapped in XQueryConnection directly, and that
      // constructor still marks it as pooled.
      return new XQueryConnection(_connectionUrl, ds.getConnection(),
          XQueryDriver.debug.getDebug());
    } catch (XQException xqe) {
      throw Util.createSQLException(xqe);
    }
  }

  public Connection getConnection(final String username, final String password)
      throws SQLException {
    try {
      DDXQDataSource ds = XQueryDriver.createDDXQDataSource(
          "XQueryConnectionPoolDataSource", _connectionUrl);
      return new XQueryConnection(_connectionUrl, ds.getConnection(username,
          password), XQueryDriver.debug.getDebug());
    } catch (XQException xqe) {
      throw Util.createSQLException(xqe);
    }
  }

  public <T> T unwrap(final Class<T> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The data source uses no java.util.logging logger; its log writer is the only log it keeps.
   */
  public java.util.logging.Logger getParentLogger()
      throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException(
        Util.getHint(Util.JDBC_NOT_SUPPORTED));
  }
}
