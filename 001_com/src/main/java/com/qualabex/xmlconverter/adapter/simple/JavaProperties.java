package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.XWriterInterner;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 *	Java Properties Adapter
 * <p>
 * Each entry of a java properties file (file suffix .properties) becomes a property element
 * whose name attribute is the key and whose text is the value:
 * <pre>&lt;properties&gt;
 * &lt;property name="key key2:key3 key4"&gt;value&lt;/property&gt;
 * ...
 *&lt;/properties&gt;</pre> 
 *
 */
public class JavaProperties extends AdapterBase {
	
	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "JavaProps";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Java .properties File";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "properties";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "ISO-8859-1";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#canToXsd()
	 */
	public boolean canToXsd() {
		return true;
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#requiresSourceForSchema()
	 */
	public boolean requiresSourceForSchema() {
		return false;
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_cursor = new JavaPropsCursor(this, writer);
		m_xsd = null;
	}
	
	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		if (m_cursor == null) {
			return nextXsd();
		}
		return m_cursor.next();
	}
	
	private JavaPropsCursor m_cursor;

	/** 
	 *	Cursor used to read a property file
	 */
	private class JavaPropsCursor {
		private static final String WHITESPACE = " \t\n\r\f";
		
		private JavaProperties m_parent;
		private BufferedReader m_br;
		private XWriter m_xw;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private java.lang.String m_name_properties;
		private java.lang.String m_name_property;
		private java.lang.String m_name_name;

		JavaPropsCursor(JavaProperties parent, XWriter xw) {
			m_parent = parent;
			m_xw = xw;
			m_name_properties = m_parent.getNameTable().internString("properties");
			m_name_property = m_parent.getNameTable().internString("property");
			m_name_name = m_parent.getNameTable().internString("name");
		}
		
		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_br == null) {
				m_br = m_parent.getSourceAsCharacterStream();
			}
			
			// The first call only opens properties; each later call emits one comment or one
			// property.
			if (m_bof) {
				m_xw.startElement(m_name_properties);
				m_bof = false;
				return true;
			}

			String line;
			int len;
			int keyStart;
			for(;;) { // filter the blank line
				line = m_br.readLine();
				if (line == null) {
					m_xw.leave(0);
					m_eof = true;
					return true;
				}
				
				if (line.length() == 0) {
					continue;
				}
				len = line.length();
				// Skip the leading whitespace of the line
				for (keyStart = 0; keyStart < len; keyStart++) {
					if (WHITESPACE.indexOf(line.charAt(keyStart)) == -1) {
						break;
					}
				}
				if (keyStart != len) {
					break;
				}
			}

			// Obtain the first character on the line
			char firstChar = line.charAt(keyStart);

			// If it is a # or a !, then this is a comment
			if ((firstChar == '#') || (firstChar == '!')) {
				// The marker and any whitespace before it are dropped.
				m_xw.comment(line.substring(keyStart + 1));
				return true;
			}

			// Otherwise this is a key/value pair
			for(;;) {
				// Continue to read lines while a line has a \ at the end
				boolean cont = false;
				// Counts trailing backslashes. An odd count means the line continues; an even
				// count is escaped backslashes, so "a\\" ends the entry while "a\\\" continues.
				for (int j = line.length() - 1; j >= 0 && line.charAt(j) == '\\'; j--) {
					cont = !cont;
				}
				if (!cont) {
					break;
				}
				
				// Read a line of text from the reader.  This line will be
				// treated as a continuation of the previous one
				String next = m_br.readLine();
				// Input ending inside a continuation drops the unpaired backslash and stops joining;
				// the following call closes properties.
				if(next == null) {
					line = line.substring(0, len - 1);
					len = line.length();
					break;
				}
				// Remove whitespace from the front of the line
				int i;
				for (i = 0; i < next.length() &&
					WHITESPACE.indexOf(next.charAt(i)) != -1; i++) {
				}
				next = next.substring(i, next.length());

				// Drops the one continuation backslash; the next line has already lost its leading
				// whitespace.
				line = line.substring(0, len - 1) + next;
				len = line.length();
			}
			
			// Now that the continuations are joined, the line can be parsed.
			// The key is everything up to a space or = or :
			int keyEnd = keyStart;
			for (; keyEnd < len; keyEnd++) {
				char c = line.charAt(keyEnd);
				// A backslash escapes the next character, so "\=", "\:" and "\ " stay in the key.
				// For example, "a\ b = c" yields key "a b" and value "c".
				if (c == '\\') {
					keyEnd++;
				} else if (c == ':' || c == '=' || WHITESPACE.indexOf(c) != -1) {
					break;
				}
			}
			// Skip spaces after the key
			int valueStart = keyEnd;
			while (valueStart < len && WHITESPACE.indexOf(line.charAt(valueStart)) != -1) {
				valueStart++;
			}

			// Skip over = and :, but only one of them
			if ((valueStart < len) && ((line.charAt(valueStart) == ':') || (line.charAt(valueStart) == '='))) {
				valueStart++;
			}

			// Skip over spaces after any = or :
			while ((valueStart < len) && (WHITESPACE.indexOf(line.charAt(valueStart)) != -1)) {
				valueStart++;
			}

			String key = line.substring(keyStart, keyEnd);
			// A key that runs to the end of the line has an empty value.
			String value = keyEnd < len ? line.substring(valueStart, len) : "";
			key = m_parent.decode(key);
			value = m_parent.decode(value);
			m_xw.startElement(m_name_property);
			m_xw.attribute(m_name_name, key);
			m_xw.characters(value);
			m_xw.endElement();
			return true;
		} // end of next()

	} // end of class JavaPropsCursor


	
	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new JavaPropsHandler(this);
	}


	/** 
	 *	Handler used to invoke transformations without writing whole documents
	 */
	private class JavaPropsHandler extends XHandlerBase {
		private JavaProperties m_parent;
		private Writer m_out;
		private String m_name = "";
		private StrBuilder m_value = null;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		
		
		public JavaPropsHandler(JavaProperties parent) {
			m_parent = parent;
		}
		

		/**
		 *	Handle start of input
		 */
		public void startDocument() throws IOException {
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			m_out = m_parent.getResultAsCharacterStream();
		}


		public void comment(char[] ch, int start, int length) throws IOException {
			m_out.write("#");
			m_out.write(new String(ch, start, length).replaceAll("\r\n|[\r\n]", m_parent.getEndOfLine() + "#"));
			m_out.write(m_parent.getEndOfLine());
		}


		/** 
		 *	Start an element
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			// Matched on qName, so only an element literally named property is collected; other
			// elements only change the depth.
			if (qName.equals("property") == false) {
				return;
			}
			m_name = atts.getValue("name");
			m_value = new StrBuilder();
		}

		
		/**
		 *	End an element. If it is a "property", the whole property should be output
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws IOException {
			// A property with a missing or empty name is not written.
			if (qName.equals("property") && m_name != null && m_name.length() > 0 && m_value != null) {
				m_out.write(m_parent.encode(m_name, true));
				m_out.write('=');
				m_out.write(m_parent.encode(m_value.toString(), false));
				m_out.write(m_parent.getEndOfLine());
				m_name = "";
				m_value = null;
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}
		
		
		/** 
		 *	Characters within an element
		 */
		public void characters(char[] ch, int start, int length) {
			// Text outside a property element is ignored.
			if (m_value == null) {
				return;
			}
			m_value.append(ch, start, length);
		}


		/** 
		 *	Finish element
		 */
		public void endDocument() throws IOException {
			if (m_eof) {
				return;
			}
			m_eof = true;
			try {
				m_out.flush();
			} 
			finally {
				// Runs even if the flush fails.
				m_parent.onInputFinished();
			}
		}
	}
	
	
	/**
	 * 	Unescape special characters
	 * @param s
	 * @return the unescaped string
	 * @throws ConverterException
	 */
	private String decode(String s) throws ConverterException {
		int len = s.length();
		StrBuilder sb = new StrBuilder(len);
		for (int x = 0; x < len;) {
			char c = s.charAt(x++);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = s.charAt(x++);
			switch (c) {
					case 'f':
						sb.append('\f');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'u':
						int value = 0;
						for (int i = 0; i < 4; i++) {
							c = s.charAt(x++);
							if (c >= '0' && c <= '9') {
								value = (value << 4) + c - '0';
							} else if (c >= 'A' && c <= 'F') {
								value = (value << 4) + (c - 'A') + 10;
							} else if (c >= 'a' && c <= 'f') {
								value = (value << 4) + (c - 'a') + 10;
							} else {
								throw new ConverterException(Translate.format("simple.ife!1")); 
							}
						}
						sb.append((char) value);
						break;
					default:
						sb.append(c);
						break;
					}
		}
		return sb.toString();
	}
	

	/** 
	 *	Escape special characters
	 * @param s String
	 * @param escapeSpace {Boolean}
	 * @return String
	 */
	private String encode(String s, boolean escapeSpace) {
		// escapeSpace is true for keys, where '=', ':' and every space must be escaped to keep the
		// key whole. In values only a leading space is escaped, so a reader does not skip it.
		int len = s.length();
		StrBuilder sb = new StrBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\':
					sb.append('\\');
					sb.append(c);
					break;
				case '=': // Fall through
				case ':':
					if (escapeSpace) {
						sb.append('\\');
					}
					sb.append(c);
					break;
				case ' ':
					if (i == 0 || escapeSpace) {
						sb.append('\\');
					}
					sb.append(' ');
					break;
				case '\t':
					sb.append('\\');
					sb.append('t');
					break;
				case '\n':
					sb.append('\\');
					sb.append('n');
					break;
				case '\r':
					sb.append('\\');
					sb.append('r');
					break;
				case '\f':
					sb.append('\\');
					sb.append('f');
					break;
				default:
					if ((c >= ' ') && (c <= '~')) {
						sb.append(c);
					} else {
						sb.append('\\');
						sb.append('u');

						sb.append("0123456789abcdef".charAt((c >> 12) & 0xF));
						sb.append("0123456789abcdef".charAt((c >> 8) & 0xF));
						sb.append("0123456789abcdef".charAt((c >> 4) & 0xF));
						sb.append("0123456789abcdef".charAt(c & 0xF));
					}
			}
		}
		return sb.toString();
	}

	
	/**
	 * 	Make a description of XML schema
	 */
	private XWriter m_xsd = null;
	
	
	/**
	 * Schema mode clears the cursor so next() routes to nextXsd; initToXml clears m_xsd, so only
	 * one mode is active.
	 */
	protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew) {
		m_xsd = new XWriterInterner(xw, this.getNameTable());
		m_cursor = null;
	}


	/**
	 * Writes the whole fixed schema in one call and clears m_xsd, so the following call returns
	 * false.
	 */
	private boolean nextXsd() throws Exception {
		if (m_xsd == null) {
			return false;
		}
		m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
		m_xsd.startElement("schema");	
		
		//<element name="properties">
		m_xsd.startElement("element");
		m_xsd.attribute("name", "properties");		  
		//  <complexType>
		m_xsd.startElement("complexType");
		//    <sequence>
		m_xsd.startElement("sequence");
		//      <element name="property" minOccurs="0" maxOccurs="unbounded">
		m_xsd.startElement("element");
		m_xsd.attribute("name", "property");
		m_xsd.attribute("minOccurs", "0");
		m_xsd.attribute("maxOccurs", "unbounded");
		//        <complexType>
		m_xsd.startElement("complexType");
		//          <simpleContent>
		m_xsd.startElement("simpleContent");
		//          <extension base="xs:string">
		m_xsd.startElement("extension");
		m_xsd.attribute("base", "xs:string");			            
		//            <attribute name="name" use="required" type="xs:string">
		m_xsd.startElement("attribute");
		m_xsd.attribute("name", "name");
		m_xsd.attribute("use", "required");
		m_xsd.attribute("type", "xs:string");		
		m_xsd.endElement();	 // </attribute>
		m_xsd.endElement(); // </extension>
		m_xsd.endElement(); // </simpleContent>
		m_xsd.endElement(); // </complexType>
		m_xsd.endElement(); // </property>  
		m_xsd.endElement(); //    </sequence>
		m_xsd.endElement(); //  </complexType>
		m_xsd.endElement(); // </element>
		m_xsd.endElement(); // </schema>
		m_xsd.endStream();
		m_xsd = null;
		return true;
	}

} // end of class JavaProperties
