/*
 * Converts a code of an HL7-defined table between EDI and XML. The shared text conversion trims
 * both ends and checks the length, and escape sequences are decoded when the value is read.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * A code of a table that HL7 defines; spaces around it are cut.
 * Coded Value for HL7 Defined Tables: ID
 */
public class HL7Identifier extends HL7ProtoType {

    @Override public String getExternalName() {return "ID";}

    @Override public String getInternalName() {return "i";}

    @Override public String getJavaType() {return "String";}

    @Override public String getDescription() {return "Coded Value for HL7 Defined Tables";}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Blanks, tabs and line breaks are cut from both ends; null becomes the empty string.
        return textToEDI(dialect,rt,cooked,context,true);
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        // Delimiter escape sequences become characters before spaces are cut from both ends. No
        // comment is returned.
        return textToXML(dialect,rt,raw,context,true);
    }

    @Override
    public String sample(Runtype rt) {return Sample.randomString(rt.minimum(),rt.maximum(),true,false)[0];}
}
