package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;

/**
 * A point in time, as precise as needed, with an optional offset from UTC:
 * YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ].
 * <p>
 * The ISO form of a time without an offset is completed as the ldate option says: 'h' with the
 * offset of the message header (MSH-7), 'c' with the offset of the converter's clock, 'e' not at
 * all and the value is reported, 'p' not at all.
 * Date/Time: DTM
 */
public class HL7DateTime extends HL7ProtoType {

    @Override public String getExternalName() {return "DTM";}

    @Override public String getInternalName() {return "m";}

    @Override public String getJavaType() {return "DateTime";}

    @Override public String getDescription() {return "Date/Time";}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        cooked=cooked==null?"":cooked.trim();
        if(cooked.length()==0 || isNull(cooked))
            return cooked;
        return dateToEDI(dialect,rt,context,cooked,parse(cooked,DATE_TIME,YEAR),11);
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        String cooked=decode(dialect,raw).trim();
        if(cooked.length()==0 || isNull(cooked))
            return new String[]{cooked,null};
        String[] parts=parse(cooked,DATE_TIME,YEAR);
        String zone=parts==null?null:parts[ZONE];
        // Only a value with a time of day has an offset.
        if(parts!=null && zone==null && parts[HOUR]!=null)
         {
            switch(dialect.getEDI().getHandleHL7LDate())
             {
                case 'h':
                    if(dialect instanceof HL7)
                        zone=((HL7)dialect).getHeaderZone();
                    break;
                case 'c':
                    // The dialect gives the offset of its clock as signed hhmm, e.g. -530.
                    int offset=dialect.zone();
                    zone=(offset<0?"-":"+")+Numbers.toString(Math.abs(offset),10,4);
                    break;
                case 'e':
                    dialect.getEDI().error(11,context,cooked);
                    break;
                default:
                    break;
            }
        }
        return dateToXML(dialect,rt,context,cooked,parts,zone,11);
    }

    @Override
    public String sample(Runtype rt) {return Sample.randomDate(8)[0]+Sample.randomTime(4)[0];}
}
