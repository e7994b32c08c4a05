package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Number written as text. The EDI form may carry the runtype's decimal character, the other of
 * '.' and ',' as grouping, drop characters, a leading or trailing sign (or the runtype's plus and
 * minus characters), padding and an exponent; with a scale its decimal point is implied, and in
 * another base it holds the digits of that base. XML shows a plain decimal number.
 */
public class GenericNumber extends GenericProtoType {

	public String getExternalName(){
		return "NUMBER";
	}
	public String getInternalName(){
		return "n";
	}
	public String getJavaType(){
		return "BigDecimal";
	}
	public String getDescription(){
		return "Number";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	public String sample(Runtype rt){
		return Numbers.rescale(Integer.toString(Numbers.random(0, 99999)), rt.scale(), '.', true);
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.SCALE,   // scale; implied decimal places
		DataTypeFacet.BASE,    // numericBase; digits in another base take no scale or sign
		DataTypeFacet.DECIMAL, // decimalSeparator; else the dialect's, else '.'
		DataTypeFacet.DIGITS,  // fractionalDigits; decimal digits written, -1 for as many as needed
		DataTypeFacet.DROP,    // charactersToDrop; removed when read
		DataTypeFacet.EMIT,    // emit; zero written as blank with BLANK_ON_ZERO
		DataTypeFacet.SIGNED,  // signed
		DataTypeFacet.PLUS,    // plusSign; written before positive values when set
		DataTypeFacet.MINUS,   // minusSign; default '-'
		DataTypeFacet.LPAD,    // leftPadCharacters; default '0', which pads after the sign
		DataTypeFacet.RPAD,    // rightPadCharacters
		DataTypeFacet.SAMPLE,  // sample
	};

	/**
	 * Converts an XML number to its EDI text.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
		if (value.length() == 0)
			return pad(grt, "");
		if (value.charAt(0) == '+')
			value = value.substring(1);
		BigDecimal number;
		try {
			number = new BigDecimal(value);
		}
		catch (NumberFormatException nfe){
			if (dialect != null)
				dialect.getEDI().error(12, nfe, context, raw);
			return raw;
		}
		boolean negative = number.signum() < 0;
		if (negative && !grt.getSigned()){
			if (dialect != null)
				dialect.getEDI().error(173, context, raw);
			negative = false;
		}
		number = number.abs();

		String text;
		if (grt.getNumericBase() != DataType.BASE.TEN){
			BigInteger whole = number.toBigInteger();
			if (number.compareTo(new BigDecimal(whole)) != 0 && dialect != null)
				dialect.getEDI().warning(75, context, raw);
			text = whole.toString(grt.getNumericBase().base()).toUpperCase();
		}
		else {
			BigDecimal moved = number.movePointRight(rt.scale());
			BigDecimal cooked;
			if (grt.getFractionalDigits() >= 0)
				cooked = moved.setScale(grt.getFractionalDigits(), RoundingMode.DOWN);
			else if (rt.scale() != 0)
				cooked = moved.setScale(0, RoundingMode.DOWN);
			else
				cooked = moved.scale() > 0 ? moved.stripTrailingZeros() : moved;
			// Digits that do not fit are truncated, not rounded.
			if (cooked.compareTo(moved) != 0 && dialect != null)
				dialect.getEDI().warning(75, context, raw);
			text = cooked.toPlainString();
			if (text.indexOf('.') != -1)
				text = text.replace('.', decimal(dialect, grt));
		}

		if (number.signum() == 0 && grt.getEmit() == DataType.EMIT.BLANK_ON_ZERO)
			return pad(grt, "");

		String sign = "";
		if (negative)
			sign = String.valueOf(grt.getMinusSign() == '\uFFFF' ? '-' : grt.getMinusSign());
		else if (grt.getPlusSign() != '\uFFFF')
			sign = String.valueOf(grt.getPlusSign());

		// Zeros go between the sign and the digits; other left padding goes before the sign.
		String lpad = grt.getLeftPadCharacters();
		String cooked;
		if (lpad != null && lpad.length() > 0 && sign.length() + text.length() < rt.minimum()){
			if (lpad.charAt(0) == '0')
				cooked = sign + Str.fill('0', rt.minimum() - sign.length() - text.length()) + text;
			else
				cooked = Str.fill(lpad.charAt(0), rt.minimum() - sign.length() - text.length()) + sign + text;
		}
		else
			cooked = pad(grt, sign + text);

		validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}

	/**
	 * Converts EDI number text to a plain XML decimal number.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		if (raw == null)
			return Nothing;
		String value = Str.trim(unformat(grt, unquote(dialect, grt, context, raw)), " \t\r\n");
		if (value.length() == 0)
			return Nothing;
		value = unpad(grt, value);
		if (grt.getCharactersToDrop() != null)
			value = Str.remove(value, grt.getCharactersToDrop());
		value = Str.trim(value, " \t\r\n");
		// A value made only of zero padding is zero.
		if (value.length() == 0)
			value = "0";

		// A sign may lead or trail.
		boolean negative = false;
		char first = value.charAt(0), last = value.charAt(value.length()-1);
		if (first == '-' || first == grt.getMinusSign() || first == '+' || first == grt.getPlusSign()){
			negative = first == '-' || first == grt.getMinusSign();
			value = value.substring(1).trim();
		}
		else if (last == '-' || last == grt.getMinusSign() || last == '+' || last == grt.getPlusSign()){
			negative = last == '-' || last == grt.getMinusSign();
			value = value.substring(0, value.length()-1).trim();
		}
		if (negative && !grt.getSigned() && dialect != null)
			dialect.getEDI().error(173, context, raw);

		BigDecimal number;
		try {
			if (grt.getNumericBase() != DataType.BASE.TEN)
				number = new BigDecimal(new BigInteger(value, grt.getNumericBase().base()));
			else {
				char dec = decimal(dialect, grt);
				// The other of '.' and ',' groups digits and is dropped.
				if (dec == '.')
					value = Str.remove(value, ",");
				else if (dec == ',')
					value = Str.remove(value, ".");
				number = new BigDecimal(value.replace(dec, '.')).movePointLeft(rt.scale());
			}
		}
		catch (NumberFormatException nfe){
			if (dialect != null)
				dialect.getEDI().error(12, nfe, context, raw);
			return new String[]{ raw, null };
		}
		if (negative)
			number = number.negate();
		return new String[]{ Numbers.rescale(number.toPlainString(), 0, '.', true), null };
	}

	/**
	 * The runtype's decimal character, else the dialect's, else '.'.
	 */
	private char decimal(Dialect dialect, GenericRuntype grt){
		if (dialect != null)
			return decimal(dialect, (Runtype)grt);
		return grt.getDecimalSeparator() == '\uFFFF' ? '.' : grt.getDecimalSeparator();
	}
}
