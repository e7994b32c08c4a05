/*
 * Converts between decimal text and zoned decimal, where each digit is one char whose low nybble
 * holds the digit and whose high nybble holds a zone value. toEDI strips signs and separators,
 * rescales, drops any fraction, emits the digits followed by an optional sign char, and left-pads
 * to the minimum width. toXML reads the low nybbles back and, for signed fields, takes the sign
 * from the last char. Unless a facet sets it, the zone is F when the adapter encoding is EBCDIC
 * and 3 otherwise.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.EBCDIC;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

public class GenericZoned extends GenericProtoType {
	
	public GenericZoned(){
		m_scale = -1001;
	}

	public String getExternalName(){
		return "ZONED";
	}
	public String getInternalName(){
		return "nz";
	}
	public String getJavaType(){
		return "BigDecimal";
	}
	public String getDescription(){
		return "Zoned BCD Number";
	}

	/**
	 * Converts a decimal number to zoned digits with an optional trailing sign.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{

		GenericRuntype grt = (GenericRuntype)rt;
		StrBuilder sb = new StrBuilder();
		// The sign is found by a '-' or '+' anywhere in the text; if both appear, the value is
		// treated as negative.
		boolean negative = raw.indexOf('-') > -1;
		boolean positive = raw.indexOf('+') > -1;
		String n = Str.remove(raw, "+-, \r\n\t");
		n = Numbers.rescale(n, rt.scale(), '.', true);
		int dot = n.indexOf('.');
		// The part after the dot is cut off rather than rounded.
		if (dot != -1){
			// decimal digits are dropped
			if (dialect != null)
				dialect.getEDI().warning(75, context, raw);
			n = n.substring(0, dot);
		}

		if (!grt.getSigned() && (negative || positive)){
			// sign given for an unsigned field
			if (dialect != null)
				dialect.getEDI().error(173, context, raw);
		}

		String encoding = (dialect == null) ? null : dialect.getEDI().getAdapterParam("encoding");
		boolean ebcdic = Is.isEmpty(encoding) ? false : EBCDIC.isEncodingEBCDIC(encoding);
		int zonedGuess = ebcdic ? 0xF : 3;

		// Only the low nybble of each facet value is used, and the zone is shifted into the high
		// nybble. With zone 3, the default positive sign C becomes 0x3C and the digit 5 becomes
		// 0x35.
		int zoned = ((grt.getZonedNybble() == '\uFFFF') ? zonedGuess : grt.getZonedNybble()) & 0x0F;
		zoned = zoned << 4;
		int plus = ((grt.getPositive() == '\uFFFF') ? 0xC : grt.getPositive()) & 0x0F | zoned;
		int minus = ((grt.getNegative() == '\uFFFF') ? 0xD : grt.getNegative()) & 0x0F | zoned;
		int signp = ((grt.getUnSign() == '\uFFFF') ? 0xE : grt.getUnSign()) & 0x0F | zoned;

		// The sign char is appended first, and the digits are then inserted at the front from last
		// to first, so the sign ends up trailing. A signed "-12" with zone 3 gives 0x31 0x32 0x3D,
		// which is "12=".
		if (grt.getSigned())
			sb.append(negative ? (char)minus : (char)plus);
		else if (grt.getUnSign() != '\uFFFF')
			sb.append((char)signp);

		for (int i=n.length()-1; i>=0; i--){
			char digit = n.charAt(i);
			if (digit >= '0' && digit <= '9')
				sb.insert(0, (char)((digit - '0') | zoned));
		}

		// By default the pad is the zone with a zero digit, so with zone 3 it is the ASCII '0'.
		char lpad = (char)zoned;
		if (grt.getLeftPadCharacters() != null && grt.getLeftPadCharacters().length() > 0)
			lpad = grt.getLeftPadCharacters().charAt(0);
		if (rt.minimum() > 0){
			while (sb.length() < rt.minimum())
				sb.insert(0, lpad);
		}

		String cooked = sb.toString();
		// If the result fails the size check, a run of pad chars at the minimum width is returned
		// instead.
		if (!validateCookedSize(dialect, rt, context, cooked))
			return Str.fill(lpad, rt.minimum());
		return cooked;
	}

	/**
	 * Converts zoned digits with an optional trailing sign to a decimal number.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		StrBuilder sb = new StrBuilder();
		boolean negative = false;

		// The sign is the low nybble of the last char; when no negative facet is set, both B and D
		// count as negative.
		if (grt.getSigned() && raw.length() > 0){
			int c = ((int)raw.charAt(raw.length()-1))&0x0F;
			negative = (grt.getNegative() == '\uFFFF') ? (c == 0xB || c == 0xD) : (grt.getNegative() == c);
		}

		// For a signed field the loop starts one char before the end, skipping the sign. Only low
		// nybbles become digits, so the zone bits are ignored.
		for (int i=raw.length()-(grt.getSigned() ? 2 : 1); i>=0; i--)
			sb.insert(0, (char)((raw.charAt(i) & 0x0F)+'0'));
		while (sb.length() > 1 && sb.charAt(0) == '0') sb.deleteCharAt(0);
		// Leading zeros are trimmed down to one digit, and a negative zero gets no minus sign, so
		// "12=" decodes to "-12" and "0=" decodes to "0".
		if (negative && (sb.charAt(0) != '0' || sb.length() > 1))
			sb.insert(0, '-');

		return new String[]{ Numbers.rescale(sb.toString(), rt.scale(), '.', true), null };
	}

	public String sample(Runtype rt){
		try {
			// A null dialect skips the warnings, the errors and the encoding lookup, so without a
			// zone facet the sample uses zone 3.
			return toEDI(null, rt, "0", null);
		}
		catch (ConverterException ce){
			return "";
		}
	}

	public int length(){ return -1; }
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.SAMPLE, // sample
		DataTypeFacet.SIGNED, // signed
		DataTypeFacet.POSITIVE, // positive sign nybble; default C
		DataTypeFacet.NEGATIVE, // negative sign nybble; default D
		DataTypeFacet.UNSIGN, // unsigned sign nybble; default E
		DataTypeFacet.LPAD, // leftPadCharacters
		DataTypeFacet.ZONE, // zonedNybble; default F for EBCDIC, otherwise 3
	};

}
