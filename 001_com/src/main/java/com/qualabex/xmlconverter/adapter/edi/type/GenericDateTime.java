/*
 * Converts date/time values between EDI text and XML text. toEDI reads the incoming text with the
 * lenient parse method and writes it in the runtype's format, then fits the result to the
 * runtype's minimum and maximum lengths. toXML reads with the runtype's format, or with parse when
 * that format is empty, and writes the default "yyyy-MM-dd'T'HH:mm:ss.SSSZ" pattern. Both go
 * through doDate, which trims the text, turns blank input into an empty string and reports
 * unparsable text as error 11. sample formats a random instant with the runtype format, or with
 * the default pattern when the format is empty.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GenericDateTime extends GenericProtoType {
    //
    // Type information
    //

    public String getExternalName() {
        return "DATETIME";
    }

    public String getInternalName() {
        return "e";
    }

    public String getJavaType() {
        return "DateTime";
    }

    //
    // Descriptive information
    //

    public String getDescription() {
        return "Date/Time Stored as Text";
    }

    //
    // Structural information
    //

    public boolean usesFormatForParsing() {
        return true;
    }

    public int length() {
        return -1;
    }

    public char[] padding() {
        return new char[] {0xFFFF, ' '};
    }

    //
    // Format definition capabilities
    //

    public DataTypeFacet[] getFacets() {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS = {
            DataTypeFacet.FORMAT,
            DataTypeFacet.SAMPLE
    };

    //
    // Conversions
    //

    public String toEDI(Dialect dialect,
                        Runtype rt,
                        String raw,
                        EDIContext context) throws ConverterException {

        String fmt = ((GenericRuntype) rt).getFormat();
        // No read format is passed, so doDate parses the text with parse and writes it with the
        // runtype format, or with the default pattern when that format is empty.
        String cooked = doDate(dialect, rt, context, null, fmt, raw);
        
        // Return empty values for null fields if they're not mandatory and
        // either there is no maximum specified or there is a range for length
        // and the actual length is unknown (thus, it could be of length 0).
        if (cooked.length() == 0 &&
            !rt.isMandatory() &&
            (rt.maximum() < 1 || rt.minimum() < rt.maximum())) {
            return "";
        }
        
        // Short values are right-padded with spaces, e.g. a 7-character value with minimum 10
        // becomes 10 characters; this also pads an empty value when the early return above did not
        // apply, such as a non-mandatory field with minimum and maximum both 6.
        if (cooked.length() < rt.minimum()) {
            cooked = Str.rpad(cooked, rt.minimum(), ' ');
        }
        // A maximum of zero or less means no upper limit; a maximum of 12 cuts a 15-character
        // value to its first 12 characters.
        if (rt.maximum() > 0 && cooked.length() > rt.maximum()) {
            cooked = cooked.substring(0, rt.maximum());
        }

        validateCookedSize(dialect, rt, context, cooked);        
        return cooked;
    }

    public String[] toXML(Dialect dialect,
                          Runtype rt,
                          String raw,
                          EDIContext context) throws ConverterException {

        String fmt = ((GenericRuntype) rt).getFormat();
        // The roles are the reverse of toEDI: the runtype format reads the text and, with no write
        // format, the output always uses the default pattern.
        String cooked = doDate(dialect, rt, context, fmt, null, raw);
        return new String[] {cooked, null};
    }

    public String sample(Runtype rt) {
        Calendar c = Sample.randomDate();
        // Adds a random number of seconds to a random date so the sample carries a time of day as
        // well.
        c.add(Calendar.SECOND, Sample.randomTime());
        String fmtWrite = ((GenericRuntype) rt).getFormat();
        SimpleDateFormat sdfWrite = buildSimpleDateFormat(Is.isEmpty(fmtWrite) ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : fmtWrite);
        return sdfWrite.format(c.getTime());
    }

    //
    // Internal implementation
    //

    private String doDate(Dialect dialect,
                          Runtype rt,
                          EDIContext context,
                          String fmtRead,
                          String fmtWrite,
                          String raw) throws ConverterException {

        // sdfRead stays null when no read format is given, which sends the text to parse below;
        // sdfWrite always exists and falls back to the default pattern.
        SimpleDateFormat sdfRead = Is.isEmpty(fmtRead) ? null : buildSimpleDateFormat(fmtRead),
            sdfWrite = buildSimpleDateFormat(Is.isEmpty(fmtWrite) ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : fmtWrite);
        
        // A null raw value is treated like blank text; trimming strips spaces, tabs, carriage
        // returns and line feeds.
        String cooked = raw == null ? "" : Str.trim(raw, " \t\r\n");
        Date date = null;
        try {
            if (!Is.isEmpty(cooked)) {
                if (sdfRead == null) {
                    date = new Date(parse(cooked));
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    // Shifts the parsed instant forward by the DST offset the default time zone
                    // has at that instant, e.g. 3,600,000 ms while a one-hour daylight saving
                    // offset applies and 0 otherwise.
                    c.add(Calendar.MILLISECOND, c.get(Calendar.DST_OFFSET));         
                    date = c.getTime();
                }
                else {
                    date = sdfRead.parse(cooked);
                }   
            }
        }        
        catch (ParseException pe) {
            // If the error call returns, date stays null and the method yields an empty string.
            dialect.getEDI().error(11, context, cooked);
        }
        if (date == null) {
            return "";
        }
        return sdfWrite.format(date);

    }

    //
    // Parses dates, with or without a time, accepting more forms than
    // SimpleDateFormat: '-' or '/' between date parts, ' ' or 'T' before the
    // time, optional seconds and fraction, followed by a numeric offset,
    // "am"/"pm" or a time zone name.
    //
    
    static long parse(String value) throws ParseException {
        // Every field defaults to 0, so a value that stops after the day parses as midnight.
        int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0,
                            fraction = 0;
        // tzoffset stays null until an explicit numeric offset is read; without one, the zone
        // named in the text or else UTC supplies the offset.
        Integer tzoffset = null;
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        int left = 0, right = value.length();
        
        // Rough-parse year, if it is present
        while (left < right && value.charAt(left) >= '0' &&
                                             value.charAt(left) <= '9') {
            // Digits build the number left to right, e.g. the characters 4 then 2 give 4 * 10 + 2
            // = 42.
            year = (year * 10) + ((int) value.charAt(left++) - (int) '0');
        }
        // Running out of text is not an error: each later step checks left < right, so left may
        // step past the end and the remaining fields keep 0.
        if (left < right && value.charAt(left) != '-' &&
                                       value.charAt(left) != '/') {
            throw new ParseException("Expected '-' or '/' between year " +
                                              "and month in \"" + value + '"', left);
        }
        
        // Rough-parse month, if it is present
        left++;
        while (left < right && value.charAt(left) >= '0' &&
                                             value.charAt(left) <= '9') {
            month = (month * 10) + ((int) value.charAt(left++) - (int) '0');
        }
        if (left < right && value.charAt(left) != '-' &&
                                       value.charAt(left) != '/') {
            throw new ParseException("Expected '-' or '/' between month " +
                                              "and day in \"" + value + '"', left);
        }
        
        // Rough-parse day, if it is present
        left++;
        while (left < right && value.charAt(left) >= '0' &&
                                             value.charAt(left) <= '9') {
            day = (day * 10) + ((int) value.charAt(left++) - (int) '0');
        }
        if (left < right && value.charAt(left) != 'T' && 
                                       value.charAt(left) != ' ') {
            throw new ParseException("Expected ' ' or 'T' between day " +
                                              "and hour in \"" + value + '"', left);
        }
        
        // Rough parse hour, if it is present
        left++;
        while (left < right && value.charAt(left) >= '0' &&
                                             value.charAt(left) <= '9') {
            hour = (hour * 10) + ((int) value.charAt(left++) - (int) '0');
        }
        if (left < right && value.charAt(left) != ':') {
            throw new ParseException("Expected ':' between hour " +
                                              "and minute in \"" + value + '"', left);
        }
        
        // Rough parse minute, if it is present
        left++;
        while (left < right && value.charAt(left) >= '0' &&
                                             value.charAt(left) <= '9') {
            minute = (minute * 10) + ((int) value.charAt(left++) - (int) '0');
        }
        // Seconds are optional; anything other than ':' after the minutes goes straight to the
        // offset or suffix handling below.
        if (left < right && value.charAt(left) == ':') {

            // Rough parse second, if it is present
            left++;
            while (left < right && value.charAt(left) >= '0' &&
                                                 value.charAt(left) <= '9') {
                second = (second * 10) +
                                  ((int) value.charAt(left++) - (int) '0');
            }
            if (left < right && value.charAt(left) == '.') {

                // Rough-parse fraction of a second, if it is present
                left++;
                while (left < right && value.charAt(left) >= '0' &&
                                                     value.charAt(left) <= '9') {
                    // The fraction digits are used as a whole number of milliseconds, e.g. ".250"
                    // gives 250.
                    fraction = (fraction * 10) +
                                       ((int) value.charAt(left++) - (int) '0');
                }
            }
        }
        // A sign after the time starts a numeric offset; '-' makes it negative.
        if (left < right && (value.charAt(left) == '-' || value.charAt(left) == '+')) {
            boolean tzs = (value.charAt(left) == '-');
            left++;
            int tzh = 0, tzm = 0, size = 0;
            while (left < right && value.charAt(left) >= '0' &&
                                                 value.charAt(left) <= '9' && size++ < 2) {
                tzh = (tzh * 10) + ((int) value.charAt(left++) - (int) '0');
            }
            if (left < right && value.charAt(left) == ':') {
                left++;
            }
            size = 0;
            while (left < right && value.charAt(left) >= '0' &&
                                                 value.charAt(left) <= '9' && size++ < 2) {
                tzm = (tzm * 10) + ((int) value.charAt(left++) - (int) '0');
            }
            // Converts to milliseconds, e.g. "+05:30" gives ((5 * 60) + 30) * 60 * 1000 =
            // 19,800,000 and "-05:30" the negative of that.
            tzoffset = (tzs ? -1 : 1) * ((tzh * 60) + tzm) * 60 * 1000;
        }
        else if (left < right) {
            // Any other trailing text is an am/pm marker or a time zone ID, with surrounding
            // spaces removed.
            String remainder = value.substring(left, right).trim();
            if (remainder.equalsIgnoreCase("am")) {
                // Morning hours need no adjustment, except 12 am, which is midnight
                if (hour == 12) {
                    hour = 0;
                }
            }
            else if (remainder.equalsIgnoreCase("pm")) {
                // Afternoon hours 1 to 11 gain 12, e.g. 3 pm becomes 15, while 12 pm stays 12.
                if (hour < 12) {
                    hour += 12;
                }
            } else {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so unknown
                // names do not raise an error.
                timezone = TimeZone.getTimeZone(remainder);
            }
        }
        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, hence month - 1.
        c.set(year, month - 1, day, hour, minute, second);
        // Needed because getInstance starts at the current time and the set call above leaves its
        // milliseconds in place.
        c.set(Calendar.MILLISECOND, fraction);
        if (tzoffset == null) {
            // A named or default zone gives its offset at the instant built so far, which includes
            // any daylight saving offset it has then.
            tzoffset = timezone.getOffset(c.getTimeInMillis());
        }
        // The calendar then uses this offset instead of its own zone's raw offset when it computes
        // the returned milliseconds.
        c.set(Calendar.ZONE_OFFSET, tzoffset);

        return c.getTimeInMillis();
    }
}
