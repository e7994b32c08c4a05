package com.qualabex.xmlconverter.adapter.dif;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *	Data Interchange Format Adapter
 * <p>
 * A DIF file holds a header section (TABLE, VECTORS, TUPLES, DATA and other items of three lines:
 * topic, "vector,number" and a string) and a data section of values of two lines, grouped in
 * tuples. Each tuple becomes a row element and each value of the tuple a column element holding
 * the value as text:
 * <pre>&lt;table&gt;
 * &lt;row&gt;&lt;column&gt;Smith&lt;/column&gt;&lt;column&gt;12.5&lt;/column&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * Header items other than TABLE and DATA are skipped. A string value (1,0) gives its text
 * without the enclosing quotes, a doubled quote standing for one. A numeric value (0,number)
 * gives the number as written when its indicator is V, nothing when it is NA, and else the
 * indicator (TRUE, FALSE, ERROR).
 * <p>
 * Writing turns each child of the root into a tuple and each child of a tuple into a value; the
 * names of the elements do not matter. A value that is a decimal number (sign, digits, point,
 * exponent) is written as a number, all others as strings; line ends inside a string become
 * spaces. VECTORS gives the number of values of the longest tuple, and TUPLES the number of
 * tuples.
 */
public class DIF extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "DIF";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Data Interchange Format";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "dif";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "Cp850";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_cursor = new DIFCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private DIFCursor m_cursor;

	/**
	 *	Cursor used to read the tuples
	 */
	private class DIFCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** The end of the data was reached */
		private boolean m_done = false;
		/** Lines read */
		private int m_line = 0;
		/** Values of the tuple being read, or null before the first tuple */
		private List<String> m_values = null;
		private String m_name_table;
		private String m_name_row;
		private String m_name_column;

		DIFCursor(XWriter xw) {
			m_xw = xw;
			m_name_table = getNameTable().internString("table");
			m_name_row = getNameTable().internString("row");
			m_name_column = getNameTable().internString("column");
		}

		/**
		 * The first call reads the header and opens the table; each later call writes one tuple.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				m_br = getSourceAsCharacterStream();
				readHeader();
				m_xw.startElement(m_name_table);
				return true;
			}
			List<String> values = readTuple();
			if (values == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			m_xw.startElement(m_name_row);
			for (String value : values) {
				m_xw.startElement(m_name_column);
				m_xw.characters(value);
				m_xw.endElement();
			}
			m_xw.endElement();
			return true;
		}

		/**
		 * Reads the header items up to and including DATA; the first must be TABLE.
		 */
		private void readHeader() throws IOException {
			String topic = m_br.readLine();
			if (topic == null || !topic.trim().equalsIgnoreCase("TABLE")) {
				throw new ConverterException(Translate.format("simple.bad", getUrlName()));
			}
			m_line++;
			for (;;) {
				readLine();
				readLine();
				if (topic.trim().equalsIgnoreCase("DATA")) {
					return;
				}
				topic = readLine();
			}
		}

		/**
		 * Reads the values up to the start of the next tuple or the end of the data.
		 * @return the values of one tuple, or null after the last
		 */
		private List<String> readTuple() throws IOException {
			while (!m_done) {
				String head = m_br.readLine();
				if (head == null) {
					// The data ends without EOD
					m_done = true;
					break;
				}
				m_line++;
				int comma = head.indexOf(',');
				if (comma == -1) {
					throw badLine();
				}
				String type = head.substring(0, comma).trim();
				String number = head.substring(comma + 1).trim();
				if (!type.equals("-1") && !type.equals("0") && !type.equals("1")) {
					throw badLine();
				}
				String body = readLine();
				if (type.equals("-1")) {
					body = body.trim();
					if (body.equalsIgnoreCase("BOT")) {
						List<String> values = m_values;
						m_values = new ArrayList<String>();
						if (values != null) {
							return values;
						}
					} else if (body.equalsIgnoreCase("EOD")) {
						m_done = true;
					} else {
						throw badLine();
					}
					continue;
				}
				if (m_values == null) {
					m_values = new ArrayList<String>();
				}
				if (type.equals("0")) {
					body = body.trim();
					if (body.equalsIgnoreCase("V")) {
						m_values.add(number);
					} else if (body.equalsIgnoreCase("NA")) {
						m_values.add("");
					} else {
						m_values.add(body);
					}
				} else {
					m_values.add(unquote(body));
				}
			}
			List<String> values = m_values;
			m_values = null;
			return values;
		}

		private String readLine() throws IOException {
			String line = m_br.readLine();
			if (line == null) {
				throw badLine();
			}
			m_line++;
			return line;
		}

		private ConverterException badLine() {
			return new ConverterException(Translate.format("simple.badline", getUrlName(), Integer.toString(m_line)));
		}

	} // class DIFCursor

	/**
	 * The text of a string value: without the enclosing quotes, a doubled quote standing for one.
	 * A string without quotes is taken as it is.
	 */
	private static String unquote(String s) {
		if (!s.startsWith("\"")) {
			return s;
		}
		int end = s.lastIndexOf('"');
		s = end > 0 ? s.substring(1, end) : s.substring(1);
		return s.replace("\"\"", "\"");
	}

	/**
	 * True for a decimal number: an optional sign, digits with an optional point, and an optional
	 * exponent.
	 */
	private static boolean isNumber(String s) {
		return s.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?");
	}



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new DIFHandler();
	}


	/**
	 *	Handler that collects the tuples and writes the file at the end, once the numbers of
	 *	vectors and tuples are known.
	 */
	private class DIFHandler extends XHandlerBase {
		private int m_depth = 0;
		private boolean m_eof = false;
		private List<List<String>> m_rows = new ArrayList<List<String>>();
		private List<String> m_values = null;
		private StrBuilder m_value = null;

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			m_depth++;
			if (m_depth == 2) {
				m_values = new ArrayList<String>();
			} else if (m_depth == 3) {
				m_value = new StrBuilder();
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 3) {
				m_values.add(m_value.toString());
				m_value = null;
			} else if (m_depth == 2) {
				m_rows.add(m_values);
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
				write();
			}
			finally {
				onInputFinished();
			}
		}

		private void write() throws IOException {
			Writer out = getResultAsCharacterStream();
			int vectors = 0;
			for (List<String> row : m_rows) {
				vectors = Math.max(vectors, row.size());
			}
			item(out, "TABLE", 1);
			item(out, "VECTORS", vectors);
			item(out, "TUPLES", m_rows.size());
			item(out, "DATA", 0);
			for (List<String> row : m_rows) {
				lines(out, "-1,0", "BOT");
				for (String value : row) {
					if (isNumber(value)) {
						lines(out, "0," + value, "V");
					} else {
						lines(out, "1,0", '"' + value.replace("\"", "\"\"").replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ') + '"');
					}
				}
			}
			lines(out, "-1,0", "EOD");
			out.flush();
		}

		/**
		 * A header item with an empty string.
		 */
		private void item(Writer out, String topic, int number) throws IOException {
			out.write(topic);
			out.write(getEndOfLine());
			lines(out, "0," + number, "\"\"");
		}

		private void lines(Writer out, String first, String second) throws IOException {
			out.write(first);
			out.write(getEndOfLine());
			out.write(second);
			out.write(getEndOfLine());
		}

	} // class DIFHandler

} // class DIF
