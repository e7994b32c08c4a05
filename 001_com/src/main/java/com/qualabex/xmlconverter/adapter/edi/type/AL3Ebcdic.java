package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.EBCDIC;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * EBCDIC text type for AL3: each character of the field in the record is one EBCDIC byte, and the
 * XML holds the text it stands for
 */
public class AL3Ebcdic extends AL3ProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "ET"; }

  /**
   * an internal name used by methods; it starts with 's', so it is handled as a string wherever
   * only the first letter of the type counts
   */
  public String getInternalName() { return "se"; }

  /** internal Java type */
  public String getJavaType() { return "String"; }

  /** a description of this DataType */
  public String getDescription() { return "EBCDIC Text"; }

  /** a length of -1 indicates a variable length */
  public int length() { return -1; }

  /** left-justified, padded on the right with the EBCDIC space (0x40) */
  public char[] padding() { return new char[]{Character.MAX_VALUE, (char) 0x40}; }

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
   * @return the EBCDIC bytes, one per character
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.rtrim(raw,' ');
    char[] cbuf = new char[cooked.length()];
    for (int i = 0; i < cbuf.length; i++)
    {
      char c = cooked.charAt(i);
      // Only ISO 8859-1 characters have an EBCDIC byte; any other is reported and sent as a space.
      if (c > 255)
      {
        d.getEDI().error(120, loc, ""+c, cooked);
        c = ' ';
      }
      cbuf[i] = (char) (EBCDIC.m_ansi2ebcdic[c] & 0xff);
    }
    return fit(d, r, loc, new String(cbuf));
  }

  /**
   * convert a string in EDI format to a string in XML format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input EDI string of EBCDIC bytes
   * @param loc where we are in the file - used for error reporting
   * @return 2-element array containing an XML string followed by the preferred java type
   */
  public String[] toXML(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    if (raw == null)
      return Nothing;
    char[] cbuf = new char[raw.length()];
    // Only the low byte of each character is translated, as it was read from a byte stream.
    for (int i = 0; i < cbuf.length; i++)
      cbuf[i] = (char) (EBCDIC.m_ebcdic2ansi[raw.charAt(i) & 0xff] & 0xff);
    // the padding (EBCDIC spaces) is now made of spaces
    return new String[]{Str.rtrim(new String(cbuf),' '),null};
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
