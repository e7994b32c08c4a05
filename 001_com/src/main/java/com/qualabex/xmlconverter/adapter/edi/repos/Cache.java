package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Str;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One table of a dialect's dictionary, loaded through the dialect so that its version fallbacks
 * apply.
 *
 * A simple cache holds one table "prefix-version[-suffix]": the segment definitions of a segment
 * table ('S' as second letter of the prefix), or the text rows of any other table (elements,
 * composites, messages). A group cache holds the structure of one message, from the table
 * "prefix-version-message", to which the structures of other tables may be added in front or
 * behind.
 */
public class Cache {

	//////////
	// Fields
	//////////

	/** A loop reference in the text form of a message structure, for example "$S2". */
	private static final Pattern LOOP_ID = Pattern.compile("\\$[SULM][0-9]+");

	private final Dialect m_dialect;
	/** The rows of a text table. */
	private Bag m_table;
	/** The definitions of a segment table, by segment name. */
	private HashMap<String, SegmentDefinition> m_segments;
	private String m_prefix;
	private String m_version;
	private String m_message;
	private MessageDefinition m_messageDefinition;

	/////////
	// Ctors
	/////////

	/**
	 * Loads the table "prefix-version[-suffix]". A table that the dialect cannot find is reported
	 * by the dialect as missing, unless the SEF extension of the connection defines messages,
	 * segments, composites or elements of the kind; their rows replace those of the standard.
	 * @param connection the connection the cache is made for
	 * @param suffix the part of the name after the version, or null
	 */
	@SuppressWarnings("unchecked")
	public Cache(Dialect dialect, RepositoryConnection connection, String prefix, String version,
			String suffix) throws IOException {
		m_dialect = dialect;
		Bag own = suffix == null ? getExtenderRows(connection.getExtender(), prefix.charAt(1)) : null;
		Bag bag = dialect.getResource(prefix, version, suffix, own == null);
		if (prefix.charAt(1) == 'S') {
			m_segments = new HashMap<String, SegmentDefinition>();
			Map<String, SegmentDefinition> map =
					bag == null ? null : (Map<String, SegmentDefinition>)bag.getAsObject("$SD");
			if (map != null)
				m_segments.putAll(map);
			if (own != null)
				m_segments.putAll(SegmentDefinition.convertBinaryToMap(
						SegmentDefinition.convertPropertiesToBinary(own)));
		} else {
			m_table = bag == null ? new Bag() : bag;
			if (own != null)
				addRows(own, prefix.charAt(1) == 'E');
		}
	}

	/**
	 * Loads the structure of a message from the table "prefix-version-message". Without such a
	 * table the cache holds no message definition.
	 */
	public Cache(Dialect dialect, String prefix, String version, String message) throws IOException {
		m_dialect = dialect;
		m_prefix = prefix;
		m_version = version;
		m_message = message;
		m_messageDefinition = loadMessageDefinition(prefix, version, message);
	}

	/*
	 * Rows
	 */

	/**
	 * Returns the row of key, or null.
	 */
	public String getEntry(String key) {
		return m_table == null ? null : m_table.get(key);
	}

	/**
	 * Returns item n (counted from 1) of the comma-separated row of code, for example a step of a
	 * composite, or null if there is no such row or item.
	 */
	public String getComponent(String code, int n) {
		String entry = getEntry(code);
		if (entry == null || n < 1)
			return null;
		String[] items = Str.split(entry, ',');
		return n <= items.length ? items[n - 1] : null;
	}

	/**
	 * Returns the row of a component that has a row of its own, "code.sub" (HL7 "XX.2").
	 */
	public String getComponent(String code, String sub) {
		return getEntry(code + '.' + sub);
	}

	/**
	 * Iterates over the keys in their natural order.
	 * @param details false to leave out the keys holding a '.', which belong to the parts of
	 *            another entry
	 */
	public Iterator<String> getIterator(boolean details) {
		List<String> keys = new ArrayList<String>();
		for (String key : new TreeSet<String>(keys())) {
			if (details || key.indexOf('.') < 0)
				keys.add(key);
		}
		return keys.iterator();
	}

	public boolean isEmpty() {
		return keys().isEmpty();
	}

	/**
	 * Returns the only key of the table, or null if it has none or several.
	 */
	public String getOnly() {
		if (keys().size() != 1)
			return null;
		return keys().iterator().next();
	}

	private Set<String> keys() {
		return m_segments != null ? m_segments.keySet() : m_table.keySet();
	}

	/*
	 * Segments
	 */

	public SegmentDefinition getSegmentDefinition(String code) {
		return m_segments == null ? null : m_segments.get(code);
	}

	public String getLongName(String code) {
		SegmentDefinition sd = getSegmentDefinition(code);
		return sd == null ? null : sd.getLongName();
	}

	/**
	 * Returns step pos (counted from 1) of the segment, or null past its end.
	 */
	public String getStep(String code, int pos) {
		SegmentDefinition sd = getSegmentDefinition(code);
		return sd == null ? null : sd.getStep(pos);
	}

	public String getDescription(String code) {
		SegmentDefinition sd = getSegmentDefinition(code);
		return sd == null ? null : sd.getDescription();
	}

	public String getValidation(String code) {
		SegmentDefinition sd = getSegmentDefinition(code);
		return sd == null ? null : sd.getValidation();
	}

	public Pattern getPattern(String code) {
		SegmentDefinition sd = getSegmentDefinition(code);
		return sd == null ? null : sd.getPattern();
	}

	public String getLayout(String code) {
		SegmentDefinition sd = getSegmentDefinition(code);
		return sd == null ? null : sd.getLayout();
	}

	/**
	 * Adds a segment without elements that the table does not hold, such as a message end that
	 * the dialect makes up.
	 */
	public void stuffSegment(String name, String longName) {
		Bag bag = new Bag();
		bag.put(name, longName);
		m_segments.putAll(SegmentDefinition.convertBinaryToMap(
				SegmentDefinition.convertPropertiesToBinary(bag)));
	}

	/*
	 * Message structure
	 */

	public MessageDefinition getMessageDefinition() {
		return m_messageDefinition;
	}

	public void setMessageDefinition(MessageDefinition md) {
		m_messageDefinition = md;
	}

	/**
	 * True if this cache was made for the message table "prefix-version-message".
	 */
	public boolean same(String prefix, String version, String message) {
		return Str.eq(m_prefix, prefix) && Str.eq(m_version, version) && Str.eq(m_message, message);
	}

	/**
	 * Puts the structure of the message table "prefix-version-message" in front of the steps of
	 * this one.
	 */
	public void prepend(String prefix, String version, String message) throws IOException {
		join(prefix, version, message, true);
	}

	/**
	 * Puts the structure of the message table "prefix-version-message" behind the steps of this
	 * one.
	 */
	public void append(String prefix, String version, String message) throws IOException {
		join(prefix, version, message, false);
	}

	/**
	 * The structure that the SEF extension defines for the message goes before the table's.
	 */
	private MessageDefinition loadMessageDefinition(String prefix, String version, String message)
			throws IOException {
		Extender extender = m_dialect.getRepositoryConnection().getExtender();
		MessageDefinition md = extender == null ? null : extender.getMessageDefinition(message);
		if (md != null)
			return md;
		Bag bag = m_dialect.getResource(prefix, version, message, false);
		return bag == null ? null : (MessageDefinition)bag.getAsObject("$MD");
	}

	/**
	 * Returns the rows that the SEF extension defines for a kind of table ('M' messages, 'S'
	 * segments, 'C' composites, 'E' elements), or null.
	 */
	private static Bag getExtenderRows(Extender extender, char kind) {
		if (extender == null)
			return null;
		switch (kind) {
		case 'M':
			return extender.getMessages();
		case 'S':
			return extender.getSegments();
		case 'C':
			return extender.getComposites();
		case 'E':
			return extender.getElements();
		default:
			return null;
		}
	}

	/**
	 * Puts the rows of the SEF extension over those of the table. The data type of an element
	 * row, as the SEF file names it, becomes the dialect's; a code list reference "*..." after it
	 * is kept.
	 */
	private void addRows(Bag rows, boolean elements) {
		for (String key : rows.keySet()) {
			String row = rows.get(key);
			if (elements && !m_dialect.isComposite(row)) {
				int comma = row.indexOf(',');
				String type = row.substring(0, comma);
				int star = type.indexOf('*');
				row = m_dialect.translateExternalToInternalType(star < 0 ? type : type.substring(0, star))
						+ (star < 0 ? "" : type.substring(star)) + row.substring(comma);
			}
			m_table.put(key, row);
		}
	}

	/**
	 * Joins the two structures in their text form: the top-level steps of the added one go in
	 * front of or behind the top-level steps of this one, and its loops are numbered on from the
	 * highest loop number of the same type here. The joined text is compiled again.
	 */
	private void join(String prefix, String version, String message, boolean before)
			throws IOException {
		MessageDefinition added = loadMessageDefinition(prefix, version, message);
		if (added == null)
			return;
		if (m_messageDefinition == null) {
			m_messageDefinition = added;
			return;
		}
		Bag loops = getLoops(m_messageDefinition);
		Bag addedLoops = getLoops(added);

		Map<Character, Integer> highest = new HashMap<Character, Integer>();
		for (String key : loops.keySet()) {
			Integer id = Integer.valueOf(key.substring(2));
			Integer high = highest.get(key.charAt(1));
			if (high == null || high.intValue() < id.intValue())
				highest.put(key.charAt(1), id);
		}
		Map<String, String> ids = new HashMap<String, String>();
		for (String key : addedLoops.keySet()) {
			if (key.equals("$S0"))
				continue;
			Integer high = highest.get(key.charAt(1));
			int id = Integer.parseInt(key.substring(2)) + (high == null ? 0 : high.intValue());
			ids.put(key, "$" + key.charAt(1) + id);
		}

		for (String key : addedLoops.keySet()) {
			if (!key.equals("$S0"))
				loops.put(ids.get(key), renumber(addedLoops.get(key), ids));
		}
		String top = loops.get("$S0");
		String addedTop = renumber(addedLoops.get("$S0"), ids);
		loops.put("$S0", before ? joinSteps(addedTop, top) : joinSteps(top, addedTop));

		m_messageDefinition = new MessageDefinition(m_prefix + '-' + m_version + '-' + m_message, loops);
	}

	/**
	 * Returns the text form of a structure: one row per loop, "$S0" being the top level.
	 */
	private static Bag getLoops(MessageDefinition md) throws IOException {
		Bag loops = new Bag();
		loops.load(new ByteArrayInputStream(md.toString().getBytes(StandardCharsets.UTF_8)));
		return loops;
	}

	private static String renumber(String steps, Map<String, String> ids) {
		if (steps == null)
			return null;
		Matcher m = LOOP_ID.matcher(steps);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String id = ids.get(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(id == null ? m.group() : id));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String joinSteps(String first, String second) {
		if (first == null || first.length() == 0)
			return second == null ? "" : second;
		if (second == null || second.length() == 0)
			return first;
		return first + ',' + second;
	}

} // end class Cache
