package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *	Windows Write Adapter
 * <p>
 * A Windows Write document (.wri) has a header page of 128 bytes, the text from byte 128 up to
 * fcMac (the double word at byte 14), and after it the pages of the character and paragraph
 * properties, the footnote, section and page tables and the font table. The text becomes a table
 * with a row element per paragraph (ended by CR LF), split into column elements at each tab (an
 * empty paragraph has none):
 * <pre>&lt;table&gt;
 * &lt;row&gt;&lt;column&gt;Name&lt;/column&gt;&lt;column&gt;Smith&lt;/column&gt;&lt;/row&gt;
 * ...
 *&lt;/table&gt;</pre>
 * Only the text is read, in the "encoding" parameter (UTF-8 if none is given); all formatting
 * is left out, as are other control characters (page breaks, optional hyphens, page numbers).
 * Header and footer paragraphs are read like those of the body. Pictures and objects are not
 * supported: their data would be read as text.
 * <p>
 * Writing turns each child of the root into a paragraph and each child of a paragraph into a
 * piece of it, the pieces separated by tabs; the names of the elements do not matter. Line ends
 * inside a value become spaces. The document gets the default character and paragraph
 * properties for the whole text and a font table naming Arial.
 */
public class WindowsWrite extends AdapterBase {

	/** Size of a page */
	private static final int PAGE = 128;
	/** Identifier of a document without objects, and one with them */
	private static final int IDENT = 0xBE31;
	private static final int IDENT_OLE = 0xBE32;
	/** Tool word */
	private static final int TOOL = 0xAB00;

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "WinWrite";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Windows Write Document";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "wri";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "UTF-8";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#requiresBinarySource()
	 */
	public boolean requiresBinarySource() {
		return true;
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#requiresBinaryResult()
	 */
	public boolean requiresBinaryResult() {
		return true;
	}

	/**
	 * Character set of the text: the "encoding" parameter, else UTF-8.
	 */
	private Charset getCharset() {
		String encoding = getAdapterParam("encoding");
		return Charset.forName(Is.isEmpty(encoding) ? getNativeEncodingString() : encoding);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_cursor = new WriteCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private WriteCursor m_cursor;

	/**
	 *	Cursor that reads the whole text first and then writes a paragraph a call.
	 */
	private class WriteCursor {
		private XWriter m_xw;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private List<String> m_paragraphs = new ArrayList<String>();
		/** Paragraphs written */
		private int m_count = 0;
		private String m_name_table;
		private String m_name_row;
		private String m_name_column;

		WriteCursor(XWriter xw) {
			m_xw = xw;
			m_name_table = getNameTable().internString("table");
			m_name_row = getNameTable().internString("row");
			m_name_column = getNameTable().internString("column");
		}

		/**
		 * The first call reads the text and opens the table; each later call writes one
		 * paragraph.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				read(getSourceAsByteStream());
				m_xw.startElement(m_name_table);
				return true;
			}
			if (m_count >= m_paragraphs.size()) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			String paragraph = m_paragraphs.get(m_count++);
			m_xw.startElement(m_name_row);
			// An empty paragraph gives no column
			if (paragraph.length() > 0) {
				for (String column : Str.split(paragraph, '\t')) {
					m_xw.startElement(m_name_column);
					m_xw.characters(column);
					m_xw.endElement();
				}
			}
			m_xw.endElement();
			return true;
		}

		/**
		 * Reads the header and the text, and splits the text into paragraphs.
		 */
		private void read(InputStream in) throws IOException {
			byte[] header = new byte[PAGE];
			readFully(in, header);
			int ident = u16(header, 0);
			long fcMac = u16(header, 14) | (long) u16(header, 16) << 16;
			if ((ident != IDENT && ident != IDENT_OLE) || u16(header, 4) != TOOL || fcMac < PAGE || fcMac > Integer.MAX_VALUE) {
				throw bad();
			}
			byte[] bytes = new byte[(int) fcMac - PAGE];
			readFully(in, bytes);
			String text = new String(bytes, getCharset());
			StrBuilder sb = new StrBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\n') {
					m_paragraphs.add(sb.toString());
					sb.setLength(0);
				} else if (c >= ' ' || c == '\t') {
					sb.append(c);
				}
			}
			if (sb.length() > 0) {
				m_paragraphs.add(sb.toString());
			}
		}

		private void readFully(InputStream in, byte[] b) throws IOException {
			int off = 0;
			while (off < b.length) {
				int n = in.read(b, off, b.length - off);
				if (n == -1) {
					throw bad();
				}
				off += n;
			}
		}

	} // class WriteCursor

	private ConverterException bad() {
		return new ConverterException(Translate.format("simple.bad", getUrlName()));
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	private static void put16(byte[] b, int off, int value) {
		b[off] = (byte) value;
		b[off + 1] = (byte) (value >> 8);
	}



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new WriteHandler();
	}


	/**
	 *	Handler that collects the text and writes the document at the end, once the length of
	 *	the text is known.
	 */
	private class WriteHandler extends XHandlerBase {
		private int m_depth = 0;
		private boolean m_eof = false;
		private StrBuilder m_text = new StrBuilder();
		/** Pieces in the paragraph */
		private int m_pieces = 0;

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			m_depth++;
			if (m_depth == 2) {
				m_pieces = 0;
			} else if (m_depth == 3 && m_pieces++ > 0) {
				m_text.append('\t');
			}
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			if (m_depth == 2) {
				m_text.append("\r\n");
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text of a piece, including the text of elements inside it
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_depth < 3) {
				return;
			}
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				m_text.append(c == '\r' || c == '\n' ? ' ' : c);
			}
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

		/**
		 * Writes the header page, the text, one page of character properties, one of paragraph
		 * properties and one with the font table; the footnote, section and page tables are
		 * empty.
		 */
		private void write() throws IOException {
			byte[] text = m_text.toString().getBytes(getCharset());
			int fcMac = PAGE + text.length;
			int pnChar = (fcMac + PAGE - 1) / PAGE;
			int pnPara = pnChar + 1;
			int pnFfntb = pnPara + 1;
			byte[] doc = new byte[(pnFfntb + 1) * PAGE];

			put16(doc, 0, IDENT);
			put16(doc, 4, TOOL);
			put16(doc, 14, fcMac);
			put16(doc, 16, fcMac >> 16);
			put16(doc, 18, pnPara);
			// Footnote, section property, section and page tables: empty, as each starts where the
			// next does
			put16(doc, 20, pnFfntb);
			put16(doc, 22, pnFfntb);
			put16(doc, 24, pnFfntb);
			put16(doc, 26, pnFfntb);
			put16(doc, 28, pnFfntb);
			put16(doc, 96, pnFfntb + 1);

			System.arraycopy(text, 0, doc, PAGE, text.length);
			properties(doc, pnChar * PAGE, fcMac);
			properties(doc, pnPara * PAGE, fcMac);

			// Font table: one font, then the end mark
			int at = pnFfntb * PAGE;
			byte[] name = "Arial".getBytes(Charset.forName("US-ASCII"));
			put16(doc, at, 1);
			put16(doc, at + 2, name.length + 2);
			doc[at + 4] = 0x20; // FF_SWISS
			System.arraycopy(name, 0, doc, at + 5, name.length);
			put16(doc, at + 6 + name.length, 0);

			OutputStream out = new BufferedOutputStream(getResultAsByteStream());
			out.write(doc);
			out.flush();
		}

		/**
		 * A page of formatting properties with one run over the whole text that has the default
		 * properties: first character (4 bytes), then a run of its end (4 bytes) and property
		 * offset 0xFFFF (2 bytes); the last byte counts the runs.
		 */
		private void properties(byte[] doc, int at, int fcMac) {
			put16(doc, at, PAGE);
			put16(doc, at + 4, fcMac);
			put16(doc, at + 6, fcMac >> 16);
			put16(doc, at + 8, 0xFFFF);
			doc[at + PAGE - 1] = 1;
		}

	} // class WriteHandler

} // class WindowsWrite
