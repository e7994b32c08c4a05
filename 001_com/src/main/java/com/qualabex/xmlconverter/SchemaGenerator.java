/*
 * Contract for producing a schema in three forms: written to a Result, as a SAXSource, or as a
 * pull XMLStreamReader. Each form has an overload with an input Source and one without, and
 * requiresSource reports whether a Source is needed.
 */
package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

public interface SchemaGenerator
{
    void getSchema(Result result) throws ConverterException;

    void getSchema(Source source, Result result) throws ConverterException;

    SAXSource getSAXSource() throws ConverterException;

    SAXSource getSAXSource(Source source) throws ConverterException;

    XMLStreamReader getXMLStreamReader() throws XMLStreamException;

    XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException;

    boolean requiresSource() throws ConverterException;

    Configuration getConfiguration();
}
