/*
 * Mirrors the SAX ContentHandler and LexicalHandler callbacks in one interface, but most callbacks
 * are declared to throw any Exception instead of SAXException. setDocumentLocator, endDTD,
 * endCDATA, startEntity and endEntity declare no exception, so implementations must handle
 * failures inside those methods.
 */
package com.qualabex.xmlconverter.interfaces;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * A content handler, similar to {@link org.xml.sax.ContentHandler}, that allows sources to communicate with
 * a conversion.
 */
public interface XHandler {

    /**
     * As in SAX, only length chars starting at start in ch are meaningful.
     */
    void characters(char[] ch, int start, int length) throws Exception;

    void endDocument() throws Exception;

    void endElement(String uri, String localName, String qName) throws Exception;

    void endPrefixMapping(String prefix) throws Exception;

    void ignorableWhitespace(char[] ch, int start, int length) throws Exception;

    void processingInstruction(String target, String data) throws Exception;

    void setDocumentLocator(Locator locator);

    void skippedEntity(String name) throws Exception;

    void startDocument() throws Exception;

    void startElement(String uri, String localName, String qName, Attributes atts) throws Exception;

    void startPrefixMapping(String prefix, String uri) throws Exception;

    void startDTD(String name, String publicId, String systemId) throws Exception;

    void endDTD();

    void startCDATA() throws Exception;

    void endCDATA();

    void startEntity(String name);

    void endEntity(String name);

    void comment(char[] ch, int start, int length) throws Exception;
}
