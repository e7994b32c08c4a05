package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * A parent class all AL3 types should inherit from.
 * <p>
 * AL3 records are fixed width: each field takes exactly the maximum length of its element. The
 * types convert the value only; the segment pads it to the field width with the characters that
 * {@link #padding()} names, and reads it back with the padding still on.
 */
public abstract class AL3ProtoType extends ProtoType
{

  /**
   * Cuts a cooked value to the field width. An overlong value is reported as error 5, and only the
   * first r.maximum() characters are kept, since a longer value would shift every later field of
   * the record.
   */
  protected String fit(final Dialect d, final Runtype r, EDIContext loc, String cooked) throws ConverterException
  {
    if (r.maximum() > 0 && cooked.length() > r.maximum())
    {
      d.getEDI().error(5, loc, ""+cooked.length(), ""+r.maximum());
      cooked = cooked.substring(0, r.maximum());
    }
    return cooked;
  }

  /**
   * Reports error 120 for the first character of value that allowed does not accept; a null
   * allowed accepts the printable ASCII characters. The value is not changed.
   */
  protected void checkCharacters(final Dialect d, EDIContext loc, String value, String allowed) throws ConverterException
  {
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      boolean ok = allowed == null ? (c >= ' ' && c < 127) : allowed.indexOf(c) != -1;
      if (!ok)
      {
        d.getEDI().error(120, loc, ""+c, value);
        return;
      }
    }
  }

  /**
   * Converts an XML number without its sign, "12.5" or "0012", to the digits of the EDI form with
   * the decimal point implied: with scale 2 they give "1250" and "1200". Fraction digits beyond
   * the scale are dropped; a nonzero one is reported as error 75. A character that is neither a
   * digit nor the first '.' is reported as error 12, and null is returned then. Leading zeroes
   * are dropped, but at least one digit is kept.
   */
  protected String numberToEDI(final Dialect d, final Runtype r, EDIContext loc, String number, int scale) throws ConverterException
  {
    StrBuilder sb = new StrBuilder(number.length() + scale);
    // fraction digits taken so far, -1 before the decimal point
    int fraction = -1;
    boolean lost = false;
    for (int i = 0; i < number.length(); i++)
    {
      char c = number.charAt(i);
      if (c >= '0' && c <= '9')
      {
        if (fraction >= scale)
        {
          if (c != '0')
            lost = true;
          continue;
        }
        sb.append(c);
        if (fraction >= 0)
          fraction++;
      }
      else if (c == '.' && fraction == -1)
      {
        fraction = 0;
      }
      else
      {
        d.getEDI().error(12, loc, number, null, null, null, r.code());
        return null;
      }
    }
    if (lost)
      d.getEDI().error(75, loc, number, null, null, null, r.code());
    if (fraction == -1)
      fraction = 0;
    while (fraction < scale)
    {
      sb.append('0');
      fraction++;
    }
    while (sb.length() > 1 && sb.charAt(0) == '0')
      sb.deleteCharAt(0);
    return sb.toString();
  }

  /**
   * Converts the digits of an EDI number with implied decimals to an XML number: with scale 2,
   * "0001250" gives "12.5". Anything but digits is reported as error 12, and null is returned
   * then.
   */
  protected String numberToXML(final Dialect d, final Runtype r, EDIContext loc, String digits, int scale) throws ConverterException
  {
    for (int i = 0; i < digits.length(); i++)
    {
      if (digits.charAt(i) < '0' || digits.charAt(i) > '9')
      {
        d.getEDI().error(12, loc, digits, null, null, null, r.code());
        return null;
      }
    }
    return Numbers.rescale(digits, scale, '.', true);
  }

}
