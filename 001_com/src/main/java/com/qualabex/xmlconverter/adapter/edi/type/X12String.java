package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * String
 * String: AN
 */
public class X12String extends X12ProtoType {

    @Override public String getExternalName()
     {
        return "AN";
    }

    @Override public String getInternalName()
     {
        return "s";
    }

    @Override public String getJavaType()
     {
        return "String";
    }

    @Override public String getDescription()
     {
        return "String";
    }

    @Override public int length() {return -1;}

    @Override public char[] padding() {return new char[]{(char)-1,' '};}

    @Override public DataTypeFacet[] getFacets() {return FACETS;}

    public static final DataTypeFacet[] FACETS=
    {
        DataTypeFacet.SAMPLE
    };

    @Override
    public String toEDI(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        // Only the right end is trimmed, so leading spaces are kept.
        cooked=cooked==null?"":Str.rtrim(cooked," \t\r\n");
        // Padding comes before validation, so the padded length is the one checked.
        cooked=padSpace(rt,cooked);

        // An escaped single character in I15/I65 is not size checked
        if( (rt.code().equals("I15") || rt.code().equals("I65"))
            &&
            cooked.matches("\\\\u[0-9a-fA-F]{4}"))
            ;
        else
            validateCookedSize(dialect,rt,context,cooked);
            
        // Size problems are reported through the dialect, and the value is returned either way.
        return cooked;
    }

    @Override
    public String[] toXML(Dialect dialect,Runtype rt,String cooked,EDIContext context)throws ConverterException
     {
        cooked=cooked==null?"":Str.rtrim(cooked," \t\r\n");

        int length=cooked.length();
        if( (rt.code().equals("I15") || rt.code().equals("I65") )
            &&
            cooked.matches("\\\\u[0-9a-fA-F]{4}"))
            length=1;

        if( dialect.getEDI().getCheckLength() &&
            rt.maximum()>0 &&
            length > rt.maximum())
         {
            dialect.getEDI().error(5,context,""+cooked.length(),""+rt.maximum());
        }
        return new String[]{cooked,null};
    }

    @Override
    public String sample(Runtype rt)
     {
        int size=rt.maximum();

        // Caps sample strings at 50 characters unless the minimum is larger. A maximum of 80 with
        // a minimum of 60 gives a cap of 60.
        if(size>50)
            size=Math.max(rt.minimum(),50);

        return Sample.randomString(rt.minimum(),size,false,true)[0];
    }
}
