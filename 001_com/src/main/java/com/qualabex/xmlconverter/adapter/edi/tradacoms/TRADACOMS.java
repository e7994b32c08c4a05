package com.qualabex.xmlconverter.adapter.edi.tradacoms;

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
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.StandardDialect;
import com.qualabex.xmlconverter.adapter.edi.StandardSegment;
import com.qualabex.xmlconverter.adapter.edi.StandardSegmenter;
import com.qualabex.xmlconverter.adapter.edi.StandardVersion;
import com.qualabex.xmlconverter.adapter.edi.Symbol;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implement the TRADACOMS dialect.
 * <p>
 * A transmission runs from STX to END; batches (BAT to EOB) are its groups and each message runs
 * from MHD to MTR. The segment tag is followed by '=' (the "following" separator), elements are
 * separated by '+', components by ':', segments end with an apostrophe and '?' is the release
 * character.
 * <p>
 * The message header (MHD02) names the message type and its version, and the version names the
 * dictionary tables: "TMB-9", "TSB-9", "TCB-9", "TEB-9" and "TGB-9-ORDERS" for version 9 of
 * ORDERS. A table that the version has not is taken from the version "ALL", which also holds the
 * service segments STX, BAT, EOB and END that come before any message header.
 */
public class TRADACOMS extends StandardDialect {
    public TRADACOMS(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
        ConverterFactory.isAuthorized(2);
        init();
        // Without input to take them from, the separators not set otherwise are those of the
        // standard, which the written EDI needs, the '=' after the tag above all.
        if (parser == null) {
            setDefaults(edi);
        }
    }

    public TRADACOMS() throws ConverterException {
        init();
    }

    private void init() {
        getVersionInfo().setExternalVersion(defaultVersion(), m_edi.getForcedMessage());
    }

    protected static final String NAME = "TRADACOMS";   // Dialect name.

    /** The version of the tables that every version falls back to. */
    private static final String ALL = "ALL";

    /** Stands for the message type of a header that gives none. */
    private static final String NO_MESSAGE = "XXXXXX";

    /** Text of error 65 when a count differs from the number counted. */
    private static final String COUNT_FAILED = "{0} must give the number counted, {3}";

    private boolean m_inInterchange = false;            // Between STX and END.
    private String m_msg = null;                        // Tag of the message being read.

    @Override
    public char getCode() { return 'T'; }

    @Override
    public String getName() { return NAME; }

    @Override
    public Map<Context, com.qualabex.xmlconverter.meta.Segment> getContextSegments() {
        Map<Context, com.qualabex.xmlconverter.meta.Segment> map =
                new HashMap<Context, com.qualabex.xmlconverter.meta.Segment>();
        map.put(Context.START_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "STX", "Start of Transmission", true, 1));
        map.put(Context.START_GROUP,
                new com.qualabex.xmlconverter.meta.Segment(this, "BAT", "Start of Batch", true, 1));
        map.put(Context.START_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "MHD", "Message Header", true, 1));
        map.put(Context.END_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "MTR", "Message Trailer", true, 1));
        map.put(Context.END_GROUP,
                new com.qualabex.xmlconverter.meta.Segment(this, "EOB", "End of Batch", true, 1));
        map.put(Context.END_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "END", "End of Transmission", true, 1));
        return map;
    }

    @Override
    public boolean isValidMessageName(String message) {
        // Message types are six capital letters, such as "ORDERS" or "INVFIL".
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

    @Override
    public String getMessageStartName() {
        return "MHD";
    }

    @Override
    public String getMessageEndName() {
        return "MTR";
    }

    /** Segments that logically apply at interchange level (header/trailers, etc.). */
    private static String INTERCHANGE_SEGS[] = {
        "STX", "END"
    };

    /** Segments that logically apply at the group level (header/trailers, etc.). */
    private static String GROUP_SEGS[] = {
        "BAT", "EOB"
    };

    /** Segments that logically are used in the header area. */
    private static String HEADER_SEGS[] = {
        "STX", "BAT", "MHD"
    };

    /** Segments that logically are used in the trailer area. */
    private static String TRAILER_SEGS[] = {
        "MTR", "EOB", "END"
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
     * True for the segment tag, alone or followed by the separator after the tag.
     */
    private boolean is(String segmentName, String tag) {
        return segmentName != null && segmentName.startsWith(tag) &&
                (segmentName.length() == tag.length() ||
                 segmentName.charAt(tag.length()) == m_symbol.peekFollowing());
    }

    @Override
    protected boolean isMessageStart(String segmentName) {
        return is(segmentName, "MHD");
    }

    @Override
    protected boolean isMessageEnd(String segmentName) {
        return is(segmentName, "MTR");
    }

    @Override
    protected boolean isGroupStart(String segmentName) {
        return is(segmentName, "BAT");
    }

    @Override
    protected boolean isGroupEnd(String segmentName) {
        return is(segmentName, "EOB");
    }

    @Override
    public boolean isFinale(String segmentName) {
        return is(segmentName, "END");
    }

    @Override
    protected boolean isReset(String segmentName) {
        // Only the end of transmission resets.
        return isFinale(segmentName);
    }

    @Override
    public boolean autoFinale(XWriter xw, int segNum) throws Exception {
        if (isInMemory("END")) {
            return true;        // We're done already.
        }
        // The END is made up only within a transmission that has started.
        if (isInMemory("STX")) {
            Segment sg = createSegment("END", segNum);
            // A null writer sends the segment out as EDI; otherwise it is written as XML.
            if (xw == null) {
                sg.writeEDI(m_out);
            } else {
                sg.writeXML(xw);
            }
            return true;        // We wrote the segment.
        } else {
            return false;       // No transmission header, not touching it.
        }
    }

    @Override
    protected String extractMessageNameFromStartSegment(Segment sg) throws ConverterException {
        if (!isMessageStart(sg.name())) {
            return null;
        }
        String msg = m_edi.getForcedMessage();
        if (msg == null) {
            msg = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P2S1));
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
     * The version that the tables are looked up with until a message header gives one: the
     * forced version, or "ALL".
     */
    private String defaultVersion() {
        String version = m_edi.getForcedVersion();
        return version == null ? ALL : version;
    }

    @Override
    public String getVersions() {
        // The versions are the message versions, 1 to 99, that have a message table, followed by
        // "ALL" if the repository has its tables.
        StrBuilder list = new StrBuilder(1000);
        try {
            for (int version = 1; version < 100; version++) {
                if (Repository.hasVersionedTable(getMessageNamingTable() + '-' + version)) {
                    if (list.length() > 0) { list.append(','); }
                    list.append(version);
                }
            }
            if (Repository.hasVersionedTable(getMessageNamingTable() + '-' + ALL)) {
                if (list.length() > 0) { list.append(','); }
                list.append(ALL);
            }
        } catch (IOException ioe) {
            // A repository read failure yields an empty list instead of an exception.
            return "";
        }
        return list.toString();
    }

    @Override
    public String getMessages(String version) {
        return getMessages(version, false);
    }

    /**
     * Lists the messages of some versions, one line "version=message=description" each, sorted
     * by message within each version.
     * @param versions a comma-separated list of versions
     * @param all true to list also the entries whose key ends in '*', which the conversions
     *            leave out
     * @return the lines, separated by newlines
     */
    public static String getMessages(String versions, boolean all) {
        StrBuilder list = new StrBuilder(1000);
        // A version whose table cannot be read adds nothing.
        for (String rel : Str.splitTrim(versions, ',')) {
            if (rel.length() == 0) {
                continue;
            }
            TreeMap<String, String> tm = new TreeMap<String, String>();
            try {
                Bag b = Repository.getVersionedTable("TMB-" + rel);
                if (b != null) {
                    for (Iterator<String> t = b.iterator(); t.hasNext(); ) {
                        String k = t.next();
                        if (!all && k.charAt(k.length() - 1) == '*') {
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

    @Override
    public Bag getResource(String name, String dialectVersion, String fileSuffix, boolean fatal) throws IOException {
        // Try exact version first, then the tables that all versions share.
        Bag b = super.getResource(name, dialectVersion, fileSuffix, false);
        if (b != null) { return b; }
        if (!ALL.equals(dialectVersion)) {
            b = super.getResource(name, ALL, fileSuffix, false);
            if (b != null) { return b; }
        }
        // Not found; throw if fatal.
        return super.getResource(name, dialectVersion, fileSuffix, fatal);
    }

    @Override
    public void loadDictionary(String messageName) throws IOException {
        VersionInfo vi = getVersionInfo();
        resetRepository(vi, true);
        if (messageName != null) {
            loadGroups("TGB", vi.getInternalVersion(), messageName, normal);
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
        return createSimpleCache(versionKey, "TSB");
    }

    @Override
    public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "TCB");
    }

    @Override
    public Cache createElementCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "TEB");
    }

    @Override
    public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "TMB");
    }

    @Override
    public VersionInfo createVersionInfo() {
        return new StandardVersion();
    }

    @Override
    public TradacomsHelper getDialectHelper() {
        return TradacomsHelper.getInstance();
    }

    @Override
    public DataTypeImpl[] getDataTypes() {
        return TradacomsDataType.values();
    }

    @Override
    public String[] randomValue(Runtype rt) {
        // The first character of the runtype's type code selects the data type. An unknown code is
        // treated as an internal error.
        switch (rt.type().charAt(0)) {
        case 'q': return new String[] { TradacomsDataType.SI.getImplementation().sample(rt), null };
        case 's': return new String[] { TradacomsDataType.AN.getImplementation().sample(rt), null };
        case 't': return new String[] { TradacomsDataType.TM.getImplementation().sample(rt), null };
        default: throw new InternalConverterError(
                "Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
        }
    }

    @Override
    public Segment createSegment(String name, int segmentNumber) throws ConverterException {
        return new StandardSegment(this, name, segmentNumber);
    }

    @Override
    public Segment createSegment(String name, StrBuilder source, int segmentNumber, int lineNumber)
            throws ConverterException {
        return new StandardSegment(this, name, source, segmentNumber, lineNumber);
    }

    @Override
    protected void memoryStore(Segment sg) {
        // The current segment is tracked even for null or for segments that are not memorized.
        m_current = sg;
        if (sg == null) {
            return;
        }
        // Selectively memorize; the transmission header starts a fresh memory.
        if (sg.name().equals("STX")) {
            memoryClear();
            super.memoryStore(sg);
        } else if (Str.in("BAT,EOB,MHD,MTR,END", sg.name(), ',')) {
            super.memoryStore(sg);
        }
    }

    @Override
    protected void autofill(Segment sg, boolean toEDI) throws IOException {
        // Written EDI gets the counts, read EDI only where they are empty. The message reference
        // is filled only where it is empty, with the number of the message in the transmission.
        String mode = toEDI ? "!" : "?";
        autofill(sg, "MHD", 1, 0, "?am", 0, 0, null);
        autofill(sg, "MTR", 1, 0, mode + "sg", 0, 0, null);
        autofill(sg, "EOB", 1, 0, mode + "ms", 0, 0, null);
        autofill(sg, "END", 1, 0, mode + "am", 0, 0, null);
    }

    @Override
    protected void validate(Segment sg, boolean toEDI) throws ConverterException {
        validate(sg, "MTR", 1, 0, '#', "sg", 0, 0, COUNT_FAILED);
        validate(sg, "EOB", 1, 0, '#', "ms", 0, 0, COUNT_FAILED);
        validate(sg, "END", 1, 0, '#', "am", 0, 0, COUNT_FAILED);
    }

    @Override
    protected void deduceContext(Segment sg) throws IOException {
        // Look for context to aid autofiller and validation logic.
        m_context = Context.NONE;
        String name = sg.name();
        if (name.equals("STX")) {
            contextSTX(sg);
            m_context = Context.START_INTERCHANGE;
        } else if (name.equals("BAT")) {
            contextBAT(sg);
            m_context = Context.START_GROUP;
        } else if (name.equals("MHD")) {
            contextMHD(sg);
            m_context = Context.START_MESSAGE;
        } else if (name.equals("MTR")) {
            contextMTR(sg);
            m_context = Context.END_MESSAGE;
        } else if (name.equals("EOB")) {
            contextEOB(sg);
            m_context = Context.END_GROUP;
        } else if (name.equals("END")) {
            contextEND(sg);
            m_context = Context.END_INTERCHANGE;
        }
    }

    /**
     * Start of transmission: the counts start afresh, and until a message header gives a version,
     * the tables are those of the forced version or of "ALL".
     */
    void contextSTX(Segment sg) throws IOException {
        // A second header before a trailer is reported but not rejected.
        if (m_inInterchange) {
            getEDI().error(152, currentSegmentContext());
        }
        m_inInterchange = true;

        // Reset some stuff.
        incrementAllReset();
        setControllingAgency(null);
        setMessageRelease(null);
        VersionInfo ver = getVersionInfo();
        ver.reset();
        ver.setExternalVersion(defaultVersion(), null);
        resetRepository(ver, false);
    }

    void contextBAT(Segment sg) throws IOException {
        // Explicitly set group to force error/warning context.
        setGroup(sg);
    }

    /**
     * Message header: MHD02 gives the message type (component 1) and its version (component 2),
     * which names the message tables.
     */
    void contextMHD(Segment sg) throws IOException {
        // Message type, unless forced.
        String messageName = m_edi.getForcedMessage();
        if (messageName == null) {
            messageName = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P2S1));
        }
        if (Is.isEmpty(messageName)) {
            m_edi.error(4, sg.createContext(StandardAddress.P2S1));
            messageName = null;
        }
        setMessageType(messageName);

        // Version, unless forced.
        String version = m_edi.getForcedVersion();
        if (version == null) {
            version = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P2S2));
        }
        if (Is.isEmpty(version)) {
            m_edi.fatal(55, new EDIContext(sg, StandardAddress.P2S2), tag(sg.name(), 2, 2, 0, null), sg.name());
            return;
        }
        VersionInfo ver = getVersionInfo();
        ver.setExternalVersion(version, messageName);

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
                    m_edi.fatal(52, new EDIContext(sg, StandardAddress.P2S1),
                            getMessageType(), ver.getExternalVersion());
                } else {
                    m_edi.error(52, new EDIContext(sg, StandardAddress.P2S1),
                            getMessageType(), ver.getExternalVersion());
                }
            }
            loadGroups("TGB", ver.getInternalVersion(), messageName, normal);
        }

        // Called only after the message dictionary and groups have loaded for this header.
        setFirstVersionInfo();
    }

    void contextMTR(Segment sg) throws IOException {
        // Reset stuff.
        setMessageType(null);
        setMessageName(null);
    }

    void contextEOB(Segment sg) throws IOException {
        unsetGroup(sg);
    }

    void contextEND(Segment sg) throws IOException {
        // A transmission that ends inside an open batch is reported, and the batch is closed.
        if (m_ingroup) {
            m_edi.error(76, new EDIContext(sg), "BAT", "EOB");
            m_ingroup = false;
        }
        // Check interchange nesting.
        if (!m_inInterchange) {
            getEDI().error(152, currentSegmentContext());
        }
        m_inInterchange = false;
    }

    /**
     * Sniff stream and return instantiated dialect based on first sniffable segment: the STX
     * start of transmission.
     *
     * @param input Input stream.
     * @param parser Parser.
     * @return Dialect (or null for dunno).
     * @throws IOException Processing error.
     */
    public static Dialect sniff(UnoBuffer input, Parser parser) throws IOException {
        int inLoc = 0;

        // Skip any leading nulls or whitespace.
        for (; " \t\r\n\0".indexOf((char) input.peekChar(inLoc)) >= 0; inLoc++);

        if (!input.starts("STX=", inLoc)) {
            return null;
        }
        EDI edi = parser.getEDI();
        sniffSTX(input, inLoc, edi);
        parser.setSegmenter(new StandardSegmenter(edi, input));
        return new TRADACOMS(edi, null, parser);
    }

    /**
     * Sets the default separators, then takes the component and element separators as the STX
     * uses them around the syntax identifier and its version: "STX=ANAA:1+".
     */
    static void sniffSTX(UnoBuffer input, int inLoc, EDI edi) throws IOException {
        setDefaults(edi);
        char head[] = new char[11];
        if (input.peek(head, inLoc) == -1) {
            return;
        }
        Symbol symbol = edi.getSymbol();
        // The syntax identifier has four letters; the separator after it is the component
        // separator, and the one after the one-digit version the element separator. A longer
        // version leaves the default element separator.
        if (Symbol.isValidSeparator(head[8]) && head[8] != '=') {
            symbol.setComponent(head[8], 3);
        }
        if (Symbol.isValidSeparator(head[10]) && head[10] != '=' && head[10] != head[8]) {
            symbol.setElement(head[10], 3);
        }
    }

    /**
     * Sets the default separators of TRADACOMS.
     */
    private static void setDefaults(EDI edi) {
        Symbol symbol = edi.getSymbol();
        symbol.setFollowing('=', 1);
        symbol.setElement('+', 1);
        symbol.setComponent(':', 1);
        symbol.setSegment('\'', 1);
        symbol.setRelease('?', 1);
        symbol.offRepeat(1);
    }

    @Override
    public void forceDialect(UnoBuffer input) throws IOException {
        // Symbol is not set. The STX sets it if the input starts with one, else the defaults.
        int inLoc = 0;
        for (; " \t\r\n\0".indexOf((char) input.peekChar(inLoc)) >= 0; inLoc++);
        if (input.starts("STX=", inLoc)) {
            sniffSTX(input, inLoc, getEDI());
        } else {
            setDefaults(getEDI());
        }
        getParser().setSegmenter(new StandardSegmenter(getEDI(), input));
    }

    @Override
    public void emitSample(XWriter xw, Flags flags) throws Exception {
        Sample sample = new Sample(xw, this, flags);
        sample.emitOpen(getName());
        String tag = flags.getMessageSequence()[0].getMessage();
        String version = flags.getInternalVersion();
        if (flags.wrapInterchanges()) { sample.emitOpen("INTERCHANGE"); }
        sample.startSegment("STX");
        sample.emitElement(1, 1, 0, "ANAA");
        sample.emitElement(1, 2, 0, "1");
        sample.emitElement(2, 1, 0, "5000000000000");
        sample.emitElement(2, 2, 0, "SENDER");
        sample.emitElement(3, 1, 0, "5000000000001");
        sample.emitElement(3, 2, 0, "RECEIVER");
        sample.emitElement(4, 1, 0, (flags.isXQuery() ? "{ local:thisDate(6) }" : Sample.randomDate(6)[0]));
        sample.emitElement(4, 2, 0, (flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(6)[0]));
        // The sender's transmission reference.
        sample.emitElement(5, 0, 0, "999999");
        sample.endSegment();
        if (flags.wrapGroups()) { sample.emitOpen("GROUP"); }
        sample.emitOpen(formatMessageTag(tag));
        // The count restarts at the header, so the trailer count reflects only this message.
        sample.resetSegmentCount();
        sample.startSegment("MHD");
        sample.emitElement(1, 0, 0, "1");
        sample.emitElement(2, 1, 0, tag);
        // A version that only the shared tables give has no number to write.
        sample.emitElement(2, 2, 0, ALL.equals(version) ? "1" : version);
        sample.endSegment();
        sample.emitBody(1, 0);
        sample.startSegment("MTR");
        sample.emitElement(1, 0, 0, "" + sample.getSegmentCount());
        sample.endSegment();
        sample.emitClose();
        if (flags.wrapGroups()) { sample.emitClose(); }
        // One message in the transmission.
        sample.startSegment("END");
        sample.emitElement(1, 0, 0, "1");
        sample.endSegment();
        if (flags.wrapInterchanges()) { sample.emitClose(); }
        sample.emitClose();
    }
}
