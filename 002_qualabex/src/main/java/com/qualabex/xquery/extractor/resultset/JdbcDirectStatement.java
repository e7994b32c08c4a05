/*
 * Runs SQL that has no bind markers through a plain JDBC Statement, creating a new statement for
 * each query or update. The constructor rejects SQL with markers, prepare does nothing, and both
 * binding methods always throw, so execute and executeUpdate are the only ways to run it. execute
 * refuses to run while a statement is still open, but executeUpdate closes the old one first.
 * close releases the result set and statement and clears the field, which lets execute run again.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Jdbc-statement helper class used when statement doesn't have variables to bind - sql will be send to the database
 * "as-is".
 * 
 */
class JdbcDirectStatement extends JdbcStatement {
    protected JdbcDirectStatement(ExtractorConnection connection, SqlFragment sql, int queryTimeOut,
            boolean isPlanExplainQuery) throws XQueryException {
        super(connection, sql, queryTimeOut, isPlanExplainQuery);

        // Rejecting marked SQL here means the binding methods below, which always throw, are never
        // needed for a valid instance.
        if (_sql.hasBindMarkers()) {
            throw new XQueryException("EX0047", ExtractorMessage.Messages);
        }
    }

    // see JdbcStatement.execute
    void execute() throws XQueryException {
        try {
            // A second execute without a close in between fails with EX0006 rather than dropping
            // the open statement and its result set.
            if (_jdbcStatement != null)
                throw new XQueryException("EX0006", ExtractorMessage.Messages);
            _jdbcStatement = _jdbcConnection.createStatement();
            setQueryTimeOut(_jdbcStatement);
            _jdbcRs = _jdbcStatement.executeQuery(_sql.getSqlStmt().toString());
            // Because prepare is a no-op for this class, prepareDone is only signalled once the
            // query has actually run.
            _sql.prepareDone();
            _cursorState = 2;
            logWarnings(_jdbcStatement);
        } catch (SQLException ex) {
            _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, ex);
        }
    }

    // see JdbcStatement.executeUpdate
    int executeUpdate() throws XQueryException {
        try {
            // Unlike execute, a leftover statement is closed along with its result set, so
            // executeUpdate can be called repeatedly.
            if (_jdbcStatement != null)
                close();
            _jdbcStatement = _jdbcConnection.createStatement();
            setQueryTimeOut(_jdbcStatement);
            int count = _jdbcStatement.executeUpdate(_sql.getSqlStmt().toString());
            if (_logger.isLoggable())
                _logger.log("JdbcPreparedStatement", "executeUpdate", "UpdateCount: " + count + "\n" + _sql.getSqlStmt());

            _sql.prepareDone();
            logWarnings(_jdbcStatement);
            return count;
        } catch (SQLException ex) {
            _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, ex);
        }
    }

    // see JdbcStatement.prepare
    void prepare() throws XQueryException {
    }

    // see JdbcStatement.setVariable
    void setVariable(String keyName, int keyPart, Object value, boolean cache) throws XQueryException {
        // Binding always fails, since this statement has no markers that a value could go to.
        throw new XQueryException("EX0006", ExtractorMessage.Messages);
    }

    // see JdbcStatement.setCachedVariables
    void setCachedVariables() throws XQueryException {
        throw new XQueryException("EX0006", ExtractorMessage.Messages);
    }

    // see JdbcStatement.close
    void close() throws XQueryException {
        closeResultSet();
        closeStmt(_jdbcStatement);
        _jdbcStatement = null;
    }

    private Statement _jdbcStatement = null;
}
