/*
 * Wraps one JDBC PreparedStatement that prepare creates, and which execute, executeUpdate,
 * addBatch, executeBatch and every uncached bind then use, so prepare must run first. setVariable
 * scans the fragment's marker list for markers whose variable name matches. Depending on each
 * marker's variable type, it adjusts the value before bindValue either stores it on the marker or
 * hands it to setObject at the marker's list index plus one. Values stored this way are bound
 * later by setCachedVariables. Every JDBC failure is logged with the SQL text and rethrown as an
 * XQueryException, and close resets the statement so prepare can run again.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.resultset.events.NodeId;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Jdbc-prepared-statement helper class.
 * 
 * 
 */
class JdbcPreparedStatement extends JdbcStatement {
    protected JdbcPreparedStatement(ExtractorConnection connection, SqlFragment sql, int queryTimeOut,
            boolean isPlanExplainQuery) {
        super(connection, sql, queryTimeOut, isPlanExplainQuery);
    }

    // See JdbcStatement.prepare
    void prepare() throws XQueryException {
        // Calling prepare twice without a close trips this check when assertions are enabled,
        // because close is what sets the field back to null.
        assert _jdbcPreparedStatement == null;

        try {
            _jdbcPreparedStatement = _jdbcConnection.prepareStatement(_sql.getSqlStmt().toString());
            setQueryTimeOut(_jdbcPreparedStatement);
            logWarnings(_jdbcPreparedStatement);
            if (_isPlanexplainQuery == false) {
                _sql.prepareDone();
            }
        } catch (SQLException ex) {
            _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages, ex);
        }
    }

    // See JdbcStatement.execute
    void execute() throws XQueryException {
        assert assertCheckValueNotFetchedTwiceClearBeforeExecute();
        try {
            _jdbcRs = _jdbcPreparedStatement.executeQuery();
            _cursorState = 2;
            // Clearing the metadata field stops it from still referring to the previous result set
            // of this statement.
            _jdbcRsMetaData = null;
            logWarnings(_jdbcPreparedStatement);
        } catch (SQLException ex) {
            _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, ex);
        }
    }

    // See JdbcStatement.executeUpdate
    int executeUpdate() throws XQueryException {
        try {
            // Runs with whatever parameter values are currently bound, so callers bind through
            // setVariable or setCachedVariables first.
            int count = _jdbcPreparedStatement.executeUpdate();
            if (_logger.isLoggable())
                _logger.log("JdbcPreparedStatement", "executeUpdate", "UpdateCount: " + count + "\n" + _sql.getSqlStmt());
            logWarnings(_jdbcPreparedStatement);
            return count;
        } catch (SQLException ex) {
            _logger.log("Failing sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, ex);
        }
    }

    // Adds the currently bound values to the batch
    void addBatch() throws XQueryException {
        try {
            _jdbcPreparedStatement.addBatch();
        } catch (SQLException ex) {
            _logger.log("Failing addBatch on sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, ex);
        }
    }

    // Executes the collected batch
    void executeBatch() throws XQueryException {
        try {
            // JDBC returns one entry per batched row. The sum is only built for logging, and
            // entries such as Statement.SUCCESS_NO_INFO (-2) are added into it as they are.
            int[] updC = _jdbcPreparedStatement.executeBatch();
            logWarnings(_jdbcPreparedStatement);
            if (_logger.isLoggable()) {
                int retVal = 0;
                int maxI = updC.length;
                for (int i = 0; i < maxI; i++)
                    retVal += updC[i];

                _logger.log("JdbcPreparedStatement", "executeUpdate", "UpdateCount: " + retVal + "\n" + _sql.getSqlStmt());
            }
        } catch (SQLException ex) {
            _logger.log("Failing executeBatch on sql-stmt:" + SqlConstants.EOL + _sql.getSqlStmt());
            logException(ex);
            throw SqlUtil.createXQueryException("EX5300", ExtractorMessage.Messages, ex);
        }
    }

    // See JdbcStatement.setVariable
    void setVariable(String keyName, int keyPart, Object value, boolean cache) throws XQueryException {
        // A marker's index in this list is its parameter slot minus one, so the marker at index 0
        // fills parameter 1.
        List markers = _sql.getBindMarkerInfoJdbcSetXXX();

        if (markers != null)
            for (int i = 0, maxI = markers.size(); i < maxI; i++) {
                SqlFragment.Marker marker = (SqlFragment.Marker) markers.get(i);
                // Every marker with a matching name is bound, so a variable that appears twice in
                // the SQL fills both slots. A name that matches no marker binds nothing and raises
                // no error.
                if (marker.getVarName().equals(keyName)) {
                    ExternalVariable bindMarker = marker.getExternalVariable();
                    switch (bindMarker.getVarType()) {
                    case ExternalVariable.EXTERNAL_BINDMARKER_ATOMIC:
                    case ExternalVariable.INTERNAL_BATCH_ITERATION:
                        // For XML column update values, an empty string is bound as SQL NULL, so
                        // "" binds null while "a" binds "a".
                        if (bindMarker.getIsXMLCOLUpdateValue()) {
                            assert value instanceof String;
                            value = ((String) value).length() == 0 ? null : value;
                        }
                        bindValue(marker, i, value, cache);

                        break;
                    // Binds one column of the node's only key row. For key values {{10, 20}} and
                    // marker key part 1, the bound value is 20. A null node binds NULL.
                    case ExternalVariable.EXTERNAL_BINDMARKER_ROWELEMENT:
                        if (value != null) {
                            assert (value instanceof NodeId);
                            assert (((NodeId) value).getKeysValues().length == 1);
                            Object keyValue = ((NodeId) value).getKeysValues()[0][marker.getKeyPart()];
                            assert ((NodeId) value).getTreeId() == bindMarker.getTreeId() : "NodeId-value doesn't match type-declaration of the external element";
                            bindValue(marker, i, keyValue, cache);
                        } else
                            bindValue(marker, i, null, cache);

                        break;
                    case ExternalVariable.INTERNAL_BINDMARKER_NL:
                    case ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE:
                        // Only the marker whose key part matches is bound, so a multi-part key
                        // needs one setVariable call per part.
                        if (marker.getKeyPart() == keyPart) {
                            bindValue(marker, i, value, cache);
                        }
                        break;
                    default:
                        assert false;
                        break;
                    }
                }
            }
    }

    // See JdbcStatement.setCachedVariables
    void setCachedVariables() throws XQueryException {

        // Replays the values that bindValue stored with cache=true. Each marker holding a value is
        // bound straight to the statement at its own index.
        List markers = _sql.getBindMarkerInfoJdbcSetXXX();

        if (markers != null)
            for (int i = 0, maxI = markers.size(); i < maxI; i++) {
                SqlFragment.Marker marker = (SqlFragment.Marker) markers.get(i);
                if (marker.isValueSet() == true) {
                    Object value = marker.getValue();
                    bindValue(marker, i, value, false);
                }
            }
    }

    /**
     * Bind value to jdbc-position or - cache until later (see setCachedVariables()).
     * 
     * @param  marker variable in the sql to be bound to.
     * @param  pos position in the sql to bind.
     * @param  value value to bind.
     * @param  cache if true - don't bind the value until later.
     */
    private void bindValue(SqlFragment.Marker marker, int pos, Object value, boolean cache) throws XQueryException {
        // In cache mode the value is only stored on the marker and the JDBC statement is not
        // touched, so this path also works before prepare.
        if (cache)
            marker.setValue(value);
        else {
            try {
                int jdbcType = marker.getJdbcTypeCode();

                //Map the type code to the java.sql.Types value used for binding
                switch (jdbcType) {
                case java.sql.Types.BOOLEAN:
                    jdbcType = java.sql.Types.BIT;
                    break;
                case 3001:
                    jdbcType = java.sql.Types.CHAR;
                    break;
                case 3002:
                    jdbcType = java.sql.Types.VARCHAR;
                    break;
                case 3004:
                case 4000:
                    jdbcType = java.sql.Types.CLOB;
                    break;

                default:
                    break;
                }

                if (_logger.isLoggable()) {
                }

                // For OTHER no target type is given, which leaves the conversion of the value to
                // the driver.
                if (jdbcType == java.sql.Types.OTHER)
                // bind as an untyped Object for OTHER
                {
                    _jdbcPreparedStatement.setObject(pos + 1, value);
                } else {
                    // The position is pos + 1 because JDBC parameters count from 1 while the
                    // marker list counts from 0.
                    _jdbcPreparedStatement.setObject(pos + 1, value, jdbcType);
                }
            } catch (SQLException ex) {
                _logger.log("JdbcPreparedStatement", "bindValue", "Unable to bind value for bindmarker " + (pos + 1)
                        + " value: " + ((value == null) ? null : value));
                logException(ex);
                throw SqlUtil.createXQueryException("EX5101", ExtractorMessage.Messages, ex);
            }
        }
    }

    // See JdbcStatement.close
    void close() throws XQueryException {
        closeResultSet();
        closeStmt(_jdbcPreparedStatement);
        // Resetting the field lets the next prepare pass its null assertion and create a fresh
        // statement.
        _jdbcPreparedStatement = null;
    }

    private PreparedStatement _jdbcPreparedStatement = null;
}
