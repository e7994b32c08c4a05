package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 *	Windows .ini Adapter
 * <p>
 * Each section of a Windows initialization file becomes a section element named by its name
 * attribute, and each key=value line in it a key element whose name attribute is the key and
 * whose text is the value:
 * <pre>&lt;ini&gt;
 * &lt;section name="Section"&gt;
 * &lt;key name="Key"&gt;value&lt;/key&gt;
 * ...
 * &lt;/section&gt;
 *&lt;/ini&gt;</pre>
 * A line "[name]" starts a section; keys before the first section are children of ini. Key and
 * value are the text before and after the first '=', without surrounding blanks; a line with no
 * '=' is a key with an empty value. A line that starts with ';' is a comment, and blank lines are
 * skipped.
 */
public class WindowsIni extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "WinIni";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Windows .ini File";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "ini";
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
		m_cursor = new IniCursor(writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private IniCursor m_cursor;

	/**
	 *	Cursor used to read the lines
	 */
	private class IniCursor {
		private XWriter m_xw;
		private BufferedReader m_br;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private String m_name_ini;
		private String m_name_section;
		private String m_name_key;
		private String m_name_name;

		IniCursor(XWriter xw) {
			m_xw = xw;
			m_name_ini = getNameTable().internString("ini");
			m_name_section = getNameTable().internString("section");
			m_name_key = getNameTable().internString("key");
			m_name_name = getNameTable().internString("name");
		}

		/**
		 * The first call opens ini; each later call writes one comment, section start or key.
		 */
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_bof) {
				m_bof = false;
				m_br = getSourceAsCharacterStream();
				m_xw.startElement(m_name_ini);
				return true;
			}
			String line;
			do {
				line = m_br.readLine();
				if (line == null) {
					m_xw.leave(0);
					m_eof = true;
					return true;
				}
				line = line.trim();
			} while (line.length() == 0);

			if (line.charAt(0) == ';') {
				m_xw.comment(line.substring(1));
				return true;
			}
			if (line.charAt(0) == '[') {
				// Closes the section before, if any
				m_xw.leave(1);
				int end = line.indexOf(']');
				m_xw.startElement(m_name_section);
				m_xw.attribute(m_name_name, line.substring(1, end == -1 ? line.length() : end).trim());
				return true;
			}
			int eq = line.indexOf('=');
			m_xw.startElement(m_name_key);
			m_xw.attribute(m_name_name, eq == -1 ? line : line.substring(0, eq).trim());
			m_xw.characters(eq == -1 ? "" : line.substring(eq + 1).trim());
			m_xw.endElement();
			return true;
		}

	} // class IniCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new IniHandler();
	}


	/**
	 *	Handler that writes section elements as "[name]" lines, key elements as "name=value"
	 *	lines and comments as ";" lines; other elements only hold them.
	 */
	private class IniHandler extends XHandlerBase {
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private String m_name = "";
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

		/**
		 *	Comments inside the root
		 */
		public void comment(char[] ch, int start, int length) throws IOException {
			if (m_depth < 1) {
				return;
			}
			m_out.write(';');
			m_out.write(new String(ch, start, length).replaceAll("\r\n|[\r\n]", getEndOfLine() + ";"));
			m_out.write(getEndOfLine());
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			if (qName.equals("section")) {
				String name = atts.getValue("name");
				m_out.write('[');
				m_out.write(name == null ? "" : name);
				m_out.write(']');
				m_out.write(getEndOfLine());
			} else if (qName.equals("key")) {
				m_name = atts.getValue("name");
				m_value = new StrBuilder();
			}
		}

		/**
		 *	A key with a missing or empty name is not written.
		 */
		public void endElement(String uri, String localName, String qName) throws IOException {
			if (qName.equals("key")) {
				if (m_name != null && m_name.length() > 0) {
					m_out.write(m_name);
					m_out.write('=');
					m_out.write(m_value.toString());
					m_out.write(getEndOfLine());
				}
				m_name = "";
				m_value = null;
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		/**
		 *	Text of a key
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_value == null) {
				return;
			}
			m_value.append(ch, start, length);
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

	} // class IniHandler

} // class WindowsIni
