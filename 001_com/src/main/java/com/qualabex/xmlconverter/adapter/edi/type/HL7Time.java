/*
 * Defines the HL7 TM time type, exposed to Java as Time, with a sample facet. Each direction trims
 * the text and passes empty or null-marker values straight through. Otherwise it splits the value
 * with the shared parse using the TIME and HOUR settings and hands the parts to the date helpers
 * of HL7ProtoType.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * A time of day, as precise as needed, with an optional offset from UTC:
 * HH[MM[SS[.S[S[S[S]]]]]][+/-ZZZZ].
 * Time: TM
 */
public class HL7Time extends HL7ProtoType {

    @Override public String getExternalName() {return "TM";}

    @Override public String getInternalName() {return "t";}

    @Override public String getJavaType() {return "Time";}

    @Override public String getDescription() {return "Time";}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // A null value becomes empty, and an empty or isNull value is returned as it is, so parse
        // only ever sees a real time.
        cooked=cooked==null?"":cooked.trim();
        if(cooked.length()==0 || isNull(cooked))
            return cooked;
        return dateToEDI(dialect,rt,context,cooked,parse(cooked,TIME,HOUR),16);
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        // Raw EDI is decoded before it is trimmed.
        String cooked=decode(dialect,raw).trim();
        if(cooked.length()==0 || isNull(cooked))
            return new String[]{cooked,null};
        String[] parts=parse(cooked,TIME,HOUR);
        // The zone part is read only when parse returned parts; a null array is passed to
        // dateToXML as it is.
        return dateToXML(dialect,rt,context,cooked,parts,parts==null?null:parts[ZONE],16);
    }

    @Override
    public String sample(Runtype rt) {return Sample.randomTime(4)[0];}
}
