package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Base of the event producers: a producer reports the one event given by its
 * {@link #getEventType} once per {@link #initialize}, and is then exhausted (next returns 0), so
 * that the reading goes on with {@link #nextEventProducer}. A producer that reports several
 * events overrides <code>next</code>.
 * <p>The accessors that no event of a producer supports fail an assertion and return
 * <i>null</i> or -1.
 */
abstract class AbstractEventProducer implements EventProducer {

	/** The producer whose events follow the events of this one; <i>null</i> ends the chain. */
	protected EventProducer nextEventProducer;

	/** Whether a non-empty default namespace is in scope, as given to {@link #initialize}. */
	protected boolean defaultNSDeclared;

	/**
	 * False when the events of this producer are read by another producer, which then needs the
	 * events one by one instead of a stream event (13).
	 */
	protected boolean streamEventAllowed = true;

	/** Set by producers with computed names or values, which {@link #doValidation} checks. */
	protected boolean validate = false;

	/** Set once the event of this producer has been reported since the last initialize. */
	private boolean eventReported = true;

	private XQueryStreamReader resumeStream;
	private boolean resumeStreamReturned = true;

	/**
	 * Checks the computed names and values of the event; called by initialize when
	 * {@link #validate} is set.
	 */
	protected abstract void doValidation () throws XQueryException;

	/**
	 * Prepares the producer to report its event again. Subclasses compute their values first and
	 * then call this method, so the validation sees the complete event.
	 */
	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		this.defaultNSDeclared = defaultNSDeclared;
		eventReported = false;
		resumeStreamReturned = resumeStream == null;
		if (validate) {
			doValidation ();
		}
	}

	/**
	 * Returns the event of this producer on the first call after initialize, and 0 afterwards; an
	 * event type of 0 means that the producer has nothing to report. A resume stream is reported
	 * once as 13 before the 0.
	 */
	public int next () throws XQueryException {
		if (! eventReported) {
			eventReported = true;
			int eventType = getEventType ();
			if (eventType != 0) {
				return eventType;
			}
		}
		if (! resumeStreamReturned) {
			resumeStreamReturned = true;
			return 13;
		}
		return 0;
	}

	/**
	 * A closed producer reports no more events until it is initialized again.
	 */
	public void close () throws XQueryException {
		eventReported = true;
		resumeStream = null;
		resumeStreamReturned = true;
	}

	public void setNextEventProducer (EventProducer nep) {
		this.nextEventProducer = nep;
	}

	public EventProducer nextEventProducer () throws XQueryException {
		return nextEventProducer;
	}

	/**
	 * A producer reads no events of the following producers unless it says so.
	 */
	public boolean lookedAhead () {
		return false;
	}

	/**
	 * The events of a producer are nodes; producers of atomic values override this method.
	 */
	public boolean lastWasAtomicValue () throws XQueryException {
		return false;
	}

	/**
	 * The default namespace state that the following producer starts with.
	 */
	public boolean isDefaultNSDeclared () throws XQueryException {
		return defaultNSDeclared;
	}

	public void setStreamEventAllowed (boolean allowed) {
		this.streamEventAllowed = allowed;
	}

	public XQueryStreamReader getStream () {
		return resumeStream;
	}

	public void setResumeStream (XQueryStreamReader resumeStream) {
		assert resumeStream != this;
		this.resumeStream = resumeStream;
		resumeStreamReturned = resumeStream == null;
	}

	/**
	 * Constructed attributes are untyped, so the typed value is the string value.
	 */
	public Object getAttributeObject (int index) {
		return getAttributeValue (index);
	}

	/**
	 * On an attribute event (10), the type of its attribute.
	 */
	public int getObjectAtomicType () {
		assert getEventType () == 10;
		return getAttributeAtomicType (0);
	}

	/**
	 * Constructed nodes have no identity.
	 */
	public Comparable getNodeId () {
		return null;
	}

	public Comparable getAttributeNodeId (int index) {
		return null;
	}

	public int getAttributeAtomicType (int index) {
		assert false;
		return -1;
	}

	public int getAttributeCount () {
		assert false;
		return -1;
	}

	public String getAttributeLocalName (int index) {
		assert false;
		return null;
	}

	public String getAttributeNamespace (int index) {
		assert false;
		return null;
	}

	public String getAttributePrefix (int index) {
		assert false;
		return null;
	}

	public String getAttributeValue (int index) {
		assert false;
		return null;
	}

	public String getLocalName () {
		assert false;
		return null;
	}

	public String getNamespaceURI () {
		assert false;
		return null;
	}

	public String getPrefix () {
		assert false;
		return null;
	}

	public int getNamespaceCount () {
		assert false;
		return -1;
	}

	public String getNamespacePrefix (int index) {
		assert false;
		return null;
	}

	public String getNamespaceURI (int index) {
		assert false;
		return null;
	}

	public String getText () {
		assert false;
		return null;
	}

	public CharSlice getCharactersArray () {
		assert false;
		return null;
	}

	public String getPITarget () {
		assert false;
		return null;
	}

	public String getPIData () {
		assert false;
		return null;
	}

	public Object getObject () {
		assert false;
		return null;
	}
}
