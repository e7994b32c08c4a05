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
 * The 128-bit decimal of the .NET common language runtime, held as 16 characters of one byte
 * each: four 32-bit words in the order low, middle and high (the 96-bit unsigned coefficient)
 * and flags (bits 16 to 23 the decimal scale from 0 to 28, bit 31 the sign). Each word is
 * written in the runtype's byte order.
 */
public class GenericClrDecimal extends GenericProtoType {

	/** the largest coefficient, 2 to the 96th less one */
	private static final BigInteger MAX_COEFFICIENT = BigInteger.ONE.shiftLeft(96).subtract(BigInteger.ONE);

	public String getExternalName(){
		return "CLR-DECIMAL";
	}
	public String getInternalName(){
		return "nclr";
	}
	public String getJavaType(){
		return "BigDecimal";
	}
	public String getDescription(){
		return ".NET Decimal (128-bit)";
	}
	public int length(){
		return 16;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	public String sample(Runtype rt){
		return Numbers.rescale(Integer.toString(Numbers.random(0, 99999)), 2, '.', true);
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.SCALE,  // scale
		DataTypeFacet.NUXI,   // nuxi; byte order of each word, default LSB
		DataTypeFacet.SAMPLE, // sample
	};

	/**
	 * Converts an XML decimal number to the 16 characters of a .NET decimal.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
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
		// A .NET decimal has no negative scale and at most 28 decimal digits.
		if (number.scale() < 0)
			number = number.setScale(0);
		if (number.scale() > 28){
			if (dialect != null)
				dialect.getEDI().warning(75, context, raw);
			number = number.setScale(28, RoundingMode.HALF_EVEN);
		}
		BigInteger coefficient = number.unscaledValue().abs();
		// Decimal digits are given up while the coefficient does not fit in 96 bits.
		while (coefficient.compareTo(MAX_COEFFICIENT) > 0 && number.scale() > 0){
			number = number.setScale(number.scale()-1, RoundingMode.HALF_EVEN);
			coefficient = number.unscaledValue().abs();
		}
		if (coefficient.compareTo(MAX_COEFFICIENT) > 0){
			if (dialect != null)
				dialect.getEDI().error(165, context, value, "-" + MAX_COEFFICIENT, MAX_COEFFICIENT.toString(), getExternalName());
			coefficient = MAX_COEFFICIENT;
		}
		int flags = (number.scale() << 16) | (number.signum() < 0 ? 0x80000000 : 0);
		char[] cbuf = new char[16];
		putWord(grt, cbuf, 0, coefficient.intValue());
		putWord(grt, cbuf, 4, coefficient.shiftRight(32).intValue());
		putWord(grt, cbuf, 8, coefficient.shiftRight(64).intValue());
		putWord(grt, cbuf, 12, flags);
		return new String(cbuf);
	}

	/**
	 * Converts the 16 characters of a .NET decimal to an XML decimal number.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		String[] enough = validateRawSize(dialect, rt, context, raw);
		if (enough != null)
			return enough;
		GenericRuntype grt = (GenericRuntype)rt;
		BigInteger coefficient = BigInteger.valueOf(getWord(grt, raw, 8) & 0xFFFFFFFFL).shiftLeft(64)
			.or(BigInteger.valueOf(getWord(grt, raw, 4) & 0xFFFFFFFFL).shiftLeft(32))
			.or(BigInteger.valueOf(getWord(grt, raw, 0) & 0xFFFFFFFFL));
		int flags = getWord(grt, raw, 12);
		int scale = (flags >> 16) & 0xFF;
		if (scale > 28){
			if (dialect != null)
				dialect.getEDI().error(12, context, hexify(raw));
			return Nothing;
		}
		BigDecimal number = new BigDecimal(coefficient, scale);
		if ((flags & 0x80000000) != 0)
			number = number.negate();
		String text = number.movePointLeft(rt.scale()).toPlainString();
		return new String[]{ Numbers.rescale(text, 0, '.', true), null };
	}

	private static void putWord(GenericRuntype grt, char[] cbuf, int offset, int word){
		for (int i=0; i<4; i++){
			// LSB puts the low byte first.
			int shift = (grt.getNuxi() == DataType.NUXI.LSB) ? i*8 : (3-i)*8;
			cbuf[offset+i] = (char)((word >> shift) & 0xFF);
		}
	}

	private static int getWord(GenericRuntype grt, String raw, int offset){
		int word = 0;
		for (int i=0; i<4; i++){
			int shift = (grt.getNuxi() == DataType.NUXI.LSB) ? i*8 : (3-i)*8;
			word |= (raw.charAt(offset+i) & 0xFF) << shift;
		}
		return word;
	}
}
