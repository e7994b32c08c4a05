/*
 * Contract for writing a sample document into a Result, either on its own or from an input Source;
 * requiresSource reports whether a Source is needed.
 */
package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public interface SampleGenerator
{
    void getSample(Result result) throws ConverterException;

    void getSample(Source source, Result result) throws ConverterException;

    boolean requiresSource() throws ConverterException;

    Configuration getConfiguration();
}
