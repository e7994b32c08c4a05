package com.qualabex.xmlconverter.utilities;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Helpers for the Unicode encodings.
 */
public class UtfHelpers {

	private UtfHelpers() {
	}

	/**
	 * Removes the byte order mark of charset from the front of bytes. Only UTF-8 and the UTF-16
	 * and UTF-32 forms with a fixed byte order are stripped; "UTF-16" and "UTF-32" read their
	 * mark themselves, and other charsets have none.
	 *
	 * @return bytes without the mark, or bytes itself when it does not start with one.
	 */
	public static byte[] stripBOM(Charset charset, byte[] bytes) {
		if (charset == null)
			return bytes;
		String name = charset.name();
		if (!(name.equals("UTF-8") || name.equals("UTF-16BE") || name.equals("UTF-16LE")
				|| name.equals("UTF-32BE") || name.equals("UTF-32LE")))
			return bytes;

		byte[] bom = "\uFEFF".getBytes(charset);
		if (bytes.length < bom.length)
			return bytes;
		for (int i = 0; i < bom.length; i++) {
			if (bytes[i] != bom[i])
				return bytes;
		}
		return Arrays.copyOfRange(bytes, bom.length, bytes.length);
	}
}
