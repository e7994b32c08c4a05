/*
 * Converts Cargo-IMP whole-number field values between EDI and XML as text. toEDI runs the size
 * check, and both directions run the numeric character checks. For the runtime code equal to
 * AWB_SERIALNUM, both directions also test the eighth digit as a check digit over the first seven
 * and report error 118 with the expected digit. toXML trims surrounding whitespace first, while
 * toEDI keeps it, so spaces there reach the character checks.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;

/**
A prototypical data type for Cargo-IMP 2000 <code>NM</code> fields which hold integers.
* @see CargoDecimal
*/

public class CargoNumeric extends CargoProtoType {

   public CargoNumeric() {

      super();

      m_scale = -1002;
   }

public String getExternalName() {
   return "NM";
}

public String getInternalName() {
   return "n";
}

public String getJavaType() {
   return "BigInteger";
}

public String getDescription() {
   return "Whole Number";
}

public char asMask() {
   return 'n';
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

// Currently only used for AWB Serial Number
public static final String AWB_SERIALNUM = "113";

public String toEDI(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw);

   // A failed size check returns the truncated value before the check-digit and character checks
   // run.
   if (!validateCookedSize(d, rt, ctx, cooked)) return cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   if (rt.code().equals(AWB_SERIALNUM)) checkAWBSerialNum(d, rt, ctx, cooked);
   doNumericChecks(d, rt, ctx, cooked);

   return cooked;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = (raw == null ? "" : raw.trim());

   if (rt.code().equals(AWB_SERIALNUM)) checkAWBSerialNum(d, rt, ctx, cooked);
   doNumericChecks(d, rt, ctx, cooked);

   return new String[] { cooked, null };
}

public String sample(Runtype rt) {
   return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
}

private void checkAWBSerialNum(Dialect d, Runtype rt, EDIContext ctx, String value)
   throws ConverterException {

   if (!checkAWBCheckDigit(value))
      d.getEDI().error(118, ctx, value, "" + calcAWBCheckDigit(value));
}

private static boolean checkAWBCheckDigit(String value) {

   // Any length other than 8 fails, so a seven-digit serial without its check digit is reported.
   if (value.length() != 8) return false;

   char desiredCheck = calcAWBCheckDigit(value);

   return (desiredCheck == value.charAt(7));
}

/**
 The check digit is the value of the first seven digits modulo 7.
 */

private static char calcAWBCheckDigit(String value) {

   int val;

   // Eight or more characters use only the first seven, and shorter input is converted whole.
   // Example: "12345675" gives 1234567, and 1234567 % 7 = 5, so the expected digit is '5' and the
   // value passes.
   if (value.length() >= 8) {
      val = Numbers.toInteger(10, value, 0, 7);
   }
   else {
      val = Numbers.toInteger(value);
   }

   return "0123456".charAt (val % 7);
}

}
