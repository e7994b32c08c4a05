package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 *	Symbolic Link (SYLK) Adapter
 * <p>
 * A SYLK file is a list of records, one a line, whose fields are separated by ';' (";;" stands
 * for a ';' inside a field). It starts with an ID record. The cells of C records (X column, Y
 * row, K value) become a table with a row element per row and a column element per column,
 * holding the value as text:
 * <pre>&lt;table&gt;
 * &lt;row&gt;&lt;column&gt;Smith&lt;/column&gt;&lt;column&gt;12.5&lt;/column&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * Rows run from 1 to the last row that has a cell, or to the Y of the B record if that is
 * larger; each row has columns from 1 to its last cell, missing cells being empty. A string
 * value loses its quotes; numbers, TRUE, FALSE and errors are given as written. X and Y that are
 * left out keep the value of the previous C or F record. Formulas (E), formats and all other
 * records are skipped, and an E record ends the file.
 * <p>
 * Writing turns each child of the root into a row and each child of a row into a cell; the
 * names of the elements do not matter. It writes an ID record, a B record with the numbers of
 * rows and columns, a C record per cell (empty cells too) and an E record. A value that is a
 * decimal number (sign, digits, point, exponent) is written as a number, all others as quoted
 * strings; line ends inside a string become spaces.
 */
public class Sylk extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "SYLK";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Symbolic Link Spreadsheet";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "slk";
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
		m_cursor = new SylkCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private SylkCursor m_cursor;

	/**
	 *	Cursor that reads all cells first, as they may come in any order, and then writes a row
	 *	a call.
	 */
	private class SylkCursor {
		private XWriter m_xw;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Cells by row and column */
		private TreeMap<Integer, TreeMap<Integer, String>> m_cells = new TreeMap<Integer, TreeMap<Integer, String>>();
		private int m_rows = 0;
		/** Row written last */
		private int m_row = 0;
		private String m_name_table;
		private String m_name_row;
		private String m_name_column;

		SylkCursor(XWriter xw) {
			m_xw = xw;
			m_name_table = getNameTable().internString("table");
			m_name_row = getNameTable().internString("row");
			m_name_column = getNameTable().internString("column");
		}

		/**
		 * The first call reads the file and opens the table; each later call writes one row.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				read(getSourceAsCharacterStream());
				m_xw.startElement(m_name_table);
				return true;
			}
			if (m_row >= m_rows) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			m_row++;
			m_xw.startElement(m_name_row);
			TreeMap<Integer, String> cells = m_cells.get(m_row);
			if (cells != null) {
				int last = cells.lastKey();
				for (int x = 1; x <= last; x++) {
					String value = cells.get(x);
					m_xw.startElement(m_name_column);
					m_xw.characters(value == null ? "" : value);
					m_xw.endElement();
				}
			}
			m_xw.endElement();
			return true;
		}

		private void read(BufferedReader br) throws IOException {
			String line = br.readLine();
			if (line == null || !line.startsWith("ID")) {
				throw new ConverterException(Translate.format("simple.bad", getUrlName()));
			}
			int x = 1;
			int y = 1;
			while ((line = br.readLine()) != null) {
				List<String> fields = split(line);
				String type = fields.get(0);
				if (type.equals("E")) {
					break;
				}
				if (type.equals("C") || type.equals("F")) {
					String value = null;
					for (int i = 1; i < fields.size(); i++) {
						String field = fields.get(i);
						if (field.length() == 0) {
							continue;
						}
						switch (field.charAt(0)) {
							case 'X':
								x = Numbers.toInteger(field.substring(1));
								break;
							case 'Y':
								y = Numbers.toInteger(field.substring(1));
								break;
							case 'K':
								value = field.substring(1);
								break;
							default:
								break;
						}
					}
					if (type.equals("C") && value != null && x > 0 && y > 0) {
						TreeMap<Integer, String> cells = m_cells.get(y);
						if (cells == null) {
							cells = new TreeMap<Integer, String>();
							m_cells.put(y, cells);
						}
						cells.put(x, unquote(value));
						m_rows = Math.max(m_rows, y);
					}
				} else if (type.equals("B")) {
					for (int i = 1; i < fields.size(); i++) {
						if (fields.get(i).startsWith("Y")) {
							m_rows = Math.max(m_rows, Numbers.toInteger(fields.get(i).substring(1)));
						}
					}
				}
			}
		}

	} // class SylkCursor

	/**
	 * Splits a record at each ';' that is not doubled; ";;" gives a ';' inside the field.
	 */
	private static List<String> split(String line) {
		List<String> fields = new ArrayList<String>();
		StrBuilder sb = new StrBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == ';') {
				if (i + 1 < line.length() && line.charAt(i + 1) == ';') {
					sb.append(';');
					i++;
					continue;
				}
				fields.add(sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		fields.add(sb.toString());
		return fields;
	}

	/**
	 * A string value without its quotes; other values as they are.
	 */
	private static String unquote(String s) {
		if (!s.startsWith("\"")) {
			return s;
		}
		if (s.length() > 1 && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s.substring(1);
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
		return new SylkHandler();
	}


	/**
	 *	Handler that collects the rows and writes the file at the end, once the bounds are known.
	 */
	private class SylkHandler extends XHandlerBase {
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
			int columns = 0;
			for (List<String> row : m_rows) {
				columns = Math.max(columns, row.size());
			}
			out.write("ID;P");
			out.write(getEndOfLine());
			out.write("B;Y" + m_rows.size() + ";X" + columns);
			out.write(getEndOfLine());
			for (int y = 0; y < m_rows.size(); y++) {
				List<String> row = m_rows.get(y);
				for (int x = 0; x < row.size(); x++) {
					String value = row.get(x);
					out.write("C;Y" + (y + 1) + ";X" + (x + 1) + ";K");
					if (isNumber(value)) {
						out.write(value);
					} else {
						out.write('"' + value.replace(";", ";;").replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ') + '"');
					}
					out.write(getEndOfLine());
				}
			}
			out.write("E");
			out.write(getEndOfLine());
			out.flush();
		}

	} // class SylkHandler

} // class Sylk
