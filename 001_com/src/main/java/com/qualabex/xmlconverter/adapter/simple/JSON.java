/*
 * Converts between JSON and XML in both directions. For reading, initToXml creates a cursor, and
 * next() parses the whole source in one call into an org.json object or array, then walks it
 * recursively to emit XML elements. Optional parameters wrap the output in a root element, turn
 * prefixed keys into attributes, and record keys that had to be altered to become valid XML names
 * in a rename attribute. For writing, the handler rebuilds the incoming SAX events as an XML
 * string in a buffer. When the outermost element closes, that string is converted by
 * XML.toJSONObject and written out indented.
 */
package com.qualabex.xmlconverter.adapter.simple;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.org.json.JSONArray;
import com.qualabex.xmlconverter.org.json.JSONObject;
import com.qualabex.xmlconverter.org.json.JSONTokener;
import com.qualabex.xmlconverter.org.json.XML;
import com.qualabex.xmlconverter.platform.XMLChar;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

/** 
 *	JSON Adapter
 *
 */
public class JSON extends AdapterBase {
	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "JSON";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */	
	public String getDescription() {
		return "JavaScript Object Notation";
	}
	
	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "json";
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
		// next() delegates to the cursor made here, so initToXml must run before the first next()
		// call.
		m_cursor = new JSONCursor(this, writer);		
	}
	
	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private JSONCursor m_cursor;

    /**
     *	Cursor used to read a JSON file
     */
	private class JSONCursor {
		/**
		 * m_bof makes the root start tag get written once; m_eof makes every call after the first
		 * return false.
		 */
		private boolean m_bof;
		private boolean m_eof;
		private XWriter m_xw;
		private java.lang.String m_name_xsinil;
		private java.lang.String m_name_array;
		private java.lang.String m_name_xmlid;
		private JSON m_parent;
		private java.lang.String m_root;
		private java.lang.String m_attr;
		/**
		 * Name of the attribute that stores a key's original text when fixTagName had to change
		 * it.
		 */
		private java.lang.String m_rename;

		public JSONCursor(JSON parent, XWriter xw) {
			m_parent = parent;
			m_xw = xw;
			m_bof = true;
			m_eof = false;
			m_root = m_parent.getAdapterParam("root");
			m_attr = m_parent.getAdapterParam("attr");
			m_rename = m_parent.getAdapterParam("name");
			m_name_xsinil = m_parent.getNameTable().internString("xsi:nil");
			m_name_array = m_parent.getNameTable().internString("array");
			m_name_xmlid = m_parent.getNameTable().internString("xml:id");
			// With no name parameter the rename attribute is _name_; xml:id reuses the interned
			// name that m_name_xmlid already holds.
			if (m_rename == null || m_rename.isEmpty()) {
				m_rename = m_parent.getNameTable().internString("_name_");
			} else if ("xml:id".equals(m_rename)) {
				m_rename = m_name_xmlid;
			} else {
				m_rename = m_parent.getNameTable().internString(m_rename);
			}
		}

		/**
		 * The first call does all the work: it opens the root, parses and writes the entire
		 * source, closes the root and returns true.
		 */
		public boolean next() throws Exception {
			int ch;
			if (m_bof) {
				if (m_root != null) {
					m_xw.startElement(m_root);
				}
				m_bof = false;
			}
			if (m_eof) {
				return false;
			}
			// Set before parsing, so a later call returns false even if parsing throws.
			m_eof = true;

			boolean xsinil = false;
			BufferedReader reader = m_parent.getSourceAsCharacterStream();
							
			java.lang.Object json;
			// A byte order mark reaches the reader as a single character; when the first character
			// is anything else, reset puts it back to be parsed.
			reader.mark(1);
			ch= reader.read();
			// Skip a leading byte order mark
			if (ch != 0xFFFE && ch != 0xFEFF) {
				reader.reset();
			}
			
			// The first non-whitespace character decides: '[' selects JSONArray, and anything
			// else is parsed as JSONObject.
			reader.mark(1);
			ch = reader.read();
			// Marking before each read lets reset return to the first non-whitespace character,
			// which the tokener then reads. At end of stream read gives -1, which is not
			// whitespace, so the loop stops and the source is parsed as an object.
			while (Character.isWhitespace(ch)) {
				reader.mark(1);
				ch = reader.read();
			}
			boolean isArray = ch == '['; 
			reader.reset();
			reader.mark(0);
			if (isArray) {
				json = new JSONArray(new JSONTokener(reader));
			} else {
				json = new JSONObject(new JSONTokener(reader));
			}
			// A null tag means the top-level object gets no element of its own; its keys become
			// children of the root, or top-level elements when no root is set.
			toString(m_xw, json, null, xsinil);

			// m_eof is always true at this point, so this reduces to whether a root was opened.
			if (m_eof && m_root != null) {
				m_xw.endElement();
			}
			return true;
		}

	    /** 
	     * Write a JSON value as XML elements
	     * @param xw XML writer
	     * @param o The JSON value
	     * @param tagName The tag name of the object
	     * @param xsinil Mark null values by xsi:nil="true"
	     */
		private void toString(XWriter xw, Object o, String tagName, boolean xsinil)
		        throws Exception {
	    	// The unaltered key is kept so it can be written to the rename attribute when
	    	// fixTagName changes it.
	    	String before = tagName;
			tagName = fixTagName(tagName);
			if (o instanceof JSONObject) {
	            if (tagName != null) {
	               	xw.startElement(tagName);
	               	if (xsinil && xw.size() == 1) {
	               		xw.attribute(m_parent.getNameTable().internString("xmlns:xsi"),"http://www.w3.org/2001/XMLSchema-instance");	               		
	               	}	                
	            }
	            // For example, the key "first name" becomes <first_name _name_="first name">.
	            if (tagName != null && !tagName.equals(before)) {
	            	xw.attribute(m_rename, before);
	            }
	            
	            JSONObject jo = (JSONObject)o;	

				// Attributes are written before any child is started, while the element is still
				// open for attributes. With prefix "@", key "@id" becomes attribute id; keys with
				// null values are skipped. At the top level these attributes land on the root
				// element.
				if (m_attr != null) {
				    for (Iterator<?> keys = jo.keys(); keys.hasNext();) {
				    	String k = keys.next().toString();
				    	Object v = jo.get(k);
				    	if (k.startsWith(m_attr) && v != null) {
				    		k = k.substring(m_attr.length());
				    		xw.attribute(m_parent.getNameTable().internString(k), v.toString());
				    	}
				    }
				}
            	
            	Iterator<?> keys = jo.keys();
            	while (keys.hasNext()) {
            		String k = keys.next().toString();
            		Object v = jo.get(k);
            		if (m_attr != null && k.startsWith(m_attr)) {
            			continue;
            		}
            		// A key named content becomes the element's text; array items are joined by
            		// newlines, so ["a","b"] gives "a\nb".
            		if (k.equals("content")) {
            			if (v instanceof JSONArray) {
            				JSONArray ja = (JSONArray) v;
            				int len = ja.length();
            				for (int i = 0; i < len; i++) {
            					if (i > 0) {
            						xw.characters("\n");
            					}
            					xw.characters(ja.get(i).toString());
            				}
    	                } else {
    	                	xw.characters(v.toString());
    	                }
            			continue;
            		}
                    // An array repeats the key's element once per item, so "x":[1,2] gives
                    // <x>1</x><x>2</x>.
                    if (v instanceof JSONArray) {
                        JSONArray ja = (JSONArray) v;
                        int len = ja.length();
                        for (int i = 0; i < len; i++) {
  							toString(xw, ja.get(i), k, xsinil);
                        }
                    } else {
    					toString(xw, v, k, xsinil);
                    }
                }
            	if (tagName != null) {
	            	xw.endElement();
	            }
			} else if (o instanceof JSONArray) {
				JSONArray ja = (JSONArray) o;
	            int len = ja.length();
	            for (int i = 0; i < len; i += 1) {
					// Items of an untagged array are each wrapped in an array element. Nested
					// arrays inside a keyed array reuse the key, so they are flattened into
					// repeated elements.
					toString(xw, ja.opt(i), tagName == null ? m_name_array : tagName, xsinil);
	            }
            } else if (tagName == null) {
            	if (o == null) {
    				xw.characters("\"null\"");
            	} else {    				
    				xw.characters('"' + o.toString().replaceAll("\"", "\\\"") + '"');
            	}
			} else {
    			xw.startElement(tagName);
    			if (!tagName.equals(before)) {
    				xw.attribute(m_rename, before);
    			}
    			// Writes xsi:nil only when xsinil was requested; the text is still the value's
    			// string form.
    			if (xsinil && (o == null || o == JSONObject.NULL)) {
    				xw.attribute(m_name_xsinil, "true");
    			}
				if (o == null) {
    				xw.characters("null");
				} else {
					xw.characters(o.toString());
				}
	            xw.endElement();
			}
	    }

	    /**
	     * Turns any key into an XML name. Name characters are kept, each run of other characters
	     * becomes one underscore, and a leading name character that cannot start a name gets an
	     * underscore in front. A trailing underscore is dropped, and an empty result becomes "_".
	     * For example, "1st key!" gives "_1st_key".
	     */
	    private java.lang.String fixTagName(java.lang.String name) {
	        if (name == null) {
	            return null;
	        }
	        if (name.length() == 0) {
	            return m_parent.getNameTable().internString("_");
	        }
	        int src = 0;
	        int dst = 0;
	        // One extra slot is needed because the prefix underscore can only be added while dst
	        // is 0, so at most once.
	        char[] cbuf = new char[name.length() + 1];
	        if (XMLChar.isNameStart(name.charAt(src))) {
	        	cbuf[dst++] = name.charAt(src++);
	        }
	        while (src < name.length()) {
	        	char c = name.charAt(src);
	            if (dst == 0 && XMLChar.isName(c) && !XMLChar.isNameStart(c)) {
	            	cbuf[dst++] = '_';
	            }
	        	if (XMLChar.isName(c)) {
	        		cbuf[dst++] = c;
	        	} else {
	        		// Invalid characters before anything has been kept are dropped, so "$a"
	        		// becomes "a".
	        		if (dst > 0 && cbuf[dst - 1] != '_') {
	        			cbuf[dst++] = '_';
	        		}
	        	}	        		
	        	src++;
	        }
	        if (dst > 1 && cbuf[dst - 1] == '_') {
	        	dst--;
	        }
	        if (dst == 0) {
	            return m_parent.getNameTable().internString("_");	        	
	        }
	        return m_parent.getNameTable().internString(cbuf, 0, dst);
	    }

	} // class JSONCursor


	
	/** 
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new JSONHandler();
	}
	
	
	/**
	 *	Handler used to invoke transformations without writing whole documents
	 */
	private class JSONHandler extends XHandlerBase {
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/**
		 * These initializers call the outer adapter's parameters when the handler is constructed.
		 */
		private String m_root = getAdapterParam("root");
		private String m_attr = getAdapterParam("attr");
		private String m_rename;
		
		private StrBuilder m_sb;
		/**
		 * Holds the written element names, innermost first, so each end tag repeats the renamed
		 * start tag.
		 */
		private Deque<String> m_stack;
	
		JSONHandler() {
			m_rename = getAdapterParam("name");
			if (m_rename == null || m_rename.isEmpty()) {
				m_rename = "_name_";
			}
			// Without a name table the rename name stays un-interned, and startElement still
			// compares it with equals.
			if (getNameTable() != null) {
				m_rename = getNameTable().internString(m_rename);
			}
		}
		
	
		@Override
		public void startDocument() {
			// Guards against running twice, because startElement calls this for each element that
			// opens at depth 0.
			if (m_bof == false) {
				return;
			}
			m_bof = false;
			m_sb = new StrBuilder(16000);
			m_stack = new LinkedList<String>();
		}
	
	
		@Override
		public void endDocument() throws Exception {
			if (m_eof) {
				return;
			}
			m_eof = true;
			String xml = m_sb.toString();
			m_sb = null;
			
			// Indent defaults to 4, and any value outside 0 to 8 is reset to 4; for example,
			// indent=12 gives 4.
			int indent = 4;
			if (getAdapterParam("indent") != null) {
				indent = Numbers.toInteger(getAdapterParam("indent"));
			}
			if (indent < 0 || indent > 8) {
				indent = 4;
			}
			
			String makeArray = getAdapterParam("array");
			String makeString = getAdapterParam("string");
			String arraytoobj = getAdapterParam("arraytoobj");
			// Only "true", in any case, enables this; a missing parameter gives false.
			boolean arraytoobjects = Boolean.parseBoolean(arraytoobj);
			try {
				Writer w = getResultAsCharacterStream();
				JSONObject jso = XML.toJSONObject(xml, makeArray, makeString, arraytoobjects);
				jso.write(w, indent);
				w.flush();
			} 
			finally {
				// Runs in finally so the adapter is told input ended even if conversion or writing
				// fails.
				onInputFinished();
			}
		}
	
	
		/**
		 *	Start an element. Here its name must be rewritted
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws Exception {
			// The document starts lazily on the first element rather than waiting for a separate
			// startDocument event.
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			// The element named by the root parameter is skipped, as the cursor adds it, so it
			// never becomes a JSON key; endElement skips its end tag the same way. With the attr
			// parameter its attributes, which the cursor made from the top-level keys, are written
			// as elements named by the prefixed key so they return to the top level.
			if (m_depth == 1 && localName.equals(m_root)) { // ignore the root
				for (int attrIndex = 0; m_attr != null && attrIndex < atts.getLength(); attrIndex ++) {
					String name = atts.getQName(attrIndex);
					if (name == null || name.length() == 0) {
						name = atts.getLocalName(attrIndex);
					}
					// Skips xmlns and xmlns:* declarations, but not names such as xmlnsx, and also
					// skips the rename attribute.
					if ((name.startsWith("xmlns") && (name.length() == 5 || name.charAt(5) == ':')) || name.equals(m_rename)) {
						continue;
					}
					m_sb.append('<').append(m_attr).append(name).append('>');
					characters(atts.getValue(attrIndex).toCharArray(), 0, atts.getValue(attrIndex).length());
					m_sb.append("</").append(m_attr).append(name).append('>');
				}
				return;
			}
			super.startElement(uri, localName, qName, atts);
			String name = qName;
			if (name == null || name.length() == 0) {
				name = localName;
			}
			// The rename attribute reverses the cursor's fixTagName, so <first_name _name_="first
			// name"> becomes the key "first name" again.
			String jName = atts.getValue(m_rename);
			// When the xml:id lookup by qualified name fails, the value is looked up by the XML
			// namespace URI and local name.
			if (jName == null && m_rename.equals("xml:id")) {
				jName = atts.getValue("http://www.w3.org/XML/1998/namespace", "id");
			}
			if (jName != null) {
				name = jName;
			}
			m_stack.addFirst(name);
			m_sb.append('<');
			m_sb.append(name);
			for (int attrIndex = 0; attrIndex < atts.getLength(); attrIndex ++) {
				name = atts.getQName(attrIndex);
				if (name == null || name.length() == 0) {
					name = atts.getLocalName(attrIndex);
				}
				if ((name.startsWith("xmlns") && (name.length() == 5 || name.charAt(5) == ':')) || name.equals(m_rename)) {
					continue;
				}
				// Attributes pass through attribute(), which adds the attr prefix so they turn
				// back into prefixed JSON keys.
				attribute(name, atts.getValue(attrIndex));
			}
			m_sb.append('>');
		}

	
		@Override
		public void endElement(String uri, String localName, String qName) throws Exception {
			// The end tag is skipped only for the root element at depth 1, which startElement
			// never pushed onto the stack.
			if (m_depth != 1 || localName.equals(m_root) == false) {
				m_sb.append('<');
				m_sb.append('/');
				m_sb.append(m_stack.removeFirst());
				m_sb.append('>');
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}
	
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// Text outside any element is dropped. & and < are escaped so the buffer stays
			// well-formed for XML.toJSONObject.
			if (m_depth < 1) {
				return;
			}
			char c;
			while (length-- > 0) {
				c = ch[start++];
				switch (c) { 
					case '&':
						m_sb.append("&amp;");
						break;
					case '<':
						m_sb.append("&lt;");
						break;
					default:
						m_sb.append(c);
						break;
				}
			}
		}
		
		
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			// Whitespace is kept as ordinary text.
			characters(ch, start, length);
		}
		
		
		/**
		 * Also escapes double quotes, because the value sits inside a double-quoted attribute.
		 */
		private void attribute(String name, String value) {
			m_sb.append(' ');
			if (m_attr != null) {
				m_sb.append(m_attr);
			}
			m_sb.append(name);
			m_sb.append('=');
			m_sb.append('"');
			char c;
			for (int i = 0; i < value.length(); ++i) {
				c = value.charAt(i);
				switch (c) { 
					case '&':
						m_sb.append("&amp;");
						break;
					case '<':
						m_sb.append("&lt;");
						break;
					case '"':
						m_sb.append("&quot;");
						break;
					default:
						m_sb.append(c);
						break;
				}
			}
			m_sb.append('"');
		}
		
	} // class JSONHandler
	
} // class JSON
