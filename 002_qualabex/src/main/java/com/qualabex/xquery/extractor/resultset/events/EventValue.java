package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

/**
 * An object which contains event values. 
 * 
 *
 */
public interface EventValue {
	/** Can be called by EventChain to erase all event values but strings since they are only used by xdb:selections. */
    public void setStringOnly(EventChain ec);
	/** Can be called by EventChain to finish the event chain with this object. */
    public void setObjectUsed(EventChain ec);
    /** Returns the object type of this object. Need not be static. */
    public int getObjectAtomicType() throws XQueryException;
    /** Notifies this object to compute the next event which is returned. May return null. */
    public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException;
	/** Returns a string representation of the given object, may call doRuntimeStuff. */ 
	public String computeString(EventGenerator eg) throws XQueryException;
    /** Returns the Object representation of the current results. Requires active setSelection or doRuntimeStuff. */
    public Object getObject();
	/** Returns a String string representation of the current results. Requires active setSelection or doRuntimeStuff. */
    public String getText();
	/** Returns true if the selected string is static, e.g. a string literal or an literal integer. */
    public boolean isStaticallyCalculated() throws XQueryException;
	/** Returns zero if this eventvalue returns an empty sequence, one if one value, and two if two or more values. */
	public int getTopLevelValues() throws XQueryException;
}
