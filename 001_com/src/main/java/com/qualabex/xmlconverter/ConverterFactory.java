package com.qualabex.xmlconverter;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.ConverterLicenseException;
import com.qualabex.xmlconverter.impl.ConvertFromXMLImpl;
import com.qualabex.xmlconverter.impl.ConvertToXMLImpl;
import com.qualabex.xmlconverter.impl.SampleGenImpl;
import com.qualabex.xmlconverter.impl.SchemaGenImpl;
import com.qualabex.xmlconverter.impl.XHTMLGenImpl;
import com.qualabex.xmlconverter.impl.XQueryGenImpl;

/**
 * Makes converters, generators and resolvers for converter names such as "EDI" or
 * "converter:EDI:tbl=yes". Each one gets its own copy of this factory's Configuration. The static
 * licence checks are those of Manager.
 */
public class ConverterFactory
{
    private final Configuration m_configuration = new Configuration(this);

    /**
     * The Configuration that later converters of this factory start from.
     */
    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public ConvertToXML newConvertToXML(String converter) throws ConverterException
    {
        return new ConvertToXMLImpl(converter, m_configuration.getCopy());
    }

    public ConvertFromXML newConvertFromXML(String converter) throws ConverterException
    {
        return new ConvertFromXMLImpl(converter, m_configuration.getCopy());
    }

    public SchemaGenerator newSchemaGenerator(String converter) throws ConverterException
    {
        return new SchemaGenImpl(converter, m_configuration.getCopy());
    }

    public XHTMLGenerator newXHTMLGenerator(String converter) throws ConverterException
    {
        return new XHTMLGenImpl(converter, m_configuration.getCopy());
    }

    public XQueryGenerator newXQueryGenerator(String converter) throws ConverterException
    {
        return new XQueryGenImpl(converter, m_configuration.getCopy());
    }

    public SampleGenerator newSampleGenerator(String converter) throws ConverterException
    {
        return new SampleGenImpl(converter, m_configuration.getCopy());
    }

    /**
     * The resolver takes its own copy of this factory's Configuration.
     */
    public ConverterResolver newResolver()
    {
        return new ConverterResolver(this);
    }

    /**
     * Throws unless the licence allows the feature (a LicenseCallback.CONV_* number).
     */
    public static void isAuthorized(int feature) throws ConverterLicenseException
    {
        Manager.checkStatus(feature);
    }

    public static boolean checkStatusQuiet(int feature)
    {
        return Manager.checkStatusQuiet(feature);
    }
}
