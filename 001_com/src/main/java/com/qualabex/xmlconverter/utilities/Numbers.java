package com.qualabex.xmlconverter.utilities;

import java.text.DecimalFormatSymbols;
import java.util.Random;

/**
 * Number parsing and formatting helpers.
 */
public class Numbers {

	private static final String HEX = "0123456789ABCDEF";
	private static final Random s_random = new Random();

	private Numbers() {
	}

	/*
	 * Parsing
	 */

	/**
	 * Reads a decimal number from the start of s: leading whitespace is skipped, a sign is
	 * allowed, and reading stops at the first non-digit. "00401" gives 401, "-12" gives -12,
	 * "3abc" gives 3; null, "" and "abc" give 0.
	 */
	public static int toInteger(String s) {
		return toInteger(s, 0);
	}

	/**
	 * As {@link #toInteger(String)}, reading from offset: ("n2", 1) gives 2, ("1.5E-3", 4)
	 * gives -3.
	 */
	public static int toInteger(String s, int offset) {
		if (s == null)
			return 0;
		while (offset < s.length() && Character.isWhitespace(s.charAt(offset)))
			offset++;
		return parse(10, s, offset, s.length());
	}

	/**
	 * Reads a number in the given radix from the length characters of s that start at offset,
	 * up to the first character that is not a digit. A range past the end of s throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int toInteger(int radix, String s, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > s.length())
			throw new StringIndexOutOfBoundsException("offset " + offset + ", length " + length + ", in \"" + s + '"');
		return parse(radix, s, offset, offset + length);
	}

	private static int parse(int radix, String s, int start, int end) {
		boolean negative = false;
		if (start < end && (s.charAt(start) == '-' || s.charAt(start) == '+')) {
			negative = s.charAt(start) == '-';
			start++;
		}
		int value = 0;
		for (int i = start; i < end; i++) {
			int digit = Character.digit(s.charAt(i), radix);
			if (digit < 0)
				break;
			value = value * radix + digit;
		}
		return negative ? -value : value;
	}

	/**
	 * Returns the value (0 to 15) of a hex digit in either case, or -1 for any other character.
	 */
	public static int fromHex(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	/*
	 * Formatting
	 */

	/**
	 * Formats value in the radix, padded with leading zeros to width (0 for no padding); a longer
	 * result is not cut. A negative radix gives upper-case digits. (42, 10, 4) gives "0042",
	 * (0xbeef, -16, 4) gives "BEEF" and (7, 10, 0) gives "7".
	 */
	public static String toString(int value, int radix, int width) {
		String s = Integer.toString(value, Math.abs(radix));
		if (radix < 0)
			s = s.toUpperCase();
		int sign = value < 0 ? 1 : 0;
		if (s.length() < width)
			s = s.substring(0, sign) + Str.fill('0', width - s.length()) + s.substring(sign);
		return s;
	}

	/**
	 * Returns the byte as two upper-case hex digits: -1 gives "FF".
	 */
	public static String toHexPair(byte b) {
		return new String(new char[] { HEX.charAt((b >> 4) & 0xF), HEX.charAt(b & 0xF) });
	}

	/**
	 * Moves the decimal point of a decimal number: a positive scale divides by ten to the scale,
	 * a negative one multiplies. Either '.' or decimal is read as the point, and decimal is
	 * written. When clean is true, leading zeros of the whole part and trailing zeros of the
	 * fraction are dropped, and the point with them if no fraction is left. ("1250", 2, '.',
	 * true) gives "12.5" (with clean false, "12.50"); ("12.5", -2, '.', true) gives "1250";
	 * ("-5", 2, ',', true) gives "-0,05". Text that is not a plain decimal number is returned as
	 * it is.
	 */
	public static String rescale(String number, int scale, char decimal, boolean clean) {
		int start = 0;
		boolean negative = false;
		if (number.length() > 0 && (number.charAt(0) == '-' || number.charAt(0) == '+')) {
			negative = number.charAt(0) == '-';
			start = 1;
		}
		StringBuilder digits = new StringBuilder(number.length() + Math.abs(scale));
		int point = -1;
		for (int i = start; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9')
				digits.append(c);
			else if (point == -1 && (c == '.' || c == decimal))
				point = digits.length();
			else
				return number;
		}
		if (digits.length() == 0)
			return number;
		if (point == -1)
			point = digits.length();
		point -= scale;
		if (point < 0) {
			digits.insert(0, Str.fill('0', -point));
			point = 0;
		}
		if (point > digits.length())
			digits.append(Str.fill('0', point - digits.length()));
		String whole = digits.substring(0, point);
		String fraction = digits.substring(point);
		if (clean) {
			whole = Str.ltrim(whole, '0');
			fraction = Str.rtrim(fraction, '0');
		}
		if (whole.length() == 0)
			whole = "0";
		return (negative ? "-" : "") + whole + (fraction.length() > 0 ? decimal + fraction : "");
	}

	/**
	 * Returns the decimal separator of the default locale.
	 */
	public static char getSystemDecimal() {
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	/*
	 * Random numbers
	 */

	/**
	 * Returns a random number from min to max, both included.
	 */
	public static int random(int min, int max) {
		return min + s_random.nextInt(max - min + 1);
	}
}
