package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

/**
 * Hears the warnings and errors an adapter reports during a conversion. A listener that throws
 * stops the conversion with that exception.
 */
public interface ConverterListener
{
    void warning(ConverterException exception) throws ConverterException;

    void error(ConverterException exception) throws ConverterException;

    void fatalError(ConverterException exception) throws ConverterException;
}
