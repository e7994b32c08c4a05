package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Sequence number type for telco (up to 4 digits)
 */
public class TelcoSequence extends TelcoProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "SI"; }

  /** an internal name used by methods */
  public String getInternalName() { return "q"; }

  /** internal Java type */
  public String getJavaType() { return "Short"; }

  /** a description of this DataType */
  public String getDescription() { return "Sequence"; }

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
   * Only SAMPLE, so ProtoType leaves m_scale at WILL_NOT_SCALE.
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
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException {

    // reduce
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    // The untrimmed raw is passed on and doNumberToEDI trims it itself. Because the call is
    // unsigned, a leading '-' is reported as an invalid character. Empty input skips conversion
    // and is padded to the minimum below.
    if (cooked.length() > 0)
      cooked = doNumberToEDI(d, r, loc, raw, false);

    // do length check/adjustment
    cooked = checkLength(d,loc,cooked);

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
    // convert null to 0 but trim first
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    // Unsigned, so the last character is not decoded as a sign.
    cooked = doNumberToXML(d, r, loc, cooked, false);

    // do length check/adjustment
    cooked = checkLength(d,loc,cooked);

    // show it
    return new String[]{cooked,null};
  }

  /** drop leading zeroes beyond 4 digits and report a value that is still longer */
  private String checkLength(final Dialect d, EDIContext loc, String cooked) throws ConverterException
  {
    // do range verification
    while (cooked.length() > 4 && cooked.charAt(0) == '0') {
      // Leading zeroes are dropped only beyond 4 digits, so "00012" becomes "0012". A value still
      // longer than 4 is reported as error 1029 but returned uncut.
      cooked = cooked.substring(1);
    }

    if (cooked.length() > 4)
      d.getEDI().error(1029,loc,Integer.toString(cooked.length()),"4");

    return cooked;
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    // Samples stay within the 4-digit limit enforced by checkLength.
    return Integer.toString(Numbers.random(1, 9999));
  }
}
