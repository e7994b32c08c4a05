package com.qualabex.xmlconverter.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Helpers for writing SEF files and reading their sources.
 */
public class SefHelpers {

	private static final String HEX = "0123456789ABCDEF";

	private SefHelpers() {
	}

	/**
	 * Escapes text for a SEF file, which is read as Windows-1252. Each character that
	 * Windows-1252 cannot hold, each control character, the backslash and each character of
	 * extra is written as the symbol "\\uXXXX"; everything else is kept.
	 *
	 * @param text the text to escape
	 * @param extra further characters to escape, for example the delimiters of the value
	 * @return the escaped text
	 */
	public static String carefulSefCp1252Escaper(String text, String extra) {
		CharsetEncoder cp1252 = Charset.forName("windows-1252").newEncoder();
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == 0x7f || c == '\\' || extra.indexOf(c) != -1 || !cp1252.canEncode(c)) {
				sb.append("\\u");
				sb.append(HEX.charAt((c >> 12) & 0xf));
				sb.append(HEX.charAt((c >> 8) & 0xf));
				sb.append(HEX.charAt((c >> 4) & 0xf));
				sb.append(HEX.charAt(c & 0xf));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Detects the charset of a stream from its byte order mark. A stream that supports marks is
	 * reset to where it was; from any other the bytes examined (up to four) are consumed.
	 *
	 * @return the charset named by the mark, or null when there is none or the stream fails
	 */
	public static Charset detectCharset(InputStream stream) {
		byte[] prolog = new byte[4];
		int count = 0;
		try {
			boolean marked = stream.markSupported();
			if (marked)
				stream.mark(prolog.length);
			int got;
			while (count < prolog.length && (got = stream.read(prolog, count, prolog.length - count)) > 0)
				count += got;
			if (marked)
				stream.reset();
		} catch (IOException ioe) {
			return null;
		}
		return detect(prolog, count);
	}

	/**
	 * Detects the charset of bytes from their byte order mark.
	 *
	 * @return the charset named by the mark, or null when there is none
	 */
	public static Charset detectCharset(byte[] bytes) {
		return detect(bytes, bytes.length);
	}

	/**
	 * The marks are EF BB BF (UTF-8), FE FF (UTF-16BE), FF FE (UTF-16LE), 00 00 FE FF (UTF-32BE)
	 * and FF FE 00 00 (UTF-32LE), which is tried before UTF-16LE.
	 */
	private static Charset detect(byte[] b, int count) {
		String name = null;
		if (count >= 4 && b[0] == 0 && b[1] == 0 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF)
			name = "UTF-32BE";
		else if (count >= 4 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == 0 && b[3] == 0)
			name = "UTF-32LE";
		else if (count >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF)
			name = "UTF-8";
		else if (count >= 2 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF)
			name = "UTF-16BE";
		else if (count >= 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE)
			name = "UTF-16LE";
		return (name == null) ? null : Charset.forName(name);
	}
}
