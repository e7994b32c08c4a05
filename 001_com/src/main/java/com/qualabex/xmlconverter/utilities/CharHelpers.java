package com.qualabex.xmlconverter.utilities;

import java.util.ArrayList;

/**
 * Character helpers: end-of-line names, and the symbols that name single characters in adapter
 * parameters and SEF format facets.
 *
 * A symbol is one of: a single character ("*"); the name of a control character, in either case
 * ("CR", "LF", "TAB", "SPACE", "NUL", ...); "\\uXXXX"; "0x" and hex digits ("0x000d"); two or more
 * decimal digits ("13"); a character in quotes ("'~'"); or "DROP", which stands for '\ufffe'.
 * Anything else stands for '\uffff', meaning no character.
 */
public class CharHelpers {

	private CharHelpers() {
	}

	/**
	 * Names of the characters 0 to 32; 0x7F is DEL and 0x85 is NEL.
	 */
	private static final String[] s_names = {
		"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "TAB", "LF", "VT", "FF", "CR", "SO", "SI",
		"DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US",
		"SPACE"
	};

	/*
	 * End of line
	 */

	/**
	 * Returns the end-of-line text for a "newline" parameter value: cr, lf, unix, crlf, dos, lfcr,
	 * nel (U+0085), null (U+0000), lsep (U+2028), psep (U+2029), wpsm (DC2 LF) or platform (the
	 * line.separator property). Null or any other value gives the default, CR LF.
	 */
	public static String getEndOfLine(String newline) {
		if (newline == null)
			return "\r\n";
		switch (newline.toLowerCase()) {
		case "cr":
			return "\r";
		case "lf":
		case "unix":
			return "\n";
		case "lfcr":
			return "\n\r";
		case "nel":
			return "\u0085";
		case "null":
			return "\0";
		case "lsep":
			return "\u2028";
		case "psep":
			return "\u2029";
		case "wpsm":
			return "\022\n";
		case "platform":
			return System.getProperty("line.separator");
		default:
			return "\r\n";
		}
	}

	/*
	 * Symbols
	 */

	/**
	 * Returns the character a symbol stands for, '\ufffe' for "DROP", or '\uffff' when the symbol
	 * is null, empty or not understood.
	 */
	public static char decodeSymbol(String symbol) {
		if (symbol == null || symbol.length() == 0)
			return '\uffff';
		int len = symbol.length();
		if (len == 1)
			return symbol.charAt(0);
		if (len == 3 && (symbol.charAt(0) == '\'' || symbol.charAt(0) == '"') && symbol.charAt(2) == symbol.charAt(0))
			return symbol.charAt(1);
		if (len == 6 && symbol.charAt(0) == '\\' && (symbol.charAt(1) == 'u' || symbol.charAt(1) == 'U'))
			return hexValue(symbol, 2);
		if (len > 2 && symbol.charAt(0) == '0' && (symbol.charAt(1) == 'x' || symbol.charAt(1) == 'X'))
			return hexValue(symbol, 2);
		if (Is.isDigits(symbol))
			return len <= 5 && Integer.parseInt(symbol) < 0xffff ? (char) Integer.parseInt(symbol) : '\uffff';
		String name = symbol.toUpperCase();
		for (int i = 0; i < s_names.length; i++) {
			if (s_names[i].equals(name))
				return (char) i;
		}
		switch (name) {
		case "HT":
			return '\t';
		case "SP":
			return ' ';
		case "DEL":
			return '\u007f';
		case "NEL":
			return '\u0085';
		case "DROP":
			return '\ufffe';
		default:
			return '\uffff';
		}
	}

	/**
	 * Hex digits from start to the end of s, at most four, as a character; '\uffff' if any is not
	 * a hex digit.
	 */
	private static char hexValue(String s, int start) {
		if (s.length() - start > 4)
			return '\uffff';
		int value = 0;
		for (int i = start; i < s.length(); i++) {
			int digit = Numbers.fromHex(s.charAt(i));
			if (digit == -1)
				return '\uffff';
			value = value * 16 + digit;
		}
		return (char) value;
	}

	/**
	 * Returns the name of a control character, space, DEL or NEL, or null.
	 */
	private static String nameOf(char c) {
		if (c < s_names.length)
			return s_names[c];
		if (c == '\u007f')
			return "DEL";
		if (c == '\u0085')
			return "NEL";
		return null;
	}

	/**
	 * Returns a symbol for c that {@link #decodeSymbol(String)} reads back: the name of a control
	 * character or space, the character itself for other ASCII, and "\\uXXXX" for the rest.
	 */
	public static String encodeSymbol(char c) {
		String name = nameOf(c);
		if (name != null)
			return name;
		if (c < 0x7f)
			return String.valueOf(c);
		return escape(c);
	}

	/**
	 * Returns the symbol shown for c in an input field: the name of a control character or space,
	 * or else the character itself.
	 */
	public static String toInput(char c) {
		String name = nameOf(c);
		return name != null ? name : String.valueOf(c);
	}

	/**
	 * Describes c for an error message, with its code: "CR (0x000D)", "'*' (0x002A)"; a
	 * character that can't be shown gives only the code, "0xFFFF".
	 */
	public static String toError(char c) {
		String code = "0x" + Numbers.toString(c, -16, 4);
		String name = nameOf(c);
		if (name != null)
			return name + " (" + code + ")";
		if (Character.isISOControl(c) || !Character.isDefined(c) || Character.getType(c) == Character.SURROGATE
				|| c == '\ufffe' || c == '\uffff')
			return code;
		return "'" + c + "' (" + code + ")";
	}

	private static String escape(char c) {
		return "\\u" + Numbers.toString(c, -16, 4);
	}

	/*
	 * Facet values
	 */

	/**
	 * Decodes a facet value: one pair of enclosing double quotes is removed, and every "\\uXXXX"
	 * is replaced by its character. "\"\\u003A-\"" gives ":-".
	 */
	public static String decodeString(String value) {
		if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
			value = value.substring(1, value.length() - 1);
		StrBuilder sb = new StrBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 5 < value.length() && value.charAt(i + 1) == 'u') {
				char decoded = hexValue(value.substring(i + 2, i + 6), 0);
				if (decoded != '\uffff') {
					sb.append(decoded);
					i += 5;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Decodes a facet value that lists strings: the items are separated by commas outside double
	 * quotes, and each is decoded by {@link #decodeString(String)}. "\"Y\",\"T\",1" gives "Y",
	 * "T" and "1".
	 */
	public static String[] decodeArray(String value) {
		ArrayList<String> items = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted) {
				items.add(decodeString(value.substring(start, i)));
				start = i + 1;
			}
		}
		items.add(decodeString(value.substring(start)));
		return items.toArray(new String[items.size()]);
	}
}
