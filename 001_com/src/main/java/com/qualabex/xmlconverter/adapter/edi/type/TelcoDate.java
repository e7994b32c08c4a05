package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Date type for telco
 */
public class TelcoDate extends TelcoProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "DT"; }

  /** an internal name used by methods */
  public String getInternalName() { return "d"; }

  /** internal Java type */
  public String getJavaType() { return "Date"; }

  /** a description of this DataType */
  public String getDescription() { return "Date"; }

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

  // /////////// CONVERSION METHODS ///////////

  /**
   * convert a string in XML format to a string in EDI format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input XML string
   * @param loc where we are in the file - used for error reporting
   * @return the date in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    // deduce the date form
    String cooked = d.deduceDate(raw, true, false, loc)[0];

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
    return d.deduceDate(raw, true, false, loc);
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
    return Sample.randomDate(r.minimum())[0];
  }
}
