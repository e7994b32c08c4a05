/*
 * Holds one physical XQueryConnection for a javax.sql pool and hands out XQueryLogicalConnection
 * handles over it. A handle reports its close to the ConnectionEventListeners kept here, while
 * close on this object closes the physical connection itself.
 */
package com.qualabex.xquery.jdbc;

import com.qualabex.xquery.xqj.ExtPooledConnection;
import com.qualabex.xquery.xqj.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class XQueryPooledConnection implements PooledConnection {
	XQueryConnection xqc;

	private boolean _logging;

	public XQueryPooledConnection(String url, javax.xml.xquery.XQConnection xqc, boolean logging) {
		_logging = logging;
		this.xqc = new XQueryConnection(url, xqc, _logging);
		((ExtPooledConnection) xqc).setConnectionPooled(true);
	}

	@Override
	public void close() throws SQLException {
		xqc.close();
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (_logging) {
			XQueryDriver.debug("XQueryPooledConnection.getConnection()");
		}
		// Each call returns a new handle over the same physical connection, and fails once the
		// underlying XQJ connection is closed.
		if (xqc.getXQConnection().isClosed())
			throw Util.createDeadJDBCConnectionException();

		return new XQueryLogicalConnection(this);
	}


	/**
	 * Package-private so that a handle can iterate it in close; listeners keep their insertion
	 * order, and duplicates are allowed.
	 */
	List eventListeners = new ArrayList();

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {

		eventListeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		eventListeners.remove(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException();
	}

	Iterator iterateListeners() {
		return eventListeners.iterator();
	}
}
