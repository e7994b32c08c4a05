package com.qualabex.xquery.stream;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Presents a StAX XMLStreamReader as a SAX XMLReader, so the events of the reader can be used
 * through a SAXSource. parse ignores its input source: the events come from the reader given to
 * the constructor, which must be on START_DOCUMENT or START_ELEMENT. On START_ELEMENT only that
 * element is reported, inside a start and end document.
 */
public class XMLStreamReaderToXMLReader implements XMLReader {

	private static final String NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";
	private static final String NAMESPACE_PREFIXES_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
	private static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

	private final XMLStreamReader xmlr;

	private ContentHandler contentHandler;
	private LexicalHandler lexicalHandler;
	private DTDHandler dtdHandler;
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;

	public XMLStreamReaderToXMLReader(XMLStreamReader xmlr) {
		assert xmlr != null;
		this.xmlr = xmlr;
	}

	/**
	 * Only the namespace processing of a namespace aware parser is offered: namespaces is true
	 * and namespace-prefixes false.
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (NAMESPACES_FEATURE.equals(name)) {
			return true;
		} else if (NAMESPACE_PREFIXES_FEATURE.equals(name)) {
			return false;
		}
		throw new SAXNotRecognizedException(name);
	}

	/**
	 * Setting a feature to the value getFeature reports is accepted; any other value is not
	 * supported.
	 */
	public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (getFeature(name) != value) {
			throw new SAXNotSupportedException(name);
		}
	}

	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (LEXICAL_HANDLER_PROPERTY.equals(name)) {
			return lexicalHandler;
		}
		throw new SAXNotRecognizedException(name);
	}

	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (LEXICAL_HANDLER_PROPERTY.equals(name)) {
			if (value != null && !(value instanceof LexicalHandler)) {
				throw new SAXNotSupportedException(name);
			}
			lexicalHandler = (LexicalHandler) value;
		} else {
			throw new SAXNotRecognizedException(name);
		}
	}

	public void setEntityResolver(EntityResolver resolver) {
		entityResolver = resolver;
	}

	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	public void setDTDHandler(DTDHandler handler) {
		dtdHandler = handler;
	}

	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	public void setContentHandler(ContentHandler handler) {
		contentHandler = handler;
	}

	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void parse(InputSource input) throws IOException, SAXException {
		parse();
	}

	public void parse(String systemId) throws IOException, SAXException {
		parse();
	}

	/**
	 * Reports the events from the reader's current position to the end of the document, or to the
	 * end of the current element. The reader is left on the last event reported.
	 */
	private void parse() throws SAXException {
		try {
			int event = xmlr.getEventType();
			if (event != XMLStreamReader.START_DOCUMENT && event != XMLStreamReader.START_ELEMENT) {
				throw new SAXException(new XQueryException("STR0101", XQXMLMessage.Messages));
			}
			contentHandler.setDocumentLocator(new StAXLocator());
			contentHandler.startDocument();
			// The level counts open elements when starting on an element, so its end element ends
			// the parse; on START_DOCUMENT the level stays above 0 until end document.
			int level = (event == XMLStreamReader.START_DOCUMENT ? 1 : 0);
			while (true) {
				switch (event) {
				case XMLStreamReader.START_DOCUMENT:
					break;
				case XMLStreamReader.END_DOCUMENT:
					level--;
					break;
				case XMLStreamReader.START_ELEMENT:
					level++;
					startElement();
					break;
				case XMLStreamReader.END_ELEMENT:
					level--;
					endElement();
					break;
				case XMLStreamReader.CHARACTERS:
					contentHandler.characters(xmlr.getTextCharacters(), xmlr.getTextStart(), xmlr.getTextLength());
					break;
				case XMLStreamReader.SPACE:
					contentHandler.ignorableWhitespace(xmlr.getTextCharacters(), xmlr.getTextStart(), xmlr.getTextLength());
					break;
				case XMLStreamReader.CDATA:
					if (lexicalHandler != null) {
						lexicalHandler.startCDATA();
					}
					contentHandler.characters(xmlr.getTextCharacters(), xmlr.getTextStart(), xmlr.getTextLength());
					if (lexicalHandler != null) {
						lexicalHandler.endCDATA();
					}
					break;
				case XMLStreamReader.COMMENT:
					if (lexicalHandler != null) {
						lexicalHandler.comment(xmlr.getTextCharacters(), xmlr.getTextStart(), xmlr.getTextLength());
					}
					break;
				case XMLStreamReader.PROCESSING_INSTRUCTION:
					String data = xmlr.getPIData();
					contentHandler.processingInstruction(xmlr.getPITarget(), data == null ? "" : data);
					break;
				case XMLStreamReader.ENTITY_REFERENCE:
					// An entity the reader did not replace is reported as skipped.
					contentHandler.skippedEntity(xmlr.getLocalName());
					break;
				case XMLStreamReader.DTD:
					// The DTD is only available as text; it has no SAX counterpart.
					break;
				default:
					throw new SAXException(new XQueryException("STR0100", XQXMLMessage.Messages, Integer.toString(event)));
				}
				if (level == 0 || !xmlr.hasNext()) {
					break;
				}
				event = xmlr.next();
			}
			contentHandler.endDocument();
		} catch (XMLStreamException e) {
			// A reader error is a fatal parse error, reported to the error handler first as a
			// parser would.
			Location location = e.getLocation();
			SAXParseException spe = location == null ?
					new SAXParseException(e.getMessage(), null, null, -1, -1, e) :
					new SAXParseException(e.getMessage(), location.getPublicId(), location.getSystemId(),
							location.getLineNumber(), location.getColumnNumber(), e);
			if (errorHandler != null) {
				errorHandler.fatalError(spe);
			}
			throw spe;
		}
	}

	/**
	 * Namespace declarations are reported as prefix mappings before the element, and are not
	 * part of its attributes.
	 */
	private void startElement() throws SAXException {
		int nsCount = xmlr.getNamespaceCount();
		for (int i = 0; i < nsCount; i++) {
			contentHandler.startPrefixMapping(emptyIfNull(xmlr.getNamespacePrefix(i)), emptyIfNull(xmlr.getNamespaceURI(i)));
		}
		AttributesImpl atts = new AttributesImpl();
		int attCount = xmlr.getAttributeCount();
		for (int i = 0; i < attCount; i++) {
			String localName = xmlr.getAttributeLocalName(i);
			String type = xmlr.getAttributeType(i);
			atts.addAttribute(emptyIfNull(xmlr.getAttributeNamespace(i)),
					localName,
					qName(xmlr.getAttributePrefix(i), localName),
					type == null ? "CDATA" : type,
					xmlr.getAttributeValue(i));
		}
		String localName = xmlr.getLocalName();
		contentHandler.startElement(emptyIfNull(xmlr.getNamespaceURI()), localName, qName(xmlr.getPrefix(), localName), atts);
	}

	/**
	 * The prefix mappings of the element end after the element, as a SAX parser reports them.
	 */
	private void endElement() throws SAXException {
		String localName = xmlr.getLocalName();
		contentHandler.endElement(emptyIfNull(xmlr.getNamespaceURI()), localName, qName(xmlr.getPrefix(), localName));
		int nsCount = xmlr.getNamespaceCount();
		for (int i = 0; i < nsCount; i++) {
			contentHandler.endPrefixMapping(emptyIfNull(xmlr.getNamespacePrefix(i)));
		}
	}

	private static String qName(String prefix, String localName) {
		return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
	}

	private static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Reports the reader's location at the current event.
	 */
	private class StAXLocator implements Locator {
		public String getPublicId() {
			Location location = xmlr.getLocation();
			return location == null ? null : location.getPublicId();
		}

		public String getSystemId() {
			Location location = xmlr.getLocation();
			return location == null ? null : location.getSystemId();
		}

		public int getLineNumber() {
			Location location = xmlr.getLocation();
			return location == null ? -1 : location.getLineNumber();
		}

		public int getColumnNumber() {
			Location location = xmlr.getLocation();
			return location == null ? -1 : location.getColumnNumber();
		}
	}
}
