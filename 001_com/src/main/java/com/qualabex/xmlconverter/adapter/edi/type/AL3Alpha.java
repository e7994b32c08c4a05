package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Alphabetic type for AL3: letters and spaces
 */
public class AL3Alpha extends AL3ProtoType
{
  /** the characters an alphabetic value may hold */
  private static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  /** an external name used by methods */
  public String getExternalName() { return "A"; }

  /** an internal name used by methods */
  public String getInternalName() { return "a"; }

  /** internal Java type */
  public String getJavaType() { return "String"; }

  /** a description of this DataType */
  public String getDescription() { return "Alphabetic"; }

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
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    checkCharacters(d, loc, cooked, LETTERS);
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
    // the padding spaces go, the characters are only checked
    String cooked = raw == null ? "" : Str.rtrim(raw,' ');
    checkCharacters(d, loc, cooked, LETTERS);
    return new String[]{cooked,null};
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    // Samples of long fields are capped at 50 letters, never below the minimum.
    int size = r.maximum();
    if (size > 50)
      size = Math.max(r.minimum(), 50);
    return Sample.randomAlpha(Math.min(r.minimum(), size), size)[0];
  }
}
