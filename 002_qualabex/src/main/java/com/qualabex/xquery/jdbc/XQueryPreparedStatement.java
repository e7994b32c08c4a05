/*
 * A PreparedStatement that never reads or binds SQL. Its two no-argument execute methods hand
 * straight to the inherited query(). query() first runs checkOpen against the closed flag and the
 * wrapped XQConnection, then stores a new XQueryResultSet as the current result, which
 * getResultSet later returns. Every other method in this class either does nothing or throws the
 * exception built by Util.createUnsupportedJDBCOperation. No parameter state exists, so a
 * statement can be executed right after construction, any number of times.
 */
package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.xqj.Util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The PreparedStatement of an XQueryConnection. XQueryConnection.prepareStatement only logs the
 * sql text, so the statement holds no query and no parameters: it runs like XQueryStatement, and
 * binding a parameter is not supported.
 */
public class XQueryPreparedStatement extends XQueryStatement implements
    PreparedStatement {
  /**
   * 
   * @param connection
   *          the connection that creates the statement
   * @param logging
   *          whether debug output is written
   */
  public XQueryPreparedStatement(final Connection connection,
      final boolean logging) {
    // The connection must be one of the two XQueryConnectionWrapper classes that checkOpen casts
    // to. Any other Connection passes construction but fails with a ClassCastException on the
    // first execute call.
    super(connection, logging);
  }

  public ResultSet executeQuery() throws SQLException {
    // _logging is the package-visible field inherited from XQueryStatement. It only decides
    // whether a trace line is written and has no effect on the result.
    if (_logging) {
      XQueryDriver.debug("XQueryPreparedStatement.executeQuery()");
    }
    // Each call builds a fresh single-row result set and replaces the stored one. A closed
    // statement throws JDBC002, and a closed XQConnection throws the dead-connection exception
    // with SQL state 08S01.
    return query();
  }

  /**
   * Always true: the result is the single-row result set.
   */
  public boolean execute() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryPreparedStatement.execute()");
    }
    // The returned set is dropped here, but query() has already stored it, so a following
    // getResultSet() returns it. The true below is reached only if query() did not throw.
    query();
    return true;
  }

  /**
   * There are no parameters, so there is nothing to clear.
   */
  public void clearParameters() throws SQLException {
  }

  public int executeUpdate() throws SQLException {
    // No execution yields an update count, which matches the inherited getUpdateCount() always
    // returning -1.
    throw Util.createUnsupportedJDBCOperation();
  }

  public void addBatch() throws SQLException {
    // Batching is rejected at the first step. The inherited addBatch(String), clearBatch() and
    // executeBatch() also throw, so no batch can be started by any route.
    throw Util.createUnsupportedJDBCOperation();
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    // This throws even though the statement can produce a result set. Column information is
    // available only from the XQueryResultSet returned by executeQuery().
    throw Util.createUnsupportedJDBCOperation();
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    // This throws rather than reporting zero parameters. A caller that sizes its bindings from
    // this metadata must catch the exception.
    throw Util.createUnsupportedJDBCOperation();
  }

  // Parameter setters: the statement has no parameter markers, so no index is valid.

  public void setNull(final int parameterIndex, final int sqlType)
      throws SQLException {
    // This throws before the index or SQL type is looked at, so index 1, 0 and negative indexes
    // all fail the same way.
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBoolean(final int parameterIndex, final boolean x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setByte(final int parameterIndex, final byte x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setShort(final int parameterIndex, final short x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setInt(final int parameterIndex, final int x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setLong(final int parameterIndex, final long x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setFloat(final int parameterIndex, final float x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setDouble(final int parameterIndex, final double x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBigDecimal(final int parameterIndex, final BigDecimal x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setString(final int parameterIndex, final String x)
      throws SQLException {
    // setString throws as well, even with a null value, so no placeholder text can ever reach a
    // query.
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBytes(final int parameterIndex, final byte[] x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setDate(final int parameterIndex, final Date x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setTime(final int parameterIndex, final Time x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setTimestamp(final int parameterIndex, final Timestamp x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setAsciiStream(final int parameterIndex, final InputStream x, final int length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBinaryStream(final int parameterIndex, final InputStream x, final int length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setObject(final int parameterIndex, final Object x, final int targetSqlType)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Every setObject overload throws, whatever the target SQL type, scale or length argument.
   */
  public void setObject(final int parameterIndex, final Object x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setCharacterStream(final int parameterIndex, final Reader reader, final int length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setRef(final int parameterIndex, final Ref x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBlob(final int parameterIndex, final Blob x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setClob(final int parameterIndex, final Clob x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setArray(final int parameterIndex, final Array x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setDate(final int parameterIndex, final Date x, final Calendar cal)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setTime(final int parameterIndex, final Time x, final Calendar cal)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setNull(final int parameterIndex, final int sqlType, final String typeName)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setURL(final int parameterIndex, final URL x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setRowId(final int parameterIndex, final RowId x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setNString(final int parameterIndex, final String value)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Stream and reader setters throw without reading or closing the stream they are given. The
   * stream stays the caller's to close.
   */
  public void setNCharacterStream(final int parameterIndex, final Reader value, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setNClob(final int parameterIndex, final NClob value)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setClob(final int parameterIndex, final Reader reader, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBlob(final int parameterIndex, final InputStream inputStream, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setNClob(final int parameterIndex, final Reader reader, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setSQLXML(final int parameterIndex, final SQLXML xmlObject)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The scale or length argument is never checked, because the call fails before any argument is
   * used.
   */
  public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setAsciiStream(final int parameterIndex, final InputStream x, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBinaryStream(final int parameterIndex, final InputStream x, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setCharacterStream(final int parameterIndex, final Reader reader, final long length)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The JDBC 4.0 setters without a length, from here to the end of the class, follow the same rule
   * as the length-taking ones above.
   */
  public void setAsciiStream(final int parameterIndex, final InputStream x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBinaryStream(final int parameterIndex, final InputStream x)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setCharacterStream(final int parameterIndex, final Reader reader)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setNCharacterStream(final int parameterIndex, final Reader value)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setClob(final int parameterIndex, final Reader reader)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public void setBlob(final int parameterIndex, final InputStream inputStream)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * The last setter behaves like all the others. Since nothing is ever bound, the empty
   * clearParameters() above has nothing to undo.
   */
  public void setNClob(final int parameterIndex, final Reader reader)
      throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }
}
