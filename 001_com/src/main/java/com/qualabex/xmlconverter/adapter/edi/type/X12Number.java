/*
 * Converts X12 numeric elements, both the plain N type and the implied-decimal Nn types, between
 * cooked text and EDI or XML text. Both directions trim whitespace, keep a leading minus, drop
 * leading zeros and copy digits plus the first decimal mark. They then shift the decimal point by
 * the runtime scale through Numbers.rescale. toEDI passes the negated scale and toXML the positive
 * one. Only toEDI strips the fraction and zero-pads to the minimum digit count. Only toXML reports
 * a decimal mark as error 1036.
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
 * Holds any integer or real number
 * Number: N
 * Implied Decimal: N1...N9
 */
public class X12Number extends X12ProtoType {

    /**
     * Plain N type. The -1002 scale is the value getDescription tests for to return plain
     * "Numeric", and the Java type is always BigDecimal.
     */
    public X12Number()
     {
        // -1002 marks a number without a fixed scale
        m_scale = -1002;
        m_internal="n";
        m_external="N";
        m_javatype="BigDecimal";
    }

    /**
     * 
     * @param scale number of implied decimals
     */
    public X12Number(int scale)
     {
        // Implied-decimal type: scale 2 gives internal name n2 and external name N2, and only
        // scale 0 maps to BigInteger.
        m_scale=scale;
        m_internal="n"+scale;
        m_external="N"+scale;
        m_javatype=scale==0?"BigInteger":"BigDecimal";
    }

    @Override public String getExternalName() {return m_external;}

    @Override public String getInternalName() {return m_internal;}

    @Override public String getJavaType() {return m_javatype;}

    @Override public String getDescription()
     {
        // Picks the singular for one decimal; scale 3 gives "Numeric (3 decimals)".
        if(m_scale==-1002)
            return "Numeric";
        else if(m_scale==1)
            return "Numeric (1 decimal)";
        else
            return "Numeric ("+m_scale+" decimals)";
    }

    @Override public int length() {return -1;}

    @Override public char[] padding() {return new char[]{'0',(char)-1};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    /**
     * Lists only SAMPLE, unlike X12Real, which also lists SCALE.
     */
    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    // Attributes
    private String m_internal;
    private String m_external;
    private String m_javatype;

    // Methods

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Null follows the same path as an empty value.
        if(cooked==null)
            cooked="";

        int i=0;
        int len=cooked.length();
        int count=0;
        StrBuilder buf=new StrBuilder(len);

        // Ignore spaces & CR & newlines at beginning & end
        for(;i<len && " \t\r\n".indexOf(cooked.charAt(i))!=-1;i++);
        // Trailing whitespace is dropped by shrinking len rather than by copying the string.
        for(;i<len && " \t\r\n".indexOf(cooked.charAt(len-1))!=-1;len--);

        // Check for empty string, plus leading spaces
        if(rt.isMandatory()==false && i==len)
            return "";

        // Only the first occurrence of the dialect's decimal character is accepted. A second one
        // reaches the error 12 branch.
        char punct=dialect.getSymbol().charDecimal();
        boolean decimal=false;
        boolean error=false;
        CharSequence text;

        // Hold on to a negative symbol
        if(i<len && cooked.charAt(i)=='-')
         {
            // The minus goes into the buffer first, so the zero padding below inserts after it.
            buf.append('-');
            i++;
        }

        // Skip zeros at the beginning
        for(;i<len && cooked.charAt(i)=='0';i++);

        // Move everything else into the cleaned buffer
        for(;i<len;i++)
         {
            char c=cooked.charAt(i);

            if(!decimal && c==punct)
             {
                decimal=true;
                buf.append('.');
            }
            else if(c>='0' && c<='9')
             {
                buf.append(c);
            }
            else
             {
                // Stops at the first bad character. The rescale and digit count are skipped, and
                // whatever was copied so far is still returned.
                dialect.getEDI().error(12,context,cooked,null,null,null,rt.code());
                error=true;
                break;
            }
        }

        // Deal with floating point shifting
        if(error==false && buf.length()>0 && rt.scale()!=0)
         {
            // Negating the scale makes this the inverse of the shift in toXML.
            String newtext=Numbers.rescale(buf.toString(),-rt.scale(),dialect.getSymbol().charDecimal(),true);

            buf.setLength(0);
            buf.append(newtext);
        }

        // Check if all decimals are zeros, and make an integer
        int lastindex=-1;

        // Scans from the right for the last mark-like character, meaning the dialect mark, '.' or
        // ',', because rescale may emit any of them.
        for(i=buf.length()-1;lastindex==-1 && i>=0;i--)
            if(buf.charAt(i)==punct || buf.charAt(i)=='.' || buf.charAt(i)==',')
                lastindex=i;

        if(lastindex>-1)
         {
            // The mark at lastindex is never '0', so this loop stops there at the latest. For
            // "12.50", trimming gives "12.5" and length-1 is 3, not 2, so error 75 is reported and
            // setLength cuts the value to "12". For "1250.00", only "1250." is left, so there is
            // no error and the result is "1250".
            while(buf.charAt(buf.length()-1)=='0')
                buf.deleteCharAt(buf.length()-1);

            // Check for actual loss of decimals
            if(buf.length()-1!=lastindex)
                dialect.getEDI().error(75,context,buf.toString(),null,null,null,rt.code());

            buf.setLength(lastindex);
        }

        // Counts digits only, so a minus sign does not count. After an error the count stays 0.
        if(error==false)
            count=digits(buf);

        if(error==false && rt.minimum()>0)
         {
            // Pads on the left past any minus sign. With minimum 3, "-7" becomes "-07" and then
            // "-007".
            while(count<rt.minimum())
             {
                if(buf.length()>0 && buf.charAt(0)=='-')
                    buf.insert(1,'0');
                else
                    buf.insert(0,'0');
                count++;
            }
        }

        // An input of only zeros, such as "000", leaves an empty buffer, and that becomes "0".
        if(buf.length()==0)
            text="0";
        else
            text=buf.toString();

        // The count here includes the padding zeros. With maximum 4, "12345" reports error 5 with
        // 5 and 4, but the value is still returned.
        if(
            (rt.minimum()==rt.maximum() || dialect.getEDI().getCheckLength()) &&
            rt.maximum()>0 &&
            count>rt.maximum())
         {
            dialect.getEDI().error(5,context,""+count,""+rt.maximum(),null,context.getElementName(),""+count);
        }

        return text.toString();
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Unlike toEDI, emptiness is tested before the trailing trim. A blank input returns "0"
        // when mandatory and "" otherwise, with no rescale.
        if(cooked==null)
            cooked="";

        int i=0;
        int len=cooked.length();
        // Here count is taken while copying, so it excludes the stripped leading zeros and the
        // minus sign, and no minimum padding follows.
        int count=0;
        StrBuilder buf=new StrBuilder(len);

        // Ignore spaces & CR & newlines at beginning & end
        for(;i<len && " \t\r\n".indexOf(cooked.charAt(i))!=-1;i++);

        // Check for empty string, plus leading spaces
        if(i==len)
            return new String[]{rt.isMandatory()?"0":"",null};

        for(;i<len && " \t\r\n".indexOf(cooked.charAt(len-1))!=-1;len--);

        char punct=dialect.getSymbol().charDecimal();
        boolean decimal=false;
        boolean error=false;
        String text;

        // Hold on to a negative symbol
        if(i<len && cooked.charAt(i)=='-')
         {
            buf.append('-');
            i++;
        }

        // Skip zeros at the beginning
        for(;i<len && cooked.charAt(i)=='0';i++);

        // Move everything else into the cleaned buffer
        for(;i<len;i++)
         {
            char c=cooked.charAt(i);

            if(!decimal && c==punct)
             {
                // An explicit decimal mark in an implied-decimal value is reported as error 1036
                // but still kept as '.'.
                dialect.getEDI().error(1036,context,cooked,null,null,null,rt.code());
                decimal=true;
                buf.append('.');
            }
            else if(c>='0' && c<='9')
             {
                buf.append(c);
                count++;
            }
            else
             {
                dialect.getEDI().error(12,context,cooked,null,null,null,rt.code());
                error=true;
                break;
            }
        }

        // Deal with floating point shifting
        if(error==false && buf.length()>0 && rt.scale()!=0)
         {
            // Shifts by the positive scale, the reverse of toEDI.
            String newtext=Numbers.rescale(buf.toString(),rt.scale(),dialect.getSymbol().charDecimal(),true);

            buf.setLength(0);
            buf.append(newtext);
        }

        if(buf.length()==0) text="0";
        else text=buf.toString();

        // The maximum is checked against the digit count from before the rescale.
        if(
            (rt.minimum()==rt.maximum() || dialect.getEDI().getCheckLength()) &&
            rt.maximum()>0 &&
            count>rt.maximum())
         {
            dialect.getEDI().error(5,context,""+count,""+rt.maximum(),null,context.getElementName(),""+count);
        }

        return new String[]{text,null};
    }

    /**
     * Generates a random number within the runtime minimum and maximum at the element's scale.
     */
    @Override
    public String sample(Runtype rt) {return Sample.randomNumber(rt.minimum(),rt.maximum(),rt.scale(),true)[0];}
}
