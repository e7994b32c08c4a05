package com.qualabex.xmlconverter.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Base64 (RFC 4648) and Radix-64 (the OpenPGP armour form of RFC 4880: Base64 followed by
 * '=' and the Base64 of a 24-bit CRC) codecs over char arrays, and the decoder for "data:" URIs
 * (RFC 2397).
 *
 * The encoders write no line breaks. The decoders skip blanks, tabs and line ends anywhere.
 */
public class Base64 {

	/**
	 * Thrown when text does not decode as Base64 or Radix-64. It is an IOException, so callers
	 * reading encoded data may catch the two together.
	 */
	public static class Base64DecodingException extends IOException {
		private static final long serialVersionUID = 1L;

		public Base64DecodingException(String message) {
			super(message);
		}

		public Base64DecodingException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * A "data:" URI, "data:[mediatype][;base64],data". The text is kept as given; it is checked
	 * when decoded by {@link Base64#fromBase64URI(Base64URI)}.
	 */
	public static class Base64URI {
		private final String m_uri;

		public Base64URI(String uri) {
			m_uri = uri;
		}

		@Override
		public String toString() {
			return m_uri;
		}
	}

	private Base64() {
	}

	/**
	 * Decodes the payload of a "data:" URI. The data is %-unescaped, then Base64 decoded when the
	 * header ends with ";base64".
	 *
	 * @throws MalformedURLException if it is not a "data:" URI, has no ',' or has a bad %-escape.
	 * @throws Base64DecodingException if a ";base64" payload does not decode.
	 */
	public static byte[] fromBase64URI(Base64URI uri) throws MalformedURLException, Base64DecodingException {
		String text = uri.toString();
		int comma = (text == null) ? -1 : text.indexOf(',');
		if (comma == -1 || !text.regionMatches(true, 0, "data:", 0, 5))
			throw new MalformedURLException(text);

		String header = text.substring(5, comma);
		byte[] data = unescape(text, comma + 1);
		if (!header.regionMatches(true, header.length() - 7, ";base64", 0, 7))
			return data;

		char[] cbuf = new char[data.length];
		for (int i = 0; i < data.length; i++) {
			cbuf[i] = (char) (data[i] & 0xff);
		}
		return fromBase64(cbuf, 0, cbuf.length);
	}

	/**
	 * Encodes len bytes from off as Base64, padded with '='.
	 */
	public static char[] toBase64(byte[] bbuf, int off, int len) {
		byte[] encoded = java.util.Base64.getEncoder().encode(Arrays.copyOfRange(bbuf, off, off + len));
		char[] cbuf = new char[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			cbuf[i] = (char) encoded[i];
		}
		return cbuf;
	}

	/**
	 * Decodes len chars of Base64 from off. Padding may be left out.
	 */
	public static byte[] fromBase64(char[] cbuf, int off, int len) throws Base64DecodingException {
		byte[] text = squeeze(cbuf, off, len);
		return decode(text, 0, text.length);
	}

	/**
	 * Encodes len bytes from off as Radix-64: the Base64 text, then '=' and four Base64
	 * characters holding the CRC-24 of the bytes.
	 */
	public static char[] toRadix64(byte[] bbuf, int off, int len) {
		char[] body = toBase64(bbuf, off, len);
		int crc = crc24(bbuf, off, len);
		char[] sum = toBase64(new byte[] { (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc }, 0, 3);

		char[] cbuf = Arrays.copyOf(body, body.length + 1 + sum.length);
		cbuf[body.length] = '=';
		System.arraycopy(sum, 0, cbuf, body.length + 1, sum.length);
		return cbuf;
	}

	/**
	 * Decodes len chars of Radix-64 from off. When the text ends with a checksum ('=' and four
	 * characters) it must match the CRC-24 of the decoded bytes; text without one decodes as
	 * plain Base64.
	 */
	public static byte[] fromRadix64(char[] cbuf, int off, int len) throws Base64DecodingException {
		byte[] text = squeeze(cbuf, off, len);
		int n = text.length;
		if (n < 5 || n % 4 != 1 || text[n - 5] != '=')
			return decode(text, 0, n);

		byte[] bbuf = decode(text, 0, n - 5);
		byte[] sum = decode(text, n - 4, 4);
		if (sum.length != 3)
			throw new Base64DecodingException("Bad Radix-64 checksum");
		int expected = ((sum[0] & 0xff) << 16) | ((sum[1] & 0xff) << 8) | (sum[2] & 0xff);
		if (expected != crc24(bbuf, 0, bbuf.length))
			throw new Base64DecodingException("Radix-64 checksum mismatch");
		return bbuf;
	}

	/**
	 * Drops blanks, tabs and line ends and narrows the rest to bytes; a char above 0x7F cannot be
	 * Base64.
	 */
	private static byte[] squeeze(char[] cbuf, int off, int len) throws Base64DecodingException {
		byte[] text = new byte[len];
		int n = 0;
		for (int i = off; i < off + len; i++) {
			char c = cbuf[i];
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				continue;
			if (c > 0x7f)
				throw new Base64DecodingException("Illegal Base64 character 0x" + Integer.toHexString(c));
			text[n++] = (byte) c;
		}
		return Arrays.copyOf(text, n);
	}

	private static byte[] decode(byte[] text, int off, int len) throws Base64DecodingException {
		try {
			return java.util.Base64.getDecoder().decode(Arrays.copyOfRange(text, off, off + len));
		} catch (IllegalArgumentException iae) {
			throw new Base64DecodingException(iae.getMessage(), iae);
		}
	}

	/**
	 * The OpenPGP CRC-24: initial value 0xB704CE, polynomial 0x1864CFB.
	 */
	private static int crc24(byte[] bbuf, int off, int len) {
		int crc = 0xB704CE;
		for (int i = off; i < off + len; i++) {
			crc ^= (bbuf[i] & 0xff) << 16;
			for (int bit = 0; bit < 8; bit++) {
				crc <<= 1;
				if ((crc & 0x1000000) != 0)
					crc ^= 0x1864CFB;
			}
		}
		return crc & 0xFFFFFF;
	}

	/**
	 * Undoes the %-escapes of a URI from start on. Other characters stand for their UTF-8 bytes.
	 */
	private static byte[] unescape(String text, int start) throws MalformedURLException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() - start);
		Charset utf8 = Charset.forName("UTF-8");
		int i = start;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '%') {
				int hi = (i + 2 < text.length()) ? Character.digit(text.charAt(i + 1), 16) : -1;
				int lo = (hi == -1) ? -1 : Character.digit(text.charAt(i + 2), 16);
				if (lo == -1)
					throw new MalformedURLException(text);
				out.write((hi << 4) | lo);
				i += 3;
			} else {
				int end = i + 1;
				while (end < text.length() && text.charAt(end) != '%')
					end++;
				byte[] plain = text.substring(i, end).getBytes(utf8);
				out.write(plain, 0, plain.length);
				i = end;
			}
		}
		return out.toByteArray();
	}
}
