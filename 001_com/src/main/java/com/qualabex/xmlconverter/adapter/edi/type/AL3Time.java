package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Time type for AL3: HHMM, HHMMSS or with hundredths, as wide as the field
 */
public class AL3Time extends AL3ProtoType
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

  public final static DataTypeFacet[] FACETS = new DataTypeFacet[] {
    DataTypeFacet.SAMPLE
  };

  /** the number of digits written: the field width, within 4 (HHMM) and 8 (HHMMSSFF) */
  private int digits(final Runtype r)
  {
    return Math.max(4, Math.min(8, r.maximum()));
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
    String cooked = d.deduceTime(raw, digits(r), false, loc)[0];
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
    // A blank time has no value.
    return d.deduceTime(raw, digits(r), false, loc);
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    return Sample.randomTime(digits(r))[0];
  }
}
