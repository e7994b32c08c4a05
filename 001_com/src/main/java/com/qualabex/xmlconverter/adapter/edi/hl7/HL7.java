package com.qualabex.xmlconverter.adapter.edi.hl7;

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
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implement the HL7 (version 2) dialect.
 * <p>
 * A message starts with its header MSH, whose first two fields hold the separators: MSH-1 the
 * field separator, MSH-2 the encoding characters, component separator, repetition separator,
 * escape character and subcomponent separator ("|" and "^~\&amp;" as a rule). Segments end with a
 * carriage return. Messages may be gathered in batches (BHS ... BTS) and batches in a file
 * (FHS ... FTS); the headers BHS and FHS give their separators like MSH.
 * <p>
 * A message has no trailer: it ends where the next message, batch or file segment starts, or the
 * input ends. The dialect then makes up an end segment of its own, which is written neither to
 * XML nor to EDI.
 * <p>
 * MSH-12 gives the version, which names the dictionary tables ("HSB-2.5.1"), and MSH-9 the message
 * type, its code and trigger event joined by '_' ("ADT_A01"), or else its message structure
 * (MSH-9.3) or its code alone.
 */
public class HL7 extends StandardDialect {
    public HL7(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
        ConverterFactory.isAuthorized(6);
    }

    public HL7() throws ConverterException {
    }

    protected static final String NAME = "HL7";         // Dialect name.

    /** The segment the dialect makes up to end a message. */
    static final String THE_END = "___";

    /** The default escape character. */
    static final char ESCAPE = '\\';

    /** Stands for the message type of a header that gives none. */
    private static final String NO_MESSAGE = "XXX";

    /** The versions getVersions looks for in the repository, in ascending order. */
    private static final String VERSIONS = "2.1,2.2,2.3,2.3.1,2.4,2.5,2.5.1,2.6,2.7,2.7.1,2.8,2.8.1,2.8.2,2.9";

    /** The encoding characters of MSH-2, in their order. */
    private static final int[] ENCODING = { Symbol.COMPONENT, Symbol.REPEAT, Symbol.RELEASE, Symbol.TERTIARY };

    /** The offset from UTC at the end of a date and time. */
    private static final Pattern ZONE = Pattern.compile(".*([+-][0-9]{4})");

    private boolean m_inMessage = false;                // Between MSH and the end of its message.
    private boolean m_inFile = false;                   // Between FHS and FTS.
    private String m_msg = null;                        // Tag of the message being read.
    private String m_headerZone = null;                 // Offset from UTC of MSH-7, +hhmm.

    @Override
    public char getCode() { return 'H'; }

    @Override
    public String getName() { return NAME; }

    @Override
    public Map<Context, com.qualabex.xmlconverter.meta.Segment> getContextSegments() {
        Map<Context, com.qualabex.xmlconverter.meta.Segment> map =
                new HashMap<Context, com.qualabex.xmlconverter.meta.Segment>();
        map.put(Context.START_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "FHS", "File Header", false, 1));
        map.put(Context.START_GROUP,
                new com.qualabex.xmlconverter.meta.Segment(this, "BHS", "Batch Header", false, 1));
        map.put(Context.START_MESSAGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "MSH", "Message Header", true, 1));
        map.put(Context.END_GROUP,
                new com.qualabex.xmlconverter.meta.Segment(this, "BTS", "Batch Trailer", false, 1));
        map.put(Context.END_INTERCHANGE,
                new com.qualabex.xmlconverter.meta.Segment(this, "FTS", "File Trailer", false, 1));
        return map;
    }

    @Override
    public boolean isValidMessageName(String message) {
        // A message code, with its trigger event if any, such as "ACK" or "ADT_A01".
        return message != null && message.matches("[A-Z][A-Z0-9]{2}(_[A-Z0-9]{3})?");
    }

    /**
     * Header segments carry the separators in their first two fields, so their fields are counted
     * from the field separator on.
     * @return true for MSH, BHS and FHS.
     */
    public boolean isHeaderSegment(String segment) {
        return "MSH".equals(segment) || "BHS".equals(segment) || "FHS".equals(segment);
    }

    /**
     * @return true if empty values are written as the HL7 null value "", as the empty option says.
     */
    public boolean useQuotes() {
        return m_edi.getHandleHL7Empty() == 'q';
    }

    /**
     * @return the offset from UTC of the date and time of the last message header, +hhmm, or null.
     */
    public String getHeaderZone() {
        return m_headerZone;
    }

    @Override
    public String getMessageStartName() {
        return "MSH";
    }

    @Override
    public String getMessageEndName() {
        // No message trailer.
        return "";
    }

    @Override
    public String getIgnoredSegment() {
        return THE_END;
    }

    @Override
    public boolean needsFinale() {
        // A file of messages needs no trailer.
        return false;
    }

    /** Segments that logically apply at interchange level (header/trailers, etc.). */
    private static String INTERCHANGE_SEGS[] = {
        "FHS", "FTS"
    };

    /** Segments that logically apply at the group level (header/trailers, etc.). */
    private static String GROUP_SEGS[] = {
        "BHS", "BTS"
    };

    /** Segments that logically are used in the header area. */
    private static String HEADER_SEGS[] = {
        "FHS", "BHS", "MSH"
    };

    /** Segments that logically are used in the trailer area. */
    private static String TRAILER_SEGS[] = {
        "BTS", "FTS"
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
        } else if (THE_END.equals(segment)) {
            return PHANTOM_TYPE;
        } else {
            return DATA_TYPE;
        }
    }

    /**
     * True for the segment tag, alone or followed by a field separator.
     */
    private boolean is(String segmentName, String tag) {
        return segmentName != null && segmentName.startsWith(tag) &&
                (segmentName.length() == tag.length() ||
                 segmentName.charAt(tag.length()) == m_symbol.peekElement());
    }

    @Override
    protected boolean isMessageStart(String segmentName) {
        return is(segmentName, "MSH");
    }

    @Override
    protected boolean isMessageEnd(String segmentName) {
        return THE_END.equals(segmentName);
    }

    @Override
    protected boolean isGroupStart(String segmentName) {
        return is(segmentName, "BHS");
    }

    @Override
    protected boolean isGroupEnd(String segmentName) {
        return is(segmentName, "BTS");
    }

    @Override
    public boolean isFinale(String segmentName) {
        return is(segmentName, "FTS");
    }

    @Override
    protected boolean isReset(String segmentName) {
        // Only the file trailer resets.
        return isFinale(segmentName);
    }

    @Override
    protected String extractMessageNameFromStartSegment(Segment sg) throws ConverterException {
        if (!isMessageStart(sg.name())) {
            return null;
        }
        // The header's context has given the message type.
        String msg = getMessageType();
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
     * A message still open ends before the next message, batch or file segment.
     */
    @Override
    public void checkMessageEnd(String segName, XWriter xw, UnoWriter output) throws Exception {
        if (m_inMessage && (isHeaderSegment(segName) || "BTS".equals(segName) || "FTS".equals(segName))) {
            endMessage(xw, output, m_edi.getSegnum() - 1);
        }
    }

    @Override
    public boolean autoFinale(XWriter xw, int segNum) throws Exception {
        // There is no trailer to make up; a message still open is ended.
        if (m_inMessage) {
            endMessage(xw, m_out, segNum);
        }
        return true;
    }

    @Override
    protected void endStream(XWriter xw) throws Exception {
        // The last message ends with the input.
        if (m_inMessage && xw != null) {
            endMessage(xw, null, m_edi.getSegnum() - 1);
        }
        super.endStream(xw);
    }

    /*
     * Ends the open message with the made-up end segment: to EDI, where it writes nothing, when
     * there is no XML writer.
     */
    private void endMessage(XWriter xw, UnoWriter output, int segNum) throws Exception {
        if (xw == null) {
            createSegment(THE_END, segNum).writeEDI(output);
        } else {
            notifyOfArtificialEnd();
            createSegment(THE_END, segNum).writeXML(xw);
        }
    }

    @Override
    public String getVersions() {
        StrBuilder list = new StrBuilder(1000);
        try {
            for (String v : Str.split(VERSIONS, ',')) {
                if (Repository.hasVersionedTable(getMessageNamingTable() + '-' + v)) {
                    if (list.length() > 0) { list.append(','); }
                    list.append(v);
                }
            }
        } catch (IOException ioe) {
            // A repository read failure yields an empty list instead of an exception.
            return "";
        }
        // Versions are appended in ascending order, so the last entry in the list is the greatest
        // version found. defaultVersion depends on this.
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
                Bag b = Repository.getVersionedTable(getMessageNamingTable() + '-' + rel);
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
     * @return the greatest version in the repository, or null if there is none.
     */
    private String newestVersion() {
        String versions = getVersions();
        if (Is.isEmpty(versions)) {
            return null;
        }
        return versions.substring(versions.lastIndexOf(',') + 1);
    }

    @Override
    public Bag getResource(String name, String dialectVersion, String fileSuffix, boolean fatal) throws IOException {
        // Try exact version first, then the versions without their last level: "2.5.1" falls
        // back to "2.5".
        Bag b = super.getResource(name, dialectVersion, fileSuffix, false);
        if (b != null) { return b; }
        String version = dialectVersion;
        while (version != null && version.lastIndexOf('.') > version.indexOf('.')) {
            version = version.substring(0, version.lastIndexOf('.'));
            b = super.getResource(name, version, fileSuffix, false);
            if (b != null) { return b; }
        }
        // Not found; throw if fatal.
        return super.getResource(name, dialectVersion, fileSuffix, fatal);
    }

    /**
     * An element row is that of a composite when its type is a composite data type: those are
     * named in capitals, the primitive types by their internal names in small letters.
     */
    @Override
    public boolean isComposite(String entry) {
        return super.isComposite(entry) || (entry != null && entry.length() > 0 && Is.isCapsLetter(entry.charAt(0)));
    }

    /**
     * Returns the row of component step of the composite data type code, "code.step", which starts
     * with its usage.
     */
    @Override
    public String getCompositeStep(String code, int step) {
        return getRepositoryConnection().getCompositeCache().getComponent(code, Integer.toString(step));
    }

    @Override
    public void loadDictionary(String messageName) throws IOException {
        VersionInfo vi = getVersionInfo();
        resetRepository(vi);
        if (messageName != null) {
            loadGroups(getCode() + "GB", vi.getInternalVersion(), messageName, normal);
        }
    }

    public void resetRepository(VersionInfo versionInfo) throws IOException {
        // The repository connection is dropped only when the version key actually changed.
        if (getRepositoryKey().setVersionInfo(versionInfo)) {
            clearRepositoryConnection();
        }
        loadSegments();
        loadComposites();
        loadElements();
        loadMessages();
    }

    @Override
    public Cache createSegmentCache(RepositoryKey versionKey) throws IOException {
        Cache hsb = createSimpleCache(versionKey, "HSB");
        // The made-up message end is a segment of every version.
        hsb.stuffSegment(THE_END, "Message End");
        return hsb;
    }

    @Override
    public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "HCB");
    }

    @Override
    public Cache createElementCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "HEB");
    }

    @Override
    public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "HMB");
    }

    @Override
    public VersionInfo createVersionInfo() {
        return new StandardVersion();
    }

    @Override
    public HL7Helper getDialectHelper() {
        return HL7Helper.getInstance();
    }

    @Override
    public DataTypeImpl[] getDataTypes() {
        return HL7DataType.values();
    }

    @Override
    public String[] randomValue(Runtype rt) {
        // The first character of the runtype's type code selects the data type. An unknown code is
        // treated as an internal error.
        switch (rt.type().charAt(0)) {
        case 'd': return new String[] { HL7DataType.DT.getImplementation().sample(rt), null };
        case 'f': return new String[] { HL7DataType.FT.getImplementation().sample(rt), null };
        case 'g': return new String[] { HL7DataType.GTS.getImplementation().sample(rt), null };
        case 'h': return new String[] { HL7DataType.IS.getImplementation().sample(rt), null };
        case 'i': return new String[] { HL7DataType.ID.getImplementation().sample(rt), null };
        case 'm': return new String[] { HL7DataType.DTM.getImplementation().sample(rt), null };
        case 'n': return new String[] { HL7DataType.NM.getImplementation().sample(rt), null };
        case 'p': return new String[] { HL7DataType.TN.getImplementation().sample(rt), null };
        case 'q': return new String[] { HL7DataType.SI.getImplementation().sample(rt), null };
        case 's': return new String[] { HL7DataType.ST.getImplementation().sample(rt), null };
        case 't': return new String[] { HL7DataType.TM.getImplementation().sample(rt), null };
        case 'w': return new String[] { HL7DataType.TX.getImplementation().sample(rt), null };
        default: throw new InternalConverterError(
                "Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
        }
    }

    @Override
    public Segment createSegment(String name, int segmentNumber) throws ConverterException {
        return new HL7Segment(this, name, segmentNumber);
    }

    @Override
    public Segment createSegment(String name, StrBuilder source, int segmentNumber, int lineNumber)
            throws ConverterException {
        return new HL7Segment(this, name, source, segmentNumber, lineNumber);
    }

    /**
     * Sniff stream and return instantiated dialect based on first sniffable segment: a message,
     * batch or file header.
     *
     * @param input Input stream.
     * @param parser Parser.
     * @return Dialect (or null for dunno).
     * @throws IOException Processing error.
     */
    public static Dialect sniff(UnoBuffer input, Parser parser) throws IOException {
        int inLoc = skipWhitespace(input, 0);
        if (!isHeader(input, inLoc)) {
            return null;
        }
        EDI edi = parser.getEDI();
        sniffHeader(input, inLoc, edi);
        parser.setSegmenter(new StandardSegmenter(edi, input));
        return new HL7(edi, null, parser);
    }

    private static int skipWhitespace(UnoBuffer input, int inLoc) throws IOException {
        // Skip any leading nulls or whitespace.
        for (; " \t\r\n\0".indexOf((char) input.peekChar(inLoc)) >= 0; inLoc++);
        return inLoc;
    }

    /*
     * True for MSH, BHS or FHS followed by a field separator.
     */
    private static boolean isHeader(UnoBuffer input, int inLoc) throws IOException {
        return (input.starts("MSH", inLoc) || input.starts("BHS", inLoc) || input.starts("FHS", inLoc))
                && Symbol.isValidSeparator(input.peekChar(inLoc + 3));
    }

    /**
     * Takes the separators from a header segment: the field separator after the segment tag,
     * then up to four encoding characters, up to the next field separator. Those missing are
     * not used. Segments end with a carriage return.
     * @param input Input buffer to read from.
     * @param inLoc Input buffer location of the header.
     * @param edi Update EDI view with processing status.
     */
    static void sniffHeader(UnoBuffer input, int inLoc, EDI edi) throws IOException {
        Symbol symbol = edi.getSymbol();
        int element = input.peekChar(inLoc + 3);
        symbol.setElement((char) element, 3);
        boolean more = true;
        for (int i = 0; i < ENCODING.length; i++) {
            int c = input.peekChar(inLoc + 4 + i);
            more = more && c != element && Symbol.isValidSeparator(c);
            if (more) {
                symbol.setGeneric(ENCODING[i], (char) c, 3);
            } else if (ENCODING[i] == Symbol.RELEASE) {
                symbol.offRelease(3);
            } else if (ENCODING[i] == Symbol.REPEAT) {
                symbol.offRepeat(3);
            }
        }
        setDefaults(edi, false);
    }

    /**
     * Sets the default separators: all of them, or the segment terminator and decimal mark only,
     * which no header gives.
     */
    private static void setDefaults(EDI edi, boolean all) {
        Symbol symbol = edi.getSymbol();
        if (all) {
            symbol.setElement('|', 1);
            symbol.setComponent('^', 1);
            symbol.setRepeat('~', 1);
            symbol.setRelease(ESCAPE, 1);
            symbol.setTertiary('&', 1);
        }
        symbol.setSegment('\r', 1);
        symbol.setDecimal('.', 1);
    }

    @Override
    public void forceDialect(UnoBuffer input) throws IOException {
        // Symbol is not set. The header, or else the defaults, set it.
        int inLoc = skipWhitespace(input, 0);
        if (isHeader(input, inLoc)) {
            sniffHeader(input, inLoc, getEDI());
        } else {
            setDefaults(getEDI(), true);
        }
        getParser().setSegmenter(new StandardSegmenter(getEDI(), input));
    }

    @Override
    public void resniff(String segmentName, UnoBuffer input, EDI edi, int segmentNumber) throws IOException {
        // Each header may come with separators of its own.
        if (isHeaderSegment(segmentName) && isHeader(input, 0)) {
            edi.getSymbol().reset();
            sniffHeader(input, 0, edi);
        }
    }

    /*
     * The encoding characters in use, in the order of MSH-2; they end at the first one not used.
     */
    private String encodingCharacters() {
        StrBuilder sb = new StrBuilder(4);
        for (int usage : ENCODING) {
            char c = m_symbol.peekGeneric(usage);
            if (c == '\uffff') {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Checks the separators a header read from the EDI declares, MSH-2, against those in use.
     */
    public void doMSHforEDItoXML(HL7Segment sg) throws IOException {
        String encoding = sg.getTokenValue(StandardAddress.P2);
        for (int i = 0; i < ENCODING.length; i++) {
            char c = (encoding != null && i < encoding.length()) ? encoding.charAt(i) : '\uffff';
            if (c != m_symbol.peekGeneric(ENCODING[i])) {
                m_edi.error(61, sg.createContext(StandardAddress.P2),
                        c == '\uffff' ? "" : CharHelpers.toError(c), Symbol.getNameFromUsage(ENCODING[i]));
            }
        }
    }

    /**
     * Takes the separators of a header written to the EDI from its first two fields, MSH-1 and
     * MSH-2, where the XML gives them and no parameter or processing instruction has set them;
     * the defaults otherwise. Then the two fields are made to give the separators in use, as
     * they are written as they are.
     */
    public void doMSHforXMLtoEDI(HL7Segment sg) throws IOException {
        String separator = sg.getTokenValue(StandardAddress.P1);
        if (separator != null && separator.length() == 1) {
            m_symbol.setElement(separator.charAt(0), Symbol.FROM_XML);
        }
        String encoding = sg.getTokenValue(StandardAddress.P2);
        if (encoding != null) {
            for (int i = 0; i < ENCODING.length && i < encoding.length(); i++) {
                m_symbol.setGeneric(ENCODING[i], encoding.charAt(i), Symbol.FROM_XML);
            }
        }
        if (m_symbol.peekElement() == '\uffff') {
            m_symbol.setElement('|', 1);
        }
        if (m_symbol.peekComponent() == '\uffff') {
            m_symbol.setComponent('^', 1);
        }
        if (m_symbol.peekRepeat() == '\uffff') {
            m_symbol.setRepeat('~', 1);
        }
        if (m_symbol.peekRelease() == '\uffff') {
            m_symbol.setRelease(ESCAPE, 1);
        }
        if (m_symbol.peekTertiary() == '\uffff') {
            m_symbol.setTertiary('&', 1);
        }
        if (m_symbol.peekSegment() == '\uffff') {
            m_symbol.setSegment('\r', 1);
        }
        if (m_symbol.peekDecimal() == '\uffff') {
            m_symbol.setDecimal('.', 1);
        }
        sg.setTokenValue(StandardAddress.P1, String.valueOf(m_symbol.charElement()));
        sg.setTokenValue(StandardAddress.P2, encodingCharacters());
    }

    @Override
    protected void deduceContext(Segment sg) throws IOException {
        // Look for context to aid validation logic.
        m_context = Context.NONE;
        String name = sg.name();
        if (name.equals("FHS")) {
            contextFHS(sg);
            m_context = Context.START_INTERCHANGE;
        } else if (name.equals("BHS")) {
            contextBHS(sg);
            m_context = Context.START_GROUP;
        } else if (name.equals("MSH")) {
            contextMSH(sg);
            m_context = Context.START_MESSAGE;
        } else if (name.equals(THE_END)) {
            contextEnd(sg);
            m_context = Context.END_MESSAGE;
        } else if (name.equals("BTS")) {
            contextBTS(sg);
            m_context = Context.END_GROUP;
        } else if (name.equals("FTS")) {
            contextFTS(sg);
            m_context = Context.END_INTERCHANGE;
        }
    }

    void contextFHS(Segment sg) throws IOException {
        // A second file header before a trailer is reported but not rejected.
        if (m_inFile) {
            getEDI().error(152, currentSegmentContext());
        }
        m_inFile = true;
        incrementAllReset();
        defaultVersion();
    }

    void contextBHS(Segment sg) throws IOException {
        // Explicitly set group to force error/warning context.
        setGroup(sg);
        defaultVersion();
    }

    /*
     * Before the first message header, which gives the version, the file and batch segments are
     * read with the tables of the forced version, or else the greatest one.
     */
    private void defaultVersion() throws IOException {
        if (getVersionInfo().getInternalVersion() != null) {
            return;
        }
        String version = getEDI().getForcedVersion();
        if (version == null) {
            version = newestVersion();
        }
        if (version != null) {
            getVersionInfo().setExternalVersion(version, null);
            resetRepository(getVersionInfo());
        }
    }

    /*
     * The value of the first of the addresses that has one, trimmed.
     */
    private static String value(Segment sg, StandardAddress... addresses) {
        for (StandardAddress address : addresses) {
            String value = Str.trimWhitespace(sg.getTokenValue(address));
            if (!Is.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    void contextMSH(Segment sg) throws IOException {
        m_inMessage = true;

        // Offset from UTC of the message's date and time (MSH-7, or its first component).
        String date = value(sg, StandardAddress.P7S1, StandardAddress.P7);
        Matcher zone = date == null ? null : ZONE.matcher(date);
        m_headerZone = zone != null && zone.matches() ? zone.group(1) : null;

        // Version from MSH-12 (its first component from 2.4 on), unless forced.
        String version = getEDI().getForcedVersion();
        if (version == null) {
            version = value(sg, StandardAddress.P12S1, StandardAddress.P12, StandardAddress.P12S1T1);
        }
        if (Is.isEmpty(version)) {
            // No version, default to greatest version found in repository.
            version = newestVersion();
            if (version == null) {
                m_edi.fatal(55, new EDIContext(sg, StandardAddress.P12), tag(sg.name(), 12, 0, 0, null), sg.name());
                return;
            }
            m_edi.warning(66, sg.createContext(StandardAddress.P12), getName(), "--", version);
        }
        VersionInfo ver = getVersionInfo();
        ver.setExternalVersion(version, null);
        resetRepository(ver);

        // Message type: the code and trigger event of MSH-9, or its message structure, or the code
        // alone; the first one the dictionary knows, unless forced.
        String code = value(sg, StandardAddress.P9S1, StandardAddress.P9);
        String event = value(sg, StandardAddress.P9S2);
        String structure = value(sg, StandardAddress.P9S3);
        String messageName = m_edi.getForcedMessage();
        String msgname = null;
        if (messageName == null) {
            if (code == null) {
                m_edi.error(4, sg.createContext(StandardAddress.P9S1));
            }
            String[] candidates = { code == null || event == null ? null : code + '_' + event, structure, code };
            for (String candidate : candidates) {
                if (candidate == null) {
                    continue;
                }
                // Without one the dictionary knows, the first stays.
                if (messageName == null) {
                    messageName = candidate;
                }
                msgname = lookupMessage(candidate);
                if (msgname != null) {
                    messageName = candidate;
                    break;
                }
            }
        } else {
            msgname = lookupMessage(messageName);
        }
        setMessageType(messageName);
        if (msgname != null) {
            setMessageName(msgname);
        } else if (messageName != null && m_edi.getValidate()) {
            // Unknown or unsupported message.
            if (m_edi.getChecksStrict()) {
                m_edi.fatal(52, new EDIContext(sg, StandardAddress.P9S1), messageName, ver.getExternalVersion());
            } else {
                m_edi.error(52, new EDIContext(sg, StandardAddress.P9S1), messageName, ver.getExternalVersion());
            }
        }

        if (messageName != null) {
            loadGroups(getCode() + "GB", ver.getInternalVersion(), messageName, normal);
        }

        // Called only after the message dictionary and groups have loaded for this header.
        setFirstVersionInfo();
    }

    void contextEnd(Segment sg) throws IOException {
        // Reset stuff.
        m_inMessage = false;
        setMessageType(null);
        setMessageName(null);
    }

    void contextBTS(Segment sg) throws IOException {
        unsetGroup(sg);
    }

    void contextFTS(Segment sg) throws IOException {
        // A file that ends inside an open batch is reported, and the batch is closed.
        if (m_ingroup) {
            m_edi.error(76, new EDIContext(sg), "BHS", "BTS");
            m_ingroup = false;
        }
        // Check file nesting.
        if (!m_inFile) {
            getEDI().error(152, currentSegmentContext());
        }
        m_inFile = false;
    }

    /*
     * Emits a value at the field, or at its first component when the field is a composite.
     */
    private static void emitFirst(Sample sample, int pos, String value) throws Exception {
        Runtype rt = sample.getRuntype(pos, 0, 0);
        sample.emitElement(pos, rt != null && rt.isComplex() ? 1 : 0, 0, value);
    }

    @Override
    public void emitSample(XWriter xw, Flags flags) throws Exception {
        Sample sample = new Sample(xw, this, flags);
        sample.emitOpen(getName());
        String tag = flags.getMessageSequence()[0].getMessage();
        if (flags.wrapInterchanges()) { sample.emitOpen("INTERCHANGE"); }
        sample.emitOpen(formatMessageTag(tag));
        sample.resetSegmentCount();
        sample.startSegment("MSH");
        // The default separators.
        sample.emitElement(1, 0, 0, "|");
        sample.emitElement(2, 0, 0, "^~\\&");
        emitFirst(sample, 3, "ASENDER");
        emitFirst(sample, 5, "ARECEIVER");
        emitFirst(sample, 7, flags.isXQuery() ? "{ local:thisDate(8) }{ local:thisTime() }"
                : Sample.randomDate(8)[0] + Sample.randomTime(4)[0]);
        // Message code and trigger event, and the message structure where the version has one.
        String[] type = Str.split(tag, '_');
        sample.emitElement(9, 1, 0, type[0]);
        if (type.length > 1) {
            sample.emitElement(9, 2, 0, type[1]);
        }
        if (sample.getRuntype(9, 3, 0) != null) {
            sample.emitElement(9, 3, 0, tag);
        }
        sample.emitElement(10, 0, 0, "777777777");
        emitFirst(sample, 11, "P");
        emitFirst(sample, 12, flags.getInternalVersion());
        sample.endSegment();
        sample.emitBody(1, 0);
        sample.emitClose();
        if (flags.wrapInterchanges()) { sample.emitClose(); }
        sample.emitClose();
    }
}
