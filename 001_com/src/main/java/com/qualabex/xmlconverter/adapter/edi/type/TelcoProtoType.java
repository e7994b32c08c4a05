package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.telco.TELCO;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * A parent class all telco types should inherit from.
 */
public abstract class TelcoProtoType extends ProtoType
{

  /**
   * Fits a cooked value to r.maximum(), keyed on the first character of the internal type name.
   * 'u'/'n' lose leading zeroes and 's'/'p' lose trailing spaces, but only when the value is over
   * the maximum; other types, such as TelcoDate's 'd', are never trimmed or padded. Example:
   * "000123" with maximum 5 becomes "123", and in a fixed-width segment it is padded back to
   * "00123".
   */
  protected String doFixed(final Dialect d, final Runtype r, EDIContext loc, String cooked) throws ConverterException {

    // blunt reduction to force EDI fit to xml define type size
    if (cooked.length() > r.maximum()) {
      if (r.type().charAt(0) == 'u' || r.type().charAt(0) == 'n')
        cooked = Str.ltrim(cooked,'0');
      else if (r.type().charAt(0) == 's' || r.type().charAt(0) == 'p')
        cooked = Str.rtrim(cooked,' ');
    }

    // check 'sized' value for non-variable items (0 indicates a variable item)
    boolean isFixedWidth = TELCO.isFixedWidth(loc.getSegmentName());
    // A maximum of 0 marks a variable item, so it gets no error and no truncation; otherwise an
    // overlong value is reported when the segment is fixed-width or length checking is on.
    if (r.maximum() > 0 && cooked.length() > r.maximum() && (isFixedWidth || d.getEDI().getCheckLength())) {
      d.getEDI().error(5, loc, ""+cooked.length(), ""+r.maximum());
      // Only fixed-width segments are cut to the maximum; variable ones keep the overlong value
      // after the report.
      if (isFixedWidth)
        cooked = cooked.substring(0, r.maximum());
    }

    // conversion, TELCO still does some number padding
    if (isFixedWidth) {
      if (r.type().charAt(0) == 'u' || r.type().charAt(0) == 'n')
        cooked = Str.lpad(cooked,r.maximum(),'0');
      else if (r.type().charAt(0) == 's' || r.type().charAt(0) == 'p')
        cooked = Str.rpad(cooked,r.maximum(),' ');
    }

    return cooked;
  }

  /**
   * This is a generic attempt to perform basic operations to convert a string possibly containing a
   * number in XML form to an EDI string of digits with an implied decimal (no calculation performed)
   *
   * @param d a dialect object to report any errors to
   * @param r runtype containing description of the datase field element
   * @param fileContext location in the file currently being processed
   * @param raw XML string form
   * @param isSigned true for a signed number
   * @return a string containing a number
   */
  protected String doNumberToEDI(Dialect d, Runtype r, EDIContext fileContext, String raw, boolean isSigned) throws ConverterException
  {
    // convert null to 0
    String cooked = raw == null ? "" : raw.trim();

    // no calculation, no range shifting
    StrBuilder sb = new StrBuilder();
    // dot is -1 until a '.' is seen, then counts the fraction digits still allowed by r.scale().
    // At 0, later zeroes are dropped silently and nonzero digits are dropped with error 75.
    // Example, scale 2: "12.345" gives "1234", "12.3" gives "1230", "0.5" gives "50". Leading
    // zeroes before the point are skipped, so "007" gives "7".
    int dot = -1;

    //  See if this number is negative
    boolean shouldBeNegative = isSigned && cooked.length() > 0 && cooked.charAt(0) == '-';

    //  Process each digit
    for (int i=(shouldBeNegative ? 1 : 0); i < cooked.length(); i++) {

      char c = cooked.charAt(i);

      // skip leading and decimal zeroes
      if (sb.length() == 0 && dot == -1 && c == '0')
      {
        // .. okay to skip
      }
      else if (dot == 0 && c == '0') {
        // don't add the zero
      }
      else if (dot != 0 && (c >= '0' && c <= '9')) {
        sb.append(c);
        if (dot > 0)
          dot--;
      }
      else if (c >= '1' && c <= '9') {
        // bleed to EDI (discard fractional part)
        d.getEDI().error(75, fileContext, sb.toString(), null, null, null, r.code());
      }
      else if (dot == -1 && c == '.') {
        // A second '.' no longer matches here and falls through to the invalid-character error.
        dot = r.scale();
      }
      else {
        // invalid character
        d.getEDI().error(1036, fileContext, cooked, null, null, null, r.code());
      }
    }

    // use implied decimal scale but adjust negative exponent values for proper length calculation
    if (dot == -1)
      dot = r.scale();

    // Fills the fraction digits that were not supplied; "5" with scale 2 becomes "500".
    while (dot > 0) {
      dot--;
      sb.append('0');
    }

    // check to make sure the string fits within the field maximum
    if (sb.length() > r.maximum() && r.maximum() > 0)
      d.getEDI().error(5, fileContext, ""+sb.length(), ""+r.maximum(), null, fileContext.getElementName(), ""+sb.length());

    // drop leading zeroes beyond the minimum length (no rounding)
    while (sb.length() > r.minimum() && sb.charAt(0) == '0') {
      // Leading zeroes are removed only down to r.minimum(), never past it.
      sb.deleteCharAt(0);
    }

    // pad with leading zeroes up to the minimum length
    while (sb.length() < r.minimum()) {
      // Pads up to r.minimum(); an empty input with minimum 3 becomes "000".
      sb.insert(0,'0');
    }

    // now, if this is a signed number, replace the last digit using '}JKLMNOPQR' for negative
    // and '{ABCDEFGHI' for positive
    if (isSigned)
    {
      // this is an EDI charset, switch last character to signed version
      if (sb.length() == 0)
        sb.append('0');
      int o = sb.charAt(sb.length()-1) - '0';
      // The last digit indexes a sign table, so 12 becomes "1B" and -12 becomes "1K".
      char c = (shouldBeNegative ? "}JKLMNOPQR" : "{ABCDEFGHI").charAt(o);
      sb.setCharAt(sb.length()-1, c);
    }

    return sb.toString();
  }

  /**
   * This is a generic attempt to perform basic operations to convert a string possibly containing a
   * number in EDI form to an XML string of digits with a decimal symbol and range shift.
   *
   * @param d a dialect object to report any errors to
   * @param r runtype containing description of the datase field element
   * @param loc location in the file currently being processed
   * @param raw numeric string in EDI form
   * @param isSigned true for a signed number
   * @return a string containing a number
   */
  protected String doNumberToXML(Dialect d, Runtype r, EDIContext loc, String raw, boolean isSigned) throws ConverterException
  {
    // convert null to 0 (we already filtered out to make sure if blanks, blanks are allowed)
    String cooked = raw == null ? "" : raw.trim();

    // no calculation, no range shifting
    StrBuilder sb = new StrBuilder();
    boolean neg = false;

    //  Process each digit
    for (int i=0; i < cooked.length(); i++)
    {
      //  Set our character
      char c = cooked.charAt(i);

      //  See if this number is negative
      if (isSigned && i == cooked.length()-1)
      {
        // Only the final character carries the sign: '{' to 'I' means positive, '}' to 'R' means
        // negative. Example: "12K" becomes "-122" before rescaling. Any other final character is
        // reported as error 129 and kept unchanged.
        int o = "{ABCDEFGHI".indexOf(c);
        if (o != -1)
        {
          c = (char)('0'+o);
        }
        else
        {
          o = "}JKLMNOPQR".indexOf(c);
          if (o != -1)
          {
            neg = true;
            c = (char)('0'+o);
          }
          else {
            d.getEDI().error( 129, loc, cooked, null, null, null, r.code() );
          }
        }
      }

      //  Append the character to the stringbuffer
      sb.append( c );
    }

    // drop leading zeroes beyond the minimum length, keeping at least one digit
    while (sb.length() > r.minimum() && sb.length() > 1 && sb.charAt(0) == '0')
      sb.deleteCharAt(0);

    // restore the sign
    if (neg)
      sb.insert(0, '-');

    // do not return a string with a comma but use a period and adjust range
    return Numbers.rescale(sb.toString(),r.scale(),'.',true);
  }

  /**
   * Just check to see if a numeric text field exceeds it's maximum
   * accepted significant digit size.
   */
  protected String checkTextLength(Dialect d, Runtype r, EDIContext fileContext, String cooked) throws ConverterException
  {
    // count digits from the first non-zero digit or the decimal point on
    boolean this_is_the_beginning = false;
    // Counts significant digits only: zeroes before the first nonzero digit or the point are not
    // counted, and other characters are ignored. "007.50" counts 3. The value is returned
    // unchanged; an overlong one is only reported.
    int length = 0;
    for (int i=0;i < cooked.length();i++) {
      char c = cooked.charAt(i);
      if (c == '.')
        this_is_the_beginning = true;
      else if (c == '0' && this_is_the_beginning)
        length++;
      else if (c >= '1' && c <= '9') {
        length++;
        this_is_the_beginning = true;
      }
    }

    // post the run-off error
    if (length > r.maximum())
      d.getEDI().error(5, fileContext, Integer.toString(length), Integer.toString(r.maximum()));

    // send back the cooked value
    return cooked;
  }

}
