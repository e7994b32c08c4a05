package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Time type for telco
 */
public class TelcoTime extends TelcoProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "TM"; }

  /** an internal name used by methods */
  public String getInternalName() { return "t"; }

  /** internal Java type */
  public String getJavaType() { return "Time"; }

  /** a description of this DataType */
  public String getDescription() { return "Time"; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** an array of characters indicating padding orientation for this type */
  public char[] padding() { return new char[]{Character.MAX_VALUE, ' '}; }

  /** nothing special but we do have a sample */
  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

  /**
   * Only SAMPLE, so ProtoType leaves m_scale at WILL_NOT_SCALE and isNumeric reports false for
   * this type.
   */
  public final static DataTypeFacet[] FACETS = new DataTypeFacet[] {
    DataTypeFacet.SAMPLE
  };

  /**
   * The number of digits of the time: the field length when it is fixed, otherwise the digits
   * given, kept within the minimum and maximum of the field. 4 to 8 with "123045" gives 6. A time
   * has at most 8 digits (HHMMSSFF).
   */
  private int digits(final Runtype r, String value)
  {
    if (r.minimum() == r.maximum())
      return Math.min(8, r.maximum());
    return Math.min(8, Math.min(r.maximum(), Math.max(r.minimum(), Str.countDigits(value == null ? "" : value))));
  }

  // /////////// CONVERSION METHODS ///////////

  /**
   * convert a string in XML format to a string in EDI format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input XML string
   * @param loc where we are in the file - used for error reporting
   * @return the time in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    // deduce the time form
    String cooked = d.deduceTime(raw, digits(r, raw), false, loc)[0];

    // convert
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
    // call a function to check
    return d.deduceTime(raw, digits(r, raw), false, loc);
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    // The sample follows the field minimum, and only the first element of the returned pair is
    // used.
    return Sample.randomTime(r.minimum())[0];
  }
}
