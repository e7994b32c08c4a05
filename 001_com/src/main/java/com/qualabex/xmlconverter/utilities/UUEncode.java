package com.qualabex.xmlconverter.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The uuencode body format: lines of up to 45 bytes, each line a length character followed by
 * four characters per three bytes, and a last line of length zero ("`"). Each 6-bit value v is
 * written as the character 0x20 + v, except that 0 is written as '`'.
 */
public class UUEncode {

	private static final int LINE_BYTES = 45;

	private UUEncode() {
	}

	/**
	 * Encodes len bytes from off. Lines are separated by eol; there is no "begin" or "end" line
	 * and no eol after the last line.
	 */
	public static char[] uuencode(byte[] bbuf, int off, int len, String eol) {
		int lines = (len + LINE_BYTES - 1) / LINE_BYTES;
		char[] cbuf = new char[lines * (1 + LINE_BYTES / 3 * 4 + eol.length()) + 1];
		int n = 0;
		for (int line = off; line < off + len; line += LINE_BYTES) {
			int count = Math.min(LINE_BYTES, off + len - line);
			cbuf[n++] = encode(count);
			for (int i = line; i < line + count; i += 3) {
				int b0 = bbuf[i] & 0xff;
				int b1 = (i + 1 < line + count) ? bbuf[i + 1] & 0xff : 0;
				int b2 = (i + 2 < line + count) ? bbuf[i + 2] & 0xff : 0;
				cbuf[n++] = encode(b0 >> 2);
				cbuf[n++] = encode(((b0 << 4) | (b1 >> 4)) & 0x3f);
				cbuf[n++] = encode(((b1 << 2) | (b2 >> 6)) & 0x3f);
				cbuf[n++] = encode(b2 & 0x3f);
			}
			eol.getChars(0, eol.length(), cbuf, n);
			n += eol.length();
		}
		cbuf[n++] = encode(0);
		return Arrays.copyOf(cbuf, n);
	}

	/**
	 * Decodes len chars from off. Lines may end with CR, LF or both; blank lines, a "begin"
	 * line and anything after the zero-length or "end" line are ignored. Characters
	 * missing at the end of a line (trailing blanks that were stripped) count as zero.
	 *
	 * @throws IOException if a character is outside the uuencode range.
	 */
	public static byte[] uudecode(char[] cbuf, int off, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(len * 3 / 4);
		int end = off + len;
		int start = off;
		while (start < end) {
			int stop = start;
			while (stop < end && cbuf[stop] != '\r' && cbuf[stop] != '\n')
				stop++;
			String line = new String(cbuf, start, stop - start);
			start = stop + 1;

			// Neither 'b' nor 'e' is a length character, so these lines cannot be data.
			if (line.length() == 0 || line.startsWith("begin "))
				continue;
			if (line.equals("end"))
				break;
			int count = decode(line, 0);
			if (count == 0)
				break;

			for (int pos = 1, done = 0; done < count; pos += 4) {
				int c0 = decode(line, pos);
				int c1 = decode(line, pos + 1);
				int c2 = decode(line, pos + 2);
				int c3 = decode(line, pos + 3);
				int[] group = { (c0 << 2) | (c1 >> 4), ((c1 << 4) | (c2 >> 2)) & 0xff, ((c2 << 6) | c3) & 0xff };
				for (int k = 0; k < 3 && done < count; k++, done++)
					out.write(group[k]);
			}
		}
		return out.toByteArray();
	}

	private static char encode(int value) {
		return (value == 0) ? '`' : (char) (0x20 + value);
	}

	private static int decode(String line, int pos) throws IOException {
		if (pos >= line.length())
			return 0;
		char c = line.charAt(pos);
		if (c < 0x20 || c > 0x60)
			throw new IOException("Illegal uuencode character 0x" + Integer.toHexString(c));
		return (c - 0x20) & 0x3f;
	}
}
