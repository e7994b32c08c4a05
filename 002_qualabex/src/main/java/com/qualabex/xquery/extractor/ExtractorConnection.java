/*
 * Adapts one JDBC connection to the XMLConnection contract: it hands out statements and update
 * batches, tracks open statements so that closing the connection closes them too, and maps
 * autocommit, commit and rollback onto the JDBC connection. Sub-transactions group a unit of work
 * in one of two ways: they briefly turn off JDBC autocommit, or, when autocommit is already off
 * and the SQL profile supports savepoints, they set a single named savepoint. The session is
 * linked both ways at construction and torn down in close, which also drops the temp table and
 * restores autocommit. Three synchronized counters hand out unique integers for this connection.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;
import com.qualabex.xquery.xdbc.XMLConnection;
import com.qualabex.xquery.xdbc.XMLStatement;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
* ExtractorConnection implements XMLConnection on top of a JDBC connection.
* Each ExtractorConnection wraps exactly one JDBC Connection.
*/
public class ExtractorConnection implements XMLConnection
{
    
    /**
     * Returns null after close has closed the JDBC connection successfully.
     */
    public Connection getJDBCConnection() {
        return this._jdbcConnection;
    }
    
    /**
     * Returns null once close has finished.
     */
    public ExtractorSession getSession() {
        return this._session;
    }
    
    @Override
    public void close() throws XQueryException {
        if (!this._isClosed) {
            this._session.counters.logCounters();
            // Walks backwards by index so the loop stays valid if a statement's close removes it
            // from this list through statementClosed. A failure on one statement is logged and
            // ignored so the rest still close.
            for (int i = this._activeStatementList.size() - 1; i > -1; --i) {
                final XMLStatement statement = (XMLStatement)this._activeStatementList.get(i);
                try {
                    statement.close();
                }
                catch (Exception ex) {
                    LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + ex);
                }
            }
            this._activeStatementList = null;
            // In manual-commit mode, pending work is rolled back, not committed, and autocommit is
            // switched back on before the JDBC connection is closed. Both calls pass
            // validateObjectClose because _isClosed is only set at the very end.
            if (!this._autoCommit) {
                try {
                    this.rollback();
                }
                catch (XQueryException ex2) {
                    LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + ex2);
                }
                try {
                    this.setAutocommit(true);
                }
                catch (XQueryException ex2) {
                    LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + ex2);
                }
            }
            // The temp table is dropped while the session still exists, since the factory needs
            // it.
            try {
                this._session.counters.logTempTable();
                this._session.factory.dropTempTable(this._session);
            }
            catch (XQueryException ex2) {
                LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + ex2);
            }
            try {
                // If JDBC close throws, the field keeps its reference, but the wrapper is still
                // marked closed below.
                this._jdbcConnection.close();
                this._jdbcConnection = null;
            }
            catch (SQLException ex3) {
                LogManager.getInstance().comEllefenXqueryExtractor.log("ExtractorConnection", "close", "Ignoring exception:" + ex3);
            }
            this._session.close();
            this._session = null;
            // Set last so that the rollback and setAutocommit calls above are not rejected as
            // calls on a closed object.
            this._isClosed = true;
        }
    }
    
    public boolean unlock(final String password) {
        // Passes the license's own result straight through.
        return this._license.setPassword(password);
    }
    
    @Override
    public boolean isClosed() {
        return this._isClosed;
    }
    
    /**
     * Reports false if this wrapper is closed, if the JDBC driver says its connection is closed,
     * or if asking the driver throws.
     */
    public boolean isAlive() {
        if (this.isClosed()) {
            return false;
        }
        try {
            return !this._jdbcConnection.isClosed();
        }
        catch (SQLException e) {
            return false;
        }
    }
    
    @Override
    public XMLStatement createStatement() throws XQueryException {
        // The license is checked before the closed state, so an invalid license is reported even
        // on a closed connection.
        this._license.validateLicense();
        this.validateObjectClose();
        final XMLStatement retVal = new ExtractorStatement(this);
        // Registered so that close can close it and statementClosed can remove it.
        this._activeStatementList.add(retVal);
        this._session.counters.addDirectStmt();
        return retVal;
    }
    
    @Override
    public PreparedXMLStatement prepareStatement(final String query) throws XQueryException {
        this._license.validateLicense();
        this.validateObjectClose();
        final PreparedXMLStatement retVal = new ExtractorPreparedStatement(this, query);
        this._activeStatementList.add(retVal);
        this._session.counters.addPreparedStmt();
        return retVal;
    }
    
    @Override
    public PreparedXMLStatement prepareStatement(final Expression[] expressions) throws XQueryException {
        // A null batch means the prepared statement is not tied to any update batch.
        return this.prepareStatement(expressions, null);
    }
    
    public PreparedXMLStatement prepareStatement(final Expression[] expressions, final ExtractorUpdateBatch updateBatch) throws XQueryException {
        this._license.validateLicense();
        this.validateObjectClose();
        final PreparedXMLStatement retVal = new ExtractorPreparedStatement(this, expressions, updateBatch);
        this._activeStatementList.add(retVal);
        this._session.counters.addPreparedStmt();
        return retVal;
    }
    
    @Override
    public XMLUpdateBatch createXMLUpdateBatch() throws XQueryException {
        this._license.validateLicense();
        this.validateObjectClose();
        // Batches are not added to the active list or counted, so close does not close them.
        final XMLUpdateBatch batch = new ExtractorUpdateBatch(this);
        return batch;
    }
    
    @Override
    public XQueryMetaData getXQueryMetaData() throws XQueryException {
        this.validateObjectClose();
        assert this._session.metadata != null;
        return this._session.metadata;
    }
    
    boolean getAutocommit() {
        return this._autoCommit;
    }
    
    @Override
    public void setAutocommit(final boolean newAutocommitSetting) throws XQueryException {
        this.validateObjectClose();
        // Before autocommit is turned off with temp-table support, the temp table is checked
        // through the factory. This uses an ExtractorPragma that is built once from a fresh
        // StaticContext and then reused.
        if (!newAutocommitSetting && this._session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_TEMPTABLE)) {
            if (this.ep == null) {
                (this.ep = new ExtractorPragma(this._session)).syncWithStaticContext(new StaticContext());
            }
            this._session.factory.checkTempTable(this._session, this.ep);
        }
        this._autoCommit = newAutocommitSetting;
        try {
            // If the JDBC connection is already in manual mode, its pending work is committed
            // first. So any call to this method, even false to false, ends the current
            // transaction.
            if (!this._jdbcConnection.getAutoCommit()) {
                this._jdbcConnection.commit();
            }
            this._jdbcConnection.setAutoCommit(newAutocommitSetting);
        }
        catch (SQLException ex) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("SQL Error setting Autocommit to " + newAutocommitSetting + ".");
            // Every SQL failure in this class is wrapped as error EX5503.
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, ex);
        }
    }
    
    @Override
    public void commit() throws XQueryException {
        this.validateObjectClose();
        try {
            this._jdbcConnection.commit();
        }
        catch (SQLException ex) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("SQL Error on commit().");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, ex);
        }
    }
    
    @Override
    public void rollback() throws XQueryException {
        this.validateObjectClose();
        try {
            this._jdbcConnection.rollback();
        }
        catch (SQLException ex) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("SQL Error on rollback().");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, ex);
        }
    }
    
    /**
     * Must be paired with commitSubTransaction or rollbackSubTransaction. In autocommit mode, JDBC
     * autocommit is switched off so the unit runs as one transaction. In manual mode with
     * savepoints, one savepoint is set, and the null assertion rules out nesting. In manual mode
     * without savepoints, nothing happens and the unit joins the caller's open transaction.
     */
    protected void startSubTransaction() throws XQueryException {
        this.validateObjectClose();
        try {
            if (this._autoCommit) {
                assert this._jdbcConnection.getAutoCommit();
                this._jdbcConnection.setAutoCommit(false);
            }
            else if (this._session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_SAVEPOINTS)) {
                assert !this._jdbcConnection.getAutoCommit();
                assert this._subTransactionSavepoint == null;
                this._subTransactionSavepoint = this._jdbcConnection.setSavepoint("DDTEKXQuery");
            }
        }
        catch (SQLException ex) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("startSubTransaction(): fatal SQL Error starting subtransaction.");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, ex);
        }
    }
    
    protected void commitSubTransaction() throws XQueryException {
        this.validateObjectClose();
        try {
            assert !this._jdbcConnection.getAutoCommit();
            if (this._autoCommit) {
                assert this._subTransactionSavepoint == null;
                // Commits the unit, then restores the autocommit mode that startSubTransaction
                // switched off.
                this._jdbcConnection.commit();
                this._jdbcConnection.setAutoCommit(true);
            }
            else if (this._session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_SAVEPOINTS)) {
                assert this._subTransactionSavepoint != null;
                // Releasing keeps the unit's work inside the caller's still-open transaction. It
                // is not committed here.
                this._jdbcConnection.releaseSavepoint(this._subTransactionSavepoint);
                this._subTransactionSavepoint = null;
            }
        }
        catch (SQLException ex) {
            LogManager.getInstance().comEllefenXqueryExtractor.log("commitSubTransaction(): fatal SQL Error committing subtransaction.");
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, ex);
        }
    }
    
    protected void rollbackSubTransaction() throws XQueryException {
        this.validateObjectClose();
        try {
            assert !this._jdbcConnection.getAutoCommit();
            if (this._autoCommit) {
                assert this._subTransactionSavepoint == null;
                this._jdbcConnection.rollback();
                // Restores autocommit after discarding the unit, matching what startSubTransaction
                // changed.
                this._jdbcConnection.setAutoCommit(true);
            }
            else if (this._session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_SAVEPOINTS)) {
                // The null check makes a rollback without a matching start harmless.
                if (this._subTransactionSavepoint != null) {
                    this._jdbcConnection.rollback(this._subTransactionSavepoint);
                }
                this._subTransactionSavepoint = null;
            }
        }
        catch (SQLException ex) {
            // Cleared even on failure, so the next startSubTransaction finds no leftover
            // savepoint.
            this._subTransactionSavepoint = null;
            LogManager.getInstance().comEllefenXqueryExtractor.log("rollbackSubTransaction(): fatal SQL Error committing subtransaction: " + ex.getMessage());
            throw SqlUtil.createXQueryException("EX5503", ExtractorMessage.Messages, ex);
        }
    }
    
    /**
     * Guard used by most public operations, throwing EX0064 after close.
     */
    private void validateObjectClose() throws XQueryException {
        if (this._isClosed) {
            throw new XQueryException("EX0064", ExtractorMessage.Messages);
        }
    }
    
    // Forward-only, read-only result sets.
    public Statement createJDBCStatement() throws SQLException {
        // The returned statement is not tracked in the active list, so the caller must close it.
        return this._jdbcConnection.createStatement(1003, 1007);
    }
    
    void statementClosed(final XMLStatement closedStatement) {
        // Removes by equals; a statement that is not in the list leaves it unchanged.
        this._activeStatementList.remove(closedStatement);
    }
    
    public synchronized int getUniqueTempTableKey() {
        // Post-increment, so calls return 0, 1, 2 and so on. Being synchronized, two threads never
        // receive the same value.
        return this._tempTableUniqueKey++;
    }
    
    public synchronized int getUniqueNrOfExecuteCount() {
        return this._nrOfExecute++;
    }
    
    public synchronized int getUniqueDBObjectID() {
        return this._uDbObjectId++;
    }
    
    @Override
    public boolean supportsExpression(final Expression e) throws XQueryException {
        // Support is decided per session, because the check receives the session's settings.
        return CheckSupportedBeforeNormalization.isExpressionSupported(e, this.getSession());
    }
    
    @Override
    public boolean supportsXqType(final XQType x) throws XQueryException {
        return CheckSupportedBeforeNormalization.isXqTypeSupported(x);
    }
    
    @Override
    public boolean supportsTempTable() throws XQueryException {
        // Reads the same profile option that setAutocommit uses to decide on the temp-table check.
        return this._session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_TEMPTABLE);
    }
    
    private boolean _isClosed;
    private int _tempTableUniqueKey;
    private int _nrOfExecute;
    private int _uDbObjectId;
    /**
     * Raw list holding XMLStatement and PreparedXMLStatement objects, newest last. Set to null
     * during close.
     */
    private List _activeStatementList;
    private Connection _jdbcConnection;
    private ExtractorSession _session;
    private ExtractorLicense _license;
    /**
     * Tracks the mode the caller asked for. Sub-transactions may flip the JDBC setting temporarily
     * without changing this.
     */
    private boolean _autoCommit;
    /**
     * Built lazily on the first switch to manual commit with temp-table support.
     */
    private ExtractorPragma ep;
    /**
     * Non-null only between startSubTransaction and its commit or rollback in manual mode with
     * savepoints.
     */
    private Savepoint _subTransactionSavepoint;
    
    public ExtractorConnection(final Connection jdbcConnection, final ExtractorSession session) throws XQueryException {
        this._isClosed = false;
        this._tempTableUniqueKey = 0;
        this._nrOfExecute = 0;
        this._uDbObjectId = 0;
        this._activeStatementList = new ArrayList();
        this._license = null;
        // Starts true without reading the JDBC connection's actual setting.
        this._autoCommit = true;
        this.ep = null;
        this._subTransactionSavepoint = null;
        this._session = session;
        // Back-link so that session code can reach this connection.
        this._session.extrConn = this;
        this._jdbcConnection = jdbcConnection;
        this._license = new ExtractorLicense(jdbcConnection);
    }
}
