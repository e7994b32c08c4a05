package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *	Comma-Separated Values Adapter
 * <p>
 * Each record (line) of the input becomes a row element, and each value of the record a child
 * element of the row holding the value as text:
 * <pre>&lt;table&gt;
 * &lt;row&gt;&lt;field&gt;a&lt;/field&gt;&lt;field&gt;b c&lt;/field&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * The values are named "field", or after the first record when "first" is set. Parameters:
 * sep (separator), quotes (quote characters), escape (takes the next character as it is),
 * double (a doubled quote inside quotes stands for one), collapse (a run of separators counts
 * as one), multiline (quoted values may hold line ends), first (the first record names the
 * values), number (rows get a number attribute), limit (most rows converted), root and row
 * (element names), encoding and newline.
 */
public class CommaSepValue extends AdapterBase {

	/** No character: the value of a character parameter that names none */
	private static final int NONE = -1;

	public CommaSepValue() {
		this(',', false);
	}

	/**
	 * @param sep Default separator
	 * @param collapse Default of the collapse parameter
	 */
	protected CommaSepValue(char sep, boolean collapse) {
		m_defaultSep = sep;
		m_defaultCollapse = collapse;
	}

	private final char m_defaultSep;
	private final boolean m_defaultCollapse;

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "CSV";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Comma-Separated Values";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "csv";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "Windows-1252";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		readParams();
		m_cursor = new CSVCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private CSVCursor m_cursor;

	// Parameters, with the defaults of URIPropertyMap where they are not given
	private int m_sep;
	private int m_escape;
	private String m_quotes;
	private boolean m_collapse;
	private boolean m_double;
	private boolean m_first;
	private boolean m_multiline;
	private boolean m_number;
	private int m_limit;
	private String m_root;
	private String m_row;

	private void readParams() {
		m_sep = symbol("sep", m_defaultSep);
		m_escape = symbol("escape", '\\');
		// One character given by its symbol, or else every character of the value is a quote.
		m_quotes = getAdapterParam("quotes");
		if (Is.isEmpty(m_quotes)) {
			m_quotes = "\"'";
		} else if (CharHelpers.decodeSymbol(m_quotes) != '\uffff') {
			m_quotes = String.valueOf(CharHelpers.decodeSymbol(m_quotes));
		}
		m_collapse = flag("collapse", m_defaultCollapse);
		m_double = flag("double", false);
		m_first = flag("first", false);
		m_multiline = flag("multiline", true);
		m_number = flag("number", false);
		// Zero or less, or not a number, means no limit.
		m_limit = Numbers.toInteger(getAdapterParam("limit"));
		m_root = getAdapterParam("root");
		if (Is.isEmpty(m_root)) {
			m_root = "table";
		}
		m_row = getAdapterParam("row");
		if (Is.isEmpty(m_row)) {
			m_row = "row";
		}
	}

	/**
	 * A boolean parameter; an empty or missing value gives the default.
	 */
	private boolean flag(String name, boolean def) {
		String s = getAdapterParam(name);
		if (Is.isEmpty(s)) {
			return def;
		}
		return Is.isTrue(s);
	}

	/**
	 * A character parameter given by its symbol ("," "TAB" "0x3B"); an empty or missing value gives
	 * the default, and a value that names no character gives NONE.
	 */
	private int symbol(String name, char def) {
		String s = getAdapterParam(name);
		if (Is.isEmpty(s)) {
			return def;
		}
		char c = CharHelpers.decodeSymbol(s);
		return c == '\uffff' ? NONE : c;
	}

	/**
	 *	Cursor used to read the records
	 */
	private class CSVCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Character read ahead, or -2 for none */
		private int m_ahead = -2;
		/** Row count */
		private int m_rows = 0;
		/** Element names of the values, from the first record */
		private String[] m_names = new String[0];
		private String m_name_root;
		private String m_name_row;
		private String m_name_field;
		private String m_name_number;

		CSVCursor(XWriter xw) {
			m_xw = xw;
			m_name_root = getNameTable().internString(m_root);
			m_name_row = getNameTable().internString(m_row);
			m_name_field = getNameTable().internString("field");
			m_name_number = getNameTable().internString("number");
		}

		/**
		 * The first call opens the root and reads the names if "first" is set; each later call
		 * writes one row.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				m_br = getSourceAsCharacterStream();
				m_xw.startElement(m_name_root);
				if (m_first) {
					List<String> names = readRecord();
					if (names != null) {
						m_names = new String[names.size()];
						for (int i = 0; i < m_names.length; i++) {
							m_names[i] = getNameTable().fixNCName(names.get(i));
						}
					}
				}
				return true;
			}
			List<String> values = null;
			if (m_limit <= 0 || m_rows < m_limit) {
				values = readRecord();
			}
			if (values == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			m_rows++;
			m_xw.startElement(m_name_row);
			if (m_number) {
				m_xw.attribute(m_name_number, Integer.toString(m_rows));
			}
			for (int i = 0; i < values.size(); i++) {
				m_xw.startElement(i < m_names.length ? m_names[i] : m_name_field);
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

		private int peek() throws IOException {
			if (m_ahead == -2) {
				m_ahead = m_br.read();
			}
			return m_ahead;
		}

		/**
		 * Reads one record. A record ends at CR, LF or CR LF outside quotes; lines that are empty
		 * are skipped.
		 * @return the values, or null at the end of the input
		 */
		private List<String> readRecord() throws IOException {
			int c = read();
			while (c == '\r' || c == '\n') {
				c = read();
			}
			if (c == -1) {
				return null;
			}
			List<String> values = new ArrayList<String>();
			StrBuilder sb = new StrBuilder();
			boolean start = true;
			int quote = NONE;
			for (;; c = read()) {
				if (c == -1) {
					break;
				}
				if (quote != NONE) {
					// Inside quotes
					if (c == quote) {
						if (m_double && peek() == quote) {
							sb.append((char) read());
						} else {
							quote = NONE;
						}
						continue;
					}
					if (c == m_escape) {
						c = read();
						if (c == -1) {
							break;
						}
						sb.append((char) c);
						continue;
					}
					if ((c == '\r' || c == '\n') && !m_multiline) {
						endOfLine(c);
						break;
					}
					sb.append((char) c);
					continue;
				}
				if (c == m_sep) {
					values.add(sb.toString());
					sb.setLength(0);
					start = true;
					if (m_collapse) {
						while (peek() == m_sep) {
							read();
						}
					}
					continue;
				}
				if (c == '\r' || c == '\n') {
					endOfLine(c);
					break;
				}
				if (start && m_quotes.indexOf(c) != -1) {
					quote = c;
					start = false;
					continue;
				}
				start = false;
				if (c == m_escape) {
					c = read();
					if (c == -1) {
						break;
					}
				}
				sb.append((char) c);
			}
			values.add(sb.toString());
			return values;
		}

		/**
		 * A CR followed by LF is one line end.
		 */
		private void endOfLine(int c) throws IOException {
			if (c == '\r' && peek() == '\n') {
				read();
			}
		}

	} // class CSVCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		readParams();
		return new CSVHandler();
	}


	/**
	 *	Handler that writes each child of the root as a record and each child of a record as a
	 *	value; the names of the elements do not matter.
	 */
	private class CSVHandler extends XHandlerBase {
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Rows written */
		private int m_rows = 0;
		/** Element names of the first row's values, for the first record */
		private List<String> m_names = null;
		private List<String> m_values = null;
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
			if (m_first) {
				m_names = new ArrayList<String>();
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			if (m_depth == 2) {
				m_values = new ArrayList<String>();
			} else if (m_depth == 3) {
				m_value = new StrBuilder();
				if (m_names != null && m_rows == 0) {
					String name = qName;
					if (name == null || name.length() == 0) {
						name = localName;
					}
					m_names.add(unfixName(name));
				}
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 3) {
				m_values.add(m_value.toString());
				m_value = null;
			} else if (m_depth == 2) {
				if (m_limit <= 0 || m_rows < m_limit) {
					if (m_names != null && m_rows == 0) {
						writeRecord(m_names);
					}
					writeRecord(m_values);
					m_rows++;
				}
				m_values = null;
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

		private void writeRecord(List<String> values) throws IOException {
			for (int i = 0; i < values.size(); i++) {
				if (i > 0 && m_sep != NONE) {
					m_out.write(m_sep);
				}
				writeValue(values.get(i));
			}
			m_out.write(getEndOfLine());
		}

		/**
		 * A value that holds the separator, the escape character or a line end, or starts with a
		 * quote, or an empty value while separators collapse, is written in the first quote
		 * character.
		 * Inside, a quote is doubled if "double" is set and else escaped, and the escape
		 * character is escaped, as are line ends if "multiline" is not set. Without a quote
		 * character these characters are escaped instead.
		 */
		private void writeValue(String value) throws IOException {
			boolean quoted = value.length() == 0 && m_collapse;
			for (int i = 0; i < value.length() && !quoted; i++) {
				char c = value.charAt(i);
				quoted = c == m_sep || c == m_escape || c == '\r' || c == '\n' || (i == 0 && m_quotes.indexOf(c) != -1);
			}
			if (!quoted) {
				m_out.write(value);
				return;
			}
			int quote = m_quotes.length() > 0 ? m_quotes.charAt(0) : NONE;
			if (quote != NONE) {
				m_out.write(quote);
			}
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (quote != NONE) {
					if (c == quote) {
						m_out.write(m_double || m_escape == NONE ? quote : m_escape);
					} else if (c == m_escape || ((c == '\r' || c == '\n') && !m_multiline && m_escape != NONE)) {
						m_out.write(m_escape);
					}
				} else if (m_escape != NONE && (c == m_sep || c == m_escape || c == '\r' || c == '\n')) {
					m_out.write(m_escape);
				}
				m_out.write(c);
			}
			if (quote != NONE) {
				m_out.write(quote);
			}
		}

	} // class CSVHandler


	/**
	 * Turns an element name back into the name it was made from by XNameTable.fixNCName: each
	 * "_xHHHH_" becomes the character with that code, and "_xFFFF_" is dropped.
	 */
	private static String unfixName(String name) {
		if (name.indexOf("_x") == -1) {
			return name;
		}
		StrBuilder sb = new StrBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '_' && i + 6 < name.length() && name.charAt(i + 1) == 'x' && name.charAt(i + 6) == '_') {
				char code = CharHelpers.decodeSymbol("0x" + name.substring(i + 2, i + 6));
				if (code != '\uffff' || name.startsWith("FFFF", i + 2)) {
					if (code != '\uffff') {
						sb.append(code);
					}
					i += 6;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

} // class CommaSepValue
