/*
 * Implements the X12 EDI dialect on top of StandardDialect. The static sniff and sniffISA methods
 * read the fixed-width ISA header to find the separators and the version, and then pick this
 * dialect, HIPAA or UCS. During a parse, deduceContext sends each control segment (ISA, ISX, GS,
 * ST, SE, GE, IEA) to a handler, which updates the version info, the repository tables, the group
 * and interchange nesting flags, and the version-dependent flags m_usesRepeat and m_longGS04.
 * Autofill, validation and accumulator counting are handed to an X12Autofiller built in init.
 * Version listing, message listing, schema generation, sample output and response decoding all
 * read the same versioned repository tables.
 */
package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Flags;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardContext;
import com.qualabex.xmlconverter.adapter.edi.StandardDialect;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.StandardSegmenter;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.Tokenizer;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnectionCache;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Segment;
import com.qualabex.xmlconverter.platform.XWriter2Text;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.CRC16;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.StUrl;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implement the X12 dialect.
 */
public class X12 extends StandardDialect {
	/**
	 * Runs the base dialect setup with the given EDI, writer and parser, then calls
	 * ConverterFactory.isAuthorized(1), and only then runs init; init passes this to
	 * X12Autofiller, so it runs after the superclass state exists.
	 */
	public X12(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
		super(edi, out, parser);
		ConverterFactory.isAuthorized(1);
		init();
	}

	/**
	 * Skips both the superclass arguments and the isAuthorized call; getVersions uses this
	 * constructor to build a throwaway instance while probing the repository.
	 */
	public X12() throws ConverterException {
		init();
	}
	
	/**
	 * Sets the envelope segment names that getISA, getIEA, isFinale and autoFinale compare
	 * against, and creates the autofiller bound to this dialect; isFinale reads three characters
	 * of m_iea, so it needs a name of at least three characters.
	 */
	private void init() throws ConverterException {
		m_isa = "ISA";
		m_iea = "IEA";
		m_autofiller = new X12Autofiller(this);
	}

	@Override
	public Map<Context, Segment> getContextSegments() {
		Map<Context, Segment> map = new HashMap<Context, Segment>();
		map.put(Context.START_INTERCHANGE, new Segment(this, "ISA", "Interchange Control Header", true, 1));
		map.put(Context.START_GROUP, new Segment(this, "GS", "Functional Group Header", true, 1));
		map.put(Context.START_MESSAGE, new Segment(this, "ST", "Transaction Set Header", true, 1));
		map.put(Context.END_MESSAGE, new Segment(this, "SE", "Transaction Set Trailer", true, 1));
		map.put(Context.END_GROUP, new Segment(this, "GE", "Functional Group Trailer", true, 1));
		map.put(Context.END_INTERCHANGE, new Segment(this, "IEA", "Interchange Control Trailer", true, 1));
		return map;
	}

	/**
	 * Accepts exactly three digits, so "850" passes while null, "85", "8500" and "85A" fail.
	 */
	@Override
	public boolean isValidMessageName(String message) {
		// Override superclass behavior: message names must be numeric.
		return message != null && message.matches("[0-9]{3}");
	}
	
	/**
	 * Both flags start false and are recomputed from the captured version in contextISA and
	 * contextGS.
	 */
	protected boolean m_longGS04 = false;				// GS04 uses long date format.
	protected boolean m_usesRepeat = false;				// Control characters include a repeat separator char.
	protected static final String NAME = "X12";	// Dialect name.
	protected String m_isa;								// ISA segment name.
	protected String m_iea;								// IEA segment name.
	protected X12Autofiller m_autofiller;				// Responsible for autocompleting segments before writing.
	protected CRC16 m_crc16;							// Running CRC16, null when not started.

	@Override
	public char getCode() { return 'X'; }
	
	@Override
	public String getName() { return NAME; }
	
	public String getISA() { return m_isa; }
	public String getIEA() { return m_iea; }
	
	@Override
	public boolean useTriggerAsDefault() {
		return true;
	}
	
	@Override
	public void startCRC16() {
		m_crc16 = new CRC16();
	}
	
	@Override
	public void stopCRC16() {
		m_crc16 = null;
	}
	
	@Override
	public void updateCRC16(StrBuilder sb) {
		// Feeds only the first sb.length() characters of the builder's internal array, so spare
		// capacity past the logical length never affects the checksum.
		if (m_crc16 != null) {
			m_crc16.updateCRC16(sb.getInternalArray(), 0, sb.length());
		}
	}
	
	@Override
	public String fetchCRC16() {
		if (m_crc16 == null) {
			return null;
		}
		// The mask keeps only the low 16 bits of the CRC value before Numbers.toString formats it.
		return Numbers.toString(m_crc16.value() & 0xffff, -16, 4);
	}
	
	/**
	 * When false, getResource tries only the exact version asked for; getVersions clears it on its
	 * probe instance while checking tables.
	 */
	protected boolean m_digdeep = true;	// True to discover alternate (older) resources.

	@Override
	public Bag getResource(String name, String dialectVersion, String fileSuffix, boolean fatal) throws IOException {
		// Each fallback calls the superclass with fatal=false, so a miss returns null and the next
		// candidate is tried; only the last call passes the caller's fatal flag. Trace for
		// "005010X222": exact, then "005010", then the exact version again, because the length-six
		// step checks the original length of ten. For "004000": exact, then "004010", then exact
		// again.
		assert dialectVersion != null;
		Bag b;
		
		// Try exact version first.
		b = super.getResource(name, dialectVersion, fileSuffix, false);
		if (b != null) { return b; }
		
		// Drop release (standards version) if possible.
		if (m_digdeep && dialectVersion.length() > 6) {
			b = super.getResource(name, dialectVersion.substring(0, 6), fileSuffix, false);
			if (b != null) { return b; }
		}
		
		// Switch a trailing 000 to 010, or a trailing 1 or 2 to 0, if possible.
		if (m_digdeep && dialectVersion.length() == 6 && dialectVersion.startsWith("00")) {
			if (dialectVersion.endsWith("000")) {
				b = super.getResource(name, dialectVersion.substring(0, 4) + "10", fileSuffix, false);
				if (b != null) { return b; }
			} else if (dialectVersion.endsWith("1") || dialectVersion.endsWith("2")) {
				b = super.getResource(name, dialectVersion.substring(0, 5) + '0', fileSuffix, false);
				if (b != null) { return b; }
			}
		}
		
		// Not found; throw if fatal.
		return super.getResource(name, dialectVersion, fileSuffix, fatal);
	}

	/**
	 * Describes two kinds of value: any element with code "480", and ISA12 (position 12, sub 0,
	 * code "I11"). The raw data is first cleaned with X12Version.cleanISA12 to 6 or 5 characters,
	 * then decoded against the runtype's table. A String result comes back as the decoded text
	 * followed by the raw data in parentheses. Null is returned when neither case applies or
	 * decoding gives no String.
	 */
	@Override
	protected String specialHandling(com.qualabex.xmlconverter.adapter.edi.Segment sg, Address address, Runtype rt,
			String data) throws IOException {
		// Lookup version elements separately b/c their values need cleaning first.
		//
		if ("480".equals(rt.code())) {
			Object comment;
			comment = decodeValue(rt.table(), X12Version.cleanISA12(data, 6));
			if (comment instanceof String) { return ((String)comment) + " (" + data + ')'; }
		}
		if (address.getPos() == 12 &&
			address.getSub() == 0 &&
			sg.name().equals("ISA") &&
			"I11".equals(rt.code())) {
			Object comment;
			comment = decodeValue(rt.table(), X12Version.cleanISA12(data, 5));
			if (comment instanceof String) { return ((String)comment) + " (" + data + ')'; }
		}
		return null;
	}
	
	/**
	 * Tag computed from the last ST, kept so extractMessageNameFromEndSegment can return it for
	 * the matching SE.
	 */
	private String m_msg = null;
	
	@Override
	protected String extractMessageNameFromStartSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg)
			throws ConverterException {
		// The element that contains the message name depends on the dialect,
		// and the value might be valid, invalid, missing, superfluous, etc.
		// Return message tag for sending to client.
		
		if (!sg.name().equals("ST")) {
			return null;
		}
		
		// Remember message name.
		
		String msg = m_edi.getForcedMessage();
		// A forced message overrides ST01. A forced name of three digits and one uppercase letter,
		// such as "837P", is cut to "837"; the length check means the regex's "+" never allows
		// more than one letter.
		if (msg == null) {
			msg = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1));
		} else {
			msg = m_edi.getForcedMessage();
			if (msg.length() == 4 && msg.matches("[0-9][0-9][0-9][A-Z]+")) {
				msg = msg.substring(0, 3); 
			}
		}
		// A missing name becomes "000". formatMessageTag turns "850" into "TS_850" before tag() is
		// applied, and the result is both kept in m_msg and returned.
		m_msg = tag(formatMessageTag(msg == null ? "000" : msg), 0, 0, 0, null);
		return m_msg;
	}

	@Override
	public String formatMessageTag(String messageName) {
		return "TS_" + messageName;
	}

	@Override
	public String decomposeTag(String tag) throws IOException {
		if (tag.startsWith("TS_")) { return tag.substring(3); }
		else { return super.decomposeTag(tag); }
	}

	@Override
	protected String extractMessageNameFromEndSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg) {
		if (!sg.name().equals("SE")) {
			return null;
		}
		String m = m_msg;
		m_msg = null;
		return m;
	}

	@Override
	protected boolean isReset(String segmentName) {
		// Only the interchange trailer resets.
		//
		return isFinale(segmentName);
	}

	@Override
	protected boolean isMessageStart(String segmentName) {
		return segmentName.length() >= 2 &&
				segmentName.charAt(0) == 'S' &&
				segmentName.charAt(1) == 'T' &&
				(segmentName.length() == 2 || segmentName.charAt(2) == m_symbol.charElement()); 
	}

	@Override
	protected boolean isMessageEnd(String segmentName) {
		return segmentName.length() >= 2 &&
				segmentName.charAt(0) == 'S' &&
				segmentName.charAt(1) == 'E' &&
				(segmentName.length() == 2 || segmentName.charAt(2) == m_symbol.charElement()); 
	}
	
	@Override
	public boolean isFinale(String segmentName) {
		// Interchange trailer, alone or followed by an element separator.
		//
		return segmentName.length() >= 3 &&
				segmentName.charAt(0) == m_iea.charAt(0) &&
				segmentName.charAt(1) == m_iea.charAt(1) &&
				segmentName.charAt(2) == m_iea.charAt(2) &&
				(segmentName.length() == 3 || segmentName.charAt(3) == m_symbol.charElement());
	}
	
	@Override
	public boolean autoFinale(XWriter xw, int segNum) throws Exception {
		if (isInMemory(m_iea)) {
			return true;		// We're done already.
		}
		String isa13 = memoryRecall(m_isa,13);
		if (isa13 != null) {
			com.qualabex.xmlconverter.adapter.edi.Segment sg = createSegment(m_iea, segNum);
			if (xw == null) {
				sg.writeEDI(m_out);
			} else {
				sg.writeXML(xw);
			}
			return true;	// We wrote the segment.
		} else {
			return false;	// No interchange control number, not touching it.
		}
	}

	@Override
	protected boolean isGroupStart(String segmentName) {
		return segmentName.length() >= 2 &&
				segmentName.charAt(0) == 'G' &&
				segmentName.charAt(1) == 'S' &&
				(segmentName.length() == 2 || segmentName.charAt(2) == m_symbol.charElement());
	}
	
	@Override
	protected boolean isGroupEnd(String segmentName) {
		return segmentName.length() >= 2 &&
				segmentName.charAt(0) == 'G' &&
				segmentName.charAt(1) == 'E' &&
				(segmentName.length() == 2 || segmentName.charAt(2) == m_symbol.charElement());
	}
	
	@Override
	public String getVersions() {
		// N.B.  This code depends on how resources are loaded from disk.  Use caution.
		//
		X12 x12;
		try { x12 = new X12(); } catch (ConverterException ce) { return ce.getMessage(); }
		StrBuilder list = new StrBuilder(1000);
		StrBuilder version = new StrBuilder("??????");
		int major_limit = 3;
		for (int major = 1; major_limit > 0; major++) {
			boolean major_found = false;
			// Adding 1000 and dropping the first character zero-pads the number: major 4 gives
			// "1004", so "004" is used; minor 1 uses 100 the same way to get "01".
			String s = Integer.toString(major + 1000);
			version.setCharAt(0, s.charAt(1));
			version.setCharAt(1, s.charAt(2));
			version.setCharAt(2, s.charAt(3));
			int minor_limit = 5;
			for (int minor = 0; minor < 100 && minor_limit > 0; minor++) {
				s = Integer.toString(minor + 100);
				version.setCharAt(3, s.charAt(1));
				version.setCharAt(4, s.charAt(2));
				StrBuilder minor_list = new StrBuilder();
				for (char patch = '0'; patch <= '9'; patch++) {
					version.setCharAt(5,patch);
					// Disable fallback to older resources while probing.
					x12.m_digdeep = false;
					try {
						if (Repository.hasVersionedTable("XMB-" + version.toString())) {
							if (minor_list.length() > 0) { minor_list.append(','); }
							minor_list.append(version.toString());
							major_found = true;
						}
					} catch (IOException ioe) {
						// An IOException ends probing and returns the exception's message instead
						// of a version list, so callers receive text either way.
						return ioe.getMessage();
					} finally {
						x12.m_digdeep = true;
					}
				}
				// minor_limit counts every empty minor under this major, consecutive or not, so
				// the fifth empty minor ends the scan for this major.
				if (minor_list.length() == 0) {
					minor_limit--;
				} else {
					if (list.length() > 0) { list.append(','); }
					list.append(minor_list);
				}
			}
			// Likewise, probing stops after the third major with no table at all; majors already
			// found do not restore the count.
			if (!major_found) {
				major_limit--;
			}
		}
		return list.toString();
	}
	
	@Override
	public String getMessages(String version) {
		StrBuilder list = new StrBuilder(1000);
		while (version.length() > 0) {
			String rel;
			if (version.indexOf(',') == -1) {
				rel = version;
				version = "";
			} else {
				rel = version.substring(0,version.indexOf(','));
				version = version.substring(version.indexOf(',')+1);
			}
			// Keys are "release=key", so lines are sorted by key within each release, and releases
			// keep their input order.
			TreeMap<String,String> tm = new TreeMap<String,String>();
			try {
				Bag b = Repository.getVersionedTable("XMB-" + rel);
				for (Iterator<String> t = b.iterator(); t.hasNext(); ) {
					String k;
					String v;
					k = t.next();
					if (k.charAt(k.length() - 1) == '*') {
						continue;	// Skip entries marked with '*'.
					}
					v = b.get(k);
					k = (rel + '=') + k;
					tm.put(k, k + '=' + v); 
				}
			} catch (IOException ioe) { }
			for (Iterator<String> i = tm.values().iterator(); i.hasNext(); ) {
				if (list.length() > 0) { list.append('\n'); }
				list.append(i.next());
			}
		}
		return list.toString();
	}
	
	public static String getSchema(String xsd, String xqy,
			String sef, int flags, String version, String message) throws IOException {
		EDI edi = new EDI();
		edi.setAdapterParam("dialect",NAME);
		edi.setAdapterParam("version",version);
		edi.setAdapterParam("message",message);
		if (sef != null && sef.length() > 0) {
			edi.setAdapterParam("user",sef);
		}
		edi.updateParams();
		Flags f;
		OutputStream xo, qo;
		XWriter xw;
		Writer qw;
		try {
			// Failure while building the flags returns its message before any output file is
			// opened.
			f = new Flags(edi);
			f.setFlagsFromStylus(flags);
			xo = qo = null;
			xw = null;
			qw = null;
		} catch (Exception e) {
			return e.getMessage();
		}
		try {
			if (xsd != null && xsd.length() > 0) {
				xo = FileHelpers.getStaticResolver()
					.createOutputStream(StUrl.newInstance(xsd).getCanonical(),null);
				xw = new XWriter2Text(xo,"UTF-8");
			}
			if (xqy != null && xqy.length() > 0) {
				qo = FileHelpers.getStaticResolver()
					.createOutputStream(StUrl.newInstance(xqy).getCanonical(),null);
				qw = new OutputStreamWriter(qo,"UTF-8");
			}
			f.getDialect().callGenerators(xw,qw,null,null,f);
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			// Both streams are flushed and closed in finally even after a failure, and errors from
			// flush or close are ignored so they cannot replace the returned message.
			if (xo != null) {
				try { xo.flush(); } catch (IOException e) { }
				try { xo.close(); } catch (IOException e) { }
			}
			if (qo != null) {
				try { qo.flush(); } catch (IOException e) { }
				try { qo.close(); } catch (IOException e) { }
			}
		}
		return "";
	}
	
	@Override
	public void loadDictionary(String messageName) throws IOException {
		VersionInfo vi = getVersionInfo();
		resetRepository(vi,messageName);
		if (messageName != null) {
			loadGroups("XGB",vi.getInternalVersion(),messageName,normal);
		}
	}
	
	public void resetRepository(VersionInfo versionInfo, String messageName) throws IOException {
		// The cached repository connection is dropped only when setVersionInfo reports that the
		// key changed, so repeat calls with the same version reuse it. The four tables are then
		// loaded in a fixed order.
		if (getRepositoryKey().setVersionInfo(versionInfo)) {
			clearRepositoryConnection();
		}
		loadSegments();
		loadComposites();
		loadElements();
		loadMessages();
	}

	/**
	 * Each cache reads its own table prefix through createSimpleCache: "XSB" for segments, "XCB"
	 * for composites, "XEB" for elements and "XMB" for messages, the last being the same tables
	 * that getVersions and getMessages read.
	 */
	@Override
	public Cache createSegmentCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "XSB");
	}

	@Override
	public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "XCB");
	}

	@Override
	public Cache createElementCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "XEB");
	}

	@Override
	public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "XMB");
	}

	@Override
	public MessageDefinition getMessageDefinition(VersionInfo versInfo, String messageName, boolean deep)
			throws IOException {
		// Any four-character name is cut to three, e.g. "837P" becomes "837", whatever the fourth
		// character is. The version must be set and the dictionary loaded before
		// getMessageDefinition() can return anything for it.
		if (messageName != null && messageName.length() == 4) {
			messageName = messageName.substring(0, 3);
		}
		setVersionInfo(versInfo);
		loadDictionary(messageName);
		return getMessageDefinition();
	}
	
	@Override
	public String getMessageStartName() {
		return "ST";
	}
	
	@Override
	public String getMessageEndName() {
		return "SE";
	}
	
	/**
	 * Is this name a flavor of a message name?
	 * @param localName Element name to test.
	 * @param isStartElement True for a start element.
	 * @return True when the name is "TS_" followed by three digits.
	 */
	@Override
	public boolean isMessageElement(String localName, boolean isStartElement) {
		if (localName == null || localName.length() != 3 + 3) {
			return false;
		}
		if (!localName.startsWith("TS_")) {
			return false;
		}
		// Each of the three characters after the prefix must be an ASCII digit, so "TS_850" passes
		// and "TS_85A" fails.
		for (int i = 3; i < 6; i++) {
			if (localName.charAt(i) < '0' || localName.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void resniff(String segmentName, UnoBuffer input, EDI edi, int segmentNumber) throws IOException {
		// Re-setup dialect after reading reserved segment without version info.

		if (segmentName.equals("ISA")) {
			// Resniff dialect without version info.
			edi.getSymbol().reset();
			// Only ISA triggers a resniff: the symbol is reset, and the separators are read again
			// from offset 0 of the buffer with the given segment number.
			sniffISA(input, 0, edi, segmentNumber);
		}
		
	}
	
	/**
	 * Attempt to extract symbol info from ISA segment.
	 * @param input Input buffer to read from.
	 * @param inLoc Input buffer location.
	 * @param edi Update EDI view with processing status.
	 * @param segmentNumber Segment number (one-based) for error context.
	 * @throws IOException 
	 */
	static void sniffISA(UnoBuffer input, int inLoc, EDI edi, int segmentNumber)
	throws IOException {
		// It's hard to detect oddly formatted ascii representations of EDI files.
		// For example, some exporters emit ISA segments on multiple lines.
		// Handle this by peeking at first 106 characters and compressing out newlines.
		char isa[] = new char[106];
		// A complete ISA has 106 characters. If peek returns -1, error 99 is reported through
		// edi.error and the checks below still run on the array.
		if (input.peek(isa,inLoc) == -1) {
			edi.error(99, new EDIContext("ISA",null,segmentNumber),"ISA");
		}
		// Moves the read position past the peeked block so the second pass can pull more
		// characters from just after it.
		inLoc = inLoc + isa.length;
	
		// First pass, try to eyeball it.
		char e = isa[3];
		// In the fixed layout, the element separator follows "ISA" at index 3, ISA11 sits at 82,
		// ISA16 (the component separator) at 104, the segment terminator at 105, and ISA12 at 84
		// to 88.
		char r = isa[82];
		char c = isa[104];
		char s = isa[105];
		String v = new String(isa, 84, 5);
		
		// These fifteen indexes, plus index 3, are where the fixed layout places element
		// separators. Any mismatch means some padded field has the wrong width, so the fields are
		// split on e instead of read by position.
		if (e != isa[6] || e != isa[17] || e != isa[20] || e != isa[31] ||
			e != isa[34] || e != isa[50] || e != isa[53] || e != isa[69] ||
			e != isa[76] || e != isa[81] || e != isa[83] || e != isa[89] ||
			e != isa[99] || e != isa[101] || e != isa[103]) {
			// ok, gotta use code.
			String packed[] = Str.split(new String(isa), e, 17);
	
			// Take separators from ISA11 and ISA16, and the version from ISA12.
			//
			if (packed.length > 16 && packed[11]!= null && packed[11].length() <= 1 && packed[16] != null && packed[16].length() > 1) {
				// With a split limit of 17, packed[16] holds ISA16 plus the segment terminator and
				// whatever follows, so its first two characters give c and s. An empty ISA11 is
				// read as 'U'. The values are taken only when ISA11 has at most one character and
				// packed[16] has at least two.
				r = (packed[11].length() == 0) ? 'U' : packed[11].charAt(0);
				c = packed[16].charAt(0);
				s = packed[16].charAt(1);
			}
			// ISA12 is taken only when it is 3 to 5 characters long and all digits after trimming;
			// "00401" is accepted, "4.01" is not.
			if (packed.length > 12 && packed[12].length() >= 3 && packed[12].length() <= 5 && Is.isDigits(packed[12].trim())) {
				v = packed[12];
			}
		}
	
		// Second pass, scan for newlines if symbols are bad.
		//
		if (e == r || e == c || e == s || !Symbol.isValidSeparator(c) || !Symbol.isValidSeparator(s)) {
			// Clashing or invalid separators suggest line breaks inside the header. CR and LF are
			// removed, the gap is refilled from the input just after the peeked block, and end of
			// input pads with spaces. Then r, c and s are read again from their fixed positions; e
			// and v are not re-read.
			int to = 0;
			for (int fr = 0; fr < 106; fr++) {
				if (isa[fr] == '\r' || isa[fr] == '\n') {
					// Compress out newlines.
				} else {
					isa[to++] = isa[fr];
				}
			}
			
			// Need to load more fodder?
			while (to < 106) {
				int more = input.peekChar(inLoc++);
				if (more == -1) { more = ' '; }
				isa[to++] = (char)more;
			}
			
			// Reeval.
			r = isa[82];
			c = isa[104];
			s = isa[105];
		}
		
		// If anything is fishy, give up.
		if (e == r || e == c || e == s ||
			!Symbol.isValidSeparator(c) ||
			!Symbol.isValidSeparator(s)) {
			// If the separators are still inconsistent after both passes, fatal 98 is reported
			// with a context built on a new X12 instance.
			edi.fatal(98, new EDIContext("ISA",new X12(edi,null,null),segmentNumber));
		}
		
		// Tease out symbol properties.
		Symbol symbol = edi.getSymbol();
		symbol.setElement(e,3);
		symbol.setRepeat(r,3);
		symbol.setComponent(c,3);
		symbol.setSegment(s,3);
		
		// No release character.
		symbol.offRelease(4);
		v = X12Version.cleanISA12(v,5);
		// v is cleaned to five characters before comparison: "00401" gives 401, so the repeat
		// separator is turned off, while "00501" keeps it. For 402 or later, if fixRepeat returns
		// a character other than ISA11, warning 63 is issued, but only when strict checks are off.
		if (Numbers.toInteger(v) < 402) {
			// No repeat separator before 00402.
			symbol.offRepeat(4);
		} else if (symbol.fixRepeat() != r){
			EDIContext context = new EDIContext("ISA",new X12(edi,null,null),segmentNumber);
			context.setAddress(StandardAddress.P11);		// ISA11 holds the repeat separator.
			context.setOffset(82);		// Offset of ISA11.
			if (!edi.getChecksStrict()) {
				edi.warning(63, context, "" + r, "" + symbol.charRepeat());
			}
		}
	}

	/**
	 * Sniff stream and return instantiated dialect based on first sniffable segment.
	 * 
	 * @param input Input stream.
	 * @param parser Parser.
	 * @return Dialect (or null for dunno).
	 * @throws IOException Processing error.
	 */
	public static Dialect sniff(UnoBuffer input, Parser parser) throws IOException {
		int inLoc = 0;
		
		// Skip any leading nulls or whitespace.
		for (; " \t\r\n\0".indexOf((char)input.peekChar(inLoc)) >= 0; inLoc++);
		
		Dialect dialect = null;
		// An ISA header sets up the symbols and the segmenter before choosing X12 or HIPAA; a DXS
		// header selects UCS. Any other start returns null.
		if (input.starts("ISA", inLoc)) {
			sniffISA(input, inLoc, parser.getEDI(), 1);
			parser.setSegmenter(new StandardSegmenter(parser.getEDI(),input));
			String ver = null;
			EDI edi = parser.getEDI();
			// HIPAA detection runs unless the autodetect setting is 'n'; a non-null version from
			// HIPAA.sniffHIPAA selects the HIPAA subclass with that initial version.
			if (edi.getAutoDetectHIPAA() != 'n') {
				ver = HIPAA.sniffHIPAA(edi,parser);
			}
			if (ver != null) {
				// Override X12 dialect.
				dialect = new HIPAA(edi, null, parser);
				((HIPAA)dialect).setInitialVersion(ver);
			} else {
				dialect = new X12(edi, null, parser);
			}		
		} else if (input.starts("DXS", inLoc)) {
			UCS.sniffDXS(input, inLoc, parser.getEDI(), 1);
			parser.setSegmenter(new StandardSegmenter(parser.getEDI(),input));
			dialect = new UCS(parser.getEDI(), null, parser);
		}
		return dialect;
	}

	@Override
	public void forceDialect(UnoBuffer input) {
		// Symbol is not set.  Set it reasonably, assumption is that the
		// transport would use readable ascii to avoid nonprintable character issues.
		//
		getSymbol().setElement('*', 1);
		getSymbol().setComponent('\\', 1);
		getSymbol().setSegment('~', 1);
		getSymbol().setRepeat('^', 1);
		getSymbol().setRelease('\uffff', 1);
		getParser().setSegmenter(new StandardSegmenter(getEDI(), input));
	}
	
	/**
	 * Package-level access for the version-dependent flags; emitSample uses usesRepeat when
	 * writing ISA11.
	 */
	boolean usesRepeat() { return m_usesRepeat; }
	boolean longGS04() { return m_longGS04; }
	
	@Override
	protected void deduceContext(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// Look for context to aid autofiller and validation logic.
		//
		m_context = Context.NONE;
		if (sg.name().equals("ISA")) {
			contextISA(sg);
			m_context = Context.START_INTERCHANGE;
		}
		if (sg.name().equals("ISX")) {
			contextISX(sg);
		} else if (sg.name().equals("GS")) {
			contextGS(sg);
			m_context = Context.START_GROUP;
		} else if (sg.name().equals("ST")) {
			contextST(sg);
			m_context = Context.START_MESSAGE;
		} else if (sg.name().equals("SE")) {
			contextSE(sg);
			m_context = Context.END_MESSAGE;
		} else if (sg.name().equals("GE")) {
			contextGE(sg);
			m_context = Context.END_GROUP;
		} else if (sg.name().equals("IEA")) {
			contextIEA(sg);
			m_context = Context.END_INTERCHANGE;
		}
	}
	
	/** True between ISA and IEA; used to report unbalanced interchanges. */
	protected boolean inInterchange = false;
	
	void contextISA(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// A second ISA before IEA reports error 152 but still processes the new header.
		if (inInterchange) {
			// ISA without preceding IEA.
			getEDI().error(152, this.currentSegmentContext());
		}
		inInterchange = true;
		
		// Reset some stuff.
		incrementAllReset();
		setControllingAgency(null);
		setMessageRelease(null);
		
		// Capture version.
		X12Version ver = ((X12Version)getVersionInfo());
		ver.reset();
		
		// Capture HIPAA type from user params, unless another dialect is forced.
		char hipaa = getEDI().getAutoDetectHIPAA();
		// A forced dialect other than HIPAA turns detection off, so the version gets the type
		// "HIPAAn"; otherwise the autodetect character is appended, e.g. 'y' gives "HIPAAy".
		if (getEDI().getForcedDialect() != null && !"HIPAA".equalsIgnoreCase(getEDI().getForcedDialect())) {
			hipaa = 'n'; 
		}
		ver.setHipaaType("HIPAA" + hipaa);
		String isa12 = sg.getTokenValue(StandardAddress.P12);
		// A forced version replaces ISA12. Only an unforced version goes through checkPre3030,
		// which can return a replacement; if so it is cleaned to five characters, reported with
		// warning 66 and used instead.
		if (getEDI().getForcedVersion() != null) { isa12 = getEDI().getForcedVersion(); }
		ver.setISAVersion(isa12);
		if (getEDI().getForcedVersion() == null) {
			String bestVersion = ver.checkPre3030();
			if (bestVersion != null) {
				bestVersion = X12Version.cleanISA12(bestVersion,5);
				m_edi.warning(66, new StandardContext((StandardSegment)sg,StandardAddress.P12),
						getName(), isa12, bestVersion);
				ver.setISAVersion(bestVersion);
			}
		}
		
		// Set flags based on capabilities for this version, and load repository.
		m_usesRepeat = !ver.isPreRepeat();
		// The flags and repository are reloaded after the version is final, and accumulators are
		// loaded from "XHB" for "CTT" so the autofiller counts against the new version.
		m_longGS04 = ver.usesLongGS04();
		resetRepository(ver, null);
		m_autofiller.loadAccumulators("XHB",ver.getInternalVersion(), "CTT");
	}

	/** ISX02 character encoding codes, mapped to repertoire letters. */
	private static final Map<String,String> ENCODINGS = new HashMap<String,String>();
	static {
		// Looked up after ISX02 is trimmed and upper-cased; a code not listed, such as "2" or
		// "14", gives error 223 and leaves the charset as it was.
		ENCODINGS.put("1", "V");
		ENCODINGS.put("3", "S");
		ENCODINGS.put("4", "C");
		ENCODINGS.put("5", "D");
		ENCODINGS.put("6", "E");
		ENCODINGS.put("7", "F");
		ENCODINGS.put("8", "G");
		ENCODINGS.put("9", "H");
		ENCODINGS.put("10","I");
		ENCODINGS.put("11","J");
		ENCODINGS.put("12","K");
		ENCODINGS.put("13","L");
		ENCODINGS.put("16","W");
	}
	
	
	/** Segments that logically apply at interchange level (header/trailers, etc.). */
	private static String INTERCHANGE_SEGS[] = {
		"ISA", "IEA",
		"ISB", "ISE",
		"TA1", "TA3",
		"DXS", "DXE",
		"ICS", "ICE",
		"BG",  "EG"
	};
	
	/** Segments that logically apply at the group level (header/trailers, etc.). */
	private static String GROUP_SEGS[] = {
		"GS", "GE"
	};
	
	/** Segments that logically are used in the header area. */
	private static String HEADER_SEGS[] = {
		"ST",  "GS", "ISA", "DXS", "BG",  "ICS"
	};
	
	/** Segments that logically are used in the trailer area. */
	private static String TRAILER_SEGS[] = {
		"SE", "GE", "IEA", "DXE", "EG",  "ICE"
	};
	
	@Override
	public int getSegmentLevel(String segment) {
		if (isOneOf(segment,INTERCHANGE_SEGS)) {
			return INTERCHANGE_LEVEL;
		} else if (isOneOf(segment,GROUP_SEGS)) {
			return GROUP_LEVEL;
		} else {
			return MESSAGE_LEVEL;
		}
	}
	 
	@Override
	public int getSegmentType(String segment) {
		if (isOneOf(segment,TRAILER_SEGS)) {
			return TRAILER_TYPE;
		} else if (isOneOf(segment,HEADER_SEGS)) {
			return HEADER_TYPE;
		} else {
			return DATA_TYPE;
		}
	}

	/**
	 * ISX01 is converted by CharHelpers.decodeSymbol and becomes the release character. A blank
	 * ISX02 is ignored.
	 */
	void contextISX(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// ISX segment sets the release character and the character encoding.
		//
		String isx01 = sg.getTokenValue(StandardAddress.P1);
		if (isx01 != null) {
			getEDI().getSymbol().setRelease(CharHelpers.decodeSymbol(isx01),3);
		}
		
		// Character encoding.
		//
		String isx02 = sg.getTokenValue(StandardAddress.P2);
		if (isx02 != null) {
			isx02 = isx02.trim().toUpperCase();
			if (!isx02.isEmpty()) {
				String charset = ENCODINGS.get(isx02);
				if (charset == null) {
					getEDI().error(223, new StandardContext((StandardSegment)sg,StandardAddress.P2), isx02);
				} else {
					getEDI().getCharset().setRepetoir(charset);
				}
			}
		}
	}
	
	void contextGS(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		X12Version ver = (X12Version) getVersionInfo();
		
		// Explicitly set group to force error/warning context.
		setGroup(sg);
		
		// Capture controlling agency.
		setControllingAgency(sg.getTokenValue(StandardAddress.P7));
		
		// Version from GS08, unless forced.
		String gs08 = sg.getTokenValue(StandardAddress.P8);
		if (getEDI().getForcedVersion() != null) { gs08 = getEDI().getForcedVersion(); }
		// With no GS08 and no forced version, the last entry of getVersions is used, which is the
		// highest version probed, since the list is ascending. Warning 66 shows "--" as the old
		// value, and error 4 follows when autofill may not supply GS08.
		if (Is.isEmpty(gs08)) {
			// No version, default to greatest version found in repository.
			String version = getVersions();
			int comma = version.lastIndexOf(',');
			version = version.substring(comma + 1);
			EDIContext context = sg.createContext(StandardAddress.P8);
			m_edi.warning(66, context, getName(), "--", version);
			ver.setISAVersion(version);
			if (!m_edi.canAutoFill(sg, StandardAddress.P8)) {
				m_edi.error(4, context, "--");
			}
		}
		
		// The possibly empty gs08 is still passed to setGSVersion. The checkPre3030 correction
		// runs only when nothing is forced and GS08 may be autofilled.
		ver.setGSVersion(gs08);
		if (getEDI().getForcedVersion() == null && m_edi.canAutoFill(sg, StandardAddress.P8)) {
			String bestVersion = ver.checkPre3030();
			if (bestVersion != null) {
				m_edi.warning(66, new StandardContext((StandardSegment)sg,StandardAddress.P8),
						getName(), gs08, bestVersion);
				ver.setISAVersion(bestVersion);
			}
		}
		
		// Set flags based on capabilities for this version, and load repository.
		m_usesRepeat = !ver.isPreRepeat();
		m_longGS04 = ver.usesLongGS04();
		resetRepository(ver, null);
		m_autofiller.loadAccumulators("XHB",ver.getInternalVersion(), "CTT");
	}
	
	void contextST(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		String messageName = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1));
		
		// Override message name by option.
		//
		if (m_edi.getForcedMessage() != null) {
			messageName = m_edi.getForcedMessage();
			
			// Drop a trailing letter.
			if (messageName.length() == 4 && messageName.matches("[0-9][0-9][0-9][A-Z]")) {
				messageName = messageName.substring(0,3);
			}
		}
		
		// Ensure exists.
		if (Is.isEmpty(messageName) || !Is.isDigits(messageName)) {
			// An empty or non-numeric name is a plain error in strict mode and fatal otherwise.
			if (m_edi.getChecksStrict()) {
				m_edi.error(4, "718", "6", sg.createContext(StandardAddress.P1));
			} else {
				m_edi.fatal(4, "718", "6", sg.createContext(StandardAddress.P1));
			}
		}
		
		// Ensure is length 3 (pad on the left when autofilling).
		if (messageName != null && messageName.length() != 3) {
			// The error number depends on the direction: 5 for longer than three, 6 for shorter,
			// with the actual length and 3 as arguments. When autofill is allowed, a short name is
			// padded with zeros on the left, "85" giving "085"; a long one is kept.
			m_edi.error((messageName.length() > 3 ? 5 : 6), "718", "6",
					sg.createContext(StandardAddress.P1),
					Integer.toString(messageName.length()),
					"3");
			if (m_edi.canAutoFill(sg,StandardAddress.P1)) {
				messageName = Str.lpad(messageName, 3, '0');
			}
		}
		
		setMessageType(messageName);
		
		// Must have version to lookup message name (uses internal version).
		if (getVersionInfo().getInternalVersion() == null) {
			m_edi.fatal(55, new EDIContext(sg,StandardAddress.P8), "GS08","GS");
			return;
		}
		
		// Load dictionary for this message.
		resetRepository(getVersionInfo(), messageName);
		
		// Lookup message name.
		String msgname = lookupMessage(messageName);
		if (msgname != null) {
			setMessageName(msgname);
		} else {
			// Unknown or unsupported message.
			if (m_edi.getValidate() && messageName != null) {
				if (m_edi.getChecksStrict()) {
					m_edi.fatal(52, "718", "1",
							new EDIContext(sg, StandardAddress.P1),
							getMessageType(), getVersionInfo().getExternalVersion());
				} else {
					m_edi.error(52, "718", "1",
							new EDIContext(sg, StandardAddress.P1),
							getMessageType(), getVersionInfo().getExternalVersion());
				}
			}
		}
		
		if (messageName != null) {
			loadGroups("XGB",getVersionInfo().getInternalVersion(),messageName,normal);
		}
		
		setFirstVersionInfo();
	}
	
	void contextSE(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// Reset stuff.
		setMessageType(null);
		setMessageName(null);
	}
	
	void contextGE(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		unsetGroup(sg);
	}
	
	void contextIEA(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// An IEA inside an open group reports error 76 and closes the group. An IEA without an
		// open interchange reports error 152, and inInterchange is cleared in every case.
		if (m_ingroup) {
			// GS without GE.
			m_edi.error(76,new EDIContext(sg),"GS","GE");
			m_ingroup = false;
		}
		
		// Check interchange nesting.
		if (!inInterchange) {
			getEDI().error(152, this.currentSegmentContext());
		}
		inInterchange = false;

	}
	
	@Override
	public String decodeResponseValue(String table, String value, boolean quietIfNull)
	throws ConverterException {
		// An empty table or value returns null without any lookup or error.
		if (Is.isEmpty(table) || Is.isEmpty(value)) {
			return null;
		}
		Object o = null;
		try {
			o = decodeValue(table, value);
			// Try quick or cascaded lookups.
			if (o instanceof String) { return (String)o; }
			// A non-null result that is not a String leads to a second lookup through the response
			// repository connection, if one exists. Only String results are returned. A null first
			// result with quietIfNull false reports error 8.
			if (o != null) {
				// Try repository connection.
				RepositoryConnection rc = getResponseRepositoryConnection();
				if (rc != null) {
					o = getDialectHelper().decodeValue(table, value, rc);
					if (o instanceof String) { return (String)o; }
				}
			}
		} catch (IOException ioe) {
			throw new ConverterException(ioe);
		}
		if (o == null && !quietIfNull) {
			getEDI().error(8,null,value,table);
			return null;
		}
		return null;
	}
	
	public String lookupResponseElement(String elementName)
	throws ConverterException {
		// Looks in the current dictionary first and falls back to the response connection after
		// building its element cache; IOExceptions are wrapped in ConverterException.
		String name = lookupElement(elementName);
		if (name == null) {
			RepositoryConnection rc = getResponseRepositoryConnection();
			if (rc != null) {
				try {
					rc.createElementCache(this);
				} catch (IOException ioe) {
					throw new ConverterException(ioe);
				}
				name = rc.lookupElement(elementName);
			}
		}
		return name;
	}
	
	/**
	 * Picks another repository for response decoding. A HIPAA version starting "004010" maps to
	 * X12 "004010". A HIPAA version starting "005010" maps to HIPAA "005010X230". A pre-3030
	 * version maps to X12 at checkPre3030's version. Any other version, or no external version,
	 * gives null; connections come from RepositoryConnectionCache.
	 */
	private RepositoryConnection getResponseRepositoryConnection() {		
		X12Version version = null;
		RepositoryKey rk = null;
		if (getVersionInfo().getExternalVersion() == null) {
			return null;
		} else if (getVersionInfo().getExternalVersion().startsWith("004010") && this instanceof HIPAA) {
			version = new X12Version();
			version.setExternalVersion("004010");
			rk = new RepositoryKey("X12", getEDI().getExtender());
			rk.setVersionInfo(version);
		} else if (getVersionInfo().getExternalVersion().startsWith("005010") && this instanceof HIPAA){
			version = new X12Version();
			version.setExternalVersion("005010X230");
			rk = new RepositoryKey("HIPAA", getEDI().getExtender());
			rk.setVersionInfo(version);
		} else if (((X12Version) getVersionInfo()).isPre3030()) {
			version = new X12Version();
			version.setExternalVersion(((X12Version) getVersionInfo()).checkPre3030());
			rk = new RepositoryKey("X12", getEDI().getExtender());
			rk.setVersionInfo(version);
		}
		if (rk == null) {
			return null;
		} else {
			return RepositoryConnectionCache.getRepositoryConnection(
					rk, getDialectHelper(), version, getEDI().getExtender());
		}
	}
	
	@Override
	protected void incrementAccumulators(String segmentName) {
		m_autofiller.incrementAccumulators(segmentName);
	}
	
	@Override
	protected void incrementAccumulators(String segmentName, int position, int sub, int triplet, String value) {
		m_autofiller.incrementAccumulators(segmentName,position,sub,triplet,value);
	}
	
	@Override
	protected void resetAccumulators() {
		m_autofiller.resetAccumulators();
	}

	@Override
	protected void memoryStore(com.qualabex.xmlconverter.adapter.edi.Segment sg) {
		// m_current is updated even for null. ISA, DXS, ISB and ICS clear memory before storing,
		// so each interchange starts fresh. The other listed envelope segments are added, and data
		// segments are never stored, so memoryRecall (as in autoFinale's ISA13) sees envelope
		// values only.
		m_current = sg;
		if (sg == null) {
			return;
		}
		
		// Selectively memorize; interchange headers start a fresh memory.
		if (Str.in("ISA,DXS,ISB,ICS", sg.name(), ',')) {
			memoryClear();
			super.memoryStore(sg);
		} else if (Str.in("IEA,DXE,ISE,ISX,ICE,GS,GE,ST,SE,BG,EG,TA1,TA3", sg.name(), ',')) {
			super.memoryStore(sg);
		}
	}
	
	@Override
	protected void autofill(com.qualabex.xmlconverter.adapter.edi.Segment sg, boolean toEDI) throws IOException {
		m_autofiller.autofill(sg,toEDI);
	}
	
	@Override
	protected void validate(com.qualabex.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
			throws ConverterException {
		m_autofiller.validate(sg,toEDI);
	}

	@Override
	public DataTypeImpl[] getDataTypes() {
		return X12DataType.values();
	}

	@Override
	public void emitSample(XWriter xw, Flags flags) throws Exception {
		Sample sample = new Sample(xw,this,flags);
		sample.emitOpen( getName() );
		// Check if we can write header segments.
		if (!sample.segmentExists("DXS")) {
			flags.setInteractive(false);
		}
		String tag = flags.getMessageSequence()[0].getMessage();
		String user1, user2 = null;
		// The "XTF" lookup must exist (fatal=true); a missing entry gives "??". A value with a
		// comma is split into its first two characters and everything from index 3, so "AB,CD"
		// gives "AB" and "CD".
		user1 = getResource("XTF",flags.getInternalVersion(),null,true).get(tag);
		if (user1 == null) {
			user1 = "??";
		} else {
			if (user1.indexOf(',') > -1) {
				user2 = user1.substring(3);
				user1 = user1.substring(0,2);
			}
		}
		if (flags.wrapInterchanges()) { sample.emitOpen("INTERCHANGE"); }
		if (flags.getInteractive()) {
			sample.startSegment("DXS");
			sample.emitElement(1, 0, 0, "ISENDER");
			sample.emitElement(null, 2, 0, 0, user1, user2);
			sample.emitElement(3, 0, 0, getVersionInfo().getInternalVersion());
			sample.emitElement(4, 0, 0, "99999");
			sample.emitElement(5, 0, 0, "IRECEIVER");
			sample.emitElement(6, 0, 0, "T");
		} else {
			sample.startSegment("ISA");
			sample.emitElement(1, 0, 0, "00");
			sample.emitElement(2, 0, 0, "          ");
			sample.emitElement(3, 0, 0, "00");
			sample.emitElement(4, 0, 0, "          ");
			sample.emitElement(5, 0, 0, "ZZ");
			sample.emitElement(6, 0, 0, "ISENDER        ");
			sample.emitElement(7, 0, 0, "ZZ");
			sample.emitElement(8, 0, 0, "IRECEIVER      ");
			sample.emitElement(9, 0, 0,  (flags.isXQuery() ? "{ local:thisDate(6) }" : Sample.randomDate(6)[0]));
			sample.emitElement(10, 0, 0, (flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(4)[0]));
			// ISA11 holds the repeat character only when the version uses one and "U" otherwise;
			// ISA12 takes the first five characters of the internal version, "004010" giving
			// "00401".
			if (this.usesRepeat()) {
				sample.emitElement(11, 0, 0, Character.toString( this.getSymbol().charRepeat() ));
			} else {
				sample.emitElement(11, 0, 0, "U");
			}
			sample.emitElement(12, 0, 0, flags.getInternalVersion().substring(0,5));
			sample.emitElement(13, 0, 0, "999999999");
			sample.emitElement(14, 0, 0, "0");
			sample.emitElement(15, 0, 0, "T");
			sample.emitElement(16, 0, 0, Character.toString( this.getSymbol().charComponent() ));
		}
		sample.endSegment();
		if (flags.wrapGroups()) { sample.emitOpen("GROUP"); }
		if (!flags.getInteractive()) {
			sample.startSegment("GS");
			sample.emitElement(null, 1, 0, 0, user1, user2);
			sample.emitElement(2, 0, 0, "ASENDER");
			sample.emitElement(3, 0, 0, "ARECEIVER");
			// Versions with major number 3 or lower take a six-digit GS04 date; later ones take
			// eight digits.
			if (flags.getInternalVersion().charAt(2) <= '3') {
				sample.emitElement(4, 0, 0, (flags.isXQuery() ? "{ local:thisDate(6) }" : Sample.randomDate(6)[0]));
			} else {
				sample.emitElement(4, 0, 0, (flags.isXQuery() ? "{ local:thisDate(8) }" : Sample.randomDate(8)[0]));
			}
			sample.emitElement(5, 0, 0, (flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(4)[0]));
			sample.emitElement(6, 0, 0, "888888888");
			sample.emitElement(7, 0, 0, "X");
			sample.emitElement(8, 0, 0, flags.getInternalVersion());
			sample.endSegment();
		}
		sample.emitOpen("TS_" + tag);
		// The segment count restarts before ST so that SE01 counts only the transaction set's
		// segments.
		sample.resetSegmentCount();
		sample.startSegment("ST");
		sample.emitElement(1, 0, 0, tag);
		sample.emitElement(2, 0, 0, "777777777");
		// ST03 is written only for HIPAA and only when the runtype at that position exists and is
		// in use.
		if (this instanceof HIPAA &&
			sample.getRuntype(3, 0, 0) != null && !sample.getRuntype(3, 0, 0).isNotUsed()) {
			sample.emitElement(3, 0, 0, flags.getInternalVersion());
		}
		sample.endSegment();
		sample.emitBody(1,0);
		sample.startSegment("SE");
		sample.emitElement(1, 0, 0, ""+sample.getSegmentCount());
		sample.emitElement(2, 0, 0, "777777777");
		sample.endSegment();
		sample.emitClose();
		if (flags.getInteractive()) {
			sample.startAndEndSegment("DXE");
		} else {
			sample.startSegment("GE");
			sample.emitElement(1, 0, 0, "1");
			sample.emitElement(2, 0, 0, "888888888");
			sample.endSegment();
			if (flags.wrapGroups()) { sample.emitClose(); }
			sample.startSegment("IEA");
			sample.emitElement(1, 0, 0, "1");
			sample.emitElement(2, 0, 0, "999999999");
			sample.endSegment();
		}
		if (flags.wrapInterchanges()) { sample.emitClose(); }
		sample.emitClose();
	}

	@Override
	public String[] randomValue(Runtype rt) {
		// Picks a sample generator by the first character of the runtype's type: b, d, i, n, r, s
		// and t map to B, DT, ID, N, R, AN and TM. The second array slot is always null, and any
		// other letter throws InternalConverterError.
		switch (rt.type().charAt(0)) {
		case 'b': return new String[] { X12DataType.B.getImplementation().sample(rt), null };
		case 'd': return new String[] { X12DataType.DT.getImplementation().sample(rt), null };
		case 'i': return new String[] { X12DataType.ID.getImplementation().sample(rt), null };
		case 'n': return new String[] { X12DataType.N.getImplementation().sample(rt), null };
		case 'r': return new String[] { X12DataType.R.getImplementation().sample(rt), null };
		case 's': return new String[] { X12DataType.AN.getImplementation().sample(rt), null };
		case 't': return new String[] { X12DataType.TM.getImplementation().sample(rt), null };
		default: throw new InternalConverterError(
				"Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
		}
	}

	@Override
	public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String name, int segmentNumber)
			throws ConverterException {
		return new X12Segment(this, name, segmentNumber);
	}

	@Override
	public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder source,
			int segmentNumber, int position) throws ConverterException {
		return new X12Segment(this,name,source,segmentNumber,0);
	}

	@Override
	public VersionInfo createVersionInfo() {
		return new X12Version();
	}

	@Override
	public VersionInfo createSchemaGenVersionInfo(String version, String messageName, EDI edi) {
		X12Version xver = new X12Version();
		xver.setExternalVersion(version, messageName);
		if (edi != null) { xver.setHipaaType("HIPAA" + edi.getAutoDetectHIPAA()); }
		return xver;
	}

	@Override
	public X12Helper getDialectHelper() {
		return X12Helper.getInstance();
	}
	
	@Override
	protected Tokenizer createEDITokenizer(EDI edi) {
		return new X12Tokenizer(edi,this);
	}
	
	@Override
	public void writeResponse(EDITestListener listener, XWriter xw) throws Exception {
		// A new X12Response is built for each call and writes the response for the listener's
		// results.
		new X12Response(this).writeResponse(listener,xw);
	}
}
