/*
 * Turns XML events back into AL3 segments. Depth-2 elements open a segment, depth-3 elements set
 * element values and depth-4 elements set sub-element values. Loop elements with a GROUP_ suffix
 * push and pop group levels on a stack that each new segment receives. Values come from a value
 * attribute or from text gathered in the shared buffer and are stored when the element ends. The
 * segment is written when its depth-2 element closes.
 */
package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.StandardHandler;
import com.qualabex.xmlconverter.utilities.Numbers;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;

class AL3Handler extends StandardHandler {
	private Stack<LevelAndGroup> m_groups;

	public AL3Handler(EDI edi, Dialect dialect) throws IOException {
		super(edi, dialect);
		m_groups = new Stack<>();
		// The root entry keeps the stack non-empty, so peek always works and handleEndLoop
		// recognises the outermost group by a size of 1.
		m_groups.push(new LevelAndGroup(""));
	}

	public void handleStartElement(
			String uri,
			String localName,
			String qName,
			Attributes attributes) throws Exception {
		if (localName.startsWith("_")) localName = localName.substring(1);

		int index = -1;

		switch (m_depth) {
		case 2:
			if (m_segment != null) {
				m_edi.fatal(57, new EDIContext(m_segment),
						localName, m_segment.name());
			}
			m_level2 = prefixOnly(localName);
			m_dialect.checkMessageEnd(m_level2, null, m_output);
			m_level3 = null;
			m_groups.peek().setGroup(m_level2);
			m_edi.newSegnum();
			m_segment = m_dialect.createSegment(m_level2, m_edi.getSegnum());
			((AL3Segment)m_segment).setGroups(m_groups);
			m_lastSegment = m_segment;
			m_pos = 0;
			m_sub = 0;
			break;

		case 3:
			m_level3 = prefixOnly(localName);
			m_pos = levelNumber(m_level2, m_level3);
			m_sub = 0;
			if (m_valueInAttribute) {
				index = attributes.getIndex("value");
			}
			if (index >= 0) {
				m_segment.setTokenValue(
						getDialectHelper().createAddress(m_pos, 1, 0, 0, 0),
						attributes.getValue(index));
			}
			else {
				m_chars = m_charbuffer;
				m_chars.setLength(0);
			}
			if (m_pos < 0) {
				m_edi.fatal(58, new EDIContext(m_segment), localName);
			}
			break;

		case 4:
			m_level4 = prefixOnly(localName);
			m_sub = levelNumber(m_level3, m_level4);
			if (m_valueInAttribute) {
				index = attributes.getIndex("value");
			}
			if (index >= 0) {
				m_chars = null;
				// A zero position, as left by a segment start or a failed name parse at depth 3,
				// sends the value to the segment's extended header instead of to a token.
				if (m_pos == 0) {
					((AL3Segment)m_segment).setExtendedHeader(localName, m_sub, attributes.getValue(index));
				}
				else {
					m_segment.setTokenValue(
							getDialectHelper().createAddress(m_pos, 1, m_sub, 1, 0),
							attributes.getValue(index));
				}
			}
			else {
				m_chars = m_charbuffer;
				m_chars.setLength(0);
			}
			if (m_sub <= 0) {
				m_edi.fatal(59, new EDIContext(m_segment), localName);
			}
			break;
		}
	}
	
	@Override
	protected int levelNumber(String aboveName, String localName)
	{
		// A child named as the parent plus three digits is numbered from just after the parent
		// name; for example, parent 2TCG and child 2TCG005 are read from offset 4.
		if (localName.matches('^' + aboveName + "[0-9][0-9][0-9].*$")) {
			return Numbers.toInteger(localName, aboveName.length());
		}
		else try {
			// Fixed width below root node:
			int score = aboveName.indexOf('_',2);
			int end;
			if (score > -1) {
				end = score;
			}
			else {
				end = aboveName.length();
			}
			return Numbers.toInteger(10, localName, end, m_tagDigits);
		}
		catch (RuntimeException re) {
			return 0;
		}
	}

	public void handleEndElement(String uri, String localName, String qName) throws Exception {
		switch (m_depth) {
		case 1:
			String last = m_dialect.current() == null ? "" : m_dialect.current().name();
			// The error is raised only if the last segment is not a finale, autofill is off or
			// fails, strict checks are on, and the dialect needs a finale.
			if (!m_dialect.isFinale(last)) {
				if (!m_edi.hasAutoFill() || !m_dialect.autoFinale(null, 0)) {
					if (m_edi.getChecksStrict()) {
						if (m_dialect.needsFinale()) {
							m_edi.error(60, new EDIContext(m_lastSegment));
						}
					}
				}
			}
			break;

		case 2:
			m_segment.writeEDI(m_output);
			m_segment = null;
			break;

		case 3:
			if (m_chars != null) {
				m_segment.setTokenValue(getDialectHelper().createAddress(m_pos, 1, 0, 0, 0),
						m_chars.toString());
			}
			m_chars = null;
			m_pos = 0;
			break;

		case 4:
			// Text gathered since the start tag is stored only when no attribute value was used,
			// because the attribute path sets m_chars to null.
			if (m_chars != null) {
				if (m_pos == 0) {
					((AL3Segment)m_segment).setExtendedHeader(localName, m_sub, m_chars.toString());
				}
				else {
					m_segment.setTokenValue(getDialectHelper().createAddress(m_pos, 1, m_sub, 1, 0),
							m_chars.toString());
				}
			}
			m_chars = null;
			m_sub = 0;
			break;
		}
	}

	@Override
	protected void handleStartLoop(String uri, String localName, String qName, Attributes attributes) throws Exception {
		String level = groupSuffix(localName);
		if (level != null)
		{
			((AL3)m_edi.getDialect()).startUsed();
			// startUsed runs on every group entry, but endUsed runs only when the outermost group
			// closes.
			m_groups.push(new LevelAndGroup(level));
		}
	}

	@Override
	protected void handleEndLoop(String uri, String localName, String qName) throws Exception {
		if (groupSuffix(qName) != null)
		{
			m_groups.pop();
			if (m_groups.size() == 1) // i.e. only contains root item
			{
				((AL3)m_edi.getDialect()).endUsed();
			}
		}
	}
	
	private String groupSuffix(String localName)
	{
		// Accepts exactly two characters after GROUP_: an upper-case letter, then a digit 1 to 9.
		// LOOP_GROUP_B2 gives B2, while GROUP_B0 and GROUP_B12 give null.
		int i = localName.indexOf("GROUP_");
		String level = null;
		if (i >= 0) level = localName.substring(i + 6);
		if (level == null || level.length() != 2 || level.charAt(0) < 'A' || level.charAt(0) > 'Z'
			|| level.charAt(1) < '1' || level.charAt(1) > '9')
		{
			level = null;
		}
		return level;
	}
}
