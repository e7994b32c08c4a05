/*
 * Converts between Base-64 text on the XML side and raw octets on the EDI side, where each octet
 * is carried as one char from 0 to 255. toEDI decodes the Base-64 and widens the bytes to chars,
 * while toXML narrows the chars to bytes and encodes them. Both directions finish by passing the
 * produced value to validateCookedSize.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Base64;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.IOException;

/**
    This class handles encoding and decoding for binary values.
**/

public class X12Binary
extends X12ProtoType {
	
	// element overrides
	
	public String getExternalName() { return "B"; }
	
	public String getInternalName() { return "b"; }
	
	public String getJavaType() { return "String"; }
	
	// runtime accessors
	
	public String getDescription() {
		return "Binary";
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
		// Line breaks are trimmed as well as spaces and tabs, because Base-64 text in XML is often
		// wrapped.
		String cooked = (raw == null) ? "" : Str.trim(raw, " \011\015\012");
		byte[] bbuf;
		char[] cbuf;
		try {
			bbuf = Base64.fromBase64(cooked.toCharArray(), 0, cooked.length()); // IOException
		} catch (IOException ioe) {
			// On undecodable Base-64, error 15 is reported and an empty value is returned instead
			// of partial data.
			dialect.getEDI().error(15, context, "Base-64", null, null, null, rt.code());
			return "";
		}
		cbuf = new char[bbuf.length];
		for (int i = 0; i < bbuf.length; i++) {
			// Java bytes are signed, so adding 256 and masking maps -128..-1 to 128..255. For
			// example, byte -1 becomes char 255, and byte 65 stays 65.
			cbuf[i] = (char) ((bbuf[i] + 256) & 255); // c is 0-255
		}
		bbuf = null;
		cooked = (new String(cbuf));
		cbuf = null;
		validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		if (raw == null || raw.length() == 0) {
			// Null or empty EDI input yields the inherited Nothing result without encoding
			// anything.
			return Nothing;
		} else {
			byte[] bbuf = new byte[raw.length()];
			for (int pos = 0; pos < bbuf.length; pos++) {
				// The cast keeps only the low eight bits of each char, which reverses the widening
				// done in toEDI.
				bbuf[pos] = (byte) raw.charAt(pos);
			}
			String cooked = (new String(Base64.toBase64(bbuf, 0, bbuf.length)));
			validateCookedSize(dialect, rt, context, cooked);
			return new String[] { cooked, null };
		}
	}
	
	public String sample(Runtype rt) {
		// Returns a fixed Base-64 literal rather than a generated value.
		return "RERYQw==";
	}
	
}
