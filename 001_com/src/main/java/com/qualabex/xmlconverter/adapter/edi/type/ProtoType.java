package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A parent class all types should inherit from.
 *
 * @see Dialect
 */
public abstract class ProtoType
{

  //  our data used by our instances
  /** an external name used by methods */
  public abstract String getExternalName();

  /** an internal name used by methods */
  public abstract String getInternalName();

  /** an Java type used by methods */
  public abstract String getJavaType();

  /** a description of this DataType */
  public abstract String getDescription();

  /** a type with a scale facet starts out with a variable scale */
  public ProtoType()
  {
    // This runs inside the superclass constructor, so getFacets overrides must not rely on
    // subclass instance fields; the shown ones return static arrays. A SCALE facet switches the
    // starting marker from WILL_NOT_SCALE to VARIABLE_SCALE.
    DataTypeFacet[] facets = getFacets();
    for (DataTypeFacet dtf : facets) {
      if (dtf == DataTypeFacet.SCALE)
      {
        m_scale = VARIABLE_SCALE;
        break;
      }
    }
  }

  /** the number of characters this data type occupies in an fixed EDI file form */
  public abstract int length();

  /**
   * an array of characters to use as padding orientation for this datatype
   */
  public abstract char[] padding();

  /**
   * our format for a "sample" instance of this field data type.
   * @param r runtype of the field
   * @return a sample of this datatype (always successful)
   */
  public abstract String sample(Runtype r);

  // /////////// CONVERSION METHODS ///////////

  /**
   * convert a string in XML format to a string in EDI format.
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input XML string
   * @param context where we are in the file - used for error reporting
   * @throws ConverterException processing aborted
   * @return EDI form of the string
   */
  public abstract String toEDI(Dialect d, Runtype r, String raw, EDIContext context) throws ConverterException;

  /**
   * convert a string in EDI format to a string in XML format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input EDI string
   * @param context where we are in the file - used for error reporting
   * @throws ConverterException processing aborted
   * @return 2-element array containing an XML string followed by the preferred java type
   */
  public abstract String[] toXML(Dialect d, Runtype r, String raw, EDIContext context) throws ConverterException;

  // /////////// ASSOCIATED METHODS ///////////

  /**
   * return the implied scale factor for floating or enforced fixed scale
   * @return scale of the datatype
   */
  public int getScaleFactor() { return m_scale; }

  /**
   * Determine whether this datatype is numeric
   * @return true if numeric
   */
  public boolean isNumeric() { return m_scale != WILL_NOT_SCALE; }

  /**
   * Determine whether this unsigned numeric datatype (positive or zero only)
   * @return yes for unsigned
   */
  public boolean isUnsignedNumeric() { return false; }

  /** the facets supported by this datatype */
  public abstract DataTypeFacet[] getFacets();

  // /////////// BELOW IS USED BY DERIVED CLASSES ///////////

  /** scale markers */
  public static final int WILL_NOT_SCALE = -1000;
  /**
   * The markers sit far below zero so they stay apart from ordinary scales stored in the same
   * field; TelcoSigned writes its constructor scale into m_scale.
   */
  public static final int VARIABLE_SCALE = -1001;
  public static final int SCALE_IS_FIXED = -1002;
  /**
   * isNumeric stays false until a SCALE facet or a subclass constructor changes this.
   */
  protected int m_scale = WILL_NOT_SCALE;

  /** check a raw value against the fixed length of this datatype */
  protected String[] validateRawSize(Dialect d, Runtype r, EDIContext fileContext, String raw) throws ConverterException
  {
    // Returns Nothing for blank input, null when the size is acceptable, and otherwise a string of
    // '*' of the expected length. A length() of -1 accepts any size.
    return validateRawSize(d, r, fileContext, raw, length());
  }

  /** check a raw value against the given fixed length (-1 for any length) */
  protected String[] validateRawSize(Dialect d, Runtype r, EDIContext fileContext, String raw, int length) throws ConverterException
  {
    // allow blank to be a non-error
    if (raw == null || raw.length() == 0)
      return Nothing;

    // check text
    if (length == -1 || raw.length() == length)
      return null;

    // report an error
    if (d != null)
      d.getEDI().error(166, fileContext, d.translateInternalToExternalType(r.type()), ""+length, ""+raw.length());

    // do return refused, a string all ***
    return new String[]{Str.fill('*',length),null};
  }

  /**
   * verify a cooked (EDI -> XML) result is within type length size constraints
   * @return true if within constraints (or length checking is off), false after reporting an error
   */
  protected boolean validateCookedSize(Dialect d, Runtype r, EDIContext fileContext, String cooked) throws ConverterException
  {
    // Checks are skipped only when a dialect turns length checking off; with no dialect they still
    // run but nothing is reported.
    if (d != null && !d.getEDI().getCheckLength())
      return true;

    //  minimum length is at least 1
    int minlen = r.minimum() <= 1 ? 1 : r.minimum();

    // A minimum of 0 or 1 both give minlen 1, so an empty cooked value always fails once checking
    // is on.
    if (cooked.length() < minlen)
    {
      if (d != null)
        d.getEDI().error(6 /*ERROR_TOOSHORT*/, fileContext, ""+cooked.length(), ""+minlen);
      return false;
    }
    else if (r.maximum() != -1 && cooked.length() > r.maximum())
    {
      // A maximum of -1 leaves the upper bound open; false is returned whether or not a dialect is
      // there to take the error.
      if (d != null)
        d.getEDI().error(5 /*ERROR_TOOLONG*/, fileContext, ""+cooked.length(), ""+r.maximum());
      return false;
    }
    return true;
  }

  /** pad right side out a string with spaces up to the minimum length */
  protected String padSpace(Runtype r, String raw)
  {
    // An empty optional value stays empty; an empty mandatory value is padded to the minimum with
    // spaces.
    if (r.isMandatory() == false && raw.length() == 0) return "";
    else if (raw.length() < r.minimum()) return Str.rpad(raw, r.minimum(), ' ');
    else return raw;
  }

  /** pad left side out a string with zeroes up to the minimum length, keeping a leading minus sign */
  protected String padZero(Runtype r, String raw)
  {
    if (r.isMandatory() == false && raw.length() == 0) return "";
    else if (raw.length() < r.minimum())
    {
      // The zeroes go after the sign, and the sign counts toward the minimum: "-5" with minimum 4
      // becomes "-005".
      if (raw.startsWith("-"))
        return '-' + Str.fill('0',r.minimum() - raw.length()) + raw.substring(1);
      else
        return Str.fill('0',r.minimum() - raw.length()) + raw;
    }
    else return raw;
  }

  /** find dialect's current decimal symbol */
  protected char decimal(final Dialect d, final Runtype r) {
    // Character.MAX_VALUE means "not set" at each step. The order is the runtype's own separator,
    // then the dialect's current symbol, then '.'.
    char dec = Character.MAX_VALUE;

    if (r instanceof GenericRuntype)
      dec = ((GenericRuntype)r).getDecimalSeparator();

    if (dec == Character.MAX_VALUE)
      dec = d.getSymbol().peekDecimal();

    if (dec == Character.MAX_VALUE)
      dec = '.';

    return dec;
  }

  /**
   * make a hex string out of a byte array (only if non-ascii is present)
   * @return the data as a string if all ascii, otherwise a string with <tt>0x</tt> and 2 characters per byte.
   */
  protected String hexify(char[] data)
  {
    // first see if this might be a string, first assume ascii but stop
    // if there are non-ascii characters (like cr/lf)
    boolean ascii = true;
    // Any character below 32, or 127 and above, ends the scan and forces hex output; an empty
    // array counts as ascii and returns "".
    for (int i=0; i < data.length && ascii; i++)
      ascii = data[i] >= 32 && data[i] < 127;

    // if all ascii, return the string
    if (ascii)
      return new String(data);

    // do the hex thang here
    StrBuilder sb = new StrBuilder((data.length<<1)+2);
    sb.append("0x");
    // The byte cast keeps only the low 8 bits of each char, giving two hex characters per char.
    for (char c : data)
      sb.append(Numbers.toHexPair((byte)c));
    return sb.toString();
  }

  /**
   * make a hex string out of a byte array, regardless of string data
   * @return a string with <tt>0x</tt> and 2 characters per byte.
   */
  protected String hexify(String data)
  {
    // do the hex thang here
    StrBuilder sb = new StrBuilder((data.length()<<1)+2);
    // Always prefixed, so an empty string gives "0x".
    sb.append("0x");
    for (int i=0; i < data.length(); i++)
      sb.append(Numbers.toHexPair((byte)data.charAt(i)));
    return sb.toString();
  }

  // //////// useful constant strings used by types ////////

  public final static String[] Nothing = new String[]{"",null};
  public final static String ISO_SHORT = "yyyy-MM-dd";
  public final static String ISO_LONG = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  // ////////////////////// Utilities ////////////////////

  /** build a date formatter working in GMT */
  private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
  public static SimpleDateFormat buildSimpleDateFormat(String format) throws IllegalArgumentException {
    // Each call builds a new instance because SimpleDateFormat is not thread-safe; pinning GMT
    // keeps the output independent of the host's default zone. A bad pattern throws
    // IllegalArgumentException.
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    sdf.setTimeZone(GMT_TIME_ZONE);
    return sdf;
  }

}
