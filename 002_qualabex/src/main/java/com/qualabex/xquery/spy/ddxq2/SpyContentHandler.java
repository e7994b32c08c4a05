/*
 * Logs each SAX content and lexical event it receives, then passes the content events and comments
 * on to the wrapped handler with the same arguments. It is built from an existing Logger, so it
 * inherits that logger's writer, line limit and flags, and its lines mix with other spies writing
 * to the same stream. Each event's lines are written while holding the mutex shared by all
 * loggers, which keeps a multi-line record together. The delegate is called only after that lock
 * is released.
 */
package com.qualabex.xquery.spy.ddxq2;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/** Wrapper class of a ContentHandler with a spy function */
public class SpyContentHandler extends Logger implements ContentHandler, LexicalHandler {

    /** The physical Content Handler doing the actual work */
    private ContentHandler spyObj;
    /**
     * This private field shadows Logger.mutex. The constructor sets it to that static object, so
     * synchronizing on it locks the same monitor the inherited helpers use.
     */
    private Object mutex;

    /**
     * The delegate receives each forwarded event unchanged. For comment it must also implement
     * LexicalHandler, because comment casts it.
     */
    public SpyContentHandler(Logger logger, ContentHandler delegate) {
        super(logger);
        this.spyObj = delegate;
        this.mutex = Logger.mutex;
    }

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
        // The characters are copied into a string before the lock is taken. The text is logged on
        // an indented line below the event name and, with a line limit, is cut like any other
        // line.
        StringBuffer buffer = new StringBuffer();
        buffer.append(ch, start, length);
        synchronized (mutex) {
            logLn("characters");
            logLn("  " + buffer.toString());
        }
		spyObj.characters(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
        synchronized (mutex) {
            logLn("endDocument");
        }
		spyObj.endDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
        synchronized (mutex) {
            logLn("endElement");
            logLn("  namespaceURI:" + namespaceURI);
            logLn("  localName:" + localName);
            logLn("  qName:" + qName);
        }
		spyObj.endElement(namespaceURI, localName, qName);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
        synchronized (mutex) {
            logLn("endPrefixMapping");
            logLn("  prefix:"+ prefix);
        }
        spyObj.endPrefixMapping(prefix);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
        // Only the event name is logged here. The whitespace itself is passed to the delegate but
        // not written out.
        synchronized (mutex) {
            logLn("ignorableWhitespace");
        }
        spyObj.ignorableWhitespace(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
        synchronized (mutex) {
            logLn("processingInstruction");
            logLn("  target:"+ target);
            logLn("  data:"+ data);
        }
        spyObj.processingInstruction(target, data);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
        // Only the event name is logged, and the locator is forwarded unchanged. skippedEntity
        // below likewise leaves out the entity name.
        synchronized (mutex) {
            logLn("setDocumentLocator");
        }
        spyObj.setDocumentLocator(locator);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("skippedEntity");
        }
        spyObj.skippedEntity(name);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
        synchronized (mutex) {
            logLn("startDocument");
        }
        spyObj.startDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
        synchronized (mutex) {
            logLn("startElement");
            logLn("  namespaceURI:"+ namespaceURI);
            logLn("  localName:"+ localName);
            logLn("  qName:"+ qName);
            // Each attribute adds six lines: a header, then its local name, qualified name, type,
            // URI and value, indented deeper than the element's own fields.
            for (int i=0; i<atts.getLength(); i++) {
                logLn("  Attribute:");
                logLn("    localName:"+ atts.getLocalName(i));
                logLn("    qName:"+ atts.getQName(i));
                logLn("    type:"+ atts.getType(i));
                logLn("    uri:"+ atts.getURI(i));
                logLn("    value:"+ atts.getValue(i));
            }
        }
        // The delegate runs outside the synchronized block, so the shared lock is not held while
        // it works and other threads' spies can log meanwhile.
        spyObj.startElement(namespaceURI, localName, qName, atts);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
        synchronized (mutex) {
            logLn("startPrefixMapping");
            logLn("  prefix:"+ prefix);
            logLn("  uri:"+ uri);
        }
        spyObj.startPrefixMapping(prefix, uri);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	public void comment(char[] ch, int start, int length) throws SAXException {
        // The call below casts the delegate to LexicalHandler. If the delegate does not implement
        // it, a ClassCastException is thrown after the comment has already been logged.
        StringBuffer buffer = new StringBuffer();
        buffer.append(ch, start, length);
        synchronized (mutex) {
            logLn("comment");
            logLn("  " + buffer.toString());
        }
        ((LexicalHandler)spyObj).comment(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	public void endCDATA() throws SAXException {
        // The CDATA, DTD and entity callbacks each write only a fixed UNEXPECTED EVENT line, with
        // neither the event name nor its arguments.
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endDTD()
	 */
	public void endDTD() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	public void endEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	public void startCDATA() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	public void startEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
	}
    
}
