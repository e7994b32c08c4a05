package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Date type for AL3: YYMMDD in a six-position field, CCYYMMDD in a wider one
 */
public class AL3Date extends AL3ProtoType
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
    // The century is written only when the field has room for it.
    String cooked = d.deduceDate(raw, r.maximum() >= 8, false, loc)[0];
    return fit(d, r, loc, cooked);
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
    // A blank or all-zero date has no value; a two-digit year gets its century from the pivot.
    return d.deduceDate(raw, true, false, loc);
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    return Sample.randomDate(r.maximum() >= 8 ? 8 : 6)[0];
  }
}
