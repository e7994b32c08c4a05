package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * Converts non-XML data to XML, which can also be read as an XMLStreamReader or a SAXSource.
 */
public interface ConvertToXML extends Converter
{
    XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException;

    SAXSource getSAXSource(Source source) throws ConverterException;
}
