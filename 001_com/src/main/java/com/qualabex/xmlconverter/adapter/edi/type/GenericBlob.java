package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Base64;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Binary data, one byte per character, rendered in XML as Base-64 (the default), hexadecimal,
 * octal (three digits per byte) or as it is.
 */
public class GenericBlob extends GenericProtoType {

	public String getExternalName(){
		return "BLOB";
	}
	public String getInternalName(){
		return "b";
	}
	public String getJavaType(){
		return "byte[]";
	}
	public String getDescription(){
		return "Binary Large Object";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'\uFFFF', 0};
	}

	/**
	 * The bytes "DDXC" in the runtype's rendering; "RERYQw==" in Base-64.
	 */
	public String sample(Runtype rt){
		return render(((GenericRuntype)rt).getBinaryRendering(), "DDXC");
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.RENDER, // binaryRendering; default Base-64
		DataTypeFacet.SAMPLE, // sample
	};

	/**
	 * Converts the XML rendering back to the bytes, padded with the right padding character up
	 * to the minimum length.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		DataType.RENDER render = grt.getBinaryRendering();
		String value = raw == null ? "" : raw;
		String cooked;
		switch (render){
		case BASE64:
			try {
				cooked = fromBytes(Base64.fromBase64(value.toCharArray(), 0, value.length()));
			}
			catch (Base64.Base64DecodingException bde){
				if (dialect != null)
					dialect.getEDI().error(15, bde, context, render.toString());
				cooked = "";
			}
			break;
		case HEX:
			cooked = fromDigits(dialect, context, Str.remove(value, " \t\r\n"), 16, 2);
			break;
		case OCTAL:
			cooked = fromDigits(dialect, context, Str.remove(value, " \t\r\n"), 8, 3);
			break;
		default:
			cooked = value;
			break;
		}
		if (grt.getRightPadCharacters() != null && grt.getRightPadCharacters().length() > 0 && cooked.length() < rt.minimum())
			cooked = Str.rpad(cooked, rt.minimum(), grt.getRightPadCharacters().charAt(0));
		if (cooked.length() > 0)
			validateCookedSize(dialect, rt, context, cooked);
		return cooked;
	}

	/**
	 * Converts the bytes to their XML rendering.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		if (raw == null || raw.length() == 0)
			return Nothing;
		return new String[]{ render(((GenericRuntype)rt).getBinaryRendering(), raw), null };
	}

	private static String render(DataType.RENDER render, String raw){
		StrBuilder sb;
		switch (render){
		case BASE64:
			return new String(Base64.toBase64(toBytes(raw), 0, raw.length()));
		case HEX:
			sb = new StrBuilder(raw.length()*2);
			for (int i=0; i<raw.length(); i++)
				sb.append(Str.lpad(Integer.toHexString(raw.charAt(i) & 0xFF).toUpperCase(), 2, '0'));
			return sb.toString();
		case OCTAL:
			sb = new StrBuilder(raw.length()*3);
			for (int i=0; i<raw.length(); i++)
				sb.append(Str.lpad(Integer.toOctalString(raw.charAt(i) & 0xFF), 3, '0'));
			return sb.toString();
		default:
			return raw;
		}
	}

	/**
	 * Reads groups of width digits in the radix, one byte each. A short last group is reported
	 * as error 172 and filled with zeros; a character that is not a digit as error 32, which ends
	 * the conversion.
	 */
	private String fromDigits(Dialect dialect, EDIContext context, String digits, int radix, int width) throws ConverterException{
		int need = (width - digits.length() % width) % width;
		if (need > 0){
			if (dialect != null)
				dialect.getEDI().error(172, context, getExternalName(), " (" + need + " short)");
			digits = digits + Str.fill('0', need);
		}
		StrBuilder sb = new StrBuilder(digits.length() / width);
		for (int i=0; i<digits.length(); i+=width){
			int value = 0;
			for (int j=i; j<i+width; j++){
				int d = Character.digit(digits.charAt(j), radix);
				if (d < 0){
					if (dialect != null)
						dialect.getEDI().error(32, context, hexify(digits.toCharArray()), CharHelpers.toError(digits.charAt(j)), ""+j, ""+digits.length());
					return sb.toString();
				}
				value = value * radix + d;
			}
			sb.append((char)(value & 0xFF));
		}
		return sb.toString();
	}
}
