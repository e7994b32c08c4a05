package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Yes/No type for AL3: "Y" or "N", and a blank for no answer
 */
public class AL3Boolean extends AL3ProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "YN"; }

  /** an internal name used by methods */
  public String getInternalName() { return "y"; }

  /** internal Java type */
  public String getJavaType() { return "Boolean"; }

  /** a description of this DataType */
  public String getDescription() { return "Yes or No"; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** an array of characters indicating padding orientation for this type */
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
   * @param raw input XML string: "Y", "N", or a word such as "yes", "true", "no", "false", "1", "0"
   * @param loc where we are in the file - used for error reporting
   * @return "Y", "N" or ""
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return "";
    if (Is.isTrue(cooked))
      return "Y";
    if (Is.isFalse(cooked))
      return "N";
    // Anything else is reported (error 120) and sent as it is, cut to the field.
    d.getEDI().error(120, loc, ""+cooked.charAt(0), cooked);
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
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return Nothing;
    // A lower-case answer is accepted and written in upper case.
    if (cooked.equalsIgnoreCase("Y") || cooked.equalsIgnoreCase("N"))
      return new String[]{cooked.toUpperCase(),null};
    d.getEDI().error(120, loc, ""+cooked.charAt(0), cooked);
    return new String[]{cooked,null};
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r)
  {
    return Numbers.random(0, 1) == 1 ? "Y" : "N";
  }
}
