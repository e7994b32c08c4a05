package com.qualabex.xquery.stream;

import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Exposes the events of a StAX XMLStreamReader as an XQuery stream of events. The nodes read are
 * untyped: elements report XDT_UNTYPED (-2) and attributes XDT_UNTYPEDATOMIC (1).
 * <p>
 * The reader starts on the event the delegate is on when it is constructed. A subclass reads the
 * following events by overriding _next, which sets eventType and returns it.
 */
public class XMLStreamReaderToXQueryStreamReader implements XQueryStreamReader {

	/**
	 * Translates XMLStreamReader event types into XQueryStreamReader event types. Events without
	 * an XQuery counterpart map to Integer.MIN_VALUE and are skipped: DTD, namespace and notation
	 * or entity declarations, and white space the parser reports as ignorable (SPACE), which is
	 * also how it reports white space outside the document element.
	 */
	protected static final int[] XMLStreamToXQueryStreamEvent = new int[] {
			Integer.MIN_VALUE,
			1,                 // START_ELEMENT
			2,                 // END_ELEMENT
			3,                 // PROCESSING_INSTRUCTION
			4,                 // CHARACTERS
			5,                 // COMMENT
			Integer.MIN_VALUE, // SPACE
			7,                 // START_DOCUMENT
			8,                 // END_DOCUMENT
			4,                 // ENTITY_REFERENCE: its replacement text
			10,                // ATTRIBUTE
			Integer.MIN_VALUE, // DTD
			12,                // CDATA
			Integer.MIN_VALUE, // NAMESPACE
			Integer.MIN_VALUE, // NOTATION_DECLARATION
			Integer.MIN_VALUE  // ENTITY_DECLARATION
	};

	protected XMLStreamReader delegate;
	protected int eventType;

	/**
	 * Set when the first call of next reports the event the delegate was on at construction,
	 * without moving the delegate.
	 */
	private boolean nextAlreadyRead;

	private XQueryStreamReader resumeStream;
	private boolean resumeStreamReturned = true;

	/**
	 * The reader is on the delegate's current event, and next moves to the following one. A
	 * delegate on START_DOCUMENT thus reports 7 from getEventType and its document element from
	 * the first next.
	 */
	public XMLStreamReaderToXQueryStreamReader(XMLStreamReader delegate) {
		this(delegate, false);
	}

	/**
	 * @param nextAlreadyRead if true, the first call of next returns the delegate's current event
	 * instead of moving to the following one, so a consumer that starts with next sees it.
	 */
	public XMLStreamReaderToXQueryStreamReader(XMLStreamReader delegate, boolean nextAlreadyRead) {
		assert delegate != null;
		this.delegate = delegate;
		this.nextAlreadyRead = nextAlreadyRead;
		this.eventType = XMLStreamToXQueryStreamEvent[delegate.getEventType()];
	}

	public XMLStreamReader getDelegate() {
		return delegate;
	}

	/**
	 * Once 13 has handed over to the resume stream, this stream reports 0.
	 */
	public int next() throws XQueryException {
		if (nextAlreadyRead) {
			nextAlreadyRead = false;
		} else if (eventType == 13) {
			eventType = 0;
		} else {
			eventType = _next();
		}
		// End of this stream: hand over to the resume stream once
		if (eventType == 0 && resumeStream != null && !resumeStreamReturned) {
			eventType = 13;
			resumeStreamReturned = true;
		}
		return eventType;
	}

	/**
	 * Moves the delegate to its next event that has an XQuery counterpart. The stream ends after
	 * end document, or when the delegate has no more events.
	 */
	protected int _next() throws XQueryException {
		if (eventType == 0 || eventType == 8) {
			eventType = 0;
			return 0;
		}
		try {
			do {
				if (!delegate.hasNext()) {
					eventType = 0;
					return 0;
				}
				eventType = XMLStreamToXQueryStreamEvent[delegate.next()];
			} while (eventType == Integer.MIN_VALUE);
		} catch (XMLStreamException e) {
			throw new XQueryException(e);
		}
		return eventType;
	}

	public int getEventType() {
		return eventType;
	}

	/**
	 * Closes the delegate; a closed stream does not hand over to its resume stream.
	 */
	public void close() throws XQueryException {
		resumeStream = null;
		try {
			delegate.close();
		} catch (XMLStreamException e) {
			throw new XQueryException(e);
		}
	}

	public XQueryStreamReader getStream() {
		return resumeStream;
	}

	public void setResumeStream(XQueryStreamReader pResumeStream) {
		assert pResumeStream != this;
		resumeStream = pResumeStream;
		// A null resume stream counts as already returned, so the end is reported as 0.
		resumeStreamReturned = pResumeStream == null;
	}

	public String getLocalName() {
		assert eventType == 1 || eventType == 2;
		return delegate.getLocalName();
	}

	/**
	 * No namespace is reported as null rather than "".
	 */
	public String getNamespaceURI() {
		assert eventType == 1 || eventType == 2;
		return emptyToNull(delegate.getNamespaceURI());
	}

	/**
	 * No prefix is reported as null rather than "".
	 */
	public String getPrefix() {
		assert eventType == 1 || eventType == 2;
		return emptyToNull(delegate.getPrefix());
	}

	public int getAttributeCount() {
		assert eventType == 1 || eventType == 10;
		return delegate.getAttributeCount();
	}

	public String getAttributeLocalName(int index) {
		assert eventType == 1 || eventType == 10;
		return delegate.getAttributeLocalName(index);
	}

	public String getAttributeNamespace(int index) {
		assert eventType == 1 || eventType == 10;
		return emptyToNull(delegate.getAttributeNamespace(index));
	}

	public String getAttributePrefix(int index) {
		assert eventType == 1 || eventType == 10;
		return emptyToNull(delegate.getAttributePrefix(index));
	}

	public String getAttributeValue(int index) {
		assert eventType == 1 || eventType == 10;
		return delegate.getAttributeValue(index);
	}

	/**
	 * Attributes are untyped, so the typed value is the string value.
	 */
	public Object getAttributeObject(int index) {
		return getAttributeValue(index);
	}

	public int getAttributeAtomicType(int index) {
		assert eventType == 1 || eventType == 10;
		return 1;
	}

	/**
	 * Parsed nodes carry no identity.
	 */
	public Comparable getAttributeNodeId(int index) {
		return null;
	}

	public int getNamespaceCount() {
		assert eventType == 1 || eventType == 2;
		return delegate.getNamespaceCount();
	}

	/**
	 * The default namespace is reported with a null prefix.
	 */
	public String getNamespacePrefix(int index) {
		assert eventType == 1 || eventType == 2;
		return emptyToNull(delegate.getNamespacePrefix(index));
	}

	public String getNamespaceURI(int index) {
		assert eventType == 1 || eventType == 2;
		return delegate.getNamespaceURI(index);
	}

	public String getText() {
		assert eventType == 4 || eventType == 12 || eventType == 5;
		return delegate.getText();
	}

	/**
	 * The slice shares the delegate's buffer, so it is only valid until the next event.
	 */
	public CharSlice getCharactersArray() {
		assert eventType == 4 || eventType == 12;
		return new CharSlice(delegate.getTextCharacters(), delegate.getTextStart(), delegate.getTextLength());
	}

	public String getPITarget() {
		assert eventType == 3;
		return delegate.getPITarget();
	}

	/**
	 * A processing instruction without data reports "" rather than null.
	 */
	public String getPIData() {
		assert eventType == 3;
		String data = delegate.getPIData();
		return data == null ? "" : data;
	}

	/**
	 * A StAX reader delivers no atomic values (event 11), so there is no object to return.
	 */
	public Object getObject() {
		assert false;
		return null;
	}

	/**
	 * Nodes read from XML are untyped: XDT_UNTYPED for an element, XDT_UNTYPEDATOMIC for an
	 * attribute event.
	 */
	public int getObjectAtomicType() {
		assert eventType == 1 || eventType == 10;
		return eventType == 10 ? 1 : -2;
	}

	public Comparable getNodeId() {
		return null;
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}
}
