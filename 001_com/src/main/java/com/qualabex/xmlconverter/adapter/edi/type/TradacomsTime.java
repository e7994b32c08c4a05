/*
 * Validates TRADACOMS times written as HHMM or HHMMSS and renders them with colon separators. Both
 * directions trim spaces and tabs and run the private time check, which reports error 19 on bad
 * input and returns null. toEDI uses the check only for validation and returns the trimmed text
 * unchanged. toXML returns either the formatted time alone, when the EDI uses ISO date-times, or
 * the trimmed text followed by the formatted time.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

/**
    TRADACOMS time elements. The only exceptional situation is the
    requirement to encode information about hours, minutes and
    seconds into a single string value.
**/

public class TradacomsTime
extends TradacomsProtoType {
	
	// element overrides
	
	public String getExternalName() { return "TM"; }
	
	public String getInternalName() { return "t"; }
	
	public String getJavaType() { return "Time"; }
	
	// runtime accessors
	
	public String getDescription() {
		return "Time";
	}
	
	public int length() {
		return -1;
	}
	
	public char[] padding() {
		return new char[] { '\uffff', ' ' };
	}
	
	public DataTypeFacet[] getFacets() {
		return FACETS;
	}
	
	public static final DataTypeFacet[] FACETS = {
		DataTypeFacet.SAMPLE,
	};
	
	// child overrides
	
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		raw = (raw == null) ? null : Str.trim(raw, " \011");
		time(dialect.getEDI(), context, raw);
		// The colon form produced by time is discarded here, so the EDI side keeps its compact
		// digits.
		return raw;
	}
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		raw = (raw == null) ? null : Str.trim(raw, " \011");
		String cooked = time(dialect.getEDI(), context, raw);
		if (dialect.getEDI().useISODateTime()) {
			return new String[] { cooked, null };
		} else {
			// Without ISO date-times, the EDI text is kept as the main value and the formatted
			// time is supplied as the second value.
			return new String[] { raw, cooked };
		}
	}
	
	/**
	 * Returns null without an error for null or blank input. Any other input must be exactly 4 or
	 * 6 ASCII digits.
	 */
	private String time(EDI edi, EDIContext context, String raw)
	throws ConverterException {
		// convert
		if (raw == null) {
			return null;
		}
		String cooked = Str.trim(raw, " \011");
		if (cooked.length() == 0) {
			return null;
		}
		// Only 4 or 6 characters are accepted, so a value like "930" fails here rather than being
		// zero-padded.
		if (cooked.length() != 4 && cooked.length() != 6) {
			edi.error(19, context, cooked);
			return null;
		}
		for (int loop = 0; loop < cooked.length(); loop++) {
			if (cooked.charAt(loop) < '0' || cooked.charAt(loop) > '9') {
				edi.error(19, context, cooked);
				return null;
			}
		}
		// Each pair of characters is turned into a number by subtracting '0'. For example, "0930"
		// gives hours 9 and minutes 30, and seconds default to 0.
		int h = ((cooked.charAt(0) - ((int) '0')) * 10)
			+ (cooked.charAt(1) - ((int) '0'));
		if (h < 0 || h > 23) {
			edi.error(19, context, cooked);
			return null;
		}
		int m = ((cooked.charAt(2) - ((int) '0')) * 10)
			+ (cooked.charAt(3) - ((int) '0'));
		if (m < 0 || m > 59) {
			edi.error(19, context, cooked);
			return null;
		}
		int s = 0;
		if (cooked.length() == 6) {
			s = ((cooked.charAt(4) - ((int) '0')) * 10)
				+ (cooked.charAt(5) - ((int) '0'));
			if (s < 0 || s > 59) {
				edi.error(19, context, cooked);
				return null;
			}
		}
		cooked = Numbers.toString(h, 10, 2) + ":"
			+ Numbers.toString(m, 10, 2) + ":"
			+ Numbers.toString(s, 10, 2);
		return cooked;
	}
	
	public String sample(Runtype rt) {
		return Sample.randomTime(rt.minimum())[0];
	}
	
}
