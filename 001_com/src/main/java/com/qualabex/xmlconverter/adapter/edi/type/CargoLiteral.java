/*
 * Marks Cargo-IMP literal fields through isLiteral and passes their values through unchanged in
 * both directions, with no null handling, size checks or character checks. Its FACETS array is
 * empty, so unlike the sibling types it lists no SAMPLE facet. sample still builds a random
 * alphabetic value between the runtime minimum and maximum.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
A prototypical data type for Cargo-IMP 2000 <code>L</code> fields, 
which normally hold only constants. 
*/

public class CargoLiteral extends CargoProtoType {

   public CargoLiteral() {

      super();
   }

public String getExternalName() {
   return "L";
}

public String getInternalName() {
   return "'";
}

public String getJavaType() {
   return "String";
}

public String getDescription() {
   return "Literal";
}

public char asMask() {
   return '\'';
}

public boolean isLiteral() {
   return true;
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
   };

public String toEDI(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   // A null raw comes back as null, whereas the other Cargo types turn it into an empty string.
   return raw;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   return new String[] { raw, null };
}

public String sample(Runtype rt) {
   return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
}

}
