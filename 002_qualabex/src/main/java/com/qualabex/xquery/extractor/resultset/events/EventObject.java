/*
 * Represents one event in a doubly linked chain of events and is also an XQueryStreamReader. Each
 * object holds an event type, where negative constants mark internal events, plus the `_next` and
 * `_previous` links, an optional NodeId, a text node level and a concat mode with a top-level
 * flag. `setNext` keeps both links in step, and `doRuntimeStuff` refreshes the node id before the
 * event is read. Most reader accessors in this base class refuse the call. `toString` walks the
 * chain forward from this object.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

public class EventObject implements XQueryStreamReader {
    /**
     * Internal event codes are negative. `isDummyEvent` counts only IF, ENDIF, QDBSTART and QDBEND
     * as dummies, so HEADER_DUMMY_EVENT, RTCOMPUTEDSTRINGSEGMENT_VARNAME and XMLTYPE_DUMMY fail
     * that test.
     */
    public static final int HEADER_DUMMY_EVENT = -2;
    public static final int QDBSTART_DUMMY_EVENT = -3;
    public static final int QDBEND_DUMMY_EVENT = -4;
    public static final int RTCOMPUTEDSTRINGSEGMENT_VARNAME = -6;
    public static final int IF_DUMMY_EVENT = -8;
    public static final int ENDIF_DUMMY_EVENT = -9;
    /**
     * Dummy event to prevent unwrapping of xmltype.redocument arguments if their value is of simple type.
     */
    public static final int XMLTYPE_DUMMY = -10;
    /** The event type of this object. */
    protected int event = 0;

    /**
     * Defaults to 0, and `setTextNodeLevel` asserts that it is at most 1.
     */
    private int _textNodeLevel = 0;
    /**
	 * If true this eventobject is for an argument of i2node and can be deleted if other parameter has a document
	 * 
	 */
    public boolean isI2nArgument;
    /**
     * Reference to the next element in the chain.
     */
    protected EventObject _next = null;
    /**
     * Reference to the previous element in the chain.
     */
    protected EventObject _previous = null;
    /**
     * Last node id of this event / within this event if reconstruct clobs.
     */
    protected NodeId _nodeId;
    /**
     * Written only by `setconcatMode`, always together with `_isTopLevelValue`.
     */
    private int _concatMode;

	private boolean _isTopLevelValue;
    /**
     * A chain built with the no-argument constructor starts with a HEADER_DUMMY_EVENT, which
     * `toStringShort` prints as "HEADER".
     */
    public EventObject() {
        this(HEADER_DUMMY_EVENT);
    }

    public EventObject(int eventType) {
        event = eventType;
    }

    public final int getEventType() {
        return event;
    }

    public final boolean isDummyEvent() {
        // Switches on the stored type, so the result depends only on the code given at
        // construction.
        switch (getEventType()) {
        case IF_DUMMY_EVENT:
        case ENDIF_DUMMY_EVENT:
        case QDBSTART_DUMMY_EVENT:
        case QDBEND_DUMMY_EVENT:
            return true;
        }
        return false;
    }
    
    public void setTextNodeLevel(int textnodelevel){
        // The assert checks only the upper bound and only runs with assertions enabled, so
        // negative values are always accepted.
        assert(textnodelevel <= 1);
        _textNodeLevel = textnodelevel;
    }
    public int getTextNodeLevel(){
        return _textNodeLevel;
    }
    public final void close() {
        // The method is final, so no subclass changes it. With assertions enabled it throws
        // AssertionError, and otherwise it does nothing.
        assert (false);
    }

    public int next() {
        // Returns the current type without moving anywhere; the chain is walked through `getNext`
        // instead.
        assert (false);
        return event;
    }

    public EventObject getNext() throws XQueryException {
        // Returns the raw link, which is null at the end of the chain.
        return _next;
    }

    public EventObject getPrevious() {
        return _previous;
    }

    public void removeNext() {
        // Clears only the forward link. The former next event still has its `_previous` pointing
        // here.
        _next = null;
    }

    /**
     * Sets the next eventobject and its previous event.
     * 
     * @param nexteventParam
     *            the event to append after this one (may be null)
     * @return the given next event
     */
    public EventObject setNext(EventObject nexteventParam) {
        // The back link is set on the new event, but the old next event keeps its `_previous`.
        // Returning the argument lets calls chain, so `a.setNext(b).setNext(c)` builds a→b→c.
        _next = nexteventParam;
        if (nexteventParam != null)
            nexteventParam._previous = this;
        return nexteventParam;

    }

    public EventObject doRuntimeStuff(EventGenerator eg) throws XQueryException {
        // The NodeId returns its own replacement for this evaluation. The base event makes no new
        // event and always returns null.
        if (_nodeId != null)
            _nodeId = _nodeId.doRuntimeStuff(eg);
        return null;
    }

    public boolean isNull(EventGenerator eg) throws XQueryException {
        // Like the accessors below, this throws AssertionError when assertions are enabled and a
        // RuntimeException otherwise.
        assert (false);
        throw new RuntimeException("isNull not allowed on this event or object closed.");
    }

    public int getAttributeCount() {
        assert (false);
        throw new RuntimeException("getAttributeCount not allowed on this event or object closed.");
    }

    public String getAttributeNamespace(int index) {
        assert (false);
        throw new RuntimeException("getAttributeNamespace not allowed on this event or object closed.");
    }

    public String getAttributeLocalName(int index) {
        assert (false);
        throw new RuntimeException("getAttributeLocalName not allowed on this event or object closed.");
    }

    public String getAttributePrefix(int index) {
        assert (false);
        throw new RuntimeException("getAttributePrefix not allowed on this event or object closed.");
    }

    public String getAttributeValue(int index) {
        assert (false);
        throw new RuntimeException("getAttributeValue not allowed on this event or object closed.");
    }

    public int getAttributeAtomicType(int index) {
        assert (false);
        throw new RuntimeException("getAttributeAtomicType not allowed on this event or object closed.");
    }

    public Object getAttributeObject(int index) {
        assert (false);
        throw new RuntimeException("getAttributeObject not allowed on this event or object closed.");
    }

    public Comparable getAttributeNodeId(int index) {
        // Unlike the other attribute accessors, this one returns null instead of throwing.
        return null;
    }

    public int getNamespaceCount() {
        assert (false);
        throw new RuntimeException("getNamespaceCount not allowed on this event or object closed.");
    }

    public String getNamespacePrefix(int index) {
        assert (false);
        throw new RuntimeException("getNamespacePrefix not allowed on this event or object closed.");
    }

    public String getNamespaceURI(int index) {
        assert (false);
        throw new RuntimeException("getNamespaceURI not allowed on this event or object closed.");
    }

    public int getObjectAtomicType() {
        assert (false);
        throw new RuntimeException("getObjectAtomicType not allowed on this event or object closed.");
    }

    public Object getObject() {
        assert (false);
        throw new RuntimeException("getObject not allowed on this event or object closed.");
    }

    public String getText() {
        assert (false);
        throw new RuntimeException("getText not allowed on this event or object closed.");
    }

    public CharSlice getCharactersArray() {
        assert (false);
        throw new RuntimeException("getCharactersArray not allowed on this event or object closed.");
    }

    public String getLocalName() {
        assert (false);
        throw new RuntimeException("getLocalName not allowed on this event or object closed.");
    }

    public String getNamespaceURI() {
        assert (false);
        throw new RuntimeException("getNamespaceURI not allowed on this event or object closed.");
    }

    public String getPrefix() {
        assert (false);
        throw new RuntimeException("getPrefix not allowed on this event or object closed.");
    }

    public String getPITarget() {
        assert (false);
        throw new RuntimeException("getPITarget not allowed on this event or object closed.");
    }

    public String getPIData() {
        assert (false);
        throw new RuntimeException("getPIData not allowed on this event or object closed.");
    }

    public XQueryStreamReader getStream() {
        assert (false);
        throw new RuntimeException("getStream not allowed on this event or object closed.");
    }

    public void setResumeStream(XQueryStreamReader resumeStream) {
        assert (false);
        throw new RuntimeException("setResumeStream not allowed on this event or object closed.");
    }

    public final Comparable getNodeId() {
        // The NodeId is exposed only as a Comparable.
        return _nodeId;
    }

    /**
     * Helper to set the nodeid.
     * 
     * @param nodeId
     *            the nodeId to set.
     */
    public final void setNodeId(NodeId nodeId) {
        this._nodeId = nodeId;
    }

    public static String checkNotEmptyString(String string) {
        // Maps both null and "" to null, so "" gives null and "a" gives "a".
        return (string == null || string.length() <= 0) ? null : string;
    }

    public static String checkNotNullString(String string) {
        // Maps null to "". EventValueQName uses this so that QName is never built from null parts.
        return (string == null) ? "" : string;
    }

    public String toStringShort() {
        // Names only the codes 0, 7, 8 and HEADER; every other type prints as "EVENTOBJECT".
        switch (event) {
        case HEADER_DUMMY_EVENT:
            return "HEADER";
        case 0:
            return "NO_EVENT";
        case 7:
            return "START_DOCUMENT";
        case 8:
            return "END_DOCUMENT";
        }
        return "EVENTOBJECT";
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Starts at this event, so the text covers the rest of the chain rather than only this
        // object.
        EventObject eo = this;
        while (eo != null) {
            if (eo != this)
                buff.append("\n");
            buff.append(eo.toStringShort());
            if (eo._nodeId != null) {
                buff.append(" NodeId");
                buff.append(eo._nodeId.toStringShort());
            }
            // the chain ends at the first event of type 0
            if (eo.getEventType() == 0) {
                // A type-0 event must link to itself or to nothing, so stopping here avoids
                // looping forever on a self-link.
                assert ((eo._next == eo) || (eo._next == null));
                eo = null;
            } else {
                eo = eo._next;
            }
        }
        return buff.toString();
    }

	public int getconcatMode() {
		return _concatMode;
	}
	/**
	 * Both values are set together, so a caller cannot change the mode without also stating the
	 * top-level flag.
	 */
	public void setconcatMode(int newMode,boolean isTopLevelValue) {
		_concatMode=newMode;
		_isTopLevelValue = isTopLevelValue;
	}

	public boolean isTopLevelValue() {
		return _isTopLevelValue;
	}

}
