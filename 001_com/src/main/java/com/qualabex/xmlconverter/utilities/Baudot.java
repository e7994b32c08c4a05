package com.qualabex.xmlconverter.utilities;

import java.io.CharConversionException;
import java.util.Arrays;

/**
 * Converts between ASCII and the 5-bit Baudot code (ITA2). Each Baudot code is held in one char
 * (0-31). Both directions start in letters shift; a shift code (FIGS 0x1B, LTRS 0x1F) is written
 * only where the next character needs the other shift.
 */
public class Baudot {

	private static final int FIGS = 0x1B;
	private static final int LTRS = 0x1F;

	/** ASCII for each code in letters shift; -1 for the shift codes. */
	private static final int[] LETTERS = {
		0x00, 'E', '\n', 'A', ' ', 'S', 'I', 'U', '\r', 'D', 'R', 'J', 'N', 'F', 'C', 'K',
		'T', 'Z', 'L', 'W', 'H', 'Y', 'P', 'Q', 'O', 'B', 'G', -1, 'M', 'X', 'V', -1,
	};

	/** ASCII for each code in figures shift; -1 for the shift codes and the unassigned codes. */
	private static final int[] FIGURES = {
		0x00, '3', '\n', '-', ' ', '\'', '8', '7', '\r', 0x05, '4', 0x07, ',', -1, ':', '(',
		'5', '+', ')', '2', -1, '6', '0', '1', '9', '?', -1, -1, '.', '/', '=', -1,
	};

	private Baudot() {
	}

	/**
	 * Encodes len ASCII bytes from off as Baudot codes.
	 *
	 * @throws CharConversionException if a byte has no Baudot code (lower case letters among
	 *             them).
	 */
	public static char[] toBaudot(byte[] bbuf, int off, int len) throws CharConversionException {
		// At worst every character needs a shift code before it.
		char[] cbuf = new char[len * 2];
		int n = 0;
		boolean figures = false;
		for (int i = off; i < off + len; i++) {
			int b = bbuf[i] & 0xff;
			int letter = indexOf(LETTERS, b);
			int figure = indexOf(FIGURES, b);
			if (letter == -1 && figure == -1)
				throw new CharConversionException("No Baudot code for 0x" + Integer.toHexString(b));

			// NUL, LF, CR and space have the same code in both shifts.
			if (letter != -1 && figure != -1) {
				cbuf[n++] = (char) letter;
			} else if (letter != -1) {
				if (figures)
					cbuf[n++] = (char) LTRS;
				figures = false;
				cbuf[n++] = (char) letter;
			} else {
				if (!figures)
					cbuf[n++] = (char) FIGS;
				figures = true;
				cbuf[n++] = (char) figure;
			}
		}
		return Arrays.copyOf(cbuf, n);
	}

	/**
	 * Decodes len Baudot codes from off to ASCII bytes. Only the low 5 bits of each char are
	 * read; the unassigned figures codes yield nothing.
	 */
	public static byte[] fromBaudot(char[] cbuf, int off, int len) {
		byte[] bbuf = new byte[len];
		int n = 0;
		boolean figures = false;
		for (int i = off; i < off + len; i++) {
			int code = cbuf[i] & 0x1f;
			if (code == FIGS) {
				figures = true;
			} else if (code == LTRS) {
				figures = false;
			} else {
				int b = figures ? FIGURES[code] : LETTERS[code];
				if (b != -1)
					bbuf[n++] = (byte) b;
			}
		}
		return Arrays.copyOf(bbuf, n);
	}

	private static int indexOf(int[] table, int b) {
		for (int code = 0; code < table.length; code++) {
			if (table[code] == b)
				return code;
		}
		return -1;
	}
}
