/*
 * Converts EDIFACT alphabetic field values between EDI and XML by cleaning them and then
 * size-checking any non-empty result. Cleaning drops trailing whitespace and reports and removes
 * digits. In the EDI direction it also pads to the minimum with spaces when length checking is
 * off.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
A prototypical data type for normal EDIFACT alphabetic (<code>A</code>) data fields.
*/

public class EdifactAlpha extends ProtoType {

public EdifactAlpha() {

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

   String cooked = cleanText(true, d, rt, ctx, (raw == null ? "" : raw));

   // An empty value skips the size check. Padding happens earlier, so a padded value already meets
   // the minimum.
   if (cooked.length() > 0 && !validateCookedSize(d, rt, ctx, cooked)) return cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   return cooked;
}

public String[] toXML(Dialect d, Runtype rt, String raw, EDIContext ctx) throws ConverterException {

   String cooked = cleanText(false, d, rt, ctx, (raw == null ? "" : raw));

   if (cooked.length() > 0 && !validateCookedSize(d, rt, ctx, cooked)) cooked = cooked.substring(0, Math.min(rt.maximum(), cooked.length()));

   return new String[] { cooked, null };
}

public String sample(Runtype rt) {
   return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
}

private String cleanText(boolean toEDI, Dialect d, Runtype rt, EDIContext ctx, String raw) throws ConverterException {

   int pos = 0;
   int len = raw.length();
   int count = 0;
   StrBuilder sb = new StrBuilder(len);

   // CR and LF count as trailing whitespace only when the clean option is on.
   String trim = (d.getEDI().getClean() ? " \t\r\n" : " \t");

   while (pos < len && trim.indexOf(raw.charAt(len-1)) != -1) len--;

   // pos stays 0 in the loop above, so only trailing characters are trimmed. An optional field
   // that is all whitespace becomes "".
   if (!rt.isMandatory() && pos == len) return "";

   for (; pos < len; pos++) {
      char c = raw.charAt(pos);
      // Only digits are reported and dropped. Lowercase letters and punctuation are kept.
      if (c >= '0' && c <= '9') {
         d.getEDI().error(80, ctx, CharHelpers.toError(c), "alpha", raw, null, rt.code());
      }
      else {
         sb.append(c);
         count++;
      }
   }

   // count holds the kept characters. For example, with minimum 3, "A1B" becomes "AB" and then "AB
   // ".
   if (toEDI && !d.getEDI().getCheckLength()) {

      while (count++ < rt.minimum()) sb.append(' ');
   }

   return sb.toString();
}

}
