package com.qualabex.xmlconverter.utilities;

import com.qualabex.xmlconverter.adapter.edi.UnoWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A growable character buffer, like java.lang.StringBuilder, with a few additions: binary
 * appends for the editor packets, hex appends, and stripping of numbers, names and strings from
 * the front of the buffer (used to parse segment steps).
 */
public class StrBuilder extends DataBuffer implements CharSequence {

	//////////
	// Fields
	//////////

	private char[]	m_chars;
	private int		m_length;

	private static final String HEX = "0123456789ABCDEF";

	/////////
	// Ctors
	/////////

	public StrBuilder() {
		this(16);
	}

	public StrBuilder(int capacity) {
		m_chars = new char[capacity];
	}

	public StrBuilder(String s) {
		this(s.length() + 16);
		append(s);
	}

	public StrBuilder(char[] chars, int offset, int count) {
		this(count + 16);
		append(chars, offset, count);
	}

	/*
	 * Capacity and length
	 */

	public void ensureCapacity(int capacity) {
		if (capacity > m_chars.length) {
			char[] chars = new char[Math.max(capacity, m_chars.length * 2 + 2)];
			System.arraycopy(m_chars, 0, chars, 0, m_length);
			m_chars = chars;
		}
	}

	@Override
	public int length() {
		return m_length;
	}

	/**
	 * Cuts the buffer to the given length, or extends it with '\0' characters.
	 */
	public void setLength(int length) {
		if (length < 0)
			throw new StringIndexOutOfBoundsException(length);
		ensureCapacity(length);
		for (int i = m_length; i < length; i++)
			m_chars[i] = '\0';
		m_length = length;
	}

	/**
	 * Returns the backing array; only the first length() characters are in use.
	 */
	public char[] getInternalArray() {
		return m_chars;
	}

	/*
	 * Appending
	 */

	public StrBuilder append(char c) {
		ensureCapacity(m_length + 1);
		m_chars[m_length++] = c;
		return this;
	}

	public StrBuilder append(String s) {
		if (s == null)
			s = "null";
		int len = s.length();
		ensureCapacity(m_length + len);
		s.getChars(0, len, m_chars, m_length);
		m_length += len;
		return this;
	}

	/**
	 * Appends s from index start to its end.
	 */
	public StrBuilder append(String s, int start) {
		return append(s, start, s.length());
	}

	public StrBuilder append(CharSequence s) {
		if (s == null)
			return append("null");
		return append(s, 0, s.length());
	}

	/**
	 * Appends the characters of s from start up to (not including) end.
	 */
	public StrBuilder append(CharSequence s, int start, int end) {
		if (s == null)
			s = "null";
		if (start < 0 || start > end || end > s.length())
			throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", length " + s.length());
		ensureCapacity(m_length + end - start);
		if (s instanceof String) {
			((String) s).getChars(start, end, m_chars, m_length);
			m_length += end - start;
		} else if (s instanceof StrBuilder) {
			System.arraycopy(((StrBuilder) s).m_chars, start, m_chars, m_length, end - start);
			m_length += end - start;
		} else {
			for (int i = start; i < end; i++)
				m_chars[m_length++] = s.charAt(i);
		}
		return this;
	}

	/**
	 * Appends count characters of chars, starting at offset.
	 */
	public StrBuilder append(char[] chars, int offset, int count) {
		ensureCapacity(m_length + count);
		System.arraycopy(chars, offset, m_chars, m_length, count);
		m_length += count;
		return this;
	}

	/**
	 * Appends the decimal form of i.
	 */
	public StrBuilder append(int i) {
		return append(Integer.toString(i));
	}

	/**
	 * Appends count copies of c; nothing when count is zero or less.
	 */
	public StrBuilder appendFill(char c, int count) {
		if (count > 0) {
			ensureCapacity(m_length + count);
			for (int i = 0; i < count; i++)
				m_chars[m_length++] = c;
		}
		return this;
	}

	/**
	 * Appends value in uppercase hex as whole bytes: two digits per byte, with as many bytes as
	 * the value needs and at least one. 0 gives "00", 255 gives "FF" and 0x1234 gives "1234".
	 */
	public StrBuilder appendHex(int value) {
		int bytes = 1;
		while (bytes < 4 && (value >>> (bytes * 8)) != 0)
			bytes++;
		for (int shift = bytes * 8 - 4; shift >= 0; shift -= 4)
			append(HEX.charAt((value >>> shift) & 0xF));
		return this;
	}

	/**
	 * Appends value as two characters, the high 16 bits first.
	 */
	public StrBuilder appendInteger(int value) {
		append((char) (value >>> 16));
		return append((char) value);
	}

	/**
	 * Appends the low 16 bits of value as one character.
	 */
	public StrBuilder appendShortInteger(int value) {
		return append((char) value);
	}

	/*
	 * Access and editing
	 */

	@Override
	public char charAt(int index) {
		if (index < 0 || index >= m_length)
			throw new StringIndexOutOfBoundsException(index);
		return m_chars[index];
	}

	public void setCharAt(int index, char c) {
		if (index < 0 || index >= m_length)
			throw new StringIndexOutOfBoundsException(index);
		m_chars[index] = c;
	}

	/**
	 * Removes the characters from start up to (not including) end; end is cut to the length.
	 */
	public StrBuilder delete(int start, int end) {
		if (end > m_length)
			end = m_length;
		if (start < 0 || start > end)
			throw new StringIndexOutOfBoundsException(start);
		System.arraycopy(m_chars, end, m_chars, start, m_length - end);
		m_length -= end - start;
		return this;
	}

	public StrBuilder deleteCharAt(int index) {
		if (index < 0 || index >= m_length)
			throw new StringIndexOutOfBoundsException(index);
		return delete(index, index + 1);
	}

	public StrBuilder insert(int offset, char c) {
		return insert(offset, String.valueOf(c));
	}

	public StrBuilder insert(int offset, CharSequence s) {
		if (offset < 0 || offset > m_length)
			throw new StringIndexOutOfBoundsException(offset);
		int len = s.length();
		ensureCapacity(m_length + len);
		System.arraycopy(m_chars, offset, m_chars, offset + len, m_length - offset);
		for (int i = 0; i < len; i++)
			m_chars[offset + i] = s.charAt(i);
		m_length += len;
		return this;
	}

	/**
	 * Replaces every occurrence of from with to.
	 */
	public StrBuilder replace(String from, String to) {
		if (from.length() == 0)
			return this;
		int at = indexOf(from, 0);
		while (at != -1) {
			delete(at, at + from.length());
			insert(at, to);
			at = indexOf(from, at + to.length());
		}
		return this;
	}

	/**
	 * Removes every leading left character (none when left is null) and every trailing right
	 * character.
	 */
	public StrBuilder trim(Character left, char right) {
		while (m_length > 0 && m_chars[m_length - 1] == right)
			m_length--;
		if (left != null) {
			int start = 0;
			while (start < m_length && m_chars[start] == left.charValue())
				start++;
			delete(0, start);
		}
		return this;
	}

	/*
	 * Searching
	 */

	public int indexOf(char c) {
		return indexOf(c, 0);
	}

	public int indexOf(char c, int from) {
		for (int i = Math.max(0, from); i < m_length; i++) {
			if (m_chars[i] == c)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the n-th item (1-based) of the text up to the first end character, items being
	 * separated by sep; null if there are fewer items. ("GS*PO*X~", 2, '*', '~') gives "PO".
	 */
	public String nth(int n, char sep, char end) {
		int start = 0;
		for (int item = 1; start <= m_length; item++) {
			int stop = start;
			while (stop < m_length && m_chars[stop] != sep && m_chars[stop] != end)
				stop++;
			if (item == n)
				return substring(start, stop);
			if (stop >= m_length || m_chars[stop] == end)
				return null;
			start = stop + 1;
		}
		return null;
	}

	public int indexOf(String s) {
		return indexOf(s, 0);
	}

	public int indexOf(String s, int from) {
		for (int i = Math.max(0, from); i + s.length() <= m_length; i++) {
			if (startsWith(s, i))
				return i;
		}
		return -1;
	}

	/**
	 * Index of the first '!' or '?' (the requirement marker of a step), or -1.
	 */
	public int indexMarker() {
		for (int i = 0; i < m_length; i++) {
			if (m_chars[i] == '!' || m_chars[i] == '?')
				return i;
		}
		return -1;
	}

	public boolean startsWith(String s) {
		return startsWith(s, 0);
	}

	/**
	 * True if s is found at offset.
	 */
	public boolean startsWith(String s, int offset) {
		if (offset < 0 || offset + s.length() > m_length)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (m_chars[offset + i] != s.charAt(i))
				return false;
		}
		return true;
	}

	public boolean endsWith(String s) {
		return startsWith(s, m_length - s.length());
	}

	/**
	 * True if every character is whitespace; also true when empty.
	 */
	public boolean isWhitespace() {
		for (int i = 0; i < m_length; i++) {
			if (!Character.isWhitespace(m_chars[i]))
				return false;
		}
		return true;
	}

	/**
	 * Length of the longest line; lines end at '\n' or '\r', which are not counted.
	 */
	public int getMaxLineLength() {
		int max = 0;
		int line = 0;
		for (int i = 0; i < m_length; i++) {
			if (m_chars[i] == '\n' || m_chars[i] == '\r')
				line = 0;
			else if (++line > max)
				max = line;
		}
		return max;
	}

	/**
	 * Breaks text into lines of at most width characters, at spaces; a word longer than width
	 * gets a line of its own. The lines are joined with the platform line separator, and the
	 * spaces at the breaks are dropped.
	 */
	public static String wrapTo(String text, int width) {
		String eol = System.getProperty("line.separator");
		StrBuilder sb = new StrBuilder(text.length() + 16);
		int lineStart = 0;
		for (String word : Str.split(text, ' ')) {
			if (sb.length() > lineStart && sb.length() - lineStart + 1 + word.length() > width) {
				sb.append(eol);
				lineStart = sb.length();
			} else if (sb.length() > lineStart) {
				sb.append(' ');
			}
			sb.append(word);
		}
		return sb.toString();
	}

	/*
	 * Substrings
	 */

	public String substring(int start) {
		return substring(start, m_length);
	}

	public String substring(int start, int end) {
		if (start < 0 || start > end || end > m_length)
			throw new StringIndexOutOfBoundsException("start " + start + ", end " + end + ", length " + m_length);
		return new String(m_chars, start, end - start);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return substring(start, end);
	}

	@Override
	public String toString() {
		return new String(m_chars, 0, m_length);
	}

	/*
	 * Stripping from the front
	 */

	/**
	 * Removes the leading decimal digits and returns their value; 0 if there are none. "12v3"
	 * gives 12 and leaves "v3".
	 */
	public int stripInt() {
		int value = 0;
		int i = 0;
		while (i < m_length && m_chars[i] >= '0' && m_chars[i] <= '9') {
			value = value * 10 + (m_chars[i] - '0');
			i++;
		}
		delete(0, i);
		return value;
	}

	/**
	 * Removes the leading name and returns it. A name is made of upper-case letters, digits,
	 * '_', '.' and '-', so it ends at a lower-case step op or a marker: "C040v2" gives "C040" and
	 * leaves "v2".
	 */
	public String stripName() {
		int i = 0;
		while (i < m_length) {
			char c = m_chars[i];
			if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-'))
				break;
			i++;
		}
		String name = substring(0, i);
		delete(0, i);
		return name;
	}

	/**
	 * Removes and returns the text up to the next end character; the end character is removed
	 * too. Without one, the whole rest is taken. With ':' as end, "A|B:g" gives "A|B" and leaves
	 * "g".
	 */
	public String stripString(char end) {
		int i = indexOf(end);
		if (i == -1) {
			String rest = toString();
			m_length = 0;
			return rest;
		}
		String s = substring(0, i);
		delete(0, i + 1);
		return s;
	}

	/*
	 * Output
	 */

	/**
	 * Writes each character as one byte (its low 8 bits).
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		byte[] bytes = new byte[m_length];
		for (int i = 0; i < m_length; i++)
			bytes[i] = (byte) m_chars[i];
		os.write(bytes);
	}

	/**
	 * Writes the characters up to length() through the UnoWriter.
	 */
	@Override
	public void writeTo(UnoWriter w) throws IOException {
		w.write(m_chars, 0, m_length);
	}
}
