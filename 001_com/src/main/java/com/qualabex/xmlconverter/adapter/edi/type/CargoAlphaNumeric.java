/*
 * Converts Cargo-IMP alphanumeric field values between EDI and XML with the same steps as the
 * alphabetic type. Null becomes an empty string, toEDI checks the length bounds before the text
 * checks, and toXML runs only the text checks.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
A prototypical data type for Cargo-IMP 2000 <code>AN</code> fields 
*/

public class CargoAlphaNumeric extends CargoProtoType {

   public CargoAlphaNumeric() {

      super();
   }

public String getExternalName() {
   return "AN";
}

public String getInternalName() {
   return "m";
}

public String getJavaType() {
   return "String";
}

public String getDescription() {
   return "Alphanumeric";
}

/**
 * CargoProtoType.match accepts 'm' as digits 0 to 9 and capital letters A to Z. Lowercase letters
 * and punctuation stop the match and raise the character error.
 */
public char asMask() {
   return 'm';
}

public int length() {
   return -1;
}

public char[] padding() {
   return new char[] {'\uFFFF', ' '};
}

public DataTypeFacet[] getFacets() {
   return FACETS;
}

public static final DataTypeFacet[] FACETS = {
   DataTypeFacet.SAMPLE };

public String toEDI(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   // Example: with maximum 5, "ABCDEFG" reports the size error and returns "ABCDE" without the
   // character checks.
   if (!validateCookedSize(d, rt, ctx, cooked)) return cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   doTextChecks(d, rt, ctx, cooked);

   return cooked;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   doTextChecks(d, rt, ctx, cooked);

   return new String[] { cooked, null };
}

public String sample(Runtype rt) {
   return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
}

}
