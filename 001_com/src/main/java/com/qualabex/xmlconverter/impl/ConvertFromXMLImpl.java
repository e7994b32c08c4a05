package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.ConvertFromXML;
import com.qualabex.xmlconverter.XMLStreamWriterSource;
import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;

/**
 * Converter for the FROM_XML direction. The caller pushes XML into the returned writer or handler,
 * and the conversion writes the target format to the Result.
 */
public class ConvertFromXMLImpl extends ConverterImpl implements ConvertFromXML {

    /**
     *  Constructor for the ConvertFromXMLImpl object
     *
     * @param  conversion                Configuration identifying the adapter
     * @param  cfg                       The Configuration
     * @exception  ConverterException    thrown if there is a problem with
     *      the configuration
     */
    public ConvertFromXMLImpl(String conversion, Configuration cfg)  throws ConverterException {
        super(ConverterImpl.FROM_XML, conversion, cfg);
    }

    /**
     *  Returns an XMLStreamWriter. This is a JSR 173 (Streaming API for XML)
     *  interface that makes it easy to incorporate converted output into your Java
     *  application.
     *
     * @param  result                   Result that will turn XML into the target
     *      file that it's writing to.
     * @return                          An XMLStreamWriter; use the XMLStreamWriter
     *      interface to write XML
     * @exception  XMLStreamException   thrown if there's a problem that
     *      would prevent streaming from beginning
     */
    public XMLStreamWriter getXMLStreamWriter(Result result) throws XMLStreamException {
        // The conversion is attached to xmlSrc by convert, so getXMLStreamWriter is only
        // meaningful after convert returns.
        XMLStreamWriterSource  xmlSrc = new XMLStreamWriterSource();
        try {
            this.convert(xmlSrc, result);
            return xmlSrc.getXMLStreamWriter();
        }
        catch (ConverterException e) {
            // The interface lets this method throw only XMLStreamException, so a
            // ConverterException is wrapped rather than passed through.
            throw ConverterException.wrapAsXMLStreamException(e);
        }
    }

    /**
     *  Returns a ContentHandler. ContentHandler is part of the SAX API, which means
     *  that you can use XML Converter in its place to process XML SAX events.  See
     *  the Java documentation for <code>org.xml.sax.ContentHandler</code>
     *
     * @param  result                   Result that will turn SAX events into the
     *      target file
     * @return                          The ContentHandler that turns your XML into the
     *      target file format
     * @exception  ConverterException   thrown if there's a configuration problem
     */
    public ContentHandler getContentHandler(Result result) throws ConverterException {
        SAXSource saxSrc = new SAXSource();
        // A new SAXSource has no XMLReader. The next line relies on convert having installed one,
        // so convert must run first.
        this.convert(saxSrc, result);
        return saxSrc.getXMLReader().getContentHandler();
    }

}
