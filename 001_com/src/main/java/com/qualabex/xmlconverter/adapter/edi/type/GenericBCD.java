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

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Binary coded decimal: each digit is a nybble coded by the runtype's BCD architecture, two to a
 * character when packed and one (in the low nybble) otherwise, with a sign nybble after the
 * digits when the field is signed.
 */
public class GenericBCD extends GenericProtoType {

	public String getExternalName(){
		return "BCD";
	}
	public String getInternalName(){
		return "nbcd";
	}
	public String getJavaType(){
		return "BigDecimal";
	}
	public String getDescription(){
		return "Binary Coded Decimal";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	public String sample(Runtype rt){
		return Numbers.rescale(Integer.toString(Numbers.random(0, 9999)), rt.scale(), '.', true);
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.SCALE,    // scale
		DataTypeFacet.ARCH,     // BCDArchitecture; nybble coding of the digits, default NBCD
		DataTypeFacet.PACKED,   // packed; two digits per character
		DataTypeFacet.SIGNED,   // signed
		DataTypeFacet.SYGNABLE, // useSignNybble; when off the field is unsigned
		DataTypeFacet.POSITIVE, // positive sign nybble; default C
		DataTypeFacet.NEGATIVE, // negative sign nybble; default D
		DataTypeFacet.UNSIGN,   // unsigned sign nybble; none by default
		DataTypeFacet.SAMPLE,   // sample
	};

	/**
	 * The nybble written after the digits of an unsigned field, or -1 for none.
	 */
	protected int unsignedNybble(GenericRuntype grt){
		return (grt.getUnSign() == '\uFFFF') ? -1 : grt.getUnSign() & 0x0F;
	}

	/**
	 * Converts a decimal number to coded digits and sign.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = Str.remove(raw == null ? "" : raw, ", \r\n\t");
		if (value.startsWith("+"))
			value = value.substring(1);
		BigDecimal number = BigDecimal.ZERO;
		if (value.length() > 0){
			try {
				number = new BigDecimal(value).movePointRight(rt.scale());
			}
			catch (NumberFormatException nfe){
				if (dialect != null)
					dialect.getEDI().error(12, nfe, context, raw);
			}
		}
		BigInteger whole = number.toBigInteger();
		// Digits after the point are truncated, not rounded.
		if (number.compareTo(new BigDecimal(whole)) != 0 && dialect != null)
			dialect.getEDI().warning(75, context, raw);
		boolean negative = whole.signum() < 0;
		if (negative && !grt.getSigned() && dialect != null)
			dialect.getEDI().error(173, context, raw);

		int[] digits = grt.getBCDArchitecture().digits();
		String text = whole.abs().toString();
		int zero = nybble(digits, 0);
		StrBuilder nybbles = new StrBuilder();
		for (int i=0; i<text.length(); i++)
			nybbles.append((char)nybble(digits, text.charAt(i) - '0'));
		if (grt.getSigned()){
			int plus = (grt.getPositive() == '\uFFFF') ? 0xC : grt.getPositive() & 0x0F;
			int minus = (grt.getNegative() == '\uFFFF') ? 0xD : grt.getNegative() & 0x0F;
			nybbles.append((char)(negative ? minus : plus));
		}
		else if (unsignedNybble(grt) != -1)
			nybbles.append((char)unsignedNybble(grt));

		StrBuilder sb = new StrBuilder();
		char fill;
		if (grt.getPacked()){
			// An odd count gets a leading zero digit so the nybbles fill whole characters.
			if (nybbles.length() % 2 != 0)
				nybbles.insert(0, (char)zero);
			for (int i=0; i<nybbles.length(); i+=2)
				sb.append((char)((nybbles.charAt(i) << 4) | nybbles.charAt(i+1)));
			fill = (char)((zero << 4) | zero);
		}
		else {
			sb.append(nybbles);
			fill = (char)zero;
		}
		// Padding goes on the left as zero digits.
		while (sb.length() < rt.minimum())
			sb.insert(0, fill);

		String cooked = sb.toString();
		validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}

	/**
	 * Converts coded digits and sign to a decimal number.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		if (raw == null || raw.length() == 0)
			return Nothing;
		GenericRuntype grt = (GenericRuntype)rt;
		StrBuilder nybbles = new StrBuilder();
		for (int i=0; i<raw.length(); i++){
			if (grt.getPacked())
				nybbles.append((char)((raw.charAt(i) >> 4) & 0x0F));
			nybbles.append((char)(raw.charAt(i) & 0x0F));
		}

		boolean negative = false;
		if (grt.getSigned() || unsignedNybble(grt) != -1){
			// The sign is the last nybble. By default B and D mean negative.
			int c = nybbles.charAt(nybbles.length()-1);
			if (grt.getSigned())
				negative = (grt.getNegative() == '\uFFFF') ? (c == 0xB || c == 0xD) : ((grt.getNegative() & 0x0F) == c);
			nybbles.setLength(nybbles.length()-1);
		}

		int[] digits = grt.getBCDArchitecture().digits();
		StrBuilder sb = new StrBuilder();
		for (int i=0; i<nybbles.length(); i++){
			int digit = digits[nybbles.charAt(i)];
			if (digit == -1){
				if (dialect != null)
					dialect.getEDI().error(12, context, hexify(raw));
				return Nothing;
			}
			sb.append((char)('0' + digit));
		}
		while (sb.length() > 1 && sb.charAt(0) == '0') sb.deleteCharAt(0);
		if (sb.length() == 0)
			sb.append('0');
		// Zero never gets a minus sign.
		if (negative && (sb.charAt(0) != '0' || sb.length() > 1))
			sb.insert(0, '-');

		return new String[]{ Numbers.rescale(sb.toString(), rt.scale(), '.', true), null };
	}

	/**
	 * The first nybble that the architecture reads as the digit.
	 */
	private static int nybble(int[] digits, int digit){
		for (int n=0; n<digits.length; n++)
			if (digits[n] == digit)
				return n;
		return 0;
	}
}
