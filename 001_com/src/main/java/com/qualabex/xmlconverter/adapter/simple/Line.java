package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 *	Line Adapter
 * <p>
 * Each line of a text file becomes a line element holding the line as text:
 * <pre>&lt;root&gt;
 * &lt;line&gt;text of the line&lt;/line&gt;
 * ...
 *&lt;/root&gt;</pre>
 * The parameters root and line name the elements.
 */
public class Line extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "Line";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Text Lines";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "txt";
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
		m_cursor = new LineCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private LineCursor m_cursor;

	/**
	 *	Cursor used to read the lines
	 */
	private class LineCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private String m_name_root;
		private String m_name_line;

		LineCursor(XWriter xw) {
			m_xw = xw;
			String root = getAdapterParam("root");
			String line = getAdapterParam("line");
			m_name_root = getNameTable().internString(Is.isEmpty(root) ? "root" : root);
			m_name_line = getNameTable().internString(Is.isEmpty(line) ? "line" : line);
		}

		/**
		 * The first call opens the root; each later call writes one line. A line ends at CR, LF
		 * or CR LF.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				m_br = getSourceAsCharacterStream();
				m_xw.startElement(m_name_root);
				return true;
			}
			String line = m_br.readLine();
			if (line == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			m_xw.startElement(m_name_line);
			m_xw.characters(line);
			m_xw.endElement();
			return true;
		}

	} // class LineCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new LineHandler();
	}


	/**
	 *	Handler that writes the text of each child of the root, whatever its name, as one line.
	 */
	private class LineHandler extends XHandlerBase {
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private StrBuilder m_line = null;

		/**
		 *	Handle start of input
		 */
		public void startDocument() throws IOException {
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			m_out = getResultAsCharacterStream();
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			if (m_depth == 2) {
				m_line = new StrBuilder();
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 2) {
				m_out.write(m_line.toString());
				m_out.write(getEndOfLine());
				m_line = null;
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text of a line, including the text of elements inside it
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_line == null) {
				return;
			}
			m_line.append(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				m_out.flush();
			}
			finally {
				onInputFinished();
			}
		}

	} // class LineHandler

} // class Line
