/*
 * Adapts an XQJ XQConnection to the java.sql.Connection interface so JDBC callers and pools can
 * use it. Transaction calls (commit, rollback, auto-commit) are forwarded to the wrapped
 * connection, and a failure is rethrown as an SQLException with the original as cause. Most other
 * JDBC features throw the unsupported-operation exception built by Util. Statements are built with
 * a reference back to this object, so they can reach the XQConnection through getXQConnection. The
 * static getXQConnection(Connection) goes the other way: it peels an application server pool
 * wrapper off a Connection by reflection, with the class lookups done once, and returns the
 * XQConnection inside.
 */
package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.Version;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.ExtPooledConnection;
import com.qualabex.xquery.xqj.Util;

import java.lang.reflect.Method;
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

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

/**
 * The Connection for this implementation of the XQuery API wraps an
 * XQConnection, and as such implements the java.sql.Connection
 * interface. <br>
 * <br>
 * See the XQConnection documentation for more information as to what some of
 * these methods do.
 * 
 * @see javax.xml.xquery.XQConnection
 * 
 */
public class XQueryConnection implements Connection, XQueryConnectionWrapper {
  /**
   * Passed on to the metadata object in getMetaData, the only place the shown code reads it.
   */
  private String _url;

  private XQConnection _xqc;

  /**
   * Set only by close(), and isClosed() reports it; getAutoCommit and getMetaData check the
   * wrapped connection's own closed state instead.
   */
  private boolean _isClosed;

  /**
   * When true, logged methods write a debug line, and statements created here get the same flag.
   */
  private boolean _logging;

  /**
   * Returned by getTransactionIsolation; setTransactionIsolation overwrites it without checking
   * the level, and the value is never passed to the wrapped connection.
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
    // The connection must be an ExtPooledConnection: the cast on the next line throws
    // ClassCastException otherwise, and it marks the connection as pooled.
    _xqc = xqc;
    ((ExtPooledConnection) _xqc).setConnectionPooled(true);
    _isClosed = false;
  }

  public XQConnection getXQConnection() {
    return _xqc;
  }

  public void clearWarnings() throws SQLException {
  }

  /**
   * The flag is set before the wrapped connection is closed, so isClosed() returns true even when
   * closeUnconditionally fails and that failure comes back as an SQLException with the original as
   * cause. A second call runs closeUnconditionally again.
   */
  public void close() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.close()");
    }
    _isClosed = true;
    try {
      ((ExtPooledConnection) _xqc).closeUnconditionally();
    } catch (Exception e) {
      SQLException sqle = new SQLException();
      sqle.initCause(e);
      throw sqle;
    }
  }

  /**
   * Any exception from the wrapped commit, checked or not, is wrapped in an SQLException with no
   * message and the original as cause; rollback and setAutoCommit follow the same pattern.
   */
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

  /**
   * Only the no-argument form is supported; every variant that takes result set type or
   * concurrency throws.
   */
  public Statement createStatement(final int resultSetType,
      final int resultSetConcurrency) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  /**
   * Each call builds a new statement tied to this connection, and nothing here keeps track of the
   * statements created.
   */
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
      // A closed XQConnection gives the dead-connection exception. An XQException from reading the
      // flag becomes an SQLException with it as cause.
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

  /**
   * Fixed value; setHoldability throws, so it cannot change.
   */
  public int getHoldability() throws SQLException {
    return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.getMetaData()");
    }
    try {
      // Same check as getAutoCommit: the wrapped connection's state, not _isClosed.
      if (getXQConnection().isClosed()) {
        throw Util.createDeadJDBCConnectionException();
      }
      // A new metadata object is built on every call from the url and the Version instance; an
      // XQueryException while building it is converted through Util.
      return new com.qualabex.xquery3.jdbc.XQueryDatabaseMetaData(_url,
          Version.getInstance());
    } catch (XQueryException e) {
      throw Util.createSQLException(e);
    }
  }

  public int getTransactionIsolation() throws SQLException {
    return transactionIsolation;
  }

  /**
   * The same immutable empty map on every call; setTypeMap throws, so no type map is ever kept.
   */
  public java.util.Map getTypeMap() throws SQLException {
    return java.util.Collections.EMPTY_MAP;
  }

  /**
   * No warnings are recorded, so this is always null and clearWarnings has nothing to clear.
   */
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public boolean isClosed() throws SQLException {
    return _isClosed;
  }

  /**
   * Always false; setReadOnly throws.
   */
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

  public PreparedStatement prepareStatement(final String sql)
      throws SQLException {
    if (_logging) {
      XQueryDriver.debug("XQueryConnection.prepareStatement(" + sql + ")");
    }
    // The query text is only logged; the statement gets just this connection and the logging flag.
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

  /**
   * The whole transaction is rolled back through the wrapped connection; rollback to a savepoint
   * throws instead.
   */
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

  /**
   * Class names and unwrapping method names are resolved by reflection in
   * getXQConnection(Connection), so none of these classes is needed at compile time.
   */
  private static final String _Tomcat_ClassName = "org.apache.tomcat.dbcp.dbcp.DelegatingConnection";

  // Tomcat 8 uses the dbcp2 package
  private static final String _Tomcat8_ClassName = "org.apache.tomcat.dbcp.dbcp2.DelegatingConnection";

  /**
   * Both class names above share this no-argument unwrapping method.
   */
  private static final String _Tomcat_methodName = "getInnermostDelegate";

  /**
   * The loaded class and its unwrapping Method are both null when neither class name could be
   * loaded.
   */
  private static Class _Tomcat_Class;

  private static Method _Tomcat_Unwrapper;

  private static final String _JBoss_ClassName = "org.jboss.resource.adapter.jdbc.WrappedConnection";

  private static final String _JBoss6_ClassName = "org.jboss.jca.adapters.jdbc.WrappedConnection";

  /**
   * Shared by both class names above.
   */
  private static final String _JBoss_methodName = "getUnderlyingConnection";

  private static Class _JBoss_Class;

  private static Method _JBoss_Unwrapper;

  private static final String _SAS_ClassName = "com.sun.gjc.spi.base.ConnectionHolder";

  private static final String _SAS_methodName = "getConnection";

  private static Class _SAS_Class;

  private static Method _SAS_Unwrapper;

  private static final String _WS_ConnectionClassName = "com.ibm.ws.rsadapter.jdbc.WSJdbcConnection";

  /**
   * The connection type serves only for the instance test and as the parameter type; the
   * unwrapping method is a static on this separate utility class.
   */
  private static final String _WS_ClassName = "com.ibm.ws.rsadapter.jdbc.WSJdbcUtil";

  private static final String _WS_methodName = "getNativeConnection";

  private static Class _WS_ConnectionClass;

  private static Class _WS_Class;

  private static Method _WS_Unwrapper;

  private static final String _WL_ClassName = "weblogic.jdbc.extensions.WLConnection";

  private static final String _WL_methodName = "getVendorConnection";

  private static Class _WL_Class;

  private static Method _WL_Unwrapper;

  /**
   * Guards the one-time lookup. It is set after the first call even if every lookup failed, so
   * classes that become loadable later are not found. It is read and written only inside the
   * synchronized static method.
   */
  private static boolean init = false;

  /**
   * Unwraps a connection handed out by an application server pool and
   * returns the underlying XQConnection.
   */
  public synchronized static XQConnection getXQConnection(final Connection c)
      throws SQLException {
    // Each family is looked up independently. A failure prints the stack trace only when driver
    // debugging is on, and it nulls that family's fields so its branch below is skipped.
    if (!init) {
      try {
        // The newer class name is tried first. The older one is tried only when the newer class
        // could not be loaded or lacked the method.
        _Tomcat_Class = com.qualabex.xquery.util.ClassLoader
            .loadExternalClass(_Tomcat8_ClassName);
        _Tomcat_Unwrapper = _Tomcat_Class.getMethod(_Tomcat_methodName,
            (java.lang.Class[]) null);
      } catch (Exception e) {
        if (XQueryDriver.debug.getDebug()) {
          e.printStackTrace(System.out);
        }
        _Tomcat_Class = null;
        _Tomcat_Unwrapper = null;
      }
      if (null == _Tomcat_Class) {
        try {
          _Tomcat_Class = com.qualabex.xquery.util.ClassLoader
              .loadExternalClass(_Tomcat_ClassName);
          _Tomcat_Unwrapper = _Tomcat_Class.getMethod(_Tomcat_methodName,
              (java.lang.Class[]) null);
        } catch (Exception e) {
          if (XQueryDriver.debug.getDebug()) {
            e.printStackTrace(System.out);
          }
          _Tomcat_Class = null;
          _Tomcat_Unwrapper = null;
        }
      }
      try {
        // Same newer-then-older fallback as above.
        _JBoss_Class = com.qualabex.xquery.util.ClassLoader
            .loadExternalClass(_JBoss6_ClassName);
        _JBoss_Unwrapper = _JBoss_Class.getMethod(_JBoss_methodName,
            (java.lang.Class[]) null);
      } catch (Exception e) {
        if (XQueryDriver.debug.getDebug()) {
          e.printStackTrace(System.out);
        }
        _JBoss_Class = null;
        _JBoss_Unwrapper = null;
      }
      if (null == _JBoss_Class) {
        try {
          _JBoss_Class = com.qualabex.xquery.util.ClassLoader
              .loadExternalClass(_JBoss_ClassName);
          _JBoss_Unwrapper = _JBoss_Class.getMethod(_JBoss_methodName,
              (java.lang.Class[]) null);
        } catch (Exception e) {
          if (XQueryDriver.debug.getDebug()) {
            e.printStackTrace(System.out);
          }
          _JBoss_Class = null;
          _JBoss_Unwrapper = null;
        }
      }
      try {
        _WL_Class = com.qualabex.xquery.util.ClassLoader
            .loadExternalClass(_WL_ClassName);
        _WL_Unwrapper = _WL_Class.getMethod(_WL_methodName,
            (java.lang.Class[]) null);
      } catch (Exception e) {
        if (XQueryDriver.debug.getDebug()) {
          e.printStackTrace(System.out);
        }
        _WL_Class = null;
        _WL_Unwrapper = null;
      }
      try {
        _WS_ConnectionClass = com.qualabex.xquery.util.ClassLoader
            .loadExternalClass(_WS_ConnectionClassName);
        _WS_Class = com.qualabex.xquery.util.ClassLoader
            .loadExternalClass(_WS_ClassName);
        // Looked up with the connection class as its only parameter type, unlike the other
        // unwrappers, which take no arguments.
        _WS_Unwrapper = _WS_Class.getMethod(_WS_methodName, new Class[] { _WS_ConnectionClass });
      } catch (Exception e) {
        if (XQueryDriver.debug.getDebug()) {
          e.printStackTrace(System.out);
        }
        // Nulling _WS_Class is enough to disable the branch below, which tests _WS_Class before
        // using _WS_ConnectionClass.
        _WS_Class = null;
        _WS_Unwrapper = null;
      }
      try {
        _SAS_Class = com.qualabex.xquery.util.ClassLoader
            .loadExternalClass(_SAS_ClassName);
        _SAS_Unwrapper = _SAS_Class.getMethod(_SAS_methodName,
            (java.lang.Class[]) null);
      } catch (Exception e) {
        if (XQueryDriver.debug.getDebug()) {
          e.printStackTrace(System.out);
        }
        _SAS_Class = null;
        _SAS_Unwrapper = null;
      }
      init = true;
    }

    Connection ddxqC = null;

    // The first matching family wins, in the order written. The tests use isInstance, so
    // subclasses of a wrapper class also match.
    if (_Tomcat_Class != null && _Tomcat_Class.isInstance(c)) {
      try {
        ddxqC = (Connection) _Tomcat_Unwrapper.invoke(c, (java.lang.Object[]) null);
      } catch (Exception e) {
        throw Util.createSQLException("JDBC003",
            new String[] { c.toString(),
                c.getClass().getPackage() + c.getClass().getName() }, e);
      }
      // Only this branch rejects a null result with its own error; in the other branches a null
      // result falls through to the JDBC005 check below.
      if (ddxqC == null)
        throw Util.createSQLException("JDBC004");
    } else if (_JBoss_Class != null && _JBoss_Class.isInstance(c)) {
      try {
        ddxqC = (Connection) _JBoss_Unwrapper.invoke(c, (java.lang.Object[]) null);
      } catch (Exception e) {
        throw Util.createSQLException("JDBC003",
            new String[] { c.toString(),
                c.getClass().getPackage() + c.getClass().getName() }, e);
      }
    } else if (_SAS_Class != null && _SAS_Class.isInstance(c)) {
      try {
        ddxqC = (Connection) _SAS_Unwrapper.invoke(c, (java.lang.Object[]) null);
      } catch (Exception e) {
        throw Util.createSQLException("JDBC003",
            new String[] { c.toString(),
                c.getClass().getPackage() + c.getClass().getName() }, e);
      }
    } else if (_WL_Class != null && _WL_Class.isInstance(c)) {
      try {
        ddxqC = (Connection) _WL_Unwrapper.invoke(c, (java.lang.Object[]) null);
      } catch (Exception e) {
        throw Util.createSQLException("JDBC003",
            new String[] { c.toString(),
                c.getClass().getPackage() + c.getClass().getName() }, e);
      }
    } else if (_WS_Class != null && _WS_ConnectionClass.isInstance(c)) {
      // the WebSphere unwrapper is a static method taking the connection
      try {
        // Reflection ignores the receiver argument when invoking a static method, so passing the
        // Class object has no effect.
        ddxqC = (Connection) _WS_Unwrapper.invoke(_WS_Class, c);
      } catch (Exception e) {
        throw Util.createSQLException("JDBC003",
            new String[] { c.toString(),
                c.getClass().getPackage() + c.getClass().getName() }, e);
      }
    } else if (c instanceof XQueryConnectionWrapper) {
      // For an XQueryConnection passed directly, no pool branch matches, ddxqC is c itself, and
      // the result is its wrapped XQConnection.
      ddxqC = c;
    }
    // Reached when no family matched, or when an unwrapper outside the first branch returned null.
    if (ddxqC == null)
      throw Util.createSQLException("JDBC005",
          new String[] { c.toString(), c.getClass().getName().intern() }, null);

    // An unwrapped connection that is not an XQueryConnectionWrapper is rejected, because only
    // that interface can yield an XQConnection.
    if (!(ddxqC instanceof XQueryConnectionWrapper))
      throw Util.createSQLException("JDBC006",
          new String[] { ddxqC.toString(),
              ddxqC.getClass().getName().intern() }, null);

    return ((XQueryConnectionWrapper) ddxqC).getXQConnection();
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

  /**
   * Callers reach the XQConnection through getXQConnection rather than through unwrap.
   */
  public <T> T unwrap(final Class<T> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  public boolean isWrapperFor(final Class<?> iface) throws SQLException {
    throw Util.createUnsupportedJDBCOperation();
  }

  // JDBC4.1 methods

  public String getSchema() throws SQLException {
    // No schema is tracked: always null, and setSchema throws.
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
