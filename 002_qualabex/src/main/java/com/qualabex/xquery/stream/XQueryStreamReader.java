package com.qualabex.xquery.stream;

import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.util.XQueryException;

/**
 * The engine's pull interface over a sequence of XQuery items: nodes are reported as events,
 * atomic values as single events with a typed object.
 * <p>
 * Event types returned by {@link #next()} and {@link #getEventType()}:
 * <ul>
 * <li>0 end of stream</li>
 * <li>1 start element (names, namespaces and attributes of the element)</li>
 * <li>2 end element</li>
 * <li>3 processing instruction</li>
 * <li>4 characters, read with getText</li>
 * <li>5 comment</li>
 * <li>7 start document</li>
 * <li>8 end document</li>
 * <li>10 attribute that is not part of an element, reported as attribute index 0</li>
 * <li>11 atomic value, read with getObject, getObjectAtomicType and getText</li>
 * <li>12 characters held in a character array, read with getCharactersArray or getText</li>
 * <li>13 the events go on in the stream returned by getStream</li>
 * </ul>
 * Atomic type codes are the type ids of com.qualabex.xml.schema.BuiltInType.
 */
public interface XQueryStreamReader {

	/**
	 * Depth change caused by each event type, indexed by event type: start element and start
	 * document open a level, end element and end document close one, every other event leaves
	 * the depth unchanged.
	 */
	int[] LevelModifier = {
			0,  // 0 end of stream
			1,  // 1 start element
			-1, // 2 end element
			0,  // 3 processing instruction
			0,  // 4 characters
			0,  // 5 comment
			0,  // 6 not used
			1,  // 7 start document
			-1, // 8 end document
			0,  // 9 not used
			0,  // 10 attribute
			0,  // 11 atomic value
			0,  // 12 characters array
			0   // 13 resume stream
	};

	/**
	 * Moves to the next event and returns its type; 0 once the stream is exhausted.
	 */
	int next() throws XQueryException;

	/**
	 * The type of the current event, as last returned by next.
	 */
	int getEventType();

	/**
	 * Releases the resources of this stream; no further events are read from it.
	 */
	void close() throws XQueryException;

	/**
	 * On event 13, the stream whose events follow.
	 */
	XQueryStreamReader getStream();

	/**
	 * The stream to continue with once this one is exhausted; this stream then reports 13 instead
	 * of 0 once. null means no stream to continue with.
	 */
	void setResumeStream(XQueryStreamReader resumeStream);

	/**
	 * Name of the current element (events 1 and 2).
	 */
	String getLocalName();

	/**
	 * Namespace URI of the current element; null for no namespace.
	 */
	String getNamespaceURI();

	/**
	 * Prefix of the current element; null for no prefix.
	 */
	String getPrefix();

	/**
	 * Number of attributes of the current start element, 1 on event 10.
	 */
	int getAttributeCount();

	String getAttributeLocalName(int index);

	String getAttributeNamespace(int index);

	String getAttributePrefix(int index);

	String getAttributeValue(int index);

	/**
	 * Typed value of an attribute, of the type given by getAttributeAtomicType.
	 */
	Object getAttributeObject(int index);

	int getAttributeAtomicType(int index);

	/**
	 * Identity of the attribute node; null when the stream keeps no node identity.
	 */
	Comparable getAttributeNodeId(int index);

	/**
	 * Number of namespace declarations of the current element.
	 */
	int getNamespaceCount();

	/**
	 * Prefix of a namespace declaration; null for the default namespace.
	 */
	String getNamespacePrefix(int index);

	String getNamespaceURI(int index);

	/**
	 * Text of a characters (4, 12), comment (5) or atomic value (11) event.
	 */
	String getText();

	/**
	 * Text of event 12.
	 */
	CharSlice getCharactersArray();

	String getPITarget();

	String getPIData();

	/**
	 * Value of an atomic value event (11).
	 */
	Object getObject();

	/**
	 * Type of the atomic value (event 11), or type annotation of the element (event 1).
	 */
	int getObjectAtomicType();

	/**
	 * Identity of the current node; null when the stream keeps no node identity.
	 */
	Comparable getNodeId();
}
