package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;

/**
 * Binary type for telco, written as hex digits in XML
 */
public class TelcoBlob extends ProtoType
{
  /** an external name used by methods */
  public String getExternalName() { return "B"; }

  /** an internal name used by methods */
  public String getInternalName() { return "b"; }

  /** internal Java type */
  public String getJavaType() { return "String"; }

  /** a description of this DataType */
  public String getDescription() { return "Binary String"; }

  /** a length of -1 indicates this element can be very long */
  public int length() { return -1; }

  /** an array of characters indicating padding orientation for this type */
  public char[] padding() { return new char[]{Character.MAX_VALUE, 0}; }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a sample of this datatype
   */
  public String sample(Runtype r) {
    // A fixed sample, returned whatever the runtype.
    return "RERYQw==";
  }

  /** only a sample facet */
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
   * @param raw input XML string of hex digits
   * @param loc where we are in the file - used for error reporting
   * @return the binary data
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    int need = 0;
    int size = 0;

    raw = raw.trim();

    // first check the length, make it even length
    need = raw.length() % 2;
    // size rounds up, so 5 hex digits give need 1 and size 3. An odd count is reported and a
    // trailing '0' is appended so the pair loop never reads past the end.
    size = (raw.length()+need) >> 1;
    if (need > 0) {
      d.getEDI().error(172, loc, d.translateInternalToExternalType(r.type()), " (" + need + " short)");
      raw += '0';
    }

    // now convert the textual hex into actual binary
    char[] cbuf = new char[size];
    int used = 0;
    int bad = -1;
    for (int i=0; i < raw.length(); i+=2) {
      int c1 = Is.hexDigitValue(raw.charAt(i));
      int c2 = Is.hexDigitValue(raw.charAt(i+1));
      // Any result outside 0 to 15 marks a non-hex character; conversion stops at the first one.
      if (c1 < 0 || c1 > 15) { bad = i; break; }
      else if (c2 < 0 || c2 > 15) { bad = i+1; break; }
      cbuf[used++] = (char)(c1*16+c2);
    }

    // bad is an index into the trimmed and possibly padded string, and it is reported together
    // with that string's length.
    if (bad != -1) {
      d.getEDI().error(
        32, loc,
        hexify(raw.toCharArray()),
        CharHelpers.toError(raw.charAt(bad)), ""+bad, ""+raw.length()
      );
    }

    return new String(cbuf, 0, used);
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
    final char[] HEX_DIGITS = new char []{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // The output is always twice the input length; empty input gives "".
    char[] cbuf = new char[raw.length()<<1];

    // followed by the real binary represented as hex values
    int used = 0;
    for (int i=0; i < raw.length(); i++) {
      // Adding 256 and masking keeps only the low byte, so char 0x41 becomes "41"; the digits are
      // uppercase.
      int c = (raw.charAt(i)+256) & 0x00ff;
      cbuf[used++] = HEX_DIGITS[(c & 0xf0) >> 4];
      cbuf[used++] = HEX_DIGITS[c & 0x0f];
    }

    // return success
    return new String[]{new String(cbuf),null};
  }
}
