package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Flags;
import com.qualabex.xmlconverter.adapter.edi.HandlerBase;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.SegWrapper;
import com.qualabex.xmlconverter.adapter.edi.SegmenterBase;
import com.qualabex.xmlconverter.adapter.edi.StandardDialect;
import com.qualabex.xmlconverter.adapter.edi.StandardVersion;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.TokenReceiver;
import com.qualabex.xmlconverter.adapter.edi.Tokenizer;
import com.qualabex.xmlconverter.adapter.edi.Tree3;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Segment;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * AL3: the ACORD AL3 dialect, a flat file of fixed-width group records.
 * <p>
 * Each record starts with its group code, a digit for the level followed by three characters
 * ("1MHG", "2TRG", "5BIS"), which is the segment name. The group header goes on with these parts:
 * <ol>
 * <li>the group length, three digits, the length of the whole record;</li>
 * <li>the group version, one character;</li>
 * <li>the level reference, two characters, a letter and a digit ("B1");</li>
 * <li>the reference sequence, 7 characters;</li>
 * <li>the parent group, the code of the record this one belongs to, 4 characters;</li>
 * <li>the parent level, the level reference of that record, 2 characters;</li>
 * <li>the parent sequence, 7 characters.</li>
 * </ol>
 * Groups of levels 1 to 4 (the message and transaction headers and trailers) have the first three
 * parts, a 10-character header; data groups, of levels 5 and up, have all seven, a 30-character
 * header. The fields of the group follow, each as wide as the maximum length of its element. A
 * line end may follow each record; a record cut short by a line end is a compressed record, whose
 * missing fields are blank.
 * <p>
 * As for GENERIC, the group codes of the interchange and message boundaries are parameters,
 * <code>is</code> (default 1MHG), <code>ie</code> (3MTG) and <code>ms</code> (2TRG). A message has
 * no end group: it ends before the next message or interchange boundary, where the artificial
 * segment "___" closes it. The message is the one forced with the <code>message</code> parameter;
 * without one and with <code>/reorder=nest</code>, its structure is inferred from the level
 * references of its records (see {@link #getInferred()}).
 * <p>
 * The dictionary has a single version, {@link #AL3_VERSION}: tables ASB, AEB, ACB, AMB, AGB (by
 * message) and ATB (code lists, by element).
 */
public class AL3 extends StandardDialect {
	/**
	 * The version of the AL3 dictionary tables.
	 */
	public static final String AL3_VERSION;

	/**
	 * The long names of the parts of the group header, by part number less one.
	 */
	public static final String[] LONGS = { "GroupLength", "GroupVersion", "ReferenceLevel", "ReferenceSequence",
			"ParentGroup", "ParentLevel", "ParentSequence" };

	/**
	 * The widths of the parts of the group header, by part number less one.
	 */
	static final int[] WIDTHS = { 3, 1, 2, 7, 4, 2, 7 };

	/**
	 * The artificial segment that ends a message.
	 */
	static final String THE_END = "___";

	/**
	 * The name of an inferred message when no message is forced.
	 */
	private static final String INFERRED = "TRANSACTION";

	static {
		AL3_VERSION = "ALL";
	}

	private String m_is, m_ie, m_ms;
	private String m_message;
	private String m_msg = null;
	private boolean m_start = false;
	private boolean m_inLoops = false;
	private MessageDefinition m_inferred = null;

	public AL3(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
		super(edi, out, parser);
		ConverterFactory.isAuthorized(8);
		init();
		try {
			loadDictionary(null);
		} catch (ConverterException ce) {
			throw ce;
		} catch (IOException ioe) {
			throw new ConverterException(ioe);
		}
	}

	public AL3() throws ConverterException {
		init();
	}

	private void init() {
		m_is = getCleansedParameter("is", "1MHG");
		m_ie = getCleansedParameter("ie", "3MTG");
		m_ms = getCleansedParameter("ms", "2TRG");
		m_message = m_edi.getForcedMessage();
		if (m_edi.getForcedVersion() != null)
			((StandardVersion) getVersionInfo()).setInternalVersion(m_edi.getForcedVersion());
	}

	private String getCleansedParameter(String param, String defaultValue) {
		String s = m_edi.getAdapterParam(param);
		return Is.isEmpty(s) ? defaultValue : s.trim();
	}

	@Override
	public char getCode() {
		return 'A';
	}

	@Override
	public String getName() {
		return "AL3";
	}

	@Override
	public Map<Context, Segment> getContextSegments() {
		Map<Context, Segment> map = new HashMap<Context, Segment>();
		map.put(Context.START_INTERCHANGE, getSpecifiedContextSettings(Context.START_INTERCHANGE, Str.nth(m_is, 1, ','), true, 1));
		map.put(Context.START_MESSAGE, getSpecifiedContextSettings(Context.START_MESSAGE, Str.nth(m_ms, 1, ','), true, 1));
		map.put(Context.END_INTERCHANGE, getSpecifiedContextSettings(Context.END_INTERCHANGE, Str.nth(m_ie, 1, ','), true, 1));
		return map;
	}

	@Override
	public boolean isValidMessageName(String name) {
		// An uppercase letter followed by uppercase letters or digits, as the inferred TRANSACTION.
		return name != null && name.matches("[A-Z][A-Z0-9]*");
	}

	@Override
	public String getMessageStartName() {
		return m_ms;
	}

	@Override
	public String getMessageEndName() {
		// Messages end with the artificial segment, which is not part of their structure.
		return "";
	}

	@Override
	public VersionInfo createVersionInfo() {
		StandardVersion version = new StandardVersion();
		version.setInternalVersion(AL3_VERSION);
		return version;
	}

	/**
	 * Level 1 for the interchange boundaries, 3 (message) for everything else; AL3 has no groups.
	 */
	@Override
	public int getSegmentLevel(String name) {
		if (Str.in(m_is, name, ',') || Str.in(m_ie, name, ','))
			return INTERCHANGE_LEVEL;
		return MESSAGE_LEVEL;
	}

	/**
	 * Type 1 for the headers, 3 for the interchange trailer, 4 for the artificial end of a message
	 * and 2 for the data groups.
	 */
	@Override
	public int getSegmentType(String name) {
		if (Str.in(m_is, name, ',') || Str.in(m_ms, name, ','))
			return HEADER_TYPE;
		if (Str.in(m_ie, name, ','))
			return TRAILER_TYPE;
		if (THE_END.equals(name))
			return PHANTOM_TYPE;
		return DATA_TYPE;
	}

	/*
	 * Dictionary
	 */

	@Override
	public void loadDictionary(String message) throws IOException {
		VersionInfo versInfo = getVersionInfo();
		if (getRepositoryKey().setVersionInfo(versInfo))
			clearRepositoryConnection();
		loadSegments();
		loadComposites();
		loadElements();
		loadMessages();
		if (message != null)
			loadGroups("AGB", versInfo.getInternalVersion(), message, normal);
	}

	@Override
	public Cache createSegmentCache(RepositoryKey versionKey) throws IOException {
		Cache asb = createSimpleCache(versionKey, "ASB");
		// The artificial end of a message is a known segment.
		asb.stuffSegment(THE_END, "Message End");
		return asb;
	}

	@Override
	public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "ACB");
	}

	@Override
	public Cache createElementCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "AEB");
	}

	@Override
	public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
		return createSimpleCache(versionKey, "AMB");
	}

	@Override
	public String getVersions() {
		return AL3_VERSION;
	}

	/**
	 * Returns the messages of the versions, one "version=message=description" line each, sorted by
	 * message within each version.
	 */
	@Override
	public String getMessages(String versions) {
		StrBuilder list = new StrBuilder(1000);
		for (String version : Str.split(versions, ',')) {
			TreeMap<String, String> tm = new TreeMap<String, String>();
			try {
				Bag bag = Repository.getVersionedTable("AMB-" + version);
				if (bag != null) {
					for (Iterator<String> t = bag.iterator(); t.hasNext();) {
						String k = t.next();
						if (k.charAt(k.length() - 1) == '*')
							continue;
						tm.put(k, version + '=' + k + '=' + bag.get(k));
					}
				}
			} catch (IOException ioe) {
			}
			for (String line : tm.values()) {
				if (list.length() > 0)
					list.append('\n');
				list.append(line);
			}
		}
		return list.toString();
	}

	/*
	 * Data types
	 */

	private static final Map<String, ProtoType> s_typemap = new HashMap<String, ProtoType>();

	static {
		for (AL3DataType type : AL3DataType.values())
			s_typemap.put(type.code(), type.getImplementation());
	}

	@Override
	public DataTypeImpl[] getDataTypes() {
		return AL3DataType.values();
	}

	/**
	 * @return the type of the internal type code, or null.
	 */
	ProtoType getTypeFor(String type) {
		return s_typemap.get(type);
	}

	/**
	 * AL3 types are named by their own external names: "u2" is N2, "n2" is S2, "m" is NM. A "*"
	 * suffix naming a code list is kept.
	 */
	@Override
	public String translateInternalToExternalType(String pdsType) {
		int star = pdsType.indexOf('*');
		ProtoType type = s_typemap.get(star == -1 ? pdsType : pdsType.substring(0, star));
		if (type == null)
			return super.translateInternalToExternalType(pdsType);
		return type.getExternalName() + (star == -1 ? "" : pdsType.substring(star));
	}

	@Override
	public String translateExternalToInternalType(String outside) {
		if (outside == null || outside.length() == 0)
			return "s";
		for (ProtoType type : s_typemap.values()) {
			if (type.getExternalName().equals(outside))
				return type.getInternalName();
		}
		return super.translateExternalToInternalType(outside);
	}

	@Override
	public AL3Helper getDialectHelper() {
		return AL3Helper.getInstance();
	}

	/*
	 * Segments and records
	 */

	@Override
	public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String name, int index)
			throws ConverterException {
		return new AL3Segment(this, name, index);
	}

	@Override
	public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder raw, int index,
			int line) throws ConverterException {
		return new AL3Segment(this, name, raw, index, line);
	}

	@Override
	protected Tokenizer createEDITokenizer(EDI edi) {
		return new AL3Tokenizer(this);
	}

	@Override
	protected HandlerBase createHandler(EDI edi) throws IOException {
		return new AL3Handler(edi, this);
	}

	/**
	 * AL3 has no separators; the records are cut by their group lengths.
	 */
	@Override
	public void forceDialect(UnoBuffer buffer) {
		getParser().setSegmenter(new AL3Segmenter(getEDI(), buffer));
	}

	/**
	 * @return the name without the variant suffix that a '_' from index 2 on starts: "5BIS_2" gives
	 *         "5BIS".
	 */
	static String baseName(String name) {
		if (name.startsWith("_"))
			return name;
		int under = name.indexOf('_', 2);
		return under == -1 ? name : name.substring(0, under);
	}

	/**
	 * @return true for a data group, whose level is not 1 to 4, so it has the full group header.
	 */
	static boolean isDataGroup(String name) {
		return name.length() > 0 && (name.charAt(0) < '1' || name.charAt(0) > '4') && !THE_END.equals(name);
	}

	/**
	 * @return the length of the group header of the segment: 10, or 30 for a data group.
	 */
	static int headerLength(String name) {
		int parts = isDataGroup(name) ? WIDTHS.length : 3;
		int length = 4;
		for (int part = 0; part < parts; part++)
			length += WIDTHS[part];
		return length;
	}

	/**
	 * @return the part of the group header of a record, as it is in the record, or "" if the record
	 *         is too short to hold it.
	 */
	static String headerPart(CharSequence record, int part) {
		int ofs = 4;
		for (int p = 1; p < part; p++)
			ofs += WIDTHS[p - 1];
		int end = Math.min(ofs + WIDTHS[part - 1], record.length());
		return ofs >= end ? "" : record.subSequence(ofs, end).toString();
	}

	/**
	 * @return the width of a field: the maximum length of its element, or the sum of the widths of
	 *         its components.
	 */
	static int width(Runtype rt) {
		if (!rt.isComplex())
			return rt.maximum();
		int width = 0;
		for (int sub = 1; sub <= rt.getChildCount(); sub++)
			width += width(rt.get(sub));
		return width;
	}

	/*
	 * Contexts
	 */

	/**
	 * The interchange starts at the is group, which loads the dictionary, and ends at the ie group.
	 * A message starts at the ms group and ends at the artificial end segment.
	 */
	@Override
	protected void deduceContext(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
		String name = sg.name();
		if (Str.in(m_is, name, ',')) {
			m_context = Context.START_INTERCHANGE;
			incrementAllReset();
			loadDictionary(null);
		} else if (Str.in(m_ie, name, ',')) {
			m_context = Context.END_INTERCHANGE;
		} else if (Str.in(m_ms, name, ',')) {
			String message = m_message;
			MessageDefinition inferred = null;
			if (message == null && m_edi.toXML() && m_edi.getReorder() == 'n' && m_parser != null) {
				inferred = infer(sg);
				message = INFERRED;
			}
			setMessageType(message);
			loadDictionary(message);
			if (inferred != null) {
				m_inferred = inferred;
				setMessageDefinition("AGB", getVersionInfo().getInternalVersion(), inferred);
			}
			setFirstVersionInfo();
			m_context = Context.START_MESSAGE;
			m_start = true;
		} else if (THE_END.equals(name)) {
			m_context = Context.END_MESSAGE;
			setMessageType(null);
			m_start = false;
		} else {
			m_context = Context.NONE;
		}
	}

	/**
	 * Infers the structure of the message that starts with the segment from the level references
	 * of its records, read ahead up to the next boundary. Records without a level reference are at
	 * the top of the message; the records of each level reference form a loop named after it, which
	 * is inside the loop of its parent level. Steps come in the order they are first met, and each
	 * may repeat.
	 */
	private MessageDefinition infer(com.qualabex.xmlconverter.adapter.edi.Segment start) throws IOException {
		List<String> top = new ArrayList<String>();
		Map<String, List<String>> loops = new LinkedHashMap<String, List<String>>();
		Map<String, String> ids = new HashMap<String, String>();
		top.add(start.name() + "!1");
		for (int n = start.getSegNum() + 1;; n++) {
			SegWrapper sw = m_parser.getSegment(n);
			if (sw == null)
				break;
			String name = sw.getName();
			if (Str.in(m_ms, name, ',') || Str.in(m_ie, name, ',') || Str.in(m_is, name, ','))
				break;
			List<String> items = top;
			if (isDataGroup(name)) {
				String level = headerPart(sw.getBuffer(), 3).trim();
				if (level.length() > 0)
					items = loop(level, headerPart(sw.getBuffer(), 6).trim(), top, loops, ids);
			}
			String step = name + "?0";
			if (!items.contains(step))
				items.add(step);
		}
		top.add(THE_END + "!1");
		Map<String, String> bag = new HashMap<String, String>();
		bag.put("$S0", join(top));
		for (Map.Entry<String, List<String>> me : loops.entrySet())
			bag.put(ids.get(me.getKey()), join(me.getValue()));
		return new MessageDefinition(INFERRED, bag);
	}

	/**
	 * Returns the steps of the loop of a level, making the loop, inside the loop of its parent level
	 * or at the top, when it is first met.
	 */
	private static List<String> loop(String level, String parent, List<String> top, Map<String, List<String>> loops,
			Map<String, String> ids) {
		List<String> items = loops.get(level);
		if (items == null) {
			items = new ArrayList<String>();
			loops.put(level, items);
			String id = "$S" + loops.size();
			ids.put(level, id);
			List<String> outer = parent.length() == 0 || parent.equals(level) ? top : loop(parent, "", top, loops, ids);
			outer.add(id + "?0\"" + level + '"');
		}
		return items;
	}

	private static String join(List<String> items) {
		StrBuilder sb = new StrBuilder();
		for (String item : items) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * @return the message structure last inferred from the data, or null if none was.
	 */
	public MessageDefinition getInferred() {
		return m_inferred;
	}

	/**
	 * Told by the handler that a GROUP_ loop of the XML starts; the records within take their
	 * references from the loops.
	 */
	public void startUsed() {
		m_inLoops = true;
	}

	/**
	 * Told by the handler that all the loops of the XML have ended again.
	 */
	public void endUsed() {
		m_inLoops = false;
	}

	boolean inLoops() {
		return m_inLoops;
	}

	@Override
	protected String extractMessageNameFromStartSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg) {
		if (Str.in(m_ms, sg.name(), ',')) {
			// Saved so extractMessageNameFromEndSegment can report which message the boundary
			// closes.
			m_msg = getMessageType();
			return m_msg;
		}
		return null;
	}

	@Override
	protected String extractMessageNameFromEndSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg) {
		// Any boundary closes the pending message; the name is returned once and then cleared.
		String name = sg.name();
		boolean end = THE_END.equals(name) || Str.in(m_ie, name, ',') || Str.in(m_is, name, ',');
		if (!end)
			return null;
		String m = m_msg;
		m_msg = null;
		return m;
	}

	@Override
	protected boolean isGroupStart(String name) {
		return false;
	}

	@Override
	protected boolean isGroupEnd(String name) {
		return false;
	}

	@Override
	protected boolean isMessageStart(String name) {
		return Str.in(m_ms, name, ',');
	}

	@Override
	protected boolean isMessageEnd(String name) {
		return THE_END.equals(name);
	}

	@Override
	public boolean isFinale(String name) {
		return Str.in(m_ie, name, ',');
	}

	@Override
	protected boolean isReset(String name) {
		return isFinale(name) || THE_END.equals(name);
	}

	@Override
	public String getIgnoredSegment() {
		return THE_END;
	}

	@Override
	protected boolean usesImplicitGroups() {
		return false;
	}

	/**
	 * Closes an open message with the artificial end segment before the next message start or the
	 * interchange boundaries: as EDI (which writes nothing) without an XML writer, else as XML.
	 */
	@Override
	public void checkMessageEnd(String segName, XWriter xw, UnoWriter output) throws Exception {
		if (!m_start)
			return;
		if (segName.startsWith(THE_END) || Str.in(m_ms, segName, ',') || Str.in(m_ie, segName, ',')
				|| Str.in(m_is, segName, ',')) {
			if (xw == null) {
				createSegment(THE_END, m_edi.getSegnum() - 1).writeEDI(output);
			} else {
				notifyOfArtificialEnd();
				createSegment(THE_END, m_edi.getSegnum() - 1).writeXML(xw);
			}
		}
	}

	@Override
	public void endStream(XWriter xw) throws Exception {
		// A message still open at the end of the input is closed with the artificial end segment.
		if (m_start && xw != null) {
			notifyOfArtificialEnd();
			createSegment(THE_END, m_edi.getSegnum() - 1).writeXML(xw);
		}
		super.endStream(xw);
	}

	@Override
	public boolean isMessageElement(String localName, boolean isStartElement) throws IOException {
		if (localName.equals(m_message) || localName.equals(INFERRED))
			return true;
		Bag bag = Repository.getVersionedTable("AMB-" + getVersionInfo().getInternalVersion());
		return bag != null && bag.containsKey(localName);
	}

	@Override
	public void setHandlerMessage(String message) {
		m_message = message;
	}

	/*
	 * Samples
	 */

	/**
	 * Writes a sample of the first message of the sequence between the interchange boundary groups.
	 */
	@Override
	public void emitSample(XWriter xw, Flags flags) throws Exception {
		Sample sample = new Sample(xw, this, flags);
		sample.emitOpen(getName());
		if (flags.wrapInterchanges())
			sample.emitOpen("INTERCHANGE");
		sample.emitSegment(Str.nth(m_is, 1, ','), flags.getEmitOptionalElements(), null);
		Flags.FlagsMessage[] fm = flags.getMessageSequence();
		sample.emitOpen(fm[0].getMessage());
		loadGroups("AGB", fm[0].getInternalVersion(), fm[0].getMessage(), normal);
		sample.emitBody(0, 0);
		sample.emitClose();
		sample.emitSegment(Str.nth(m_ie, 1, ','), flags.getEmitOptionalElements(), null);
		if (flags.wrapInterchanges())
			sample.emitClose();
		sample.emitClose();
	}

	@Override
	public String[] randomValue(Runtype rt) {
		ProtoType type = s_typemap.get(rt.type());
		if (type == null)
			throw new InternalConverterError("Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
		return new String[] { type.sample(rt), null };
	}

	/**
	 * Cuts the input into records: each is as long as its group length says, or up to a line end
	 * that comes first. Line ends, blanks and NUL characters between records are skipped.
	 */
	static class AL3Segmenter extends SegmenterBase {
		AL3Segmenter(EDI edi, UnoBuffer buffer) {
			m_edi = edi;
			m_inBuffer = buffer;
		}

		@Override
		public int getEatenEolLately() {
			return -1;
		}

		@Override
		public SegWrapper getSegment(int segnum) throws IOException {
			initContext(segnum);
			m_edi.setContextProvider(this);
			try {
				stripLeadingCharacters();
				if (m_inBuffer.peekChar(0) == -1)
					return null;
				StringBuilder code = new StringBuilder(4);
				for (int i = 0; i < 4; i++) {
					int c = m_inBuffer.peekChar(i);
					if (c == -1 || c == '\r' || c == '\n')
						break;
					code.append((char) c);
				}
				m_currSegname = code.toString();
				// A group length that is not three digits, or too short for the code, leaves the
				// record to end at the line end.
				int length = 0;
				for (int i = 4; i < 7 && length >= 0; i++) {
					int c = m_inBuffer.peekChar(i);
					length = c >= '0' && c <= '9' ? length * 10 + c - '0' : -1;
				}
				if (length < 4)
					length = -1;
				StrBuilder sb = new StrBuilder(length > 0 ? length : 256);
				m_inLoc = 0;
				for (;;) {
					if (length >= 0 && m_inLoc >= length)
						break;
					int c = m_inBuffer.peekChar(m_inLoc);
					if (c == -1 || c == '\r' || c == '\n')
						break;
					sb.append((char) c);
					m_inLoc++;
				}
				m_inBuffer.consume(m_inLoc);
				// The line end after a record belongs to it.
				if (m_inBuffer.peekChar(0) == '\r')
					m_inBuffer.consume(1);
				if (m_inBuffer.peekChar(0) == '\n')
					m_inBuffer.consume(1);
				return new SegWrapper(m_edi, sb, m_currSegname, m_currSegnum);
			} finally {
				m_edi.resetContextProvider();
			}
		}
	}

	/**
	 * Cuts a record into its fields by their widths, after the group header, which the segment
	 * reads itself. A blank field gives an empty token. Characters past the last field that are not
	 * blank are given to the next position, where the segment reports them.
	 */
	static class AL3Tokenizer implements Tokenizer {
		private final AL3 m_al3;

		AL3Tokenizer(AL3 al3) {
			m_al3 = al3;
		}

		public void tokenize(com.qualabex.xmlconverter.adapter.edi.Segment sg, TokenReceiver receiver)
				throws ConverterException {
			StrBuilder buffer = sg.getBuffer();
			if (buffer == null || THE_END.equals(sg.name()))
				return;
			int ofs = ((AL3Segment) sg).readHeader(buffer);
			Tree3 tree = m_al3.getStructure(sg.name());
			for (int pos = 1; pos <= tree.size() && ofs < buffer.length(); pos++) {
				Runtype rt = tree.get(pos);
				if (rt.isComplex()) {
					for (int sub = 1; sub <= rt.getChildCount() && ofs < buffer.length(); sub++) {
						Runtype rs = rt.get(sub);
						ofs = field(receiver, rs, new AL3Address(pos, sub), buffer, ofs, width(rs));
						if (ofs < 0)
							return;
					}
				} else {
					ofs = field(receiver, rt, m_al3.getDialectHelper().createAddress(pos), buffer, ofs, rt.maximum());
					if (ofs < 0)
						return;
				}
			}
			if (ofs < buffer.length() && Str.rtrim(buffer.substring(ofs), ' ').length() > 0) {
				receiver.newEDIToken(new TokenImpl(null, m_al3.getDialectHelper().createAddress(tree.size() + 1),
						buffer.substring(ofs), ofs, buffer.length()));
			}
		}

		/**
		 * Passes the field at ofs on, and returns the offset after it, or -1 when the receiver wants
		 * no more tokens.
		 */
		private static int field(TokenReceiver receiver, Runtype rt, com.qualabex.xmlconverter.meta.Address address,
				StrBuilder buffer, int ofs, int width) throws ConverterException {
			int end = Math.min(ofs + width, buffer.length());
			String value = buffer.substring(ofs, end);
			if (Str.rtrim(value, ' ').length() == 0)
				value = "";
			if (!receiver.newEDIToken(new TokenImpl(rt, address, value, ofs, end)))
				return -1;
			return end;
		}
	}
}
