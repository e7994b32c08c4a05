/*
 * Marks the end of a qdb section in the event chain and sends control back to a start event.
 * doRuntimeStuff returns the sort group's leading start when another qdb leads this qdb's group,
 * otherwise the paired start, so that start decides whether the section runs again. The pair must
 * be linked through SetCorrespondingQdbStartEventObject before doRuntimeStuff runs.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class QdbEndDummyEventObject extends EventObject {

	private QdbStartDummyEventObject _correspondingSEO=null;
	
	// index of the qdb this event belongs to
    private final int _qdbindex;

	public QdbEndDummyEventObject(int qdbindexparam){
		super(QDBEND_DUMMY_EVENT);
		_qdbindex=qdbindexparam;
	}
	
	public void SetCorrespondingQdbStartEventObject(QdbStartDummyEventObject e){
		_correspondingSEO=e;
	}
	
	public EventObject getNext() throws XQueryException {
		assert false;
		return null;
	}

	public int getQdbNr() {
		return _qdbindex;
	}
	
    public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException{
		// we go to the groupstart, if there is one.
		QdbStartDummyEventObject startSortGroup = _correspondingSEO.getSortGroupStart(eg);
		
		if (startSortGroup != null) return startSortGroup;
		else return _correspondingSEO;
	}
    
    public String toStringShort(){
    	return "QdbEnd for Qdb["+_qdbindex+"]";
	}
	
}
