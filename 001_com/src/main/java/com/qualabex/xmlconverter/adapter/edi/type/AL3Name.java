package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Name type for AL3. The field starts with the name type code, and the rest of it is the name
 * in the form that the code gives:
 * <ul>
 * <li>P (personal): prefix, first, middle and last name and suffix, separated by '*'</li>
 * <li>C (commercial): the company name</li>
 * <li>F (family): the combined names</li>
 * <li>G (generic): the file name</li>
 * <li>D (DEC), and any name of a segment in DEC mode: two name lines, separated by '*'</li>
 * <li>any other code: two names, separated by '*'</li>
 * </ul>
 * In XML the name has up to 13 parts, in the order of the schema: name type, prefix, first name,
 * middle name, last name, suffix, combined names, company name, file name, name 1, name 2, DEC
 * name 1, DEC name 2. {@link #split} and {@link #join} convert between the two forms.
 */
public class AL3Name extends AL3ProtoType
{
  /** the number of parts of a name in XML */
  public static final int PARTS = 13;

  /**
   * the long names of the parts, by number, as the schema names the elements of a name; entry 0
   * is unused
   */
  public static final String[] PART_NAMES = {"", "NameType", "Prefix", "FirstName", "MiddleName", "LastName",
    "Suffix", "CombinedNames", "CompanyName", "FileName", "Name1", "Name2", "DecName1", "DecName2"};

  /** the separator of the names in the field */
  private static final char SEPARATOR = '*';

  /** an external name used by methods */
  public String getExternalName() { return "NM"; }

  /** an internal name used by methods */
  public String getInternalName() { return "m"; }

  /** internal Java type */
  public String getJavaType() { return "String"; }

  /** a description of this DataType */
  public String getDescription() { return "Name"; }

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
   * @param raw the whole name field, as {@link #join} builds it
   * @param loc where we are in the file - used for error reporting
   * @return the string in EDI form
   */
  public String toEDI(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.rtrim(raw,' ');
    checkType(d, loc, cooked);
    return fit(d, r, loc, cooked);
  }

  /**
   * convert a string in EDI format to a string in XML format
   * @param d dialect with an error handler to report errors to
   * @param r runtype of the field
   * @param raw input EDI string
   * @param loc where we are in the file - used for error reporting
   * @return 2-element array containing the whole name field followed by the preferred java type
   */
  public String[] toXML(final Dialect d, final Runtype r, String raw, EDIContext loc) throws ConverterException
  {
    String cooked = raw == null ? "" : Str.rtrim(raw,' ');
    checkType(d, loc, cooked);
    return new String[]{cooked,null};
  }

  /** reports a name type code other than C, D, F, G, P or blank (error 120) */
  private void checkType(final Dialect d, EDIContext loc, String cooked) throws ConverterException
  {
    if (cooked.length() > 0 && " CDFGP".indexOf(cooked.charAt(0)) == -1)
      d.getEDI().error(120, loc, ""+cooked.charAt(0), cooked);
  }

  /**
   * Splits a name field into its parts.
   * @param value the name field, without trailing spaces
   * @param dec true for a segment whose names are in DEC mode
   * @return PARTS + 1 entries; entry n is part n, null where the name has none, and entry 0 is
   *         unused
   */
  public static String[] split(String value, boolean dec)
  {
    String[] parts = new String[PARTS + 1];
    if (value == null || value.length() == 0)
      return parts;
    char type = value.charAt(0);
    String body = value.substring(1);
    parts[1] = type == ' ' ? null : String.valueOf(type);
    if (dec || type == 'D')
      spread(body, parts, 12, 13);
    else if (type == 'P')
      spread(body, parts, 2, 6);
    else if (type == 'C')
      parts[8] = body;
    else if (type == 'F')
      parts[7] = body;
    else if (type == 'G')
      parts[9] = body;
    else
      spread(body, parts, 10, 11);
    // Parts that are only blanks are left out.
    for (int n = 2; n <= PARTS; n++)
    {
      if (parts[n] != null && parts[n].trim().length() == 0)
        parts[n] = null;
    }
    return parts;
  }

  /**
   * Joins the parts of a name into a name field, the inverse of {@link #split}. Without a name
   * type, the type is that of the parts present: P for any of the parts 2 to 6, C for the company
   * name, F for the combined names, G for the file name, D for the DEC names.
   * @param parts PARTS + 1 entries, entry n holding part n or null
   * @param dec true for a segment whose names are in DEC mode
   * @return the name field, or null when there are no parts
   */
  public static String join(String[] parts, boolean dec)
  {
    boolean any = false;
    for (int n = 1; n <= PARTS; n++)
      any |= parts[n] != null;
    if (!any)
      return null;
    char type = parts[1] == null || parts[1].length() == 0 ? 0 : parts[1].charAt(0);
    if (type == 0)
    {
      if (parts[12] != null || parts[13] != null)
        type = 'D';
      else if (parts[2] != null || parts[3] != null || parts[4] != null || parts[5] != null || parts[6] != null)
        type = 'P';
      else if (parts[8] != null)
        type = 'C';
      else if (parts[7] != null)
        type = 'F';
      else if (parts[9] != null)
        type = 'G';
      else
        type = ' ';
    }
    StrBuilder sb = new StrBuilder();
    sb.append(type);
    if (dec || type == 'D')
      gather(sb, parts, 12, 13);
    else if (type == 'P')
      gather(sb, parts, 2, 6);
    else if (type == 'C')
      sb.append(parts[8] == null ? "" : parts[8]);
    else if (type == 'F')
      sb.append(parts[7] == null ? "" : parts[7]);
    else if (type == 'G')
      sb.append(parts[9] == null ? "" : parts[9]);
    else
      gather(sb, parts, 10, 11);
    return sb.toString();
  }

  /** puts the separated names of body into the parts from first to last */
  private static void spread(String body, String[] parts, int first, int last)
  {
    String[] names = Str.split(body, SEPARATOR, last - first + 1);
    for (int n = 0; n < names.length; n++)
      parts[first + n] = names[n];
  }

  /** appends the parts from first to last, separated, leaving out the empty ones at the end */
  private static void gather(StrBuilder sb, String[] parts, int first, int last)
  {
    while (last > first && parts[last] == null)
      last--;
    for (int n = first; n <= last; n++)
    {
      if (n > first)
        sb.append(SEPARATOR);
      if (parts[n] != null)
        sb.append(parts[n].trim());
    }
  }

  /**
   * our format for a "sample" instance of this field data type
   * @param r runtype of the field
   * @return a personal name such as "P*Abc*D*Efghi"
   */
  public String sample(Runtype r)
  {
    return 'P' + (SEPARATOR + Sample.randomAlpha(1, 8)[0]) + SEPARATOR + Sample.randomAlpha(1, 1)[0]
        + SEPARATOR + Sample.randomAlpha(1, 12)[0];
  }
}
