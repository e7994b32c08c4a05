/*
 * Converts Cargo-IMP free-form text field values between EDI and XML. Null becomes an empty
 * string, toEDI checks the length bounds and then runs the text checks, and toXML runs only the
 * text checks.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
A prototypical data type for Cargo-IMP 2000 <code>TX</code> fields, 
which hold free-form text. 
*/

public class CargoText extends CargoProtoType {

   public CargoText() {

      super();
   }

public String getExternalName() {
   return "TX";
}

public String getInternalName() {
   return "s";
}

public String getJavaType() {
   return "String";
}

public String getDescription() {
   return "Free-Form Text";
}

/**
 * In CargoProtoType.match, 's' accepts capital letters, digits, '-', '.' and space, and '/' only
 * for runtime code "LIN". Lowercase letters stop the match.
 */
public char asMask() {
   return 's';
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

   // When the size check fails the value is cut to at most rt.maximum() and the text checks are skipped.
   if (!validateCookedSize(d, rt, ctx, cooked)) return cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   doTextChecks(d, rt, ctx, cooked);

   return cooked;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   // There is no size check here. An oversize value is reported by the character match at its
   // first character past rt.maximum(), unless a subset applies or the table check fails first.
   doTextChecks(d, rt, ctx, cooked);

   return new String[] { cooked, null };
}

public String sample(Runtype rt) {
   return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
}

}
