package com.qualabex.xmlconverter.adapter.flat;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.XMLChar;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 *	Flat file Adapter, driven by a converter definition
 * <p>
 * The definition is a small XML document. It arrives as the configuration source (a .conv file,
 * a "file:" url, or the Source a converter is built from), or else is read from the url of the
 * "definition url" parameter:
 * <pre>&lt;definition root="orders" encoding="ISO-8859-1"&gt;
 *   &lt;record name="order" separator="," quote="&amp;quot;"&gt;
 *     &lt;field name="id"/&gt;
 *     &lt;field name="customer"/&gt;
 *   &lt;/record&gt;
 *&lt;/definition&gt;</pre>
 * The document element is definition, with exactly one record child, which has one or more field
 * children. root (default "root"), record/name (default "record") and field/name (required) must
 * be XML names without a colon. encoding is the character set of the input when the "encoding"
 * parameter does not give one (default UTF-8; a byte order mark wins over both).
 * <p>
 * With a separator (one character; a tab is written "&amp;#9;") each line holds values split at
 * it, taken by the fields in order. With quote (one character) a value that starts with it ends
 * at the next single quote character, a doubled one standing for one; text after the closing
 * quote up to the separator is kept. Values beyond the fields are dropped, and fields without a
 * value are empty.
 * <p>
 * Without a separator the record is fixed width: every field needs width, a number of characters
 * greater than zero. Each field takes the next width characters of the line, stripped of leading
 * and trailing blanks as String.trim does; characters beyond the last field are dropped, and
 * fields beyond the end of the line are empty.
 * <p>
 * Each line that is not empty becomes one record element holding one element per field:
 * <pre>&lt;orders&gt;
 * &lt;order&gt;&lt;id&gt;1&lt;/id&gt;&lt;customer&gt;Smith&lt;/customer&gt;&lt;/order&gt;
 * ...
 *&lt;/orders&gt;</pre>
 * A converter built this way converts to XML only.
 */
public class Flat extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "ConvertToXML";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Flat File by Converter Definition";
	}

	/**
	 * No data extension selects this adapter, since it needs a definition.
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getConfigFileExtension()
	 */
	public String getConfigFileExtension() {
		return "conv";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "UTF-8";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#canFromXml()
	 */
	public boolean canFromXml() {
		return false;
	}

	/**
	 * The definition is read here, so a bad one fails before any output is written.
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) throws Exception {
		readDefinition();
		m_cursor = new FlatCursor(this, writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private FlatCursor m_cursor;

	/** Interned name of the root element */
	private String m_root;
	/** Interned name of the record element */
	private String m_record;
	/** Interned names of the field elements, in order */
	private String[] m_fields;
	/** Field widths of a fixed width record */
	private int[] m_widths;
	/** Separator character, or -1 for a fixed width record */
	private int m_separator = -1;
	/** Quote character, or -1 for none */
	private int m_quote = -1;
	/** Encoding given by the definition, or null */
	private String m_encoding;

	/**
	 * Reads the definition from the configuration source, or else from the "definition url"
	 * parameter.
	 */
	private void readDefinition() throws ConverterException, IOException {
		StreamSource config = getConfigSource();
		InputStream in = null;
		try {
			if (config == null) {
				String url = getAdapterParam("definition url");
				if (Is.isEmpty(url)) {
					throw new ConverterException(Translate.format("convImpl.Error3"));
				}
				try {
					in = FileHelpers.getStaticResolver().createInputStream(url, null);
				} catch (IOException e) {
					throw new ConverterException(Translate.format("convImpl.MissingConv", getUrlName(), url), e);
				}
				if (in == null) {
					throw new ConverterException(Translate.format("convImpl.MissingConv", getUrlName(), url));
				}
				config = new StreamSource(in, url);
			}
			Document doc;
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				// No handler: parse errors are thrown, not printed.
				builder.setErrorHandler(null);
				doc = builder.parse(SAXSource.sourceToInputSource(config));
			} catch (SAXException e) {
				throw new ConverterException(Translate.format("convImpl.Error3"), e);
			} catch (ParserConfigurationException e) {
				throw new ConverterException(Translate.format("convImpl.Error3"), e);
			}
			readDefinition(doc.getDocumentElement());
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private void readDefinition(Element def) throws ConverterException {
		if (!def.getTagName().equals("definition")) {
			badDefinition();
		}
		m_root = name(def, "root", "root");
		if (def.hasAttribute("encoding")) {
			m_encoding = def.getAttribute("encoding");
		}
		List<Element> records = children(def, "record");
		if (records.size() != 1) {
			badDefinition();
		}
		Element record = records.get(0);
		m_record = name(record, "name", "record");
		if (record.hasAttribute("separator")) {
			m_separator = oneChar(record, "separator");
			if (record.hasAttribute("quote")) {
				m_quote = oneChar(record, "quote");
			}
		}
		List<Element> fields = children(record, "field");
		if (fields.isEmpty()) {
			badDefinition();
		}
		m_fields = new String[fields.size()];
		m_widths = new int[fields.size()];
		for (int i = 0; i < m_fields.length; i++) {
			Element field = fields.get(i);
			m_fields[i] = name(field, "name", null);
			if (m_separator < 0) {
				String width = field.getAttribute("width");
				m_widths[i] = Is.isDigits(width) ? Numbers.toInteger(width) : 0;
				if (m_widths[i] <= 0) {
					badDefinition();
				}
			}
		}
	}

	/**
	 * The element children of parent, which must all be named name.
	 */
	private List<Element> children(Element parent, String name) throws ConverterException {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (!((Element) n).getTagName().equals(name)) {
				badDefinition();
			}
			list.add((Element) n);
		}
		return list;
	}

	/**
	 * The interned element name in attribute attr, or def when it is absent or empty; a null def
	 * makes the name required.
	 */
	private String name(Element e, String attr, String def) throws ConverterException {
		String name = e.getAttribute(attr);
		if (name.length() == 0) {
			if (def == null) {
				badDefinition();
			}
			name = def;
		}
		if (!XMLChar.isNCNameStart(name.charAt(0))) {
			badDefinition();
		}
		for (int i = 1; i < name.length(); i++) {
			if (!XMLChar.isNCName(name.charAt(i))) {
				badDefinition();
			}
		}
		return getNameTable().internString(name);
	}

	private int oneChar(Element e, String attr) throws ConverterException {
		String s = e.getAttribute(attr);
		if (s.length() != 1) {
			badDefinition();
		}
		return s.charAt(0);
	}

	private void badDefinition() throws ConverterException {
		throw new ConverterException(Translate.format("convImpl.Error3"));
	}

	/**
	 *	Cursor used to read a flat file, one record per call
	 */
	private class FlatCursor {
		private Flat m_parent;
		private BufferedReader m_br;
		private XWriter m_xw;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private StrBuilder m_value = new StrBuilder();

		FlatCursor(Flat parent, XWriter xw) {
			m_parent = parent;
			m_xw = xw;
		}

		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_br == null) {
				m_br = m_parent.getSourceAsCharacterStream(m_encoding != null ? m_encoding : getNativeEncodingString());
			}

			// The first call only opens the root; each later call emits one record.
			if (m_bof) {
				m_xw.startElement(m_root);
				m_bof = false;
				return true;
			}

			String line;
			do { // skip the empty lines
				line = m_br.readLine();
				if (line == null) {
					m_xw.leave(0);
					m_eof = true;
					return false;
				}
			} while (line.length() == 0);

			m_xw.startElement(m_record);
			if (m_separator < 0) {
				fixed(line);
			} else {
				delimited(line);
			}
			m_xw.endElement();
			return true;
		}

		private void fixed(String line) throws Exception {
			int len = line.length();
			int pos = 0;
			for (int i = 0; i < m_fields.length; i++) {
				int end = line.offsetByCodePoints(pos, Math.min(m_widths[i], line.codePointCount(pos, len)));
				field(i, pos < end ? line.substring(pos, end).trim() : "");
				pos = end;
			}
		}

		private void delimited(String line) throws Exception {
			int len = line.length();
			// pos passes len once the last value has been taken
			int pos = 0;
			for (int i = 0; i < m_fields.length; i++) {
				m_value.setLength(0);
				if (pos <= len) {
					if (m_quote >= 0 && pos < len && line.charAt(pos) == m_quote) {
						pos++;
						while (pos < len) {
							char c = line.charAt(pos++);
							if (c == m_quote) {
								// A doubled quote stands for one; a single one closes the value.
								if (pos < len && line.charAt(pos) == m_quote) {
									pos++;
								} else {
									break;
								}
							}
							m_value.append(c);
						}
					}
					int sep = line.indexOf(m_separator, pos);
					if (sep < 0) {
						sep = len;
					}
					m_value.append(line, pos, sep);
					pos = sep + 1;
				}
				field(i, m_value.toString());
			}
		}

		private void field(int i, String value) throws Exception {
			m_xw.startElement(m_fields[i]);
			if (value.length() > 0) {
				m_xw.characters(value);
			}
			m_xw.endElement();
		}

	} // end of class FlatCursor

} // end of class Flat
