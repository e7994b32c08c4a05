package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

// Result set over a sorted outer union: one JDBC statement delivers the rows of several
// merged child queries, the part attribute tells which child query a row belongs to.
public class SOUResultSet extends ResultSetOneJdbcStatement {

	// the child query of the current row
	private int _currentQueryNr = 0;

	// the child query of the row fetched ahead
	private int _nextQueryNr = 0;

	// per child query its own result set, or null when the rows are handled here
	private TreeResultSetImpl[] _resultSetArray = null;
	/**
	 * Holds a row fetched ahead, so its fake ids can be compared with the previous row still in
	 * the global array.
	 */
	private Object[] _prefetchValueArray = null;

	/**
	 * These shadow the base fields; setIdList and getIdValues assert they are never used here.
	 */
	protected MapItem[] _idValues;
	private Object[] _currKeys = null;

	// per child query the fake ids used to detect duplicate rows
	protected List _fakeIdList;

	public SOUResultSet(TreeResultSetImpl father, CombinedMapper mapper, JdbcStatement sqlResultSet, List qdbList, int qdbPos) throws XQueryException {
		super(sqlResultSet, mapper, father);

		assert (qdbList != null);

		initQdbArray(qdbList, qdbPos, 0);
	}

	/**
	 * Builds the child result sets and the qdb counts, recursing depth first over the qdb children.
	 * @param qdbList
	 * @param qdbListPos
	 * @param depthFirstCount 0 on the first call
	 * @return the next depth first count
	 * @throws XQueryException
	 */
	private int initQdbArray(List qdbList, int qdbListPos, int depthFirstCount) throws XQueryException {
		// one time initialize for all recursive call levels
		if (depthFirstCount == 0) {
			// One slot per child mapper. _countQdbArray has one extra slot that is never written,
			// so the last child query's qdb range has no upper bound.
			int nrOfQdbProcessed = _mapper.getMapperList().size();
			_resultSetArray = new TreeResultSetImpl[nrOfQdbProcessed];
			_countQdbArray = new int[nrOfQdbProcessed + 1];
		}
		// The first call handles only the entry at qdbListPos; recursive calls walk all children.
		// depthFirstCount indexes both arrays in depth-first order.
		int maxI = (depthFirstCount == 0)
			? qdbListPos + 1
			: qdbList.size();
		for (int i = qdbListPos; i < maxI; i++) {
			Qdb currQdb = (Qdb)qdbList.get(i);
			// Nested qdbs with partOfSortGroup() 2 are skipped; the top entry never is.
			if (depthFirstCount == 0 || currQdb.partOfSortGroup() != 2) {
				Mapper mapper = (Mapper)_mapper.getMapperList().get(depthFirstCount);
				int slot = depthFirstCount;

				// Minus one makes the slot the first qdb number the child query covers;
				// getFirstQdbNr reads slot 0.
				_countQdbArray[depthFirstCount] = currQdb.getDepthFirstCount() - 1;

				switch (mapper.getType()) {
					// Type 1 rows are handled by this result set (null slot), and its qdb children
					// are counted recursively. Type 3 gets its own SortGroupResultSet on the same
					// statement.
					case 1 :
						{
							List children = currQdb.getChildren();
							_resultSetArray[depthFirstCount] = null;
							depthFirstCount++;
							if (children != null && !children.isEmpty()) {
								depthFirstCount = initQdbArray(children, 0, depthFirstCount);
							}
							break;
						}
					case 3 :
						_resultSetArray[depthFirstCount] = new SortGroupResultSet(
								this, (CombinedMapper)mapper, _sqlResultSet, qdbList, i);
						depthFirstCount++;
						break;
					default :
						assert false : "Cannot occur SortedOuterUnion has unexpected child-query:" + mapper.getType();
						break;
				}
				if (currQdb.isNestedLoop() && _resultSetArray[slot] != null) {
					_resultSetArray[slot] = new NestedLoopWrapper(_resultSetArray[slot]);
				}
			}
		}
		return depthFirstCount;
	}

	@Override
	public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException {
		super.freeze(rootResultSet);
		// A nested result set shares the root's value array. The root sizes its own array from the
		// global mapper and passes itself to the child result sets.
		if (rootResultSet != null) {
			assert (rootResultSet._globalValueArray != null);
			_globalValueArray = rootResultSet._globalValueArray;
		} else {
			int maxValuePos = _globalMapper.prepareToFetchValuesAndFakeIds(0);
			_globalValueArray = new Object[maxValuePos];
			rootResultSet = this;
		}
		_prefetchValueArray = new Object[_globalValueArray.length];

		int maxI = _resultSetArray.length;
		for (int i = 0; i < maxI; i++) {
			if (_resultSetArray[i] != null)
				_resultSetArray[i].freeze(rootResultSet);
		}

		// Order matters: createFakeIds appends id columns to the fetch lists, so both must run
		// before the lists become arrays.
		createFetchValues();
		createFakeIds();

		// turn the per-query lists into arrays
		for (int i = 0; i < _mapper.getNrOfMergedQueries(); i++) {
			_fetchValues.set(i, MapItemListToArray((List)_fetchValues.get(i)));
		}

	}

	/**
	 * For each merged query handled here (null slot), collects the global id columns of queries
	 * numbered from 1, so getFirstQuery() - 1 is the list index. Ids that are not value columns
	 * are added to the fetch list so they are read for the comparison.
	 */
	protected void createFakeIds() {
		if (_mapper.hasFakeKeys()) {
			_fakeIdList = CreateListOfLists(_mapper.getNrOfMergedQueries());
			List mapItemList = _globalMapper.getMapItemList();
			assert (mapItemList != null);
			int maxI = mapItemList.size();
			for (int i = 0; i < maxI; i++) {
				MapItem globalMapItem = (MapItem)mapItemList.get(i);

				int pos = globalMapItem.getValueArrPos();
				if (pos != -1 && globalMapItem.getFirstQuery() > 0 && globalMapItem.isIdColumn()) {
					MapItem localMapItem = _mapper.findMapItem(globalMapItem);
					if (localMapItem != null
						&& localMapItem.getFirstQuery() != 0
						&& localMapItem.isIdColumn()
						&& _resultSetArray[localMapItem.getFirstQuery() - 1] == null) {
						((List)_fakeIdList.get(localMapItem.getFirstQuery() - 1)).add(globalMapItem);

						// ids that are not value columns must be fetched as well
						if (!globalMapItem.isValueColumn()) {
							((List)_fetchValues.get(localMapItem.getFirstQuery() - 1)).add(globalMapItem);
						}
					}
				}
			}
			for (int i = 0; i < _mapper.getNrOfMergedQueries(); i++) {
				_fakeIdList.set(i, MapItemListToArray((List)_fakeIdList.get(i)));
			}
		}
	}

	@Override
	protected void setIdList(MapItem[] list) throws XQueryException {
		assert (false);
		assert (list != null);
		_idValues = list;
		_currKeys = new Object[_globalValueArray.length];
	}

	@Override
	protected Object[] getIdValues() throws XQueryException {
		assert (false);
		assert (_idValues != null);
		return _currKeys;
	}

	@Override
	public void resetResultSet() throws XQueryException {
		super.resetResultSet();
		_currentQueryNr = 0;
		_nextQueryNr = 0;
		if (_resultSetArray != null) {
			int maxI = _resultSetArray.length;
			for (int i = 0; i < maxI; i++) {
				if (_resultSetArray[i] != null)
					_resultSetArray[i].resetResultSet();
			}
		}
	}

	@Override
	public boolean enter(int qdbNr, boolean wasActive) throws XQueryException {
		// One advance serves all child queries, since they share the cursor. The part attribute
		// tells which query the row belongs to.
		if (_sqlResultSet._cursorState == 3
			|| _sqlResultSet._cursorState == 2) {
			boolean bNext = _sqlResultSet.next(); // one time for all children to get next row
			if (bNext) {
				_nextQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
			}
		}
		if (_sqlResultSet._cursorState == 4) {
			_nextQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
			// the row belongs to a child query whose qdb range contains qdbNr
			if (_countQdbArray[_nextQueryNr - 1] <= qdbNr && (_countQdbArray.length - 1 == _nextQueryNr || _countQdbArray[_nextQueryNr] > qdbNr)) {
				_currentQueryNr = _nextQueryNr;
				assert (_currentQueryNr > 0);
				if (_resultSetArray != null && _resultSetArray[_currentQueryNr - 1] != null) {
					return _resultSetArray[_currentQueryNr - 1].enter(qdbNr, wasActive);
				}
				// Marks the row consumed, so the next enter advances.
				_sqlResultSet._cursorState = 3;

				// Fetching into the prefetch array leaves the previous row in the global array for
				// the fake-id comparison. The row is then copied over.
				if (wasActive && _fakeIdList != null) {
					// fetch ahead and compare the fake ids with the current values to detect duplicate rows
					_sqlResultSet.fetchRow(
						(MapItem[])_fetchValues.get(_currentQueryNr - 1),
						_prefetchValueArray);
					MapItem[] fakeKeyList = (MapItem[])_fakeIdList.get(_currentQueryNr - 1);
					if (fakeKeyList != null && fakeKeyList.length > 0 && IdsMatch(fakeKeyList, _prefetchValueArray, _globalValueArray)) {
						createDuplicateRowException((Mapper)_mapper.getMapperList().get(_currentQueryNr - 1));
					}
					CopyValues((MapItem[])_fetchValues.get(_currentQueryNr - 1), _prefetchValueArray, _globalValueArray);
				} else {
					_sqlResultSet.fetchRow(
						(MapItem[])_fetchValues.get(_currentQueryNr - 1),
						_globalValueArray);
				}
				return true;
			}
		}
		// A row outside qdbNr's range is left in place for a later enter.
		return false;
	}

	@Override
	public void execute() throws XQueryException {
		super.execute();
		// Reads the first row ahead, so the first enter knows its part number.
		boolean bNext = _sqlResultSet.next();
		if (bNext) {
			_nextQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
		}

	}

	@Override
	public void toStringResultSetStructure(StringBuffer strBuff) {
		super.toStringResultSetStructure(strBuff);
		strBuff.append(SqlConstants.EOL);
		strBuff.append("PartAttr:" + _mapper.getPartAttributePos());

		printMapItems(strBuff, "idValues", _idValues);

		if (_resultSetArray != null) {
			int maxI = _resultSetArray.length;
			for (int i = 0; i < maxI; i++) {
				if (_resultSetArray[i] == null) {
					String child = "SOU child " + ((Mapper)_mapper.getMapperList().get(i)).getQdbNr();
					printMapItems(strBuff, child + " fetchValues", (MapItem[])_fetchValues.get(i));
					if (_fakeIdList != null) {
						printMapItems(strBuff, child + " fakeIds (not fetched again, this array is used for comparing)",
							(MapItem[])_fakeIdList.get(i));
					}
				} else {
					strBuff.append(SqlConstants.EOL);
					_resultSetArray[i].toStringResultSetStructure(strBuff);
				}
			}
		}
	}
}
