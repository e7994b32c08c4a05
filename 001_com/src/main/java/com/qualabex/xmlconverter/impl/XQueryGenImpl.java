/*
 * Produces XQuery output from a conversion definition, given as a file name or a Source, by
 * passing 4 to ConverterImpl and running the inherited convert. initTo switches the adapter with
 * initToXquery. Unlike the schema and XHTML generators, it offers no SAX or StAX output.
 */
package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.XQueryGenerator;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class XQueryGenImpl extends ConverterImpl implements XQueryGenerator {

    public XQueryGenImpl(String conversionFile, Configuration configuration)
            throws ConverterException {
        super(4, conversionFile, configuration);
    }

    public XQueryGenImpl(Source conversionSource, Configuration configuration)
            throws ConverterException {
        super(4, conversionSource, configuration);
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }

    public void getXQuery(Result result) throws ConverterException {
        // Same as the two-argument form with a null input Source.
        convert(null, result);
    }

    public void getXQuery(Source source, Result result) throws ConverterException {
        convert(source, result);
    }


    public void initTo(AdapterBase adapter) throws Exception {
        adapter.initToXquery();
    }


    /**
     * Delegates to ConverterImpl, letting callers decide whether to supply an input Source to
     * getXQuery.
     */
    public boolean requiresSource()
            throws ConverterException {
        return super.requiresSource();
    }
}
