/*
 * Generates a sample document from a conversion definition, given as a file name or a Source, by
 * passing 6 to ConverterImpl and running the inherited convert. The two getSample overloads differ
 * only in whether an input Source is given. initTo puts the adapter into sample output.
 */
package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.SampleGenerator;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class SampleGenImpl extends ConverterImpl implements SampleGenerator {

    public SampleGenImpl(String conversionFile, Configuration configuration)
            throws ConverterException {
        super(6, conversionFile, configuration);
    }

    public SampleGenImpl(Source conversionSource, Configuration configuration)
            throws ConverterException {
        super(6, conversionSource, configuration);
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }

    public void getSample(Result result) throws ConverterException {
        // Same as the two-argument form, but with a null input Source.
        convert(null, result);
    }

    public void getSample(Source source, Result result) throws ConverterException {
        convert(source, result);
    }

    public void initTo(AdapterBase adapter) throws Exception {
        adapter.initToSample();
    }

    /**
     * Delegates to ConverterImpl, so callers can check it before choosing between the getSample
     * overloads.
     */
    public boolean requiresSource()
            throws ConverterException {
        return super.requiresSource();
    }
}
