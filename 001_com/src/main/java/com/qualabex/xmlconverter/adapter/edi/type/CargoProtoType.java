/*
 * Holds the shared validation that Cargo-IMP types call from toEDI and toXML. validateCookedSize
 * checks the length bounds. doTextChecks applies a code-list subset or else a code table and then
 * a character match, and doNumericChecks applies only the character match. match returns how many
 * leading characters fit, using fixed patterns for codes 725, 512, 307 and 800 and a per-character
 * type test for all other codes.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;

/**
Abstract parent class for such <code>ProtoType</code> classes
which are used to decode Cargo-IMP 2000 formatted text.
*/

public abstract class CargoProtoType extends ProtoType {

public abstract char asMask();

/**
 * Reports the error and returns false so callers can truncate and skip further checks. A length
 * exactly at the minimum or maximum passes.
 */
protected boolean validateCookedSize(Dialect d, Runtype rt, EDIContext ctx, String cooked) throws ConverterException {

   if (cooked.length() < rt.minimum()) {
      d.getEDI().error(1030, ctx, "" + cooked.length(), "" + rt.minimum());
      return false;
   }
   if (cooked.length() > rt.maximum()) {
      d.getEDI().error(1029, ctx, "" + cooked.length(), "" + rt.maximum());
      return false;
   }

   return true;
}

protected void doTextChecks(Dialect d, Runtype rt, EDIContext ctx, String cooked) throws ConverterException {

   // With a subset, only membership is checked, and the table and character checks are skipped.
   if (rt.hasSubset()) {
      if (!rt.isInCodelistSubset(cooked))
         d.getEDI().error(119, ctx, cooked, rt.getSortedCodelistSubset());
   }
   else {
      if (!doTableCheck(d, rt, cooked))
         d.getEDI().error(1032, ctx, cooked, rt.table(), null, null, rt.table());
      else {
         // Character-wise match of field type
         int  matchLength = match(new StrBuilder(cooked), 0, rt);
         // matchLength is the index of the first unmatched character. For example, type 'a' and
         // "AB1C" give 2, so the error names '1'.
         if (matchLength < cooked.length())
            d.getEDI().error(120, ctx, "" + cooked.charAt(matchLength), cooked);
      }
   }
}

protected void doNumericChecks(Dialect d, Runtype rt, EDIContext ctx, String raw)
   throws ConverterException {

   // The match is skipped only when a subset exists and contains the value.
   if (!rt.hasSubset() || !rt.isInCodelistSubset(raw)) {
      int  matchLength = match(new StrBuilder(raw), 0, rt);
      if (matchLength < raw.length())
         d.getEDI().error(120, ctx, "" + raw.charAt(matchLength), raw);
   }
}

/**
 @return false when value not found in table, else true
 */

public static boolean doTableCheck(Dialect d, Runtype rt, String raw)
   throws ConverterException {

   if (!d.getEDI().getCheckCodelist()) return true; // Suppress checks explicitly?

   if (rt.table() == null) return true; // Table not coded?

   try {
      // A null decode means the value is absent from the table. An IOException from the lookup is
      // rethrown as a ConverterException.
      if (d.decodeValue(rt.table(), raw) == null) return false;
   }
   catch (IOException ioe) {
      throw ConverterException.wrapAsConverterException(ioe);
   }

   return true;
}

/**
 @return number of matched characters
 */

public static int match(StrBuilder buffer, int offset, Runtype rt) {

   if ("725".equals(rt.code()) || "512".equals(rt.code())) { // optional capital letter followed by three digits
      // Four characters are tried before three, so "A123" gives 4 and "123X" gives 3.
      if (buffer.length()-offset >= 4 && Is.isCapsLetter(buffer.charAt(offset)) &&
         Is.isDigit(buffer.charAt(offset+1)) && Is.isDigit(buffer.charAt(offset+2)) &&
         Is.isDigit(buffer.charAt(offset+3)))
         return 4;
      else if (buffer.length()-offset >= 3 && Is.isDigit(buffer.charAt(offset)) &&
         Is.isDigit(buffer.charAt(offset+1)) && Is.isDigit(buffer.charAt(offset+2)))
         return  3;
      else
         return 0;
   }
   else if ("307".equals(rt.code())) { // three capital letters or two letters/digits
      if (buffer.length()-offset >= 3 && Is.isCapsLetter(buffer.charAt(offset)) &&
         Is.isCapsLetter(buffer.charAt(offset+1)) && Is.isCapsLetter(buffer.charAt(offset+2)))
         return 3;
      else if (buffer.length()-offset >= 2 &&
         (Is.isDigit(buffer.charAt(offset)) || Is.isCapsLetter(buffer.charAt(offset))) &&
         (Is.isDigit(buffer.charAt(offset+1)) || Is.isCapsLetter(buffer.charAt(offset+1))))
         return  2;
      else
         return 0;
   }
   else if ("800".equals(rt.code())) { // three or four digits with an optional capital letter suffix
      // Example: "123A" gives 4, "1234B" gives 5, "12345" gives 4, "123-" gives 3 and "12A" gives
      // 0.
      if (buffer.length()-offset < 3)
         return 0;
      else if (!Is.isDigit(buffer.charAt(offset)))
         return 0;
      else if (!Is.isDigit(buffer.charAt(offset+1)))
         return 0;
      else if (!Is.isDigit(buffer.charAt(offset+2)))
         return 0;
      else if (buffer.length()-offset >= 4) {
         if (Is.isCapsLetter(buffer.charAt(offset+3)))
            return 4;
         else if (!Is.isDigit(buffer.charAt(offset+3)))
            return 3;
         else {
            if (buffer.length()-offset >= 5 && Is.isCapsLetter(buffer.charAt(offset+4)))
               return  5;
            else
               return  4;
         }
      }
      else
         return 3;
   }

   // The special codes return before this point. For any other code, a value starting with an
   // excluded string matches zero characters.
   Iterator<String> t = rt.getExcludedValuesIterator();
   while (t != null && t.hasNext()) {
      String v = t.next();
      if (buffer.startsWith(v, offset)) return 0;
   }

   char type = rt.type().charAt(0);
   int max = rt.maximum();
   int ofs;
   char c;

   for (ofs=0; ofs < max && ofs+offset < buffer.length(); ofs++) {
      c = buffer.charAt(ofs+offset);

      // Positions covered by getExtra() take their letter from it. After the extra string ends,
      // type keeps its last extra letter.
      if (rt.getExtra() != null && ofs < rt.getExtra().length())
         type = rt.getExtra().charAt(ofs);

      switch (type) {
         case 'a': if (c < 'A' || c > 'Z') return ofs; break;
         case 'm': if (c < '0' || (c > '9' && c < 'A') || c > 'Z') return ofs; break;
         case 's': if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
            c == '-' || c == '.' || c == ' ' || (c == '/' && rt.code().equals("LIN"))))
            return ofs;
         break;
         case 'n': if (c < '0' || c > '9') return ofs; break;
         case 'r': if (!((c >= '0' && c <= '9') || c == '.')) return ofs; break;

         // Letters not listed here, such as the literal mask, accept any character.
         default: break;
      }
   }

   // The count is capped by rt.maximum() and the remaining buffer, so a longer value gets an error
   // naming its first character past the maximum.
   return ofs;
}

}
