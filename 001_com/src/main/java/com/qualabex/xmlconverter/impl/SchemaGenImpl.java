/*
 * Produces schema output from a conversion definition by passing 3 to ConverterImpl and switching
 * the adapter with initToXsd. Besides writing to a caller's Result through getSchema or parse, it
 * offers the output in two other forms. getXMLStreamReader runs convert into an
 * XMLStreamReaderResult and returns that result's reader. getSAXSource wraps this generator and
 * the input Source in a ResolverXMLReader. Each no-argument overload passes a null input Source.
 */
package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.SchemaGenerator;
import com.qualabex.xmlconverter.XMLStreamReaderResult;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ToSAX;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class SchemaGenImpl extends ConverterImpl implements SchemaGenerator, ToSAX {

    public SchemaGenImpl(String conversionFile, Configuration configuration)
            throws ConverterException {
        super(3, conversionFile, configuration);
    }

    public SchemaGenImpl(Source conversionSource, Configuration configuration)
            throws ConverterException {
        super(3, conversionSource, configuration);
    }

    public SAXSource getSAXSource() throws ConverterException {
        // Delegates with a null input Source.
        return this.getSAXSource(null);
    }

    public SAXSource getSAXSource(Source source) throws ConverterException {
        SAXSource saxSource = new SAXSource();
        saxSource.setXMLReader(new ResolverXMLReader(this, source));
        // The InputSource is left empty, with no system ID or stream, so the input Source reaches
        // the output only through the ResolverXMLReader set above.
        saxSource.setInputSource(new InputSource());
        return saxSource;
    }

    public XMLStreamReader getXMLStreamReader() throws XMLStreamException {
        return getXMLStreamReader(null);
    }

    public XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException {
        XMLStreamReaderResult xmlStreamReaderResult = new XMLStreamReaderResult();
        try {
            convert(source, xmlStreamReaderResult);
            // The reader is fetched only after convert has returned without error.
            return xmlStreamReaderResult.getXMLStreamReader();
        }
        catch (ConverterException e) {
            // A ConverterException is rewrapped so the method keeps its XMLStreamException
            // signature, while runtime exceptions pass through unchanged.
            throw ConverterException.wrapAsXMLStreamException(e);
        }
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }


    public void getSchema(Result result) throws ConverterException {
        convert(null, result);
    }

    public void getSchema(Source source, Result result) throws ConverterException {
        convert(source, result);
    }

    public void initTo(AdapterBase adapter) throws Exception {
        adapter.initToXsd();
    }

    /**
     * ToSAX entry point: its first argument goes to convert as the input Source, exactly as
     * getSchema's source does.
     */
    public void parse(Source conversion, SAXResult result) throws ConverterException {
        convert(conversion, result);
    }

    public boolean requiresSource()
            throws ConverterException {
        return super.requiresSource();
    }
}
