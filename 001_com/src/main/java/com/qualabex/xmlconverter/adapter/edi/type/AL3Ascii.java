package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * ASCII text type for AL3: text of printable ASCII characters
 */
public class AL3Ascii extends AL3ProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "AT"; }

  /**
   * an internal name used by methods; it starts with 's', so it is handled as a string wherever
   * only the first letter of the type counts
   */
  public String getInternalName() { return "sa"; }

  /** internal Java type */
  public String getJavaType() { return "String"; }

  /** a description of this DataType */
  public String getDescription() { return "ASCII Text"; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** left-justified, padded on the right with spaces */
  public char[] padding() { return new char[]{Character.MAX_VALUE, ' '}; }

  /** nothing special but we do have a sample method */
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
   * @return the string in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.rtrim(raw,' ');
    // A character outside printable ASCII is reported (error 120) but kept.
    checkCharacters(d, loc, cooked, null);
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
    String cooked = raw == null ? "" : Str.rtrim(raw,' ');
    checkCharacters(d, loc, cooked, null);
    return new String[]{cooked,null};
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    int size = r.maximum();
    if (size > 50)
      size = Math.max(r.minimum(), 50);
    return Sample.randomString(Math.min(r.minimum(), size), size, true, true)[0];
  }
}
