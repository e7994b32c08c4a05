package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Completes and checks the control elements of an X12 (or UCS) interchange: the counts and the
 * control numbers that a trailer repeats from its header (SE, GE, IEA and DXE), and the totals of
 * the transaction set summary segment (CTT).
 * <p>
 * Autofill sets a value when EDI is written, over whatever the XML gave; when EDI is read it
 * only fills a value that the data leaves empty. The EDI adapter decides which elements may be
 * filled at all. Validate reports each value that differs from the one counted or remembered, as
 * error 65.
 * <p>
 * The totals are defined by a counter table, loaded per interchange by
 * {@link #loadAccumulators(String, String, String)}, for example "XHB-004010-CTT" (or
 * "XHB-ALL-CTT"). Each key names an element of the summary segment, "CTT01", or "CTT01_850"
 * for one transaction set only. Its value lists, comma-separated, the segments whose occurrences
 * are counted ("PO1") and the elements whose values are added up ("PO102", or "SLN0401" for a
 * component): "CTT01=PO1" and "CTT02=PO102".
 */
public class X12Autofiller {

	/** Text of error 65 when a count differs from the number counted. */
	private static final String COUNT_FAILED = "{0} must give the number counted, {3}";
	/** Text of error 65 when a trailer does not repeat the control number of its header. */
	private static final String MATCH_FAILED = "{0} must repeat {1}";
	/** Text of error 65 when a total differs from the sum of the values. */
	private static final String TOTAL_FAILED = "{0} must give the total of the values, {3}";

	private final X12 m_x12;
	/** Name of the segment that holds the totals, "CTT". */
	private String m_summary;
	/** The counter table: element of the summary segment (with "_message") to its sources. */
	private final Map<String,String[]> m_rules = new HashMap<String,String[]>();
	/** The elements of the summary segment that the counter table gives totals for. */
	private final Set<String> m_targets = new HashSet<String>();
	/** Every segment and element named as a source by the counter table. */
	private final Set<String> m_sources = new HashSet<String>();
	/** Count or sum of each source since the start of the transaction set. */
	private final Map<String,BigDecimal> m_totals = new HashMap<String,BigDecimal>();

	public X12Autofiller(X12 x12) {
		m_x12 = x12;
	}

	/**
	 * Loads the counter table "prefix-version-segment", falling back to older versions and to
	 * "ALL" as the dialect does. Without a table there are no totals.
	 * @param prefix table prefix, "XHB"
	 * @param version internal version of the interchange, or null
	 * @param segment the summary segment, "CTT"
	 */
	public void loadAccumulators(String prefix, String version, String segment) throws IOException {
		m_summary = segment;
		m_rules.clear();
		m_targets.clear();
		m_sources.clear();
		Bag bag = m_x12.getResource(prefix, version == null ? "ALL" : version, segment, false);
		if (bag != null) {
			for (Iterator<String> t = bag.iterator(); t.hasNext(); ) {
				String key = t.next();
				String[] sources = Str.splitTrim(bag.get(key), ',');
				m_rules.put(key, sources);
				m_targets.add(key.indexOf('_') < 0 ? key : key.substring(0, key.indexOf('_')));
				for (String source : sources) {
					if (source.length() > 0) {
						m_sources.add(source);
					}
				}
			}
		}
		resetAccumulators();
	}

	/**
	 * Starts the totals afresh, at the start of each interchange and transaction set.
	 */
	public void resetAccumulators() {
		m_totals.clear();
	}

	/**
	 * Counts one occurrence of the segment.
	 * @param segmentName the segment, or null for the start of a transaction set
	 */
	public void incrementAccumulators(String segmentName) {
		if (segmentName != null && m_sources.contains(segmentName)) {
			add(segmentName, BigDecimal.ONE);
		}
	}

	/**
	 * Adds the value of an element to its total.
	 */
	public void incrementAccumulators(String segmentName, int position, int sub, int triplet, String value) {
		if (segmentName == null || value == null || m_sources.isEmpty()) {
			return;
		}
		String tag = m_x12.getDialectHelper().composeName(segmentName, position, sub, triplet);
		if (!m_sources.contains(tag)) {
			return;
		}
		BigDecimal number = toNumber(value);
		if (number != null) {
			add(tag, number);
		}
	}

	/**
	 * Fills the control elements of the trailers and the totals of the summary segment.
	 * @param sg the segment
	 * @param toEDI true when EDI is written, false when it is read
	 */
	public void autofill(Segment sg, boolean toEDI) throws IOException {
		String name = sg.name();
		if (name.equals("SE")) {
			fill(sg, new StandardAddress(1), Integer.toString(m_x12.getSegmentCount()), toEDI);
			fill(sg, new StandardAddress(2), m_x12.memoryRecall("ST", 2), toEDI);
		} else if (name.equals("GE")) {
			fill(sg, new StandardAddress(1), Integer.toString(m_x12.getMessageCount()), toEDI);
			fill(sg, new StandardAddress(2), m_x12.memoryRecall("GS", 6), toEDI);
		} else if (name.equals("IEA")) {
			fill(sg, new StandardAddress(1), Integer.toString(m_x12.getGroupStartCount()), toEDI);
			fill(sg, new StandardAddress(2), m_x12.memoryRecall("ISA", 13), toEDI);
		} else if (name.equals("DXE")) {
			fill(sg, new StandardAddress(1), m_x12.memoryRecall("DXS", 4), toEDI);
			fill(sg, new StandardAddress(2), Integer.toString(m_x12.getAllMessageCount()), toEDI);
		} else if (name.equals(m_summary)) {
			for (String target : m_targets) {
				fill(sg, address(target), format(total(target)), toEDI);
			}
		}
	}

	/**
	 * Reports the control elements of the trailers and the totals of the summary segment that
	 * differ from what was counted or remembered. Nothing is checked while an analysis report is
	 * used.
	 */
	public void validate(Segment sg, boolean toEDI) throws ConverterException {
		if (m_x12.getEDI().getAnalyzeReport() != null) {
			return;
		}
		String name = sg.name();
		if (name.equals("SE")) {
			checkCount(sg, 1, m_x12.getSegmentCount());
			checkMatch(sg, 2, "ST", 2);
		} else if (name.equals("GE")) {
			checkCount(sg, 1, m_x12.getMessageCount());
			checkMatch(sg, 2, "GS", 6);
		} else if (name.equals("IEA")) {
			checkCount(sg, 1, m_x12.getGroupStartCount());
			checkMatch(sg, 2, "ISA", 13);
		} else if (name.equals("DXE")) {
			checkMatch(sg, 1, "DXS", 4);
			checkCount(sg, 2, m_x12.getAllMessageCount());
		} else if (name.equals(m_summary)) {
			for (String target : m_targets) {
				checkTotal(sg, target);
			}
		}
	}

	private void add(String source, BigDecimal amount) {
		BigDecimal total = m_totals.get(source);
		m_totals.put(source, total == null ? amount : total.add(amount));
	}

	/**
	 * The total of the summary element, from the sources the table gives for the current
	 * transaction set, or else for every transaction set; null if the table gives none.
	 */
	private BigDecimal total(String target) {
		String[] sources = null;
		if (m_x12.getMessageType() != null) {
			sources = m_rules.get(target + '_' + m_x12.getMessageType());
		}
		if (sources == null) {
			sources = m_rules.get(target);
		}
		if (sources == null) {
			return null;
		}
		BigDecimal total = BigDecimal.ZERO;
		for (String source : sources) {
			BigDecimal amount = m_totals.get(source);
			if (amount != null) {
				total = total.add(amount);
			}
		}
		return total;
	}

	/**
	 * The value of an element as a number, with the decimal mark of the interchange; null if it
	 * is none.
	 */
	private BigDecimal toNumber(String value) {
		String s = Str.trimWhitespace(value);
		if (s.length() == 0) {
			return null;
		}
		char decimal = m_x12.getSymbol().peekDecimal();
		if (decimal != '\uffff' && decimal != '.') {
			s = s.replace(decimal, '.');
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * A total written without an exponent and without trailing zeros: 12.50 gives "12.5".
	 */
	private static String format(BigDecimal total) {
		if (total == null) {
			return null;
		}
		total = total.stripTrailingZeros();
		if (total.scale() < 0) {
			total = total.setScale(0);
		}
		return total.toPlainString();
	}

	/**
	 * The address of a summary element tag: "CTT01" gives position 1, "CTT0701" position 7,
	 * component 1.
	 */
	private Address address(String target) {
		int[] a = m_x12.decomposeTagToAddr(new StrBuilder(target));
		return a[1] > 0 ? new StandardAddress(a[0], a[1], 1) : new StandardAddress(a[0]);
	}

	private void fill(Segment sg, Address address, String value, boolean toEDI) throws ConverterException {
		if (value == null || !m_x12.getEDI().canAutoFill(sg, address)) {
			return;
		}
		if (!toEDI) {
			String before = sg.getTokenValue(address);
			if (before != null && !Is.isWhitespace(before)) {
				return;
			}
		}
		sg.setTokenValue(address, value);
	}

	private void checkCount(Segment sg, int pos, int count) throws ConverterException {
		String value = sg.getTokenValue(new StandardAddress(pos));
		if (Is.isEmpty(value) || Is.isWhitespace(value)) {
			return;		// A missing element is reported as such.
		}
		if (Numbers.toInteger(value.trim()) != count) {
			String o1 = m_x12.tag(sg.name(), pos, 0, 0, null);
			fail(sg, pos, 0, COUNT_FAILED, o1, "expected " + o1, value, Integer.toString(count));
		}
	}

	private void checkMatch(Segment sg, int pos, String header, int headerPos) throws ConverterException {
		String value = sg.getTokenValue(new StandardAddress(pos));
		String expected = m_x12.memoryRecall(header, headerPos);
		if (value == null || expected == null) {
			return;		// Nothing to compare with.
		}
		if (!value.trim().equals(expected.trim())) {
			fail(sg, pos, 0, MATCH_FAILED, m_x12.tag(sg.name(), pos, 0, 0, null),
					m_x12.tag(header, headerPos, 0, 0, null), value, expected);
		}
	}

	private void checkTotal(Segment sg, String target) throws ConverterException {
		BigDecimal total = total(target);
		Address address = address(target);
		String value = sg.getTokenValue(address);
		if (total == null || value == null) {
			return;
		}
		BigDecimal given = toNumber(value);
		if (given == null || given.compareTo(total) != 0) {
			String o1 = m_x12.tag(sg.name(), address.getPos(), address.getSub(), 0, null);
			fail(sg, address.getPos(), address.getSub(), TOTAL_FAILED, o1, "expected " + o1, value, format(total));
		}
	}

	private void fail(Segment sg, int pos, int sub, String fail, String o1, String o2, String left, String right)
			throws ConverterException {
		m_x12.getEDI().error(65, sg.createContext(m_x12.getDialectHelper().createAddress(pos, 1, sub, 0, 0)),
				Translate.substitute(fail, o1, o2, left, right), o1, o2, left, right);
	}
}
