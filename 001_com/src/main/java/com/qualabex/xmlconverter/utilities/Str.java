package com.qualabex.xmlconverter.utilities;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * String helpers: splitting and list lookup on a single separator character, trimming of
 * character sets, padding and counting.
 */
public class Str {

	private Str() {
	}

	/*
	 * Splitting and lists
	 */

	/**
	 * Splits s at every sep. Empty items are kept, also at the ends: "a,,b," gives "a", "", "b"
	 * and "", and "" gives one empty item.
	 */
	public static String[] split(String s, char sep) {
		return split(s, sep, 0);
	}

	/**
	 * Splits s at sep into at most limit items; the last item holds the rest of s, separators
	 * and all. A limit of 0 or less means no limit. ("s,1,*,,A, B", ',', 5) gives "s", "1",
	 * "*", "" and "A, B".
	 */
	public static String[] split(String s, char sep, int limit) {
		ArrayList<String> items = new ArrayList<String>();
		int start = 0;
		int at;
		while ((limit <= 0 || items.size() < limit - 1) && (at = s.indexOf(sep, start)) != -1) {
			items.add(s.substring(start, at));
			start = at + 1;
		}
		items.add(s.substring(start));
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Splits s at every sep and trims the whitespace around each item.
	 */
	public static String[] splitTrim(String s, char sep) {
		String[] items = split(s, sep);
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}

	/**
	 * Splits s at every sep and drops the empty items: ";a;;b;" gives "a" and "b".
	 */
	public static String[] splitAndPack(String s, char sep) {
		ArrayList<String> items = new ArrayList<String>();
		for (String item : split(s, sep)) {
			if (item.length() > 0)
				items.add(item);
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Returns item n of the list, counting from 1, or "" when there is no such item.
	 * ("a|b|c", 2, '|') gives "b".
	 */
	public static String nth(String list, int n, char sep) {
		String[] items = split(list, sep);
		return (n >= 1 && n <= items.length) ? items[n - 1] : "";
	}

	/**
	 * Returns the zero-based index of item in the list, or -1. ("S3,D3,3.0", "D3", ',') gives 1.
	 */
	public static int lookup(String list, String item, char sep) {
		String[] items = split(list, sep);
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(item))
				return i;
		}
		return -1;
	}

	/**
	 * True if item is one of the items of the list.
	 */
	public static boolean in(String list, String item, char sep) {
		return lookup(list, item, sep) >= 0;
	}

	/**
	 * Returns the fifth comma-separated field and everything after it (a description, which may
	 * hold commas), "" if there are fewer fields, or null for null. "s,1,*,,Unknown, Element"
	 * gives "Unknown, Element".
	 */
	public static String fifth(String s) {
		if (s == null)
			return null;
		String[] items = split(s, ',', 5);
		return items.length == 5 ? items[4] : "";
	}

	/*
	 * Comparing and searching
	 */

	/**
	 * Equality that allows null; two nulls are equal.
	 */
	public static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Index of the first '!' or '?' (the requirement marker of a step or table row), or -1.
	 * "N1?2" gives 2.
	 */
	public static int indexMarker(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '!' || c == '?')
				return i;
		}
		return -1;
	}

	/**
	 * Index of the first character of s that is one of chars, or -1; -1 for a null s.
	 */
	public static int indexOfAny(String s, CharSequence chars) {
		if (s == null)
			return -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			for (int j = 0; j < chars.length(); j++) {
				if (chars.charAt(j) == c)
					return i;
			}
		}
		return -1;
	}

	public static int countChars(CharSequence s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c)
				count++;
		}
		return count;
	}

	/**
	 * Number of the characters '0' to '9' in s.
	 */
	public static int countDigits(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				count++;
		}
		return count;
	}

	/*
	 * Trimming and removing
	 */

	/**
	 * Removes every character of chars from both ends of s. (" 12 \t", " \t") gives "12".
	 */
	public static String trim(CharSequence s, String chars) {
		int start = 0;
		int end = s.length();
		while (start < end && chars.indexOf(s.charAt(start)) != -1)
			start++;
		while (end > start && chars.indexOf(s.charAt(end - 1)) != -1)
			end--;
		return s.subSequence(start, end).toString();
	}

	public static String trim(String s, char c) {
		return trim(s, String.valueOf(c));
	}

	/**
	 * Removes every character of chars from the start of s.
	 */
	public static String ltrim(String s, String chars) {
		int start = 0;
		while (start < s.length() && chars.indexOf(s.charAt(start)) != -1)
			start++;
		return s.substring(start);
	}

	public static String ltrim(String s, char c) {
		return ltrim(s, String.valueOf(c));
	}

	/**
	 * Removes every character of chars from the end of s.
	 */
	public static String rtrim(String s, String chars) {
		int end = s.length();
		while (end > 0 && chars.indexOf(s.charAt(end - 1)) != -1)
			end--;
		return s.substring(0, end);
	}

	public static String rtrim(String s, char c) {
		return rtrim(s, String.valueOf(c));
	}

	/**
	 * Removes whitespace from both ends; null stays null.
	 */
	public static String trimWhitespace(String s) {
		if (s == null)
			return null;
		int start = 0;
		int end = s.length();
		while (start < end && Character.isWhitespace(s.charAt(start)))
			start++;
		while (end > start && Character.isWhitespace(s.charAt(end - 1)))
			end--;
		return s.substring(start, end);
	}

	/**
	 * Removes every occurrence of the characters of chars. ("12:30.5", ":.") gives "12305".
	 */
	public static String remove(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (chars.indexOf(c) == -1)
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Turns every CR LF pair and every lone CR into LF.
	 */
	public static String normalizeLines(String s) {
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/*
	 * Padding and filling
	 */

	/**
	 * Pads s on the left with pad up to length; a longer s is returned as it is.
	 */
	public static String lpad(String s, int length, char pad) {
		return s.length() >= length ? s : fill(pad, length - s.length()) + s;
	}

	/**
	 * Pads s on the right with pad up to length; a longer s is returned as it is.
	 */
	public static String rpad(String s, int length, char pad) {
		return s.length() >= length ? s : s + fill(pad, length - s.length());
	}

	/**
	 * Returns count copies of c; "" when count is zero or less.
	 */
	public static String fill(char c, int count) {
		if (count <= 0)
			return "";
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	/**
	 * Returns s repeated count times; "" when count is zero or less.
	 */
	public static String fill(String s, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(s);
		return sb.toString();
	}
}
