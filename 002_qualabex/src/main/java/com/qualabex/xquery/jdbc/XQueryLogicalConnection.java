/*
 * Gives a pool's client a Connection handle over the physical XQueryConnection held by one
 * XQueryPooledConnection. Most JDBC calls are passed straight to that physical connection. The
 * LOB, SQLXML, array, struct, client-info, validity and wrapper calls throw unsupported-operation
 * exceptions built by Util. close does not close the physical connection: it detaches the handle
 * and tells each ConnectionEventListener registered on the pooled connection that the handle was
 * closed, which is how a javax.sql pool manager learns that the connection is free again.
 */
package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.xqj.Util;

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
import javax.xml.xquery.XQConnection;

/**
 * XQueryConnectionWrapper exposes the underlying XQJ connection through getXQConnection.
 */
public class XQueryLogicalConnection implements Connection, XQueryConnectionWrapper {
	/**
	 * Set to null by close; a null value marks this handle as closed and turns any later close
	 * call into a no-op.
	 */
	private XQueryPooledConnection pooledConnection;
	/**
	 * Read from the pooled connection's package-private xqc field, so every handle made by the
	 * same pooled connection shares one physical connection and its transaction state.
	 */
	private XQueryConnection physicalConnection;

	public XQueryLogicalConnection(XQueryPooledConnection pooledConnection) {
		this.pooledConnection = pooledConnection;
		this.physicalConnection = pooledConnection.xqc;
	}

	@Override
	public XQConnection getXQConnection() {
		// Reaches through the physical XQueryConnection to the XQJ connection it wraps.
		return physicalConnection.getXQConnection();
	}

	@Override
	public void close() throws SQLException {
		if (pooledConnection != null) {
			// Both fields are cleared before any listener runs, so a listener that reuses the
			// pooled connection already sees this handle detached.
			XQueryPooledConnection tmp = pooledConnection;
			pooledConnection = null;
			physicalConnection = null;
			for (Iterator iterator = tmp.iterateListeners(); iterator.hasNext();) {
				ConnectionEventListener listener = (ConnectionEventListener) iterator.next();
				// Each event names the pooled connection, not this handle, as its source, because
				// the listeners are registered on the pooled connection.
				listener.connectionClosed(new ConnectionEvent(tmp));
			}
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		// Warnings belong to the physical connection, so clearing them here also clears them for
		// every other handle on the same pooled connection.
		physicalConnection.clearWarnings();
	}

	@Override
	public void commit() throws SQLException {
		// Commit and rollback act on the shared physical connection's transaction, not on anything
		// private to this handle.
		physicalConnection.commit();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Statements come from the physical connection, so they stay tied to it and not to this
		// handle.
		return physicalConnection.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// The type, concurrency and holdability arguments are passed on unchanged;
		// XQueryConnection decides whether they are accepted.
		return physicalConnection.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return physicalConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return physicalConnection.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return physicalConnection.getCatalog();
	}

	@Override
	public int getHoldability() throws SQLException {
		return physicalConnection.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Metadata comes from the physical connection, so it describes that connection and not
		// this handle.
		return physicalConnection.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return physicalConnection.getTransactionIsolation();
	}

	@Override
	public Map getTypeMap() throws SQLException {
		return physicalConnection.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return physicalConnection.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports true after this handle's close(), otherwise the physical connection's state.
		return physicalConnection == null || physicalConnection.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return physicalConnection.isReadOnly();
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return physicalConnection.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// The prepareCall and prepareStatement overloads pass every argument on without checking
		// it.
		return physicalConnection.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return physicalConnection.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return physicalConnection.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return physicalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return physicalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return physicalConnection.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return physicalConnection.prepareStatement(sql, columnNames);
	}

	/**
	 * The create methods below have no delegate here and always throw the exception built by Util.
	 */
	@Override
	public Clob createClob() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	/**
	 * Throws for every timeout value, including 0, instead of reporting whether the connection is
	 * valid.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// no support client info
		throw Util.createUnsupportedSQLClientOperation();
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// no support client info
		throw Util.createUnsupportedSQLClientOperation();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Savepoints live on the shared physical connection, so a savepoint made through one
		// handle can be released or rolled back through another.
		physicalConnection.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		physicalConnection.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		physicalConnection.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Auto-commit, catalog, holdability, read-only and isolation settings change the physical
		// connection and stay after this handle closes, so the next handle from the same pooled
		// connection starts with them.
		physicalConnection.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		physicalConnection.setCatalog(catalog);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		physicalConnection.setHoldability(holdability);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		physicalConnection.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return physicalConnection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return physicalConnection.setSavepoint(name);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		physicalConnection.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map map) throws SQLException {
		physicalConnection.setTypeMap(map);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw Util.createUnsupportedJDBCOperation();
	}

	@Override
	public String getSchema() throws SQLException {
		// Schema reads and writes also act on the shared physical connection.
		return physicalConnection.getSchema();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		physicalConnection.setSchema(schema);
	}

	/**
	 * Aborting a handle closes the shared physical connection, so the pooled connection reports
	 * it as dead from then on.
	 */
	@Override
	public void abort(Executor executor) throws SQLException {
		physicalConnection.abort(executor);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		// The network timeout is read from and written to the physical connection; the executor is
		// passed on unchanged.
		return physicalConnection.getNetworkTimeout();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		physicalConnection.setNetworkTimeout(executor, milliseconds);
	}
}
