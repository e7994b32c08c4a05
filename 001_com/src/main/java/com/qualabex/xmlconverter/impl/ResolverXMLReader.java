/*
 * Presents a ToSAX converter as a SAX XMLReader. Both parse overloads ignore their argument and
 * convert the Source given at construction. Events go to whatever ContentHandler is set at the
 * time of the call, through a new SAXResult. Error-handler calls pass straight through to the
 * converter. The entity resolver and DTD handler are only stored, and feature and property calls
 * have no effect.
 */
package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ToSAX;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class ResolverXMLReader
        implements XMLReader {
    ToSAX m_toXML;
    Source m_source;
    ErrorHandler m_errorHandler;
    ContentHandler m_contentHandler;
    EntityResolver m_entityResolver;
    DTDHandler m_dtdHandler;
    public ResolverXMLReader(ToSAX toXML, Source source) {
        m_toXML = toXML;
        m_source = source;
    }
    public void setContentHandler(ContentHandler contentHandler) {
        m_contentHandler = contentHandler;
    }
    public ContentHandler getContentHandler() {
        return m_contentHandler;
    }
    public void parse(String systemId) throws ConverterException {
        parse();
    }
    public void parse(InputSource inputSource) throws IOException, SAXException {
        parse();
    }
    /**
     * The SAXResult is built on each call, so the content handler must be set before parsing, and
     * a handler replaced between parses takes effect.
     */
    private void parse() throws ConverterException {
        SAXResult result = new SAXResult(m_contentHandler);
        m_toXML.parse(m_source, result);
    }
    /**
     * Not kept locally, so getErrorHandler reports whatever the converter holds.
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        m_toXML.setErrorHandler(errorHandler);
    }
    public ErrorHandler getErrorHandler() {
        return m_toXML.getErrorHandler();
    }
    /**
     * Every feature reads false, and no name is rejected with SAXNotRecognizedException.
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return false;
    }
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
    }
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return null;
    }
    /**
     * Values are discarded, and getProperty always returns null.
     */
    public void setProperty(String prop, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
    }
    public void setEntityResolver(EntityResolver entityResolver) {
        m_entityResolver = entityResolver;
    }
    public EntityResolver getEntityResolver() {
        return m_entityResolver;
    }
    public void setDTDHandler(DTDHandler dtdHandler) {
        m_dtdHandler = dtdHandler;
    }
    public DTDHandler getDTDHandler() {
        return m_dtdHandler;
    }
}
