/*
 * Adapts a conversion job to SAX by relaying each ContentHandler and LexicalHandler callback it
 * receives to the content handler taken from the SAX source it was built with. The constructor
 * hands all job settings to Job, then reads the source's handler once and keeps it. Content
 * callbacks are forwarded without any check. Lexical callbacks depend on that same handler also
 * being a LexicalHandler.
 */
package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.platform.Smart;

import javax.xml.transform.ErrorListener;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SAXJob extends Job implements ContentHandler, LexicalHandler {
    /**
     * Read from the source once in the constructor and never reassigned, so the job keeps relaying
     * to the handler the source had at that moment.
     */
    private ContentHandler m_contentHandler;
    /**
     * Holds the same object as m_contentHandler when that object implements LexicalHandler, and
     * stays null otherwise; each lexical callback tests this field for null.
     */
    private LexicalHandler m_lexicalHandler;

    /**
     * All arguments go to Job first, so Job's setup has run before the source's handler is read.
     */
    public SAXJob (ConverterImpl converter,
                   Smart.SmartSAXSource source,
                   Smart.SmartResult result,
                   AdapterBase adapter,
                   Configuration config,
                   ErrorHandler eHandler,
                   ErrorListener eListener) throws ConverterException
    {
        super(converter, source, result, adapter, config, eHandler, eListener);
        m_contentHandler = source.getContentHandler();
        // instanceof is false for null, so a source without a content handler also leaves the
        // lexical target null.
        if (m_contentHandler instanceof LexicalHandler ) {
            m_lexicalHandler = (LexicalHandler )m_contentHandler;
        }
    }

    public void endDocument() throws SAXException {
        m_contentHandler.endDocument();
    }

    public void startDocument() throws SAXException {
        m_contentHandler.startDocument();
    }

    /**
     * Only the slice of ch from start for length chars is meaningful, and the whole array is
     * passed on so the receiver reads the same slice.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        m_contentHandler.characters(ch,start,length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        m_contentHandler.ignorableWhitespace(ch,start,length);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        m_contentHandler.endPrefixMapping(prefix);
    }

    public void skippedEntity(String name) throws SAXException {
        m_contentHandler.skippedEntity(name);
    }

    public void setDocumentLocator(Locator locator) {
        m_contentHandler.setDocumentLocator(locator);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        m_contentHandler.processingInstruction(target,data);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        m_contentHandler.startPrefixMapping(prefix,uri);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        m_contentHandler.endElement(namespaceURI, localName, qName);
    }

    /**
     * The Attributes object is passed on as is, so under SAX rules the downstream handler must
     * copy any attribute values it wants to keep after the call returns.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        m_contentHandler.startElement(namespaceURI,localName,qName,atts);
    }

    /**
     * Like every lexical callback here, this is only passed on when the source's content handler
     * is a LexicalHandler.
     */
    public void endCDATA() throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.endCDATA();
    }

    public void endDTD() throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.endDTD();
    }

    public void startCDATA() throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.startCDATA();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.comment(ch,start,length);
    }

    public void endEntity(String name) throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.endEntity(name);
    }

    public void startEntity(String name) throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.startEntity(name);
    }

    /**
     * With no lexical target, DTD, entity and CDATA boundaries and comments are dropped without
     * raising any error.
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        if (m_lexicalHandler != null) m_lexicalHandler.startDTD(name,publicId,systemId);
    }
}
