package com.qualabex.xquery.mediator.conversion;

/**
 * Hands out the converters from result items to the Java types of the XQJ item getters.
 */
public interface ConverterFactory {

    /** To a java.lang.String holding the string value of any atomic value. */
    Converter getAtomicValueConverter();

    /** From xs:boolean to java.lang.Boolean. */
    Converter getBooleanConverter();

    /** From xs:decimal and its subtypes to java.lang.Byte. */
    Converter getByteConverter();

    /** From xs:double to java.lang.Double. */
    Converter getDoubleConverter();

    /** From xs:float to java.lang.Float. */
    Converter getFloatConverter();

    /** From xs:decimal and its subtypes to java.lang.Integer. */
    Converter getIntegerConverter();

    /** To a Saxon item. */
    Converter getItemConverter();

    /** From xs:decimal and its subtypes to java.lang.Long. */
    Converter getLongConverter();

    /** To the Java object that XQJ's default type mapping gives the item. */
    Converter getObjectConverter();

    /** From xs:decimal and its subtypes to java.lang.Short. */
    Converter getShortConverter();

    /** From xs:string to java.lang.String. */
    Converter getStringConverter();

    /** To a stream reader over the item. */
    Converter getXQueryStreamReaderConverter();
}
