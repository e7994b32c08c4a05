package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *	Progress .d Adapter
 * <p>
 * A Progress database export (.d) file holds one record a line, the values separated by blanks;
 * a value in double quotes may hold blanks and line ends, and a doubled quote inside stands for
 * one. Each record becomes a row element and each value a field element holding it as text:
 * <pre>&lt;table&gt;
 * &lt;row&gt;&lt;field&gt;1&lt;/field&gt;&lt;field&gt;Lift Line Skiing&lt;/field&gt;&lt;field&gt;?&lt;/field&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * The quotes of a value are removed; the unknown value ? stays "?". A line holding only "."
 * ends the records, so the trailer of a dump file after it is not converted. Blank lines are
 * skipped.
 * <p>
 * From XML, each child of the root is a record and each child of a record a value. A value is
 * written in double quotes with its quotes doubled, except "?", which is written as the unknown
 * value ?; the values are separated by one blank and a record ends with newline.
 */
public class ProgressDotD extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "DotD";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Progress Database Export (.d) File";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "d";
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
		m_cursor = new DotDCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private DotDCursor m_cursor;

	/**
	 *	Cursor used to read the records
	 */
	private class DotDCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Character read ahead, or -2 for none */
		private int m_ahead = -2;
		private String m_name_table;
		private String m_name_row;
		private String m_name_field;

		DotDCursor(XWriter xw) {
			m_xw = xw;
			m_name_table = getNameTable().internString("table");
			m_name_row = getNameTable().internString("row");
			m_name_field = getNameTable().internString("field");
		}

		/**
		 * The first call opens the root; each later call writes one row.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				m_br = getSourceAsCharacterStream();
				m_xw.startElement(m_name_table);
				return true;
			}
			List<String> values = readRecord();
			if (values == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			m_xw.startElement(m_name_row);
			for (int i = 0; i < values.size(); i++) {
				m_xw.startElement(m_name_field);
				m_xw.characters(values.get(i));
				m_xw.endElement();
			}
			m_xw.endElement();
			return true;
		}

		private int read() throws IOException {
			if (m_ahead != -2) {
				int c = m_ahead;
				m_ahead = -2;
				return c;
			}
			return m_br.read();
		}

		/**
		 * Reads the values of the next record that is not blank, or returns null at the end of the
		 * input or at a line holding only ".".
		 */
		private List<String> readRecord() throws IOException {
			List<String> values = new ArrayList<String>();
			boolean quoted = false;
			for (;;) {
				int c = read();
				if (c == -1 || c == '\r' || c == '\n') {
					if (c == '\r') {
						int next = read();
						if (next != '\n') {
							m_ahead = next;
						}
					}
					if (values.size() == 1 && !quoted && values.get(0).equals(".")) {
						return null;
					}
					if (values.size() > 0) {
						return values;
					}
					if (c == -1) {
						return null;
					}
					continue;
				}
				if (c == ' ' || c == '\t') {
					continue;
				}
				StrBuilder sb = new StrBuilder();
				if (c == '"') {
					quoted = true;
					// Up to the quote that is not doubled; line ends belong to the value
					for (;;) {
						c = read();
						if (c == -1) {
							break;
						}
						if (c == '"') {
							c = read();
							if (c != '"') {
								break;
							}
						}
						sb.append((char) c);
					}
				}
				// The rest of the value, up to a blank or a line end
				while (c != -1 && c != ' ' && c != '\t' && c != '\r' && c != '\n') {
					sb.append((char) c);
					c = read();
				}
				m_ahead = c;
				values.add(sb.toString());
			}
		}

	} // class DotDCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new DotDHandler();
	}


	/**
	 *	Handler that writes each child of the root as a record of its children's texts
	 */
	private class DotDHandler extends XHandlerBase {
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private boolean m_first;
		private StrBuilder m_value = null;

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
				m_first = true;
			} else if (m_depth == 3) {
				m_value = new StrBuilder();
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 3) {
				if (!m_first) {
					m_out.write(' ');
				}
				m_first = false;
				String value = m_value.toString();
				if (value.equals("?")) {
					m_out.write(value);
				} else {
					m_out.write('"');
					m_out.write(value.replace("\"", "\"\""));
					m_out.write('"');
				}
				m_value = null;
			} else if (m_depth == 2) {
				m_out.write(getEndOfLine());
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text of a value, including the text of elements inside it
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_value == null) {
				return;
			}
			m_value.append(ch, start, length);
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

	} // class DotDHandler

} // class ProgressDotD
