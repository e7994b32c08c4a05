package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the base for HL7 data types. HL7 has no release character: a delimiter within a value
 * is written as an escape sequence, the escape character (the third encoding character of MSH-2,
 * kept as the release symbol) around a code: \F\ field separator, \S\ component separator, \T\
 * subcomponent separator, \R\ repetition separator, \E\ escape character. The types turn these
 * back into the characters; formatting (\.br\, \H\, \N\ ...), character set (\C..\, \M..\),
 * local (\Z..\) and hexadecimal (\X..\) sequences stay as they are, the hexadecimal ones unless
 * the hexpand option expands them.
 * <p>
 * The dates and times are read in their HL7 form, YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ],
 * or in the ISO form with '-', 'T' and ':'.
 */
public abstract class HL7ProtoType extends ProtoType {

    /** The HL7 null value: the field is to be deleted. */
    public static final String NULL = "\"\"";

    /** The escape sequences that a writer keeps as they are: all but those of the delimiters. */
    private static final Pattern KEPT = Pattern.compile(
            "H|N|\\.[a-z]{2}[+-]?[0-9]*|X(?:[0-9A-Fa-f]{2})+|Z[0-9A-Za-z]+|C[0-9A-Fa-f]{4}|M[0-9A-Fa-f]{4}(?:[0-9A-Fa-f]{2})?");

    /** Parts of a date and time, as indexes into the arrays of {@link #parse}. */
    protected static final int YEAR = 0, MONTH = 1, DAY = 2, HOUR = 3, MINUTE = 4, SECOND = 5, FRACTION = 6,
            ZONE = 7;

    private static final String ISO_ZONE = "(Z|[+-][0-9]{2}:?[0-9]{2})?";

    /** Date and time: year first, in HL7 and in ISO form. */
    protected static final Pattern[] DATE_TIME = {
        Pattern.compile("([0-9]{4})(?:([0-9]{2})(?:([0-9]{2})(?:([0-9]{2})(?:([0-9]{2})(?:([0-9]{2})"
                + "(?:\\.([0-9]{1,4}))?)?)?)?)?)?([+-][0-9]{4})?"),
        Pattern.compile("([0-9]{4})(?:-([0-9]{2})(?:-([0-9]{2})(?:T([0-9]{2})(?::([0-9]{2})(?::([0-9]{2})"
                + "(?:\\.([0-9]{1,4}))?)?)?)?)?)?" + ISO_ZONE)
    };

    /** Date: year, month and day, in HL7 and in ISO form. */
    protected static final Pattern[] DATE = {
        Pattern.compile("([0-9]{4})(?:([0-9]{2})(?:([0-9]{2}))?)?"),
        Pattern.compile("([0-9]{4})(?:-([0-9]{2})(?:-([0-9]{2}))?)?")
    };

    /** Time: hour first, in HL7 and in ISO form. */
    protected static final Pattern[] TIME = {
        Pattern.compile("([0-9]{2})(?:([0-9]{2})(?:([0-9]{2})(?:\\.([0-9]{1,4}))?)?)?([+-][0-9]{4})?"),
        Pattern.compile("([0-9]{2})(?::([0-9]{2})(?::([0-9]{2})(?:\\.([0-9]{1,4}))?)?)?" + ISO_ZONE)
    };

    /** The days of the months of a leap year. */
    private static final int[] DAYS = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    @Override
    public int length() {
        return -1;
    }

    /**
     * @return true for the HL7 null value.
     */
    protected boolean isNull(String cooked) {
        return NULL.equals(cooked);
    }

    /**
     * Returns a value read from the EDI with its delimiter escape sequences replaced by the
     * characters they stand for. With the empty option 'e', the HL7 null value becomes empty.
     */
    protected String decode(Dialect dialect, String raw) {
        if (raw == null) {
            return "";
        }
        if (dialect.getEDI().getHandleHL7Empty() == 'e' && isNull(raw)) {
            return "";
        }
        Symbol symbol = dialect.getSymbol();
        char escape = symbol.peekRelease();
        if (escape == '\uffff' || raw.indexOf(escape) < 0) {
            return raw;
        }
        boolean hex = dialect.getEDI().getExpandHexEscape();
        StrBuilder sb = new StrBuilder(raw.length());
        int i = 0;
        while (i < raw.length()) {
            char c = raw.charAt(i);
            int end = (c == escape) ? raw.indexOf(escape, i + 1) : -1;
            if (end < 0) {
                // A lone escape character is data.
                sb.append(c);
                i++;
                continue;
            }
            String text = decodeSequence(symbol, escape, raw.substring(i + 1, end), hex);
            sb.append(text == null ? raw.substring(i, end + 1) : text);
            i = end + 1;
        }
        return sb.toString();
    }

    /*
     * The characters an escape sequence stands for, or null to keep it.
     */
    private static String decodeSequence(Symbol symbol, char escape, String code, boolean hex) {
        if (code.length() == 1) {
            char c;
            switch (code.charAt(0)) {
            case 'F': c = symbol.peekElement(); break;
            case 'S': c = symbol.peekComponent(); break;
            case 'T': c = symbol.peekTertiary(); break;
            case 'R': c = symbol.peekRepeat(); break;
            case 'E': c = escape; break;
            default: return null;
            }
            return c == '\uffff' ? null : String.valueOf(c);
        }
        // \Xhhhh\ holds characters by their codes, two hexadecimal digits each.
        if (hex && code.length() % 2 == 1 && code.charAt(0) == 'X' && KEPT.matcher(code).matches()) {
            StrBuilder sb = new StrBuilder(code.length() / 2);
            for (int i = 1; i < code.length(); i += 2) {
                sb.append((char) Integer.parseInt(code.substring(i, i + 2), 16));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Tells whether the escape character at start of the value opens an escape sequence that is
     * written as it is, one that no type turns into characters.
     *
     * @return the offset of the escape character that closes the sequence, or -1.
     */
    public static int keptSequenceEnd(String value, int start, char escape) {
        int end = value.indexOf(escape, start + 1);
        if (end < 0 || !KEPT.matcher(value.substring(start + 1, end)).matches()) {
            return -1;
        }
        return end;
    }

    /**
     * Trims the characters of trim from the end (and from the start too, if both) of a value.
     */
    protected static String trim(String value, String trim, boolean both) {
        return both ? Str.trim(value, trim) : Str.rtrim(value, trim);
    }

    /**
     * Reports a value longer than the maximum of the runtype, when lengths are checked.
     */
    protected void checkLength(Dialect dialect, Runtype rt, EDIContext context, String cooked)
            throws ConverterException {
        if (dialect.getEDI().getCheckLength() && rt.maximum() > 0 && cooked.length() > rt.maximum()) {
            dialect.getEDI().error(5, context, "" + cooked.length(), "" + rt.maximum());
        }
    }

    /**
     * The conversion of the text types: the escape sequences are read to XML, the padding given
     * by trim is cut, and the length is checked.
     */
    protected String[] textToXML(Dialect dialect, Runtype rt, String raw, EDIContext context, boolean both)
            throws ConverterException {
        String cooked = trim(decode(dialect, raw), " ", both);
        checkLength(dialect, rt, context, cooked);
        return new String[] { cooked, null };
    }

    /**
     * The conversion of the text types to EDI; the escape sequences are written with the segment.
     */
    protected String textToEDI(Dialect dialect, Runtype rt, String cooked, EDIContext context, boolean both)
            throws ConverterException {
        cooked = cooked == null ? "" : trim(cooked, " \t\r\n", both);
        checkLength(dialect, rt, context, cooked);
        return cooked;
    }

    /**
     * Reads a date, a time or a date and time, in HL7 or in ISO form.
     *
     * @param forms the HL7 and the ISO pattern
     * @param first the index of the first part the patterns give: YEAR or HOUR
     * @return the parts, with null for those absent and the zone as +hhmm; null if the value has
     *         neither form or gives a part out of range
     */
    protected static String[] parse(String value, Pattern[] forms, int first) {
        for (Pattern form : forms) {
            Matcher m = form.matcher(value);
            if (!m.matches()) {
                continue;
            }
            String[] parts = new String[ZONE + 1];
            for (int g = 1; g <= m.groupCount(); g++) {
                parts[first + g - 1] = m.group(g);
            }
            String zone = parts[ZONE];
            if (zone != null) {
                parts[ZONE] = zone.equals("Z") ? "+0000" : Str.remove(zone, ":");
            }
            return valid(parts) ? parts : null;
        }
        return null;
    }

    private static boolean valid(String[] parts) {
        int month = number(parts[MONTH], 1);
        if (month < 1 || month > 12) {
            return false;
        }
        int day = number(parts[DAY], 1);
        int year = number(parts[YEAR], 2000);
        boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
        if (day < 1 || day > DAYS[month - 1] || (month == 2 && day == 29 && !leap)) {
            return false;
        }
        if (number(parts[HOUR], 0) > 23 || number(parts[MINUTE], 0) > 59 || number(parts[SECOND], 0) > 59) {
            return false;
        }
        String zone = parts[ZONE];
        return zone == null || (number(zone.substring(1, 3), 0) <= 23 && number(zone.substring(3), 0) <= 59);
    }

    private static int number(String digits, int absent) {
        return digits == null ? absent : Numbers.toInteger(digits);
    }

    /**
     * @return the HL7 form of the parts.
     */
    protected static String toHL7(String[] parts) {
        StrBuilder sb = new StrBuilder();
        for (int i = YEAR; i <= SECOND; i++) {
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        if (parts[FRACTION] != null) {
            sb.append('.').append(parts[FRACTION]);
        }
        if (parts[ZONE] != null) {
            sb.append(parts[ZONE]);
        }
        return sb.toString();
    }

    /**
     * @return the ISO form of the parts, with the zone given, or without one for null.
     */
    protected static String toISO(String[] parts, String zone) {
        StrBuilder sb = new StrBuilder();
        if (parts[YEAR] != null) {
            sb.append(parts[YEAR]);
            if (parts[MONTH] != null) {
                sb.append('-').append(parts[MONTH]);
                if (parts[DAY] != null) {
                    sb.append('-').append(parts[DAY]);
                }
            }
            if (parts[HOUR] != null) {
                sb.append('T');
            }
        }
        if (parts[HOUR] != null) {
            sb.append(parts[HOUR]);
            if (parts[MINUTE] != null) {
                sb.append(':').append(parts[MINUTE]);
                if (parts[SECOND] != null) {
                    sb.append(':').append(parts[SECOND]);
                    if (parts[FRACTION] != null) {
                        sb.append('.').append(parts[FRACTION]);
                    }
                }
            }
            if (zone != null) {
                sb.append(zone, 0, 3).append(':').append(zone, 3, 5);
            }
        }
        return sb.toString();
    }

    /**
     * The conversion of the dates and times to XML: the value as it is, with its ISO form as the
     * comment, or the ISO form alone when ISO dates are written.
     *
     * @param errno the error for a value of neither form
     * @param zone the zone of the ISO form
     */
    protected String[] dateToXML(Dialect dialect, Runtype rt, EDIContext context, String cooked, String[] parts,
            String zone, int errno) throws ConverterException {
        if (parts == null) {
            dialect.getEDI().error(errno, context, cooked);
            return new String[] { cooked, null };
        }
        checkLength(dialect, rt, context, cooked);
        String iso = toISO(parts, zone);
        if (dialect.getEDI().useISODateTime()) {
            return new String[] { iso, null };
        }
        return new String[] { cooked, iso };
    }

    /**
     * The conversion of the dates and times to EDI: the HL7 form of a value of either form.
     */
    protected String dateToEDI(Dialect dialect, Runtype rt, EDIContext context, String cooked, String[] parts,
            int errno) throws ConverterException {
        if (parts == null) {
            dialect.getEDI().error(errno, context, cooked);
            return cooked;
        }
        cooked = toHL7(parts);
        checkLength(dialect, rt, context, cooked);
        return cooked;
    }
}
