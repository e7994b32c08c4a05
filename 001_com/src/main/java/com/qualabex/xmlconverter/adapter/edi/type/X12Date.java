/*
 * Converts X12 dates through the dialect's deduceDate. The private method eight decides whether
 * the 8-digit or the 6-digit form is expected, based on the runtype maximum when length checking
 * is on, or otherwise on the length of the trimmed input. toEDI cuts an 8-character result down to
 * 6 when the element maximum is 6. toXML first rejects non-digit dates that are long enough to
 * check, unless auto-fill applies.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
    This class handles encoding and decoding for valid mixed date
    values.
**/

public class X12Date
extends X12ProtoType {
	
	// element overrides
	
	public String getExternalName() { return "DT"; }
	
	public String getInternalName() { return "d"; }
	
	public String getJavaType() { return "Date"; }
	
	// runtime accessors
	
	public String getDescription() {
		return "Date";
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
		String cleaned = (raw == null) ? "" : Str.trim(raw, " \011\015\012");
		// The untrimmed raw goes to deduceDate, while the trimmed text is used only to choose
		// between 8 and 6 digits. Only the first entry of the result is kept.
		String cooked = dialect.deduceDate(raw, eight(dialect.getEDI(), rt, cleaned), false, context)[0]; // *throws
		if (cooked.length() == 8 && rt.maximum() == 6) {
			// Drops the first two characters, so an 8-character result fits a 6-wide element.
			cooked = cooked.substring(2);
		}
		validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		boolean autofill = dialect.getEDI().canAutoFill(dialect, rt.segment(), rt);
		if (raw == null) {
			raw = "";
		}
		// The digit check is skipped for auto-filled elements, for minimums below 4 and for values
		// shorter than the minimum. A failing value reports error 11 and is replaced by
		// minimum-many zeros, for example "00000000" for a minimum of 8.
		if (!autofill && rt.minimum() >= 4 && raw.length() >= rt.minimum()) { // allow undersize dates, and skip the check when autofilling
			if (digits(raw) != raw.length()) {
				dialect.getEDI().error(11, context, raw);
				raw = Str.fill('0', rt.minimum());
			}
		}
		String cleaned = (raw == null) ? "" : Str.trim(raw, " \011\015\012");
		return dialect.deduceDate(raw, eight(dialect.getEDI(), rt, cleaned), false, context);
	}
	
	private boolean eight(EDI edi, Runtype rt, String cooked) {
		// eight digits unless max==6, or (unchecked length and len==6)
		int size = (edi.getCheckLength()) ? rt.maximum() : -1;
		return (size == 6 || (size == -1 && cooked.length() == 6)) ? false : true;
	}
	
	public String sample(Runtype rt) {
		return Sample.randomDate(rt.minimum())[0];
	}
	
}
