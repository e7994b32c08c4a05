package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * This interface extends the {@link XQueryStreamReader}.
 * The main difference is that all <u>xquery::stream::staxCompiler</u> (or users in general) 
 * should interract with an event producer without taken in account the {@link #lookedAhead}.
 */
public interface EventProducer extends XQueryStreamReader {
	/**
	 * Links producers into a chain; nextEventProducer continues the stream after this one.
	 */
	void setNextEventProducer (EventProducer nep);
	EventProducer nextEventProducer () throws XQueryException;
	/**
	 * True when the producer has already pulled events belonging to a following producer.
	 */
	boolean lookedAhead ();

	/**
	 * @param lastWasAtomicValue whether the previous event was an atomic value
	 * @param defaultNSDeclared whether a default namespace is currently declared
	 */
	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException;
	public boolean lastWasAtomicValue () throws XQueryException;

	public boolean isDefaultNSDeclared () throws XQueryException;

	/**
	 * EventProducer_StartElementAppendAttr passes false for producers whose events it reads
	 * itself.
	 */
	public void setStreamEventAllowed (boolean allowed);
}
