package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery3.ExtPooledConnection;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.xqj.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/** Wraps XQConnections and allows them to be pooled and used within Application Servers.
 * 
 */
public  class XQueryPooledConnection implements PooledConnection {

    XQueryConnection xqc; // The wrapped physical connection
    private boolean _logging; // True if debug logging has been enabled

    /**
     * The parameter xqc shadows the field. It is the raw XQConnection that gets marked pooled, and
     * it must implement ExtPooledConnection or a ClassCastException follows.
     */
    public XQueryPooledConnection (String url, XQConnection xqc, boolean logging) {
        _logging = logging;
        this.xqc = new XQueryConnection(url, xqc, _logging);
        ((ExtPooledConnection)xqc).setConnectionPooled(true);
    }


    /**
     * Closes the physical connection, after which getConnection throws.
     */
    public void close () throws SQLException {
        xqc.close ();
    }

    /** Returns the underlying Connection wrapped in a LogicalConnection
     *
     */
    public Connection getConnection () throws SQLException {
        if (_logging)
            XQueryDriver.debug("XQueryPooledConnection.getConnection()");
        //  If the connection has been closed, then there is nothing to pass back
        if (xqc.getXQConnection().isClosed()) {
            throw Util.createDeadJDBCConnectionException();
        }
        // Each call makes a new handle over the same physical connection.
        return new XQueryLogicalConnection (this);
    }

    /**
     * Listeners are kept in the order added and may appear twice; remove drops only one
     * occurrence.
     */
    List eventListeners = new ArrayList ();

    /** Adds the specified listener to the list of ConnectionEvent listeners
     *
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        eventListeners.add(listener);
    }

    /** Removes the specified listener from the list of ConnectionEvent listeners
     *
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        eventListeners.remove(listener);
    }

    /** Statement event listeners are not supported
     *
     */
    public void addStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException();
    }

    /** Statement event listeners are not supported
     *
     */
    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException();
    }



    /** Returns an iterator listing all ConnectionEventListeners currently in use.
     * This method is primarily called by the LogicalConnection when it closes.
     *
     */
    Iterator iterateListeners() {
        // The iterator runs over the live list, so the list must not change while a logical
        // connection is notifying listeners.
        return eventListeners.iterator();
    }



}
