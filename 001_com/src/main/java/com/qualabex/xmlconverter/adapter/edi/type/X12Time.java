/*
 * Converts X12 TM time elements. Both directions choose a target size, let dialect.deduceTime
 * produce the time text, and then run the inherited size check. toEDI returns "" for an empty
 * optional variable-length time and, in ISO mode, drops trailing zero seconds or fractions. When
 * autofill is off, toXML replaces a time containing non-digits with zeros before deducing.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Time
 * Time: TM
 */
public class X12Time extends X12ProtoType {

    @Override public String getExternalName()
     {
        return "TM";
    }

    @Override public String getInternalName()
     {
        return "t";
    }

    @Override public String getJavaType()
     {
        return "Time";
    }

    @Override public String getDescription()
     {
        return "Time";
    }

    @Override public int length() {return -1;}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException {
        cooked=cooked==null?"":Str.trim(cooked," \t\r\n");

        if(cooked.length()==0 && rt.isMandatory()==false && rt.minimum()!=rt.maximum())
            return "";

        int maxsize;
        // For a variable length, the digit count is clamped to the range minimum..maximum. With
        // minimum 4 and maximum 8, "12" gives 4 and "1230451" gives 7.
        if (rt.minimum() == rt.maximum())
            maxsize = rt.maximum();
        else
            maxsize=Math.min(rt.maximum(),Math.max(rt.minimum(),Str.countDigits(cooked)));

        String[] format=dialect.deduceTime(cooked,maxsize,false,context);

        cooked=format[0];

        // Drop zero seconds/fractions for ISO date/time output
        if( dialect.getEDI().useISODateTime()
            &&
            cooked.length() == rt.maximum())
         {
            // The key packs the lengths, so minimum 6 with maximum 8 gives 68. Under 68,
            // "12304500" becomes "123045". Under 46, "123000" becomes "1230". Under 48, "12300000"
            // becomes "1230" and "12304500" becomes "123045". The "0000" test must come before the
            // "00" test.
            switch(rt.minimum()*10+rt.maximum())
             {
                case 68:
                    if(cooked.endsWith("00"))
                        cooked = cooked.substring(0, rt.minimum());
                    break;
                case 46:
                    if(cooked.endsWith("00"))
                        cooked = cooked.substring(0, rt.minimum());
                    break;
                case 48:
                    if(cooked.endsWith("0000"))
                        cooked=cooked.substring(0,4);
                    else if(cooked.endsWith("00"))
                        cooked=cooked.substring(0,6);
                    break;
            }
        }

        // Validates the final text after any ISO shortening.
        validateCookedSize(dialect,rt,context,cooked);

        return cooked;
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // The time is replaced with zeros only when autofill is off, the minimum is at least 4,
        // and the value is long enough.
        boolean autofill=dialect.getEDI().canAutoFill(dialect,rt.segment(),rt);
        // A time containing non-digits is reported and replaced by zeros
        if(autofill==false && rt.minimum()>=4 && cooked !=null && cooked.length()>=rt.minimum() && digits(cooked)!=cooked.length())
         {
            // Any non-digit, including a ':', triggers error 16 and a replacement such as "0000"
            // for minimum 4.
            dialect.getEDI().error(16,context,cooked);
            cooked=Str.fill('0',rt.minimum());
        }
        if(cooked==null)
            cooked="";

        cooked=Str.trim(cooked," \t\r\n");

        int fixedLength=-1;

        if( rt.minimum()>0 &&
            rt.minimum()==rt.maximum())
            fixedLength=rt.minimum();

        // A positive fixed length wins. Otherwise the size comes from the same clamp as in toEDI.
        int maxsize=fixedLength>0?fixedLength:Math.min(rt.maximum(),Math.max(rt.minimum(),Str.countDigits(cooked)));

        String[] format=dialect.deduceTime(cooked,maxsize,false,context);

        cooked=format[0];

        // ':' and '.' are removed before the length check, so the separators that deduceTime emits
        // are not counted.
        validateCookedSize(dialect,rt,context,Str.remove(cooked,":."));

        // Returns the whole array from deduceTime rather than a new pair.
        return format;
    }

    /**
     * The sample time is built from the minimum length only.
     */
    @Override
    public String sample(Runtype rt) {return Sample.randomTime(rt.minimum())[0];}
}
