/*
 * Sits between a SAX event source and a delegate ContentHandler, writing each event and its
 * arguments through the inherited logLn calls and then passing the event on unchanged. Every
 * method takes the lock held in Logger.mutex around its group of log lines, so the lines of one
 * event stay together relative to other code locking the same object. Logging comes before
 * forwarding, so an event is logged even when the delegate then throws. Of the LexicalHandler
 * events only comment reaches the delegate; the other six just log a fixed marker.
 */
package com.qualabex.xquery.spy.ddxq3;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * The wrapper of a ContentHandler and a SAX LexicalHandler. 
 */
public class SpyContentHandler extends Logger implements ContentHandler, LexicalHandler {
    /**
     * The wrapped handler that receives each event after it is logged; comment also needs it to
     * implement LexicalHandler.
     */
    private ContentHandler spyObj;
    private Object mutex;

    /**
     * Generate a LOGGER object that wraps the Content Handler "delegate"
     * @param parent the logger of the parent object
     * @param delegate the ContentHandler object to be wrapped
     */
    public SpyContentHandler(Logger parent, ContentHandler delegate){
        super(parent);
        spyObj = delegate;
        // Copied from the static Logger.mutex, so all instances share one lock rather than each
        // locking itself.
        mutex  = Logger.mutex;
    }

//Wrapped Methods
    public void characters(char[] ch, int start, int length) throws SAXException {
            // The text slice ch[start, start+length) is copied into a string before the lock is
            // taken, so only the log calls run while the lock is held.
            StringBuffer buf = new StringBuffer();
            buf.append(ch, start, length);
            
            synchronized (mutex) {
                logLn("characters");
                logLn("  " + buf.toString());
            }

            spyObj.characters(ch, start, length);
    }

    public void endDocument() throws SAXException {
        synchronized (mutex) {
            logLn("endDocument");
        }

        spyObj.endDocument();
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        synchronized (mutex) {
            logLn("endElement");
            logLn("  namespaceURI:" + namespaceURI);
            logLn("  localName:" + localName);
            logLn("  qName:" + qName);
        }

        spyObj.endElement(namespaceURI, localName, qName);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        synchronized (mutex) {
            logLn("endPrefixMapping");
            logLn("  prefix:" + prefix);
        }

        spyObj.endPrefixMapping(prefix);
    }

    /**
     * Only the event name is logged here; the whitespace characters themselves are not.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        synchronized (mutex) {
            logLn("ignorableWhitespace");
        }

        spyObj.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        synchronized (mutex) {
            logLn("processingInstruction");
            logLn("  target:" + target);
            logLn("  data:" + data);
        }

        spyObj.processingInstruction(target, data);
    }

    public void setDocumentLocator(Locator locator) {
        synchronized (mutex) {
            logLn("setDocumentLocator");
        }

        spyObj.setDocumentLocator(locator);
    }

    public void skippedEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("skippedEntity");
        }

        spyObj.skippedEntity(name);
    }

    public void startDocument() throws SAXException {
        synchronized (mutex) {
            logLn("startDocument");
        }

        spyObj.startDocument();
    }

    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes atts) throws SAXException {
        synchronized (mutex) {
            logLn("startElement");
            logLn("  namespaceURI:" + namespaceURI);
            logLn("  localName:" + localName);
            logLn("  qName:" + qName);
	
            // Each attribute becomes a block of six lines written inside the same lock as the
            // element lines, so an element with 2 attributes yields 4 + 12 = 16 lines.
            for(int i = 0; i < atts.getLength(); i++) {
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
        synchronized (mutex) {
            logLn("startPrefixMapping");
            logLn("  prefix:" + prefix);
            logLn("  uri:" + uri);
        }

        spyObj.startPrefixMapping(prefix, uri);
    }

    /**
     * The delegate is cast to LexicalHandler when a comment arrives, so a delegate that is only a
     * ContentHandler makes this call throw ClassCastException after the comment has been logged.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
            StringBuffer buf = new StringBuffer();
            buf.append(ch, start, length);
            
            synchronized (mutex) {
                logLn("comment");
                logLn("  " + buf.toString());
            }

            ((LexicalHandler)spyObj).comment(ch, start, length);
    }

    /**
     * This and the five LexicalHandler methods below only log a fixed marker and never reach the
     * delegate, so CDATA, DTD and entity boundaries are dropped from the forwarded stream.
     */
    public void endCDATA() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void endDTD() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void endEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void startCDATA() throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void startDTD(String name, String publicId, String systemId)
        throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }

    public void startEntity(String name) throws SAXException {
        synchronized (mutex) {
            logLn("UNEXPECTED EVENT");
        }
    }
}
