package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;

import java.math.BigInteger;

/**
 * An integer (32-bit) held as four characters, one byte per character from 0 to 255, in the
 * runtype's byte order. XML shows the value in decimal, moved by the scale, or in the runtype's
 * base.
 */
public class GenericInteger extends GenericProtoType {

	public String getExternalName(){
		return "INTEGER";
	}
	public String getInternalName(){
		return "n32";
	}
	public String getJavaType(){
		return "Integer";
	}
	public String getDescription(){
		return "Integer (32-bit)";
	}
	public int length(){
		return 4;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	/**
	 * A small positive value, shown as XML shows it.
	 */
	public String sample(Runtype rt){
		return integerToXML((GenericRuntype)rt, BigInteger.valueOf(Numbers.random(0, 99999)));
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.SCALE,  // scale
		DataTypeFacet.BASE,   // numericBase; digits in another base take no scale or sign
		DataTypeFacet.SIGNED, // signed; two's complement when set
		DataTypeFacet.NUXI,   // nuxi; byte order, default LSB
		DataTypeFacet.SAMPLE, // sample
	};

	/**
	 * Converts an XML number to its binary form. A value that is not a number is reported and
	 * written as zero.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		BigInteger value = parseInteger(dialect, grt, raw, context);
		if (value == null)
			value = BigInteger.ZERO;
		return integerToEDI(dialect, grt, value, context, 4);
	}

	/**
	 * Converts the binary form to an XML number.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		// Empty input gives Nothing; a wrong size is reported and gives a string of '*'.
		String[] enough = validateRawSize(dialect, rt, context, raw);
		if (enough != null)
			return enough;
		GenericRuntype grt = (GenericRuntype)rt;
		return new String[]{ integerToXML(grt, integerFromEDI(grt, raw)), null };
	}
}
