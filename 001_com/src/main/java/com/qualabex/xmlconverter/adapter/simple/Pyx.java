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
 *	PYX Adapter
 * <p>
 * PYX writes XML one event a line, told by the first character of the line:
 * <pre>(name        start of an element
 *Aname value  attribute of the element started last
 *-text        character data
 *?target data processing instruction
 *)name        end of an element</pre>
 * In text, attribute values and instruction data a backslash is written "\\", a line feed
 * "\n", a carriage return "\r" and a tab "\t". Lines that start with any other character are
 * skipped; comments are not written.
 */
public class Pyx extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "Pyx";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "PYX Line-Oriented XML";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "pyx";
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
		m_cursor = new PyxCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private PyxCursor m_cursor;

	/**
	 *	Cursor used to read the PYX lines
	 */
	private class PyxCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_eof = false;

		PyxCursor(XWriter xw) {
			m_xw = xw;
		}

		/**
		 * Each call reads one line; the end of the input closes the elements still open.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_br == null) {
				m_br = getSourceAsCharacterStream();
			}
			String line = m_br.readLine();
			if (line == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}
			if (line.length() == 0) {
				return true;
			}
			String rest = line.substring(1);
			int space = rest.indexOf(' ');
			switch (line.charAt(0)) {
				case '(':
					m_xw.startElement(getNameTable().internString(rest));
					break;
				case ')':
					m_xw.endElement();
					break;
				case 'A':
					if (space == -1) {
						m_xw.attribute(getNameTable().internString(rest), "");
					} else {
						m_xw.attribute(getNameTable().internString(rest.substring(0, space)), decode(rest.substring(space + 1)));
					}
					break;
				case '-':
					m_xw.characters(decode(rest));
					break;
				case '?':
					if (space == -1) {
						m_xw.processingInstruction(rest, "");
					} else {
						m_xw.processingInstruction(rest.substring(0, space), decode(rest.substring(space + 1)));
					}
					break;
				default:
					break;
			}
			return true;
		}

	} // class PyxCursor


	/**
	 * 	Unescape "\\", "\n", "\r" and "\t"; other backslashes stay as they are.
	 */
	private static String decode(String s) {
		if (s.indexOf('\\') == -1) {
			return s;
		}
		StrBuilder sb = new StrBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				switch (s.charAt(i + 1)) {
					case '\\':
						c = '\\';
						i++;
						break;
					case 'n':
						c = '\n';
						i++;
						break;
					case 'r':
						c = '\r';
						i++;
						break;
					case 't':
						c = '\t';
						i++;
						break;
					default:
						break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}


	/**
	 * 	Escape backslash, line feed, carriage return and tab.
	 */
	private static void encode(StrBuilder sb, CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					sb.append(c);
					break;
			}
		}
	}



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new PyxHandler();
	}


	/**
	 *	Handler that writes each XML event as a PYX line
	 */
	private class PyxHandler extends XHandlerBase {
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** Text not yet written; adjacent text makes one line */
		private StrBuilder m_text = new StrBuilder();
		/** Namespace declarations for the next element, as prefix and uri */
		private List<String> m_mappings = new ArrayList<String>();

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

		public void startPrefixMapping(String prefix, String uri) {
			m_mappings.add(prefix);
			m_mappings.add(uri);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			flushText();
			write('(', name(localName, qName));
			for (int i = 0; i < atts.getLength(); i++) {
				attribute(name(atts.getLocalName(i), atts.getQName(i)), atts.getValue(i));
			}
			// Declarations the attributes do not hold already
			for (int i = 0; i < m_mappings.size(); i += 2) {
				String prefix = m_mappings.get(i);
				String name = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
				if (atts.getIndex(name) == -1) {
					attribute(name, m_mappings.get(i + 1));
				}
			}
			m_mappings.clear();
		}

		public void endElement(String uri, String localName, String qName) throws IOException {
			flushText();
			write(')', name(localName, qName));
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		public void characters(char[] ch, int start, int length) {
			m_text.append(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		public void processingInstruction(String target, String data) throws IOException {
			if (m_eof) {
				return;
			}
			startDocument();
			flushText();
			StrBuilder sb = new StrBuilder();
			sb.append(target);
			if (data != null && data.length() > 0) {
				sb.append(' ');
				encode(sb, data);
			}
			write('?', sb.toString());
		}

		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				flushText();
				m_out.flush();
			}
			finally {
				onInputFinished();
			}
		}

		private String name(String localName, String qName) {
			if (qName == null || qName.length() == 0) {
				return localName;
			}
			return qName;
		}

		private void attribute(String name, String value) throws IOException {
			StrBuilder sb = new StrBuilder();
			sb.append(name);
			sb.append(' ');
			encode(sb, value);
			write('A', sb.toString());
		}

		private void flushText() throws IOException {
			if (m_text.length() == 0) {
				return;
			}
			StrBuilder sb = new StrBuilder();
			encode(sb, m_text);
			m_text.setLength(0);
			write('-', sb.toString());
		}

		private void write(char type, String s) throws IOException {
			m_out.write(type);
			m_out.write(s);
			m_out.write(getEndOfLine());
		}

	} // class PyxHandler

} // class Pyx
