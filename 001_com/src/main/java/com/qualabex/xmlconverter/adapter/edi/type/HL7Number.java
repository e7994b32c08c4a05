package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * A number with an optional sign and an optional decimal point, as written: +1.5, -02, .5
 * Numeric: NM
 */
public class HL7Number extends HL7ProtoType {

    @Override public String getExternalName() {return "NM";}

    @Override public String getInternalName() {return "n";}

    @Override public String getJavaType() {return "BigDecimal";}

    @Override public String getDescription() {return "Numeric";}

    @Override public char[] padding() {return new char[]{'0',(char)-1};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        return doNumber(dialect,rt,context,cooked==null?"":cooked.trim());
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        return new String[]{doNumber(dialect,rt,context,decode(dialect,raw).trim()),null};
    }

    /**
     * Both directions go through here. The decimal mark is written as '.', which the segment
     * turns into the decimal symbol of the EDI; a leading '+' is dropped. A value that is not a
     * number is reported and left as it is.
     */
    private String doNumber(Dialect dialect,Runtype rt,EDIContext context,String cooked)throws ConverterException
     {
        if(cooked.length()==0 || isNull(cooked))
            return cooked;

        char punct=decimal(dialect,rt);
        StrBuilder clean=new StrBuilder(cooked.length());
        boolean decimal=false;
        boolean digit=false;
        int i=0;

        if(cooked.charAt(0)=='-')
         {
            clean.append('-');
            i++;
        }
        else if(cooked.charAt(0)=='+')
            i++;

        for(;i<cooked.length();i++)
         {
            char c=cooked.charAt(i);
            if(c==punct || c=='.')
             {
                if(decimal)
                 {
                    dialect.getEDI().error(94,context,cooked,null,null,null,rt.code());
                    return cooked;
                }
                decimal=true;
                clean.append('.');
            }
            else if(c>='0' && c<='9')
             {
                digit=true;
                clean.append(c);
            }
            else
             {
                dialect.getEDI().error(12,context,cooked,null,null,null,rt.code());
                return cooked;
            }
        }

        // A sign or a decimal mark alone is no number.
        if(!digit)
         {
            dialect.getEDI().error(12,context,cooked,null,null,null,rt.code());
            return cooked;
        }

        checkLength(dialect,rt,context,clean.toString());
        return clean.toString();
    }

    @Override
    public String sample(Runtype rt)
     {
        // Whole numbers are more common than any other scale.
        int scale=Math.max(0,Numbers.random(-10,rt.maximum()-2));
        return Sample.randomNumber(rt.minimum(),rt.maximum(),scale,true)[0];
    }
}
