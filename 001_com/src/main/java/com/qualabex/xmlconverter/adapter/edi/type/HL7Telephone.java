/*
 * Defines the HL7 TN telephone type, mapped to a Java String, with a sample facet. Both directions
 * go through the text helpers of HL7ProtoType, but with the last flag true, unlike ST and TX.
 * sample writes a random number in parenthesised area-code form.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;

/**
 * A telephone number, [NN] [(999)]999-9999[X99999][B99999][C any text].
 * Telephone Number: TN
 */
public class HL7Telephone extends HL7ProtoType {

    @Override public String getExternalName() {return "TN";}

    @Override public String getInternalName() {return "p";}

    @Override public String getJavaType() {return "String";}

    @Override public String getDescription() {return "Telephone Number";}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // The true flag is the only difference from the ST and TX conversions, and toXML passes
        // the same flag so both directions agree.
        return textToEDI(dialect,rt,cooked,context,true);
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        return textToXML(dialect,rt,raw,context,true);
    }

    @Override
    public String sample(Runtype rt)
     {
        // A number of the recommended form (999)999-9999.
        return "(" + Numbers.toString(Numbers.random(200,999),10,3) + ")"
                + Numbers.toString(Numbers.random(200,999),10,3) + "-" + Numbers.toString(Numbers.random(0,9999),10,4);
    }
}
