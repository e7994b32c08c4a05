/*
 * Lets a converter deliver its output as SAX events into a SAXResult, with an ErrorHandler that
 * can be set and read back.
 */
package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ErrorHandler;

/**
 * The parse adapter service.
 *
 */
public interface ToSAX {

    /**
     * Both generators in this package that implement this pass source to convert as the input.
     */
    public void parse(Source source, SAXResult result)
        throws ConverterException;

    public void setErrorHandler(ErrorHandler errorHandler);
    public ErrorHandler getErrorHandler();
}
