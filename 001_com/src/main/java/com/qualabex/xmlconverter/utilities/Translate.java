package com.qualabex.xmlconverter.utilities;

import java.util.ResourceBundle;

/**
 * Message texts of the converters. The texts live in the catalogue
 * com/qualabex/xmlconverter/utilities/message.properties, one key per message. A text marks its
 * arguments as {0}, {1} and so on.
 */
public class Translate {

	private static final String CATALOGUE = "com.qualabex.xmlconverter.utilities.message";

	/**
	 * Returns the text for key with its arguments filled in by substitute. A key that is not in
	 * the catalogue throws MissingResourceException.
	 */
	public static String format(String key, String... args) {
		return substitute(ResourceBundle.getBundle(CATALOGUE).getString(key), args);
	}

	/**
	 * Replaces each {n} in pattern with args[n]. A null argument, or one beyond the end of args,
	 * gives an empty string. Braces that do not enclose one to nine digits are kept as they are,
	 * and argument texts are not scanned again.
	 */
	public static String substitute(String pattern, String... args) {
		StringBuilder sb = new StringBuilder(pattern.length() + 32);
		int pos = 0;
		while (pos < pattern.length()) {
			char c = pattern.charAt(pos);
			int end = pos + 1;
			if (c == '{') {
				while (end < pattern.length() && pattern.charAt(end) >= '0' && pattern.charAt(end) <= '9') {
					end++;
				}
				if (end > pos + 1 && end - pos <= 10 && end < pattern.length() && pattern.charAt(end) == '}') {
					int n = Integer.parseInt(pattern.substring(pos + 1, end));
					if (args != null && n < args.length && args[n] != null) {
						sb.append(args[n]);
					}
					pos = end + 1;
					continue;
				}
				end = pos + 1;
			}
			sb.append(c);
			pos = end;
		}
		return sb.toString();
	}

} // end class Translate
