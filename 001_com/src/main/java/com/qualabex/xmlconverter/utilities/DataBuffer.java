package com.qualabex.xmlconverter.utilities;

import com.qualabex.xmlconverter.adapter.edi.UnoWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output that is built in memory and written out in one piece, such as the EDI text generated
 * for a segment. {@link StrBuilder} holds characters.
 */
public abstract class DataBuffer {

	/**
	 * @return the number of characters (or bytes) held
	 */
	public abstract int length();

	/**
	 * Writes the held data to a binary stream.
	 */
	public abstract void writeTo(OutputStream os) throws IOException;

	/**
	 * Writes the held characters to the EDI output.
	 */
	public abstract void writeTo(UnoWriter w) throws IOException;
}
