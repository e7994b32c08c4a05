package com.qualabex.xmlconverter.adapter.edi.telco;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Flags;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.SegWrapper;
import com.qualabex.xmlconverter.adapter.edi.SegmentDefinition;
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
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * TELCO: the pharmacy claim telecommunication format.
 * <p>
 * A transmission starts with a fixed-width header segment, which has no separators. The data
 * segments follow, each introduced by the segment separator (0x1E); the first segment of each
 * transaction is introduced by the group separator (0x1D) as well. A data segment is a series of
 * fields, each introduced by the field separator (0x1C) and a two-character field id; the first
 * field, id "AM", identifies the segment, and the segment is named "S" followed by that
 * identification ("S07"). A field is found in the structure of its segment by its id, which is the
 * code of its element, less the leading 'C' of a count or 'Q' of a counter. The fields that repeat
 * together are the components of a composite position.
 * <p>
 * The header segments are the segments of the version's segment table whose names do not start
 * with 'S'; the header whose pattern (see TelcoHeader) the input matches starts a transmission and
 * gives its version. The element "A2" of the header holds the version and "A3" the transaction
 * code, which names the message unless one is forced. The transmission is a message; it ends at
 * the next header or the end of the input, where the artificial segment "___" closes it. A segment
 * that starts a loop of the message at its top level starts a transaction.
 * <p>
 * The tables are those of code N: NSB, NEB, NCB, NMB and NGB (by message) for each version, and NTB
 * for the code lists.
 */
public class TELCO extends StandardDialect {
    /** The separators. */
    static final char FS = '\u001C';
    static final char GS = '\u001D';
    static final char SS = '\u001E';

    /** The id of the field that identifies a data segment. */
    static final String SEGMENT_ID = "AM";

    /** The elements of a header that hold the version and the transaction code. */
    private static final String VERSION_ID = "A2";
    private static final String TRANSACTION_ID = "A3";

    /** The artificial segment that ends a message. */
    static final String THE_END = "___";

    private String m_message;
    private String m_msg = null;
    private boolean m_start = false;
    private int m_transmissions = 0;
    private final Set<String> m_triggers = new HashSet<String>();
    private List<TelcoHeader> m_headers = null;
    private String m_versions = null;

    public TELCO(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
        super(edi, out, parser);
        ConverterFactory.isAuthorized(2);
        init();
    }

    public TELCO() throws ConverterException {
        init();
    }

    private void init() {
        m_message = m_edi.getForcedMessage();
        if (m_edi.getForcedVersion() != null)
            ((StandardVersion) getVersionInfo()).setInternalVersion(m_edi.getForcedVersion());
    }

    @Override
    public char getCode() {
        return 'N';
    }

    @Override
    public String getName() {
        return "TELCO";
    }

    /**
     * @return true for a header segment, which is fixed-width: any segment whose name does not
     *         start with 'S', other than the artificial end of a message.
     */
    public static boolean isFixedWidth(String segment) {
        return segment != null && segment.length() > 0 && segment.charAt(0) != 'S' && !THE_END.equals(segment);
    }

    /**
     * @return the field id of an element: its code, less the leading letter of a count or counter.
     */
    static String key(Runtype rt) {
        TelcoRuntype trt = (TelcoRuntype) rt;
        return trt.isCount() || trt.isCounter() ? trt.code().substring(1) : trt.code();
    }

    /**
     * @return a context for the element of the segment, at the offset of the segment's data.
     */
    public EDIContext newContext(TelcoSegment sg, Runtype rt, int offset) {
        EDIContext context = new TelcoContext(sg, new TelcoAddress((TelcoRuntype) rt, 1, 1));
        context.setOffset(offset);
        return context;
    }

    @Override
    public Map<Context, Segment> getContextSegments() {
        Map<Context, Segment> map = new HashMap<Context, Segment>();
        try {
            for (TelcoHeader header : getHeaders()) {
                if (header.version().equals(getVersionInfo().getInternalVersion())) {
                    map.put(Context.START_MESSAGE, getSpecifiedContextSettings(Context.START_MESSAGE, header.segment(), true, 1));
                    break;
                }
            }
        } catch (ConverterException ce) {
        }
        return map;
    }

    @Override
    public boolean isValidMessageName(String name) {
        // An uppercase letter followed by up to 9 uppercase letters or digits, as for GENERIC.
        return name != null && name.matches("[A-Z][A-Z0-9]{0,9}");
    }

    @Override
    public String getMessageStartName() {
        return "";
    }

    @Override
    public String getMessageEndName() {
        return "";
    }

    /**
     * The version is the one the header gives, unless one is forced.
     */
    @Override
    public VersionInfo createVersionInfo() {
        return new StandardVersion();
    }

    /**
     * Level 1 for the headers, 3 (message) for the data segments; TELCO has no groups.
     */
    @Override
    public int getSegmentLevel(String name) {
        return isFixedWidth(name) ? INTERCHANGE_LEVEL : MESSAGE_LEVEL;
    }

    /**
     * Type 1 for the headers, 4 for the artificial end of a message, 2 for the data segments.
     */
    @Override
    public int getSegmentType(String name) {
        if (isFixedWidth(name))
            return HEADER_TYPE;
        if (THE_END.equals(name))
            return PHANTOM_TYPE;
        return DATA_TYPE;
    }

    /*
     * Versions and dictionary
     */

    /**
     * Switches to the version, loading its dictionary, when it is not the current one.
     */
    void useVersion(String version) throws IOException {
        StandardVersion vi = (StandardVersion) getVersionInfo();
        if (version.equals(vi.getInternalVersion()))
            return;
        vi.setInternalVersion(version);
        loadDictionary(null);
    }

    @Override
    public void loadDictionary(String message) throws IOException {
        VersionInfo versInfo = getVersionInfo();
        if (versInfo.getInternalVersion() == null)
            return;
        if (getRepositoryKey().setVersionInfo(versInfo))
            clearRepositoryConnection();
        loadSegments();
        loadComposites();
        loadElements();
        loadMessages();
        if (message != null) {
            loadGroups("NGB", versInfo.getInternalVersion(), message, normal);
            findTriggers();
        }
    }

    /**
     * Notes the segments that start a transaction: the first segment of each loop at the top level
     * of the message.
     */
    private void findTriggers() {
        m_triggers.clear();
        MessageDefinition md = getMessageDefinition();
        if (md == null)
            return;
        int depth = 0;
        boolean take = false;
        MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
        while (mdi.hasNext()) {
            mdi.next();
            switch (mdi.getStepType()) {
            case MessageDefinition.LOOP_START:
                depth++;
                take = depth == 1;
                break;
            case MessageDefinition.LOOP_END:
                depth--;
                take = false;
                break;
            case MessageDefinition.ATOMIC:
                if (take) {
                    for (String name : Str.split(mdi.getAllNames(false), '|'))
                        m_triggers.add(name);
                }
                take = false;
                break;
            }
        }
    }

    /**
     * @return true if the segment starts a transaction, so the group separator comes before it.
     */
    boolean startsTransaction(String name) {
        return m_triggers.contains(name);
    }

    /**
     * Counts a header written, and tells whether one was written before it.
     */
    boolean nextTransmission() {
        return m_transmissions++ > 0;
    }

    @Override
    public Cache createSegmentCache(RepositoryKey versionKey) throws IOException {
        Cache nsb = createSimpleCache(versionKey, "NSB");
        // The artificial end of a message is a known segment.
        nsb.stuffSegment(THE_END, "Message End");
        return nsb;
    }

    @Override
    public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "NCB");
    }

    @Override
    public Cache createElementCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "NEB");
    }

    @Override
    public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
        return createSimpleCache(versionKey, "NMB");
    }

    /**
     * Returns the versions of the repository, the two-character codes that have a segment table,
     * as a comma-separated list; "" when there is no TELCO repository.
     */
    @Override
    public String getVersions() {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StrBuilder list = new StrBuilder();
        try {
            for (int i = 0; i < chars.length(); i++) {
                for (int j = 0; j < chars.length(); j++) {
                    String version = "" + chars.charAt(i) + chars.charAt(j);
                    if (Repository.hasVersionedTable("NSB-" + version)) {
                        if (list.length() > 0)
                            list.append(',');
                        list.append(version);
                    }
                }
            }
        } catch (IOException ioe) {
            return "";
        }
        return list.toString();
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
                Bag bag = Repository.getVersionedTable("NMB-" + version);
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

    /**
     * @return the versions of the repository, found once.
     */
    private String versionList() {
        if (m_versions == null)
            m_versions = getVersions();
        return m_versions;
    }

    /**
     * The headers of the forced version, or of all versions, each with its pattern and length.
     */
    @SuppressWarnings("unchecked")
    List<TelcoHeader> getHeaders() throws ConverterException {
        if (m_headers != null)
            return m_headers;
        List<TelcoHeader> headers = new ArrayList<TelcoHeader>();
        String versions = m_edi.getForcedVersion() != null ? m_edi.getForcedVersion() : versionList();
        for (String version : Str.split(versions, ',')) {
            if (version.length() == 0)
                continue;
            Bag nsb;
            try {
                nsb = Repository.getVersionedTable("NSB-" + version);
            } catch (IOException ioe) {
                throw ConverterException.wrapAsConverterException(ioe);
            }
            Map<String, SegmentDefinition> map = nsb == null ? null : (Map<String, SegmentDefinition>) nsb.getAsObject("$SD");
            if (map == null)
                continue;
            for (String name : new TreeSet<String>(map.keySet())) {
                if (!isFixedWidth(name))
                    continue;
                TelcoHeader header = new TelcoHeader(version, name);
                if (header.length() > 0)
                    headers.add(header);
            }
        }
        m_headers = headers;
        return headers;
    }

    /**
     * @return the header that the input matches at its start, or null.
     */
    TelcoHeader matchHeader(UnoBuffer input) throws IOException {
        for (TelcoHeader header : getHeaders()) {
            char[] row = new char[header.length()];
            if (input.peek(row, 0) == -1)
                continue;
            if (header.matches(new String(row)))
                return header;
        }
        return null;
    }

    /**
     * The version of a header built from XML: the forced one, else the version whose header of
     * this name has that version in its element A2, else the first version that has the header.
     */
    @SuppressWarnings("unchecked")
    private String versionOf(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
        if (m_edi.getForcedVersion() != null)
            return m_edi.getForcedVersion();
        String first = null;
        for (String version : Str.split(versionList(), ',')) {
            if (version.length() == 0)
                continue;
            Bag nsb = Repository.getVersionedTable("NSB-" + version);
            Map<String, SegmentDefinition> map = nsb == null ? null : (Map<String, SegmentDefinition>) nsb.getAsObject("$SD");
            SegmentDefinition sd = map == null ? null : map.get(sg.name());
            if (sd == null)
                continue;
            if (first == null)
                first = version;
            String step;
            for (int pos = 1; (step = sd.getStep(pos)) != null; pos++) {
                if (VERSION_ID.equals(step.substring(Str.indexMarker(step) + 1))) {
                    String value = sg.getTokenValue(new TelcoAddress(pos));
                    if (value != null && version.equals(value.trim()))
                        return version;
                }
            }
        }
        return first;
    }

    /*
     * Data types
     */

    private static final Map<String, ProtoType> s_typemap = new HashMap<String, ProtoType>();

    static {
        for (TelcoDataType type : TelcoDataType.values())
            s_typemap.put(type.code(), type.getImplementation());
    }

    @Override
    public DataTypeImpl[] getDataTypes() {
        return TelcoDataType.values();
    }

    /**
     * @return the type of the internal type code, or null.
     */
    ProtoType getTypeFor(String type) {
        return s_typemap.get(type);
    }

    @Override
    public TelcoHelper getDialectHelper() {
        return TelcoHelper.getInstance();
    }

    /*
     * Segments
     */

    @Override
    public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String name, int index)
            throws ConverterException {
        return new TelcoSegment(this, name, index);
    }

    @Override
    public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder raw, int index,
            int line) throws ConverterException {
        return new TelcoSegment(this, name, raw, index, line);
    }

    @Override
    protected Tokenizer createEDITokenizer(EDI edi) {
        return new TelcoTokenizer(this);
    }

    @Override
    public void forceDialect(UnoBuffer buffer) {
        getSymbol().setSegment(SS, 1);
        getSymbol().setElement(FS, 1);
        getParser().setSegmenter(new TelcoSegmenter(getEDI(), buffer, this));
    }

    /*
     * Contexts
     */

    /**
     * A header starts a transmission and its message: it sets the version and loads the message.
     * The artificial end segment ends the message.
     */
    @Override
    protected void deduceContext(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException {
        String name = sg.name();
        if (isFixedWidth(name)) {
            // From EDI, the segmenter has set the version of the header it matched.
            if (!m_edi.toXML() || getVersionInfo().getInternalVersion() == null) {
                String version = versionOf(sg);
                if (version != null)
                    useVersion(version);
            }
            incrementAllReset();
            String message = m_message;
            if (message == null && getVersionInfo().getInternalVersion() != null) {
                String step;
                for (int pos = 1; message == null && (step = getSegmentStep(name, pos)) != null; pos++) {
                    if (TRANSACTION_ID.equals(step.substring(Str.indexMarker(step) + 1))) {
                        message = sg.getTokenValue(new TelcoAddress(pos));
                        message = message == null || message.trim().length() == 0 ? null : message.trim();
                    }
                }
            }
            setMessageType(message);
            loadDictionary(message);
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

    @Override
    protected String extractMessageNameFromStartSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg) {
        if (isFixedWidth(sg.name())) {
            // Saved so extractMessageNameFromEndSegment can report which message the end closes.
            m_msg = getMessageType();
            return m_msg;
        }
        return null;
    }

    @Override
    protected String extractMessageNameFromEndSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg) {
        if (!THE_END.equals(sg.name()))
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
        return isFixedWidth(name);
    }

    @Override
    protected boolean isMessageEnd(String name) {
        return THE_END.equals(name);
    }

    /**
     * A transmission has no trailer.
     */
    @Override
    public boolean isFinale(String name) {
        return false;
    }

    @Override
    public boolean needsFinale() {
        return false;
    }

    @Override
    protected boolean isReset(String name) {
        return THE_END.equals(name);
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
     * Closes an open message with the artificial end segment before the next header: as EDI
     * (which writes nothing) without an XML writer, else as XML.
     */
    @Override
    public void checkMessageEnd(String segName, XWriter xw, UnoWriter output) throws Exception {
        if (!m_start)
            return;
        if (segName.startsWith(THE_END) || isFixedWidth(segName)) {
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
        if (localName.equals(m_message))
            return true;
        for (String version : Str.split(versionList(), ',')) {
            if (version.length() == 0)
                continue;
            Bag bag = Repository.getVersionedTable("NMB-" + version);
            if (bag != null && bag.containsKey(localName))
                return true;
        }
        return false;
    }

    @Override
    public void setHandlerMessage(String message) {
        m_message = message;
    }

    /*
     * Samples
     */

    /**
     * Writes a sample of the first message of the sequence; its structure starts with the header.
     */
    @Override
    public void emitSample(XWriter xw, Flags flags) throws Exception {
        Sample sample = new Sample(xw, this, flags);
        sample.emitOpen(getName());
        if (flags.wrapInterchanges())
            sample.emitOpen("INTERCHANGE");
        Flags.FlagsMessage[] fm = flags.getMessageSequence();
        sample.emitOpen(fm[0].getMessage());
        loadGroups("NGB", fm[0].getInternalVersion(), fm[0].getMessage(), normal);
        sample.emitBody(0, 0);
        sample.emitClose();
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
     * Cuts the input into segments: a header by the length of the header it matches, a data
     * segment up to the next separator. The separators are not part of the segments. Line ends,
     * blanks and NUL characters before a header are skipped.
     */
    static class TelcoSegmenter extends SegmenterBase {
        private final TELCO m_telco;

        TelcoSegmenter(EDI edi, UnoBuffer buffer, TELCO telco) {
            m_edi = edi;
            m_inBuffer = buffer;
            m_telco = telco;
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
                int c = m_inBuffer.peekChar(0);
                if (c != SS && c != GS) {
                    stripLeadingCharacters();
                    c = m_inBuffer.peekChar(0);
                }
                if (c == -1)
                    return null;
                if (c == GS) {
                    m_inBuffer.consume(1);
                    c = m_inBuffer.peekChar(0);
                }
                StrBuilder sb = new StrBuilder(256);
                if (c == SS) {
                    m_inBuffer.consume(1);
                    readData(sb);
                    // The segment is named by its identification, the field "AM": "S" and the two
                    // characters after it.
                    m_currSegname = sb.length() >= 5 && sb.charAt(0) == FS && sb.startsWith(SEGMENT_ID, 1)
                            ? "S" + sb.substring(3, 5)
                            : "S";
                } else {
                    TelcoHeader header = m_telco.matchHeader(m_inBuffer);
                    if (header == null) {
                        readData(sb);
                        m_edi.fatal(152, getContext(), sb.toString());
                        return null;
                    }
                    m_telco.useVersion(header.version());
                    m_currSegname = header.segment();
                    m_inLoc = header.length();
                    char[] row = new char[m_inLoc];
                    m_inBuffer.peek(row, 0);
                    sb.append(row, 0, row.length);
                    m_inBuffer.consume(m_inLoc);
                }
                return new SegWrapper(m_edi, sb, m_currSegname, m_currSegnum);
            } finally {
                m_edi.resetContextProvider();
            }
        }

        /**
         * Reads up to the next separator, line end or the end of the input.
         */
        private void readData(StrBuilder sb) throws IOException {
            m_inLoc = 0;
            for (;;) {
                int c = m_inBuffer.peekChar(m_inLoc);
                if (c == -1 || c == SS || c == GS || c == '\r' || c == '\n')
                    break;
                sb.append((char) c);
                m_inLoc++;
            }
            m_inBuffer.consume(m_inLoc);
        }
    }

    /**
     * Cuts a segment into its fields. A header is cut by the widths of its elements. The fields of
     * a data segment are placed by their ids, with the clumps of the segment's structure counting
     * the repetitions: a field of a composite position starts a new repetition of the composite
     * when it comes from outside the composite, or when it has already come in the current
     * repetition. A field id the structure does not have is error 67.
     */
    static class TelcoTokenizer implements Tokenizer {
        private final TELCO m_telco;

        TelcoTokenizer(TELCO telco) {
            m_telco = telco;
        }

        public void tokenize(com.qualabex.xmlconverter.adapter.edi.Segment sg, TokenReceiver receiver)
                throws ConverterException {
            StrBuilder buffer = sg.getBuffer();
            if (buffer == null || THE_END.equals(sg.name()))
                return;
            TelcoSegment tsg = (TelcoSegment) sg;
            Tree3 tree = sg.build(sg.name());
            if (isFixedWidth(sg.name())) {
                int ofs = 0;
                for (int pos = 1; pos <= tree.size() && ofs < buffer.length(); pos++) {
                    Runtype rt = tree.get(pos);
                    int end = Math.min(ofs + rt.minimum(), buffer.length());
                    String value = buffer.substring(ofs, end);
                    if (Str.rtrim(value, ' ').length() == 0)
                        value = "";
                    if (!receiver.newEDIToken(new TokenImpl(rt, new TelcoAddress(pos), value, ofs, end)))
                        return;
                    ofs = end;
                }
                return;
            }
            Clump root = new Clump(tsg);
            Clump group = null;
            Clump inner = null;
            int rep1 = 0;
            int rep2 = 0;
            int i = 0;
            while (i < buffer.length()) {
                if (buffer.charAt(i) == FS)
                    i++;
                int start = i;
                while (i < buffer.length() && buffer.charAt(i) != FS)
                    i++;
                if (i - start < 2)
                    continue;
                String id = buffer.substring(start, start + 2);
                String value = buffer.substring(start + 2, i);
                TelcoAddress address = null;
                Runtype rt = null;
                // the innermost open composite first
                if (inner != null) {
                    Clump c = inner.get(id);
                    if (c != null && !c.rt().isComplex()) {
                        rep2 = repetition(inner, c, true, rep2);
                        checkRepeat(tsg, inner, rep2, start);
                        rt = c.rt();
                        address = new TelcoAddress(group.rt().getPos(), rep1, inner.rt().getSub(), rep2, rt.getTri());
                    } else {
                        inner = null;
                    }
                }
                if (address == null && group != null) {
                    Clump c = group.get(id);
                    if (c != null && !c.rt().isComplex()) {
                        int r = repetition(group, c, true, rep1);
                        if (r != rep1)
                            inner = null;
                        rep1 = r;
                        rt = c.rt();
                        address = new TelcoAddress(group.rt().getPos(), rep1, rt.getSub(), 1, 0);
                    } else {
                        Clump k = nested(tree, group, id);
                        if (k != null) {
                            c = k.get(id);
                            rep2 = repetition(k, c, false, 0);
                            checkRepeat(tsg, k, rep2, start);
                            inner = k;
                            rt = c.rt();
                            address = new TelcoAddress(group.rt().getPos(), rep1, k.rt().getSub(), rep2, rt.getTri());
                        } else {
                            group = null;
                        }
                    }
                }
                if (address == null) {
                    Clump c = root.get(id);
                    if (c != null && !c.rt().isComplex()) {
                        int reps = c.increment();
                        rt = c.rt();
                        address = new TelcoAddress(rt.getPos(), reps, 0, 0, 0);
                    }
                }
                // a field of a composite of the segment, directly or in a composite within it
                for (int pos = 1; address == null && pos <= tree.size(); pos++) {
                    Runtype rp = tree.get(pos);
                    Clump k = rp.isComplex() ? root.get(key(rp)) : null;
                    if (k == null)
                        continue;
                    Clump c = k.get(id);
                    if (c != null && !c.rt().isComplex()) {
                        rep1 = repetition(k, c, false, 0);
                        group = k;
                        inner = null;
                        rt = c.rt();
                        address = new TelcoAddress(pos, rep1, rt.getSub(), 1, 0);
                        continue;
                    }
                    Clump kk = nested(tree, k, id);
                    if (kk != null) {
                        rep1 = k.increment();
                        k.reset();
                        c = kk.get(id);
                        rep2 = repetition(kk, c, false, 0);
                        checkRepeat(tsg, kk, rep2, start);
                        group = k;
                        inner = kk;
                        rt = c.rt();
                        address = new TelcoAddress(pos, rep1, kk.rt().getSub(), rep2, rt.getTri());
                    }
                }
                if (address == null) {
                    EDIContext context = new TelcoContext(tsg);
                    context.setOffset(start);
                    m_telco.getEDI().error(67, context, id);
                    continue;
                }
                if (!receiver.newEDIToken(new TokenImpl(rt, address, value, start + 2, i)))
                    return;
            }
        }

        /**
         * Counts the field in the repetition of its composite, and returns the number of that
         * repetition. A new repetition starts when the composite is entered from outside, or when
         * the field has come before in the current one.
         */
        private static int repetition(Clump composite, Clump field, boolean current, int rep) {
            if (!current || field.count() > 0) {
                rep = composite.increment();
                composite.reset();
            }
            field.increment();
            return rep;
        }

        /**
         * Reports error 1 when a composite within a composite repeats more often than it may. The
         * repetitions of the segment's own fields and composites are checked with the structure of
         * the segment.
         */
        private void checkRepeat(TelcoSegment sg, Clump composite, int rep, int offset) throws ConverterException {
            Runtype rt = composite.rt();
            if (rt.repeat() > 0 && rep > rt.repeat())
                m_telco.getEDI().error(1, m_telco.newContext(sg, rt, offset), "" + rep, "" + rt.repeat(), null, null, rt.code());
        }

        /**
         * @return the clump of the composite component of the composite that has a field with the
         *         id, or null.
         */
        private static Clump nested(Tree3 tree, Clump composite, String id) {
            int pos = composite.rt().getPos();
            for (int sub = 1; sub <= tree.size(pos); sub++) {
                Runtype rs = tree.get(pos, sub);
                if (!rs.isComplex())
                    continue;
                Clump k = composite.get(key(rs));
                Clump c = k == null ? null : k.get(id);
                if (c != null && !c.rt().isComplex())
                    return k;
            }
            return null;
        }
    }
}
