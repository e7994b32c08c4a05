package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import java.io.OutputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.xml.sax.ErrorHandler;

/**
 * A converter bound to one adapter and direction. Each call to convert or analyze starts a new
 * Conversion on its own copy of the Configuration.
 */
public interface Converter
{
    Conversion convert(Source source, Result result) throws ConverterException;

    /**
     * The third argument is the report written by analyze, or null.
     */
    Conversion convert(Source source, Result result, Source firstPassSource) throws ConverterException;

    Conversion analyze(Source source, Result result) throws ConverterException;

    OutputStream getOutputStream(Result result) throws ConverterException;

    /**
     * Only one of the ErrorHandler and the ErrorListener is kept: setting one clears the other.
     */
    void setErrorHandler(ErrorHandler errorHandler);

    ErrorHandler getErrorHandler();

    void setErrorListener(ErrorListener errorListener);

    ErrorListener getErrorListener();

    Configuration getConfiguration();
}
