package com.qualabex.xmlconverter.adapter.sef;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.SefHelpers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 *	SEF Adapter
 * <p>
 * Reads and writes SEF files, the Standard Exchange Format of EDI implementation guides. A SEF
 * file is made of sections, each started by a line ".NAME", ".NAME args" or ".NAME,SET"; the
 * lines up to the next section belong to it. Every section becomes an element:</p>
 * <pre>&lt;SEF version="1.61"&gt;               .VER 1.61
 * &lt;INI&gt;&lt;line&gt;...&lt;/line&gt;&lt;/INI&gt;          .INI
 * &lt;PRIVATE vendor="v"&gt;&lt;line&gt;.URL ...&lt;/line&gt;&lt;/PRIVATE&gt;   .PRIVATE v ... .PUBLIC
 * &lt;STD args=",LS,RE"/&gt;              .STD ,LS,RE
 * &lt;SETS&gt;&lt;set id="850"&gt;...&lt;/set&gt;&lt;/SETS&gt;   850=^[ST,M]{N1:200[N1,M]}
 * &lt;SEGS&gt;&lt;segment id="N1"&gt;...&lt;/segment&gt;&lt;/SEGS&gt;   N1=[98,M][93,C]+R0203,~~+
 * &lt;COMS&gt;&lt;composite id="C001"&gt;...&lt;/composite&gt;&lt;/COMS&gt;
 * &lt;ELMS&gt;&lt;element id="98" type="ID" min="2" max="3"/&gt;&lt;/ELMS&gt;
 * &lt;CODES&gt;&lt;codes id="98"&gt;&lt;code&gt;BT&lt;/code&gt;...&lt;/codes&gt;&lt;/CODES&gt;   98=BT,ST
 * &lt;VALREFS&gt;&lt;valref id="..."&gt;...&lt;/valref&gt;&lt;/VALREFS&gt;
 * &lt;MAPS&gt;&lt;map id="N102"&gt;N101&lt;/map&gt;&lt;/MAPS&gt;
 * &lt;TEXT set="ELMS"&gt;&lt;text key="98" type="0"&gt;Entity Identifier Code&lt;/text&gt;&lt;/TEXT&gt;
 * &lt;section name="SEMREFS"&gt;&lt;line&gt;...&lt;/line&gt;&lt;/section&gt;</pre>
 * <p>
 * The items of .SETS, .SEGS and .COMS entries become &lt;ref&gt; ("[usage id,req,max]"),
 * &lt;group&gt; ("{|req|$id"name":max ...}", a loop or a repeated item) and &lt;table&gt; ("^")
 * elements, followed by &lt;rule&gt; ("+rule") and &lt;mask&gt; (",mask") elements. Codes and
 * texts are written with their "\\uXXXX" escapes resolved. Lines that fit none of these forms,
 * the lines of the other sections and of private sections are kept as &lt;line&gt; elements.
 * Writing SEF from XML takes the same elements back.</p>
 */
public class SEF extends AdapterBase {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "SEF";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Standard Exchange Format";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "sef";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getNativeEncodingString()
	 */
	public String getNativeEncodingString() {
		return "windows-1252";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#initToXml(XWriter)
	 */
	protected void initToXml(XWriter writer) {
		m_cursor = new SEFCursor(this, writer);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#next
	 */
	public boolean next() throws Exception {
		return m_cursor.next();
	}

	private SEFCursor m_cursor;

	/**
	 * The sections whose lines are read as entries; the lines of other sections stay whole.
	 */
	private static final String KEYED_SECTIONS = "SETS,SEGS,COMS,ELMS,CODES,VALREFS,MAPS,TEXT";

	/**
	 * The sections that keep their own element name; any other becomes &lt;section name="..."&gt;.
	 */
	private static final String NAMED_SECTIONS = "INI,STD," + KEYED_SECTIONS;

	/** 
	 *	Cursor used to read a SEF file, one line per call
	 */
	private class SEFCursor {
		private SEF m_parent;
		private BufferedReader m_br;
		private XWriter m_xw;
		private boolean m_bof = true;
		private boolean m_eof = false;
		private int m_line = 0;
		/** The name of the open section, or null before the first one. */
		private String m_section;
		/** True inside .PRIVATE, up to .PUBLIC. */
		private boolean m_private;

		SEFCursor(SEF parent, XWriter xw) {
			m_parent = parent;
			m_xw = xw;
		}

		public boolean next() throws Exception {
			if (m_eof) {
				return false;
			}
			if (m_br == null) {
				m_br = m_parent.getSourceAsCharacterStream();
			}
			String line = readLine();

			// The first call opens the root, which takes the version of a leading .VER line.
			if (m_bof) {
				m_bof = false;
				m_xw.startElement(name("SEF"));
				if (line != null && (line.startsWith(".VER ") || line.equals(".VER"))) {
					m_xw.attribute(name("version"), line.substring(4).trim());
					return true;
				}
			}
			if (line == null) {
				m_xw.leave(0);
				m_eof = true;
				return true;
			}

			if (m_private) {
				if (line.equals(".PUBLIC") || line.startsWith(".PUBLIC ")) {
					m_xw.endElement();
					m_private = false;
					m_section = null;
				} else {
					element("line", line);
				}
				return true;
			}
			if (line.charAt(0) == '.') {
				startSection(line);
				return true;
			}

			try {
				if (m_section == null || !Str.in(KEYED_SECTIONS, m_section, ',') || !entry(line)) {
					element("line", line);
				}
			} catch (SEFParserException e) {
				throw new SEFParserException(Translate.format("sef.line",
						m_parent.getSource().getUserSourceName(), Integer.toString(m_line),
						e.getMessage()), e);
			}
			return true;
		}

		/**
		 * Returns the next line that is not empty, without a leading byte order mark; null at the
		 * end.
		 */
		private String readLine() throws IOException {
			String line;
			do {
				line = m_br.readLine();
				if (line == null) {
					return null;
				}
				m_line++;
				if (m_line == 1 && line.length() > 0 && line.charAt(0) == '\uFEFF') {
					line = line.substring(1);
				}
			} while (line.trim().length() == 0);
			return line;
		}

		/**
		 * Closes the open section and opens the one of the header line ".NAME[,SET][ args]".
		 */
		private void startSection(String line) throws Exception {
			if (m_section != null) {
				m_xw.endElement();
				m_section = null;
			}
			int space = line.indexOf(' ');
			String head = space < 0 ? line.substring(1) : line.substring(1, space);
			String args = space < 0 ? null : line.substring(space + 1).trim();
			int comma = head.indexOf(',');
			String set = comma < 0 ? null : head.substring(comma + 1);
			String section = comma < 0 ? head : head.substring(0, comma);
			if (section.equals("PUBLIC")) {
				return;
			}
			if (section.equals("PRIVATE")) {
				m_xw.startElement(name("PRIVATE"));
				if (!Is.isEmpty(args)) {
					m_xw.attribute(name("vendor"), args);
				}
				m_private = true;
				m_section = section;
				return;
			}
			if (section.length() > 0 && Str.in(NAMED_SECTIONS, section, ',')) {
				m_xw.startElement(name(section));
			} else {
				m_xw.startElement(name("section"));
				m_xw.attribute(name("name"), section);
			}
			if (set != null) {
				m_xw.attribute(name("set"), set);
			}
			if (!Is.isEmpty(args)) {
				m_xw.attribute(name("args"), args);
			}
			m_section = section;
		}

		/**
		 * Writes a line of a keyed section as its entry.
		 * @return false if the line is not an entry, so that it is kept whole
		 */
		private boolean entry(String line) throws Exception {
			if (m_section.equals("TEXT")) {
				String[] parts = Str.split(line, ',', 3);
				if (parts.length < 3) {
					return false;
				}
				m_xw.startElement(name("text"));
				m_xw.attribute(name("key"), parts[0]);
				m_xw.attribute(name("type"), parts[1]);
				m_xw.characters(unescape(parts[2]));
				m_xw.endElement();
				return true;
			}
			int eq = line.indexOf('=');
			if (eq <= 0) {
				return false;
			}
			String id = line.substring(0, eq);
			String value = line.substring(eq + 1);
			if (m_section.equals("ELMS")) {
				String[] fields = Str.split(value, ',', 3);
				m_xw.startElement(name("element"));
				m_xw.attribute(name("id"), id);
				attribute("type", fields[0]);
				attribute("min", fields.length > 1 ? fields[1] : null);
				attribute("max", fields.length > 2 ? fields[2] : null);
				m_xw.endElement();
			} else if (m_section.equals("CODES")) {
				m_xw.startElement(name("codes"));
				m_xw.attribute(name("id"), id);
				// "%[A,B]" lists codes that come in addition to those of the standard
				if (value.startsWith("%[") && value.endsWith("]")) {
					m_xw.attribute(name("add"), "yes");
					value = value.substring(2, value.length() - 1);
				}
				if (value.length() > 0) {
					for (String code : Str.split(value, ',')) {
						element("code", unescape(code));
					}
				}
				m_xw.endElement();
			} else if (m_section.equals("MAPS")) {
				m_xw.startElement(name("map"));
				m_xw.attribute(name("id"), id);
				m_xw.characters(value);
				m_xw.endElement();
			} else if (m_section.equals("VALREFS")) {
				m_xw.startElement(name("valref"));
				m_xw.attribute(name("id"), id);
				m_xw.characters(value);
				m_xw.endElement();
			} else {
				Entry entry = parseEntry(value);
				m_xw.startElement(name(m_section.equals("SETS") ? "set"
						: m_section.equals("SEGS") ? "segment" : "composite"));
				m_xw.attribute(name("id"), id);
				items(entry.items);
				for (String rule : entry.rules) {
					element("rule", rule);
				}
				for (String mask : entry.masks) {
					element("mask", mask);
				}
				m_xw.endElement();
			}
			return true;
		}

		private void items(List<Item> items) throws Exception {
			for (Item item : items) {
				m_xw.startElement(name(item.kind == '[' ? "ref" : item.kind == '{' ? "group" : "table"));
				attribute("usage", item.usage);
				attribute("req", item.req);
				attribute("type", item.type);
				if (item.id != null) {
					m_xw.attribute(name("id"), item.id);
				}
				attribute("name", item.name);
				attribute("max", item.max);
				items(item.items);
				m_xw.endElement();
			}
		}

		/**
		 * Writes an attribute that is not empty.
		 */
		private void attribute(String attribute, String value) throws Exception {
			if (!Is.isEmpty(value)) {
				m_xw.attribute(name(attribute), value);
			}
		}

		private void element(String element, String text) throws Exception {
			m_xw.startElement(name(element));
			m_xw.characters(text);
			m_xw.endElement();
		}

		private String name(String name) {
			return m_parent.getNameTable().internString(name);
		}

	} // end of class SEFCursor



	/**
	 *	XHandler
	 */
	protected XHandler getXHandlerImpl() {
		return new SEFHandler(this);
	}


	/** 
	 *	Handler that writes the SEF lines of the elements read by SEFCursor
	 */
	private class SEFHandler extends XHandlerBase {
		private SEF m_parent;
		private Writer m_out;
		private int m_depth = 0;
		private boolean m_bof = true;
		private boolean m_eof = false;
		/** The line of the open entry, or null. */
		private StrBuilder m_entry;
		/** The text of the open element, or null if its text is not wanted. */
		private StrBuilder m_text;
		/** True until the first code of the open codes element. */
		private boolean m_firstCode;
		/** What closes the list of the open codes element. */
		private String m_codesClose;

		public SEFHandler(SEF parent) {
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

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws IOException {
			if (m_depth == 0) {
				startDocument();
			}
			m_depth++;
			String name = localName == null || localName.length() == 0 ? qName : localName;
			if (m_depth == 1) {
				String version = atts.getValue("version");
				if (version != null) {
					writeLine(".VER " + version);
				}
			} else if (m_depth == 2 && !name.equals("line")) {
				startSection(name, atts);
			} else if (m_depth <= 3) {
				// a line before the first section stands directly in the root
				startEntry(name, atts);
			} else if (m_entry != null) {
				startItem(name, atts);
			}
		}

		/**
		 * Writes the header line of a section element.
		 */
		private void startSection(String name, Attributes atts) throws IOException {
			StrBuilder header = new StrBuilder(".");
			if (name.equals("PRIVATE")) {
				header.append(name);
				String vendor = atts.getValue("vendor");
				if (!Is.isEmpty(vendor)) {
					header.append(' ').append(vendor);
				}
				writeLine(header.toString());
				return;
			}
			header.append(name.equals("section") ? atts.getValue("name") : name);
			String set = atts.getValue("set");
			if (set != null) {
				header.append(',').append(set);
			}
			String args = atts.getValue("args");
			if (!Is.isEmpty(args)) {
				header.append(' ').append(args);
			}
			writeLine(header.toString());
		}

		private void startEntry(String name, Attributes atts) throws IOException {
			String id = atts.getValue("id");
			if (name.equals("line")) {
				m_text = new StrBuilder();
			} else if (name.equals("set") || name.equals("segment") || name.equals("composite")) {
				m_entry = new StrBuilder(id).append('=');
			} else if (name.equals("element")) {
				StrBuilder sb = new StrBuilder(id).append('=');
				String type = atts.getValue("type");
				String min = atts.getValue("min");
				String max = atts.getValue("max");
				sb.append(type == null ? "" : type);
				if (min != null || max != null) {
					sb.append(',').append(min == null ? "" : min);
				}
				if (max != null) {
					sb.append(',').append(max);
				}
				writeLine(sb.toString());
			} else if (name.equals("codes")) {
				m_entry = new StrBuilder(id).append('=');
				boolean add = "yes".equals(atts.getValue("add"));
				if (add) {
					m_entry.append("%[");
				}
				m_codesClose = add ? "]" : "";
				m_firstCode = true;
			} else if (name.equals("map") || name.equals("valref")) {
				m_entry = new StrBuilder(id).append('=');
				m_text = new StrBuilder();
			} else if (name.equals("text")) {
				m_entry = new StrBuilder(atts.getValue("key")).append(',');
				String type = atts.getValue("type");
				m_entry.append(type == null ? "0" : type).append(',');
				m_text = new StrBuilder();
			}
		}

		/**
		 * Adds the start of an element inside an entry to its line.
		 */
		private void startItem(String name, Attributes atts) {
			if (name.equals("ref")) {
				m_entry.append('[');
				append(atts.getValue("usage"));
				append(atts.getValue("id"));
				String req = atts.getValue("req");
				String max = atts.getValue("max");
				if (req != null || max != null) {
					m_entry.append(',');
					append(req);
				}
				if (max != null) {
					m_entry.append(',').append(max);
				}
				m_entry.append(']');
			} else if (name.equals("group")) {
				m_entry.append('{');
				String usage = atts.getValue("usage");
				String req = atts.getValue("req");
				if (usage != null || req != null) {
					m_entry.append('|');
					append(usage);
					append(req);
					m_entry.append('|');
				}
				String type = atts.getValue("type");
				String id = atts.getValue("id");
				String groupName = atts.getValue("name");
				String max = atts.getValue("max");
				append(type);
				append(id);
				if (groupName != null) {
					m_entry.append('"').append(groupName).append('"');
				}
				if (max != null) {
					// a bare count stands for a repeated item
					if (usage != null || req != null || type != null || id != null || groupName != null) {
						m_entry.append(':');
					}
					m_entry.append(max);
				}
			} else if (name.equals("table")) {
				m_entry.append('^');
			} else if (name.equals("rule") || name.equals("mask") || name.equals("code")) {
				m_text = new StrBuilder();
			}
		}

		private void append(String s) {
			if (s != null) {
				m_entry.append(s);
			}
		}

		/** 
		 *	Characters within an element
		 */
		public void characters(char[] ch, int start, int length) {
			if (m_text != null) {
				m_text.append(ch, start, length);
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws IOException {
			String name = localName == null || localName.length() == 0 ? qName : localName;
			if (m_depth == 2 && name.equals("PRIVATE")) {
				writeLine(".PUBLIC");
			} else if (m_depth == 3 || (m_depth == 2 && name.equals("line"))) {
				if (name.equals("line") && m_text != null) {
					writeLine(m_text.toString());
				} else if (m_entry != null) {
					if (name.equals("codes")) {
						m_entry.append(m_codesClose);
					} else if (name.equals("text")) {
						m_entry.append(SefHelpers.carefulSefCp1252Escaper(m_text.toString(), ""));
					} else if (m_text != null) {
						m_entry.append(m_text);
					}
					writeLine(m_entry.toString());
				}
				m_entry = null;
				m_text = null;
			} else if (m_depth > 3 && m_entry != null) {
				if (name.equals("group")) {
					m_entry.append('}');
				} else if (name.equals("rule") && m_text != null) {
					m_entry.append('+').append(m_text);
				} else if (name.equals("mask") && m_text != null) {
					m_entry.append(',').append(m_text);
				} else if (name.equals("code") && m_text != null) {
					if (!m_firstCode) {
						m_entry.append(',');
					}
					m_firstCode = false;
					String code = m_text.toString();
					// the ellipsis stands for any other value and is written as it is
					m_entry.append(code.equals("...") ? code : SefHelpers.carefulSefCp1252Escaper(code, ",[]%"));
				}
				m_text = null;
			}
			m_depth--;
			if (m_depth == 0) {
				endDocument();
			}
		}

		private void writeLine(String line) throws IOException {
			m_out.write(line);
			m_out.write(m_parent.getEndOfLine());
		}

		/** 
		 *	Finish the file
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
				m_parent.onInputFinished();
			}
		}
	}


	/*
	 * Entries of .SETS, .SEGS and .COMS
	 */

	/**
	 * One item of an entry: a reference "[...]", a group "{...}" or a table "^".
	 */
	public static final class Item {
		/** '[' for a reference, '{' for a group, '^' for a table. */
		public final char kind;
		/** The user attributes in front of the id ('.', '!', '$', '-', '&amp;', '~', '#'), or "". */
		public String usage = "";
		/** The id of a reference with its suffixes, or of a group; null for a group with a bare count. */
		public String id;
		/** The requirement ("M", "O", ...), of a group from its marker "|M|"; or null. */
		public String req;
		/** The repeat of a reference, the count of a group (">1" for any number); or null. */
		public String max;
		/** The long name of a group, or null. */
		public String name;
		/** The '$' run of a group ("$" unique, "$$" subordinate, "$$$" interleaved), or null. */
		public String type;
		/** The items of a group or table. */
		public final List<Item> items = new ArrayList<Item>();

		Item(char kind) {
			this.kind = kind;
		}
	}

	/**
	 * The value of an entry: its items, then its rules ("+...") and its masks (",...").
	 */
	public static final class Entry {
		public final List<Item> items = new ArrayList<Item>();
		public final List<String> rules = new ArrayList<String>();
		public final List<String> masks = new ArrayList<String>();
	}

	/**
	 * Parses the value of an entry of .SETS, .SEGS or .COMS, the text after "id=".
	 * @throws SEFParserException if a bracket or brace is not closed or a character is out of place
	 */
	public static Entry parseEntry(String value) throws SEFParserException {
		Entry entry = new Entry();
		List<Item> target = entry.items;
		int i = 0;
		int n = value.length();
		while (i < n) {
			char c = value.charAt(i);
			if (c == '^') {
				Item table = new Item('^');
				entry.items.add(table);
				target = table.items;
				i++;
			} else if (c == '[' || c == '{') {
				i = parseItem(value, i, target);
			} else if (c == ' ') {
				i++;
			} else if (c == '+' || c == ',') {
				break;
			} else {
				throw badEntry(value, i);
			}
		}
		if (i < n && value.charAt(i) == '+') {
			int comma = value.indexOf(',', i);
			if (comma < 0) {
				comma = n;
			}
			for (String rule : Str.split(value.substring(i + 1, comma), '+')) {
				entry.rules.add(rule);
			}
			i = comma;
		}
		if (i < n) {
			for (String mask : Str.split(value.substring(i + 1), ',')) {
				entry.masks.add(mask);
			}
		}
		return entry;
	}

	/**
	 * Parses the item that starts at i and adds it to target.
	 * @return the index after the item
	 */
	private static int parseItem(String value, int i, List<Item> target) throws SEFParserException {
		int n = value.length();
		if (value.charAt(i) == '[') {
			// a clause "<...>" may hold any character
			int end = i + 1;
			while (end < n && value.charAt(end) != ']') {
				if (value.charAt(end) == '<') {
					end = value.indexOf('>', end);
					if (end < 0) {
						throw badEntry(value, i);
					}
				}
				end++;
			}
			if (end >= n) {
				throw badEntry(value, i);
			}
			target.add(parseReference(value.substring(i + 1, end)));
			return end + 1;
		}
		int start = i + 1;
		int end = start;
		while (end < n && "[{}".indexOf(value.charAt(end)) < 0) {
			end++;
		}
		Item group = parseGroupHeader(value, i, value.substring(start, end));
		i = end;
		for (;;) {
			if (i >= n) {
				throw badEntry(value, start - 1);
			}
			char c = value.charAt(i);
			if (c == '}') {
				break;
			} else if (c == '[' || c == '{') {
				i = parseItem(value, i, group.items);
			} else if (c == ' ') {
				i++;
			} else {
				throw badEntry(value, i);
			}
		}
		target.add(group);
		return i + 1;
	}

	/**
	 * Parses "usage id[,req[,max]]"; commas inside "&lt;...&gt;" and "(...)" belong to the id.
	 */
	private static Item parseReference(String text) {
		Item item = new Item('[');
		int u = 0;
		while (u < text.length() && ".!$-&~#".indexOf(text.charAt(u)) >= 0) {
			u++;
		}
		item.usage = text.substring(0, u);
		int depth = 0;
		List<Integer> commas = new ArrayList<Integer>();
		for (int i = u; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<' || c == '(') {
				depth++;
			} else if ((c == '>' || c == ')') && depth > 0) {
				depth--;
			} else if (c == ',' && depth == 0 && commas.size() < 2) {
				commas.add(Integer.valueOf(i));
			}
		}
		int end = commas.isEmpty() ? text.length() : commas.get(0).intValue();
		item.id = text.substring(u, end);
		if (commas.size() > 0) {
			int end2 = commas.size() > 1 ? commas.get(1).intValue() : text.length();
			item.req = text.substring(end + 1, end2);
			if (commas.size() > 1) {
				item.max = text.substring(end2 + 1);
			}
		}
		return item;
	}

	/**
	 * Parses the text between '{' and the first item: "[|[.]req|][$...][id]["name"][:max]", or a
	 * bare count.
	 */
	private static Item parseGroupHeader(String value, int at, String header) throws SEFParserException {
		Item group = new Item('{');
		String h = header;
		if (h.startsWith("|")) {
			int bar = h.indexOf('|', 1);
			if (bar < 0) {
				throw badEntry(value, at);
			}
			String marker = h.substring(1, bar);
			if (marker.startsWith(".")) {
				group.usage = ".";
				marker = marker.substring(1);
			}
			group.req = marker;
			h = h.substring(bar + 1);
		}
		int d = 0;
		while (d < h.length() && h.charAt(d) == '$') {
			d++;
		}
		if (d > 0) {
			group.type = h.substring(0, d);
			h = h.substring(d);
		}
		if (group.type == null && group.req == null && Is.isDigits(h)) {
			group.max = h;
			return group;
		}
		int q = h.indexOf('"');
		if (q >= 0) {
			int q2 = h.indexOf('"', q + 1);
			if (q2 < 0) {
				throw badEntry(value, at);
			}
			group.name = h.substring(q + 1, q2);
			h = h.substring(0, q) + h.substring(q2 + 1);
		}
		int colon = h.lastIndexOf(':');
		if (colon >= 0) {
			group.id = h.substring(0, colon);
			group.max = h.substring(colon + 1);
		} else {
			group.id = h;
		}
		return group;
	}

	private static SEFParserException badEntry(String value, int at) {
		return new SEFParserException(Translate.format("sef.entry", value, value.substring(at)));
	}

	/**
	 * Resolves the escapes of a SEF code or text: "\\uXXXX", "\\n" and "\\r".
	 */
	public static String unescape(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StrBuilder sb = new StrBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char e = s.charAt(i + 1);
				if (e == 'n' || e == 'r') {
					sb.append(e == 'n' ? '\n' : '\r');
					i++;
					continue;
				}
				if (e == 'u' && isHex(s, i + 2, 4)) {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 5;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start, int count) {
		if (start + count > s.length()) {
			return false;
		}
		for (int i = start; i < start + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

} // end of class SEF
