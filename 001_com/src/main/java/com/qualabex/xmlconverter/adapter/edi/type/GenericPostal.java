package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Postal line: "City, ST 12345-6789 Country" in EDI, five parts in XML. The XML form joins the
 * parts with NUL characters in the order city, state, postal code, postal code extension and
 * country; GenericSegment spreads them over the sub-elements 1 to 5 and joins them again.
 * <p>
 * Reading takes the words holding digits (from the first to the last) as the postal code, a
 * "digits-digits" code giving the extension, and the words after it as the country. Before the
 * code, a comma ends the city and the words up to the code are the state; without a comma the
 * word just before the code is the state when there are two or more words. Without any digits,
 * the line is the city, or with a comma the city, a state word and the country.
 */
public class GenericPostal extends GenericProtoType {

	public String getExternalName(){
		return "POSTAL";
	}
	public String getInternalName(){
		return "sp";
	}
	public String getJavaType(){
		return "String";
	}
	public String getDescription(){
		return "Postal City, State and Code";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'\uFFFF', ' '};
	}

	public String sample(Runtype rt){
		return "Springfield" + '\0' + "IL" + '\0' + "62704" + '\0' + '\0' + "USA";
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.COMMA,  // comma; written after the city, default on
		DataTypeFacet.SAMPLE, // sample
	};

	/**
	 * Joins the NUL-separated parts into one line.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String[] parts = Str.split(raw == null ? "" : raw, '\0');
		String city = part(parts, 0), state = part(parts, 1), code = part(parts, 2), ext = part(parts, 3), country = part(parts, 4);
		if (ext.length() > 0)
			code = code + '-' + ext;
		StrBuilder sb = new StrBuilder(city);
		if (grt.getComma() && city.length() > 0 && (state.length() > 0 || code.length() > 0 || country.length() > 0))
			sb.append(',');
		for (String word : new String[]{ state, code, country }){
			if (word.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(word);
		}
		String cooked = pad(grt, sb.toString());
		if (cooked.length() > 0)
			validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}

	/**
	 * Splits one line into the NUL-separated parts.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		if (raw == null)
			return Nothing;
		String line = Str.trimWhitespace(unpad(grt, unformat(grt, unquote(dialect, grt, context, raw))));
		if (line.length() == 0)
			return Nothing;
		String city = "", state = "", code = "", ext = "", country = "";
		int comma = line.indexOf(',');
		String rest = line;
		if (comma != -1){
			city = line.substring(0, comma).trim();
			rest = line.substring(comma+1).trim();
		}
		String[] words = words(rest);
		int first = -1, last = -1;
		for (int i=0; i<words.length; i++){
			if (Str.countDigits(words[i]) > 0){
				if (first == -1)
					first = i;
				last = i;
			}
		}
		if (first == -1){
			if (comma == -1)
				city = rest;
			else if (words.length > 0){
				state = words[0];
				country = join(words, 1, words.length);
			}
		}
		else {
			if (comma != -1)
				state = join(words, 0, first);
			else if (first == 1)
				city = words[0];
			else if (first > 1){
				city = join(words, 0, first-1);
				state = words[first-1];
			}
			code = join(words, first, last+1);
			int dash = code.indexOf('-');
			if (dash > 0 && dash < code.length()-1 && code.indexOf(' ') == -1
				&& Str.countDigits(code) == code.length()-1){
				ext = code.substring(dash+1);
				code = code.substring(0, dash);
			}
			country = join(words, last+1, words.length);
		}
		return new String[]{ city + '\0' + state + '\0' + code + '\0' + ext + '\0' + country, null };
	}

	private static String part(String[] parts, int i){
		return i < parts.length ? parts[i].trim() : "";
	}

	private static String[] words(String text){
		StrBuilder sb = new StrBuilder(text.length());
		// runs of whitespace count as one separator
		for (int i=0; i<text.length(); i++){
			char c = text.charAt(i);
			if (Character.isWhitespace(c)){
				if (sb.length() > 0 && sb.charAt(sb.length()-1) != ' ')
					sb.append(' ');
			}
			else
				sb.append(c);
		}
		String packed = sb.toString().trim();
		return packed.length() == 0 ? new String[0] : Str.split(packed, ' ');
	}

	private static String join(String[] words, int from, int to){
		StrBuilder sb = new StrBuilder();
		for (int i=from; i<to; i++){
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(words[i]);
		}
		return sb.toString();
	}
}
