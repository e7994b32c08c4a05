/*
 * Converts Cargo-IMP decimal field values between EDI and XML, keeping them as text. Both
 * directions first reject a second decimal point and then run the numeric checks. toEDI adds the
 * length check in between, and a failure there returns the truncated value without the numeric
 * checks.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
A prototypical data type for Cargo-IMP 2000 <code>D</code> fields which hold decimal values.
* @see CargoNumeric
*/

public class CargoDecimal extends CargoProtoType {

   public CargoDecimal() {

      super();

      m_scale = -1002;
   }

public String getExternalName() {
   return "D";
}

public String getInternalName() {
   return "r";
}

public String getJavaType() {
   return "BigDecimal";
}

public String getDescription() {
   return "Decimal";
}

/**
 * With mask 'r', CargoProtoType.match accepts only digits and '.', so a sign character stops the
 * match.
 */
public char asMask() {
   return 'r';
}

public int length() {
   return -1;
}

public char[] padding() {
   return new char[] {'0', '\uFFFF'};
}

public DataTypeFacet[] getFacets() {
   return FACETS;
}

public static final DataTypeFacet[] FACETS = {
   DataTypeFacet.SAMPLE };

public String toEDI(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   checkDoubleDecimals(d, ctx, cooked);

   if (!validateCookedSize(d, rt, ctx, cooked)) return cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   doNumericChecks(d, rt, ctx, cooked);

   return cooked;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   checkDoubleDecimals(d, ctx, cooked);

   doNumericChecks(d, rt, ctx, cooked);

   return new String[] { cooked, null };
}

/**
 * Compares the first and last position of '.', which differ only when there are two or more. For
 * example, "1.2.3" gives 1 and 3 and reports error 94. "1.5" gives 1 and 1, and "12" gives -1 and
 * -1, so both pass.
 */
private void checkDoubleDecimals(Dialect d, EDIContext ctx, String raw) throws ConverterException {

   if (raw != null && raw.indexOf('.') != raw.lastIndexOf('.')) // Two decimal signs in input
      d.getEDI().error(94, ctx, raw);
}

public String sample(Runtype rt) {
   return Sample.randomNumber(rt.minimum(), rt.maximum(), 0, false)[0];
}

}
