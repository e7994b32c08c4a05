package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 *	Rich Text Format Adapter
 * <p>
 * The text of an RTF document becomes a table with a row element per paragraph (ended by \par)
 * or table row (ended by \row), split into column elements at each \tab and \cell (an empty
 * paragraph has none):
 * <pre>&lt;table&gt;
 * &lt;row&gt;&lt;column&gt;Name&lt;/column&gt;&lt;column&gt;Smith&lt;/column&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * Only the text is kept: \line gives a line end, as does \par inside a table cell (after
 * \intbl, up to \pard); \'hh, &#92;uN (skipping the &#92;ucN characters that follow), \~, \_,
 * \\, \{, \}, \emdash, \endash, \bullet and the quote words give their characters. \'hh is
 * decoded in the "encoding" parameter, else in the code page of \ansicpgN, else in cp850.
 * Groups starting with \* and the groups of font, colour, style and list tables, information,
 * pictures, objects, headers, footers, footnotes and field instructions are skipped, as are
 * \bin data, all other control words and all formatting.
 * <p>
 * Writing turns each child of the root into a paragraph and each child of a paragraph into a
 * piece of it, the pieces separated by \tab; the names of the elements do not matter. Line ends
 * inside a value become \line, tabs \tab, and characters beyond ASCII &#92;uN? (so the output is
 * ASCII whatever the encoding).
 */
public class RTF extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "RTF";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Rich Text Format";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "rtf";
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
		m_cursor = new RTFCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private RTFCursor m_cursor;

	/** Destinations whose groups hold no text of the document */
	private static final Set<String> SKIP = new HashSet<String>(Arrays.asList(
			"fonttbl", "colortbl", "stylesheet", "listtable", "listoverridetable", "revtbl", "info",
			"pict", "object", "header", "headerl", "headerr", "headerf", "footer", "footerl",
			"footerr", "footerf", "footnote", "fldinst"));

	/**
	 *	State of a group
	 */
	private static class Group {
		/** The text of the group is skipped */
		boolean skip;
		/** Characters skipped after \\u */
		int uc;

		Group(boolean skip, int uc) {
			this.skip = skip;
			this.uc = uc;
		}
	}

	/**
	 *	Cursor used to read the paragraphs
	 */
	private class RTFCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** The end of the document was reached */
		private boolean m_done = false;
		/** Character read ahead, or -2 for none */
		private int m_ahead = -2;
		private Stack<Group> m_groups = new Stack<Group>();
		/** The paragraph is in a table */
		private boolean m_intbl = false;
		/** Characters still to skip after \\u */
		private int m_skip = 0;
		/** Bytes of \\'hh not yet decoded */
		private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
		private Charset m_charset;
		private boolean m_fixedCharset;
		private StrBuilder m_text = new StrBuilder();
		private List<String> m_columns = new ArrayList<String>();
		private String m_name_table;
		private String m_name_row;
		private String m_name_column;

		RTFCursor(XWriter xw) {
			m_xw = xw;
			m_name_table = getNameTable().internString("table");
			m_name_row = getNameTable().internString("row");
			m_name_column = getNameTable().internString("column");
		}

		/**
		 * The first call checks the start of the document and opens the table; each later call
		 * writes one paragraph or table row.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				String encoding = getAdapterParam("encoding");
				m_fixedCharset = !Is.isEmpty(encoding);
				m_charset = Charset.forName(m_fixedCharset ? encoding : getNativeEncodingString());
				m_br = getSourceAsCharacterStream();
				char[] start = new char[5];
				m_br.mark(5);
				if (m_br.read(start, 0, 5) != 5 || !new String(start).equals("{\\rtf")) {
					throw new ConverterException(Translate.format("simple.bad", getUrlName()));
				}
				m_br.reset();
				m_xw.startElement(m_name_table);
				return true;
			}
			List<String> columns = readRow();
			if (columns == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			m_xw.startElement(m_name_row);
			for (String column : columns) {
				m_xw.startElement(m_name_column);
				m_xw.characters(column);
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
		 * Reads up to the end of a paragraph or table row.
		 * @return the columns, or null at the end of the document
		 */
		private List<String> readRow() throws IOException {
			while (!m_done) {
				int c = read();
				switch (c) {
					case -1:
						return end();
					case '{':
						flush();
						m_skip = 0;
						m_groups.push(m_groups.isEmpty() ? new Group(false, 1) : new Group(group().skip, group().uc));
						break;
					case '}':
						flush();
						m_skip = 0;
						if (!m_groups.isEmpty()) {
							m_groups.pop();
						}
						if (m_groups.isEmpty()) {
							return end();
						}
						break;
					case '\\':
						List<String> columns = control();
						if (columns != null) {
							return columns;
						}
						break;
					case '\t':
						column();
						break;
					default:
						if (c >= ' ') {
							text((char) c);
						}
						break;
				}
			}
			return null;
		}

		private Group group() {
			return m_groups.isEmpty() ? new Group(false, 1) : m_groups.peek();
		}

		/**
		 * A control word or symbol, after its backslash.
		 * @return the columns if it ends a row, else null
		 */
		private List<String> control() throws IOException {
			int c = read();
			if (c == -1) {
				return null;
			}
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
				switch (c) {
					case '\'':
						int hi = Numbers.fromHex((char) read());
						int lo = Numbers.fromHex((char) read());
						if (hi < 0 || lo < 0 || group().skip) {
							return null;
						}
						if (m_skip > 0) {
							m_skip--;
							return null;
						}
						m_bytes.write(hi << 4 | lo);
						return null;
					case '\\':
					case '{':
					case '}':
						text((char) c);
						return null;
					case '~':
						text('\u00A0');
						return null;
					case '_':
						text('-');
						return null;
					case '*':
						group().skip = true;
						return null;
					case '\r':
					case '\n':
						return word("par", 0);
					default:
						return null;
				}
			}
			StrBuilder sb = new StrBuilder();
			while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				sb.append((char) c);
				c = read();
			}
			boolean negative = c == '-';
			if (negative) {
				c = read();
			}
			int param = 0;
			while (c >= '0' && c <= '9') {
				param = param * 10 + c - '0';
				c = read();
			}
			if (c != ' ') {
				m_ahead = c;
			}
			return word(sb.toString(), negative ? -param : param);
		}

		/**
		 * A control word with its parameter (0 if it has none).
		 * @return the columns if it ends a row, else null
		 */
		private List<String> word(String word, int param) throws IOException {
			if (word.equals("bin")) {
				// Binary data: skip its bytes
				flush();
				for (int i = 0; i < param; i++) {
					read();
				}
				return null;
			}
			if (group().skip) {
				return null;
			}
			if (SKIP.contains(word)) {
				group().skip = true;
				return null;
			}
			if (m_skip > 0) {
				m_skip--;
				return null;
			}
			switch (word) {
				case "par":
					if (m_intbl) {
						text('\n');
						return null;
					}
					return row(false);
				case "row":
					return row(true);
				case "line":
					text('\n');
					return null;
				case "tab":
				case "cell":
					column();
					return null;
				case "intbl":
					m_intbl = true;
					return null;
				case "pard":
					m_intbl = false;
					return null;
				case "u":
					text((char) (param < 0 ? param + 65536 : param));
					m_skip = group().uc;
					return null;
				case "uc":
					group().uc = param;
					return null;
				case "ansicpg":
					if (!m_fixedCharset) {
						flush();
						try {
							m_charset = Charset.forName("windows-" + param);
						} catch (IllegalArgumentException e) {
							try {
								m_charset = Charset.forName("Cp" + param);
							} catch (IllegalArgumentException e2) {
								// Keep the character set
							}
						}
					}
					return null;
				case "emdash":
					text('\u2014');
					return null;
				case "endash":
					text('\u2013');
					return null;
				case "bullet":
					text('\u2022');
					return null;
				case "lquote":
					text('\u2018');
					return null;
				case "rquote":
					text('\u2019');
					return null;
				case "ldblquote":
					text('\u201C');
					return null;
				case "rdblquote":
					text('\u201D');
					return null;
				default:
					return null;
			}
		}

		/**
		 * A character of text, unless skipped.
		 */
		private void text(char c) {
			flush();
			if (group().skip) {
				return;
			}
			if (m_skip > 0) {
				m_skip--;
				return;
			}
			m_text.append(c);
		}

		/**
		 * Decodes the pending \\'hh bytes into the text.
		 */
		private void flush() {
			if (m_bytes.size() > 0) {
				m_text.append(new String(m_bytes.toByteArray(), m_charset));
				m_bytes.reset();
			}
		}

		private void column() {
			flush();
			if (group().skip) {
				return;
			}
			m_columns.add(m_text.toString());
			m_text.setLength(0);
		}

		/**
		 * Ends a row. The empty text after the last \cell of a table row, or of an empty paragraph,
		 * gives no column.
		 */
		private List<String> row(boolean table) {
			flush();
			if (m_text.length() > 0 || (!table && !m_columns.isEmpty())) {
				m_columns.add(m_text.toString());
			}
			m_text.setLength(0);
			List<String> columns = m_columns;
			m_columns = new ArrayList<String>();
			return columns;
		}

		/**
		 * The end of the document: the text not ended by \par makes a last row.
		 */
		private List<String> end() {
			m_done = true;
			flush();
			if (m_text.length() == 0 && m_columns.isEmpty()) {
				return null;
			}
			return row(false);
		}

	} // class RTFCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new RTFHandler();
	}


	/**
	 *	Handler that writes each child of the root as a paragraph and each child of a paragraph
	 *	as a piece of it.
	 */
	private class RTFHandler extends XHandlerBase {
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Pieces written in the paragraph */
		private int m_pieces = 0;

		/**
		 *	Handle start of input
		 */
		public void startDocument() throws IOException {
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			m_out = getResultAsCharacterStream();
			m_out.write("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Arial;}}");
			m_out.write(getEndOfLine());
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			if (m_depth == 2) {
				m_pieces = 0;
			} else if (m_depth == 3 && m_pieces++ > 0) {
				m_out.write("\\tab ");
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 2) {
				m_out.write("\\par");
				m_out.write(getEndOfLine());
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text of a piece, including the text of elements inside it
		 */
		public void characters(char[] ch, int start, int length) throws IOException {
			if (m_depth < 3) {
				return;
			}
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				switch (c) {
					case '\\':
					case '{':
					case '}':
						m_out.write('\\');
						m_out.write(c);
						break;
					case '\t':
						m_out.write("\\tab ");
						break;
					case '\r':
						if (i + 1 < start + length && ch[i + 1] == '\n') {
							break;
						}
						m_out.write("\\line ");
						break;
					case '\n':
						m_out.write("\\line ");
						break;
					default:
						if (c > '~') {
							m_out.write("\\u" + (c > 32767 ? c - 65536 : (int) c) + '?');
						} else if (c >= ' ') {
							m_out.write(c);
						}
						break;
				}
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws IOException {
			characters(ch, start, length);
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				m_out.write('}');
				m_out.write(getEndOfLine());
				m_out.flush();
			}
			finally {
				onInputFinished();
			}
		}

	} // class RTFHandler

} // class RTF
