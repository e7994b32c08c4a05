/*
 * Converts a segment sequence number between EDI and XML. Both directions trim the value and run
 * it through one digit check. The empty value and the HL7 null value pass unchanged. A value with
 * any other character is reported and kept, and a value of digits only is checked against the
 * runtype's maximum length. Samples are random whole numbers that do not use the runtype.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;

/**
 * The sequence number of a segment within its group, a whole number not below zero.
 * Sequence ID: SI
 */
public class HL7Sequence extends HL7ProtoType {

    @Override public String getExternalName() {return "SI";}

    @Override public String getInternalName() {return "q";}

    @Override public String getJavaType() {return "Integer";}

    @Override public String getDescription() {return "Sequence ID";}

    @Override public boolean isUnsignedNumeric() {return true;}

    @Override public char[] padding() {return new char[]{'0',(char)-1};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Null becomes empty, which doSequence returns as it is.
        return doSequence(dialect,rt,context,cooked==null?"":cooked.trim());
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String raw,EDIContext context)throws ConverterException
     {
        // Escape sequences are decoded and the value trimmed before the check. The second element,
        // the comment, is null.
        return new String[]{doSequence(dialect,rt,context,decode(dialect,raw).trim()),null};
    }

    /**
     * Only digits are allowed; anything else is reported and left as it is.
     */
    private String doSequence(Dialect dialect,Runtype rt,EDIContext context,String cooked)throws ConverterException
     {
        // The empty value and the HL7 null value (two double quotes) are not digits, but they pass
        // without a report.
        if(cooked.length()==0 || isNull(cooked))
            return cooked;
        // Error 12 carries the runtype's code. A value of digits only has just its length checked:
        // with length checks on, "00012" against a maximum of 4 is reported as error 5 with 5 and
        // 4.
        if(!Is.isDigits(cooked))
            dialect.getEDI().error(12,context,cooked,null,null,null,rt.code());
        else
            checkLength(dialect,rt,context,cooked);
        // Neither branch alters the value, so leading zeros survive in both directions.
        return cooked;
    }

    @Override
    public String sample(Runtype rt)
     {
        // HL7 sequence numbers have at most 4 digits.
        return Integer.toString(Numbers.random(1,9999));
    }
}
