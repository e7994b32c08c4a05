/*
 * Wraps a SAX ContentHandler so that each parse event is logged through the inherited Logger and
 * then passed on unchanged to the wrapped handler. Each event's lines are written while holding
 * the monitor from Logger.mutex, and the event is forwarded only after those lines are written.
 * Lexical comments are forwarded by casting the wrapped handler to LexicalHandler. The CDATA, DTD
 * and entity callbacks only log a marker and stop there.
 */
package com.qualabex.xquery.spy.xqj;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SpyContentHandler extends Logger implements ContentHandler, LexicalHandler {
	private ContentHandler spyObj;
	/**
	 * Taken from the static Logger.mutex, so every instance of this class locks one shared
	 * monitor. Holding it across all logLn calls of one event keeps that event's lines together
	 * when threads interleave.
	 */
	private Object mutex;

	public SpyContentHandler(Logger spyLogger, ContentHandler contentHandler) {
		super(spyLogger);
		this.spyObj = contentHandler;
		this.mutex = Logger.mutex;
	}

	//ContentHandler
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The text is copied outside the lock so the lock is held only while writing, and only the
		// range from start to start+length is logged.
		StringBuffer buff = new StringBuffer();
		buff.append(ch, start, length);
		
		synchronized(mutex) {
			logLn("characters");
			logLn("  " + buff.toString());
		}

		// Forwarding comes after logging, so an event the wrapped handler rejects with an
		// exception is still in the log.
		spyObj.characters(ch, start, length);
	}

	public void endDocument() throws SAXException {
		synchronized(mutex) {
			logLn("endDocument");
		}
		
		spyObj.endDocument();
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		synchronized(mutex) {
			logLn("endElement");
			logLn("  namespaceURI:" + namespaceURI);
			logLn("  localName:" + localName);
			logLn("  qName:" + qName);
		}

		spyObj.endElement(namespaceURI, localName, qName);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		synchronized(mutex) {
			logLn("endPrefixMapping");
			logLn("  prefix:" + prefix);
		}

		spyObj.endPrefixMapping(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		synchronized(mutex) {
			// Only the event name is logged here, not the whitespace characters themselves.
			logLn("ignorableWhitespace");
		}

		spyObj.ignorableWhitespace(ch, start, length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		synchronized(mutex) {
			logLn("processingInstruction");
			logLn("  target:" + target);
			logLn("  data:" + data);
		}

		spyObj.processingInstruction(target, data);
	}

	public void setDocumentLocator(Locator locator) {
		synchronized(mutex) {
			logLn("setDocumentLocator");
		}

		spyObj.setDocumentLocator(locator);
	}

	public void skippedEntity(String name) throws SAXException {
		synchronized(mutex) {
			logLn("skippedEntity");
		}

		spyObj.skippedEntity(name);
	}

	public void startDocument() throws SAXException {
		synchronized(mutex) {
			logLn("startDocument");
		}

		spyObj.startDocument();
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		synchronized(mutex) {
			logLn("startElement");
			logLn("  namespaceURI:" + namespaceURI);
			logLn("  localName:" + localName);
			logLn("  qName:" + qName);
			// Each attribute gets its own block of five indented lines. An element with no
			// attributes logs just the name lines.
			for (int i = 0; i < atts.getLength(); i++) {
				logLn("  Attribute:");
				logLn("    localName:" + atts.getLocalName(i));
				logLn("    qName:" + atts.getQName(i));
				logLn("    type:" + atts.getType(i));
				logLn("    uri:" + atts.getURI(i));
				logLn("    value:" + atts.getValue(i));
			}
		}

		spyObj.startElement(namespaceURI, localName, qName, atts);
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		synchronized(mutex) {
			logLn("startPrefixMapping");
			logLn("  prefix:" + prefix);
			logLn("  uri:" + uri);
		}

		spyObj.startPrefixMapping(prefix, uri);
	}

	//LexicalHandler
	public void comment(char[] ch, int start, int length) throws SAXException {
		// The wrapped handler must also implement LexicalHandler. The cast below happens only
		// after logging, so a handler that does not implement it fails with ClassCastException
		// after the comment is already in the log.
		StringBuffer buff = new StringBuffer();
		buff.append(ch, start, length);
		
		synchronized(mutex) {
			logLn("comment");
			logLn("  " + buff.toString());
		}

		((LexicalHandler)spyObj).comment(ch, start, length);
	}

	public void endCDATA() throws SAXException {
		synchronized(mutex) {
			// This callback and the other CDATA, DTD and entity callbacks log a fixed marker and
			// return without forwarding, so the wrapped handler never receives these events from
			// this class.
			logLn("UNEXPECTED EVENT");
		}

	}

	public void endDTD() throws SAXException {
		synchronized(mutex) {
			logLn("UNEXPECTED EVENT");
		}

	}

	public void endEntity(String name) throws SAXException {
		synchronized(mutex) {
			logLn("UNEXPECTED EVENT");
		}

	}

	public void startCDATA() throws SAXException {
		synchronized(mutex) {
			logLn("UNEXPECTED EVENT");
		}

	}

	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		synchronized(mutex) {
			logLn("UNEXPECTED EVENT");
		}

	}

	public void startEntity(String name) throws SAXException {
		synchronized(mutex) {
			logLn("UNEXPECTED EVENT");
		}

	}

}
