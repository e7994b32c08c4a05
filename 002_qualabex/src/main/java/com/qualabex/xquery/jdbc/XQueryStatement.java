package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.xqj.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The Statement of an XQueryConnection. It runs no SQL: the text is only logged, and a query
 * answers with a single-row XQueryResultSet once the underlying XQConnection is found open. This
 * is what connection pools need for their validation queries.
 * 
 * @see XQueryResultSet
 */
public class XQueryStatement implements Statement {
  private Connection _connection;

  boolean _logging;

  private boolean _isClosed;

  /**
   * The result of the last execute or executeQuery; null before the first one and after
   * getMoreResults.
   */
  private ResultSet _resultSet;

  /**
   * Only reported back by getQueryTimeout; no query is run that it could limit.
   */
  private int queryTimeout = 0;

  /**
   * 
   * @param connection
   *          the connection that creates the statement: an XQueryConnection of this package or of
   *          com.qualabex.xquery3.jdbc
   * @param logging
   *          whether debug output is written
   */
  public XQueryStatement(final Connection connection,
      final boolean logging) {
    _connection = connection;
    _logging = logging;
    _isClosed = false;
  }

  /**
   * Throws JDBC002 once close() was called, and the dead connection exception (SQL state 08S01)
   * once the underlying XQConnection is closed.
   */
  void checkOpen() throws SQLException {
    if (_isClosed) {
      throw Util.createSQLException(Util.JDBC_CLOSED);
    }
    if (_connection instanceof XQueryConnectionWrapper
        ? ((XQueryConnectionWrapper) _connection).getXQConnection().isClosed()
        : ((com.qualabex.xquery3.jdbc.XQueryConnectionWrapper) _connection).getXQConnection().isClosed()) {
      throw Util.createDeadJDBCConnectionException();
    }
  }

  /**
   * Checks the statement and its connection and makes the single-row result.
   */
  ResultSet query() throws SQLException {
    checkOpen();
    _resultSet = new XQueryResultSet();
    return _resultSet;
  }

  public ResultSet executeQuery(final String sql) throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryStatement.executeQuery(" + sql + ")");
    }
    return query();
  }

  /**
   * Always true: the result is the single-row result set.
   */
  public boolean execute(final String sql) throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryStatement.execute(" + sql + ")");
    }
    query();
    return true;
  }

  public ResultSet getResultSet() throws SQLException {
    if (_isClosed) {
      throw Util.createSQLException(Util.JDBC_CLOSED);
    }
    return _resultSet;
  }

  /**
   * Always -1; no result is an update count.
   */
  public int getUpdateCount() throws SQLException {
    if (_isClosed) {
      throw Util.createSQLException(Util.JDBC_CLOSED);
    }
    return -1;
  }

  /**
   * There is only ever one result, so this moves past it and returns false.
   */
  public boolean getMoreResults() throws SQLException {
    if (_isClosed) {
      throw Util.createSQLException(Util.JDBC_CLOSED);
    }
    _resultSet = null;
    return false;
  }

  public void close() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryStatement.close()");
    }
    _isClosed = true;
    _resultSet = null;
  }

  public boolean isClosed() throws SQLException {
    return _isClosed;
  }

  public Connection getConnection() throws SQLException {
    if (_isClosed) {
      throw Util.createSQLException(Util.JDBC_CLOSED);
    }
    return _connection;
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
  }

  public int getQueryTimeout() throws SQLException {
    return queryTimeout;
  }

  public void setQueryTimeout(final int seconds) throws SQLException {
    queryTimeout = seconds;
  }

  public int getMaxFieldSize() throws SQLException {
    return 0;
  }

  public void setMaxFieldSize(final int max) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getMaxRows() throws SQLException {
    return 0;
  }

  public void setMaxRows(final int max) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setEscapeProcessing(final boolean enable) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void cancel() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setCursorName(final String name) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  public void setFetchDirection(final int direction) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getFetchSize() throws SQLException {
    return 0;
  }

  public void setFetchSize(final int rows) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int getResultSetConcurrency() throws SQLException {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public int getResultSetHoldability() throws SQLException {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public int executeUpdate(final String sql) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int executeUpdate(final String sql, final int autoGeneratedKeys)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int executeUpdate(final String sql, final int[] columnIndexes)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int executeUpdate(final String sql, final String[] columnNames)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean execute(final String sql, final int autoGeneratedKeys)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean execute(final String sql, final int[] columnIndexes)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean execute(final String sql, final String[] columnNames)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void addBatch(final String sql) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void clearBatch() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public int[] executeBatch() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean getMoreResults(final int current) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  // JDBC4.0 methods

  public boolean isPoolable() throws SQLException {
    return false;
  }

  public void setPoolable(final boolean poolable) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public <T> T unwrap(final Class<T> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  // JDBC4.1 methods

  public void closeOnCompletion() throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isCloseOnCompletion() throws SQLException {
    return false;
  }
}
