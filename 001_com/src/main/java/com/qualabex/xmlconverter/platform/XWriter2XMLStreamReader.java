/*
 * Turns a push-style producer into a pull-style StAX reader. The producer calls the writer methods
 * here (startElement, attribute, characters, endElement and the rest), which build StAXEvent
 * objects and queue them in m_list. The reader methods hand those events out one at a time. When
 * the queue is empty, peek asks the IDispatchable given to the constructor for one more step, and
 * that step is what fills the queue again. One stack tracks open elements on the writing side so
 * END_ELEMENT events get their names, and another tracks them on the reading side so an
 * END_ELEMENT can answer namespace queries from its start tag. Errors recorded by cancel, or
 * queued as EXCEPTION events, are thrown from later reader calls.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.ICancellable;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.IFinishable;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;
import com.qualabex.xmlconverter.utilities.VectorStack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * The writer side appends to the tail of m_list and the reader side takes from its head; both
 * sides also read and update m_newest, and no locking guards any of these fields.
 */
public class XWriter2XMLStreamReader implements XMLStreamReader, XWriter,
		IConversionControllerNotifier, ICancellable, IFinishable {
	// Event type of a queued event that carries an exception.
	private static final int EXCEPTION = 1001;

	/**
	 * Source stepped once per pull(); a false result from its next() marks the end of input.
	 */
	private IDispatchable m_next;

	/**
	 * Fixed location with no system id and -1 for every position, so buildExceptionMessage never
	 * adds a location prefix.
	 */
	private Location m_location;

	/**
	 * Events written but not yet consumed; writer methods append at the tail, and peek reads and
	 * removes at the head.
	 */
	private LinkedList<StAXEvent> m_list;

	/**
	 * Most recently created event, whether or not it is still queued. attribute() adds to it,
	 * characters() extends it, and peek's pull loop checks its type. It is null only before the
	 * START_DOCUMENT event is made.
	 */
	private StAXEvent m_newest;

	/**
	 * Current reader event, the one every getter inspects; testEventType throws
	 * IllegalStateException while it is null.
	 */
	private StAXEvent m_event;

	/**
	 * Start element popped from m_readerStack when the current event became END_ELEMENT; namespace
	 * getters read it while positioned on that end tag.
	 */
	private StAXEvent m_startElement;

	/**
	 * Elements opened by startElement and not yet closed on the writing side; its depth is what
	 * size(), leave and pop work from.
	 */
	private VectorStack<StAXEvent> m_writerStack;

	/**
	 * Elements handed out as START_ELEMENT and not yet closed on the reading side; an empty stack
	 * drops the namespace binding out of scope.
	 */
	private VectorStack<StAXEvent> m_readerStack;

	/**
	 * URI of the single pair set by namespace(), "" when none; unprefixed element names take this
	 * namespace.
	 */
	private String m_namespace;

	/**
	 * Prefix of the single pair set by namespace(), "" when none.
	 */
	private String m_prefix;

	/**
	 * Resolves prefixes using only the pair set by namespace(), plus the fixed xml and xmlns
	 * bindings.
	 */
	private SimpleNamespaceContext m_context;

	/**
	 * Cleared by pull once the source reports no more events; after that, peek never asks the
	 * source again.
	 */
	private boolean m_more;

	/**
	 * Name table through which element, attribute and prefix names are interned; nametable() may
	 * replace it.
	 */
	private XNameTable m_nt;

	/**
	 * Error recorded by cancel; once it is set, peek, hasNext and the other reader methods that
	 * check it throw it on every call.
	 */
	private XMLStreamException m_exception;

	/**
	 * Set by finished() only while no error is recorded; after that, hasNext answers false on an
	 * empty queue and ignores pull failures.
	 */
	private boolean m_finished;

	/**
	 * Optional. When set, it is told of each failure caught in peek and of the end of conversion
	 * in close.
	 */
	private IConversionController m_controller;

	public void setConversionController(IConversionController controller) {
		m_controller = controller;
	}

	/**
	 * Ignored; getUserResult always gives null.
	 */
	public void setUserResult(Result userResult) {
	}

	public Result getUserResult() {
		return null;
	}

	/**
	 * Only the first cause is kept, and none is kept after finished(). The cause is wrapped once
	 * here, so later reader calls rethrow the same XMLStreamException object.
	 */
	public void cancel(Throwable t) {
		if (!m_finished && m_exception == null)
			m_exception = ConverterException.wrapAsXMLStreamException(t);
	}

	public void finished() {
		// A recorded error blocks this, so a cancelled conversion is never marked finished.
		if (m_exception == null)
			m_finished = true;
	}

	/**
	 * The source streams are closed only when a controller is set, and errors while closing them
	 * are ignored. A failure reported by the controller is rethrown after the streams are closed.
	 */
	public void close() throws XMLStreamException {
		// flush is empty here; conversionFinished runs before the streams are closed, so the
		// controller still sees them open.
		flush();
		if (m_controller != null) {
			try {
				m_controller.conversionFinished(this);
			} catch (IOException e) {
				throw ConverterException.wrapAsXMLStreamException(e);
			} finally {
				// The source comes from setAutoClose; its byte stream and its reader are each
				// closed if present.
				if (source != null) {
					if (source.getInputStream() != null) {
						try {
							source.getInputStream().close();
						} catch (IOException e) {
						}
					}
					if (source.getReader() != null) {
						try {
							source.getReader().close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Streams closed by close(); null when setAutoClose was never called.
	 */
	private StreamSource source;

	public void setAutoClose(StreamSource source) {
		this.source = source;
	}

	/**
	 * Sets up an empty queue, stacks and namespace state, then calls next() so the new reader
	 * already stands on START_DOCUMENT. At that point m_newest is null, so next() makes the event
	 * without asking the source.
	 */
	public XWriter2XMLStreamReader(IDispatchable runner, XNameTable nameTable)
			throws XMLStreamException {
		m_nt = nameTable;
		m_location = new StaxLocation(null, -1, -1, -1);
		m_writerStack = new VectorStack<StAXEvent>(10);
		m_readerStack = new VectorStack<StAXEvent>(10);
		m_context = new SimpleNamespaceContext();
		m_next = runner;
		m_namespace = "";
		m_prefix = "";
		m_more = true;
		m_list = new LinkedList<StAXEvent>();

		m_newest = null;
		// Without this, getEventType would throw from testEventType because m_event would still be
		// null.
		next();
	}

	/**
	 * Namespace context holding at most one prefix binding plus the fixed xml and xmlns ones. The
	 * binding is visible only while m_inNamespaceScope is true, which peek sets while an element
	 * is open on the reading side.
	 */
	private static class SimpleNamespaceContext implements NamespaceContext {
		protected String m_namespace;

		protected String m_prefix;

		protected boolean m_inNamespaceScope;

		SimpleNamespaceContext() {
			m_namespace = "";
			m_prefix = "";
			m_inNamespaceScope = false;
		}

		/* visible in the package for XWriter2XMLStreamReader only */
		void setInNamespaceScope(boolean value) {
			m_inNamespaceScope = value;
		}

		void setNamespace(String prefix, String namespace) {
			m_prefix = prefix;
			m_namespace = namespace;
		}

		/**
		 * If "p" is bound to "urn:x" and in scope, "p" gives "urn:x". Out of scope, or for any
		 * other unknown prefix, the result is "" rather than null. A bound prefix is checked
		 * first, so it can shadow xml or xmlns.
		 */
		public String getNamespaceURI(String prefix) {
			if (prefix == null)
				throw new IllegalArgumentException(Translate.format("io.stax!3"));

			if (m_inNamespaceScope && m_prefix.equals(prefix))
				return m_namespace;
			if (prefix.equals("xmlns"))
				return "http://www.w3.org/2000/xmlns/";
			if (prefix.equals("xml"))
				return "http://www.w3.org/XML/1998/namespace";

			return "";
		}

		/**
		 * Reverse of getNamespaceURI; an unknown URI gives null, not "".
		 */
		public String getPrefix(String namespaceURI) {
			if (namespaceURI == null)
				throw new IllegalArgumentException(Translate.format("io.stax!4"));

			if (m_inNamespaceScope && m_namespace.equals(namespaceURI))
				return m_prefix;
			if (namespaceURI.equals("http://www.w3.org/XML/1998/namespace"))
				return "xml";
			if (namespaceURI.equals("http://www.w3.org/2000/xmlns/"))
				return "xmlns";

			return null;

		}

		/**
		 * Yields the at most one prefix bound to the URI; a null or empty URI throws
		 * IllegalArgumentException.
		 */
		public Iterator getPrefixes(String namespaceURI) {
			if ((namespaceURI != null) && (namespaceURI.length() != 0)) {
				return new SimpleIterator(namespaceURI);
			}

			throw new IllegalArgumentException(Translate.format(
					"convImpl.getPrefixes"));
		}

		/**
		 * Reads the outer binding once, in its constructor, so a later namespace() call does not
		 * change an iterator already made.
		 */
		private class SimpleIterator implements Iterator<Object> {
			private String m_boundPrefix;

			public SimpleIterator(String uri) {

				if (m_inNamespaceScope && m_namespace.equals(uri)) {
					m_boundPrefix = m_prefix;
				} else {
					if (uri.equals("http://www.w3.org/2000/xmlns/"))
						m_boundPrefix = "xmlns";
					else if (uri.equals("http://www.w3.org/XML/1998/namespace"))
						m_boundPrefix = "xml";
				}
			}

			public boolean hasNext() {
				return m_boundPrefix != null;
			}

			/**
			 * Hands out the prefix once and then clears it, so hasNext turns false. A further call
			 * returns null rather than throwing NoSuchElementException.
			 */
			public Object next() {
				String temp = m_boundPrefix;
				m_boundPrefix = null;

				return temp;
			}

			/**
			 * There is nothing to remove; the call is ignored.
			 */
			public void remove() {
			}

		}
	}

	/**
	 * An ATTRIBUTE event counts as one attribute; a START_ELEMENT with no attribute map counts as
	 * zero.
	 */
	public int getAttributeCount() {
		testEventType(GET_ATTRIBUTE_COUNT_PARAMS);

		if (m_event.type() == XMLStreamConstants.ATTRIBUTE)
			return 1;

		if (m_event.attrs() == null)
			return 0;
		return m_event.attrs().size();
	}

	private static final int[] GET_ATTRIBUTE_COUNT_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.ATTRIBUTE };

	/**
	 * Index checking and the index-to-name mapping happen in getAttributeNameFromIndex. For
	 * example, "p:id" gives "id".
	 */
	public String getAttributeLocalName(int index) {
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon == -1)
			return name;

		return m_nt.internString(name.substring(colon + 1));
	}

	/**
	 * The prefix resolves through m_context, so only the single bound prefix, xml and xmlns give a
	 * URI; any other prefix gets "".
	 */
	public QName getAttributeName(int index) {
		testAttributeIndex(index);

		String prefix, uri, localname;
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon == -1) {
			uri = "";
			localname = name;
			prefix = "";
		} else {
			prefix = m_nt.internString(name.substring(0, colon));
			uri = m_context.getNamespaceURI(prefix);
			localname = m_nt.internString(name.substring(colon + 1));
		}

		return new QName(uri, localname, prefix);
	}

	public String getAttributeNamespace(int index) {
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon == -1)
			return "";

		// Uses the same resolution as getAttributeName, so an unknown prefix yields "".
		return m_context.getNamespaceURI(name.substring(0, colon));

	}

	public String getAttributePrefix(int index) {
		String name = getAttributeNameFromIndex(index);
		int colon = name.indexOf(':');
		if (colon == -1)
			return "";

		return m_nt.internString(name.substring(0, colon));
	}

	private String cdata = null;

	/**
	 * Every attribute reports CDATA; the interned string is made on the first call and cached in
	 * cdata.
	 */
	public String getAttributeType(int index) {
		testAttributeIndex(index);
		if (cdata == null)
			cdata = m_nt.internString("CDATA");
		return cdata;
	}

	/**
	 * The index is checked and mapped to a key in write order, and the value is then looked up by
	 * that key. An ATTRIBUTE event answers with its own value.
	 */
	public String getAttributeValue(int index) {
		String name = getAttributeNameFromIndex(index);

		if (m_event.type() == XMLStreamConstants.ATTRIBUTE) {
			return m_event.value();
		}

		return m_event.attrs().get(name);

	}

	/**
	 * Scans the attributes in write order and returns the value of the first whose name matches; a
	 * null namespaceURI matches any namespace.
	 */
	public String getAttributeValue(String namespaceURI, String localName) {
		testEventType(GET_ATTRIBUTE_VALUE_PARAMS);

		if (m_event.type() == XMLStreamConstants.ATTRIBUTE) {
			String name = m_event.name();
			if (nameMatches(name, localName, namespaceURI))
				return m_event.value();
			return null;
		}

		if (m_event.attrs() == null)
			return null;

		Iterator<?> keys = m_event.attrs().keySet().iterator();
		while (keys.hasNext()) {
			final String name = (String) keys.next();
			if (nameMatches(name, localName, namespaceURI))
				return m_event.attrs().get(name);
		}
		return null;
	}

	private static final int[] GET_ATTRIBUTE_VALUE_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.ATTRIBUTE };

	/**
	 * With no colon, indexOf gives -1 and substring(0) is the whole name. A null namespaceURI
	 * matches any namespace. An unprefixed name is in no namespace, as getAttributeNamespace
	 * reports.
	 */
	private boolean nameMatches(String name, String localName,
			String namespaceURI) {
		// For "p:id" with localName "id", colon is 1 and substring(2) is "id", so the local part
		// matches.
		int colon = name.indexOf(':');
		if (!localName.equals(name.substring(colon + 1)))
			return false;

		if (namespaceURI == null)
			return true;

		String uri;
		if (colon == -1) {
			uri = "";
		} else {
			uri = m_context.getNamespaceURI(name.substring(0, colon));
		}
		if (uri == null)
			uri = ""; // No namespace

		if (!uri.equals(namespaceURI))
			return false;

		return true;
	}

	public String getCharacterEncodingScheme() {
		return m_encoding;
	}

	/**
	 * The current event must be START_ELEMENT. Advances with next(), joining text events until the
	 * matching END_ELEMENT, on which the reader is left. Comments and PIs are skipped, and a
	 * nested start tag ends in IllegalStateException.
	 */
	public String getElementText() throws XMLStreamException {
		if (m_exception != null)
			throw m_exception;

		testEventType(GET_ELEMENT_TEXT_PARAMS1);

		StrBuilder content = new StrBuilder();
		while (true) {
			int eventType = next();
			switch (eventType) {
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
			case XMLStreamConstants.ENTITY_REFERENCE:
				// The types I expect to see.
				content.append(getText());
				break;
			case XMLStreamConstants.COMMENT:
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				// Ignore comments and processing instructions.
				break;
			case XMLStreamConstants.END_ELEMENT:
				return content.toString();
			// PARAMS2 lists only types already handled above, so testEventType always throws
			// IllegalStateException here, naming those types.
			default:
				// Anything else is unexpected; report the allowed event types.
				testEventType(GET_ELEMENT_TEXT_PARAMS2);
			}
		}
	}

	private static final int[] GET_ELEMENT_TEXT_PARAMS1 = { XMLStreamConstants.START_ELEMENT };

	private static final int[] GET_ELEMENT_TEXT_PARAMS2 = {
			XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA,
			XMLStreamConstants.SPACE, XMLStreamConstants.ENTITY_REFERENCE,
			XMLStreamConstants.PROCESSING_INSTRUCTION,
			XMLStreamConstants.COMMENT };

	/**
	 * Both this and getCharacterEncodingScheme give the charset passed to encoding(), null until
	 * it is called.
	 */
	public String getEncoding() {
		return m_encoding;
	}

	public int getEventType() {
		testEventType(null);
		return m_event.type();
	}

	/**
	 * For example, "p:item" gives "item"; an unprefixed name is returned as interned by
	 * startElement.
	 */
	public String getLocalName() {
		testEventType(GET_LOCAL_NAME_PARAMS);
		int colon = m_event.name().indexOf(':');
		if (colon > -1)
			return m_nt.internString(m_event.name().substring(colon + 1));
		return m_event.name();
	}

	private static final int[] GET_LOCAL_NAME_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT,
			XMLStreamConstants.ENTITY_REFERENCE };

	public Location getLocation() {
		return m_location;
	}

	/**
	 * Namespace and prefix come from the writer-wide pair set by namespace(), not from the
	 * element's own prefix; the local part has any prefix removed.
	 */
	public QName getName() {
		testEventType(GET_NAME_PARAMS);
		return new QName(m_namespace, getLocalName(), m_prefix);
	}

	private static final int[] GET_NAME_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT };

	public NamespaceContext getNamespaceContext() {
		return m_context;
	}

	/**
	 * On END_ELEMENT, the declarations belong to the matching start tag saved in m_startElement.
	 */
	public int getNamespaceCount() {
		testEventType(GET_NAMESPACE_COUNT_PARAMS);
		if (m_event.type() == XMLStreamConstants.NAMESPACE)
			return 1;

		if (m_event.type() == XMLStreamConstants.END_ELEMENT)
			return m_startElement.getNamespaceCount();

		return m_event.getNamespaceCount();
	}

	private static final int[] GET_NAMESPACE_COUNT_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT,
			XMLStreamConstants.NAMESPACE };

	/**
	 * testNamespaceIndex bounds only ATTRIBUTE events; for other events the index goes straight to
	 * the StAXEvent.
	 */
	public String getNamespacePrefix(int index) {
		testEventType(GET_NAMESPACE_PREFIX_PARAMS);
		testNamespaceIndex(index);

		if (m_event.type() == XMLStreamConstants.NAMESPACE)
			return m_event.name();

		if (m_event.type() == XMLStreamConstants.END_ELEMENT)
			return m_startElement.getNamespacePrefix(index);

		return m_event.getNamespacePrefix(index);
	}

	private static final int[] GET_NAMESPACE_PREFIX_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT,
			XMLStreamConstants.NAMESPACE };

	/**
	 * Unprefixed names take the writer-wide namespace, and prefixed ones resolve through
	 * m_context, with "" for unknown prefixes.
	 */
	public String getNamespaceURI() {
		testEventType(GET_NAMESPACE_URI_PARAMS);
		String name = m_event.name();
		int colon = name.indexOf(':');
		if (colon == -1)
			return m_namespace;
		return getNamespaceURI(name.substring(0, colon));
	}

	private static final int[] GET_NAMESPACE_URI_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT };

	public String getNamespaceURI(int index) {
		testEventType(GET_NAMESPACE_URI_PARAMS2);
		testNamespaceIndex(index);
		if (m_event.type() == XMLStreamConstants.NAMESPACE)
			return m_event.value();

		if (m_event.type() == XMLStreamConstants.END_ELEMENT)
			return m_startElement.getNamespaceURI(index);

		return m_event.getNamespaceURI(index);
	}

	private static final int[] GET_NAMESPACE_URI_PARAMS2 = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT,
			XMLStreamConstants.NAMESPACE };

	/**
	 * Delegates to the context, which throws IllegalArgumentException for a null prefix.
	 */
	public String getNamespaceURI(String prefix) {
		return m_context.getNamespaceURI(prefix);
	}

	public String getPIData() {
		testEventType(GET_PI_DATA_PARAMS);
		return m_event.value();
	}

	private static final int[] GET_PI_DATA_PARAMS = { XMLStreamConstants.PROCESSING_INSTRUCTION };

	public String getPITarget() {
		testEventType(GET_PI_TARGET_PARAMS);
		return m_event.name();
	}

	private static final int[] GET_PI_TARGET_PARAMS = { XMLStreamConstants.PROCESSING_INSTRUCTION };

	public String getPrefix() {
		testEventType(GET_PREFIX_PARAMS);
		String name = m_event.name();
		int colon = name.indexOf(':');
		if (colon == -1)
			return m_prefix;
		return m_nt.internString(name.substring(0, colon));
	}

	private static final int[] GET_PREFIX_PARAMS = {
			XMLStreamConstants.START_ELEMENT, XMLStreamConstants.END_ELEMENT };

	/**
	 * No properties are supported; every non-null name gives null.
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		if (name == null)
			throw throwIAE(Translate.format("io.stax!6"), null);

		return null;
	}

	/**
	 * A DTD event gives "", because dtd() stores no declarations.
	 */
	public String getText() {
		testEventType(GET_TEXT_PARAMS);
		return m_event.value();
	}

	private static final int[] GET_TEXT_PARAMS = { XMLStreamConstants.CHARACTERS,
			XMLStreamConstants.COMMENT, XMLStreamConstants.ENTITY_REFERENCE,
			XMLStreamConstants.CDATA, XMLStreamConstants.SPACE,
			XMLStreamConstants.DTD };

	/**
	 * A new array is built from the string on each call, so changing it does not affect the event.
	 */
	public char[] getTextCharacters() {
		testEventType(GET_TEXT_CHARACTERS_PARAMS);
		return m_event.value().toCharArray();
	}

	private static final int[] GET_TEXT_CHARACTERS_PARAMS = {
			XMLStreamConstants.CHARACTERS, XMLStreamConstants.COMMENT,
			XMLStreamConstants.ENTITY_REFERENCE, XMLStreamConstants.CDATA,
			XMLStreamConstants.SPACE, XMLStreamConstants.DTD };

	/**
	 * For example, text "hello" with sourceStart 2, length 10, a target of length 20 and
	 * targetStart 0 passes every check; sourceEnd 12 is cut to 5, so "llo" is copied and 3 is
	 * returned.
	 */
	public int getTextCharacters(int sourceStart, char[] target,
			int targetStart, int length) throws XMLStreamException {
		if (m_exception != null)
			throw m_exception;

		testEventType(GET_TEXT_CHARACTERS_PARAMS2);

		// sourceStart must lie inside the text, so empty text always throws here.
		if (sourceStart < 0 || sourceStart >= m_event.value().length()) {
			throw throwIOOBE(Translate.format("io.stax!7", Integer
					.toString(m_event.value().length()), Integer
					.toString(sourceStart)), null);
		}

		if (target == null) {
			throw throwNPE(Translate.format("io.stax!9"), null);
		}

		if (length < 0 || targetStart + length > target.length) {
			throw throwIOOBE(Translate.format("io.stax!8", Integer
					.toString(target.length - targetStart), Integer
					.toString(targetStart)), null);
		}

		if (targetStart < 0 || targetStart >= target.length) {
			throw throwIOOBE(Translate.format("io.stax!10", Integer
					.toString(target.length), Integer.toString(targetStart)),
					null);
		}

		// Copies fewer than length characters when the text runs out first; the count actually
		// copied is returned.
		int sourceEnd = sourceStart + length;
		if (sourceEnd > m_event.value().length()) {
			sourceEnd = m_event.value().length();
		}

		m_event.value().getChars(sourceStart, sourceEnd, target, targetStart);
		return sourceEnd - sourceStart;
	}

	private static final int[] GET_TEXT_CHARACTERS_PARAMS2 = {
			XMLStreamConstants.CHARACTERS, XMLStreamConstants.COMMENT,
			XMLStreamConstants.CDATA, XMLStreamConstants.SPACE };

	public int getTextLength() {
		testEventType(GET_TEXT_LENGTH_PARAMS);
		return m_event.value().length();
	}

	private static final int[] GET_TEXT_LENGTH_PARAMS = {
			XMLStreamConstants.CHARACTERS, XMLStreamConstants.COMMENT,
			XMLStreamConstants.CDATA, XMLStreamConstants.SPACE };

	/**
	 * Always 0, because getTextCharacters() returns a fresh array holding exactly the text.
	 */
	public int getTextStart() {
		testEventType(GET_TEXT_START_PARAMS);
		return 0;
	}

	private static final int[] GET_TEXT_START_PARAMS = {
			XMLStreamConstants.CHARACTERS, XMLStreamConstants.COMMENT,
			XMLStreamConstants.CDATA, XMLStreamConstants.SPACE };

	public String getVersion() {
		return m_version;
	}

	public boolean hasName() {
		testEventType(null);
		switch (m_event.type()) {
		case XMLStreamConstants.START_ELEMENT:
		case XMLStreamConstants.END_ELEMENT:
			return true;
		}
		return false;
	}

	/**
	 * The checks go in this order: the queued error, the not-yet-started reader, the end of the
	 * document, queued events, a finished conversion, an exhausted source. Only then does it pull
	 * more from the source.
	 */
	public boolean hasNext() throws XMLStreamException {
		if (m_exception != null)
			throw m_exception;

		if (m_newest == null) {
			// We haven't read the start_document yet, which means m_event is
			// null.
			// By the spec, hasNext returns true when the reader is in that state.
			return true;
		}

		if (m_event == null || m_event.type() == XMLStreamConstants.END_DOCUMENT) {
			// We're at the end of the document, by definition there can't be anything
			// else to read.
			return false;
		} else if (!m_list.isEmpty()) {
			// We still have stuff to read from the queue
			return true;
		} else if (m_finished) {
			// Nothing left in the queue, but if we have finished then by definition
			// there can't be anything left to read.
			return false;
		} else if (!m_more) {
			// The source has no more events to deliver.
			return false;
		} else {
			// Try to pull more events into the queue.
			// An exception from pulling is ignored once the conversion has finished.
			try {
				// peek(false) may run the source and fill the queue, but it does not move m_event
				// or the reader stack.
				peek(false);
			} catch (XMLStreamException ex) {
				if (!m_finished)
					throw ex;
			}

			return m_event.type() != XMLStreamConstants.END_DOCUMENT;
		}
	}

	public boolean hasText() {
		testEventType(null);
		switch (m_event.type()) {
		case XMLStreamConstants.CHARACTERS:
		case XMLStreamConstants.COMMENT:
		case XMLStreamConstants.SPACE:
		case XMLStreamConstants.ENTITY_REFERENCE:
		case XMLStreamConstants.DTD:
			return true;
		}
		return false;
	}

	/**
	 * Validates the index, then reports false for every attribute.
	 */
	public boolean isAttributeSpecified(int index) {
		testAttributeIndex(index);
		return false; // DTDs are not supported
	}

	public boolean isCharacters() {
		testEventType(null);
		return (m_event.type() == XMLStreamConstants.CHARACTERS);
	}

	public boolean isEndElement() {
		testEventType(null);
		return (m_event.type() == XMLStreamConstants.END_ELEMENT);
	}

	public boolean isStandalone() {
		return false;
	}

	public boolean isStartElement() {
		testEventType(null);
		return (m_event.type() == XMLStreamConstants.START_ELEMENT);
	}

	/**
	 * Whether the text is whitespace is worked out once per event and cached through space();
	 * CHARS_UNTESTED (0) means not yet computed.
	 */
	public boolean isWhiteSpace() {
		testEventType(IS_WHITE_SPACE_PARAMS);
		if (m_event.space() == 0) {
			m_event.testForWhitespace();
		}
		return m_event.space() == CHARS_WHITESPACE;
	}

	private static final int[] IS_WHITE_SPACE_PARAMS = { XMLStreamConstants.CHARACTERS,
			XMLStreamConstants.CDATA, XMLStreamConstants.SPACE };

	public int next() throws XMLStreamException {
		// Peek at the next thing from the queue, but move forward so that we
		// don't peek it again next time.

		return peek(true);
	}

	/**
	 * Central step for next() and hasNext(). With next false, the head event is only inspected;
	 * with next true, it becomes m_event and the reader stack and namespace scope are updated. The
	 * returned value is the head event's type.
	 */
	public int peek(boolean next) throws XMLStreamException {
		if (m_exception != null)
			throw m_exception;

		if (m_newest == null) {
			// We haven't read the start yet, so create a START_DOCUMENT event and
			// return it.
			m_newest = new StAXEvent(XMLStreamConstants.START_DOCUMENT);
			if (next)
				m_event = m_newest;
			return XMLStreamConstants.START_DOCUMENT;
		}

		if (next) {
			// Scope is dropped once every element read so far is closed; a START_ELEMENT taken
			// below turns it back on.
			if (m_readerStack.size() == 0)
				m_context.setInNamespaceScope(false);
		}

		// Take the next item from the queue if there is one; it is only
		// removed when moving forward.
		if (!m_list.isEmpty()) {
			// A queued head event is complete, because the pull loop stops only after some later,
			// non-text, non-start event has been written behind it or END_DOCUMENT was queued.
			StAXEvent event = m_list.get(0);
			if (next) {
				m_event = event;
				m_list.remove(0);

				if (event.type() == XMLStreamConstants.START_ELEMENT) {
					m_readerStack.push(event);
					m_context.setInNamespaceScope(true);
				} else if (event.type() == XMLStreamConstants.END_ELEMENT)
					m_startElement = m_readerStack.pop();
			}
			// We're only just hearing about an error, so its time to throw it.

			if (event.type() == EXCEPTION)
				throw ConverterException.wrapAsXMLStreamException(event.exception());

			return event.type();
		}

		// The queue is empty and the source has no more events.
		if (!m_more) {
			if (next)
				m_event = null;
			m_more = false;
			throw throwNSEE(Translate.format("io.stax!11"), null);
		}

		// Nothing useful on the queue, so let the source write further events
		// until the newest queued event is complete.
		try {
			// Keeps stepping the source while the queue is empty or the newest event is CHARACTERS
			// or START_ELEMENT. Such an event may still get more text or attributes, so handing it
			// out early could lose them.
			while (pull()) {
				if (!needNonCharacter() && !needAllAttributes())
					break;
			}

			// The queue is non-empty here: either the loop broke with events queued, or pull
			// reached the end and queued END_DOCUMENT.
			StAXEvent event = m_list.get(0);
			if (next) {
				m_event = event;
				m_list.remove(0);

				if (event.type() == XMLStreamConstants.START_ELEMENT) {
					m_readerStack.push(event);
					m_context.setInNamespaceScope(true);
				} else if (event.type() == XMLStreamConstants.END_ELEMENT)
					m_startElement = m_readerStack.pop();
			}

			// We're only just hearing about an error, so its time to throw it.
			if (event.type() == EXCEPTION)
				throw ConverterException.wrapAsXMLStreamException(event.exception());

			return event.type();
		} catch (Exception e) {
			// Every failure here, including a queued EXCEPTION event, is first reported to the
			// controller, if one is set, and then rethrown wrapped.
			if (m_controller != null)
				m_controller.conversionException(this, e);
			throw ConverterException.wrapAsXMLStreamException(e);
		}
	}

	// Called by peek() to let the source write its next events, which are
	// posted in order to the end of the list of StAX events.
	// Returns false if there are no more events to process.
	// Throws an error if an error occurs.

	private boolean pull() throws XMLStreamException {
		// If we've recorded that we aren't interested in any more events, then
		// it doesn't matter if there are more or not.
		if (!m_more)
			return false;

		boolean eof = false;
		try {
			eof = !m_next.next();

			// Once the source reports its end, END_DOCUMENT becomes the newest event and m_more is
			// cleared, so every later pull returns false at once.
			if (eof) {
				m_newest = new StAXEvent(XMLStreamConstants.END_DOCUMENT);
				m_list.add(m_newest); // Always successful.
				m_more = false;
			}

		} catch (Exception e) {
			// Any failure from the source, checked or runtime, leaves here as an
			// XMLStreamException.
			throw ConverterException.wrapAsXMLStreamException(e);
		}
		return !eof;
	}

	// True while the queue is empty or the newest event may still receive
	// more characters.

	private boolean needNonCharacter() {
		// Together with needAllAttributes this is the loop condition in peek; either returning
		// true keeps the source running.
		if (m_list.isEmpty())
			return true;
		if (m_newest.type() != XMLStreamConstants.CHARACTERS)
			return false;

		return true;
	}

	private boolean needAllAttributes() {
		if (m_list.isEmpty())
			return true;

		if (m_newest.type() != XMLStreamConstants.START_ELEMENT)
			return false;

		return true;
	}

	/**
	 * Skips PIs, comments, SPACE and whitespace-only text until a start or end tag. Any other
	 * event throws IllegalStateException from testEventType, so the continue after that call is
	 * never reached.
	 */
	public int nextTag() throws XMLStreamException {
		if (m_exception != null)
			throw m_exception;

		for (;;)
		{
			int eventType = this.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
			case XMLStreamConstants.END_ELEMENT:
				return eventType;
			case XMLStreamConstants.PROCESSING_INSTRUCTION:
			case XMLStreamConstants.COMMENT:
			case XMLStreamConstants.SPACE:
				// ignore whitespace/ignorable events
				continue;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
				if (isWhiteSpace()) {
					continue; // skip whitespace (just like SPACE)
				}
				testEventType(NEXT_TAG_PARAMS);
				continue;
			default:
				testEventType(NEXT_TAG_PARAMS);
				continue;
			}
		}
	}

	private static final int[] NEXT_TAG_PARAMS = { XMLStreamConstants.START_ELEMENT,
			XMLStreamConstants.END_ELEMENT };

	public void require(int type, String namespaceURI, String localName)
			throws XMLStreamException {
		if (m_exception != null)
			throw m_exception;

		// The one-slot array is reused on every call to carry the single expected type into
		// testEventType.
		m_require[0] = type;
		testEventType(m_require);
		// getNamespaceURI and getLocalName check for START_ELEMENT or END_ELEMENT themselves, so a
		// non-null name on any other event type throws IllegalStateException.
		if (namespaceURI != null && !namespaceURI.equals(getNamespaceURI())) {
			throw throwXMLSE(Translate.format("io.stax!12", namespaceURI,
					getNamespaceURI()), null);

		}
		if (localName != null && !localName.equals(getLocalName())) {
			throw throwXMLSE(Translate.format("io.stax!13", localName,
					getLocalName()), null);

		}
	}

	private int[] m_require = new int[1];

	public boolean standaloneSet() {
		return false;
	}

	// The first element declares the namespace set through namespace().
	private boolean firstElement = true;

	// implements XWriter interface ...

	public void attribute(String name, String value) throws SAXException {
		/**
		 * split into (new) namespace definitions and other attributes
		 */
		String prefix = null;
		// Attributes may only follow startElement directly, while its START_ELEMENT is still the
		// newest event; after text or a comment, this throws SAXException.
		if (m_newest == null || m_newest.type() != XMLStreamConstants.START_ELEMENT)
			throw throwSAXE(Translate.format("io.stax!21", name), null);

		if (name.equals("xmlns")) // default namespace
		{
			prefix = "";
		} else if (name.startsWith("xmlns:")) // defined namespace Prefix
		{
			// For example, "xmlns:p" gives prefix "p", and "xmlns" alone gives the default prefix
			// "".
			prefix = name.substring(6); // cut off the namespace Prefix
		}

		if (prefix != null) { // is it a namespace definition
			m_newest.addNamespace(m_nt.internString(prefix), m_nt.internString(value));
		} else {
			// A LinkedHashMap keeps write order, which the index-based getters rely on. Writing
			// the same name again replaces the value and keeps its first position.
			if (m_newest.attrs() == null)
				m_newest.attrs(new LinkedHashMap());

			// Put the attribute into the attribute list of the current
			// start_element event.
			m_newest.attrs().put(m_nt.internString(name), value);
		}
	}

	public void bom(boolean bom) {
	}

	/**
	 * Consecutive text writes are joined into one CHARACTERS event, so the reader sees "ab" for
	 * writes "a" then "b"; null or empty text adds nothing.
	 */
	public void characters(CharSequence text) {
		if ((text == null) || (text.length() == 0))
			return;

		if (m_newest != null && m_newest.type() == XMLStreamConstants.CHARACTERS)
			m_newest.value(m_newest.value() + text);
		else {
			m_newest = new StAXEvent(XMLStreamConstants.CHARACTERS);
			m_newest.value(text.toString());
			m_list.add(m_newest);
		}
	}

	/**
	 * offset and length pick the slice as in String.copyValueOf; a null array or zero length adds
	 * nothing.
	 */
	public void characters(char[] text, int offset, int length) {
		if ((text == null) || (length == 0))
			return;

		if (m_newest != null && m_newest.type() == XMLStreamConstants.CHARACTERS) {
			m_newest.value(m_newest.value() + String.copyValueOf(text, offset, length));
		} else {
			m_newest = new StAXEvent(XMLStreamConstants.CHARACTERS);
			m_newest.value(String.copyValueOf(text, offset, length));
			m_list.add(m_newest);
		}
	}

	public void comment(String text) {
		m_newest = new StAXEvent(XMLStreamConstants.COMMENT);
		m_newest.value(text);
		m_list.add(m_newest);
	}

	/**
	 * Only an empty DTD event is queued; the name and ids are not kept.
	 */
	public void dtd(String name, String publicId, String systemId) {
		m_newest = new StAXEvent(XMLStreamConstants.DTD);
		m_newest.value(""); // We don't want to return the declarations!
		m_list.add(m_newest);
	}

	private String m_encoding = null;

	public void encoding(String charset) {
		m_encoding = charset;
	}

	/**
	 * The END_ELEMENT reuses the name of the START_ELEMENT popped from the writer stack, so
	 * callers need not repeat it.
	 */
	public void endElement() {
		// Pop the corresponding start element off the writer stack, but use it to
		// create an END_ELEMENT event -- it already has it name set!
		StAXEvent element = m_writerStack.pop();
		m_newest = new StAXEvent(XMLStreamConstants.END_ELEMENT, element.name());
		m_list.add(m_newest);
	}

	public void endStream() {
	}

	public void flush() {
	}

	public void indent(boolean lines, int count, char character, String newline) {
	}

	/**
	 * For example, at writer depth 3, leave(1) emits two END_ELEMENT events, innermost first; a
	 * remain at or above the depth emits none.
	 */
	public void leave(int remain) {
		// Pop off all the open items. Worst case, this might just unwind the
		// whole stack and create lots of end element events.
		while (m_writerStack.size() > remain)
			endElement();
	}

	/**
	 * Null and empty values are both stored as "". Only one pair is kept, so a second call
	 * replaces the first for later lookups.
	 */
	public void namespace(String prefix, String uri) {
		m_prefix = m_nt.internString((prefix == null || prefix.length() == 0) ? ""
				: prefix);
		m_namespace = m_nt
				.internString((uri == null || uri.length() == 0) ? "" : uri);
		m_context.setNamespace(m_prefix, m_namespace);
	}

	public void nametable(XNameTable nt) {
		m_nt = nt;
	}

	public void notation(String name, String publicId, String systemId)
			throws InternalConverterError {
		// Notation declaration events cannot be produced.
		throw new InternalConverterError(Translate.format("io.stax!14", this
				.getClass().getName()));
	}

	/**
	 * pop(2) emits two END_ELEMENT events; zero or a negative count emits none.
	 */
	public void pop(int pop) throws IOException, SAXException {
		// Pop off the given number of open items.
		while (pop-- > 0)
			endElement();
	}

	public void processingInstruction(String target, String data) {
		m_newest = new StAXEvent(XMLStreamConstants.PROCESSING_INSTRUCTION, m_nt
				.internString(target));
		m_newest.value(data);
		m_list.add(m_newest);
	}

	/**
	 * Depth on the writing side, not the count of queued events.
	 */
	public int size() {
		return m_writerStack.size();
	}

	/**
	 * The new event is queued and pushed on the writer stack at once, so attribute() can still add
	 * to it while it is the newest event.
	 */
	public void startElement(String name) {
		m_newest = new StAXEvent(XMLStreamConstants.START_ELEMENT, m_nt.internString(name));

		m_list.add(m_newest);
		m_writerStack.push(m_newest);

		// The first element declares the namespace set through namespace().
		if (firstElement) {
			// Only the first element written carries the pair from namespace(), and only when one
			// of its parts is non-empty.
			if (m_prefix.length() > 0 || m_namespace.length() > 0)
				m_newest.addNamespace(m_prefix, m_namespace);
			firstElement = false;
		}
	}

	/**
	 * Only qName is used; uri and localName are ignored, and the prefix is later read back from
	 * qName.
	 */
	public void startElement(String uri, String localName, String qName) {
		startElement(qName);
	}

	private String m_version = "1.0";

	public void version(String version) {
		m_version = version;
	}

	/**
	 * Throws IllegalStateException unless the current type is in types; null accepts any event but
	 * still requires one to exist.
	 */
	private void testEventType(int[] types) {
		// Does the type of the event match what the caller expects? If not, throw
		// an error.

		if (m_event == null) {
			// Return a state where there is no defined event.
			throw throwISE(Translate.format("io.stax!15"), null);
		}

		// Accept everything
		if (types == null) {
			return;
		}

		for (int i = 0; i < types.length; i++) {
			// Valid event
			if (m_event.type() == types[i]) {
				return;
			}
		}

		// With several types, the message names them joined by '|', for example
		// "START_ELEMENT|END_ELEMENT".
		if (types.length == 1) {
			// Invalid state. A single type was given.
			throw throwISE(Translate.format("io.stax!16", getStringFromConstant(types[0])),
					null);
		}

		// Invalid state. Multiple event types were given!
		StrBuilder sb = new StrBuilder(200);
		sb.append(getStringFromConstant(types[0]));
		for (int i = 1; i < types.length; i++) {
			sb.append('|');
			sb.append(getStringFromConstant(types[i]));
		}
		throw throwISE(Translate.format("io.stax!17", sb.toString()), null);
	}

	/**
	 * An ATTRIBUTE event accepts only index 0. A START_ELEMENT accepts 0 up to the attribute count
	 * minus one, so with no attributes every index fails. Any other type throws
	 * IllegalStateException.
	 */
	private void testAttributeIndex(int index) {
		if (m_event == null) {
			// Return a state where there is no defined event.
			throw throwISE(Translate.format("io.stax!15"), null);
		}
		if (m_event.type() == XMLStreamConstants.ATTRIBUTE && index == 0)
			return;
		if (m_event.type() != XMLStreamConstants.START_ELEMENT)
			throw new IllegalStateException(Translate.format("io.stax!18"));

		int size = m_event.attrs() == null ? 0 : m_event.attrs().size();
		if (index >= 0 && index < size) {
			return;
		}
		throw new IndexOutOfBoundsException(Translate.format("io.stax!19", Integer
				.toString(index), Integer.toString(size)));

	}

	private void testNamespaceIndex(int index) {
		if (m_event == null) {
			// Return a state where there is no defined event.
			throw throwISE(Translate.format("io.stax!15"), null);
		}
		// Only ATTRIBUTE events are bounded here, to index 0; other event types pass any index
		// through.
		if (m_event.type() == XMLStreamConstants.ATTRIBUTE && index != 0)
			throw new IndexOutOfBoundsException(Translate.format("io.stax!20", Integer
					.toString(index), "0"));

	}

	private String getAttributeNameFromIndex(int index) {
		testAttributeIndex(index);

		if (m_event.type() == XMLStreamConstants.ATTRIBUTE)
			return m_event.name();

		// With index 1, the first test lowers it to 0 and takes the first key, the second lowers
		// it to -1 and takes the second key, and the third test fails, so the second key is
		// returned.
		Iterator<?> keys = m_event.attrs().keySet().iterator();
		String key = null;
		while (keys.hasNext() && index-- >= 0)
			key = (String) keys.next();

		return key;
	}

	/**
	 * This and the other throwX helpers build and return the exception without throwing it, so
	 * each call site reads "throw throwX(...)".
	 */
	private IllegalArgumentException throwIAE(String message, Throwable cause) {
		message = buildExceptionMessage(message, cause);
		IllegalArgumentException iae = new IllegalArgumentException(message);
		if (cause != null)
			iae.initCause(cause);
		return iae;
	}

	private IllegalStateException throwISE(String message, Throwable cause) {
		message = buildExceptionMessage(message, cause);
		IllegalStateException ise = new IllegalStateException(message);
		if (cause != null)
			ise.initCause(cause);
		return ise;
	}

	private NoSuchElementException throwNSEE(String message, Throwable cause) {
		message = buildExceptionMessage(message, cause);
		NoSuchElementException nsee = new NoSuchElementException(message);
		if (cause != null)
			nsee.initCause(cause);
		return nsee;
	}

	private NullPointerException throwNPE(String message, Throwable cause) {
		message = buildExceptionMessage(message, cause);
		NullPointerException npe = new NullPointerException(message);
		if (cause != null)
			npe.initCause(cause);
		return npe;
	}

	private XMLStreamException throwXMLSE(String message, Throwable cause) {
		message = buildExceptionMessage(message, cause);
		if (cause == null) {
			return new XMLStreamException(message);
		} else {
			return new XMLStreamException(message, cause);
		}
	}

	private IndexOutOfBoundsException throwIOOBE(String message, Exception cause) {
		message = buildExceptionMessage(message, cause);
		IndexOutOfBoundsException ioobe = new IndexOutOfBoundsException(message);
		if (cause != null)
			ioobe.initCause(cause);
		return ioobe;
	}

	private SAXException throwSAXE(String message, Exception cause) {
		message = buildExceptionMessage(message, cause);
		if (cause == null) {
			return new SAXException(message);
		} else {
			return new SAXException(message, cause);
		}
	}

	// Fill out exception message with the current locator details.

	private String buildExceptionMessage(String message, Throwable cause) {
		// A null message falls back to the cause's message, so a cause must be given then.
		if (message == null) {
			return cause.getMessage();
		}

		StrBuilder sb = new StrBuilder(250);
		String s = getLocation().getSystemId();
		if (s != null)
			sb.append(s);

		// The fixed StaxLocation always gives "-1,-1", which is skipped, so no location text is
		// added.
		s = getLocation().getLineNumber() + "," + getLocation().getColumnNumber();
		if (!s.equals("-1,-1")) {
			if (sb.length() > 0)
				sb.append("," + s);
			else
				sb.append(s);
		}
		if (sb.length() > 0)
			sb.append(": ");

		if (m_event == null)
			s = null;
		else
			s = getStringFromConstant(m_event.type());

		// With a START_ELEMENT named "a" as the current event, the message becomes "(START_ELEMENT
		// a) " followed by the text.
		if (m_event != null && m_event.name() != null && m_event.name().length() > 0) {
			if (s == null)
				s = m_event.name();
			else
				s = s + ' ' + m_event.name();
		}

		if (s != null)
			sb.append('(' + s + ") ");

		sb.append(message);
		return sb.toString();
	}

	/**
	 * Maps a StAX event type to its constant name for messages; any other value gives null, and
	 * buildExceptionMessage then omits the type.
	 */
	public static String getStringFromConstant(int constant) {
		switch (constant) {
		case XMLStreamConstants.ATTRIBUTE:
			return "ATTRIBUTE";
		case XMLStreamConstants.CDATA:
			return "CDATA";
		case XMLStreamConstants.CHARACTERS:
			return "CHARACTERS";
		case XMLStreamConstants.COMMENT:
			return "COMMENT";
		case XMLStreamConstants.DTD:
			return "DTD";
		case XMLStreamConstants.END_DOCUMENT:
			return "END_DOCUMENT";
		case XMLStreamConstants.END_ELEMENT:
			return "END_ELEMENT";
		case XMLStreamConstants.ENTITY_DECLARATION:
			return "ENTITY_DECLARATION";
		case XMLStreamConstants.ENTITY_REFERENCE:
			return "ENTITY_REFERENCE";
		case XMLStreamConstants.NAMESPACE:
			return "NAMESPACE";
		case XMLStreamConstants.NOTATION_DECLARATION:
			return "NOTATION_DECLARATION";
		case XMLStreamConstants.PROCESSING_INSTRUCTION:
			return "PROCESSING_INSTRUCTION";
		case XMLStreamConstants.SPACE:
			return "SPACE";
		case XMLStreamConstants.START_DOCUMENT:
			return "START_DOCUMENT";
		case XMLStreamConstants.START_ELEMENT:
			return "START_ELEMENT";
		default:
			return null;
		}
	}

	/**
	 * Values held in a StAXEvent's space() field; 0 means the text has not been tested yet.
	 */
	static final int CHARS_UNTESTED = 0x00000;

	static final int CHARS_WHITESPACE = 0x10000;

	static final int CHARS_NONSPACE = 0x20000;

	/**
	 * Scans from the end and returns true only if every character is CR, LF, tab or space, so an
	 * empty string also gives true.
	 */
	static boolean hasWhitespace(String s) {
		for (int i = s.length() - 1; i >= 0; --i) {
			switch (s.charAt(i)) {
			case '\r':
			case '\n':
			case '\t':
			case ' ':
				break;

			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * Events written by the source but not yet taken by the reader.
	 */
	public int getQueuedEventCount() {
		return m_list.size();
	}

	/**
	 * An ATTRIBUTE event gets a new one-entry map. A START_ELEMENT returns its own map, not a
	 * copy, which may be null as getAttributeCount allows.
	 */
	public Map<String, String> getAttributeMap() {
		testEventType(GET_ATTRIBUTE_MAP_PARAMS);
		if (m_event.type() == XMLStreamConstants.ATTRIBUTE) {
			Map<String, String> m = new HashMap<String, String>();
			m.put(m_event.name(), m_event.value());
			return m;
		}

		return m_event.attrs();
	}

	private static final int[] GET_ATTRIBUTE_MAP_PARAMS = { XMLStreamConstants.ATTRIBUTE,
			XMLStreamConstants.START_ELEMENT };

	/**
	 * Immutable location with no public id; this reader only ever creates it with no system id and
	 * -1 positions.
	 */
	private class StaxLocation implements Location {
		private final String m_file;

		private final int m_row;

		private final int m_column;

		private final int m_offset;

		public StaxLocation(String file, int row, int column, int offset) {
			m_file = file;
			m_column = column;
			m_row = row;
			m_offset = offset;
		}

		public int getCharacterOffset() {
			return m_offset;
		}

		public int getColumnNumber() {
			return m_column;
		}

		public int getLineNumber() {
			return m_row;
		}

		public String getPublicId() {
			return null;
		}

		public String getSystemId() {
			return m_file;
		}
	}

}
