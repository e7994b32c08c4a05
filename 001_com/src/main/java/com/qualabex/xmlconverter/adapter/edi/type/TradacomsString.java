/*
 * Handles TRADACOMS alphanumeric values. toEDI and toXML apply the same steps: treat null as
 * empty, trim spaces and tabs from both ends, and report error 5 when the trimmed length exceeds
 * the runtype maximum. Error 5 is raised only when a positive maximum is set and the EDI length
 * checking is switched on. The trimmed text is returned either way.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;

/**
    TRADACOMS string elements.
**/

public class TradacomsString
extends TradacomsProtoType {
	
	// element overrides
	
	public String getExternalName() { return "AN"; }
	
	public String getInternalName() { return "s"; }
	
	public String getJavaType() { return "String"; }
	
	// runtime accessors
	
	public String getDescription() {
		return "String";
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
		// The trim set is a space and a tab (octal 011). Line breaks are kept, unlike in the X12
		// types.
		raw = (raw == null) ? "" : Str.trim(raw, " \011");
		int count = raw.length();
		// A maximum of zero or below disables the check entirely.
		if (rt.maximum() > 0 && count > rt.maximum()
				&& dialect.getEDI().getCheckLength()) {
			dialect.getEDI().error(5, context,
					"" + count,
					"" + rt.maximum(),
					null,
					context.getElementName(),
					"" + count);
		}
		return raw;
	}
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		raw = (raw == null) ? "" : Str.trim(raw, " \011");
		int count = raw.length();
		if (rt.maximum() > 0 && count > rt.maximum()
				&& dialect.getEDI().getCheckLength()) {
			dialect.getEDI().error(5, context,
					"" + count,
					"" + rt.maximum(),
					null,
					context.getElementName(),
					"" + count);
		}
		// The XML form has no second value, so the pair's second slot is null.
		return new String[] { raw, null };
	}
	
	public String sample(Runtype rt) {
		int scale = rt.maximum();
		// Caps sample length at 50 unless the minimum is larger. For example, a maximum of 70 with
		// a minimum of 10 gives 50, while a maximum of 70 with a minimum of 60 gives 60.
		if (scale > 50) {
			scale = Math.max(rt.minimum(), 50);
		}
		return Sample.randomString(rt.minimum(), scale, true, true)[0];
	}
	
}
