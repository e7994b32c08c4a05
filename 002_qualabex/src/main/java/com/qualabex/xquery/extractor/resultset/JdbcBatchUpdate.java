package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.util.XQueryException;

import java.util.Arrays;
import java.util.List;

/*
 * Helper class to handle all batched updates. In case when the update sql.statement can be sent to the database as  
 * precompiled statement paramaterised with marker (? ) arguements. 
 * 
 * In this case the handler will optimise sending all the non deferred updates from a mapper in one batch and therefore 
 * avoiding the latency that occurs when calling out to the database.
 * 
 */
class JdbcBatchUpdate extends UpdateSQL {

    protected final JdbcPreparedStatement   _updateSQL;
    protected final JdbcStatement           _fetchedSQL;
    private final Mapper                    _mapper;
    private int                             _currentBatchSize;
    private final int                       _batchSize;
    private Object[]                        _valueArr;
    private MapItem[]                       _fetchedValues = null;

    /**
     * ctor
     * 
     * @param  updateSQL sql-statement to be used for the update.
     * @param  fetchedSQL sql-statement to be used for fetching value to be updated
     * @param  mapper
     * @param  batchSize Max number preparedStatement.addBatch that will be called before statement.executeBatch().
     */
    public JdbcBatchUpdate(JdbcStatement updateSQL, JdbcStatement fetchedSQL, Mapper mapper, int batchSize) {
        // The cast below needs a JdbcPreparedStatement. With assertions disabled, any other type
        // fails there with a ClassCastException.
        assert updateSQL != null && updateSQL instanceof JdbcPreparedStatement;
        assert fetchedSQL != null;
        assert mapper != null;
        assert batchSize >= 0;

        _updateSQL = (JdbcPreparedStatement) updateSQL;
        _fetchedSQL = fetchedSQL;
        _mapper = mapper;

        List updateBindMarkerList = _updateSQL._sql.getBindMarkerInfoJdbcSetXXX();
        // Batching is used only when the update has bind markers. Otherwise the size is forced to
        // 0, and addExecuteOnUpdateStmt runs each update one by one.
        _batchSize = (updateBindMarkerList != null && !updateBindMarkerList.isEmpty()) ? batchSize : 0;
    }

    // See Resultset.closeCurrentResultSet
    public void closeCurrentResultSet() throws XQueryException {
        _fetchedSQL.closeResultSet();
        _updateSQL.closeResultSet();
        Arrays.fill(_valueArr, null);
    }

    // See Resultset.close
    public void close() throws XQueryException {
        _fetchedSQL.close();
        _updateSQL.close();
    }

    // See Resultset.freeze
    public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
        // freeze must run before executeDeferredUpdates and closeCurrentResultSet, since _valueArr
        // and _fetchedValues are only created here.
        int nrOfVars = _mapper.prepareToFetchAll(0);
        _valueArr = new Object[nrOfVars];

        // Keep only the MapItems that fetch a value
        List tmpList = AlgebraTools.CreateList();
        List mapItemList = _mapper.getMapItemList();
        int maxI = mapItemList.size();
        for (int i = 0; i < maxI; i++) {
            MapItem mapItem = (MapItem) mapItemList.get(i);
            // A position of -1 means the item fetches no value. Dropping it lets the bind loop
            // index _valueArr with valid positions only.
            if (mapItem.getValueArrPos() != -1)
                tmpList.add(mapItem);
        }
        _fetchedValues = TreeResultSetImpl.MapItemListToArray(tmpList);

    }

    // See Resultset.prepare
    public void prepare() throws XQueryException {
        _fetchedSQL.prepare();
        _updateSQL.prepare();
    }

    // See Resultset.execute
    public void execute() throws XQueryException {
        //Execute is not used. 
        //The work is done by executeDeferredCacheValues() and executeDeferredUpdates()

    }

    // See Resultset.commitExecutes
    public void commitExecutes() throws XQueryException {

    }

    // See Resultset.executeDeferredCacheValues
    public void executeDeferredCacheValues() throws XQueryException {

        // This must run before executeDeferredUpdates, whose loop reads the cursor state left by
        // this execute and next.
        _fetchedSQL.execute(); //execute fetched-sql
        _fetchedSQL.next();
    }

    // See Resultset.executeDeferredUpdates
    public void executeDeferredUpdates() throws XQueryException {

        // Rows pending from an earlier call were already flushed at its end, so counting restarts
        // at zero.
        _currentBatchSize = 0;

        // Loop over the fetched rows until the cursor state becomes 5
        while (_fetchedSQL._cursorState != 5) {
            //Fetch value
            _fetchedSQL.fetchRow(_fetchedValues, _valueArr);

            //Bind values
            for (int fetchedValue = 0; fetchedValue < _fetchedValues.length; fetchedValue++) {
                // Bound with cache false, so each value is set on the statement before the row is
                // executed or batched.
                _updateSQL.setVariable(_fetchedValues[fetchedValue].getXQName(), _fetchedValues[fetchedValue].getXQNamePart(),
                        _valueArr[_fetchedValues[fetchedValue].getValueArrPos()], false);
            }
            //ExecuteUpdate
            addExecuteOnUpdateStmt();

            // Advance only after the current row is bound and queued, so the loop test sees the
            // next row's state.
            _fetchedSQL.next();
        }
        // Flushes the remainder: with batch size 100 and 250 rows, two batches go in the loop and
        // the last 50 go here. This stays 0 when not batching.
        if (_currentBatchSize > 0)
            _updateSQL.executeBatch();

    }

    //helpermethod to Call executeUpdate - batchUpdate or inBatchUpdate
    private void addExecuteOnUpdateStmt() throws XQueryException {

        //If not batched do updates one by one otherwise add to batch and execute batch when batch-size has been reached       
        if (_batchSize <= 1) {
            _updateSQL.executeUpdate();
        } else {
            _currentBatchSize++;
            _updateSQL.addBatch();
            // At most _batchSize rows are pending before they are sent and the counter resets.
            if (_currentBatchSize == _batchSize) {
                _updateSQL.executeBatch();
                _currentBatchSize = 0;
            }
        }
    }

    // See Resultset.setExternalVariable
    public void setExternalVariable(String name, Object value, int ix, boolean cache) throws XQueryException {
        // External variables go only to the fetch statement, at key part 0 and never cached; ix
        // and cache are ignored.
        _fetchedSQL.setVariable(name, 0, value, false);
    }

}
