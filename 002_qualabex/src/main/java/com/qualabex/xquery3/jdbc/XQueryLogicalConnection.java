/*
 * Handle given to the application for one use of a pooled XQuery connection. Most JDBC calls are
 * forwarded to the XQueryConnection held by the XQueryPooledConnection that created this handle.
 * close does not close that physical connection: it detaches the handle and sends connectionClosed
 * to the pooled connection's listeners so a pool can reuse it. Handles created from the same
 * pooled connection share one physical connection. The JDBC 4.0 creation, client-info, validity
 * and wrapper methods are not forwarded.
 */
package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.xqj.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

public  class XQueryLogicalConnection implements Connection, XQueryConnectionWrapper {

    /**
     * Null once the handle is closed; close uses it as the marker for whether it has already run.
     */
    private XQueryPooledConnection pooledConnection = null;
    /**
     * Taken from the pooled connection at creation and cleared on close; apart from close,
     * isClosed is the only method that allows for it being null.
     */
    private XQueryConnection physicalConnection = null;

    public XQueryLogicalConnection(XQueryPooledConnection pooledConnection) {
        this.pooledConnection = pooledConnection;
        // Reads the package-private field directly, so this handle and the pooled connection work
        // on the same XQueryConnection object.
        physicalConnection = pooledConnection.xqc;
    }

    /** Method calls to this class must be proxied off to the physical connection */

    public XQConnection getXQConnection() {
        // Returns the XQConnection beneath the physical wrapper, letting callers that hold only
        // the XQueryConnectionWrapper interface reach the XQuery API.
        return physicalConnection.getXQConnection();
    }

    public void close() throws SQLException {
        // A second close finds the field already null and does nothing, so listeners hear of each
        // handle closing once.
        if (pooledConnection != null) // Otherwise, we've already been closed
        {
            XQueryPooledConnection tmp = pooledConnection;
            // Both references are cleared before listeners run, so the handle is already detached
            // when a pool receives the event and may pass the physical connection to a new caller.
            pooledConnection = null;
            physicalConnection = null;
            Iterator i = tmp.iterateListeners();
            while (i.hasNext()) {
                ConnectionEventListener listener = (ConnectionEventListener) i.next();
                // Each listener gets its own event whose source is the pooled connection rather
                // than this handle, as the ConnectionEvent contract expects.
                listener.connectionClosed(new ConnectionEvent (tmp));
            }
        }
    }

    public void clearWarnings() throws SQLException {
        // This and the other forwarding methods pass through whatever the physical connection
        // returns or throws, unchanged.
        physicalConnection.clearWarnings();
    }
    public void commit() throws SQLException {
        // Commit and rollback act on the shared physical connection, so they affect work done
        // through any other handle drawn from the same pooled connection.
        physicalConnection.commit();
    }
    public Statement createStatement() throws SQLException {
        // Statements are returned as the physical connection creates them; this handle does not
        // wrap or track them.
        return physicalConnection.createStatement();
    }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return physicalConnection.createStatement(resultSetType, resultSetConcurrency);
    }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return physicalConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    public boolean getAutoCommit() throws SQLException {
        return physicalConnection.getAutoCommit();
    }
    public String getCatalog() throws SQLException {
        return physicalConnection.getCatalog();
    }

    public int getHoldability() throws SQLException {
        return physicalConnection.getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return physicalConnection.getMetaData();
    }

    public int getTransactionIsolation() throws SQLException {
        return physicalConnection.getTransactionIsolation();
    }

    public Map getTypeMap() throws SQLException {
        return physicalConnection.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException {
        return physicalConnection.getWarnings();
    }

    /**
     * Reports true after this handle is closed, otherwise the physical connection's state.
     */
    public boolean isClosed() throws SQLException {
        return physicalConnection == null || physicalConnection.isClosed();
    }

    public boolean isReadOnly() throws SQLException {
        return physicalConnection.isReadOnly();
    }

    public String nativeSQL(String sql) throws SQLException {
        return physicalConnection.nativeSQL(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return physicalConnection.prepareCall(sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql,
                               int resultSetType,
                               int resultSetConcurrency,
                               int resultSetHoldability) throws SQLException
    {
        return physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return physicalConnection.prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return physicalConnection.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException
    {
        return physicalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql,
                                int resultSetType,
                                int resultSetConcurrency,
                                int resultSetHoldability) throws SQLException
    {
        return physicalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return physicalConnection.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return physicalConnection.prepareStatement(sql, columnNames);
    }


//      New JDBC 4.0 methods

    public Clob createClob() throws SQLException {
        // createClob, createBlob, createNClob and createSQLXML throw the unsupported-operation
        // exception that Util builds.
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
   /**
    * isValid reports unsupported rather than testing the connection, so callers cannot use it to
    * probe the physical connection.
    */
   public boolean isValid(int timeout) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }
   public void setClientInfo(String name, String value) throws SQLClientInfoException {
        Util.createUnsupportedSQLClientOperation();
   }
   public void setClientInfo(Properties properties) throws SQLClientInfoException {
        Util.createUnsupportedSQLClientOperation();
   }
   public String getClientInfo(String name) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }
   public Properties getClientInfo() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }

   public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }
   public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }


    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        physicalConnection.releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException {
        physicalConnection.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        physicalConnection.rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Auto-commit, catalog, read-only, holdability and isolation are set on the physical
        // connection, and close does not reset them, so the next handle from the same pooled
        // connection starts with whatever this one left.
        physicalConnection.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException {
        physicalConnection.setCatalog(catalog);
    }

    public void setHoldability(int holdability) throws SQLException {
        physicalConnection.setHoldability(holdability);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        physicalConnection.setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException {
        return physicalConnection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return physicalConnection.setSavepoint(name);
    }

    public void setTransactionIsolation(int level) throws SQLException {
        physicalConnection.setTransactionIsolation(level);
    }
    public void setTypeMap(Map map) throws SQLException {
        physicalConnection.setTypeMap(map);
    }

    /**
     * Wrapper discovery is unsupported, so callers cannot unwrap to the physical connection;
     * getXQConnection is the way through to the XQuery layer.
     */
    public <T> T unwrap (java.lang.Class<T> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }

   public boolean isWrapperFor(java.lang.Class<?> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
   }

    public String getSchema() throws SQLException {
        return physicalConnection.getSchema();
    }

    public void setSchema(String schema) throws SQLException {
        physicalConnection.setSchema(schema);
    }

    /**
     * Aborting a handle aborts the shared physical connection.
     */
    public void abort(Executor executor) throws SQLException {
        physicalConnection.abort(executor);
    }

    public int getNetworkTimeout() throws SQLException {
        return physicalConnection.getNetworkTimeout();
    }

    /**
     * The timeout is set on the shared physical connection and stays in place after this handle
     * closes.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        physicalConnection.setNetworkTimeout(executor, milliseconds);
    }

}
