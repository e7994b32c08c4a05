/*
 * Converts an HL7 date between EDI and XML. Each direction trims the value and lets the empty
 * value and the HL7 null value through unchanged. Otherwise it parses the value as a year with an
 * optional month and day, in HL7 or ISO form. A valid value goes to EDI in the compact HL7 form.
 * On the XML side it keeps its text and gets its ISO form as the comment, or the ISO form alone.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * A date, as precise as needed: YYYY[MM[DD]].
 * Date: DT
 */
public class HL7Date extends HL7ProtoType {

    @Override public String getExternalName() {return "DT";}

    @Override public String getInternalName() {return "d";}

    @Override public String getJavaType() {return "Date";}

    @Override public String getDescription() {return "Date";}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Null is treated as empty, so the checks below need no null test.
        cooked=cooked==null?"":cooked.trim();
        if(cooked.length()==0 || isNull(cooked))
            return cooked;
        // A value of neither form, or with a month of 13, is reported as error 11 and returned
        // unchanged. The same holds for February 29 outside a leap year. A valid YYYY-MM-DD value
        // loses its dashes.
        return dateToEDI(dialect,rt,context,cooked,parse(cooked,DATE,YEAR),11);
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        String cooked=decode(dialect,raw).trim();
        if(cooked.length()==0 || isNull(cooked))
            return new String[]{cooked,null};
        // No zone is passed, since a date has no time of day to carry an offset.
        return dateToXML(dialect,rt,context,cooked,parse(cooked,DATE,YEAR),null,11);
    }

    @Override
    public String sample(Runtype rt) {return Sample.randomDate(8)[0];}
}
