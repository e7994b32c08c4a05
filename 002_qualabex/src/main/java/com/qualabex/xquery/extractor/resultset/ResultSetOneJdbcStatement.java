/*
 * Base for result sets that read from a single JdbcStatement. It holds the statement, the top
 * mapper shared down the father chain, the global map items to fetch for each merged query, and
 * the current id items and key values. Calls such as prepare, execute, close and variable setting
 * go straight to the statement, and execute resets the result set first. A subclass must fill
 * _countQdbArray before getFirstQdbNr is called, and the global value array must exist before
 * setIdList is called.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public abstract class ResultSetOneJdbcStatement extends TreeResultSetImpl {

    /**
     * Qdb numbers per query; getFirstQdbNr reads index 0, and the field stays null until a
     * subclass sets it.
     */
    protected int[] _countQdbArray = null;
    protected JdbcStatement _sqlResultSet = null;
    // _globalMapper, is the global top Mapper
    protected CombinedMapper _globalMapper = null;
    // per merged query the global map items of the value columns to fetch
    protected List _fetchValues;
    protected MapItem[] _idValues;

    // the current id values
    protected Object[] _currKeys = null;

    public ResultSetOneJdbcStatement(JdbcStatement sqlResultSet, CombinedMapper mapper, TreeResultSetImpl father) throws XQueryException {
        super(mapper);
        assert (sqlResultSet != null);
        assert (mapper != null);

        _father = father;
        _sqlResultSet = sqlResultSet;
        // When the father is of this type its global mapper is taken, so every set in such a chain
        // refers to the top mapper; otherwise this set's own mapper is the top.
        _globalMapper = (_father != null && _father instanceof ResultSetOneJdbcStatement) ? ((ResultSetOneJdbcStatement)_father)._globalMapper : mapper;
    }

    @Override
	public final JdbcType getSqlType(String xQName) throws XQueryException {
        JdbcType jdbcType = getJdbcType(_globalMapper, _sqlResultSet, xQName, 0);
        return jdbcType;
    }

    /**
     * Builds one list for each merged query, holding the global map items to fetch. Example: if
     * merged query 0 has a value column at position 3 and an item at position -1, only the first
     * is looked up in the global mapper and added to list 0.
     */
    protected void createFetchValues() {
        int nrOfMergedQueries = _mapper.getNrOfMergedQueries();
        _fetchValues = CreateListOfLists(nrOfMergedQueries);
        List mapperList = _mapper.getMapperList();
        for (int i = 0; i < nrOfMergedQueries; i++) {
            Mapper currMapper = (Mapper)mapperList.get(i);
            List mapItemList = currMapper.getMapItemList();
            int maxJ = mapItemList.size();
            for (int j = 0; j < maxJ; j++) {
                MapItem localMapItem = (MapItem)mapItemList.get(j);
                // only value columns that have a value position are fetched
                if (localMapItem.getValueArrPos() != -1 && localMapItem.isValueColumn()) {
                    // mapItem must be in the global mapper
                    MapItem globalMapItem = _globalMapper.findMapItem(localMapItem);
                    assert (globalMapItem != null);
                    ((List)_fetchValues.get(i)).add(globalMapItem);
                }
            }
        }
    }

    @Override
    public void closeCurrentResultSet() throws XQueryException {
        _sqlResultSet.closeResultSet();
        // Clears the global value array as well, so no values from the closed rows remain for the
        // next read.
        ClearArray(_globalValueArray);
    }


    @Override
    protected void setIdList(MapItem[] list) throws XQueryException {
        assert (list != null);
        // The key array is sized by the global value array, which therefore must already exist
        // when ids are set.
        _currKeys = new Object[_globalValueArray.length];
        _idValues = list;
    }

    @Override
    protected Object[] getIdValues() throws XQueryException {
        assert (_idValues != null);
        return _currKeys;
    }

    @Override
    protected final MapItem[] getIdList() throws XQueryException {
        return _idValues;
    }

    @Override
	public final void prepare() throws XQueryException {
        _sqlResultSet.prepare();
    }

    @Override
	public void execute() throws XQueryException {
        resetResultSet();
        _sqlResultSet.execute();
    }

    @Override
    public final void close() throws XQueryException {
        _sqlResultSet.close();
    }

    @Override
	public final void setExternalVariable(String name, Object value, int ix, boolean cache) throws XQueryException {
        _sqlResultSet.setVariable(name, ix, value, cache);
    }

    @Override
	public final void setCachedVariables() throws XQueryException {
        _sqlResultSet.setCachedVariables();
    }

    @Override
	public final int getFirstQdbNr() { return _countQdbArray[0]; }

}
