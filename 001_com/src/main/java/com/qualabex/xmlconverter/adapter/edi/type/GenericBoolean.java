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

/**
 * Boolean. The EDI side uses the runtype's 'true', 'false' and 'nil' strings, XML uses "true"
 * and "false", and a nil string becomes an empty value. Without strings of its own a field
 * reads true, t, yes, y and 1 as true and false, f, no, n and 0 as false, in either case, and
 * writes "true" and "false".
 */
public class GenericBoolean extends GenericProtoType {

	private static final String[] TRUES = new String[]{ "true", "t", "yes", "y", "1" };
	private static final String[] FALSES = new String[]{ "false", "f", "no", "n", "0" };

	public String getExternalName(){
		return "BOOLEAN";
	}
	public String getInternalName(){
		return "y";
	}
	public String getJavaType(){
		return "Boolean";
	}
	public String getDescription(){
		return "Boolean";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'\uFFFF', ' '};
	}

	public String sample(Runtype rt){
		return Numbers.random(0, 1) == 1 ? "true" : "false";
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.TRUE,   // trueValues; the first is written
		DataTypeFacet.FALSE,  // falseValues; the first is written
		DataTypeFacet.NIL,    // nilValues; the first is written for an empty value
		DataTypeFacet.SAMPLE, // sample
	};

	/**
	 * Converts "true" or "false" (also 1 and 0) to the runtype's strings.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
		String cooked;
		if (value.length() == 0)
			cooked = (grt.getNilValues() != null) ? grt.getNilValues()[0] : "";
		else if (matches(value, TRUES) || matches(value, grt.getTrueValues()))
			cooked = (grt.getTrueValues() != null) ? grt.getTrueValues()[0] : "true";
		else if (matches(value, FALSES) || matches(value, grt.getFalseValues()))
			cooked = (grt.getFalseValues() != null) ? grt.getFalseValues()[0] : "false";
		else {
			if (dialect != null)
				dialect.getEDI().error(119, context, raw, "true, false");
			cooked = "";
		}
		return pad(grt, cooked);
	}

	/**
	 * Converts the runtype's strings to "true" or "false". With only one list of strings given,
	 * any other value means the opposite.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = Str.trim(unpad(grt, unquote(dialect, grt, context, raw == null ? "" : raw)), " \t\r\n");
		if (value.length() == 0 || matches(value, grt.getNilValues()))
			return Nothing;
		String[] trues = grt.getTrueValues();
		String[] falses = grt.getFalseValues();
		if (trues == null && falses == null){
			trues = TRUES;
			falses = FALSES;
		}
		if (matches(value, trues))
			return new String[]{ "true", null };
		if (matches(value, falses))
			return new String[]{ "false", null };
		if (trues == null)
			return new String[]{ "true", null };
		if (falses == null)
			return new String[]{ "false", null };
		if (dialect != null)
			dialect.getEDI().error(119, context, raw, list(trues, falses));
		return Nothing;
	}

	/**
	 * An exact match counts first; otherwise case is ignored.
	 */
	private static boolean matches(String value, String[] strings){
		if (strings == null)
			return false;
		for (String s : strings)
			if (value.equals(s))
				return true;
		for (String s : strings)
			if (value.equalsIgnoreCase(s))
				return true;
		return false;
	}

	private static String list(String[] trues, String[] falses){
		StrBuilder sb = new StrBuilder();
		for (String s : trues)
			sb.append(sb.length() == 0 ? "" : ", ").append(s);
		for (String s : falses)
			sb.append(", ").append(s);
		return sb.toString();
	}
}
