package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Flags;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardDialect;
import com.qualabex.xmlconverter.adapter.edi.StandardSegmenter;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.qualabex.xmlconverter.adapter.edi.type.EdifactDataType;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implement the EDIFACT dialect (batch interchanges UNB/UNG/UNH, and interactive interchanges
 * UIB/UIH of syntax 4).
 * <p>
 * The separators come from the UNA service string advice, or else from the defaults of the syntax
 * identifier in UNB. The dictionary tables are named by the dialect code and an internal version:
 * the service segments of an interchange by its syntax (header) version, such as "ESB-30000" or
 * "ESB-40200", and the messages by their directory (body) version, such as "EMB-D96A",
 * "EGB-D96A-ORDERS" and "ESB-D96A". While a message is read, the segment, composite and element
 * tables of the directory are joined to those of the header version, so that both the service
 * segments and the message segments are known.
 */
public class EDIFACT extends StandardDialect {
    public EDIFACT(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
        ConverterFactory.isAuthorized(2);
        init();
    }

    public EDIFACT() throws ConverterException {
        init();
    }

    private void init() {
        m_wroteUNA = false;
        m_interactive = false;
    }

    protected static final String NAME = "EDIFACT";     // Dialect name.

    /** Stands for the message name of a header that gives none. */
    private static final String NO_MESSAGE = "XXXXXX";

    /** Text of error 65 when a count differs from the number counted. */
    private static final String COUNT_FAILED = "{0} must give the number counted, {3}";
    /** Text of error 65 when a trailer does not repeat the reference of its header. */
    private static final String MATCH_FAILED = "{0} must repeat {1}";

    private boolean m_wroteUNA;                         // A UNA has been written before a UNB.
    private boolean m_interactive;                      // Within an interactive (UIB/UIH) exchange.
    private boolean m_inInterchange = false;            // Between UNB and UNZ (or UIB and UIZ).
    private String m_interchangeHeader;                 // Header version given by UNB (or UIB).
    private String m_msg = null;                        // Tag of the message being read.

    @Override
    public char getCode() { return 'E'; }

    @Override
    public String getName() { return NAME; }

    @Override
    public Map<Context, com.qualabex.xmlconverter.meta.Segment> getContextSegments() {
        Map<Context, com.qualabex.xmlconverter.meta.Segment> map =
                new HashMap<Context, com.qualabex.xmlconverter.meta.Segment>();
        map.put(Context.START_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UNB", "Interchange Header", true, 1));
        map.put(Context.START_GROUP,
                new com.qualabex.xmlconverter.meta.Segment(this, "UNG", "Group Header", true, 1));
        map.put(Context.START_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UNH", "Message Header", true, 1));
        map.put(Context.END_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UNT", "Message Trailer", true, 1));
        map.put(Context.END_GROUP,
                new com.qualabex.xmlconverter.meta.Segment(this, "UNE", "Group Trailer", true, 1));
        map.put(Context.END_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "UNZ", "Interchange Trailer", true, 1));
        return map;
    }

    @Override
    public boolean isValidMessageName(String message) {
        // Message types are six capital letters, such as "ORDERS".
        return message != null && message.matches("[A-Z]{6}");
    }

    /**
     * Is this name a flavor of a message name?
     * @param localName Element name to test.
     * @param isStartElement True for a start element.
     * @return True when the name is a message type.
     */
    @Override
    public boolean isMessageElement(String localName, boolean isStartElement) {
        return isValidMessageName(localName);
    }

    /**
     * @return true once a UNA has been written before a UNB.
     */
    public boolean getWroteUNA() {
        return m_wroteUNA;
    }

    public void setWroteUNA(boolean wrote) {
        m_wroteUNA = wrote;
    }

    @Override
    public String getMessageStartName() {
        return "UNH";
    }

    @Override
    public String getMessageEndName() {
        return "UNT";
    }

    /** Segments that logically apply at interchange level (header/trailers, etc.). */
    private static String INTERCHANGE_SEGS[] = {
        "UNA", "UNB", "UNZ", "UIB", "UIZ"
    };

    /** Segments that logically apply at the group level (header/trailers, etc.). */
    private static String GROUP_SEGS[] = {
        "UNG", "UNE"
    };

    /** Segments that logically are used in the header area. */
    private static String HEADER_SEGS[] = {
        "UNA", "UNB", "UNG", "UNH", "UIB", "UIH"
    };

    /** Segments that logically are used in the trailer area. */
    private static String TRAILER_SEGS[] = {
        "UNT", "UNE", "UNZ", "UIT", "UIZ"
    };

    @Override
    public int getSegmentLevel(String segment) {
        if (isOneOf(segment, INTERCHANGE_SEGS)) {
            return INTERCHANGE_LEVEL;
        } else if (isOneOf(segment, GROUP_SEGS)) {
            return GROUP_LEVEL;
        } else {
            return MESSAGE_LEVEL;
        }
    }

    @Override
    public int getSegmentType(String segment) {
        if (isOneOf(segment, TRAILER_SEGS)) {
            return TRAILER_TYPE;
        } else if (isOneOf(segment, HEADER_SEGS)) {
            return HEADER_TYPE;
        } else {
            return DATA_TYPE;
        }
    }

    /**
     * True for the segment tag, alone or followed by an element separator.
     */
    private boolean is(String segmentName, String tag) {
        return segmentName != null && segmentName.startsWith(tag) &&
                (segmentName.length() == tag.length() ||
                 segmentName.charAt(tag.length()) == m_symbol.peekElement());
    }

    @Override
    protected boolean isMessageStart(String segmentName) {
        return is(segmentName, "UNH") || is(segmentName, "UIH");
    }

    @Override
    protected boolean isMessageEnd(String segmentName) {
        return is(segmentName, "UNT") || is(segmentName, "UIT");
    }

    @Override
    protected boolean isGroupStart(String segmentName) {
        return is(segmentName, "UNG");
    }

    @Override
    protected boolean isGroupEnd(String segmentName) {
        return is(segmentName, "UNE");
    }

    @Override
    public boolean isFinale(String segmentName) {
        return is(segmentName, "UNZ") || is(segmentName, "UIZ");
    }

    @Override
    protected boolean isReset(String segmentName) {
        // Only the interchange trailer resets.
        return isFinale(segmentName);
    }

    @Override
    public boolean autoFinale(XWriter xw, int segNum) throws Exception {
        String header = m_interactive ? "UIB" : "UNB";
        String trailer = m_interactive ? "UIZ" : "UNZ";
        if (isInMemory(trailer)) {
            return true;        // We're done already.
        }
        // UNZ02 repeats the control reference of UNB05, so the trailer is made up only when it
        // is known. An interactive trailer needs the UIB only.
        if (m_interactive ? isInMemory(header) : memoryRecall(header, 5) != null) {
            Segment sg = createSegment(trailer, segNum);
            // A null writer sends the segment out as EDI; otherwise it is written as XML.
            if (xw == null) {
                sg.writeEDI(m_out);
            } else {
                sg.writeXML(xw);
            }
            return true;        // We wrote the segment.
        } else {
            return false;       // No interchange header, not touching it.
        }
    }

    @Override
    protected void deduceInteractiveMode(Segment sg) {
        // Interactive headers switch the mode on, batch headers switch it off.
        String name = sg.name();
        if (name.equals("UIB") || name.equals("UIH")) {
            m_interactive = true;
        } else if (name.equals("UNB") || name.equals("UNH")) {
            m_interactive = false;
        }
    }

    @Override
    protected boolean isInteractive() {
        return m_interactive;
    }

    @Override
    public boolean supportsInteractive() {
        // Interactive exchanges need syntax 4; without a version the dialect can have them.
        return getVersionInfo().getSyntaxVersion() == null || getVersionInfo().supportsInteractive();
    }

    @Override
    protected String extractMessageNameFromStartSegment(Segment sg) throws ConverterException {
        if (!isMessageStart(sg.name())) {
            return null;
        }
        String msg = m_edi.getForcedMessage();
        if (msg == null) {
            msg = Str.trimWhitespace(messageName(sg));
        }
        m_msg = tag(formatMessageTag(Is.isEmpty(msg) ? NO_MESSAGE : msg), 0, 0, 0, null);
        return m_msg;
    }

    @Override
    protected String extractMessageNameFromEndSegment(Segment sg) {
        if (!isMessageEnd(sg.name())) {
            return null;
        }
        // The name is handed back once and then cleared.
        String m = m_msg;
        m_msg = null;
        return m;
    }

    /**
     * The message type of a message header: UNH02 component 1 (S009 0065), or UIH01 component 1
     * (S306 0065).
     */
    protected String messageName(Segment header) {
        return header.getTokenValue(header.name().equals("UIH") ? StandardAddress.P1S1 : StandardAddress.P2S1);
    }

    /**
     * The version of a message, from the version (0052) and release (0054) numbers of its
     * header: "D" and "96A" give "D96A".
     * @return the external version, or null if the header gives none
     */
    protected String messageVersion(Segment header) {
        int pos = header.name().equals("UIH") ? 1 : 2;
        String version = Str.trimWhitespace(header.getTokenValue(new StandardAddress(pos, 2, 1)));
        String release = Str.trimWhitespace(header.getTokenValue(new StandardAddress(pos, 3, 1)));
        if (Is.isEmpty(version) && Is.isEmpty(release)) {
            return null;
        }
        return ((EdifactVersion) getVersionInfo()).combineVerRel(version, release);
    }

    /**
     * Puts a message version into the version information.
     * @param version the external version
     * @param message the message type, or null
     */
    protected void setMessageVersion(EdifactVersion versionInfo, String version, String message) {
        versionInfo.setExternalVersion(version, message);
    }

    /**
     * The components of a message identifier (UNH02, or UIH01) for a sample message: type,
     * version, release and controlling agency.
     */
    protected String[] sampleMessageIdentifier(String message, String internalVersion) {
        String[] verRel = ((EdifactVersion) getVersionInfo()).splitVerRel(internalVersion);
        return new String[] { message, verRel[0], verRel[1], "UN" };
    }

    /**
     * The candidate internal versions that getVersions looks for in the repository, in
     * ascending order.
     */
    protected List<String> getVersionCandidates() throws IOException {
        return directoryVersions();
    }

    /**
     * The EDIFACT directory versions, then the syntax versions (of the service messages).
     */
    static List<String> directoryVersions() {
        List<String> list = new ArrayList<String>();
        for (String v : Str.split("881,891,892,901,902,911,912,921,932,S93A", ',')) {
            list.add(v);
        }
        // Directories "D93A" to "D92C", one century from 1993.
        for (int year = 93; year < 193; year++) {
            String yy = Integer.toString(100 + year % 100).substring(1);
            for (char c = 'A'; c <= 'C'; c++) {
                list.add("D" + yy + c);
            }
        }
        for (String v : Str.split("30000,40000,40100,40200", ',')) {
            list.add(v);
        }
        return list;
    }

    @Override
    public String getVersions() {
        StrBuilder list = new StrBuilder(1000);
        try {
            for (String v : getVersionCandidates()) {
                if (Repository.hasVersionedTable(getMessageNamingTable() + '-' + v)) {
                    if (list.length() > 0) { list.append(','); }
                    list.append(getVersionInfo().intToExt(v));
                }
            }
        } catch (IOException ioe) {
            // A repository read failure yields an empty list instead of an exception.
            return "";
        }
        return list.toString();
    }

    @Override
    public String getMessages(String version) {
        StrBuilder list = new StrBuilder(1000);
        // Input is a comma-separated list of versions. Each output line is "version=key=value",
        // sorted by key within each version. Keys ending in '*' are skipped. A version whose table
        // cannot be read adds nothing.
        for (String rel : Str.splitTrim(version, ',')) {
            if (rel.length() == 0) {
                continue;
            }
            TreeMap<String, String> tm = new TreeMap<String, String>();
            try {
                Bag b = Repository.getVersionedTable(getMessageNamingTable() + '-' + getVersionInfo().extToInt(rel));
                if (b != null) {
                    for (Iterator<String> t = b.iterator(); t.hasNext(); ) {
                        String k = t.next();
                        if (k.charAt(k.length() - 1) == '*') {
                            continue;   // Skip entries marked with '*'.
                        }
                        String v = b.get(k);
                        k = (rel + '=') + k;
                        tm.put(k, k + '=' + v);
                    }
                }
            } catch (IOException ioe) { }
            for (Iterator<String> i = tm.values().iterator(); i.hasNext(); ) {
                if (list.length() > 0) { list.append('\n'); }
                list.append(i.next());
            }
        }
        return list.toString();
    }

    /**
     * The internal version the dictionary tables are named by: the body version, or before a
     * message gives one, the header version.
     */
    protected String tableVersion(VersionInfo versionInfo) {
        String version = versionInfo.getInternalVersion();
        return version != null ? version : versionInfo.getIntHeadVersion();
    }

    @Override
    public Bag getResource(String name, String dialectVersion, String fileSuffix, boolean fatal) throws IOException {
        Bag bag = super.getResource(name, dialectVersion, fileSuffix, fatal);
        // Segments, composites and elements of a directory are joined to the service segments,
        // composites and elements of the header version; the directory's own entries win.
        if (bag == null || "SCE".indexOf(name.charAt(1)) < 0) {
            return bag;
        }
        String header = getVersionInfo().getIntHeadVersion();
        if (header == null || header.equals(dialectVersion)) {
            return bag;
        }
        Bag service = super.getResource(name, header, fileSuffix, false);
        if (service == null) {
            return bag;
        }
        return join(service, bag, name.charAt(1) == 'S');
    }

    /**
     * A table holding the entries of both tables, those of own replacing those of service.
     */
    @SuppressWarnings("unchecked")
    private static Bag join(Bag service, Bag own, boolean segments) {
        Bag joined = new Bag();
        if (segments) {
            Map<String, SegmentDefinition> map = new HashMap<String, SegmentDefinition>();
            Object sd = service.getAsObject("$SD");
            if (sd != null) {
                map.putAll((Map<String, SegmentDefinition>) sd);
            }
            sd = own.getAsObject("$SD");
            if (sd != null) {
                map.putAll((Map<String, SegmentDefinition>) sd);
            }
            joined.put("$SD", map);
        } else {
            for (Map.Entry<String, Object> e : service.entrySet()) {
                joined.put(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, Object> e : own.entrySet()) {
                joined.put(e.getKey(), e.getValue());
            }
        }
        return joined;
    }

    @Override
    public void loadDictionary(String messageName) throws IOException {
        VersionInfo vi = getVersionInfo();
        resetRepository(vi, true);
        if (messageName != null) {
            loadGroups(getCode() + "GB", tableVersion(vi), messageName, normal);
        }
    }

    /**
     * Connects to the repository for the version, and loads the segments, composites and
     * elements, and the list of messages if asked for.
     */
    protected void resetRepository(VersionInfo versionInfo, boolean messages) throws IOException {
        // The repository connection is dropped only when the version key actually changed.
        if (getRepositoryKey().setVersionInfo(versionInfo)) {
            clearRepositoryConnection();
        }
        loadSegments();
        loadComposites();
        loadElements();
        if (messages) {
            loadMessages();
        }
    }

    @Override
    public Cache createSegmentCache(RepositoryKey versionKey) throws IOException {
        return createTableCache(versionKey, 'S');
    }

    @Override
    public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
        return createTableCache(versionKey, 'C');
    }

    @Override
    public Cache createElementCache(RepositoryKey versionKey) throws IOException {
        return createTableCache(versionKey, 'E');
    }

    @Override
    public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
        return createTableCache(versionKey, 'M');
    }

    private Cache createTableCache(RepositoryKey versionKey, char kind) throws IOException {
        String prefix = new String(new char[] { getCode(), kind, 'B' });
        return new Cache(this, getRepositoryConnection(), prefix, tableVersion(versionKey.getVersionInfo()), null);
    }

    @Override
    public VersionInfo createVersionInfo() {
        return new EdifactVersion();
    }

    @Override
    public VersionInfo createSchemaGenVersionInfo(String version, String messageName, EDI edi) {
        EdifactVersion versionInfo = (EdifactVersion) createVersionInfo();
        setMessageVersion(versionInfo, version, messageName);
        return versionInfo;
    }

    @Override
    public EdifactHelper getDialectHelper() {
        return EdifactHelper.getInstance();
    }

    @Override
    public DataTypeImpl[] getDataTypes() {
        return EdifactDataType.values();
    }

    @Override
    public String[] randomValue(Runtype rt) {
        // The first character of the runtype's type code selects the data type. An unknown code is
        // treated as an internal error.
        switch (rt.type().charAt(0)) {
        case 'a': return new String[] { EdifactDataType.A.getImplementation().sample(rt), null };
        case 'n': return new String[] { EdifactDataType.N.getImplementation().sample(rt), null };
        case 's': return new String[] { EdifactDataType.AN.getImplementation().sample(rt), null };
        default: throw new InternalConverterError(
                "Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
        }
    }

    @Override
    public Segment createSegment(String name, int segmentNumber) throws ConverterException {
        return new EdifactSegment(this, name, segmentNumber);
    }

    @Override
    public Segment createSegment(String name, StrBuilder source, int segmentNumber, int lineNumber)
            throws ConverterException {
        return new EdifactSegment(this, name, source, segmentNumber, lineNumber);
    }

    @Override
    public void writeResponse(EDITestListener listener, XWriter xw) throws Exception {
        new EdifactResponse(this).writeResponse(listener, xw);
    }

    @Override
    protected void memoryStore(Segment sg) {
        // The current segment is tracked even for null or for segments that are not memorized.
        m_current = sg;
        if (sg == null) {
            return;
        }
        // Selectively memorize; interchange headers start a fresh memory.
        if (Str.in("UNB,UIB", sg.name(), ',')) {
            memoryClear();
            super.memoryStore(sg);
        } else if (Str.in("UNG,UNE,UNH,UNT,UNZ,UIH,UIT,UIZ", sg.name(), ',')) {
            super.memoryStore(sg);
        }
    }

    @Override
    protected void autofill(Segment sg, boolean toEDI) throws IOException {
        // Written EDI gets the counts and references, read EDI only where they are empty.
        String mode = toEDI ? "!" : "?";
        autofill(sg, "UNT", 1, 0, mode + "sg", 0, 0, null);
        autofill(sg, "UNT", 2, 0, mode + "UNH", 1, 0, null);
        autofill(sg, "UNE", 1, 0, mode + "ms", 0, 0, null);
        autofill(sg, "UNE", 2, 0, mode + "UNG", 5, 0, null);
        autofill(sg, "UNZ", 1, 0, mode + "pk", 0, 0, null);
        autofill(sg, "UNZ", 2, 0, mode + "UNB", 5, 0, null);
        autofill(sg, "UIT", 1, 0, mode + "UIH", 2, 0, null);
        autofill(sg, "UIT", 2, 0, mode + "sg", 0, 0, null);
        autofill(sg, "UIZ", 1, 1, mode + "UIB", 2, 1, null);
        autofill(sg, "UIZ", 2, 0, mode + "pk", 0, 0, null);
    }

    @Override
    protected void validate(Segment sg, boolean toEDI) throws ConverterException {
        validate(sg, "UNT", 1, 0, '#', "sg", 0, 0, COUNT_FAILED);
        validate(sg, "UNT", 2, 0, '?', "UNH", 1, 0, MATCH_FAILED);
        validate(sg, "UNE", 1, 0, '#', "ms", 0, 0, COUNT_FAILED);
        validate(sg, "UNE", 2, 0, '?', "UNG", 5, 0, MATCH_FAILED);
        validate(sg, "UNZ", 1, 0, '#', "pk", 0, 0, COUNT_FAILED);
        validate(sg, "UNZ", 2, 0, '?', "UNB", 5, 0, MATCH_FAILED);
        validate(sg, "UIT", 1, 0, '?', "UIH", 2, 0, MATCH_FAILED);
        validate(sg, "UIT", 2, 0, '#', "sg", 0, 0, COUNT_FAILED);
        validate(sg, "UIZ", 1, 1, '?', "UIB", 2, 1, MATCH_FAILED);
        validate(sg, "UIZ", 2, 0, '#', "pk", 0, 0, COUNT_FAILED);
    }

    @Override
    protected void deduceContext(Segment sg) throws IOException {
        // Look for context to aid autofiller and validation logic.
        m_context = Context.NONE;
        String name = sg.name();
        if (name.equals("UNB") || name.equals("UIB")) {
            contextUNB(sg);
            m_context = Context.START_INTERCHANGE;
        } else if (name.equals("UNG")) {
            contextUNG(sg);
            m_context = Context.START_GROUP;
        } else if (name.equals("UNH") || name.equals("UIH")) {
            contextUNH(sg);
            m_context = Context.START_MESSAGE;
        } else if (name.equals("UNT") || name.equals("UIT")) {
            contextUNT(sg);
            m_context = Context.END_MESSAGE;
        } else if (name.equals("UNE")) {
            contextUNE(sg);
            m_context = Context.END_GROUP;
        } else if (name.equals("UNZ") || name.equals("UIZ")) {
            contextUNZ(sg);
            m_context = Context.END_INTERCHANGE;
        }
    }

    /**
     * Interchange header, UNB or UIB: the syntax identifier (element 1) gives the character
     * repertoire and the syntax version, which names the service segment tables.
     */
    void contextUNB(Segment sg) throws IOException {
        // A second header before a trailer is reported but not rejected.
        if (m_inInterchange) {
            getEDI().error(152, currentSegmentContext());
        }
        m_inInterchange = true;

        // Reset some stuff.
        incrementAllReset();
        setControllingAgency(null);
        setMessageRelease(null);
        EdifactVersion ver = (EdifactVersion) getVersionInfo();
        ver.reset();

        // Character repertoire from the syntax identifier: "UNOC" gives C, "IATB" gives B.
        String syntax = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S1));
        if (syntax != null && syntax.length() == 4 && (syntax.startsWith("UNO") || syntax.startsWith("IAT"))) {
            getEDI().getCharset().setRepetoir(syntax.substring(3));
        }

        // Syntax version, unless forced: 1 to 3 give "30000", 4 gives "40000". An interactive
        // exchange is of syntax 4 at least.
        String level = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S2));
        if (getEDI().getForcedSyntax() > 0) {
            level = Integer.toString(getEDI().getForcedSyntax());
        }
        String header = ver.combineVerRel(level, null);
        if (header.length() != 5) {
            header = sg.name().equals("UIB") ? "40000" : "30000";
        }
        m_interchangeHeader = header;

        if (getEDI().getForcedVersion() != null) {
            // The forced version gives the directory at once.
            setMessageVersion(ver, getEDI().getForcedVersion(), null);
            setHeaderVersion(ver, header);
            resetRepository(ver, true);
        } else {
            // Only the service segments are known until a message header gives the directory.
            setHeaderVersion(ver, header);
            resetRepository(ver, false);
        }
    }

    /**
     * Puts the header version of the interchange, its syntax and its code lists, into the
     * version information.
     */
    private void setHeaderVersion(EdifactVersion ver, String header) {
        ver.setIntHeadVersion(header);
        ver.setSyntaxVersion(header.substring(0, 1));
        ver.setSyntaxRelease(header.substring(2, 3));
        ver.setIntHeadCodeListVersion(EdifactVersion.getSystemFromSyntaxAndVersion(header.charAt(0), header));
    }

    void contextUNG(Segment sg) throws IOException {
        // Explicitly set group to force error/warning context.
        setGroup(sg);
        // Capture controlling agency (UNG06).
        setControllingAgency(sg.getTokenValue(StandardAddress.P6));
    }

    /**
     * Message header, UNH or UIH: the message identifier gives the message type and its
     * directory version, which names the message tables.
     */
    void contextUNH(Segment sg) throws IOException {
        boolean interactive = sg.name().equals("UIH");
        int pos = interactive ? 1 : 2;

        // Message type, unless forced.
        String messageName = m_edi.getForcedMessage();
        if (messageName == null) {
            messageName = Str.trimWhitespace(messageName(sg));
        }
        if (Is.isEmpty(messageName)) {
            m_edi.error(4, sg.createContext(new StandardAddress(pos, 1, 1)));
            messageName = null;
        }
        setMessageType(messageName);

        // Version, unless forced.
        String version = m_edi.getForcedVersion();
        if (version == null) {
            version = messageVersion(sg);
        }
        if (Is.isEmpty(version)) {
            m_edi.fatal(55, new EDIContext(sg, new StandardAddress(pos, 2, 1)),
                    tag(sg.name(), pos, 2, 0, null), sg.name());
            return;
        }
        EdifactVersion ver = (EdifactVersion) getVersionInfo();
        // A service message (CONTRL) has no directory; don't keep one of an earlier message.
        ver.setIntBodyVersion(null);
        setMessageVersion(ver, version, messageName);
        // The service segments stay those of the interchange.
        if (m_interchangeHeader != null) {
            ver.setIntHeadVersion(m_interchangeHeader);
        }
        setControllingAgency(sg.getTokenValue(new StandardAddress(pos, interactive ? 5 : 4, 1)));
        setMessageRelease(sg.getTokenValue(new StandardAddress(pos, 3, 1)));

        // Load dictionary for this message.
        resetRepository(ver, true);

        if (messageName != null) {
            // Lookup message name.
            String msgname = lookupMessage(messageName);
            if (msgname != null) {
                setMessageName(msgname);
            } else if (m_edi.getValidate()) {
                // Unknown or unsupported message.
                if (m_edi.getChecksStrict()) {
                    m_edi.fatal(52, new EDIContext(sg, new StandardAddress(pos, 1, 1)),
                            getMessageType(), ver.getExternalVersion());
                } else {
                    m_edi.error(52, new EDIContext(sg, new StandardAddress(pos, 1, 1)),
                            getMessageType(), ver.getExternalVersion());
                }
            }
            loadGroups(getCode() + "GB", tableVersion(ver), messageName, normal);
        }

        // Called only after the message dictionary and groups have loaded for this header.
        setFirstVersionInfo();
    }

    void contextUNT(Segment sg) throws IOException {
        // Reset stuff.
        setMessageType(null);
        setMessageName(null);
    }

    void contextUNE(Segment sg) throws IOException {
        unsetGroup(sg);
    }

    void contextUNZ(Segment sg) throws IOException {
        // An interchange that ends inside an open group is reported, and the group is closed.
        if (m_ingroup) {
            m_edi.error(76, new EDIContext(sg), "UNG", "UNE");
            m_ingroup = false;
        }
        // Check interchange nesting.
        if (!m_inInterchange) {
            getEDI().error(152, currentSegmentContext());
        }
        m_inInterchange = false;
    }

    /**
     * Sniff stream and return instantiated dialect based on first sniffable segment: a UNA
     * service string advice, or a UNB or UIB interchange header.
     *
     * @param input Input stream.
     * @param parser Parser.
     * @return Dialect (or null for dunno).
     * @throws IOException Processing error.
     */
    public static Dialect sniff(UnoBuffer input, Parser parser) throws IOException {
        int inLoc = skipWhitespace(input, 0);
        EDI edi = parser.getEDI();
        int header = inLoc;
        if (input.starts("UNA", inLoc)) {
            sniffUNA(input, inLoc, edi, 1);
            // The header follows the service string advice, maybe on a line of its own.
            header = skipWhitespace(input, inLoc + 9);
        } else if (input.starts("UNB", inLoc) || input.starts("UIB", inLoc)) {
            sniffHeader(input, inLoc, edi);
        } else {
            return null;
        }
        parser.setSegmenter(new StandardSegmenter(edi, input));
        // The IATA syntax identifiers (IATA, IATB) select the IATA dialect.
        if ((input.starts("UNB", header) || input.starts("UIB", header)) && input.starts("IAT", header + 4)) {
            return new IATA(edi, null, parser);
        }
        return new EDIFACT(edi, null, parser);
    }

    private static int skipWhitespace(UnoBuffer input, int inLoc) throws IOException {
        // Skip any leading nulls or whitespace.
        for (; " \t\r\n\0".indexOf((char) input.peekChar(inLoc)) >= 0; inLoc++);
        return inLoc;
    }

    /**
     * Takes the separators from a UNA service string advice: "UNA" followed by the component
     * separator, element separator, decimal mark, release character, repetition separator (space
     * for none, as syntax 3 reserves it) and segment terminator.
     * @param input Input buffer to read from.
     * @param inLoc Input buffer location of the UNA.
     * @param edi Update EDI view with processing status.
     * @param segmentNumber Segment number (one-based) for error context.
     */
    static void sniffUNA(UnoBuffer input, int inLoc, EDI edi, int segmentNumber) throws IOException {
        char una[] = new char[9];
        if (input.peek(una, inLoc) == -1) {
            edi.error(99, new EDIContext("UNA", null, segmentNumber), "UNA");
            setDefaults(edi, false, false);
            return;
        }
        Symbol symbol = edi.getSymbol();
        symbol.setComponent(una[3], 3);
        symbol.setElement(una[4], 3);
        symbol.setDecimal(una[5], 3);
        if (una[6] == ' ') {
            symbol.offRelease(3);
        } else {
            symbol.setRelease(una[6], 3);
        }
        if (una[7] == ' ') {
            symbol.offRepeat(3);
        } else {
            symbol.setRepeat(una[7], 3);
        }
        symbol.setSegment(una[8], 3);
    }

    /**
     * Without a UNA, takes the element and component separators as a UNB (or UIB) uses them
     * around its syntax identifier, and the others from the defaults of the syntax: level B
     * ("UNOB") uses information separators and no release character, the other levels the
     * printable defaults, and syntax 4 has a repetition separator.
     */
    static void sniffHeader(UnoBuffer input, int inLoc, EDI edi) throws IOException {
        char head[] = new char[10];
        if (input.peek(head, inLoc) == -1) {
            setDefaults(edi, false, false);
            return;
        }
        String syntax = new String(head, 4, 4);
        setDefaults(edi, syntax.equals("UNOB") || syntax.equals("IATB"), head[9] == '4');
        Symbol symbol = edi.getSymbol();
        if (Symbol.isValidSeparator(head[3])) {
            symbol.setElement(head[3], 3);
        }
        if (Symbol.isValidSeparator(head[8]) && head[8] != head[3]) {
            symbol.setComponent(head[8], 3);
        }
    }

    /**
     * Sets the default separators of a syntax.
     * @param levelB true for the information separators of syntax level B
     * @param repeat true for a repetition separator (syntax 4)
     */
    private static void setDefaults(EDI edi, boolean levelB, boolean repeat) {
        Symbol symbol = edi.getSymbol();
        if (levelB) {
            symbol.setComponent('\u001f', 1);
            symbol.setElement('\u001d', 1);
            symbol.setSegment('\u001c', 1);
            symbol.offRelease(1);
        } else {
            symbol.setComponent(':', 1);
            symbol.setElement('+', 1);
            symbol.setSegment('\'', 1);
            symbol.setRelease('?', 1);
        }
        symbol.setDecimal('.', 1);
        if (repeat) {
            symbol.setRepeat('*', 1);
        } else {
            symbol.offRepeat(1);
        }
    }

    @Override
    public void forceDialect(UnoBuffer input) throws IOException {
        // Symbol is not set. A UNA sets it when its segment is read (resniff); else the header,
        // or the defaults, set it here.
        int inLoc = skipWhitespace(input, 0);
        if (input.starts("UNB", inLoc) || input.starts("UIB", inLoc)) {
            sniffHeader(input, inLoc, getEDI());
        } else {
            setDefaults(getEDI(), false, false);
        }
        getParser().setSegmenter(new StandardSegmenter(getEDI(), input));
    }

    @Override
    public void resniff(String segmentName, UnoBuffer input, EDI edi, int segmentNumber) throws IOException {
        // A later interchange may come with a service string advice of its own.
        if (segmentName.equals("UNA")) {
            edi.getSymbol().reset();
            sniffUNA(input, 0, edi, segmentNumber);
        }
    }

    /**
     * Checks the first segment of the input before any output is written: a UNA must hold its
     * six service characters, each one allowed for its use.
     * @param buffer The raw first segment.
     */
    public void initialSegmentCheck(StrBuilder buffer) throws ConverterException {
        if (buffer == null || buffer.length() < 3 || !buffer.substring(0, 3).equals("UNA")) {
            return;
        }
        EDIContext context = new EDIContext("UNA", this, 1);
        if (buffer.length() < 9) {
            m_edi.error(99, context, "UNA");
            return;
        }
        int[] usages = { Symbol.COMPONENT, Symbol.ELEMENT, Symbol.DECIMAL, Symbol.RELEASE, Symbol.REPEAT,
                Symbol.SEGMENT };
        for (int i = 0; i < usages.length; i++) {
            char c = buffer.charAt(3 + i);
            boolean valid;
            switch (usages[i]) {
            case Symbol.DECIMAL:
                valid = c == '.' || c == ',';
                break;
            case Symbol.RELEASE:
            case Symbol.REPEAT:
                // A space stands for none.
                valid = c == ' ' || Symbol.isValidSeparator(c);
                break;
            default:
                valid = Symbol.isValidSeparator(c);
                break;
            }
            if (!valid) {
                m_edi.error(61, context, CharHelpers.toError(c), Symbol.getNameFromUsage(usages[i]));
            }
        }
    }

    @Override
    protected void writeSetupSegment(XWriter xw) throws Exception {
        // The separators go to the XML as a UNA element, when setup segments are written to XML.
        char setup = m_edi.getEmitSetupSegment();
        if (setup != 'b' && setup != 't') {
            return;
        }
        xw.startElement("UNA");
        String name;
        for (int usage = 0; (name = Symbol.getNameFromUsage(usage)) != null; usage++) {
            char c = Symbol.inUNA(usage) ? m_symbol.peekGeneric(usage) : '\uffff';
            if (c != '\uffff') {
                xw.startElement(name.toUpperCase());
                xw.characters(CharHelpers.encodeSymbol(c));
                xw.endElement();
            }
        }
        xw.endElement();
    }

    @Override
    public void emitSample(XWriter xw, Flags flags) throws Exception {
        Sample sample = new Sample(xw, this, flags);
        sample.emitOpen(getName());
        // Check if we can write interactive header segments.
        if (!sample.segmentExists("UIB")) {
            flags.setInteractive(false);
        }
        boolean interactive = flags.getInteractive();
        String tag = flags.getMessageSequence()[0].getMessage();
        String[] id = sampleMessageIdentifier(tag, flags.getInternalVersion());
        String syntax = getVersionInfo().getSyntaxVersion();
        if (interactive || "4".equals(syntax)) {
            syntax = "4";
        } else {
            syntax = "3";
        }
        if (flags.wrapInterchanges()) { sample.emitOpen("INTERCHANGE"); }
        if (interactive) {
            sample.startSegment("UIB");
            sample.emitElement(1, 1, 0, "UNOA");
            sample.emitElement(1, 2, 0, syntax);
            sample.emitElement(2, 1, 0, "DIALOGUE");
            sample.endSegment();
        } else {
            sample.startSegment("UNB");
            sample.emitElement(1, 1, 0, "UNOA");
            sample.emitElement(1, 2, 0, syntax);
            sample.emitElement(2, 1, 0, "ISENDER");
            sample.emitElement(3, 1, 0, "IRECEIVER");
            // Syntax 4 dates have eight digits, earlier ones six.
            int digits = syntax.equals("4") ? 8 : 6;
            sample.emitElement(4, 1, 0, (flags.isXQuery() ? "{ local:thisDate(" + digits + ") }" : Sample.randomDate(digits)[0]));
            sample.emitElement(4, 2, 0, (flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(4)[0]));
            // Matching control references are used for each pair: UNH01 and UNT02, UNB05 and
            // UNZ02.
            sample.emitElement(5, 0, 0, "999999999");
            sample.endSegment();
            if (flags.wrapGroups()) { sample.emitOpen("GROUP"); }
        }
        sample.emitOpen(formatMessageTag(tag));
        // The count restarts at the header, so the trailer count reflects only this message.
        sample.resetSegmentCount();
        if (interactive) {
            sample.startSegment("UIH");
            for (int sub = 0; sub < id.length; sub++) {
                sample.emitElement(1, sub + 1, 0, id[sub]);
            }
            sample.emitElement(2, 0, 0, "777777777");
        } else {
            sample.startSegment("UNH");
            sample.emitElement(1, 0, 0, "777777777");
            for (int sub = 0; sub < id.length; sub++) {
                sample.emitElement(2, sub + 1, 0, id[sub]);
            }
        }
        sample.endSegment();
        sample.emitBody(1, 0);
        if (interactive) {
            sample.startSegment("UIT");
            sample.emitElement(1, 0, 0, "777777777");
            sample.emitElement(2, 0, 0, "" + sample.getSegmentCount());
        } else {
            sample.startSegment("UNT");
            sample.emitElement(1, 0, 0, "" + sample.getSegmentCount());
            sample.emitElement(2, 0, 0, "777777777");
        }
        sample.endSegment();
        sample.emitClose();
        // One message in the interchange.
        if (interactive) {
            sample.startSegment("UIZ");
            sample.emitElement(1, 1, 0, "DIALOGUE");
            sample.emitElement(2, 0, 0, "1");
        } else {
            if (flags.wrapGroups()) { sample.emitClose(); }
            sample.startSegment("UNZ");
            sample.emitElement(1, 0, 0, "1");
            sample.emitElement(2, 0, 0, "999999999");
        }
        sample.endSegment();
        if (flags.wrapInterchanges()) { sample.emitClose(); }
        sample.emitClose();
    }
}
