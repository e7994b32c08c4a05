package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Month and year type for AL3: MMYY in a four-position field, MMCCYY in a wider one. The XML
 * form is the ISO year and month, "CCYY-MM".
 */
public class AL3MonthYear extends AL3ProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "DY"; }

  /**
   * an internal name used by methods; it starts with 'd', so it is handled as a date wherever
   * only the first letter of the type counts
   */
  public String getInternalName() { return "dy"; }

  /** internal Java type */
  public String getJavaType() { return "String"; }

  /** a description of this DataType */
  public String getDescription() { return "Month and Year"; }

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
   * @param raw input XML string: "CCYY-MM", or the EDI forms MMYY and MMCCYY
   * @param loc where we are in the file - used for error reporting
   * @return the month and year in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.trim(raw," \t");
    if (cooked.length() == 0)
      return "";
    String mm, yy;
    // "2024-05" and "2024/05" put the year first; the digits alone put the month first.
    if (cooked.length() == 7 && (cooked.charAt(4) == '-' || cooked.charAt(4) == '/'))
    {
      yy = cooked.substring(0, 4);
      mm = cooked.substring(5);
    }
    else
    {
      cooked = Str.remove(cooked, "-/");
      if (cooked.length() != 4 && cooked.length() != 6)
      {
        d.getEDI().error(11, loc, raw);
        return fit(d, r, loc, cooked);
      }
      mm = cooked.substring(0, 2);
      yy = cooked.substring(2);
    }
    String[] ccyymm = resolve(d, loc, raw, mm, yy);
    if (ccyymm == null)
      return fit(d, r, loc, cooked);
    // The century is written only when the field has room for it.
    return fit(d, r, loc, ccyymm[1] + (r.maximum() >= 6 ? ccyymm[0] : ccyymm[0].substring(2)));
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
    // A blank or all-zero value has no month.
    if (cooked.length() == 0 || Str.ltrim(cooked,'0').length() == 0)
      return Nothing;
    if (cooked.length() != 4 && cooked.length() != 6)
    {
      d.getEDI().error(11, loc, raw);
      return new String[]{cooked,null};
    }
    String[] ccyymm = resolve(d, loc, raw, cooked.substring(0, 2), cooked.substring(2));
    if (ccyymm == null)
      return new String[]{cooked,null};
    return new String[]{ccyymm[0] + '-' + ccyymm[1],null};
  }

  /**
   * Checks the month and gives a two-digit year its century through the dialect's date logic,
   * so the same century pivot applies as for dates. Returns {CCYY, MM}, or null after reporting
   * error 11.
   */
  private String[] resolve(final Dialect d, EDIContext loc, String raw, String mm, String yy) throws ConverterException
  {
    if (!Is.isDigits(mm) || !Is.isDigits(yy))
    {
      d.getEDI().error(11, loc, raw);
      return null;
    }
    // The first day of the month stands in for the day, so the dialect checks the month.
    String[] date = d.deduceDate(yy + mm + "01", true, false, loc);
    String v = date[0];
    // The result is CCYYMMDD, or CCYY-MM-DD when ISO dates are written to XML; the raw input
    // comes back when the dialect has reported the date as wrong.
    if (v.length() == 10 && v.charAt(4) == '-')
      return new String[]{v.substring(0, 4), v.substring(5, 7)};
    if (v.length() == 8 && date[1] != null)
      return new String[]{v.substring(0, 4), v.substring(4, 6)};
    return null;
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype, in the XML form
   */
  public String sample(Runtype r)
  {
    // randomDate(8) gives CCYYMMDD.
    String date = Sample.randomDate(8)[0];
    return date.substring(0, 4) + '-' + date.substring(4, 6);
  }
}
