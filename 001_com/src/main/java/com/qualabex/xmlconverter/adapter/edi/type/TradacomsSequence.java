/*
 * Handles TRADACOMS sequence numbers, which must be whole positive values. Both directions go
 * through the inherited doNumber and then report error 74 for a result that is zero or negative.
 * The converted value is still returned after that error.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;

/**
    TRADACOMS sequence elements.
**/

public class TradacomsSequence
extends TradacomsProtoType {
	
	{
		m_scale = -1002;
	}
	
	// element overrides
	
	public String getExternalName() { return "SI"; }
	
	public String getInternalName() { return "q"; }
	
	public String getJavaType() { return "Short"; }
	
	public boolean isUnsignedNumeric() { return true; } // can't be negative
	
	// runtime accessors
	
	public String getDescription() {
		return "Sequence";
	}
	
	public int length() {
		return -1;
	}
	
	public char[] padding() {
		return new char[] { '0', '\uffff' };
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
		// The result is passed through even when error 74 fires, so whether conversion stops
		// depends on how edi.error handles that code.
		String s = doNumber(dialect.getEDI(), context, true, raw, rt);
		if (Numbers.toInteger(s) <= 0) {
			dialect.getEDI().error(74, context, s, null, null, null, rt.code());
		}
		return s;
	}
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		String s = doNumber(dialect.getEDI(), context, false, raw, rt);
		if (Numbers.toInteger(s) <= 0) {
			dialect.getEDI().error(74, context, s, null, null, null, rt.code());
		}
		// The second slot of the returned pair is always null for this type.
		return new String[] { s, null };
	}
	
	public String sample(Runtype rt) {
		// A random zero is replaced by "1", so a generated sample never trips the positive-value
		// check in toEDI or toXML.
		String s = Sample.randomNumber(rt.minimum(), rt.maximum(), 0, false)[0];
		return s.equals("0") ? "1" : s;
	}
	
}
