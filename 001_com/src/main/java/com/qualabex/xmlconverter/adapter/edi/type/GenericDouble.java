/*
 * Converts IEEE 754 double values between XML text and an 8-character binary EDI field holding one
 * byte per character. toEDI turns the text, including the names for infinity and NaN, into a
 * double, applying the runtype scale first, and writes its bit pattern in the byte order given by
 * the runtype's NUXI setting. toXML rebuilds the bit pattern in the same order and prints the
 * number as plain decimal text with the scale and any exponent folded in, trimmed of leading and
 * trailing zeros.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

//
// Defines support for IEEE double-precision 64-bit floating point numbers
//
public class GenericDouble extends GenericProtoType
{
    //
    // Type information
    //

    public String getExternalName()
    {
        return "DOUBLE";
    }
    public String getInternalName()
    {
        return "nd";
    }
    public String getJavaType()
    {
        return "Double";
    }

    //
    // Descriptive information
    //

    public String getDescription()
    {
        return "IEEE Double Precision Floating Point (64-bit)";
    }

    //
    // Structural information
    //

    public int length()
    {
        return 8;
    }
    public char[] padding()
    {
        return new char[] {'0', 0xFFFF};
    }
    public String sample(Runtype rt)
    {
        return "";
    }

    //
    // Format definition capabilities
    //

    @Override
    public DataTypeFacet[] getFacets()
    {
        return FACETS;
    }
    public static final DataTypeFacet[] FACETS = new DataTypeFacet[]
    {
        DataTypeFacet.SCALE,
        DataTypeFacet.NUXI,
        DataTypeFacet.SAMPLE
    };

    //
    // Conversion
    //
    
    public String toEDI(Dialect dialect,
                        Runtype rt,
                        String raw,
                        EDIContext context) throws ConverterException
    {
        GenericRuntype grt = (GenericRuntype) rt;
        // Lower-casing lets "INF", "Infinity" and "NaN" match the checks below in any letter case.
        String value = Str.trim(raw, " \t").toLowerCase();
        double d;
        if (value.trim().length() == 0)
        {
            // Blank input is written as 0.0 rather than left empty.
            d = 0.0;
        }
        else if (value.trim().startsWith("inf") || 
                 value.trim().startsWith("+inf"))
        {
            d = Double.POSITIVE_INFINITY;
        }
        else if (value.trim().startsWith("-inf"))
        {
            d = Double.NEGATIVE_INFINITY;
        }
        else if (value.trim().equals("nan"))
        {
            d = Double.NaN;
        }
        else
        {
            try
            {
                if (rt.scale() != 0)
                {
                    // The runtype scale is applied to the text before parsing.
                    value = Numbers.rescale(value, rt.scale(), '.', true);
                }
                d = Double.parseDouble(value);
            }
            catch (NumberFormatException nfe)
            {
                // If the error call returns, the bad value is written as NaN so the field keeps
                // its 8 bytes.
                dialect.getEDI().error(12, nfe, context, raw);
                d = Double.NaN;
            }
        }
        long bits = Double.doubleToLongBits(d);
        char[] bytes = new char[8];
        // Each character carries one byte (0 to 255); e.g. 1.0 has bits 0x3FF0000000000000,
        // written as 0x3F, 0xF0 and six zeros in the default order and reversed for LSB.
        switch (grt.getNuxi())
        {
            case LSB :
                bytes[0] = (char) ((bits >> 0) & 0xFF);
                bytes[1] = (char) ((bits >> 8) & 0xFF);
                bytes[2] = (char) ((bits >> 16) & 0xFF);
                bytes[3] = (char) ((bits >> 24) & 0xFF);
                bytes[4] = (char) ((bits >> 32) & 0xFF);
                bytes[5] = (char) ((bits >> 40) & 0xFF);
                bytes[6] = (char) ((bits >> 48) & 0xFF);
                bytes[7] = (char) ((bits >> 56) & 0xFF);
                break;
            default  :
                bytes[0] = (char) ((bits >> 56) & 0xFF);
                bytes[1] = (char) ((bits >> 48) & 0xFF);
                bytes[2] = (char) ((bits >> 40) & 0xFF);
                bytes[3] = (char) ((bits >> 32) & 0xFF);
                bytes[4] = (char) ((bits >> 24) & 0xFF);
                bytes[5] = (char) ((bits >> 16) & 0xFF);
                bytes[6] = (char) ((bits >> 8) & 0xFF);
                bytes[7] = (char) ((bits >> 0) & 0xFF);
                break;
        }
        return new String(bytes);
    }

    public String[] toXML(Dialect dialect,
                          Runtype rt,
                          String raw,
                          EDIContext context) throws ConverterException
    {
        // A non-null result from the size check is returned as it stands and no bytes are read.
        String[] enough = validateRawSize(dialect, rt, context, raw);
        if (enough != null)
        {
            return enough;
        }        
        long bits, b1, b2, b3, b4, b5, b6, b7, b8;
        GenericRuntype grt = (GenericRuntype) rt;
        switch (grt.getNuxi())
        {
            case LSB :
                // For LSB the last character holds the most significant byte, so the characters
                // are read back to front; only the low 8 bits of each are kept.
                b1 = ((long) raw.charAt(7) & 0xFF);
                b2 = ((long) raw.charAt(6) & 0xFF);
                b3 = ((long) raw.charAt(5) & 0xFF);
                b4 = ((long) raw.charAt(4) & 0xFF);
                b5 = ((long) raw.charAt(3) & 0xFF);
                b6 = ((long) raw.charAt(2) & 0xFF);
                b7 = ((long) raw.charAt(1) & 0xFF);
                b8 = ((long) raw.charAt(0) & 0xFF);
                break;
            default :
                b1 = ((long) raw.charAt(0) & 0xFF);
                b2 = ((long) raw.charAt(1) & 0xFF);
                b3 = ((long) raw.charAt(2) & 0xFF);
                b4 = ((long) raw.charAt(3) & 0xFF);
                b5 = ((long) raw.charAt(4) & 0xFF);
                b6 = ((long) raw.charAt(5) & 0xFF);
                b7 = ((long) raw.charAt(6) & 0xFF);
                b8 = ((long) raw.charAt(7) & 0xFF);
                break;
        }
        bits = (b1 << 56) | (b2 << 48) | (b3 << 40) | (b4 << 32) |
               (b5 << 24) | (b6 << 16) | (b7 << 8) | b8;
                
        double value = Double.longBitsToDouble(bits);
        
        if (value == Double.POSITIVE_INFINITY) {return new String[] {"Infinity", null};}
        if (value == Double.NEGATIVE_INFINITY) {return new String[] {"-Infinity", null};}
        // These three values are spelled as names because the decimal handling below works only on
        // finite numbers.
        if (Double.isNaN(value)) {return new String[] {"NaN", null};}        
       
        String text = Double.toString(value);
        int exponentIndex = text.indexOf('E');
        int scale = rt.scale();
        if (exponentIndex != -1)
        {
            // Double.toString may use scientific notation, e.g. "1.5E10"; the exponent 10 is added
            // to the scale and only the mantissa "1.5" is kept.
            scale += Numbers.toInteger(text, exponentIndex+1);
            text = text.substring(0, exponentIndex);
        }
        if (scale != 0)
        {
            // The scale is applied with its sign reversed, undoing the rescale that toEDI
            // performs.
            text = Numbers.rescale(text, -scale, '.', true);
        }
        
        // Strip leading 0's and, for decimals, trailing 0's and a dangling
        // decimal point.
        int start = 0, end = text.length();
        // Leading zeros go even before a point, so "0.5" becomes ".5"; a zero value, "0.0", loses
        // every character and comes out as an empty string.
        while (start < end && text.charAt(start) == '0')
        {
            start++;
        }
        if (text.indexOf('.') != -1)
        {
            // Trailing zeros are removed only when a point is present, so "2.0" becomes "2" while
            // an integer such as "100" keeps its zeros.
            while (start < end && text.charAt(end-1) == '0')
            {
                end--;
            }
            if (text.charAt(end-1) == '.')
            {
                end--;
            }
        }
        return new String[] {text.substring(start, end), null};
    }
}
