package com.qualabex.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * A base implementation to the {@link XHandler} interface that does nothing.
 * Implementors of a XHandler can extend this class to have default implementations of all handler methods.
 */
public class XHandlerBase implements XHandler {

    /**
     * All methods are empty, so a subclass receives events only in the methods it overrides.
     */
    public void characters(char[] ch, int start, int length) throws Exception {
    }
    //implementation left blank for overwriting

    public void endDocument() throws Exception {
    }
    //implementation left blank for overwriting

    public void endElement(String uri, String localName, String qName) throws Exception {
    }
    //implementation left blank for overwriting

    public void endPrefixMapping(String prefix) throws Exception {
    }
    //implementation left blank for overwriting

    public void ignorableWhitespace(char[] ch, int start, int length) throws Exception {
    }

    /**
     * Ignoring an event here is the default, not an error.
     */
    public void processingInstruction(String target, String data) throws Exception {
    }
    //implementation left blank for overwriting

    public void setDocumentLocator(Locator locator) {
    }
    //implementation left blank for overwriting

    public void skippedEntity(String name) throws Exception {
    }
    //implementation left blank for overwriting

    public void startDocument() throws Exception {
    }
    //implementation left blank for overwriting

    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws Exception {
    }
    //implementation left blank for overwriting

    public void startPrefixMapping(String prefix, String uri) throws Exception {
    }
    //implementation left blank for overwriting

    public void startDTD(String name, String publicId, String systemId) throws Exception {
    }

    /**
     * Declares no exception, matching XHandler, so overrides cannot throw checked exceptions.
     */
    public void endDTD() {
    }

    /**
     * The base throws nothing, but an override may throw any Exception.
     */
    public void startCDATA() throws Exception {
    }

    public void endCDATA() {
    }

    public void startEntity(String name) {
    }

    public void endEntity(String name) {
    }

    public void comment(char[] ch, int start, int length) throws Exception {
    }
}
