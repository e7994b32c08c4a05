package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.Configuration;
import com.qualabex.xmlconverter.Converter;
import com.qualabex.xmlconverter.InputStreamResult;
import com.qualabex.xmlconverter.OutputStreamSource;
import com.qualabex.xmlconverter.exception.ConverterArgumentException;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.AdapterUrl;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Wraps an adapter url that ends in a file name (the tail) and provides an
 * InputStream of the file converted to XML, or an OutputStream that converts
 * XML written to it into the file.
 */
public class ConverterFile {
    private AdapterUrl m_adapterUrl;
    private String m_tail;
    private StreamSource m_configSource;
    private Configuration m_configuration;
    
    /**
     * The url must end in a file name. Without a tail this throws ConverterArgumentException
     * before any converter is built.
     */
    public ConverterFile(String whole, Configuration configuration) throws ConverterArgumentException {
        m_configuration = configuration;
        m_adapterUrl = new AdapterUrl(whole);
        // There really needs to be a tail, a source filename or file of some kind
        m_tail = m_adapterUrl.getTailPart();
        if (m_tail == null) throw new ConverterArgumentException(Translate.format("adapter.file!2", m_adapterUrl.getConfigPart()));
        // With a configuration url, the configuration is read as a Source from its canonical form.
        // Otherwise the config part string is later handed to the converter.
        if (m_adapterUrl.hasConfigUrl()) {
            // A configuration url supplies the adapter configuration as a source
            m_configSource = new StreamSource(m_adapterUrl.getConfigUrl().getCanonical());
        }
    }
    
    /**
     * Get an InputStream created from the url
     *
     * @return InputStream of the tail file converted to XML
     */
    public InputStream getInputStream() throws ConverterException {
        Converter converter;
        // The Source constructor builds a Flat adapter from the buffered configuration. The String
        // constructor resolves the adapter named in the config part.
        if (m_configSource != null) {
            converter = new ConvertToXMLImpl(m_configSource, m_configuration);
        } else {
            converter = new ConvertToXMLImpl(m_adapterUrl.getConfigPart(), m_configuration);
        }
        InputStreamResult strop = new InputStreamResult();
        // The tail is used as the system id of the input to convert.
        StreamSource streamSource = new StreamSource(m_tail);
        converter.convert(streamSource, strop);
        return strop.getInputStream();
    }
    
    /**
     * Get an OutputStream created from the url
     *
     * XML written to the stream is converted and written to the tail file.
     *
     * @return OutputStream
     */
    public OutputStream getOutputStream() throws ConverterException {
        // This always passes the config part string. The Source constructor path builds a Flat
        // adapter, which rejects FROM_XML.
        Converter converter = new ConvertFromXMLImpl(m_adapterUrl.getConfigPart(), m_configuration);
        String outputFilename = m_tail;
        StreamResult result = new StreamResult(outputFilename);
        OutputStreamSource strop2 = new OutputStreamSource();
        // The stream exists only once convert has bound the conversion to strop2. XML written to
        // it is converted into the tail file.
        converter.convert(strop2, result);
        return strop2.getOutputStream();
    }
}
