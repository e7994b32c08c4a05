/*
 * Marks the start of a qdb section and, each time control reaches it, decides whether to run the
 * section or skip past the paired end event. A main start asks the generator's tree result set to
 * enter the qdb. A duplicate start runs only after the main start has armed it through
 * setIsActive. Each start must be linked to its end through SetCorrespondingQdbEndEventObject
 * before doRuntimeStuff runs.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class QdbStartDummyEventObject extends EventObject{

	private QdbEndDummyEventObject _correspondingEEO=null;

	// index of the qdb this event belongs to
    private final int _qdbindex;

    private boolean _isActive=false;
	
    private boolean _hasDuplicateQdbStart=false;
    private boolean  _isDuplicateQdbStart=false;
    /**
     * Set by setIsActive and used up by a single doRuntimeStuff call, which lets the duplicate
     * start run its section once.
     */
    private boolean _duplicateStartCacheActive=false;

    private boolean _isInRuntimeComputedString=false;
    
	public QdbStartDummyEventObject(int qdbindexparam){	
		super(QDBSTART_DUMMY_EVENT);
		_qdbindex=qdbindexparam;
	}

	public void setHasDuplicateQdbStart(){
		_hasDuplicateQdbStart=true;
	}
	 
	public boolean hasDuplicateQdbStartInMainChain(){ 
		 return _hasDuplicateQdbStart;
	}
	 
	public void setDuplicateQdbStart() {
		_isDuplicateQdbStart=true;
	}

	public int getQdbNr() {
		return _qdbindex;
	}
	
	public void setIsActive() throws XQueryException {
		assert _isDuplicateQdbStart;
		
		_duplicateStartCacheActive=true;
	}

    public void setInRuntimeComputedString() {
    	_isInRuntimeComputedString=true;
    }

    public boolean isInRuntimeComputedString() {
    	return _isInRuntimeComputedString;
    }

	public void SetCorrespondingQdbEndEventObject(QdbEndDummyEventObject e){
		_correspondingEEO=e;
	}

	public EventObject getNext() throws XQueryException{
		return _next;
	}
	
	public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
		// A duplicate start that is already inside re-enters and throws STR0004 if the result set
		// still reports it active; it runs the section once for each arming and otherwise jumps
		// past its end.
		if (_isDuplicateQdbStart) {
			if (_isActive){
				_isActive = eg.getTreeResultSet().enter(_qdbindex, _isActive);
				
				if (_isActive) throw new XQueryException("STR0004",XQXMLMessage.Messages);
			}
			if (_duplicateStartCacheActive) {
				_isActive=true;
				_duplicateStartCacheActive=false;
				return _next;
			} else {
				return _correspondingEEO._next;
			}
		} 
		
		if (_isActive && _hasDuplicateQdbStart){
			// we are inside the qdb currently
			// so if it is not the toplevel qdb we continue inside the qdb
			// otherwise we exit.
			
			// Check whether an earlier qdb start exists
			EventObject ev=_previous;
			// An id counts as top-level when no start event appears anywhere before it in the
			// chain.
			boolean topQdb=true;
			while (ev!=null && topQdb) {
			  if (ev.getEventType()==QDBSTART_DUMMY_EVENT) {
				  topQdb=false;
			  }
			  ev=ev._previous;
			}
			
			_isActive=false;
			return topQdb ? (EventObject)null  : _correspondingEEO._next ;
		}

		// enter receives the current state and reports whether the section should run; while it is
		// active, the generator reads values from the result set's value array.
		_isActive = eg.getTreeResultSet().enter(_qdbindex, _isActive);
		
		if (_isActive) {
			eg._qdbValueArray=eg.getTreeResultSet().getValueArray(); 
			if (_hasDuplicateQdbStart) {
				// Arms the start stored for this qdb index; setIsActive asserts that the stored
				// start is the duplicate.
				eg.eventChain.qdbStartEventObjects[_qdbindex].setIsActive();
			}
			
			QdbStartDummyEventObject startSortGroup = getSortGroupStart(eg); 
			if (startSortGroup!=null) {
				startSortGroup._isActive=true;
			}
		}
		
		return _isActive ? _next : _correspondingEEO._next;
	}

	/**
	 * Returns the leading start of this qdb's sort group, looked up first among the main starts
	 * and then among the attribute-list starts. Returns null when there is no group (-1) or when
	 * this qdb leads it.
	 */
	protected QdbStartDummyEventObject getSortGroupStart(EventGenerator eg) {
		// if there is a sortgroup we have to start there
		
		if (eg.eventChain.sortGroupStart[_qdbindex] != -1) {
			int firstBrother=eg.eventChain.sortGroupStart[_qdbindex];
			if (firstBrother != _qdbindex) {
				QdbStartDummyEventObject startSortGroup = eg.eventChain.qdbStartEventObjects[firstBrother]; 
				
				if (startSortGroup==null) {
					startSortGroup = eg.eventChain.qdbStartEventObjectsInAttrList[firstBrother]; 
				}
				
				return startSortGroup;
			}			
		}
		return null;
	}
	
	public String toStringShort(){
		String retval = "QdbStart for Qdb["+_qdbindex+"]";
			if (_hasDuplicateQdbStart) retval+=" has duplicated qdbstart";
			if (_isDuplicateQdbStart) retval+=" is duplicated qdbstart";
		return retval;
	}
}
