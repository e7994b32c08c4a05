package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.xml.sax.Attributes;

/**
 *	Binary Adapter
 * <p>
 * The bytes of the input are written as numbers, in upper case, in the base that the parameter
 * base gives (2 to 36, default 16), as the text of one binary element:
 * <pre>&lt;binary&gt;48656C6C6F0D0A&lt;/binary&gt;</pre>
 * Each number is padded with zeros to the width of 255 in the base: 8 digits in base 2, 3 in
 * base 10, 2 in base 16. The parameter space is written between the bytes, and with wrap (default
 * yes) a line end (newline) takes its place after every 16 bytes. The characters of a character
 * source are read as their bytes in encoding, and written bytes reach a character result decoded
 * in encoding.
 * <p>
 * From XML, the text inside the root element is read as numbers in the base: a number ends after
 * as many digits as that width, or at the space text, a blank or a line end, so "0102FF" and
 * "1 2 ff" give the same bytes. A number that is not a byte is an error (12).
 */
public class Binary extends AdapterBase {

	/** Bytes on a line when wrapping */
	private static final int LINE = 16;

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "Binary";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Binary Data as Numbers";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "bin";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "UTF-8";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_cursor = new BinaryCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private BinaryCursor m_cursor;

	/**
	 * The base parameter; a value outside 2 to 36 gives the default, 16.
	 */
	private int getBase() {
		int base = Is.isEmpty(getAdapterParam("base")) ? 16 : Numbers.toInteger(getAdapterParam("base"));
		return (base < 2 || base > 36) ? 16 : base;
	}

	/**
	 * The space parameter, "" when it is not set.
	 */
	private String getSpace() {
		String space = getAdapterParam("space");
		return space == null ? "" : space;
	}

	/**
	 * The encoding parameter, or the native encoding when it is not set.
	 */
	private String getEncoding() {
		String encoding = getAdapterParam("encoding");
		return Is.isEmpty(encoding) ? getNativeEncodingString() : encoding;
	}

	/**
	 *	Cursor used to read the bytes
	 */
	private class BinaryCursor {
		private XWriter m_xw;
		private InputStream m_in;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private byte[] m_buf = new byte[4096];
		/** Bytes written so far */
		private long m_count = 0;
		private int m_base = getBase();
		private int m_width = Integer.toString(255, m_base).length();
		private String m_space = getSpace();
		private boolean m_wrap = !Is.isFalse(getAdapterParam("wrap"));
		private String m_name_binary;

		BinaryCursor(XWriter xw) {
			m_xw = xw;
			m_name_binary = getNameTable().internString("binary");
		}

		/**
		 * The first call opens the root; each later call writes the bytes of one read.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				if (isSourceACharacterStream()) {
					m_in = new ReaderStream(getSourceAsCharacterStream(), getEncoding());
				} else {
					m_in = getSourceAsByteStream();
				}
				m_xw.startElement(m_name_binary);
				return true;
			}
			int n = m_in.read(m_buf);
			if (n == -1) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			StrBuilder sb = new StrBuilder(n * (m_width + m_space.length()) + 2);
			for (int i = 0; i < n; i++) {
				if (m_count > 0) {
					sb.append(m_wrap && m_count % LINE == 0 ? getEndOfLine() : m_space);
				}
				sb.append(Numbers.toString(m_buf[i] & 0xFF, -m_base, m_width));
				m_count++;
			}
			m_xw.characters(sb);
			return true;
		}

	} // class BinaryCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new BinaryHandler();
	}


	/**
	 *	Handler that writes the numbers in the text as bytes
	 */
	private class BinaryHandler extends XHandlerBase {
		private OutputStream m_out;
		private WriterStream m_decoded;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private int m_base = getBase();
		private int m_width = Integer.toString(255, m_base).length();
		private String m_space = getSpace();
		/** Text not read yet: at most the start of the space text */
		private StrBuilder m_text = new StrBuilder();
		/** Digits of the number being read */
		private StrBuilder m_number = new StrBuilder();

		/**
		 *	Handle start of input
		 */
		public void startDocument() throws IOException {
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			if (isResultACharacterStream()) {
				m_decoded = new WriterStream(getResultAsCharacterStream(), getEncoding());
				m_out = m_decoded;
			} else {
				m_out = getResultAsByteStream();
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text inside the root, including the text of elements inside it
		 */
		public void characters(char[] ch, int start, int length) throws IOException {
			if (m_depth < 1) {
				return;
			}
			m_text.append(ch, start, length);
			read(false);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws IOException {
			characters(ch, start, length);
		}

		/**
		 * Reads the text held. Unless at the end, text that may be the start of the space text is
		 * kept for the next call.
		 */
		private void read(boolean end) throws IOException {
			int len = m_text.length();
			int i = 0;
			while (i < len) {
				if (m_space.length() > 0) {
					if (m_text.startsWith(m_space, i)) {
						number();
						i += m_space.length();
						continue;
					}
					if (!end && len - i < m_space.length() && m_space.startsWith(m_text.substring(i))) {
						break;
					}
				}
				char c = m_text.charAt(i++);
				if (Character.isWhitespace(c) || Character.isISOControl(c)) {
					number();
					continue;
				}
				m_number.append(c);
				if (m_number.length() == m_width) {
					number();
				}
			}
			m_text.delete(0, i);
		}

		/**
		 * Writes the number read as a byte.
		 */
		private void number() throws IOException {
			if (m_number.length() == 0) {
				return;
			}
			int value = 0;
			for (int i = 0; i < m_number.length() && value <= 255; i++) {
				int digit = Character.digit(m_number.charAt(i), m_base);
				value = digit == -1 ? 256 : value * m_base + digit;
			}
			if (value > 255) {
				error(12, null, m_number.toString());
			} else {
				m_out.write(value);
			}
			m_number.setLength(0);
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				read(true);
				number();
				if (m_decoded != null) {
					m_decoded.finish();
				} else {
					m_out.flush();
				}
			}
			finally {
				onInputFinished();
			}
		}

	} // class BinaryHandler



	/**
	 * The bytes of the characters of a reader in an encoding. Shared with BaseSixtyFour.
	 */
	static class ReaderStream extends InputStream {
		private Reader m_reader;
		private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
		/** Encodes into m_bytes; keeps a high surrogate until its pair comes */
		private Writer m_encoder;
		private char[] m_chars = new char[4096];
		private byte[] m_buf = new byte[0];
		private int m_pos = 0;
		private boolean m_eof = false;

		ReaderStream(Reader reader, String encoding) throws UnsupportedEncodingException {
			m_reader = reader;
			m_encoder = new OutputStreamWriter(m_bytes, encoding);
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			while (m_pos == m_buf.length) {
				if (m_eof) {
					return -1;
				}
				int n = m_reader.read(m_chars);
				if (n == -1) {
					m_eof = true;
					m_encoder.close();
				} else {
					m_encoder.write(m_chars, 0, n);
					m_encoder.flush();
				}
				m_buf = m_bytes.toByteArray();
				m_bytes.reset();
				m_pos = 0;
			}
			int n = Math.min(len, m_buf.length - m_pos);
			System.arraycopy(m_buf, m_pos, b, off, n);
			m_pos += n;
			return n;
		}
	} // class ReaderStream


	/**
	 * Bytes written to a writer as the characters they encode in an encoding; bytes that do not
	 * decode give U+FFFD. The writer is flushed, not closed, by finish. Shared with BaseSixtyFour.
	 */
	static class WriterStream extends OutputStream {
		private Writer m_writer;
		private CharsetDecoder m_decoder;
		/** Bytes of a character not complete yet */
		private byte[] m_left = new byte[0];

		WriterStream(Writer writer, String encoding) {
			m_writer = writer;
			m_decoder = Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}

		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			ByteBuffer in = ByteBuffer.allocate(m_left.length + len);
			in.put(m_left).put(b, off, len);
			in.flip();
			decode(in, false);
		}

		/**
		 * Writes what is left and flushes the writer.
		 */
		void finish() throws IOException {
			decode(ByteBuffer.wrap(m_left), true);
			CharBuffer out = CharBuffer.allocate(16);
			m_decoder.flush(out);
			m_writer.write(out.array(), 0, out.position());
			m_writer.flush();
		}

		private void decode(ByteBuffer in, boolean end) throws IOException {
			CharBuffer out = CharBuffer.allocate((int) (in.remaining() * m_decoder.maxCharsPerByte()) + 1);
			m_decoder.decode(in, out, end);
			m_writer.write(out.array(), 0, out.position());
			m_left = new byte[in.remaining()];
			in.get(m_left);
		}
	} // class WriterStream

} // class Binary
