package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * Converts XML to non-XML data. The XML can also be written through an XMLStreamWriter or sent as
 * SAX events to a ContentHandler.
 */
public interface ConvertFromXML extends Converter
{
    XMLStreamWriter getXMLStreamWriter(Result result) throws XMLStreamException;

    ContentHandler getContentHandler(Result result) throws ConverterException;
}
