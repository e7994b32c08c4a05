package com.qualabex.xmlconverter.utilities;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

	public NullOutputStream() {
	}

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}

} // end class NullOutputStream
