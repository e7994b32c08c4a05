package com.qualabex.xmlconverter.utilities;

/**
 * Tests on strings and characters.
 */
public class Is {

	private Is() {
	}

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True for null, "" or only spaces.
	 */
	public static boolean isBlank(String s) {
		if (s == null)
			return true;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != ' ')
				return false;
		}
		return true;
	}

	/**
	 * True if every character is whitespace; also true for "".
	 */
	public static boolean isWhitespace(CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * True for '0' to '9'.
	 */
	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * True if s is not empty and holds only '0' to '9'.
	 */
	public static boolean isDigits(String s) {
		if (isEmpty(s))
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * True for 'A' to 'Z'.
	 */
	public static boolean isCapsLetter(char c) {
		return c >= 'A' && c <= 'Z';
	}

	/**
	 * True if s is not empty and holds only 'A' to 'Z'.
	 */
	public static boolean isCapsLetter(String s) {
		if (isEmpty(s))
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (!isCapsLetter(s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * True if s starts with 'y', 't' or '1' in either case, as "yes", "Y", "true" and "1" do.
	 */
	public static boolean isTrue(String s) {
		return !isEmpty(s) && "yYtT1".indexOf(s.charAt(0)) != -1;
	}

	/**
	 * True if s starts with 'n', 'f' or '0' in either case, as "no", "N", "false" and "0" do.
	 */
	public static boolean isFalse(String s) {
		return !isEmpty(s) && "nNfF0".indexOf(s.charAt(0)) != -1;
	}

	/**
	 * Returns the value (0 to 15) of a hex digit in either case, or -1 for any other character.
	 */
	public static int hexDigitValue(char c) {
		return Numbers.fromHex(c);
	}
}
