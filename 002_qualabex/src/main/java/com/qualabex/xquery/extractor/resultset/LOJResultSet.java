/*
 * Maps the rows of one JDBC statement onto a subtree of query nodes (Qdb), numbering each query by
 * its depth-first count minus that of the subtree root's parent position, so the root is query 1.
 * The constructor walks the combined mapper tree once and fills arrays indexed by query number
 * minus one. These hold the mapper, the column that names a row's query, the last query number in
 * each subtree, and child result sets for sort groups. freeze turns each query's id and value
 * MapItems into arrays over one value array shared with the root. execute reads the first row.
 * enter(qdb) then decides for each requested query whether the current row belongs to it, fetching
 * its values, or moves to the next row and uses findBreakLevel to see how many of the previous ids
 * still match.
 */
package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public class LOJResultSet extends ResultSetOneJdbcStatement 
{
    /**
     * 1-based number of the query the current row was matched to; 0 means no query yet.
     */
    private int _currentQueryNr = 0;
    protected TreeResultSetImpl[] _resultSetArray;
    /**
     * Per query, the JDBC column that holds the query number of a row, or -1 when there is none.
     */
    protected int[] _levelPos;
    /**
     * Per query, its own number plus its descendant count, that is, the last query number in its
     * subtree. Query 2 with 3 descendants gets 5.
     */
    protected int[] _eliminationGuide;
    protected Mapper[] _mapperArr;
    /**
     * Ids read from the newest row, compared against the previous row's ids held in
     * _globalValueArray.
     */
    protected Object[] _currIds;
    /**
     * Highest query number whose ids are already in _currIds for the current row; fetchValues
     * copies those ids rather than reading the columns again.
     */
    private int _bufferedIds = 0;
    protected List _idValues;
    /**
     * Subtracting this from a depth-first count gives the query number. A root with count 7 gives
     * 6, so a node with count 9 is query 3.
     */
    private int _startQdb;
    

    
    public LOJResultSet(Qdb currQdb,
                        TreeResultSetImpl father,
                        CombinedMapper mapper,
                        JdbcStatement sqlResultSet) throws XQueryException
    {
        super(sqlResultSet, mapper, father);
        _startQdb = currQdb.getDepthFirstCount() - 1;
        initRsArray(currQdb, 0, _mapper);
    }
    
    /**
     * Recursive setup; level 0 sizes every array to the subtree's node count. A type 5 mapper
     * records itself and then continues, by falling through, with its second child mapper, which
     * must be type 6. In type 6, each child mapper is paired with a child Qdb. A sort group spans
     * several child Qdbs, so nrPartOfSortGroups shifts the index: a first sort group of 3 mappers
     * makes mapper 1 pair with child Qdb 3.
     */
    private void initRsArray(Qdb currQdb, int level, CombinedMapper mapper) throws XQueryException
    {
        if (level == 0)
        {
            _resultSetArray = new TreeResultSetImpl[currQdb.getNrOfDescendants() + 1];
            _countQdbArray = new int[currQdb.getNrOfDescendants() + 1];
            _mapperArr = new Mapper[currQdb.getNrOfDescendants() + 1];
            _levelPos = new int[currQdb.getNrOfDescendants() + 1];
            _eliminationGuide = new int[currQdb.getNrOfDescendants() + 1];
            
            int maxI = _levelPos.length;
            for (int i=0; 
                 i<maxI;
                 i++)
                _levelPos[i] = -1;
            assert _startQdb == currQdb.getDepthFirstCount() - 1;
        }
        switch(mapper.getType())
        {
            case 5:
                int thisQuery = currQdb.getDepthFirstCount() - 1 - _startQdb; 
                _mapperArr[thisQuery] = mapper;
                _countQdbArray[thisQuery] = currQdb.getDepthFirstCount() - 1;
                Mapper thisChildMapper = (Mapper)mapper.getMapperList().get(1);
                assert thisChildMapper.getType() == 6;
                mapper = (CombinedMapper)thisChildMapper;
                // fall through to handle the child mapper
            case 6:
                List childQdbList = currQdb.getChildren();
                List mapperList = mapper.getMapperList();
                thisQuery = currQdb.getDepthFirstCount() - 1 - _startQdb;
                _levelPos[thisQuery] = mapper.getPartAttributePos();
                // This query's number plus its descendant count.
                _eliminationGuide[thisQuery] = currQdb.getDepthFirstCount() - _startQdb + currQdb.getNrOfDescendants();
                int nrPartOfSortGroups = 0;
                for (int i=0,
                     maxI = mapperList.size();
                     i<maxI;
                     i++)
                {
                    Mapper thisMapper = (Mapper)mapperList.get(i);
                    Qdb currChildQdb = (Qdb)childQdbList.get(i + nrPartOfSortGroups);
                    int thisChildQuery = currChildQdb.getDepthFirstCount() - 1 - _startQdb; 
                    switch(thisMapper.getType())
                    {
                        case 1:
                            _eliminationGuide[thisChildQuery] = 
                                currChildQdb.getDepthFirstCount() - _startQdb + currChildQdb.getNrOfDescendants();
                            break;
                        case 3:
                            // A sort group gets its own result set that reads from the same JDBC
                            // statement.
                            _resultSetArray[thisChildQuery] = new SortGroupResultSet(
                                this, (CombinedMapper)thisMapper, _sqlResultSet, childQdbList, i + nrPartOfSortGroups);
                            nrPartOfSortGroups += ((CombinedMapper)thisMapper).getMapperList().size() - 1;
                            break;
                        case 5:
                            // A nested type 5 mapper is set up by recursion, which writes the same
                            // array slots for its own subtree.
                            initRsArray(currChildQdb, level + 1, (CombinedMapper)thisMapper);
                            break;
                        default:
                            assert false : "Cannot occur LOJResultSet ChildUnion has unexpected child-query: " + thisMapper.getType() + " " + thisMapper.getTypeName();
                    }
                    _mapperArr[thisChildQuery] = thisMapper;
                    _countQdbArray[thisChildQuery] = 
                        currChildQdb.getDepthFirstCount() - 1;
                }
                break;
            default:
                assert false :
                    "Cannot occur LOJResultSet.initRsArray with mapper : " + 
                    mapper.getType() + " " + mapper.getTypeName();
        }
    }
    
    /**
     * The root instance (null argument) sizes the shared value array from the mapper's value
     * positions. Nested instances reuse the root's array, so all of them write into the same
     * slots. _currIds has the same length, so one slot number indexes both arrays. Child sort
     * groups are frozen against the same root.
     */
    public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException
    {
        super.freeze(rootResultSet);
        if (rootResultSet == null)
        {
            rootResultSet = this;
            int maxValuePos = _mapper.prepareToFetchValuesAndIds(0);
            _globalValueArray = new Object[maxValuePos];
        }
        else
        {
            _globalValueArray = rootResultSet._globalValueArray; 
        }

        _currIds = new Object[_globalValueArray.length];

        createFetchValues();
        for (int i=0; i<_mapperArr.length; i++)
        {
            // createFetchValues builds lists, and fetchValues and findBreakLevel cast the entries
            // to MapItem[], so the conversion must happen here first.
            _fetchValues.set(i, MapItemListToArray((List)_fetchValues.get(i)));
            _idValues.set(i, MapItemListToArray((List)_idValues.get(i)));
        }

        for (int i=0; i<_resultSetArray.length; i++)
            if (_resultSetArray[i] != null)
                _resultSetArray[i].freeze(rootResultSet);

    }
    
    /**
     * Builds one list of id items and one of value items per query. Items without a slot are
     * skipped. For combined mappers only items whose first query is 1 are taken, and for plain
     * mappers all are taken. Each item is replaced by the matching item of the top mapper so that
     * its slot matches the shared array. A query with no mapper keeps empty lists.
     */
    protected void createFetchValues()
    {
        _fetchValues = CreateListOfLists(_mapperArr.length);
        _idValues = CreateListOfLists(_mapperArr.length);

        for (int i=0; i<_mapperArr.length; i++)
        {
            if (_mapperArr[i] != null)
            {
                List mapItemList = _mapperArr[i].getMapItemList();
                boolean addAll = !(_mapperArr[i] instanceof CombinedMapper);
                for (int j=0, maxJ=mapItemList.size(); j<maxJ; j++)
                {
                    MapItem mapItem = (MapItem)mapItemList.get(j);
                    if (mapItem.getValueArrPos() != -1 && 
                        (mapItem.getFirstQuery() == 1 || addAll))
                    {
                        if (mapItem.isIdColumn())
                        {
                            MapItem globalMapItem = _mapper.findMapItem(mapItem);
                            assert globalMapItem != null;
                            ((List)_idValues.get(i)).add(globalMapItem);
                        }
                        else if (mapItem.isValueColumn())
                        {
                            MapItem globalMapItem = _mapper.findMapItem(mapItem);
                            assert globalMapItem != null;
                            ((List)_fetchValues.get(i)).add(globalMapItem);
                        }
                    }
                }
            }
        }
    }

    protected void setIdList(MapItem[] list) throws XQueryException
    {
        assert false : "TODO : for now LOJResultSet cannot be child of MergeResultSetChild so no need for implementation";
    }

    protected Object[] getIdValues() throws XQueryException
    {
        assert false : "TODO : for now LOJResultSet cannot be child of MergeResultSetChild so no need for implementation";
        return null;
    }
    
    public boolean enter(int qdb, boolean wasActive) throws XQueryException 
    {
        // 5: no more rows
        if (_sqlResultSet._cursorState == 5)
            return false;

        boolean bNextRow = false;
        // qdb minus _startQdb is the requested query's index. If it lies beyond the current query,
        // the current row is kept; otherwise a new row is read. With _startQdb 6, qdb 8 asks for
        // query 3, so a current query of 2 keeps the row.
        if (qdb - _startQdb > _currentQueryNr - 1)
        {
            // A sort group under the current query gets the first chance to use the row.
            if (_currentQueryNr > 0 &&
                _resultSetArray[_currentQueryNr - 1] != null)
            {
                boolean next = 
                    _resultSetArray[_currentQueryNr - 1].enter(qdb, wasActive);
                if (next)
                    return true;
                else
                    bNextRow = false;
            }
            // 6: result set closed
            bNextRow = (_sqlResultSet._cursorState != 6); 
        }
        else
        {
            bNextRow = _sqlResultSet.next();
            if (!bNextRow)
                return false;
            // findBreakLevel reports the deepest query whose ids match the previous row. The row
            // is then treated as the current row.
            _currentQueryNr = 
                findBreakLevel(_currentQueryNr);
            _sqlResultSet._cursorState = 3;
        }

        if (bNextRow)
        {   
            // The root query takes every row and fetches query 1's ids and values.
            if (qdb - _startQdb == 0) 
            {
                _currentQueryNr = 1;
                fetchValues(_currentQueryNr);
                return true;
            }
            else if (_currentQueryNr == 0)
            {
                return false;
            }
            int nextQueryNr = _currentQueryNr;
            // The row names its own query in the level column. NULL means it names none, so the
            // row is left current and nothing is returned for the request.
            if (_levelPos[_currentQueryNr - 1] != -1)
            {
                Integer currentQueryNr = (_levelPos[_currentQueryNr - 1] == -1) ? 
                        null : _sqlResultSet.getIntAsInteger(_levelPos[_currentQueryNr - 1]) ;
            
                if (currentQueryNr == null)
                {
                    _sqlResultSet._cursorState = 3;
                    return false;
                }
                nextQueryNr = currentQueryNr.intValue() - _startQdb ;
            }
            // The row is used only if it belongs exactly to the requested query. A sort group
            // receives it marked as freshly fetched (state 4) and reads it itself.
            if (qdb - _startQdb == nextQueryNr - 1)
            {                
                _currentQueryNr = nextQueryNr;
                if (_resultSetArray[_currentQueryNr - 1] != null)
                {
                    _sqlResultSet._cursorState = 4;
                    return _resultSetArray[_currentQueryNr - 1].enter(qdb, false);
                }
                else
                {
                    fetchValues(_currentQueryNr);
                    return true;
                }
            }
            // Otherwise the row stays current for a later enter call with a matching query.
            _sqlResultSet._cursorState = 3;
            return false;
        }
        else
            return false;

    }

    private void fetchValues(int query) throws XQueryException 
    {
        // Ids of queries up to _bufferedIds were already read into _currIds by findBreakLevel, so
        // they are copied; reading the same columns twice would trip the read-counter assertions.
        // Value columns are always read from the row.
        if (query <= _bufferedIds)
            CopyValues((MapItem[])_idValues.get(query - 1), _currIds, _globalValueArray);
        else
            _sqlResultSet.fetchRow((MapItem[])_idValues.get(query - 1), _globalValueArray);
        _sqlResultSet.fetchRow((MapItem[])_fetchValues.get(query - 1), _globalValueArray);
    }

    // Finds the deepest query whose ids in the new row still match the previous values
    private int findBreakLevel(int prevQueryNr) throws XQueryException
    {
        // Query 1's ids are always read. If they differ from the previous row, or prevQueryNr is 0
        // because there is no previous row, the result is 0 with only query 1 buffered. Otherwise
        // the loop follows each query's level column, buffering ids, and stops at a NULL level, a
        // sort group or a mismatch. With prevQueryNr 3, a matching root, and a level pointing to
        // query 2 whose ids match and then to query 3 whose ids differ, the result is 2.
        ClearArray(_currIds);
        int matchingQuery = -1;
        _currentQueryNr = 1;
        MapItem[] idValues = (MapItem[])_idValues.get(_currentQueryNr - 1);
        _sqlResultSet.fetchRow(idValues, _currIds);
        if (!IdsMatch(idValues, _currIds, _globalValueArray) ||
            _currentQueryNr > prevQueryNr)
        {
            _bufferedIds = 1;
            return 0;
        }
        matchingQuery = _currentQueryNr;
        while (_levelPos[_currentQueryNr - 1] != -1)
        {
            Integer currentQueryNr = _sqlResultSet.getIntAsInteger(_levelPos[_currentQueryNr - 1]);
            if (currentQueryNr == null)
                break;
            _currentQueryNr = currentQueryNr.intValue() - _startQdb;
            if (_resultSetArray[_currentQueryNr - 1] != null)
                break;
            idValues = (MapItem[])_idValues.get(_currentQueryNr - 1);
            _bufferedIds = _currentQueryNr;
            _sqlResultSet.fetchRow(idValues, _currIds);
            // Queries without ids before prevQueryNr match when prevQueryNr lies within their subtree
            if (idValues.length == 0 && prevQueryNr != 0 && _currentQueryNr < prevQueryNr)
                if (_eliminationGuide[_currentQueryNr - 1] >= prevQueryNr)
                    matchingQuery = _currentQueryNr;
                else
                    break;
            else if (idValues.length > 0 && TreeResultSetImpl.IdsMatch(idValues, _currIds, _globalValueArray))
            {
                matchingQuery = _currentQueryNr;
            }
            else 
                break;
        }
        return matchingQuery;
    }
    
    public void closeCurrentResultSet() throws XQueryException
    {
        super.closeCurrentResultSet();
        // Clears the buffered ids so that nothing from the closed result set is compared with a
        // later row.
        ClearArray(_currIds);
    }
    
    /**
     * Reads the first row. findBreakLevel(0) returns 0 and buffers query 1's ids, so the first
     * enter for the root keeps this row and copies those ids. With no rows, next() sets state 5
     * and every enter returns false.
     */
    public void execute() throws XQueryException
    {
        super.execute();
        boolean bNext = _sqlResultSet.next(); 
        if (bNext)
            _currentQueryNr = findBreakLevel(0);
    }
}
