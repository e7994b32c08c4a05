/*
 * A Reader that forwards every call to a wrapped reader while copying each character it returns
 * into a buffer. When a read reports end of stream, the whole buffer is written through the
 * Logger. skip, mark and reset go straight to the wrapped reader, so skipped characters are never
 * captured and characters read again after a reset are appended a second time.
 */
package com.qualabex.xquery.spy.xqj;

import java.io.IOException;
import java.io.Reader;

public class SpyReader extends Reader {
	private Reader reader;
	private Logger logger;
	/**
	 * Never cleared, so each end-of-stream read logs everything read so far, and a second -1
	 * repeats the whole text.
	 */
	private StringBuffer buffer;
	
	public SpyReader(Logger logger, Reader reader) {
		this.logger= logger;
		this.reader = reader;
		buffer = new StringBuffer();
	}
	
	/**
	 * Closing does not log, so text from a stream closed before reaching its end never reaches the
	 * log.
	 */
	public void close() throws IOException {
		reader.close();
	}

	public void mark(int readAheadLimit) throws IOException {
		reader.mark(readAheadLimit);
	}

	public boolean markSupported() {
		return reader.markSupported();
	}

	public int read() throws IOException {
		int charRead = reader.read();
		
		if (charRead != -1) {
			String s = new String(String.valueOf((char) charRead));
			this.buffer.append(s);
		} else {
			log();
		}
		
		return charRead;
	}

	public int read(char[] cbuf) throws IOException {
		int nrOfChars = reader.read(cbuf);
		
		if (nrOfChars != -1) {
			String s = new String(cbuf, 0, nrOfChars);
			this.buffer.append(s);
		} else {
			log();
		}
		
		return nrOfChars;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		int nrOfChars = reader.read(cbuf, off, len);
		
		if (nrOfChars != -1) {
			// Copies the nrOfChars characters the wrapped reader placed starting at off. A count
			// of zero appends nothing.
			String s = new String(cbuf, off, nrOfChars);
			this.buffer.append(s);
		} else {
			log();
		}
		
		return nrOfChars;
	}

	public boolean ready() throws IOException {
		return reader.ready();
	}

	public void reset() throws IOException {
		reader.reset();
	}

	public long skip(long n) throws IOException {
		return reader.skip(n);
	}
	
	private void log() {
		logger.logLn(buffer.toString());
	}

}
