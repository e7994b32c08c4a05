package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Signed number type for telco, the sign is carried in the last character
 */
public class TelcoSigned extends TelcoProtoType
{
  public TelcoSigned(int scale)
  {
    // This is set after ProtoType's constructor, and FACETS has no SCALE, so this value replaces
    // WILL_NOT_SCALE and isNumeric reports true. Scale 2 gives "n2", "N2" and BigDecimal; scale 0
    // gives "n", "N0" and BigInteger.
    m_scale = scale;
    m_internal = scale == 0 ? "n" : "n"+scale;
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
  public String getDescription() { return m_scale == 1 ? "Signed Number (1 decimal)" : "Signed Number ("+m_scale+" decimals)"; }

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

    // only performs conversion
    if (cooked.length() > 0)
      cooked = doNumberToEDI(d, r, loc, cooked, true);

    // an empty optional variable-length value stays empty
    if (cooked.length() == 0 && r.isMandatory() == false && r.minimum() != r.maximum())
      return "";

    // just to be consistent, pad it a little if necessary
    if (cooked.length() < r.minimum())
      cooked = Str.lpad(cooked, r.minimum(), '0');

    // show it
    return cooked;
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

    // convert as a signed number
    cooked = doNumberToXML(d, r, loc, cooked, true);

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
    // For variable-size fields with a maximum over 50, the sample length is capped at 50 but never
    // below the minimum. Minimum 3 and maximum 200 give 50; fixed-size fields keep their full
    // maximum.
    int size = r.maximum();
    if (size > 50 && r.minimum() != r.maximum())
      size = Math.max(r.minimum(), 50);
    return Sample.randomString(r.minimum(), size, false, true)[0];
  }
}
