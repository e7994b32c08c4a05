package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.jdbc.XQueryPreparedStatement;
import com.qualabex.xquery.jdbc.XQueryStatement;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.ExtPooledConnection;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.xqj.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The Connection of the draft XQuery API wraps an XQConnection, and as such
 * implements the java.sql.Connection interface. Its statements are those of the
 * final API's facade, which run no SQL and answer with a single row.<br>
 * <br>
 * See the XQConnection documentation for more information as to what some of
 * these methods do.
 * 
 * @see com.qualabex.xquery3.XQConnection
 * 
 */
public class XQueryConnection implements Connection, XQueryConnectionWrapper {
  private String _url;

  private XQConnection _xqc;

  private boolean _isClosed;

  private boolean _logging;

  /**
   * Only reported back by getTransactionIsolation; the level is never passed to the underlying
   * XQConnection.
   */
  private int transactionIsolation = TRANSACTION_SERIALIZABLE;

  /**
   * 
   * @param url
   *          the unique identifier of underlying data source
   * @param xqc
   *          the underlying connection object
   * @param logging
   *          whether debug output is written
   */
  public XQueryConnection(final String url, final XQConnection xqc,
      final boolean logging) {
    _url = url;
    _logging = logging;
    if (_logging) {
      XQueryDriver.debug("XQueryConnection connecting");
    }
    // The cast requires xqc to be an ExtPooledConnection, else a ClassCastException is thrown
    // after the debug line has already been written.
    _xqc = xqc;
    ((ExtPooledConnection) _xqc).setConnectionPooled(true);
    _isClosed = false;
  }

  public XQConnection getXQConnection() {
    return _xqc;
  }

  public void clearWarnings() throws SQLException {
  }

  public void close() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.close()");
    }
    // Set before the underlying close, so isClosed() reports true even if closeUnconditionally
    // fails.
    _isClosed = true;
    try {
      ((ExtPooledConnection) _xqc).closeUnconditionally();
    } catch (Exception e) {
      // The SQLException carries no message of its own; the original exception is kept only as its
      // cause.
      SQLException sqle = new SQLException();
      sqle.initCause(e);
      throw sqle;
    }
  }

  public void commit() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.commit()");
    }
    try {
      _xqc.commit();
    } catch (Exception e) {
      SQLException sqle = new SQLException();
      sqle.initCause(e);
      throw sqle;
    }
  }

  public Statement createStatement(final int resultSetType,
      final int resultSetConcurrency) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Statement createStatement() throws SQLException {
    return new XQueryStatement(this, _logging);
  }

  public Statement createStatement(final int resultSetType,
      final int resultSetConcurrency, final int resultSetHoldability)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean getAutoCommit() throws SQLException {
    try {
      if (_logging) {
        XQueryDriver.debug("XQueryConnection.getAutoCommit() -> "
            + _xqc.getAutoCommit());
      }
      // This checks the underlying connection, not the local _isClosed flag that close() sets.
      if (getXQConnection().isClosed()) {
        throw Util.createDeadJDBCConnectionException();
      }
      return _xqc.getAutoCommit();
    } catch (XQException e) {
      SQLException sqle = new SQLException();
      sqle.initCause(e);
      throw sqle;
    }
  }

  public String getCatalog() throws SQLException {
    return null;
  }

  public int getHoldability() throws SQLException {
    return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.getMetaData()");
    }
    try {
      if (getXQConnection().isClosed()) {
        throw Util.createDeadJDBCConnectionException();
      }
      return new XQueryDatabaseMetaData(_url, Version.getInstance());
    } catch (XQueryException e) {
      throw Util.createSQLException(e);
    }
  }

  public int getTransactionIsolation() throws SQLException {
    return transactionIsolation;
  }

  public java.util.Map getTypeMap() throws SQLException {
    return java.util.Collections.EMPTY_MAP;
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  /**
   * Reflects only whether close() was called on this wrapper, not the state of the underlying
   * XQConnection.
   */
  public boolean isClosed() throws SQLException {
    return _isClosed;
  }

  public boolean isReadOnly() throws SQLException {
    return false;
  }

  public String nativeSQL(final String sql) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public java.sql.CallableStatement prepareCall(final String sql,
      final int resultSetType, final int resultSetConcurrency,
      final int resultSetHoldability) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public java.sql.CallableStatement prepareCall(final String sql,
      final int resultSetType, final int resultSetConcurrency)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public java.sql.CallableStatement prepareCall(final String sql)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public PreparedStatement prepareStatement(final String sql,
      final int resultSetType, final int resultSetConcurrency,
      final int resultSetHoldability) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public PreparedStatement prepareStatement(final String sql,
      final int resultSetType, final int resultSetConcurrency)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The sql text is only logged; the statement is created without it.
   */
  public PreparedStatement prepareStatement(final String sql)
      throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.prepareStatement(" + sql + ")");
    }
    return new XQueryPreparedStatement(this, _logging);
  }

  public PreparedStatement prepareStatement(final String sql,
      final int autoGeneratedKeys) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public PreparedStatement prepareStatement(final String sql,
      final int[] columnIndexes) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public PreparedStatement prepareStatement(final String sql,
      final String[] columnNames) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void rollback() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.rollback()");
    }
    try {
      _xqc.rollback();
    } catch (Exception e) {
      SQLException sqle = new SQLException();
      sqle.initCause(e);
      throw sqle;
    }
  }

  public void setAutoCommit(final boolean autoCommit) throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.setAutoCommit(" + autoCommit + ")");
    }
    try {
      _xqc.setAutoCommit(autoCommit);
    } catch (Exception e) {
      SQLException sqle = new SQLException();
      sqle.initCause(e);
      throw sqle;
    }
  }

  public void setCatalog(final String catalog) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setHoldability(final int holdability) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setReadOnly(final boolean readOnly) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Any int is accepted as is, with no range check against the Connection constants.
   */
  public void setTransactionIsolation(final int level) throws SQLException {
    transactionIsolation = level;
  }

  public void setTypeMap(final Map map) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Savepoint setSavepoint() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Savepoint setSavepoint(final String name) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void rollback(final Savepoint savepoint) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  // JDBC4.0 methods

  public Clob createClob() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Blob createBlob() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public NClob createNClob() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public SQLXML createSQLXML() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isValid(final int timeout) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setClientInfo(final String name, final String value)
      throws SQLClientInfoException {
    // Don't do anything
  }

  public void setClientInfo(final Properties properties)
      throws SQLClientInfoException {
    // Don't do anything
  }

  public String getClientInfo(final String name) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Properties getClientInfo() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Array createArrayOf(final String typeName, final Object[] elements)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public Struct createStruct(final String typeName, final Object[] attributes)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public <T> T unwrap(final Class<T> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  // JDBC4.1 methods

  public String getSchema() throws SQLException {
    return null;
  }

  public void setSchema(final String schema) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Closes the connection in the calling thread; the executor is not used. A closed connection is
   * left as it is.
   */
  public void abort(final Executor executor) throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.abort()");
    }
    if (!_isClosed) {
      close();
    }
  }

  /**
   * Always 0: no network timeout is applied.
   */
  public int getNetworkTimeout() throws SQLException {
    return 0;
  }

  public void setNetworkTimeout(final Executor executor, final int milliseconds)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }
}
