/*
 * Records how one query node uses one table, as read, update, delete and insert bit flags,
 * together with the columns it reads or updates or a whole-row read lock. It then decides whether
 * an updating entry clashes with other entries on the same table. Callers build an entry with an
 * action, widen it with addAction and attach columns with addReadColumn, addUpdateColumn or
 * setLockedRow. hasConflict pairs an updating entry with every other entry on the identical
 * metadata object and applies the rules in hasConflictAction.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class TableInfo
	implements Cloneable
{
	/*
	* Bit positions
	* R == bit 0
	* U == bit 4
	* D == bit 8
	* I == bit 12
	*/
	static final int READ    = 0x0001; // Read
	/**
	 * Each flag has its own hex digit, so combinations are plain ORs: READ | UPDATE is 0x0011 and
	 * READ | DELETE is 0x0101.
	 */
	static final int UPDATE  = 0x0010; // Update
	static final int DELETE  = 0x0100; // Delete
	static final int INSERT  = 0x1000; // Insert
	
	/**
	 * Compared by reference in equals and in the conflict checks, so two entries concern the same
	 * table only when they hold the same metadata instance.
	 */
	private final TableCollectionMetaData _table; // N(ame)
	protected int _action; // A(ction)  
  
	protected Set _columnsReadLocked = null;
	protected boolean _lockedRow = false;

	/**
	 * Stays null until the first addUpdateColumn; it is matched against another entry's read
	 * columns when deciding update conflicts.
	 */
	protected Set _columnsUpdateLocked = null;
    
	//----------------------------------------------------------------------
	public TableInfo(TableCollectionMetaData table, int action) 
	{
		assert table != null;
		assert isValidAction(action);

		_table = table;
		_action = action;
	}

	//----------------------------------------------------------------------
	public TableInfo cloneTableInfo() throws XQueryException 
	{
		try {
			TableInfo clone = (TableInfo)this.clone();
			// The read-column set is copied only when no row lock is set; with a row lock the
			// clone and the original refer to the same set.
			if (_columnsReadLocked != null && _lockedRow == false) {
				clone._columnsReadLocked = new HashSet(_columnsReadLocked);
			}
			if (_columnsUpdateLocked != null) {
				clone._columnsUpdateLocked = 
				new HashSet(_columnsUpdateLocked);
			}
			return clone;
		} catch (CloneNotSupportedException cnse) {
			throw new XQueryException (
			"EX0006",
			ExtractorMessage.Messages,
			"clone of TableInfoNode failed",
			cnse);
		}  
	}

	//----------------------------------------------------------------------
	protected TableCollectionMetaData getTable()
	{
		return _table;
	}
  
	//----------------------------------------------------------------------
	public void addAction(int action)
	{
		assert isValidAction(action);
		// Bits accumulate. UPDATE then READ gives 0x0011, which passes the check; READ then INSERT
		// gives 0x1001, which isValidAction rejects.
		_action |= action;
		assert isValidAction(_action); //R U D I ok ? 
	}
  
	//----------------------------------------------------------------------
	public void addUpdateColumn(String col) 
	{
		// The action must already be exactly READ | UPDATE.
		assert _action == (UPDATE | READ); // only valid for read/update
		if (_columnsUpdateLocked == null)    
			 _columnsUpdateLocked = new HashSet(); 
		_columnsUpdateLocked.add(col);  
	}

	//----------------------------------------------------------------------
	public void addReadColumn(String col) 
	{
		assert _action == READ || _action == (UPDATE | READ); 
		if (_columnsReadLocked == null)   
			 _columnsReadLocked = new HashSet();  
		_columnsReadLocked.add(col);  
	}

	//----------------------------------------------------------------------
	protected void setLockedRow() 
	{
		assert _action == READ || _action == (UPDATE | READ);
		_lockedRow = true;  
	}

	//----------------------------------------------------------------------
	public static boolean hasConflict(Collection col1, Collection col2) throws XQueryException
	{
		// A null side means no conflict. Every entry of col1 must be an updating entry, because
		// the instance hasConflict asserts isUpdate.
		if (col1 == null || col2 == null)
			return false; 
  
		Iterator iter = col1.iterator();
		while (iter.hasNext()) {
			TableInfo tableInfo = (TableInfo)iter.next();
			if (tableInfo.hasConflict(col2, true) == true) 
				return true;  
		}
		return false;
	}

	//----------------------------------------------------------------------
	/**
	* Return true if this _action of _table conflicts with  
	* actions which are done by other nodes on the same table.
	*/
	public boolean hasConflict(Collection col, boolean updateTableCanBeRead) throws XQueryException
	{
		assert isUpdate();
		if (col != null) {
			Iterator iter = col.iterator();
			while (iter.hasNext()) {
				TableInfo tableInfo = (TableInfo)iter.next();
				
				// Only entries on the identical table object count, and an entry never conflicts
				// with itself.
				if (tableInfo._table == _table && this != tableInfo) {
					if (hasConflictAction(this, tableInfo, updateTableCanBeRead))
						return true;     
				}  
			}
		}
		return false;
	}

	//----------------------------------------------------------------------
	private static boolean hasConflictAction(TableInfo updateAction, 
	                                                 TableInfo tableInfo2,
	                                                 boolean updateTableCanBeRead)
	                                              throws XQueryException 
	{
		assert updateAction._table == tableInfo2._table;
		assert updateAction.isUpdate();
		// Conflicts arise only against an entry that reads; a non-reading entry, even a second
		// writer, never conflicts here.
		if ((tableInfo2._action & READ) == READ) { 
			if ((updateAction._action & INSERT) == INSERT) { 
				return true;  
			}
			if ((updateAction._action & DELETE) == DELETE) { 
				// A delete is tolerated only when reading is allowed and the reader's action also
				// has DELETE, that is READ | DELETE.
				if (updateTableCanBeRead != true || (tableInfo2._action & DELETE) != DELETE)
					return true;           
			}
			if ((updateAction._action & UPDATE) == UPDATE) { 
				// Example: update columns {a,b} against read columns {b,c} share b and conflict;
				// against {c} they do not, provided reading is allowed and no row lock is held. A
				// null set on either side counts as no overlap.
				if (updateTableCanBeRead != true || tableInfo2._lockedRow == true || 
					  containsOneOf(updateAction._columnsUpdateLocked, tableInfo2._columnsReadLocked)) {     
					return true;         
				}  
			}
		}
		return false;
	}

	//----------------------------------------------------------------------
	public boolean equals(Object object) 
	{
		// Only table identity and action bits are compared; column sets and the row lock are
		// ignored.
		if (object == null || object instanceof TableInfo == false)
			return false;
		TableInfo tableInfo2 = (TableInfo)object;
		if (tableInfo2._table != _table)
			return false;
		if (tableInfo2._action != _action)
			return false;
		return true;     
	}
  
	//----------------------------------------------------------------------
	public String toString() 
	{
		String retVal;
		// Example: table T with READ | UPDATE, read column a and update column b prints
		// T=R{a}U{b}. A row lock prints R{row} instead, and columns follow HashSet iteration
		// order.
		retVal = _table.getName();
		retVal += "=";
		if ((_action & READ) == READ) {
			retVal += "R"; 
			if (_lockedRow)
				retVal += "{row}";
			else if (_columnsReadLocked != null && _columnsReadLocked.isEmpty() == false) {
				retVal += "{";
				Iterator iter = _columnsReadLocked.iterator();
				while (iter.hasNext()) {
					retVal += iter.next();
					if (iter.hasNext())
						retVal += ",";  
				}
				retVal += "}"; 
			} 
		}
		if ((_action & UPDATE) == UPDATE) {
			retVal += "U"; 
			if (_columnsUpdateLocked != null && _columnsUpdateLocked.isEmpty() == false) {        
				retVal += "{";
				Iterator iter = _columnsUpdateLocked.iterator();
				while (iter.hasNext()) {
					retVal += iter.next();
					if (iter.hasNext()) 
						retVal += ",";  
				}
				retVal += "}";        
			}          
		}
		if ((_action & DELETE) == DELETE)
			retVal += "D"; 
		if ((_action & INSERT) == INSERT)
			retVal += "I";        
		return retVal;     
	}
  
	//----------------------------------------------------------------------
	private static boolean containsOneOf(Set set1,  Set set2) 
	{
		if (set1 == null || set2 == null) 
			return false;
  
		Iterator iter = set2.iterator();
		while (iter.hasNext()) {
			if (set1.contains(iter.next())) 
				return true;     
		}
		return false;     
	}

	//----------------------------------------------------------------------
	protected static TableInfo GetUpdateCollection(Collection col) 
	{
		Iterator iter;

		// Precondition: exactly one updating entry. The loop returns the first entry with an
		// update, delete or insert bit.
		assert ContainsOneUpdate(col);
		iter = col.iterator();
		while (iter.hasNext()) {
			TableInfo tableInfo = (TableInfo)iter.next();
			if (tableInfo.isUpdate()) 
			   return tableInfo;  
		}
		assert false;
		return null;
	}

	//----------------------------------------------------------------------
	private boolean isUpdate() 
	{
		// READ | DELETE also counts as updating because its DELETE bit is set.
		return (_action & (UPDATE | DELETE | INSERT)) != 0;  
	}

	//----------------------------------------------------------------------
	private static boolean ContainsOneUpdate(Collection col) 
	{
		// Returns false both when no updating entry exists and as soon as a second one is found.
		boolean foundOneUpdate = false;
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			TableInfo tableInfo = (TableInfo)iter.next();
			if (tableInfo.isUpdate()) { 
				if (foundOneUpdate) 
				  return false;
				foundOneUpdate = true;
			} 
		}
		return foundOneUpdate;
	}

	//----------------------------------------------------------------------
	private boolean isValidAction(int action) 
	{
		// Accepts each write flag alone, READ alone, READ | UPDATE and READ | DELETE; any other
		// mix, such as UPDATE | DELETE, fails.
		switch (action) {
			case TableInfo.UPDATE:
			case TableInfo.INSERT:
			case TableInfo.DELETE:
			case (READ | DELETE):          
			case TableInfo.READ:
			case (READ | UPDATE):
			  return true;
			default:
			  return false;   
		}  
  }
  
}
