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

import java.nio.charset.Charset;

/**
 * String. Reading removes quotes, release characters, the format template and padding, decodes
 * a field encoding, drops the runtype's drop characters and normalizes whitespace; writing
 * normalizes, encodes and pads up to the minimum length.
 */
public class GenericString extends GenericProtoType {

	public String getExternalName(){
		return "STRING";
	}
	public String getInternalName(){
		return "s";
	}
	public String getJavaType(){
		return "String";
	}
	public String getDescription(){
		return "String";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'\uFFFF', ' '};
	}

	/**
	 * Random capital letters and digits, the first a letter, between the minimum and the
	 * maximum length; a maximum over 50 gives at most 50 characters, never below the minimum.
	 */
	public String sample(Runtype rt){
		return randomText(rt, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.NORMAL,   // normalized; default SPACE
		DataTypeFacet.DROP,     // charactersToDrop; removed when read
		DataTypeFacet.QUOTES,   // delimiters; quotes removed when read
		DataTypeFacet.ENCODING, // encoding of the field's bytes; raw by default
		DataTypeFacet.LPAD,     // leftPadCharacters
		DataTypeFacet.RPAD,     // rightPadCharacters; default space
		DataTypeFacet.SAMPLE,   // sample
	};

	/**
	 * Converts an XML string to its EDI form.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String cooked = clean(dialect, rt, context, raw == null ? "" : raw, normalize(grt, raw == null ? "" : raw));
		Charset encoding = grt.getEncoding();
		if (encoding != null)
			cooked = fromBytes(cooked.getBytes(encoding));
		cooked = pad(grt, cooked);
		// An overlong value is reported and cut to the maximum.
		if (cooked.length() > 0 && !validateCookedSize(dialect, rt, context, cooked) && rt.maximum() > 0 && cooked.length() > rt.maximum())
			cooked = cooked.substring(0, rt.maximum());
		return cooked;
	}

	/**
	 * Converts an EDI string to its XML form.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		if (raw == null)
			return Nothing;
		String cooked = unpad(grt, unformat(grt, unquote(dialect, grt, context, raw)));
		Charset encoding = grt.getEncoding();
		if (encoding != null)
			cooked = new String(toBytes(cooked), encoding);
		if (grt.getCharactersToDrop() != null)
			cooked = Str.remove(cooked, grt.getCharactersToDrop());
		return new String[]{ clean(dialect, rt, context, raw, normalize(grt, cooked)), null };
	}

	/**
	 * Checks the characters of a value; a string takes any.
	 *
	 * @param raw the value as given, for reporting
	 * @param cooked the value to check
	 * @return the value to use
	 */
	protected String clean(Dialect dialect, Runtype rt, EDIContext context, String raw, String cooked) throws ConverterException{
		return cooked;
	}

	/**
	 * SPACE turns each run of spaces, tabs and line ends into one space and trims both ends;
	 * LINES turns CR LF and lone CR into LF; OFF keeps the value.
	 */
	private static String normalize(GenericRuntype grt, String value){
		switch (grt.getNormalized()){
		case SPACE:
			StrBuilder sb = new StrBuilder(value.length());
			boolean space = false;
			for (int i=0; i<value.length(); i++){
				char c = value.charAt(i);
				if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
					space = true;
				else {
					if (space && sb.length() > 0)
						sb.append(' ');
					space = false;
					sb.append(c);
				}
			}
			return sb.toString();
		case LINES:
			return Str.normalizeLines(value);
		default:
			return value;
		}
	}

	/**
	 * Random characters from chars, the first one of the first 26, between the minimum and the
	 * maximum length (at most 50 unless the minimum is larger).
	 */
	protected static String randomText(Runtype rt, String chars){
		int max = rt.maximum();
		if (max < 1 || max > 50)
			max = Math.max(rt.minimum(), 50);
		int length = Numbers.random(Math.min(Math.max(rt.minimum(), 1), max), max);
		char[] cbuf = new char[length];
		for (int i=0; i<length; i++)
			cbuf[i] = chars.charAt(Numbers.random(0, (i == 0 ? Math.min(26, chars.length()) : chars.length()) - 1));
		return new String(cbuf);
	}
}
