package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.ConvertToXML;
import com.qualabex.xmlconverter.XMLStreamReaderResult;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.ToSAX;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * Converter for the TO_XML direction. It offers the converted XML as a pull reader, as a SAXSource
 * or by parsing straight into a SAXResult.
 */
public class ConvertToXMLImpl extends ConverterImpl implements ConvertToXML, ToSAX {
    
    /**
     *  Constructor for the ConvertToXML object
     *
     * @param  adapterString    String giving access to the configuration
     *      file
     * @param  configuration    The Configuration
     * @exception  ConverterException  thrown if there is a problem with the
     *      configuration
     */
    public ConvertToXMLImpl(String adapterString, Configuration configuration) throws ConverterException {
        super(TO_XML, adapterString, configuration);
    }
    
    /**
     *  Constructor for the ConvertToXML object
     *
     * @param  adapterSource    Source identifying the configuration file
     * @param  configuration    The Configuration object
     * @exception  ConverterException thrown if there's a problem with the
     *      configuration
     */
    public ConvertToXMLImpl(Source adapterSource, Configuration configuration) throws ConverterException {
        super(TO_XML, adapterSource, configuration);
    }
    
    /**
     *  Returns XMLStreamReader. This is a JSR 173 (Streaming API for XML) interface
     *  that makes it easy to incorporate converted output into your Java
     *  application.
     *
     * @param  source    Source that will turn the source file into XML
     * @return           XMLStreamReader you can use to read the converted XML
     * @exception  XMLStreamException  thrown if there's a problem that would
     *      prevent streaming from beginning
     */
    public XMLStreamReader getXMLStreamReader(Source source) throws XMLStreamException {
        XMLStreamReaderResult xmlValue = new XMLStreamReaderResult();
        try {
            // The reader is taken from xmlValue only after convert has bound the conversion to it.
            this.convert(source, xmlValue);
            return xmlValue.getXMLStreamReader();
        }
        catch (ConverterException e) {
            // The signature allows only XMLStreamException, so a ConverterException is wrapped.
            throw ConverterException.wrapAsXMLStreamException(e);
        }
    }
    
    /**
     *  Returns a SAXSource. This is  a convenient way of taking advantage of the SAX
     *  API.  Use getXMLReader() in the returned SAXSource to get an XMLReader. The
     *  SAX API is very similar to JSR 101: The Java API for XML Processing 1.0
     *  that's often used with XML documents.
     *
     * @param  source                     Source representing the file to be
     *      converted to XML
     * @return                            SAXSource representing the converted file
     * @exception  ConverterException     thrown if there's a problem reading
     *      the file
     */
    public SAXSource getSAXSource(Source source) throws ConverterException {
        SAXSource saxSource = new SAXSource();
        // No conversion runs here. The reader is handed this converter and the source, and the
        // data comes from that source.
        saxSource.setXMLReader(new ResolverXMLReader(this, source));
        // The InputSource is empty and carries no data. It gives code that reads getInputSource()
        // a non-null value.
        saxSource.setInputSource(new InputSource());
        return saxSource;
    }
    
    /**
     * @see com.qualabex.xmlconverter.interfaces.ToSAX#parse(javax.xml.transform.Source, javax.xml.transform.sax.SAXResult)
     */
    public void parse(Source reader, SAXResult saxResult) throws ConverterException{
        // The Conversion returned by convert is not kept, so callers of parse cannot monitor or
        // cancel it.
        this.convert(reader, saxResult);
    }
    
}
