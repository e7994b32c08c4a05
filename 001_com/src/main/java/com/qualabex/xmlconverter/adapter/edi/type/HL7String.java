/*
 * Defines the HL7 ST type: single-line string data, mapped to a Java String, with only a sample
 * facet. Both conversions go to the shared text helpers of HL7ProtoType with the last flag false.
 * sample builds a random string within the field's length bounds.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Text of one line: leading spaces count, trailing spaces are cut.
 * String Data: ST
 */
public class HL7String extends HL7ProtoType {

    @Override public String getExternalName() {return "ST";}

    @Override public String getInternalName() {return "s";}

    @Override public String getJavaType() {return "String";}

    @Override public String getDescription() {return "String Data";}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Passing false treats ST the same way as TX; HL7Telephone passes true to the same helper.
        return textToEDI(dialect,rt,cooked,context,false);
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        return textToXML(dialect,rt,raw,context,false);
    }

    @Override
    public String sample(Runtype rt)
     {
        int size=rt.maximum();

        // Samples are capped at 50 characters unless the minimum is larger.
        if(size>50)
            size=Math.max(rt.minimum(),50);

        // With minimum 1 and maximum 200 the size becomes 50, and with minimum 80 and maximum 200
        // it becomes 80; only the first element of the returned array is used.
        return Sample.randomString(rt.minimum(),size,false,true)[0];
    }
}
