package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.extractor.resultset.events.CharactersEventI2nObject;
import com.qualabex.xquery.extractor.resultset.events.EventObject;
import com.qualabex.xquery.extractor.resultset.events.NodeId;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.stream.AbstractXQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Stream reader that pulls its events from an EventChain.<br>
 */
public class EventGenerator extends AbstractXQueryStreamReader {

    //-------------------------------------------------- instance variables

    /** Chain of events to be pulled through; also gives the last event. */
    public final EventChain eventChain;

    /** Result set where _currentEvent is processed. */
    private final TreeResultSet _SQLResultSet;

    /** Execute counter given at construction. */
    public final int nrOfExcute;

    /** Single event reused to return concatenated i2n character events.<br>
     */
    public final CharactersEventI2nObject reusableI2nCharactersEvent;

    /**
     * Most recent event where different implementations of SAXSource and XQueryStreamReader
     * retrieve their information from.<br>
     */
    private EventObject _currentEvent = null;

    /**
     * Values of row that is/was currently processed.<br>
     */
    public Object[] _qdbValueArray;

    //-------------------------------------------------- constructors

    /**
     * Create a stream reader that is attached to the given EventChain.<br>
     *
     * @param eventChainParam Chain of events to be pulled through.
     * @param SQLResultSetParam Resultset where presently processed row is taken from.
     * @param executeCounter Execute counter.
     */
    public EventGenerator(EventChain eventChainParam, TreeResultSet SQLResultSetParam, int executeCounter) throws XQueryException {
        this._SQLResultSet = SQLResultSetParam;
        this.eventChain = eventChainParam;
        this.nrOfExcute = executeCounter;
        // The row value array is fetched only when the chain has variable positions. Otherwise
        // _qdbValueArray stays null.
        if (this.eventChain.maxVarPosition > -1) {
            this._qdbValueArray = SQLResultSetParam.getValueArray();
        }//closing if
        // Must run before the first event is pulled so that fetch types are already set.
        this.notifyFetchAsString(this.eventChain, this._SQLResultSet);

        this.reusableI2nCharactersEvent = new CharactersEventI2nObject();

        // Position at first event.
        this.positionOnFirstReturnableEvent();
    }//closing function


    /**
     * Notify TreeResultset that certain vars can be fetched as strings.<br>
     */
    private void notifyFetchAsString(EventChain ec, TreeResultSet rs) throws XQueryException {
        if (ec.stringOnlyVarList != null) {

            int alsize = ec.stringOnlyVarList.size();
            String varName;
            boolean success;
            for (int i = 0; i < alsize; i++) {
                varName = (String) ec.stringOnlyVarList.get(i);
                if (!ec.objectOnlyVarnameList.contains(varName)) {
                    // Requests fetch type 2 for each string-only variable not also listed as
                    // object-only. The result set is expected to accept every one of them.
                    success = rs.setFetchType(varName, 2);
                    assert success;
                }//closing if
            }// for i

            // Nulling both lists makes this a one-time step per chain, so later generators on the
            // same chain skip it.
            ec.stringOnlyVarList = null;
            ec.objectOnlyVarnameList = null;
        }//closing if
    }


    //-------------------------------------------------- public API

    /**
     *
     * @return Value at the given position of the current row.
     */
    public Object getFromSingleRowCache(int varPosition) {
        // Requires the value array fetched in the constructor and a position within it.
        return this._qdbValueArray[varPosition];
    }

    public TreeResultSet getTreeResultSet() {
        return this._SQLResultSet;
    }


    //-------------------------------------------------- private API

    /**
     * Point currentEvent at the root of the event chain.
     */
    private void positionOnFirstReturnableEvent() {
        // The root itself is never reported, because _next advances before reporting.
        this._currentEvent = this.eventChain.eventObjectChain;
    }


    //-------------------------------------------------- get next event

    /**
     * Position on the last event of the chain.<br>
     */
    @Override
    protected void _close() throws XQueryException {
        // Jumps to the chain's last event without running the events in between.
        this._currentEvent = this.eventChain.lastEvent;
    }

    /**
     * Advance to next event.<br>
     *
     * @return Type of next event to return.
     */
    @Override
    protected int _next() throws XQueryException {
        // Asserts. With assertions off, 0 is returned as the event type.
        if (this._currentEvent == null) {
            assert false;
            return 0;
        } //closing if

        // Advances first, so the event reported by the previous call is not returned again.
        this._currentEvent = this._currentEvent.getNext();
        EventObject retval = this._currentEvent;
        // doRuntimeStuff returns the next event to process, or null when the event just handled is
        // the one to report. The loop repeats until it gets null.
        while (this._currentEvent != null) {
            retval = this._currentEvent;

            this._currentEvent = this._currentEvent.doRuntimeStuff(this);

            if (this._currentEvent == null) {
                if (CharactersEventI2nObject.concatI2NEvent(retval)) {
                    // An i2n character event is merged into the reusable event only when that
                    // event is not already collecting. Collection continues with whatever event
                    // addEventData returns.
                    if (!this.reusableI2nCharactersEvent.isActiveI2N()) {
                        // Collect the i2n character data into the reusable event
                        this.reusableI2nCharactersEvent.setNodeId((NodeId) retval.getNodeId());
                        this._currentEvent = this.reusableI2nCharactersEvent.addEventData(retval, this);
                        retval = this.reusableI2nCharactersEvent;
                    }//closing if

                }//closing if
            } //closing second if

        } //closing while

        // The loop leaves _currentEvent null. Setting it to the reported event lets the getters
        // read it.
        this._currentEvent = retval;
        assert this._currentEvent != null;
        // Dummy events are internal markers and must never be reported.
        assert !this._currentEvent.isDummyEvent();
        this.eventType = this._currentEvent.getEventType();

        return this.eventType;
    }//closing nextEvent

    /**
     * Get number of attributes belonging to START_ELEMENT event.<br>
     *
     * @return Number of attributes belonging to START_ELEMENT event.
     */
    @Override
    public int getAttributeCount() { return this._currentEvent.getAttributeCount(); }

    /**
     * Get attribute namespace belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Attribute namespace belonging to START_ELEMENT event.
     */
    @Override
    public String getAttributeNamespace(int index) { return this._currentEvent.getAttributeNamespace(index); }

    /**
     * Get attribute local name belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Attribute local name belonging to START_ELEMENT event.
     */
    @Override
    public String getAttributeLocalName(int index) { return this._currentEvent.getAttributeLocalName(index); }

    /**
     * Get attribute prefix belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Attribute prefix belonging to START_ELEMENT event.
     */
    @Override
    public String getAttributePrefix(int index) { return this._currentEvent.getAttributePrefix(index); }

    /**
     * Get attribute value belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Attribute value belonging to START_ELEMENT event.
     */
    @Override
    public String getAttributeValue(int index) { return this._currentEvent.getAttributeValue(index); }

    /**
     * Get attribute atomic type belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Attribute atomic type belonging to START_ELEMENT event.
     */
    @Override
    public int getAttributeAtomicType(int index) { return this._currentEvent.getAttributeAtomicType(index); }

    /**
     * Get typed attribute object belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Typed attribute object belonging to START_ELEMENT event.
     */
    @Override
    public Object getAttributeObject(int index) { return this._currentEvent.getAttributeObject(index); }

    /**
     * Get attribute node id belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Attribute node id belonging to START_ELEMENT event.
     */
    @Override
    public Comparable getAttributeNodeId(int index) { return this._currentEvent.getAttributeNodeId(index); }


    /**
     * Get namespace count belonging to START_ELEMENT event.<br>
     *
     * @return Namespace count belonging to START_ELEMENT event.
     */
    @Override
    public int getNamespaceCount() { return this._currentEvent.getNamespaceCount(); }

    /**
     * Get namespace prefix belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Namespace prefix belonging to START_ELEMENT event.
     */
    @Override
    public String getNamespacePrefix(int index) { return this._currentEvent.getNamespacePrefix(index); }

    /**
     * Get namespace URI belonging to START_ELEMENT event.<br>
     *
     * @param index
     * @return Namespace URI belonging to START_ELEMENT event.
     */
    @Override
    public String getNamespaceURI(int index) { return this._currentEvent.getNamespaceURI(index); }

    //--------------------------------------------------

    /**
     * @return Atomic type of the current event's object.
     */
    @Override
    public int getObjectAtomicType() { return this._currentEvent.getObjectAtomicType(); }

    /**
     * @return Object of the current event.
     */
    @Override
    public Object getObject() { return this._currentEvent.getObject(); }

    /**
     * @return Text of the current event.
     */
    @Override
    public String getText() { return this._currentEvent.getText(); }

    /**
     * @return Characters of the current event.
     */
    @Override
    public CharSlice getCharactersArray() {
        // Like every getter here, this reads the event from the last _next. Before the first
        // _next, that event is the chain root.
        return this._currentEvent.getCharactersArray();
    }

    /**
     * @return Node id of the current event.
     */
    @Override
    public Comparable getNodeId() { return this._currentEvent.getNodeId(); }

    /**
     * @return Local name of the current event.
     */
    @Override
    public String getLocalName() { return this._currentEvent.getLocalName(); }

    /**
     * @return Namespace URI of the current event.
     */
    @Override
    public String getNamespaceURI() { return this._currentEvent.getNamespaceURI(); }

    /**
     * @return Prefix of the current event.
     */
    @Override
    public String getPrefix() { return this._currentEvent.getPrefix(); }

    /**
     * @return Processing instruction target of the current event.
     */
    @Override
    public String getPITarget() { return this._currentEvent.getPITarget(); }

    /**
     * @return Processing instruction data of the current event.
     */
    @Override
    public String getPIData() { return this._currentEvent.getPIData(); }

    //-------------------------------------------------- display

    @Override
    public String toString() {
        if (this._currentEvent != null) return this._currentEvent.toString();
        return super.toString();
    }

}//closing class
