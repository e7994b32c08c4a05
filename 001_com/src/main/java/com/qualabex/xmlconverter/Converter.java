package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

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

    Configuration getConfiguration();
}
