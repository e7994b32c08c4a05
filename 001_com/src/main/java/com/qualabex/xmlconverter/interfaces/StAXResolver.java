/*
 * Extends URIResolver with two more lookups by href and base URI, one returning a StAX
 * XMLStreamReader and one returning a SAXSource.
 */
package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

/**
 * URI  resolving behind the XMLStreamReader - adapter service.
 *
 */
public interface StAXResolver extends URIResolver {
    /**
     * Failures here surface as XMLStreamException, while getSAXSource reports them as
     * ConverterException.
     */
    public XMLStreamReader getXMLStreamReader(String href, String base)
        throws XMLStreamException;

    public SAXSource getSAXSource(String href, String base)
        throws ConverterException;
}
