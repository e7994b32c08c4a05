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
// Defines support for IEEE single-precision 32-bit floating point numbers
//
public class GenericFloat extends GenericProtoType
{
    //
    // Type information
    //

    public String getExternalName()
    {
        return "FLOAT";
    }
    public String getInternalName()
    {
        return "nf";
    }
    public String getJavaType()
    {
        return "Float";
    }

    //
    // Descriptive information
    //

    public String getDescription()
    {
        return "IEEE Single Precision Floating Point (32-bit)";
    }

    //
    // Structural information
    //

    public int length()
    {
        return 4;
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
        // Lower-cased so that "INF", "Infinity" and "NaN" match the checks below.
        String value = Str.trim(raw, " \t").toLowerCase();
        float f;
        // Blank input encodes as 0.0.
        if (value.trim().length() == 0)
        {
            f = 0.0f;
        }
        else if (value.trim().startsWith("inf") ||
                 value.trim().startsWith("+inf"))
        {
            f = Float.POSITIVE_INFINITY;
        }
        else if (value.trim().startsWith("-inf"))
        {
            f = Float.NEGATIVE_INFINITY;
        }
        else if (value.trim().equals("nan"))
        {
            f = Float.NaN;
        }
        else
        {
            try
            {
                // A nonzero scale is applied to the text before parsing. toXML applies the negated
                // scale.
                if (rt.scale() != 0)
                {
                    value = Numbers.rescale(value, rt.scale(), '.', true);
                }
                f = Float.parseFloat(value);
            }
            catch (NumberFormatException nfe)
            {
                // If error() returns, NaN is encoded in place of the bad value.
                dialect.getEDI().error(12, nfe, context, raw);
                f = Float.NaN;
            }
        }
        // floatToIntBits collapses every NaN to one canonical bit pattern.
        int bits = Float.floatToIntBits(f);
        char[] bytes = new char[4];
        // Each char carries one byte, 0 to 255. LSB writes the low byte first, and every other
        // Nuxi value writes the high byte first. For example, 1.0 has bits 0x3F800000 and writes
        // 0x3F, 0x80, 0, 0 in high-first order.
        switch (grt.getNuxi())
        {
            case LSB :
                bytes[0] = (char) ((bits >> 0) & 0xFF);
                bytes[1] = (char) ((bits >> 8) & 0xFF);
                bytes[2] = (char) ((bits >> 16) & 0xFF);
                bytes[3] = (char) ((bits >> 24) & 0xFF);
                break;
            default  :
                bytes[0] = (char) ((bits >> 24) & 0xFF);
                bytes[1] = (char) ((bits >> 16) & 0xFF);
                bytes[2] = (char) ((bits >> 8) & 0xFF);
                bytes[3] = (char) ((bits >> 0) & 0xFF);
                break;
        }
        return new String(bytes);
    }

    public String[] toXML(Dialect dialect,
                          Runtype rt,
                          String raw,
                          EDIContext context) throws ConverterException
    {
        // A non-null result from validateRawSize is returned as is, before charAt(0..3) is
        // reached.
        String[] enough = validateRawSize(dialect, rt, context, raw);
        if (enough != null)
        {
            return enough;
        }
        int bits, b1, b2, b3, b4;
        GenericRuntype grt = (GenericRuntype) rt;
        switch (grt.getNuxi())
        {
            case LSB :
                // LSB input is read backwards so that b1 is always the most significant byte.
                b1 = ((int) raw.charAt(3) & 0xFF);
                b2 = ((int) raw.charAt(2) & 0xFF);
                b3 = ((int) raw.charAt(1) & 0xFF);
                b4 = ((int) raw.charAt(0) & 0xFF);
                break;
            default :
                b1 = ((int) raw.charAt(0) & 0xFF);
                b2 = ((int) raw.charAt(1) & 0xFF);
                b3 = ((int) raw.charAt(2) & 0xFF);
                b4 = ((int) raw.charAt(3) & 0xFF);
                break;
        }
        bits = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;

        float value = Float.intBitsToFloat(bits);

        // Special values return before any scaling, which has no meaning for them.
        if (value == Float.POSITIVE_INFINITY) {return new String[] {"Infinity", null};}
        if (value == Float.NEGATIVE_INFINITY) {return new String[] {"-Infinity", null};}
        if (Float.isNaN(value)) {return new String[] {"NaN", null};}

        String text = Float.toString(value);
        // Float.toString uses E notation for very large or small magnitudes. The exponent is
        // folded into the scale, so "1.5E10" becomes text "1.5" with scale raised by 10.
        int exponentIndex = text.indexOf('E');
        int scale = rt.scale();
        if (exponentIndex != -1)
        {
            scale += Numbers.toInteger(text, exponentIndex+1);
            text = text.substring(0, exponentIndex);
        }
        if (scale != 0)
        {
            text = Numbers.rescale(text, -scale, '.', true);
        }

        // Strip leading 0's and, for decimals, trailing 0's and a dangling
        // decimal point.
        int start = 0, end = text.length();
        while (start < end && text.charAt(start) == '0')
        {
            start++;
        }
        if (text.indexOf('.') != -1)
        {
            while (start < end && text.charAt(end-1) == '0')
            {
                end--;
            }
            if (text.charAt(end-1) == '.')
            {
                end--;
            }
        }
        // Zero keeps one digit instead of stripping down to nothing.
        if (start >= end)
        {
            return new String[] {"0", null};
        }
        return new String[] {text.substring(start, end), null};
    }
}
