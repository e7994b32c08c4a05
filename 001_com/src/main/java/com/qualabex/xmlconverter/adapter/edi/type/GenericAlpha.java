package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Alphabetic string: a string without digits. Digits are reported as error 80 and dropped, in
 * both directions.
 */
public class GenericAlpha extends GenericString {

	public String getExternalName(){
		return "ALPHA";
	}
	public String getInternalName(){
		return "a";
	}
	public String getDescription(){
		return "Alphabetic String";
	}

	/**
	 * Random capital letters between the minimum and the maximum length.
	 */
	public String sample(Runtype rt){
		return randomText(rt, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.NORMAL, // normalized; default SPACE
		DataTypeFacet.QUOTES, // delimiters; quotes removed when read
		DataTypeFacet.LPAD,   // leftPadCharacters
		DataTypeFacet.RPAD,   // rightPadCharacters; default space
		DataTypeFacet.SAMPLE, // sample
	};

	protected String clean(Dialect dialect, Runtype rt, EDIContext context, String raw, String cooked) throws ConverterException{
		StrBuilder sb = new StrBuilder(cooked.length());
		for (int i=0; i<cooked.length(); i++){
			char c = cooked.charAt(i);
			if (c >= '0' && c <= '9'){
				if (dialect != null)
					dialect.getEDI().error(80, context, CharHelpers.toError(c), "alpha", raw, null, rt.code());
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
