package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericSegment;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A parent class all GENERIC types inherit from. Besides the format question it holds the pieces
 * the GENERIC types share: undoing the quotes, release characters, format template and padding
 * of text fields, and reading and writing binary integers in either byte order.
 *
 * @see com.qualabex.xmlconverter.adapter.edi.generic.GENERIC
 */
public abstract class GenericProtoType extends ProtoType {

	/**
	 * Does this type use the format property for parsing? When it does not, GenericSegment wraps
	 * the format around the EDI value as a template, '$' standing for the value.
	 *
	 * @return boolean - true if it uses the format to parse the input value
	 */
	public boolean usesFormatForParsing(){
		return false;
	}

	//
	// Text fields
	//

	/**
	 * Removes what the delimited layout leaves around a text value: a release character keeps the
	 * character after it, and a value enclosed in a pair of quotes loses them. A left quote is the
	 * delimiter symbol or one of the runtype's quote characters. Other layouts keep the value.
	 */
	protected String unquote(Dialect d, GenericRuntype grt, EDIContext context, String raw){
		if (d == null || raw.length() == 0 || !isDelimited(context))
			return raw;
		Symbol symbol = d.getSymbol();
		char release = symbol.peekRelease();
		String cooked = raw;
		if (release != '\uFFFF' && cooked.indexOf(release) != -1){
			StrBuilder sb = new StrBuilder(cooked.length());
			for (int i=0; i<cooked.length(); i++){
				char c = cooked.charAt(i);
				// The release character itself is dropped and the next character kept as is.
				if (c == release && i+1 < cooked.length())
					c = cooked.charAt(++i);
				sb.append(c);
			}
			cooked = sb.toString();
		}
		// Spaces and tabs outside the quotes go with them.
		int start = 0, end = cooked.length();
		while (start < end && (cooked.charAt(start) == ' ' || cooked.charAt(start) == '\t'))
			start++;
		while (end > start && (cooked.charAt(end-1) == ' ' || cooked.charAt(end-1) == '\t'))
			end--;
		if (end - start >= 2){
			char left = cooked.charAt(start);
			char right = cooked.charAt(end-1);
			String quotes = grt.getDelimiters();
			boolean quoted = symbol.isLeftQuote(left) || (quotes != null && quotes.indexOf(left) != -1);
			if (quoted && symbol.isRightQuote(left, right))
				cooked = cooked.substring(start+1, end-1);
		}
		return cooked;
	}

	/**
	 * True when the field was read from a segment in the delimited layout.
	 */
	private static boolean isDelimited(EDIContext context){
		if (context == null || !(context.getSegment() instanceof GenericSegment))
			return false;
		return ((GenericSegment)context.getSegment()).getLayout() == GENERIC.LAYOUT.DELIMITED;
	}

	/**
	 * Undoes the format template that GenericSegment wraps around the value on output. "ID:$" read
	 * from "ID:123" gives "123". A value that does not fit the template stays as it is.
	 */
	protected String unformat(GenericRuntype grt, String raw){
		String format = grt.getFormat();
		int dollar = format.indexOf('$');
		if (dollar == -1 || usesFormatForParsing())
			return raw;
		String prefix = format.substring(0, dollar);
		String suffix = format.substring(dollar+1);
		if (raw.length() >= prefix.length() + suffix.length() && raw.startsWith(prefix) && raw.endsWith(suffix))
			return raw.substring(prefix.length(), raw.length()-suffix.length());
		return raw;
	}

	/**
	 * Removes the left padding characters from the start and the right padding characters from
	 * the end of a value.
	 */
	protected String unpad(GenericRuntype grt, String raw){
		String cooked = raw;
		if (grt.getLeftPadCharacters() != null && grt.getLeftPadCharacters().length() > 0)
			cooked = Str.ltrim(cooked, grt.getLeftPadCharacters());
		if (grt.getRightPadCharacters() != null && grt.getRightPadCharacters().length() > 0)
			cooked = Str.rtrim(cooked, grt.getRightPadCharacters());
		return cooked;
	}

	/**
	 * Pads a value up to the minimum length, on the right with the first right padding character,
	 * or else on the left with the first left padding character. An empty optional value stays
	 * empty.
	 */
	protected String pad(GenericRuntype grt, String cooked){
		if (cooked.length() >= grt.minimum() || (cooked.length() == 0 && !grt.isMandatory()))
			return cooked;
		if (grt.getRightPadCharacters() != null && grt.getRightPadCharacters().length() > 0)
			return Str.rpad(cooked, grt.minimum(), grt.getRightPadCharacters().charAt(0));
		if (grt.getLeftPadCharacters() != null && grt.getLeftPadCharacters().length() > 0)
			return Str.lpad(cooked, grt.minimum(), grt.getLeftPadCharacters().charAt(0));
		return cooked;
	}

	//
	// Binary integers
	//

	/**
	 * Reads an XML integer for a binary field: decimal text moved by the scale, or digits in the
	 * runtype's base. Decimal digits left over after the scale are dropped with warning 75, and a
	 * sign on an unsigned field is reported and dropped. Blank input gives zero.
	 *
	 * @return the value, or null after reporting a value that is not a number
	 */
	protected BigInteger parseInteger(Dialect d, GenericRuntype grt, String raw, EDIContext context) throws ConverterException{
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
		if (value.length() == 0)
			return BigInteger.ZERO;
		if (value.charAt(0) == '+')
			value = value.substring(1);
		BigInteger big;
		try {
			if (grt.getNumericBase() != DataType.BASE.TEN)
				big = new BigInteger(value, grt.getNumericBase().base());
			else {
				BigDecimal bd = new BigDecimal(value).movePointRight(grt.scale());
				big = bd.toBigInteger();
				// Digits after the point are truncated, not rounded.
				if (bd.compareTo(new BigDecimal(big)) != 0 && d != null)
					d.getEDI().warning(75, context, raw);
			}
		}
		catch (NumberFormatException nfe){
			if (d != null)
				d.getEDI().error(12, nfe, context, raw);
			return null;
		}
		if (big.signum() < 0 && !grt.getSigned()){
			if (d != null)
				d.getEDI().error(173, context, raw);
			big = big.negate();
		}
		return big;
	}

	/**
	 * Writes an integer as size bytes, one byte per character, in the runtype's byte order (LSB
	 * writes the low byte first). Signed fields use two's complement. A value outside the range of
	 * the size is reported as error 165 and clamped to the nearest bound. A size of -1 takes as
	 * many bytes as the value needs, at least the minimum length.
	 */
	protected String integerToEDI(Dialect d, GenericRuntype grt, BigInteger value, EDIContext context, int size) throws ConverterException{
		boolean signed = grt.getSigned();
		if (size > 0){
			BigInteger min = signed ? BigInteger.ONE.shiftLeft(size*8-1).negate() : BigInteger.ZERO;
			BigInteger max = (signed ? BigInteger.ONE.shiftLeft(size*8-1) : BigInteger.ONE.shiftLeft(size*8)).subtract(BigInteger.ONE);
			if (value.compareTo(min) < 0 || value.compareTo(max) > 0){
				if (d != null)
					d.getEDI().error(165, context, value.toString(), min.toString(), max.toString(), getExternalName());
				value = value.compareTo(min) < 0 ? min : max;
			}
		}
		byte[] bytes = value.toByteArray();
		int skip = 0;
		// An unsigned value with the top bit set gets a leading zero byte from toByteArray.
		if (!signed && bytes.length > 1 && bytes[0] == 0)
			skip = 1;
		int used = bytes.length - skip;
		int length = size > 0 ? size : Math.max(used, grt.minimum());
		char fill = (char)(value.signum() < 0 ? 0xFF : 0);
		char[] cbuf = new char[length];
		// Big-endian first: sign extension on the left, the value's bytes on the right.
		for (int i=0; i<length; i++){
			int from = i - (length - used);
			cbuf[i] = from < 0 ? fill : (char)(bytes[skip+from] & 0xFF);
		}
		if (grt.getNuxi() == DataType.NUXI.LSB)
			reverse(cbuf);
		return new String(cbuf);
	}

	/**
	 * Reads an integer from one byte per character in the runtype's byte order, as two's
	 * complement when the field is signed.
	 */
	protected BigInteger integerFromEDI(GenericRuntype grt, String raw){
		char[] cbuf = raw.toCharArray();
		if (grt.getNuxi() == DataType.NUXI.LSB)
			reverse(cbuf);
		byte[] bytes = new byte[cbuf.length];
		for (int i=0; i<cbuf.length; i++)
			bytes[i] = (byte)cbuf[i];
		if (bytes.length == 0)
			return BigInteger.ZERO;
		return grt.getSigned() ? new BigInteger(bytes) : new BigInteger(1, bytes);
	}

	/**
	 * Writes an integer for XML: digits in the runtype's base, or decimal text moved back by the
	 * scale, so 1250 with scale 2 gives "12.5".
	 */
	protected String integerToXML(GenericRuntype grt, BigInteger value){
		if (grt.getNumericBase() != DataType.BASE.TEN)
			return value.toString(grt.getNumericBase().base()).toUpperCase();
		return Numbers.rescale(value.toString(), grt.scale(), '.', true);
	}

	/**
	 * Reverses characters in place; turns one byte order into the other.
	 */
	protected static void reverse(char[] cbuf){
		for (int i=0, j=cbuf.length-1; i<j; i++, j--){
			char c = cbuf[i];
			cbuf[i] = cbuf[j];
			cbuf[j] = c;
		}
	}

	/**
	 * Gives the bytes held one per character, keeping the low eight bits of each.
	 */
	protected static byte[] toBytes(String raw){
		byte[] bytes = new byte[raw.length()];
		for (int i=0; i<bytes.length; i++)
			bytes[i] = (byte)raw.charAt(i);
		return bytes;
	}

	/**
	 * Gives one character per byte, from 0 to 255.
	 */
	protected static String fromBytes(byte[] bytes){
		char[] cbuf = new char[bytes.length];
		for (int i=0; i<bytes.length; i++)
			cbuf[i] = (char)(bytes[i] & 0xFF);
		return new String(cbuf);
	}
}
