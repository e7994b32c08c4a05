package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Signed number type for AL3: digits with the decimal point implied by the scale, followed by the
 * sign character '+' or '-' in the last position of the field
 */
public class AL3Signed extends AL3ProtoType
{
  public AL3Signed(int scale)
  {
    // Scale 2 gives "n2", "S2" and BigDecimal; scale 0 gives "n0", "S0" and BigInteger.
    m_scale = scale;
    m_internal = "n"+scale;
    m_external = "S"+scale;
    m_javatype = scale == 0 ? "BigInteger" : "BigDecimal";
  }
  private String m_internal;
  private String m_external;
  private String m_javatype;

  /** an external name used by methods */
  public String getExternalName() { return m_external; }

  /** an internal name used by methods */
  public String getInternalName() { return m_internal; }

  /** internal Java type */
  public String getJavaType() { return m_javatype; }

  /** a description of this DataType */
  public String getDescription() { return m_scale == 1 ? "Signed Number (1 decimal)" : "Signed Number ("+m_scale+" decimals)"; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** right-justified, padded on the left with zeroes (the sign stays last) */
  public char[] padding() { return new char[]{'0', Character.MAX_VALUE}; }

  /** nothing special but we do have a sample method */
  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

  /**
   * Only SAMPLE; the scale comes from the constructor instead.
   */
  public final static DataTypeFacet[] FACETS = new DataTypeFacet[] {
    DataTypeFacet.SAMPLE
  };

  // /////////// CONVERSION METHODS ///////////

  /**
   * convert a string in XML format to a string in EDI format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input XML string, "-12.5" or "+12.5" or "12.5"
   * @param loc where we are in the file - used for error reporting
   * @return the digits followed by the sign, "1250-" for "-12.5" with scale 2
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return "";
    boolean negative = cooked.charAt(0) == '-';
    if (negative || cooked.charAt(0) == '+')
      cooked = cooked.substring(1);
    String digits = numberToEDI(d, r, loc, cooked, m_scale);
    if (digits == null)
      return fit(d, r, loc, raw.trim());
    // A zero is never negative.
    if (Str.ltrim(digits,'0').length() == 0)
      negative = false;
    return fit(d, r, loc, digits + (negative ? '-' : '+'));
  }

  /**
   * convert a string in EDI format to a string in XML format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input EDI string
   * @param loc where we are in the file - used for error reporting
   * @return 2-element array containing an XML string followed by the preferred java type
   */
  public String[] toXML(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return Nothing;
    // The last character is the sign: '-' for negative, '+' for positive. A last digit means a
    // value written without its sign, which is taken as positive. Anything else is error 129.
    boolean negative = false;
    char sign = cooked.charAt(cooked.length()-1);
    if (sign == '-' || sign == '+')
    {
      negative = sign == '-';
      cooked = cooked.substring(0, cooked.length()-1);
    }
    else if (sign < '0' || sign > '9')
    {
      d.getEDI().error(129, loc, cooked, null, null, null, r.code());
      return new String[]{cooked,null};
    }
    String number = numberToXML(d, r, loc, cooked.length() == 0 ? "0" : cooked, m_scale);
    if (number == null)
      return new String[]{cooked,null};
    if (negative && !number.equals("0"))
      number = '-' + number;
    // With the /sign option, positive values carry an explicit plus sign.
    else if (d.getEDI().usePlusSign())
      number = '+' + number;
    return new String[]{number,null};
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    // One position of the field holds the sign.
    int size = Math.max(1, Math.min(r.maximum() - 1, 15));
    return Sample.randomNumber(Math.min(r.minimum(), size), size, m_scale, true)[0];
  }
}
