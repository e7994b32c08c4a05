package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.StandardTokenTree;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.type.AL3Name;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Stack;

/**
 * One AL3 group record. The record starts with the group header (see {@link AL3}): the group code,
 * which is the segment name, then the group length, version and level reference, and for data
 * groups (levels 5 and up) the further reference parts. The fields of the group follow, each as
 * wide as its element. In XML the header parts of a data group are the children of the element
 * "code00", and a name field has the parts that {@link AL3Name} gives.
 */
public class AL3Segment extends StandardSegment {
	/**
	 * The parts of the group header, 1 to 7, as read from the record or given in the XML; null
	 * until then. It is not initialized here, because the record is tokenized, and the header read,
	 * while the superclass is constructed.
	 */
	private String[] m_header;

	/** Level reference, parent level and parent group given by the open loops of the XML. */
	private String m_level;
	private String m_parentLevel;
	private String m_parentGroup;

	public AL3Segment(Dialect dialect, String name, int segNum) throws ConverterException {
		super(dialect, name, segNum);
	}

	public AL3Segment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum)
			throws ConverterException {
		super(dialect, name, buffer, segNum, lineNum);
	}

	/**
	 * Takes the references of the record from the loops open around it in the XML: its level is
	 * that of the innermost loop, its parent the record last started in the loop around that one.
	 * Outside the loops nothing is taken.
	 */
	void setGroups(Stack<LevelAndGroup> groups) {
		if (!((AL3) m_dialect).inLoops() || groups.size() < 2)
			return;
		m_level = groups.peek().getLevel();
		LevelAndGroup parent = groups.get(groups.size() - 2);
		m_parentLevel = parent.getLevel();
		m_parentGroup = parent.getGroup();
	}

	/**
	 * Sets a part of the group header from the XML.
	 * 
	 * @param localName the name of the element, which names the part by its long name when sub does
	 *            not
	 * @param sub the number of the part, 1 to 7
	 * @param value the value of the part
	 */
	void setExtendedHeader(String localName, int sub, String value) throws ConverterException {
		int part = sub;
		if (part < 1 || part > AL3.LONGS.length) {
			part = 0;
			int dash = localName.lastIndexOf('-');
			for (int i = 0; dash != -1 && i < AL3.LONGS.length; i++) {
				if (localName.substring(dash + 1).equals(AL3.LONGS[i]))
					part = i + 1;
			}
		}
		if (part == 0) {
			// A part beyond the last is reported like a component too many.
			if (sub > AL3.LONGS.length)
				m_edi.error(18, createContext(), "" + sub, "" + AL3.LONGS.length);
			return;
		}
		if (m_header == null)
			m_header = new String[AL3.LONGS.length + 1];
		m_header[part] = value;
	}

	/**
	 * Reads the group header from the record and checks the group length. A record shorter than
	 * its length is reported (warning 99) unless records are compressed.
	 * 
	 * @return the offset of the first field
	 */
	int readHeader(StrBuilder buffer) throws ConverterException {
		int parts = AL3.isDataGroup(m_name) ? AL3.LONGS.length : 3;
		String[] header = new String[AL3.LONGS.length + 1];
		int ofs = 4;
		for (int part = 1; part <= parts; part++) {
			header[part] = AL3.headerPart(buffer, part);
			ofs += AL3.WIDTHS[part - 1];
		}
		m_header = header;
		String length = header[1] == null ? "" : header[1].trim();
		if (!Is.isDigits(length)) {
			m_edi.error(12, createContext(), length);
		} else if (Numbers.toInteger(length) > buffer.length() && m_edi.getCompression() != 'r') {
			m_edi.warning(99, createContext(), m_name);
		}
		return Math.min(ofs, buffer.length());
	}

	/**
	 * Names the fields after the group code without a variant suffix, as the AL3 handler reads them
	 * back: the fields of "5BIS_2" are "5BIS01", "5BIS02" and so on.
	 */
	@Override
	protected void startElement(XWriter xw, String pSegment, Address pAndElement, String desc) throws Exception {
		super.startElement(xw, AL3.baseName(pSegment), pAndElement, desc);
	}

	/**
	 * Writes the header parts of a data group, then the fields that have values. A name field is
	 * written with its parts.
	 */
	@Override
	public void generateXML(XWriter xw, boolean segmentOnly, boolean suffix) throws Exception {
		startSegmentXML(xw, name(), segmentOnly, suffix);
		String base = AL3.baseName(m_name);
		DialectHelper helper = m_dialect.getDialectHelper();
		boolean le = m_edi.getElementLong();
		if (m_header != null && AL3.isDataGroup(m_name)) {
			boolean any = false;
			for (int part = 1; part <= AL3.LONGS.length; part++)
				any |= !Is.isBlank(m_header[part]);
			// Parts that are blank in the record are left out, and so is an all-blank header.
			if (any) {
				xw.startElement(m_dialect.tag(helper.composeName(base, 0, 0, 0), null));
				for (int part = 1; part <= AL3.LONGS.length; part++) {
					if (Is.isBlank(m_header[part]))
						continue;
					xw.startElement(m_dialect.tag(helper.composeName(base, 0, part, 0), le ? AL3.LONGS[part - 1] : null));
					xw.characters(m_header[part].trim());
					xw.endElement();
				}
				xw.endElement();
			}
		}
		for (int pos = 1; pos <= m_tokenTree.size(); pos++) {
			Address a = helper.createAddress(pos);
			Token token = m_tokenTree.getToken(a);
			if (token == null || token.getValue() == null)
				continue;
			Runtype rt = m_struct == null ? null : m_struct.get(pos);
			startElement(xw, m_name, a, le ? desc(pos) : null);
			if (m_dobackmapping)
				writeBackmappingAttributes(xw, a, getTokenOffset(token));
			if (rt != null && "m".equals(rt.type())) {
				writeFieldComment(xw, pos, 0, 0, false);
				String[] parts = AL3Name.split(token.getValue(), m_edi.useDECModeForNames(m_name));
				for (int n = 1; n <= AL3Name.PARTS; n++) {
					if (parts[n] == null)
						continue;
					startElement(xw, m_name, new AL3Address(pos, n), le ? AL3Name.PART_NAMES[n] : null);
					xw.characters(parts[n]);
					xw.endElement();
				}
			} else {
				writeValueAttribute(xw, token);
				writeFieldComment(xw, pos, 0, 0, false);
				writeElementText(xw, token);
			}
			xw.endElement();
		}
		xw.endElement();
	}

	/**
	 * Toward EDI, the parts of each name field are joined into the value of the field first, so that
	 * the field is simple again; then the structure is checked as for other segments.
	 */
	@Override
	protected void reorganize(boolean toEDI) throws IOException {
		if (toEDI && m_struct != null) {
			DialectHelper helper = m_dialect.getDialectHelper();
			boolean dec = m_edi.useDECModeForNames(m_name);
			for (int pos = 1; pos <= m_struct.size(); pos++) {
				Runtype rt = m_struct.get(pos);
				Address a = helper.createAddress(pos);
				if (!"m".equals(rt.type()) || !m_tokenTree.parent(a))
					continue;
				String[] parts = new String[AL3Name.PARTS + 1];
				for (int n = 1; n <= AL3Name.PARTS; n++)
					parts[n] = getTokenValue(new AL3Address(pos, n));
				String name = AL3Name.join(parts, dec);
				if (name == null)
					((StandardTokenTree) m_tokenTree).put(a, null);
				else
					((StandardTokenTree) m_tokenTree).overwriteToken(new TokenImpl(rt, a, name));
			}
		}
		super.reorganize(toEDI);
	}

	/**
	 * Builds the record: the group header, with the group length counted and the references not
	 * given in the XML taken from the loops, then each field padded to its width as its type
	 * says. A field without value is blank. With compressed records (/compress=r) the blanks at the
	 * end of the record are left out, but the group length still counts them. The end of line follows
	 * each record, unless segments are not wrapped.
	 */
	@Override
	protected DataBuffer generateEDI() throws IOException {
		StrBuilder sb = new StrBuilder(256);
		if (AL3.THE_END.equals(m_name))
			return sb;
		String code = Str.rpad(AL3.baseName(m_name), 4, ' ').substring(0, 4);
		boolean data = AL3.isDataGroup(m_name);
		int parts = data ? AL3.LONGS.length : 3;
		String[] header = new String[AL3.LONGS.length + 1];
		if (m_header != null)
			System.arraycopy(m_header, 0, header, 0, header.length);
		if (data) {
			if (Is.isBlank(header[3]))
				header[3] = m_level;
			if (Is.isBlank(header[5]))
				header[5] = m_parentGroup;
			if (Is.isBlank(header[6]))
				header[6] = m_parentLevel;
		}
		// Without a version in the XML, the one-character layout of the group in the dictionary
		// gives it.
		if (Is.isBlank(header[2])) {
			String layout = m_dialect.getSegmentLayout(m_name);
			if (layout != null && layout.length() == 1)
				header[2] = layout;
		}
		AL3 al3 = (AL3) m_dialect;
		StrBuilder body = new StrBuilder(200);
		int limpos = m_struct == null ? 0 : m_struct.size();
		for (int pos = 1; pos <= limpos; pos++) {
			Runtype rt = m_struct.get(pos);
			if (rt.isComplex()) {
				for (int sub = 1; sub <= rt.getChildCount(); sub++)
					appendField(body, al3, rt.get(sub), getTokenValue(new AL3Address(pos, sub)));
			} else {
				appendField(body, al3, rt, getTokenValue(m_dialect.getDialectHelper().createAddress(pos)));
			}
		}
		int length = 4 + body.length();
		if (m_edi.getCompression() == 'r')
			body.trim(null, ' ');
		for (int part = 1; part <= parts; part++)
			length += AL3.WIDTHS[part - 1];
		if (length > 999)
			m_edi.error(5, createContext(), "" + length, "999");
		header[1] = Numbers.toString(length, 10, 3);
		sb.append(code);
		for (int part = 1; part <= parts; part++)
			sb.append(headerField(header[part], AL3.WIDTHS[part - 1]));
		sb.append(body);
		if (m_edi.getSegmentWrap() == -1)
			sb.append(m_edi.getEndOfLine());
		return sb;
	}

	/**
	 * Appends a field padded to its width with the padding of its type: on the left when the type
	 * pads on the left (numbers, with zeroes), else on the right. A field without value is filled
	 * with the right padding character of its type, or blanks. An element wider than a record can
	 * be (999, the most the group length can say) has no width to pad to, such as an element the
	 * dictionary does not define; its value is written as it is.
	 */
	private static void appendField(StrBuilder body, AL3 al3, Runtype rt, String value) {
		int width = AL3.width(rt);
		ProtoType type = al3.getTypeFor(rt.type());
		char[] padding = type == null ? new char[] { Character.MAX_VALUE, ' ' } : type.padding();
		char blank = padding[1] != Character.MAX_VALUE ? padding[1] : ' ';
		if (width > 999) {
			if (value != null)
				body.append(value);
		} else if (value == null || value.length() == 0) {
			body.append(Str.fill(blank, width));
		} else if (value.length() >= width) {
			body.append(value.substring(0, width));
		} else if (padding[0] != Character.MAX_VALUE) {
			body.append(Str.lpad(value, width, padding[0]));
		} else {
			body.append(Str.rpad(value, width, blank));
		}
	}

	/**
	 * A header part fitted to its width: digits are right-justified with zeroes, anything else
	 * left-justified with blanks.
	 */
	private static String headerField(String value, int width) {
		if (value == null)
			return Str.fill(' ', width);
		value = value.trim();
		if (value.length() >= width)
			return value.substring(0, width);
		if (value.length() > 0 && Is.isDigits(value))
			return Str.lpad(value, width, '0');
		return Str.rpad(value, width, ' ');
	}

	/**
	 * The field at the address, cut from the record by the widths of the fields before it.
	 */
	@Override
	protected Token createEnclosingToken(StrBuilder buffer, Address address) {
		if (buffer == null || m_struct == null)
			return null;
		if (address.getPos() == 0)
			return new TokenImpl(null, null, 0, buffer.length());
		int ofs = AL3.headerLength(m_name);
		for (int pos = 1; pos < address.getPos() && pos <= m_struct.size(); pos++)
			ofs += AL3.width(m_struct.get(pos));
		Runtype rt = m_struct.get(address.getPos());
		if (rt == null || ofs > buffer.length())
			return null;
		int end = Math.min(ofs + AL3.width(rt), buffer.length());
		return new TokenImpl(rt, address, buffer.substring(ofs, end), ofs, end);
	}
}
