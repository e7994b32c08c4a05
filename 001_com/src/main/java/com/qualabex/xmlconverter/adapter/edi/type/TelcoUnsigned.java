package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Unsigned number type for telco, digits only
 */
public class TelcoUnsigned extends TelcoProtoType
{
  public TelcoUnsigned(int scale)
  {
    // As in TelcoSigned, FACETS has no SCALE, so this value replaces WILL_NOT_SCALE and isNumeric
    // reports true. Scale 2 gives "u2", "U2" and BigDecimal; scale 0 gives "u", "U0" and
    // BigInteger.
    m_scale = scale;
    m_internal = scale == 0 ? "u" : "u"+scale;
    m_external = "U"+scale;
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

  /** unsigned number */
  public boolean isUnsignedNumeric() { return true; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** an array of characters indicating padding orientation for this type */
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
   * @return the string in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    // no raw string, no data
    String cooked = raw == null ? "" : Str.trim(raw," \t");

    // Unsigned, so a leading '-' is reported as an invalid character by the conversion.
    if (cooked.length() > 0)
      cooked = doNumberToEDI(d, r, loc, cooked, false);

    // an empty optional variable-length value stays empty
    if (cooked.length() == 0 && r.isMandatory() == false && r.minimum() != r.maximum())
      return "";

    // just to be consistent, pad it a little if necessary
    if (cooked.length() < r.minimum())
      cooked = Str.lpad(cooked, r.minimum(), '0');

    // fixed-width segments get the number zero-padded to the field
    return doFixed(d, r, loc, cooked);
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
    // nothing in, nothing out, first trim
    String cooked = raw == null ? "" : Str.trim(raw," \t");

    // convert as an unsigned number, the last character is a plain digit
    cooked = doNumberToXML(d, r, loc, cooked, false);

    // check to make sure the string fits within proper xml-bounds
    cooked = checkTextLength(d,r,loc,cooked);

    // show it
    return new String[]{cooked,null};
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
