/*
 * Runs a fixed set of JDBC update statements, each at the phase chosen by its getExecuteAt() code.
 * prepare runs code-1 statements once. execute only records a pending row: it adds code-2
 * statements to JDBC batches, counts the call when a code-2 statement has no bind markers, or
 * marks one pending update. commitExecutes then flushes that pending code-2 work.
 * executeDeferredCacheValues runs code-3 statements and must come before executeDeferredUpdates
 * (code 4). closeCurrentResultSet runs code 5 and close runs code 6, with assertions on _state
 * checking this call order.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.util.XQueryException;

import java.util.List;

class DirectUpdateSQL extends UpdateSQL {

    protected static final int INIT = 1;
    protected static final int PREPARED = 2;
    protected static final int EXECUTED = 3;
    protected static final int EXECUTE_DEFERED_FETCH = 4;
    protected static final int EXECUTE_DEFERED_UPDATE = 5;
    protected static final int CLOSED = 6;
    private final JdbcStatement[] _updateSQL;
    private final int _batchSize;
    private int _state;
    private int _currentBatch;
    private boolean _updateExecWithoutBindMarkers = false;
    private int _updateExecWithoutBindMarkersNrCached = 0;

    public DirectUpdateSQL(JdbcStatement[] updateSQL, int batchSize) {
        assert updateSQL != null && updateSQL.length > 0;
        _updateSQL = updateSQL;
        // The loop stops at the first code-2 statement whose bind marker list is null or empty, so
        // the flag is true if any code-2 statement lacks markers.
        for (int i = 0; i < _updateSQL.length && !_updateExecWithoutBindMarkers; i++) {
            if (_updateSQL[i]._sql.getExecuteAt() == 2) {
                // Statements without bind markers are executed repeatedly on commit instead of being batched
                List updateBindMarkerList = _updateSQL[i]._sql.getBindMarkerInfoJdbcSetXXX();
                _updateExecWithoutBindMarkers = updateBindMarkerList == null || updateBindMarkerList.isEmpty();
            }
        }
        this._state = DirectUpdateSQL.INIT;
        this._batchSize = batchSize;
    }

    @Override
    public void closeCurrentResultSet() throws XQueryException {
        // States are ordered numerically, so this covers EXECUTED, both deferred states and
        // CLOSED; a result set closed straight after prepare runs no code-5 statements.
        if (_state >= DirectUpdateSQL.EXECUTED) {
            // Run the statements that are deferred until the current result set is closed
            for (int i = 0; i < _updateSQL.length; i++) {
                if (_updateSQL[i]._sql.getExecuteAt() == 5) {
                    _updateSQL[i].executeUpdate();
                }
            }
        }
        _state = DirectUpdateSQL.PREPARED;
        _currentBatch = 0;
    }

    @Override
    public void close() throws XQueryException {
        for (int i = 0; i < _updateSQL.length; i++) {
            // Run the statements that are deferred until close
            if (_state >= DirectUpdateSQL.PREPARED && _updateSQL[i]._sql.getExecuteAt() == 6) {
                _updateSQL[i].executeUpdate();
            }
            _updateSQL[i].close();
        }
        _state = DirectUpdateSQL.CLOSED;
    }

    @Override
    public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {

    }

    @Override
    public void prepare() throws XQueryException {
        assert _state == DirectUpdateSQL.INIT;
        for (int i = 0; i < _updateSQL.length; i++) {
            _updateSQL[i].prepare();
            // Each statement must have an execute code other than 0 once it is prepared.
            assert _updateSQL[i]._sql.getExecuteAt() != 0;
            if (_updateSQL[i]._sql.getExecuteAt() == 1) {
                _updateSQL[i].executeUpdate();
            }
        }
        _state = DirectUpdateSQL.PREPARED;
    }

    @Override
    public void execute() throws XQueryException {
        assert _state == DirectUpdateSQL.PREPARED || _state == DirectUpdateSQL.EXECUTED;
        int i;
        if (_updateExecWithoutBindMarkers) {
            // Only a count is kept here; commitExecutes replays it. For example, three execute
            // calls with two code-2 statements give six executeUpdate calls at commit.
            _updateExecWithoutBindMarkersNrCached++;
        } else if (_batchSize > 1) {
            // batch the PreparedStatements
            for (i = 0; i < _updateSQL.length; i++) {
                if (_updateSQL[i]._sql.getExecuteAt() == 2) {
                    ((JdbcPreparedStatement) _updateSQL[i]).addBatch();
                }
            }
            // This counts rows batched since the last commit; _batchSize is not compared here, so
            // batches are only sent by commitExecutes.
            _currentBatch++;
        } else {
            // execute update
            assert _currentBatch == 0;
            // Without batching, one pending update is allowed, and the assertion requires a commit
            // before the next execute.
            _currentBatch++;
        }
        _state = DirectUpdateSQL.EXECUTED;
    }

    @Override
    public void commitExecutes() throws XQueryException {
        assert _state == DirectUpdateSQL.EXECUTED || _state == DirectUpdateSQL.PREPARED;
        int i;
        // The cached count is checked first, so with markerless statements the batch branch is
        // never reached.
        if (_updateExecWithoutBindMarkersNrCached > 0) {
            assert _updateExecWithoutBindMarkers;
            for (i = 0; i < _updateSQL.length; i++) {
                if (_updateSQL[i]._sql.getExecuteAt() == 2) {
                    for (int u = 0; u < _updateExecWithoutBindMarkersNrCached; u++) ((JdbcPreparedStatement) _updateSQL[i]).executeUpdate();
                }
            }
            _updateExecWithoutBindMarkersNrCached = 0;
        } else if (_currentBatch > 0) {
            if (_batchSize <= 1) {
                // execute update
                for (i = 0; i < _updateSQL.length; i++) {
                    if (_updateSQL[i]._sql.getExecuteAt() == 2) {
                        ((JdbcPreparedStatement) _updateSQL[i]).executeUpdate();
                    }
                }
            } else {
                // execute batch
                for (i = 0; i < _updateSQL.length; i++) {
                    if (_updateSQL[i]._sql.getExecuteAt() == 2) {
                        ((JdbcPreparedStatement) _updateSQL[i]).executeBatch();
                    }
                }
            }
            // Resetting the count after the flush lets the next execute start a new batch and
            // satisfies the assertion in executeDeferredCacheValues.
            _currentBatch = 0;
        }
    }

    @Override
    public void executeDeferredCacheValues() throws XQueryException {
        assert _state == DirectUpdateSQL.EXECUTED || _state == DirectUpdateSQL.PREPARED;
        // Pending batched or single updates must be committed before the deferred statements run.
        assert _currentBatch == 0;
        for (int i = 0; i < _updateSQL.length; i++) {
            if (_updateSQL[i]._sql.getExecuteAt() == 3) {
                _updateSQL[i].executeUpdate();
            }
        }
        _state = DirectUpdateSQL.EXECUTE_DEFERED_FETCH;
    }

    @Override
    public void executeDeferredUpdates() throws XQueryException {
        assert _state == DirectUpdateSQL.EXECUTE_DEFERED_FETCH;
        for (int i = 0; i < _updateSQL.length; i++) {
            if (_updateSQL[i]._sql.getExecuteAt() == 4) {
                _updateSQL[i].executeUpdate();
            }
        }
        _state = DirectUpdateSQL.EXECUTE_DEFERED_UPDATE;
    }

    @Override
    public void setExternalVariable(String name, Object value, int ix, boolean cache) throws XQueryException {
        assert _state == DirectUpdateSQL.PREPARED || _state == DirectUpdateSQL.EXECUTED;
        for (int i = 0; i < _updateSQL.length; i++) {
            // Every statement gets the variable, always with index 0 and caching off.
            _updateSQL[i].setVariable(name, 0, value, false);
        }
    }
}
