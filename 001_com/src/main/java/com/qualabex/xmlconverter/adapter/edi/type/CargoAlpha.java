/*
 * Converts Cargo-IMP alphabetic field values between EDI and XML. Both directions turn null into
 * an empty string and run the inherited text checks. Only toEDI first checks the length against
 * the runtime minimum and maximum. The mask letter 'a' is the case that CargoProtoType.match tests
 * as capital letters A to Z.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
A prototypical data type for Cargo-IMP 2000 <code>A</code> fields. 
*/

public class CargoAlpha extends CargoProtoType {

   public CargoAlpha() {

      super();
   }

public String getExternalName() {
   return "A";
}

public String getInternalName() {
   return "a";
}

public String getJavaType() {
   return "String";
}

public String getDescription() {
   return "Alphabetic";
}

public char asMask() {
   return 'a';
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

   // A failed size check returns the value cut to rt.maximum() and skips the character checks. A
   // value that is too short comes back whole.
   if (!validateCookedSize(d, rt, ctx, cooked)) return cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   doTextChecks(d, rt, ctx, cooked);

   return cooked;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   doTextChecks(d, rt, ctx, cooked);

   // The second array slot is null for this type.
   return new String[] { cooked, null };
}

public String sample(Runtype rt) {
   return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
}

}
