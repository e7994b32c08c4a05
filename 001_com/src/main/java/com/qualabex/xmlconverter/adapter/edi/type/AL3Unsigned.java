package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Unsigned number type for AL3: digits only, with the decimal point implied by the scale
 */
public class AL3Unsigned extends AL3ProtoType
{
  public AL3Unsigned(int scale)
  {
    // As for TelcoSigned, FACETS has no SCALE, so this value replaces WILL_NOT_SCALE and isNumeric
    // reports true. Scale 2 gives "u2", "N2" and BigDecimal; scale 0 gives "u0", "N0" and
    // BigInteger.
    m_scale = scale;
    m_internal = "u"+scale;
    m_external = "N"+scale;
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
  public String getDescription() { return m_scale == 1 ? "Unsigned Number (1 decimal)" : "Unsigned Number ("+m_scale+" decimals)"; }

  /** positive or zero only */
  public boolean isUnsignedNumeric() { return true; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** right-justified, padded on the left with zeroes */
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
   * @param raw input XML string
   * @param loc where we are in the file - used for error reporting
   * @return the digits in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return "";
    // A minus sign is reported (error 173) and dropped; a plus sign is dropped silently.
    if (cooked.charAt(0) == '-')
    {
      d.getEDI().error(173, loc, cooked);
      cooked = cooked.substring(1);
    }
    else if (cooked.charAt(0) == '+')
      cooked = cooked.substring(1);
    String digits = numberToEDI(d, r, loc, cooked, m_scale);
    return digits == null ? cooked : fit(d, r, loc, digits);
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
    // A blank field has no value.
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return Nothing;
    String number = numberToXML(d, r, loc, cooked, m_scale);
    return new String[]{number == null ? cooked : number,null};
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    // At most 15 digits, the most a sample number has.
    int size = Math.min(r.maximum(), 15);
    return Sample.randomNumber(Math.min(r.minimum(), size), size, m_scale, false)[0];
  }
}
