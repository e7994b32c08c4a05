package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Base64;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;

/**
 *	Base-64 Adapter
 * <p>
 * The bytes of the input are written in Base64 (RFC 4648, padded with '=', with no line breaks)
 * as the text of one base64 element:
 * <pre>&lt;base64&gt;SGVsbG8NCg==&lt;/base64&gt;</pre>
 * The characters of a character source are read as their bytes in encoding (default UTF-8), and
 * written bytes reach a character result decoded in encoding.
 * <p>
 * From XML, the text inside the root element is decoded as Base64; blanks, tabs and line ends
 * in it are skipped.
 */
public class BaseSixtyFour extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "Base-64";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Binary Data in Base64";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "b64";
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
		m_cursor = new Base64Cursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private Base64Cursor m_cursor;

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
	private class Base64Cursor {
		private XWriter m_xw;
		private InputStream m_in;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** A multiple of 3 bytes, so that only the last piece is padded */
		private byte[] m_buf = new byte[3072];
		private String m_name_base64;

		Base64Cursor(XWriter xw) {
			m_xw = xw;
			m_name_base64 = getNameTable().internString("base64");
		}

		/**
		 * The first call opens the root; each later call writes one full buffer of bytes.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				if (isSourceACharacterStream()) {
					m_in = new Binary.ReaderStream(getSourceAsCharacterStream(), getEncoding());
				} else {
					m_in = getSourceAsByteStream();
				}
				m_xw.startElement(m_name_base64);
				return true;
			}
			int n = 0;
			int r;
			while (n < m_buf.length && (r = m_in.read(m_buf, n, m_buf.length - n)) != -1) {
				n += r;
			}
			if (n == 0) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			char[] text = Base64.toBase64(m_buf, 0, n);
			m_xw.characters(text, 0, text.length);
			return true;
		}

	} // class Base64Cursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new Base64Handler();
	}


	/**
	 *	Handler that decodes the text
	 */
	private class Base64Handler extends XHandlerBase {
		private OutputStream m_out;
		private Binary.WriterStream m_decoded;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Base64 characters not decoded yet */
		private StrBuilder m_text = new StrBuilder(4100);

		/**
		 *	Handle start of input
		 */
		public void startDocument() throws IOException {
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			if (isResultACharacterStream()) {
				m_decoded = new Binary.WriterStream(getResultAsCharacterStream(), getEncoding());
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
		 *	Text inside the root; each full 4096 characters are decoded
		 */
		public void characters(char[] ch, int start, int length) throws IOException {
			if (m_depth < 1) {
				return;
			}
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
					continue;
				}
				m_text.append(c);
				if (m_text.length() == 4096) {
					decode();
				}
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws IOException {
			characters(ch, start, length);
		}

		private void decode() throws IOException {
			byte[] bytes = Base64.fromBase64(m_text.getInternalArray(), 0, m_text.length());
			m_out.write(bytes);
			m_text.setLength(0);
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				decode();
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

	} // class Base64Handler

} // class BaseSixtyFour
