package com.qualabex.xmlconverter.utilities;

import java.io.Writer;

/**
 * A Writer that discards everything written to it.
 */
public class NullWriter extends Writer {

	public NullWriter() {
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

} // end class NullWriter
