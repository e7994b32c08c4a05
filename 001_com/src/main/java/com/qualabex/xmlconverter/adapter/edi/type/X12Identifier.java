/*
 * Validates X12 identifier values against a 128-entry table of allowed ASCII characters. The table
 * holds digits, letters and two punctuation sets, and is filled once in the static block. toEDI
 * and toXML both run doID and then validateCookedSize, so both directions clean and pad an
 * identifier in the same way.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.Arrays;

/**
    This class handles encoding and decoding for validated 
    X12IDs.
**/

public class X12Identifier
extends X12ProtoType {
	
	// element overrides
	
	public String getExternalName() { return "ID"; }
	
	public String getInternalName() { return "i"; }
	
	public String getJavaType() { return "String"; }
	
	// runtime accessors
	
	public String getDescription() {
		return "Identifier";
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
	
	// characters allowed in identifiers
	
	private static final boolean[] ALLOWED_CHARACTERS = new boolean[128];
	private static final String SPECIAL_CHAR = "!\"&'()*+,-./:;?=";
	private static final String OTHER_SPECIAL_CHAR = "%@[]_{}\\|<>~^`";
	
	static {
		Arrays.fill(ALLOWED_CHARACTERS, false);
		for (int i = '0'; i <= '9'; ALLOWED_CHARACTERS[i] = true, i++);
		for (int i = 'A'; i <= 'Z'; ALLOWED_CHARACTERS[i] = true, i++);
		for (int i = 'a'; i <= 'z'; ALLOWED_CHARACTERS[i] = true, i++);
		for (int i = 0; i < SPECIAL_CHAR.length(); i++)
			ALLOWED_CHARACTERS[SPECIAL_CHAR.charAt(i)] = true;
		for (int i = 0; i < OTHER_SPECIAL_CHAR.length(); i++)
			ALLOWED_CHARACTERS[OTHER_SPECIAL_CHAR.charAt(i)] = true;
	}

	// child overrides
	
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		String cooked = doID(dialect, rt, context, raw);
		validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException {
		String cooked = doID(dialect, rt, context, raw);
		validateCookedSize(dialect, rt, context, cooked);
		return new String[] { cooked, null };
	}
	
	private String doID(Dialect dialect, Runtype rt, EDIContext context, String raw)
	throws ConverterException {
		String cooked = (raw == null) ? "" : Str.trim(raw, " \011\015\012");
		boolean nondigit = false;
		StrBuilder sb = new StrBuilder();
		for (int pos = 0; pos < cooked.length(); pos++) {
			char c = cooked.charAt(pos);
			// Checking the length first keeps non-ASCII chars from indexing past the end of the
			// table.
			if (c < ALLOWED_CHARACTERS.length && ALLOWED_CHARACTERS[c]) {
				nondigit |= (c < '0' || c > '9'); // a non digit?
				sb.append(c);
			} else {
				// Reports error 80 for the first disallowed char and stops copying. Everything
				// after it is dropped, and the accepted prefix is kept.
				dialect.getEDI().error(80, context,
					Character.toString(c),
					"ID",
					raw,
					null,
					rt.code());
				break;
			}
		}
		// An optional element that is blank after trimming comes back empty without padding. A
		// mandatory blank one still gets padded below.
		if (!rt.isMandatory() && cooked.trim().length() == 0) {
			return "";
		}
		if (rt.minimum() > 0) {
			while (sb.length() < rt.minimum()) {
				// Identifiers containing any non-digit are padded on the right, and all-digit ones
				// on the left. With a minimum of 4, "AB" becomes "AB  " and "12" becomes "  12".
				if (nondigit) sb.append(' ');
				else sb.insert(0, ' ');
			}
		}
		return sb.toString();
	}
	
	public String sample(Runtype rt) {
		return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
	}
	
}
