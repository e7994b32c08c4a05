package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.algebra.CombinedMapper;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is the abstract super class of result sets that form
 * a tree of child result sets.
 * 
 *  
 */
public abstract class TreeOfTreeResultSets extends TreeResultSetImpl
{    
    /**
     * Set by addAllChildren while the root is frozen. toStringResultSetStructure reads it, so it
     * must not run before that.
     */
    protected TreeOfTreeResultSets _root = null;

    /**
     * A TreeOfTreeResultSets can have child objects.
     */
    protected List _children = null;
    /**
     * Reset to NO_ACTIVE_CHILD by resetResultSet and addAllChildren.
     */
    protected int _curChildIx = 0;
    protected static final int NO_ACTIVE_CHILD = -1;
    protected int _maxChildIx = 0;
    JdbcStatement _sqlResultSet = null;
    
    protected Mapper _localMapper;
    
    /**
     * Value columns for which to fetch values from the SQL result.
     */
    protected MapItem[] _fetchValues;
    
    protected MapItem[] _idValues;
    
    protected int _startQdb = 0;
    /**
     * Filled only on the root, as a depth-first pre-order list whose entry 0 is the root itself.
     * Entry i matches mapper i of the combined mapper and query number i + 1.
     */
    protected List _rootAllChildren = null;
    /**
     * _qdbStarts[i] is the first qdb number of _rootAllChildren entry i. enter relies on these
     * rising with i.
     */
    protected int[] _qdbStarts;

    /**
     * Creates a result set for one Xquery query definition block (qdb)
     * in a Xquery result document.
     * 
     * @param xLocalMapper The Mapper object, which is a part of a list of 
     * mapper objects forming the CombinedMapper.  
     * @param sqlResultSet The (cached) SQL ResultSet for the Xquery query
     * @param qdbCount The first query block number of this result set.
     *
     */
    public TreeOfTreeResultSets(Mapper xLocalMapper, JdbcStatement sqlResultSet, int qdbCount) throws XQueryException{
      // no father yet; it is set when this object is added as a child
      super(null);
      _startQdb = qdbCount;
	  _sqlResultSet = sqlResultSet;
      _localMapper = xLocalMapper;
      
      // At construction _rootAllChildren is still null, so only this object's own state is reset.
      this.resetResultSet();
    }    
    
    /**
     * Add a child result set to a 'father' set. 
     * @param child
     */
    public void addChild(TreeResultSet child){
	   if(_children == null){
		  _children = new ArrayList();
	   }
       // Only TreeOfTreeResultSets children get this object as father here.
       if(child instanceof TreeOfTreeResultSets){
         ((TreeOfTreeResultSets)child)._father = this;
       }
	   _children.add(child);
    }
 
    
	public void freeze(TreeResultSetImpl rootResultSet) throws XQueryException{
 	  super.freeze(rootResultSet);
	  // Only the root does the work below. Every other entry is frozen by the root's loop, which
	  // passes the root along.
	  if (isRoot()) {
        assert rootResultSet == null;
 		_rootAllChildren = new ArrayList();
 		List mapperList = new ArrayList();
 		addAllChildren(this, this, _rootAllChildren, mapperList);

 		// The following call adapts the index numbers in name array of
 		// TreeResultSetImpl.
        _mapper = new CombinedMapper(mapperList, 4);

 		int maxValuePos = _mapper.prepareToFetchValuesAndIds(0);
        _globalValueArray = new Object[maxValuePos];

 		int maxI = _rootAllChildren.size();
 		// Starting at 1 skips entry 0, which is this root. The root was already handled by the
 		// super call, and freezing it again would recurse.
 		for (int i = 1; i < maxI; i++) {
 			TreeResultSetImpl rs = (TreeResultSetImpl) _rootAllChildren.get(i);
 			rs.freeze(this);
 		}
        // Filled after the loop so every entry has been frozen before its first qdb number is
        // read.
        _qdbStarts = new int[_rootAllChildren.size()];
        int maxI1 = _rootAllChildren.size();
        for(int i=0; i<maxI1;i++) {
        	TreeResultSetImpl rs = (TreeResultSetImpl) _rootAllChildren.get(i);
        	_qdbStarts[i] = rs.getFirstQdbNr();
        }
 		// Needs both _mapper and _rootAllChildren, so it must come last.
 		createFetchValues();
 	  }
	}

    /**
    * Get Sql Jdbc type of a global variable 
    * 
    * @param xQName column name
    * @return Jdbc type
    * @throws XQueryException when name not found
    */
   public JdbcType getSqlType(String xQName) throws XQueryException {
      JdbcType retVal = null;
      if(isRoot()){
         MapItem mapItem;
         mapItem = _mapper.findXQName(xQName, 0);
         if(mapItem != null){
            int query = mapItem.getFirstQuery();
            // Query 1 is the root's own query; query q otherwise lives in _rootAllChildren entry q
            // - 1.
            if(query == 1){ // In my own query
               retVal = this.getSqlTypeInThis(xQName);
            } else { // In some other query
               TreeResultSetImpl rs = (TreeResultSetImpl) _rootAllChildren.get(query - 1);
               retVal = rs.getSqlType(xQName);
            }
         }
      } else { // Not in root in any case in my own query
         retVal = this.getSqlTypeInThis(xQName);
      }
	  return retVal;
   }
	
	/**
	 * Get SQL Jdbc type in this ResultSet
	 * 
	 * @param xQName Variable qName
	 * @return Sql jdbcType
	 */
	protected JdbcType getSqlTypeInThis(String xQName) throws XQueryException {
        assert _sqlResultSet._cursorState != 1;

        JdbcType jdbcType = getJdbcType(_localMapper, _sqlResultSet, xQName, 0);
		assert jdbcType != null;
		return jdbcType;
	}

	/**
     * Set the ids in _idValues 
     * 
     * @param list  An array of MapItems
     */
	protected final void setIdList(MapItem[] list) throws XQueryException {
		this._idValues = list;
	}

	/**
     * Get the ids from _idValues 
     * 
     * @return list  An array of MapItems
     */
	protected final MapItem[] getIdList() throws XQueryException {
		return this._idValues;
	}
    
    /**
     * @return true if this result set has no father
     */
    protected final boolean isRoot()
    {
       return _father == null;
    }

    /**
     * @return true if this result set has no children
     */
    protected final boolean isLeaf()
    {
       return _children == null;
    }    
       
    /**
     * Add currMergeRs and, recursively, all its children to mergeRsList
     * and their mappers to mapperList.
     * Also initialize the _root property
     */
	protected void addAllChildren(TreeOfTreeResultSets root, TreeOfTreeResultSets currMergeRs, List mergeRsList, List mapperList)
	{
      assert currMergeRs != null;
      assert currMergeRs._localMapper != null;
      mergeRsList.add(currMergeRs);
      mapperList.add(currMergeRs._localMapper);
      currMergeRs._root = root;
	  // Every collected node starts with no active child.
	  currMergeRs._curChildIx = NO_ACTIVE_CHILD;
      List children = currMergeRs._children;
	  // Counts direct children only, not the whole subtree.
	  currMergeRs._maxChildIx = children != null ? children.size() : 0;
      if(children != null) {
         int maxI = currMergeRs._maxChildIx;
	     for(int i = 0; i < maxI; i++){
	 	    TreeResultSet child = (TreeResultSet) children.get(i);
	 	    if(child instanceof TreeOfTreeResultSets){
	 	 	    addAllChildren(root, (TreeOfTreeResultSets) child, mergeRsList, mapperList);
	 	    } else if (child instanceof NestedLoopWrapper) {
             mergeRsList.add(child);
             assert ((NestedLoopWrapper)child).getMapper() != null;
	 	 	    mapperList.add(((NestedLoopWrapper)child).getMapper());
        } else {
           mergeRsList.add(child);
	 	    mapperList.add(((TreeResultSetImpl)child)._mapper);
        }
     }
    }
   }

    /**
     * Reset all children
     * 
     * @throws XQueryException
     */
	public void resetResultSet() throws XQueryException{
		if(isRoot() && _rootAllChildren != null){
		   int maxI = _rootAllChildren.size();
		   // Starting at 1 skips entry 0, this root, which would otherwise call back into this
		   // method without end.
		   for(int i = 1; i < maxI; i++){
		 	  ((TreeResultSet) _rootAllChildren.get(i)).resetResultSet();
		   }
		}
	    super.resetResultSet();
	    this._curChildIx = NO_ACTIVE_CHILD;
  }

    /**
     * Close the current SQL result; the root also closes those of all
     * its children and clears the global values.
     * 
     * @throws XQueryException
     */
	public void closeCurrentResultSet() throws XQueryException{
		if(isRoot() && _rootAllChildren != null){
		   int maxI = _rootAllChildren.size();
		   // Starts at 1 for the same reason as resetResultSet: entry 0 is this root.
		   for(int i = 1; i < maxI; i++){
			  ((TreeResultSet) _rootAllChildren.get(i)).closeCurrentResultSet();
		   }
		
		   // The shared global values are cleared only once, by the root.
		   ClearArray(_globalValueArray);
		}
		_sqlResultSet.closeResultSet();
  }
	
    /**
     * Create _fetchValues and _idValues for all children of a root mergeRs
     * 
     * Init is always executed on the root.
     */
	protected void createFetchValues() throws XQueryException
	{
        assert isRoot();
		int nrOfMergedQueries = _mapper.getNrOfMergedQueries();
		List mapperList = this._mapper.getMapperList();
        List fetchValues = new ArrayList();
        List idValues = new ArrayList();
        
        for(int i = 0; i < nrOfMergedQueries; i++){            
            // TreeOfTreeResultSets entries get their own id and value columns. Other entries get
            // only those global id columns whose first query number is at most i and that their
            // own mapper also contains.
            boolean childMergeRs = _rootAllChildren.get(i) instanceof TreeOfTreeResultSets;
            if(childMergeRs){
                Mapper currMapper = (Mapper) mapperList.get(i);
               List mapItemList = currMapper.getMapItemList();
               int maxJ = mapItemList.size(); 
               for(int j = 0; j < maxJ; j++){
                  MapItem localMapItem = (MapItem) mapItemList.get(j);
                  if(localMapItem.isIdColumn()){
                     idValues.add(localMapItem);
                  } else if(localMapItem.isValueColumn()) {
                     fetchValues.add(localMapItem);
                  }
               }
               TreeOfTreeResultSets currRs = (TreeOfTreeResultSets) _rootAllChildren.get(i);
               currRs._fetchValues = MapItemListToArray(fetchValues);
               // The array is built before clearing, so each entry gets only its own value
               // columns.
               fetchValues.clear();
            } else { // currMergeRs is not a combined RS so the id given is a normal id, allocate no fetchValues
               Mapper currMapper = (Mapper) mapperList.get(i);
               Mapper globalMapper = (Mapper) mapperList.get(0);
               List mapItemList = globalMapper.getMapItemList();
               int maxJ = mapItemList.size();
               for(int j = 0; j < maxJ; j++){
                  MapItem globalMapItem = (MapItem) mapItemList.get(j);
                  if(globalMapItem.isIdColumn() && globalMapItem.getFirstQuery() <= i){
                     MapItem currMapItem = currMapper.findMapItem(globalMapItem);
                     if(currMapItem != null){
                        idValues.add(currMapItem);
                     }
                  }
               }
            }
            ((TreeResultSetImpl)_rootAllChildren.get(i)).setIdList(MapItemListToArray(idValues));
            idValues.clear();
        }
    }
	
   /**
    * Returns the Query block number of which this Resultset is a part
    */
   public final int getFirstQdbNr()
   {
      return _startQdb;
   }

   /**
    * Enters the child result set that covers the given query block
    */
   public boolean enter(int qdb, boolean wasActive) throws XQueryException 
   {
       assert _rootAllChildren != null : "Asked to enter qdb " + qdb + " currentQdb " + _startQdb;
       // Index 0, the root, is never entered. Entry i is chosen when _qdbStarts[i] <= qdb <
       // _qdbStarts[i+1], and the last entry is open-ended. With starts {1, 3, 6}, qdb 4 enters
       // entry 1, qdb 7 enters entry 2, and qdb 2 matches nothing.
       for (int i = 1; i < _qdbStarts.length; i++) {
       	   if(_qdbStarts[i] <= qdb &&
    		  (i+1 == _qdbStarts.length ||
    		   _qdbStarts[i+1] > qdb)){
    		   TreeResultSet rs = (TreeResultSet) _rootAllChildren.get(i);
    		   return rs.enter(qdb, wasActive);
       	   }
       }
       // With assertions disabled an unmatched qdb just yields false.
       assert false : "Asked to enter qdb " + qdb + " currentQdb " + _startQdb;
       return false;
   }
   
	public void prepare() throws XQueryException {
		_sqlResultSet.prepare();
		// This object's own statement is prepared and reset before its direct children, each of
		// which handles its own subtree.
		resetResultSet();
		if (_children != null) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				TreeResultSet child = (TreeResultSet) iter.next();
				child.prepare();
			}
		}
	}
	
	public void execute() throws XQueryException {
		_sqlResultSet.execute();
		resetResultSet();
		if (_children != null) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				TreeResultSet child = (TreeResultSet) iter.next();
				// NestedLoopResultSet children are not executed here, though prepare, close and
				// setExternalVariable still reach them.
				if (!(child instanceof NestedLoopResultSet)) {
					child.execute();
				}
			}
		}
	}
	
	public void close() throws XQueryException {
		_sqlResultSet.close();
		if (_children != null) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				TreeResultSet child = (TreeResultSet) iter.next();
				child.close();
			}
		}
	}
	
	public void setExternalVariable(String name, Object value, int ix,
			boolean cache) throws XQueryException {
		// The variable is set on this statement and then passed down the whole subtree.
		_sqlResultSet.setVariable(name, ix, value, cache);
		if (_children != null) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				TreeResultSet child = (TreeResultSet) iter.next();
				child.setExternalVariable(name, value, ix, cache);
			}
		}
	}
	
	public void setCachedVariables() throws XQueryException {
		_sqlResultSet.setCachedVariables();
		if (_children != null) {
			Iterator iter = _children.iterator();
			while (iter.hasNext()) {
				// Every direct child must be a TreeResultSetImpl, or this cast fails.
				TreeResultSetImpl child = (TreeResultSetImpl) iter.next();
				child.setCachedVariables();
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
	public void toStringResultSetStructure(StringBuffer strBuff) {
		strBuff.append("=============================== QDB "
				+ this._localMapper.getQdbNr() + " " + this._root._mapper.getTypeName()
				+ " ===============================");
		printMapItems(strBuff, "idValues", _idValues);
			
		printMapItems(strBuff, "fetchValues", _fetchValues);
		if (_children != null) {
			int maxI = _children.size();
			for (int i = 0; i < maxI; i++) {
				strBuff.append(SqlConstants.EOL);
				((TreeResultSetImpl) _children.get(i)).toStringResultSetStructure(strBuff);
			}
		}
	}

}
