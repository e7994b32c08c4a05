package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * This class corresponds with a sort_group operation. A sort_group
 * in combination with an order by clause causes the SQLResultSet
 * to produce interleaved data. As a consequence,
 * the methods are somewhat different from those of MergeResultSet.
 *  
 */
public class SortGroupResultSet extends ResultSetOneJdbcStatement
{
    /**
     * One slot per mapper of the combined mapper. A slot stays null for type 1 children, whose
     * rows this set fetches itself in enter.
     */
    protected TreeResultSetImpl[] _resultSetArray = null;

    /**
     * Save the current query nr of the fetched SQL record.
     * This variable is set by the "enter" method.
     */
    private int _currentQueryNr = 0;

    /**
     * Create a SortGroup object that corresponds with a SORT_GROUP query
     * definition block (qdb). qdbList contains the qdb descriptors,
     * starting at position qdbPos, one for each mapper of the combined mapper.
     * 
     * @param sqlResultSet
     *            The input SQL ResultSet
     * @param qdbList
     *            Xquery query definition blocks List minimally contain qdb at
     *            qdbPos
     * @param qdbPos
     *            Starting position for qdbList
     * @throws XQueryException
     */
    public SortGroupResultSet(TreeResultSetImpl father, CombinedMapper mapper, JdbcStatement sqlResultSet, List qdbList, int qdbPos)
            throws XQueryException 
    {
        super(sqlResultSet, mapper, father);
        assert qdbList != null;

        initQdbArray(qdbList, qdbPos, mapper);
    }

    /**
     * Create the child result sets that correspond with the qdbList slice
     * 
     * @param qdbList
     *            List of Qdb's
     * @param qdbPos
     *            starting position inside compact mapping
     */
    private void initQdbArray(List qdbList, int qdbPos, CombinedMapper mapper) throws XQueryException 
    {
    	// Each mapper is paired with the qdb at qdbPos + i, so qdbList must hold at least qdbPos +
    	// mapper count entries.
    	List mapperList = mapper.getMapperList();
    	int nrOfQdbs = mapperList.size();
        _countQdbArray = new int[nrOfQdbs];
        _resultSetArray = new TreeResultSetImpl[nrOfQdbs];

        int maxI = nrOfQdbs;

        for (int i = 0; i < maxI; i++) {
            Mapper localMapper = (Mapper)mapperList.get(i);	
            int currQdbPos = qdbPos + i;
            
        	Qdb currQdb = (Qdb)qdbList.get(currQdbPos);
            // Type 1 leaves the slot null. Type 2 builds an SOUResultSet and type 5 an
            // LOJResultSet. Any other type also leaves the slot null when assertions are disabled.
            switch (localMapper.getType()) {
               case 1:
               {
                   _resultSetArray[i] = null;
                   break;
               }   
               case 2:
               {
                   _resultSetArray[i] = new SOUResultSet(this, (CombinedMapper)localMapper, _sqlResultSet, qdbList, currQdbPos);
                   break;
               }
               case 5:
               {
                  _resultSetArray[i] = new LOJResultSet(currQdb, this, (CombinedMapper) localMapper, _sqlResultSet);
                  break;
               }
               default:
               {
                   assert false : "Cannot occur Sortgroup has unexpected child-query: " + mapper.getType() + " " + mapper.getTypeName();
                   break;
               }
            }
            // wrap children that are executed as nested loop
            if(currQdb.isNestedLoop() && _resultSetArray[i] != null){
         	  // Only children that exist are wrapped; null slots stay null even for nested loop
         	  // qdbs.
         	  _resultSetArray[i] = new NestedLoopWrapper(_resultSetArray[i]);
            }
            // Subtract 1 from depth first count to correct for the depth of the
            // omitted sortgroup node
            _countQdbArray[i] = ((Qdb)qdbList.get(currQdbPos)).getDepthFirstCount() - 1;
        }

    }

    /**
     * Share the global value array of the root, freeze the children and
     * convert the fetch value lists to arrays.
     */
    public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException
    {
        super.freeze(rootResultSet);

        // A non-root shares the root's global value array. With a null root this set allocates its
        // own array and acts as root for its children.
        if (rootResultSet != null) {
            assert rootResultSet._globalValueArray != null;
            _globalValueArray = rootResultSet._globalValueArray;
        } else {
            int maxValuePos = _globalMapper.prepareToFetchValuesAndIds(0);
            _globalValueArray = new Object[maxValuePos];
            rootResultSet = this;
        }
            
        int maxI = _resultSetArray.length;
        for(int i=0; i<maxI; i++){
        	if(_resultSetArray[i] != null)
        		_resultSetArray[i].freeze(rootResultSet);
        }

        // fetchValues currently is a list of MapItems
        // convert to array
        createFetchValues();
        // Each list in _fetchValues is replaced by an array. enter casts the entries to MapItem[],
        // so freeze must run before enter.
        for (int i = 0; i < _mapper.getNrOfMergedQueries(); i++) {
            _fetchValues.set(i, MapItemListToArray((List) _fetchValues.get(i)));
        }

    }

    /**
     * This implementation expects to get SQL updated data sets in sequence
     */
    public boolean enter(int qdb, boolean wasActive) throws XQueryException
    {
       // Cursor state 1 must never be seen here.
       assert _sqlResultSet._cursorState != 1;
       // New sql record 
	    if(_sqlResultSet._cursorState == 3 || _sqlResultSet._cursorState == 2){
	         // The cursor advances only in state 3 or 2. State 3 is set below once a row has been
	         // consumed, so the next enter reads a fresh row.
	         boolean bNext = _sqlResultSet.next();
	         if(bNext && _idValues != null){
	         	_sqlResultSet.fetchRow(_idValues, _currKeys);
	    	 }
	    }	
		if (_sqlResultSet._cursorState == 4) {
			// The part attribute column gives the 1-based child number of the current row, used as
			// index _currentQueryNr - 1.
			_currentQueryNr = _sqlResultSet.getInt(_mapper.getPartAttributePos());
			// When id columns exist, the row is handled only if the father, a MergeResultSet,
			// reports this set as a synchronized child.
			if (_idValues == null || ((MergeResultSet) _father).isSynchronizedChild(this)){
				// The row belongs to qdb only if _countQdbArray[n-1] <= qdb < _countQdbArray[n],
				// and the last child has no upper bound. For example, with counts {2, 5} a row
				// with n = 1 accepts qdb 2 to 4 and rejects qdb 5.
				if(_countQdbArray[_currentQueryNr-1] > qdb ||
				   (_currentQueryNr != _countQdbArray.length && _countQdbArray[_currentQueryNr] <= qdb)){
					return false;				   	
				}
				
				if (_resultSetArray[_currentQueryNr - 1] != null) {
					// A child result set handles the row itself.
					return _resultSetArray[_currentQueryNr - 1].enter(qdb, wasActive);
				} else {
					// With no child the row is fetched directly into the global values and marked
					// consumed, so the next enter advances the cursor.
					_sqlResultSet._cursorState = 3;
					_sqlResultSet.fetchRow((MapItem[]) _fetchValues.get(_currentQueryNr - 1), _globalValueArray);
					return true;
				}
			}	
		}
		return false;
            
         }
    /**
     * Get position and type of a value referred to by XQuery Name
     * 
     * @param qname
     *            Logical name of value
     * 
     * @return Index array of the value
     * @throws XQueryException
     */
    public int[] getValuePos(String qname) throws XQueryException
	{
		int[] valuePos = null;
		valuePos = super.getValuePos(qname);

		if (valuePos != null) {
            return valuePos;
        }

        // search the nested loop children
        for (int i = 0; i < _resultSetArray.length && valuePos == null; i++) {
            // Positions known to this set win. Otherwise the first nested loop child that knows
            // the name is used, and null is returned if none does.
            if (_resultSetArray[i] != null && _resultSetArray[i] instanceof NestedLoopWrapper) {
                valuePos = ((NestedLoopWrapper) _resultSetArray[i]).getValuePos(qname);
            }
        }

        return valuePos;
    }

    /**
     * Reset current values and iterators
     */
    public void resetResultSet() throws XQueryException
    {
        super.resetResultSet();

        _currentQueryNr = 0;
        if (_resultSetArray != null) {
		    int maxI = _resultSetArray.length;
		    for (int i=0; i<maxI; i++){
			   if (_resultSetArray[i] != null) {
				 _resultSetArray[i].resetResultSet();;
			   }
		    }
        }
    }

    /**
     * Nicely displays the stack structure, which corresponds with the
     * Xquery query definition blocks for debugging purpose
     * 
     * 
     * @param strBuff
     *            The string buffer that acts as input and as output
     */
    public void toStringResultSetStructure(StringBuffer strBuff)
	{
		super.toStringResultSetStructure(strBuff);
			
		boolean loggedIds = false;
		strBuff.append(SqlConstants.EOL);
			strBuff.append("PartAttr:" + this._mapper.getPartAttributePos());
			if (_resultSetArray != null) {
				int maxI = _resultSetArray.length;
				for (int i = 0; i < maxI; i++) {
					// Children without their own result set are printed here from this set's fetch
					// values. The shared id values are printed once, before the first such child.
					if (_resultSetArray[i] == null) {
						if (!loggedIds) {
							loggedIds = true;
							this.printMapItems(strBuff, "idValues", _idValues);
						}
						String child = "SortGroup child " + ((Mapper) this._mapper.getMapperList()
								.get(i)).getQdbNr();
						this.printMapItems(strBuff, child
								+ " fetchValues", (MapItem[])_fetchValues.get(i));
					} else {
						strBuff.append(SqlConstants.EOL);
						_resultSetArray[i].toStringResultSetStructure(strBuff);
					}
				}
			}
		}

	
}
