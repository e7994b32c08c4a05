/*
 * Converts X12 R (real) elements. toEDI and toXML share doReal, so both directions produce the
 * same text. doReal trims whitespace, keeps a leading minus and accepts one decimal mark, which
 * may be the dialect's mark, '.' or ','. It reads an 'E' exponent with an optional minus, shifts
 * the mantissa by that exponent with Numbers.rescale, and zero-pads to the minimum digit count. A
 * second mark, or a mark after 'E', is error 13, and any other character is error 12.
 */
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
 * Reals
 * Real: RR...RRREee
 */
public class X12Real extends X12ProtoType {

    @Override public String getExternalName()
     {
        return "R";
    }

    @Override public String getInternalName()
     {
        return "r";
    }

    @Override public String getJavaType()
     {
        return "BigDecimal";
    }

    @Override public String getDescription()
     {
        return "Decimal Number";
    }

    @Override public int length() {return -1;}

    @Override public char[] padding() {return new char[]{'0',(char)-1};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    /**
     * SCALE is listed here because reals carry an explicit decimal point.
     */
    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE,
        DataTypeFacet.SCALE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException {return doReal(dialect,rt,context,cooked);}

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException {return new String[]{doReal(dialect,rt,context,cooked),null};}

    private String doReal(Dialect dialect,Runtype rt,EDIContext context,String cooked)throws ConverterException
     {
        cooked=cooked==null?"":cooked;
        int i=0;
        int len=cooked.length();
        char punct=decimal(dialect,rt);
        int exponent=0;
        boolean decimal=false;
        boolean expon=false;
        boolean neg=false;
        boolean error=false;
        StrBuilder clean=new StrBuilder();

        // Ignore spaces & CR & newlines at beginning & end
        for(;i<len && " \t\r\n".indexOf(cooked.charAt(i))>-1;i++);
        for(;i<len && " \t\r\n".indexOf(cooked.charAt(len-1))>-1;len--);

        // Hold on to any negative symbol
        if(i<len && cooked.charAt(i)=='-')
         {
            clean.append('-');
            i++;
        }

        // Now move everything to the cleaned buffer
        for(;i<len;i++)
         {
            char c=cooked.charAt(i);
            // All three mark characters are normalised to '.' in the clean buffer.
            if(c==punct || c=='.' || c==',')
             {
                if(decimal || expon)
                 {
                    dialect.getEDI().error(13,context,cooked,null,null,null,rt.code());
                    error=true;
                    break;
                }
                decimal=true;
                clean.append('.');
            }
            else if(c=='E')
             {
                // Setting decimal makes any later mark fail with error 13. Only a minus right
                // after 'E' is consumed as the exponent sign. A '+' or a lowercase 'e' reaches
                // error 12.
                decimal=true;
                expon=true;
                if(i+1<len && cooked.charAt(i+1)=='-')
                 {
                    neg=true;
                    i++;
                }
            }
            else if(c>='0' && c<='9')
             {
                // Exponent digits accumulate into a number instead of going into the buffer, so
                // "E12" gives 12.
                if(expon)
                    exponent=exponent*10+(c-'0');
                else
                    clean.append(c);
            }
            else
             {
                dialect.getEDI().error(12,context,cooked,null,null,null,rt.code());
                error=true;
                break;
            }
        }

        // Runs even when the buffer holds only "-".
        if(error==false && clean.length()>0)
         {
            // The sign is flipped before rescaling. "1.5E2" passes mantissa "1.5" with shift -2,
            // and "1.5E-2" passes +2. This matches the negative shift X12Number.toEDI uses for
            // moving toward larger values.
            if(!neg) exponent = -exponent;

            // Unlike X12Number, the last argument comes from the dialect's clean setting rather
            // than always being true.
            cooked = Numbers.rescale(clean.toString(), exponent
                                    , dialect.getSymbol().charDecimal(), dialect.getEDI().getClean());
            clean.setLength(0);
            clean.append(cooked);
        }

        // Prepend zeros to the beginning
        if(error==false &&
           rt.minimum()>0 &&
           clean.length()>0)
         {
            // Counts only digits, so with minimum 3, "-5.2" becomes "-05.2".
            int count=digits(clean);
            while(count<rt.minimum())
             {
                if(clean.length()>0 && clean.charAt(0)=='-')
                    clean.insert(1,'0');
                else
                    clean.insert(0,'0');
                count++;
            }
        }

        // An empty input returns "" whether or not it is mandatory, and no maximum check is made
        // here.
        return clean.toString();
    }

    @Override
    public String sample(Runtype rt)
     {
        // Negative draws clamp to 0, so scale 0 comes up more often than any other scale.
        int scale=Math.max(0,Numbers.random(-10,rt.maximum()-1)); // positive values only
        return Sample.randomNumber(rt.minimum(),rt.maximum(),scale,true)[0];
    }
}
