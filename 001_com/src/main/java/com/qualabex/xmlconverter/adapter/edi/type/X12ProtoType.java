/*
 * Base for the X12 element types. It adds a cooked-length check that reports errors through the
 * dialect's EDI object, and a digit counter that the numeric and time subclasses use.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;

public abstract class X12ProtoType extends ProtoType {

    @Override
    protected boolean validateCookedSize(Dialect dialect,Runtype rt,EDIContext context,String cooked)throws ConverterException
     {
        // When the dialect disables length checking, every value passes. A null dialect still
        // checks but reports nothing.
        if(dialect!=null && dialect.getEDI().getCheckLength()==false)
            return true;

        // An empty optional value passes. Any other value needs at least max(1, minimum)
        // characters, so a mandatory value with minimum 0 still needs one. Error 6 means too
        // short, and error 5 means longer than a positive maximum.
        if(!(rt.isMandatory()==false && cooked.length()==0) &&
           !(cooked.length()>=Math.max(1,rt.minimum())))
         {
            if(dialect!=null)
                dialect.getEDI().error(6,context,""+cooked.length(),""+rt.minimum());
            return false;
        }
        else if(rt.maximum()>0 && cooked.length()>rt.maximum())
         {
            if(dialect!=null)
                dialect.getEDI().error(5,context,""+cooked.length(),""+rt.maximum());
            return false;
        }
        return true;
    }

    /**
     * Counts ASCII digits anywhere in the text, so "-0012.5" gives 5.
     */
    protected int digits(CharSequence buf)
     {
        int length=0;
        for(int i=buf.length()-1;i>=0;i--)
         {
            char c=buf.charAt(i);
            if(c>='0' && c<='9')
                length++;
        }
        return length;
    }
}
