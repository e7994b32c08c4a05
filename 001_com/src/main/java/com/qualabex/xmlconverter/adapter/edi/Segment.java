package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.cargo.CARGO;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7Segment;
import com.qualabex.xmlconverter.adapter.edi.telco.TELCO;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.x12.X12;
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
import java.util.regex.Pattern;

/**
 * Class <code>Segment</code> represents a single segment of an EDI message in one of the supported
 * dialects.
 *
 * <p><code>Segment</code> abstracts the differences between each of the EDI dialects and produces instances of the type {@link
 * com.qualabex.xmlconverter.meta.Token <code>Token</code>} as it parses. </p>
 */
public abstract class Segment {
    protected boolean m_quotes = false; //HL7 only
    protected boolean _al3;
    protected boolean _cargo;
    protected boolean _edifact;
    protected boolean _generic;
    protected boolean _hl7;
    protected boolean _telco;
    protected boolean _tradacoms;
    protected boolean _x12;
    private boolean m_defer = false;
    private int m_segNum, m_lineNum;
    /*****************************Backmapping & Errorhandling****************************************/
    protected StrBuilder m_segAddress, m_sb;
    protected String m_msgAddress, m_name, m_nameAndSuffix;
    protected String m_messageStart;
    protected Dialect m_dialect;
    protected Cursor m_cursor;
    protected Symbol m_symbol;

    protected EDI m_edi;
    protected int m_dataOffset;
    protected TokenTree m_tokenTree;
    protected Tree3 m_struct;
    protected int m_decodeLocation, m_valueLocation;
    protected boolean m_cshort, m_clong, m_dobackmapping, m_optionalize, m_intra;
    private static final int NOT_ASSUMED = 0, SUCCEEDED_ASSUMED = 1, FAILED_ASSUMED = 2,
            MANDATORY_ASSUMED = 3;

    /**
     * Initializes an instance of <code>Segment</code>.
     *
     * @param d       The dialect object that owns this <code>Segment</code>
     * @param segName Name of this <code>Segment</code>
     * @param segNum  The sequential index number of this <code>Segment</code> within this message.
     * @throws ConverterException if there is an error encountered during parsing.
     */
    public Segment(Dialect d, String segName, int segNum) throws ConverterException {
        init(d, segName, null, segNum, 0, false);
    }

    /**
     * Initializes an instance of <code>Segment</code>.
     *
     * @param d       The dialect object that owns this <code>Segment</code>.
     * @param segName Name of this <code>Segment</code>.
     * @param buffer  The {@link StrBuilder} containing the chunk of EDI from which this
     *                <code>Segment</code> should be constructed.
     * @param segNum  The sequential index number of this <code>Segment</code> within this message.
     * @param lineNum The line number within the original EDI onto which this <code>Segment</code> begins.
     * @throws ConverterException if there is an error encountered during parsing.
     */
    public Segment(Dialect d, String segName, StrBuilder buffer, int segNum, int lineNum) throws ConverterException {
        init(d, segName, buffer, segNum, lineNum, true);
    }

    /*
     * Binds the Segment with the Dialect and sets it up as needed. This is the constructor for when
     * Segment is instantiated for either toEDI or toXML processing.
     */
    protected void init(Dialect dlct, String segName, StrBuilder b, int segNum, int lineNum, boolean toXML) throws ConverterException {
        m_dialect = dlct;
        m_edi = dlct.getEDI();
        m_cursor = dlct.getCursor();
        m_symbol = dlct.getSymbol();
        m_tokenTree = dlct.createTokenTree(false, this);
        setSegNum(segNum); // set segment's serial number
        setLineNum(lineNum); // set line number
        m_decodeLocation = m_edi.getDecodeLocation();
        m_valueLocation = m_edi.getValueLocation();
        // Pick up frequently-used properties
        m_cshort = m_edi.getCommentShort();
        m_clong = m_edi.getCommentLong();
        m_dobackmapping = m_edi.getBackmapping();
        m_optionalize = m_edi.getOptionalize();
        m_intra = m_edi.getCheckIntraSegmentConstraints();
        m_struct = null;
        _al3 = m_dialect instanceof AL3;
        _cargo = m_dialect instanceof CARGO;
        _generic = m_dialect instanceof GENERIC;
        _edifact = m_dialect instanceof EDIFACT;
        _hl7 = m_dialect instanceof HL7;
        _telco = m_dialect instanceof TELCO;
        _tradacoms = m_dialect instanceof TRADACOMS;
        _x12 = m_dialect instanceof X12;
        m_dataOffset = 0;
        // Skip past the segment tag to the first separator
        if (b != null && !_cargo && !_generic) {
            char following = _tradacoms ? m_symbol.charFollowing() : m_symbol.charElement();
            while (m_dataOffset < b.length() && b.charAt(m_dataOffset) != following) {
                m_dataOffset++;
            }
            if (m_dataOffset < b.length()) { // add 1 for offset if an element separator was encountered
                m_dataOffset++;
            }
        }
        // A GENERIC segment with no pattern of its own is named by positioning it in the loaded
        // message structure. This is skipped when parsing to XML without a buffer. A
        // ConverterException carried as a cause is unwrapped, and any other exception is wrapped
        // in a new one.
        if (_generic && (!toXML || b != null)) {
            GENERIC g = _generic ? (GENERIC) dlct : null;
            if (g.hasMultiplePatternless() && g.getSegmentPattern(segName) == null) {
                g.ensureCurrentMessageLoaded();
                try {
                    String newName = getAssumedPosition();
                    if (newName != null) {
                        segName = newName;
                    }
                } catch (ConverterException ce) {
                    throw ce;
                } catch (Exception e) {
                    if (e.getCause() instanceof ConverterException) {
                        throw (ConverterException) e.getCause();
                    }
                    throw new ConverterException(e);
                }
            }
        }
        // The name must be final before memoryStore, the HL7 header check and tokenizing, since
        // all three read it.
        setName(segName);
        m_dialect.memoryStore(this); // register segment in memory store
        if (_hl7) {
            m_msh = ((HL7) m_dialect).isHeaderSegment(m_name);
            if (!m_msh) { // quoting for the header segment is set up in state()
                m_quotes = _hl7 && ((HL7) m_dialect).useQuotes();
            }
        }
        // The buffer is tokenized into the token tree here, except for unparsed segments and the
        // EDIFACT UNA segment. The dialect's interactive mode is deduced only after tokenizing.
        if (b != null) {
            setBuffer(b);
            if (!(this instanceof UnparsedSegment) && !(_edifact && name().equals(
                    "UNA"))) { // EDIFACT "UNA" is not tokenized here
                m_edi.getEDITokenizer().tokenize(this, (TokenReceiver) m_tokenTree);
            }
        }
        m_dialect.deduceInteractiveMode(this);
    }

    protected boolean m_msh;

    boolean msh() {
        return m_msh;
    }

    public int index(int pos) {
        // Without a cursor, this returns 0 instead of delegating.
        if (m_cursor == null) {
            return 0;
        }
        return m_cursor.index(pos);
    }

    public String getNameAndSuffix() {
        return m_nameAndSuffix;
    }

    /**
     * Creates an instance of <code>EDIContext</code> which encapsulates the information about this
     * {@link Segment}.
     *
     * @return The {@link EDIContext} corresponding to this <code>Segment</code>.
     */
    public EDIContext createContext() {
        return new EDIContext(this);
    }

    /**
     * Creates an instance of {@link com.qualabex.xmlconverter.meta.Token <code>Token</code>} enclosing
     * the given address when the token tree has none.
     *
     * @param buffer  The {@link StrBuilder} containing the chunk of EDI from which this <code>Segment</code>
     *                should be constructed.
     * @param address The {@link Address} of the token to enclose.
     * @return The new instance of {@link com.qualabex.xmlconverter.meta.Token <code>Token</code>}.
     */
    protected abstract Token createEnclosingToken(StrBuilder buffer, Address address);

    /**
     * Returns the offset within the segment buffer of the first data character, just past the first
     * separator that follows the segment tag.
     *
     * @return The offset, expressed as an integer
     */
    public int getDataOffset() {
        return m_dataOffset;
    }

    /**
     * Returns the name of this segment as expressed in the EDI.
     *
     * @return The name of expressed in the EDI.
     */
    public String name() {
        return m_name;
    }

    protected void setName(String s) {
        m_name = s;
    }

    /**
     * Returns the dialect's formatted tag for the current message type.
     *
     * @return The message tag expressed as a <code> String</code>.
     */
    public String getMessageTag() {
        Dialect d = m_dialect;
        return d.formatMessageTag(d.getMessageType());
    }

    /**
     * Returns the {@link Dialect} that this <code>Segment</code> belongs to.
     *
     * @return The {@link Dialect} that this <code>Segment</code> belongs to.
     */
    public Dialect dialect() {
        return m_dialect;
    }

    /**
     * Returns the {@link EDI} associated with this <code>Segment</code>.
     *
     * @return The {@link EDI} associated with this <code>Segment</code>.
     */
    public EDI getEDI() {
        return m_edi;
    }

    /**
     * Returns the {@link Tree3} corresponding to this <code>Segment</code>.
     *
     * @return The {@link Tree3} corresponding to this <code>Segment</code>.
     */
    public Tree3 structure() {
        return m_struct;
    }

    /**
     * Returns the {@link StrBuilder} that contains the EDI representation of this
     * <code>Segment</code>.
     *
     * @return The {@link StrBuilder} that contains the EDI representation of this
     * <code>Segment</code>.
     */
    public StrBuilder getBuffer() {
        return m_sb;
    }

    protected void setBuffer(StrBuilder b) {
        m_sb = b;
    }

    /*
     * Returns the StringBuilder with some characters representing structural information about
     * this segment if structural information about this segment is tracked. Backmapping only.
     */
    public StrBuilder getSegAddress() {
        return m_segAddress;
    }

    /**
     * @return True if the configuration has <code>loopPrefix</code> set to true.
     */
    public boolean getLoopPrefix() {
        return m_edi.getLoopPrefix();
    }

    /*
     * Returns the String representation of the StringBuilder that contains some characters
     * representing structural information about this segment. Backmapping only.
     */
    public String getBackMapString() {
        return m_segAddress == null ? null : m_segAddress.toString();
    }

    /**
     * Returns the serial number of this segment.
     */
    public int getSegNum() {
        return m_segNum;
    }

    /**
     * Returns the line number of this segment.
     */
    public int getLineNum() {
        return m_lineNum;
    }

    public void setSegNum(int i) {
        m_segNum = i;
    }

    public void setLineNum(int i) {
        m_lineNum = i;
    }

    /**
     * Returns the {@link TokenTree} associated with this <code>Segment</code>
     *
     * @return The {@link TokenTree} associated with this <code>Segment</code>
     */
    public TokenTree getTokenTree() {
        return m_tokenTree;
    }

    /**
     * Returns true if this <code>Segment</code> represents a message header segment, like MSH in HL7.
     */
    public boolean isMSH() {
        return m_msh; // only set for HL7 header segments
    }

    protected Symbol getSymbol() {
        return m_symbol;
    }

    /**
     * @return the dialect to which this segment belongs.
     */
    public Dialect getDialect() {
        return m_dialect;
    }

    public String getLoopName() {
        // Without a cursor there is no loop, so this returns null.
        if (m_cursor == null) {
            return null;
        }
        return m_cursor.getLoopName(m_dialect.useTriggerAsDefault());
    }

    /**
     * Returns true if this <code>Segment</code> can be reparsed.
     */
    public boolean isReparseable() {
        return true;
    }

    /****************************************************************************************
     * Public methods at the level above the <code>Dialect</code> object are controller methods for
     * servicing the named segment instance.
     ****************************************************************************************/
    /**
     * Writes out the EDI representation of this <code>Segment</code>.
     *
     * @param uno The {@link UnoWriter} that receives character output.
     * @return The number of characters generated for this <code>Segment</code>.
     */
    public int writeEDI(UnoWriter uno) throws Exception {
        // The order of these steps matters. state() sets the message context that
        // extractMessageNameFromStartSegment reads. position() fixes m_nameAndSuffix, which
        // build() needs to pick the structure. Statistics, reorganizing, filling and every check
        // run before the EDI is generated.
        state(true);
        m_messageStart = m_dialect.extractMessageNameFromStartSegment(this);
        position(null, false);
        build();
        statistics();
        reorganize(true);
        autofill(true);
        validate(true);
        mandatory(true);
        constraint();
        trigger();
        DataBuffer eb = generateEDI();
        // Character output goes to the UnoWriter. Any other DataBuffer is written to the binary
        // output stream. The returned count is the buffer's length in either case.
        if (eb instanceof StrBuilder) {
            eb.writeTo(uno);
        } else {
            eb.writeTo(getEDI().getBinaryOutputStream());
        }
        m_defer = false;
        cleanup(null);
        return eb.length();
    }

    /**
     * Writes out the XML representation of this <code>Segment</code> to the given <code>XWriter</code>.
     *
     * @param xw The <code>XWriter</code> that is open for producing XML parsing results.
     */
    public void writeXML(XWriter xw) throws Exception {
        // An EDIFACT UNA segment is only passed to the dialect, with no positioning, checks or
        // output.
        if (_edifact && name().equals("UNA")) {
            m_dialect.notifyWriteXML(this);
            return;
        }
        state(false);
        m_messageStart = m_dialect.extractMessageNameFromStartSegment(this);
        // "position" may alter m_name
        position(xw, false);
        m_dialect.notifyWriteXML(this);
        build();
        statistics();
        reorganize(false);
        autofill(false);
        validate(false);
        mandatory(false);
        constraint();
        trigger();
        // The ignored segment is still positioned, counted and checked, but no XML is written for
        // it.
        if (!name().equals(m_dialect.getIgnoredSegment())) {
            generateXML(xw, false, true); // second param is "segmentOnly", set to false
        }
        cleanup(xw);
    }

    /*
     * Opens the segment element, preceded by the wrappers and message element unless segmentOnly.
     */
    protected void startSegmentXML(XWriter xw, String segTag, boolean segmentOnly, boolean loopSuffix)
            throws Exception {
        // When segmentOnly is false, the wrappers and the message element are opened first. The
        // message element gets backmapping attributes right away, before any child content.
        if (!segmentOnly) {
            m_dialect.doStartWrappers(xw);
            if (m_messageStart != null) {
                m_dialect.startMiscElement(xw, m_messageStart);
                if (m_edi.getBackmapping()) {
                    writeBackmappingAttributes(xw);
                }
            }
        }
        m_dialect.writeSetup(m_name, xw);
        // The loop suffix is appended only with named loops. For example, tag "N1" with suffix "2"
        // becomes "N1-2".
        if (loopSuffix && m_edi.getNamedLoops()) {
            String sfx = m_cursor.suffix(m_dialect.useTriggerAsDefault());
            if (sfx.length() > 0) {
                segTag = segTag + "-" + sfx;
            }
        }
        String longName = null;
        // The long-name lookup goes from most to least specific. For name N1, suffixed name N1-2
        // and message type M, the order is "N1-2_M", "N1_M", "N1-2", then "N1". The suffixed forms
        // are tried only when m_nameAndSuffix is a different object from m_name.
        if (m_edi.getSegmentLong()) {
            // most specific lookup first: suffixed name with message type, then plain names
            if (m_dialect.getMessageType() != null) {
                if (m_nameAndSuffix != m_name) {
                    longName = m_dialect.lookupSegment(m_nameAndSuffix + '_' + m_dialect.getMessageType());
                }
                if (longName == null) {
                    longName = m_dialect.lookupSegment(m_name + '_' + m_dialect.getMessageType());
                }
            }
            if (longName == null && m_nameAndSuffix != m_name) {
                longName = m_dialect.lookupSegment(m_nameAndSuffix);
            }
            if (longName == null) {
                longName = m_dialect.lookupSegment(m_name);
            }
        }
        startSegmentElement(xw, segTag, longName);
        if (m_edi.getBackmapping()) {
            writeBackmappingAttributes(xw, m_dialect.getDialectHelper().createAddress(0, 0, 0, 0, 0), 0);
        }
    }

    /**
     * Prepares the dialect context for this Segment before positioning.
     *
     * @param toX12 true when converting to EDI, false when converting to XML.
     */
    private void state(boolean toX12) throws IOException {
        if (toX12) {
            if (m_msh) {
                ((HL7) m_dialect).doMSHforXMLtoEDI((HL7Segment) this);
            }
        } else if (m_msh) {
            ((HL7) m_dialect).doMSHforEDItoXML((HL7Segment) this);
        }
        // The message type from before deduceContext is kept. It is read again afterwards only if
        // it was still null. Quoting is worked out after the HL7 header has been processed, so a
        // header segment picks up its setting here.
        m_msgAddress = m_dialect.getMessageType();
        m_dialect.deduceContext(this);
        if (m_msgAddress == null) {
            m_msgAddress = m_dialect.getMessageType();
        }
        m_quotes = _hl7 && ((HL7) m_dialect).useQuotes();
    }

    /*
     * Sets m_struct to the dialect's structure for the matched segment name (with loop suffix).
     */
    protected void build() throws ConverterException {
        // The name can also be null when position() returned early, for example on replay, a reset
        // cursor or the message-end step. The plain name is used then.
        if (m_nameAndSuffix == null) { // could get this if there is a NO MATCH mid-position()
            m_nameAndSuffix = m_name;
        }
        m_struct = m_dialect.getStructure(m_nameAndSuffix);
    }

    /*
     * Replaces the shared structure with a clone when the given field needs one, retrying until the
     * replacement succeeds.
     */
    protected Tree3 rebuild(int pos, int sub, int tri) throws ConverterException {
        // If replaceStructure rejects the swap, the current structure is fetched again and tested
        // once more. The loop ends only when a structure that needs no clone is found or a clone
        // has been stored.
        for (; ; ) {
            Tree3 struct3 = m_dialect.getStructure(m_nameAndSuffix);
            if (!struct3.needsClone(pos, sub, tri)) {
                return struct3;
            }
            Tree3 clone = new Tree3(struct3, m_dialect, pos, sub, tri);
            if (m_dialect.replaceStructure(m_nameAndSuffix, struct3, clone)) {
                return clone;
            }
        }
    }

    public Tree3 build(String segName) throws ConverterException {
        m_struct = m_dialect.getStructure(segName);
        return m_struct;
    }

    /**
     * Positions the segment without writing output and returns the matched segment name (with
     * loop suffix), or null if none was matched. The outcome is replayed by the next call to
     * position().
     *
     * @return The name of the segment.
     */
    public String getAssumedPosition() throws Exception {
        return position(null, true);
    }

    /*
     * Outcome of a previous assumed positioning, replayed on the next call to position().
     */
    private int m_assumedState = NOT_ASSUMED;
    private static final char BACKMAP_SEP = '*';

    /**
     * Positions the segment in the message structure. Returns the matched segment name (with loop
     * suffix) if the segment was found, otherwise null.
     */
    protected String position(XWriter xw, boolean assume) throws Exception {
        // This replays an outcome recorded by getAssumedPosition. The cursor already moved during
        // that earlier call, so only the reporting and succeed() are repeated here. The state is
        // cleared afterwards, so replay happens at most once per assumption.
        if (m_assumedState != NOT_ASSUMED) {
            switch (m_assumedState) {
                case SUCCEEDED_ASSUMED:
                    break;
                case FAILED_ASSUMED:
                    failWithSuggestions(xw);
                    break;
                case MANDATORY_ASSUMED:
                    failMissingMandatory(xw, true);
                    break;
            }
            succeed(xw);
            m_assumedState = NOT_ASSUMED;
            return null; // no further action necessary
        }
        m_segAddress = null;
        if (m_messageStart != null) {
            m_cursor.reset(m_dialect);
        }
        // The cursor is loaded with the message definition only under strict ordering once a
        // message type is known. While it stays reset, every segment is accepted without
        // structural matching.
        if (m_cursor.isReset() && m_edi.getStrictOrdering() && m_dialect.getMessageType() != null) {
            m_cursor.initMessage(m_dialect.getMessageDefinition(), m_optionalize);
        }
        if (m_cursor.isReset()) {
            if (assume) {
                m_assumedState = SUCCEEDED_ASSUMED;
            } else {
                succeed(xw);
            }
            return null;
        }
        m_cursor.startMatching();
        if (m_cursor.multiLoopActive()) {
            m_cursor.multiLoopBack();
        }
        // Step types 2, 3 and 4 are handled by the switch and either continue or return. Every
        // other step type drops through to matching this segment's name against the current step.
        for (; ; ) { // main loop
            if (m_cursor.getRepeatsLeft() == 0) {
                m_cursor.nextStep();
            }
            byte stepType = m_cursor.getStepType();
            switch (stepType) {
                case MessageDefinition.LOOP_START: /* group start */ {
                    int counterIndex = m_cursor.getStepGroupId();
                    m_cursor.enqueueStartTag(counterIndex);
                    m_cursor.setGroupId(counterIndex);
                    m_cursor.push();
                    m_cursor.multiResetRemaining();
                    continue;
                }
                case MessageDefinition.LOOP_END: /* group end */ {
                    int counterIndex = m_cursor.getStepGroupId();
                    // This branch handles a group that produced no segment: its tag pair is
                    // dropped instead of being written. If the group was required and its
                    // enclosing context is also required, positioning fails. Otherwise the parent
                    // loop is skipped and matching goes on after it.
                    if (m_cursor.popEmptyTagPair()) {
                        //skip
                        if (m_cursor.multiCheckRemaining()) {
                            m_edi.error(130, createContext());
                        }
                        m_cursor.pop();
                        if (m_cursor.isRequired()) {
                            if (m_cursor.isInRequiredContext()) {
                                // failed
                                if (assume) {
                                    m_assumedState = FAILED_ASSUMED;
                                } else {
                                    failWithSuggestions(xw);
                                    succeed(xw);
                                }
                                return null;
                            }
                            counterIndex = m_cursor.skipParentLoop();
                            m_cursor.pop();
                        }
                        m_cursor.zeroRepeatsLeft();
                        m_cursor.setGroupId(counterIndex);
                        continue;
                    }
                    // matchNext
                    m_cursor.enqueueEndTag(m_cursor.getGroupId());
                    // The group was used. While the parent counter still allows repeats, the
                    // cursor loops back and queues a fresh start tag for the next iteration. After
                    // the last repeat the group is popped.
                    if (m_cursor.decrementParentCounter(m_edi.getStrictCounts()) > 0) {
                        m_cursor.loopBack();
                        m_cursor.enqueueStartTagWithOffset(m_cursor.getGroupId());
                    } else {
                        m_cursor.pop();
                        m_cursor.setGroupId(counterIndex);
                    }
                    continue;
                }

                case MessageDefinition.EOM: /* message end */ {
                    // Reaching the message-end step with a segment that does not end the message
                    // is an out-of-position failure. The name is still recorded as a candidate for
                    // the suggestion list.
                    if (!m_dialect.isMessageEnd(
                            m_name)) {
                        m_cursor.addMaybe();
                        if (assume) {
                            m_assumedState = FAILED_ASSUMED;
                        } else {
                            failWithSuggestions(xw);
                            succeed(xw);
                        }
                    } else {
                        boolean failed = false;
                        // Group counts still outstanding at the message end make this a failure.
                        // The backmapping address is captured and the cursor is reset anyway, so
                        // the next message starts clean.
                        if (m_cursor.multiCheckRemaining()) {
                            // set up for failure before committing anything
                            m_cursor.addMaybe();
                            if (assume) {
                                m_assumedState = FAILED_ASSUMED;
                            } else {
                                failWithSuggestions(xw);
                                succeed(xw);
                            }
                            failed = true;
                        }
                        if (m_edi.getBackmapping() || m_dialect.hasParserListener()) {
                            m_segAddress = m_cursor.getSegmentAddress();
                        }
                        if (!failed) {
                            if (assume) {
                                m_assumedState = SUCCEEDED_ASSUMED;
                            } else {
                                succeed(xw);
                            }
                        }
                        m_cursor.reset(m_dialect);
                    }
                    return null;
                }
            }
            if (m_name == null || m_name.length() == 0) {
                m_nameAndSuffix = m_cursor.matches(m_cursor.getStepSegmentName(false));
            } else {
                if (m_dialect.isMessageEnd(m_name)) {
                    m_nameAndSuffix = null; // message end is matched at the end step
                } else {
                    m_nameAndSuffix = m_cursor.matches(m_name);
                }
            }
            if (m_nameAndSuffix == null && m_dialect instanceof EDIFACT) {
                if (m_dialect.isInteractive()) { // match UIB/UIH/UIT/UIZ against UNB/UNH/UNT/UNZ
                    if (m_name.matches("UI[BHTZ]")) {
                        String matchFor = "UN" + m_name.substring(2);
                        String noni = m_cursor.matches(matchFor);
                        // The assumed-positioning path stores no outcome and reports nothing here.
                        // Any recorded state is replayed by the next call to position(), which
                        // returns null straight away instead of matching a second time. The
                        // GENERIC branch of init relies on this, because it positions once to
                        // learn the name and writeXML or writeEDI positions again.
                        if (noni != null) {
                            m_nameAndSuffix = noni.replaceFirst("N", "I");
                        }
                    }
                } else {
                    if (m_name.matches("UN[BHTZ]")) {
                        String matchFor = "UI" + m_name.substring(2);
                        String noni = m_cursor.matches(matchFor);
                        if (noni != null) {
                            m_nameAndSuffix = noni.replaceFirst("I", "N");
                        }
                    }
                }
            }
            // A CARGO wildcard step takes its name from the second step of type 0 in the pending
            // message's definition. If that definition has fewer than two such steps, the name
            // stays null and the segment counts as unmatched.
            if ("*".equals(m_nameAndSuffix) && _cargo) {
                String smi = ((CARGO) m_dialect).getPendingName();
                // a wildcard match takes the name of the second segment step of the pending message
                MessageDefinition md = m_dialect.getMessageDefinition(null, smi, false);
                int step = 0;
                MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
                m_nameAndSuffix = null;
                while (mdi.hasNext()) {
                    mdi.next();
                    if (mdi.getStepType() == MessageDefinition.ATOMIC) {
                        if (++step == 2) {
                            m_nameAndSuffix = mdi.getFirstName();
                            break;
                        }
                    }
                }
            }
            String clause = null;
            if (m_nameAndSuffix != null) {
                clause = m_cursor.getExtra();
            }
            // A step can carry a clause, as described in processClause. A clause that fails turns
            // the match into a non-match, so the loop goes on to the next step.
            if (clause != null && !processClause(clause)) {
                m_nameAndSuffix = null;
            }
            if (m_nameAndSuffix != null) { // matchCurrent
                int unorder = m_cursor.multiDecrement();
                // order violations are ignored when strictCounts is 0; a result of 2 is ignored
                // when strictCounts is 2
                if (unorder > 0 && m_edi.getStrictCounts() == EDI.EDI_COUNTS_IGNORE) {
                    unorder = 0;
                }
                if (unorder == 2 && m_edi.getStrictCounts() == EDI.EDI_COUNTS_MULTI) {
                    unorder = 0;
                }
                if (unorder
                        > 0) {
                    m_edi.error(36, createContext(), "Z");
                }
            }
            // With no match, the step is recorded as a candidate for suggestions. A required step
            // inside a required context is reported as a missing mandatory segment. Matching then
            // resumes at the following step, so this same segment can still match later. A
            // required step outside such a context makes the cursor leave the enclosing loop
            // instead. While multiLoop is active, a required step never fails here.
            if (m_nameAndSuffix == null) {
                m_cursor.addMaybe();
                if (m_cursor.isRequired() && !m_cursor.multiLoopActive()) {
                    if (m_cursor.isInRequiredContext()) { // failed
                        if (assume) {
                            m_assumedState = MANDATORY_ASSUMED;
                            return null;
                        }
                        failMissingMandatory(xw, false);
                        m_cursor.zeroRepeatsLeft(); // next call in Cursor must be "nextStep"
                        m_cursor.nextStep();
                        continue;
                    } else {
                        // jump out of the enclosing loop and try again
                        int counterIndex = m_cursor.skipParentLoop();
                        m_cursor.pop();
                        m_cursor.setGroupId(counterIndex);
                    }
                }
                m_cursor.zeroRepeatsLeft(); // since we are advancing manually
                continue; // loop again
            } else {
                // Matching a step marked not used is error 116 unless optionalize is on. The
                // step's counter is still decremented and the match still succeeds.
                if (!m_optionalize && (m_cursor.isNotUsed() || m_cursor.isNotUsedLoopStart())) {
                    // fails also if it is a notUsed loop start
                    m_edi.error(116, createContext(), name());
                }
                m_cursor.decrementCounter(m_edi.getStrictCounts());
                m_cursor.setRequired(false); // no longer required
                if (m_edi.getBackmapping() || m_dialect.hasParserListener()) {
                    m_segAddress = m_cursor.getSegmentAddress();
                }
                if (m_cursor.wasWildcard()) {
                    m_dialect.notifyWildcardMatch();
                }
                if (assume) {
                    m_assumedState = SUCCEEDED_ASSUMED;
                } else {
                    succeed(xw);
                }
                // A segment that came in with no name takes the matched name without its loop
                // suffix. For example, "N1-2" gives "N1".
                if (m_name == null || m_name.length() == 0) {
                    int dash = m_nameAndSuffix.indexOf('-');
                    if (dash > -1) {
                        m_name = m_nameAndSuffix.substring(0, dash);
                    } else {
                        m_name = m_nameAndSuffix;
                    }
                }
                return m_nameAndSuffix;
            }
        }
    }

    /*
     * Returns true if processing segment should proceed.
     */
    private boolean processClause(String clause) {
        int colon = clause.indexOf(':');
        int dot = clause.indexOf('.');
        if (dot > colon) {
            dot = -1;
        }
        int pos = Numbers.toInteger(10, clause, 0, dot == -1 ? colon : dot);
        int sub = dot == -1 ? 0 : Numbers.toInteger(10, clause, dot + 1, colon - dot - 1);
        String item = getTokenValue(new StandardAddress(pos, sub, 1));
        // Address 1.1 falls back to StandardAddress.P1 when no component token exists there.
        if (pos == 1 && sub == 1 && item == null) {
            item = getTokenValue(StandardAddress.P1);
        }
        return item != null && Str.in(clause.substring(colon + 1), item, ';');
    }

    /*
     * Reports a segment that is out of position, with suggestions where available.
     */
    private void failWithSuggestions(XWriter xw) throws ConverterException {
        // The cursor is rolled back to its snapshot before reporting. When candidate names were
        // collected, error 9 lists them, and otherwise error 36 is raised. HL7 raises both as
        // warnings instead of errors.
        m_cursor.restoreSnapshot();
        CharSequence maybe = m_cursor.getMaybe(m_dialect);
        EDIContext context = createContext();
        if (maybe == null) {
            if (_hl7) {
                m_edi.warning(36, context);
            } else {
                m_edi.error(36, context);
            }
        } else {
            if (_hl7) {
                m_edi.warning(9, context, maybe.toString(), null, null, null, null);
            } else {
                m_edi.error(9, context, maybe.toString(), null, null, null, null);
            }
        }
    }

    /*
     * Reports a missing mandatory segment, naming the expected segment and its position in the
     * message structure.
     */
    private void failMissingMandatory(XWriter xw, boolean actual) throws ConverterException {
        String expected = m_dialect.getExternalSegname(m_cursor.getStepSegmentName(false));
        StrBuilder back = m_cursor.getSegmentAddress();
        String isTrigger = null;
        while (back.endsWith(".00")) {
            isTrigger = "trigger";
            back.setLength(back.length() - 3); // strip trailing ".00"
        }
        // The cursor snapshot is restored only when a recorded assumption is replayed. On the live
        // path the cursor keeps the position it reached, because matching continues from there.
        if (actual) {
            m_cursor.restoreSnapshot();
        }
        m_edi.error(3, createContext(), expected, null, null, isTrigger, back.toString());
    }

    private void succeed(XWriter xw) throws Exception {
        // Queued group tags are written only when an XWriter is present. Assumed positioning and
        // EDI output discard them, but the queue is still emptied each time.
        if (m_cursor.getTagCount() > 0) {
            if (xw == null) {
                m_cursor.clearTagQueue();
            } else {
                m_cursor.emitTagQueue(xw, m_edi.getNameTable(), this);
            }
        }
        m_cursor.setContextRequired();
        m_cursor.endMatching();
    }

    /**
     * Writes out the XML representation of this <code>Segment</code> to the
     * <code>XWriter</code> that is open for producing XML.
     *
     * @param xw          The <code>XWriter</code> that is open for producing XML parsing results.
     * @param segmentOnly If true, generate output for segment only. If false, generate start and end
     *                    wrappers around the segment.
     */
    public abstract void generateXML(XWriter xw, boolean segmentOnly, boolean suffix) throws Exception;

    /**
     * Closes open elements and wrappers and resets the cursor at a reset segment.
     *
     * @throws Exception Any EDI error encountered during processing.
     */
    protected void cleanup(XWriter xw) throws Exception {
        // Deferred and message elements are closed only when writing XML. A reset segment resets
        // the cursor in both directions.
        if (xw != null) {
            if (m_defer) {
                xw.endElement();
            }
            if (m_dialect.extractMessageNameFromEndSegment(this) != null) {
                xw.endElement();
            }
            m_dialect.doEndWrappers(xw);
        }
        if (m_dialect.isReset(m_name)) {
            m_cursor.reset(m_dialect);
        }
    }

    /**
     * Validates this segment through the dialect.
     *
     * @param x12 true when converting to EDI, false when converting to XML.
     * @throws ConverterException Any EDI error encountered during processing.
     */
    protected void validate(boolean x12) throws ConverterException {
        m_dialect.validate(this, x12);
    }

    /**
     * Fills in values for this segment through the dialect.
     *
     * @param x12 true when converting to EDI, false when converting to XML.
     * @throws IOException Any EDI error encountered during processing.
     */
    protected void autofill(boolean x12) throws IOException {
        m_dialect.autofill(this, x12);
    }

    /**
     * Routes this segment to the dialect's listeners.
     *
     * @throws Exception Any EDI error encountered during processing.
     */
    protected void trigger() throws Exception {
        m_dialect.listenerRouter(this);
    }

    /**
     * Do the reorganization function, if any, for this segment.
     *
     * @param toEDI true when converting to EDI, false when converting to XML.
     * @throws IOException Any EDI error encountered during processing.
     */

    protected abstract void reorganize(boolean toEDI) throws IOException;

    /**
     * Do the mandatory test for this segment.
     *
     * @param toEDI true when converting to EDI, false when converting to XML.
     * @throws IOException Any EDI error encountered during processing.
     */
    protected abstract void mandatory(boolean toEDI) throws IOException;

    /**
     * Perform the constraint tests, if any, for this segment.
     *
     * @throws IOException Any EDI error encountered during processing.
     */
    protected abstract void constraint() throws IOException;

    /**
     * Returns a <code>DataBuffer</code> containing the EDI for this segment.
     *
     * @return A <code>DataBuffer</code> containing the EDI.
     * @throws Exception Any EDI error encountered during processing.
     */
    protected abstract DataBuffer generateEDI() throws Exception;

    /**
     * Updates the segment, message and group counts for this <code>Segment</code> and checks
     * structure availability and finale state.
     *
     * @throws ConverterException Any EDI error encountered during processing.
     */
    protected void statistics() throws ConverterException {
        // Strict ordering with no segment definitions loaded is fatal when validating and a
        // warning otherwise. Error 79 names the external version, and error 81 is used when there
        // is none.
        if (m_edi.getStrictOrdering() && m_dialect.isSegmentMapEmpty()) {
            EDIContext context = createContext();
            if (m_dialect.getExternalVersion() == null) {
                if (m_edi.getValidate()) {
                    m_edi.fatal(81, context);
                } else {
                    m_edi.warning(81, context);
                }
            } else {
                if (m_edi.getValidate()) {
                    m_edi.fatal(79, context, m_dialect.getExternalVersion());
                } else {
                    m_edi.warning(79, context, m_dialect.getExternalVersion());
                }
            }
        }
        m_dialect.incrementSegmentCount();
        m_dialect.incrementAccumulators(m_name);
        if (m_dialect.isMessageStart(m_name)) {
            m_dialect.incrementMessageCount();
        }
        if (m_dialect.isMessageEnd(m_name)) {
            m_dialect.incrementTrailerCount();
        }
        if (m_dialect.isGroupStart(m_name)) {
            m_dialect.incrementGroupStartCount();
        }
        if (m_dialect.isGroupEnd(m_name)) {
            m_dialect.incrementGroupEndCount();
        }
        // A finale segment arriving while a finale is already set is fatal. A finale that is also
        // a reset segment clears the flag, and any other finale sets it.
        if (m_dialect.isFinale(m_name)) {
            if (m_dialect.getFinale()) {
                m_edi.fatal(21, createContext(),
                        m_dialect.getExternalVersion());
            }
            if (m_dialect.isReset(m_name)) {
                m_dialect.resetFinale();
            } else {
                m_dialect.setFinale();
            }
        }
    }

    /*
     * Appends the value to the EDI buffer, preceding delimiter characters with the release
     * character.
     */
    protected void escape(String value, StrBuilder buffer, StandardContext context)
            throws ConverterException {
        char segment = m_symbol.peekSegment();
        char element = m_symbol.peekElement();
        char component = m_symbol.peekComponent();
        char release = m_symbol.peekRelease();
        char repeat = m_symbol.peekRepeat();
        char tertiary = m_symbol.peekTertiary();
        char following = m_symbol.peekFollowing();
        char continued = m_symbol.peekContinued();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A segment terminator inside a value is written bare only when it is not the last
            // character, a continuation character is defined, and the next character is not that
            // continuation character. In every other case it gets the release character, as
            // element, component, release, repeat, tertiary, following and continuation characters
            // always do.
            if (c
                    == segment) { // a segment terminator needs release only at the end or where it could be read as continued
                if (i != value.length() - 1
                        && continued != '\uffff'
                        && continued != value.charAt(i + 1)) {
                    buffer.append(c);
                    continue; //append and go
                }
            } else if (!(c == element || c == component || c == release || c == repeat || c == tertiary || c == following || c == continued)) {
                buffer.append(c);
                continue; //append and go
            }
            release = checkForRelease(release, c);
            buffer.append(release).append(c);
        }
    }

    /**
     * @throws ConverterException Any EDI error encountered during processing.
     */
    protected char checkForRelease(char release, char bad) throws ConverterException {
        // The peeked release character is kept if one is defined. Otherwise charRelease() supplies
        // one.
        if (release != '\uffff') {
            return release; // done
        }
        return m_symbol.charRelease();
    }

    protected void startSegmentElement(XWriter xw, String segName, String longName)
            throws Exception {
        String renamedSegName;
        if ((renamedSegName = m_edi.doRename(segName)) != null) {
            xw.startElement(renamedSegName);
            xw.attribute("tag", m_dialect.tag(segName, null));
        } else {
            xw.startElement(m_dialect.tag(segName, longName));
        }
    }

    void startGroupElement(XWriter xw, String newLoopName, int suffix, String loopTemplate,
                           StrBuilder address) throws Exception {
        String newName[] = getEDI().getRemappedGroupTag(m_dialect, m_dialect.getMessageType(), newLoopName, suffix);
        boolean movecom = m_edi.getCommentLong() || m_edi.getCommentShort();
        // A non-null newName[1] means the group tag was remapped. The element gets the new name,
        // and the original tag goes into a tag attribute.
        if (newName[1] != null) {
            xw.startElement(newName[0]);
            xw.attribute("tag",
                    m_dialect.tag(newLoopName, null));
        } else {
            xw.startElement(m_dialect.tag(newName[0], m_edi.getSegmentLong() ? loopTemplate : null));
            // With long segment names on, the loop label is already in the element name, so it is
            // not repeated as a comment.
            movecom = movecom && !m_edi.getSegmentLong();
        }
        if (address != null) {
            writeSpecialBackmappingAttribute(xw, address); // attributes must precede the comment
        }
        if (loopTemplate != null && movecom) { // write the loop label as a comment
            xw.comment(loopTemplate);
        }
    }

    void endGroupElement(XWriter xw)
            throws Exception {
        xw.endElement();
    }

    protected void writeElementText(XWriter xw, Token token) throws Exception {
        if (token != null) {
            // At decode location 3, the decode replaces the value as element text. Otherwise the
            // value is written as text at value location 3, and at decode location 1 the decode
            // follows it as a comment.
            if (m_decodeLocation == EDI.DECODE_TO_TEXT) {
                String decode = token.getComment();
                if (decode != null) {
                    xw.characters(decode);
                }
            } else {
                if (m_valueLocation == EDI.VALUE_TO_TEXT) {
                    String value = token.getValue();
                    if (value != null) {
                        xw.characters(value);
                    }
                }
                if (m_decodeLocation == EDI.DECODE_TO_COMMENT) {
                    String decode = token.getComment();
                    if (decode != null) {
                        xw.comment(decode);
                    }
                }
            }
        }
    }

    protected void writeValueAttribute(XWriter xw, Token token) throws Exception {
        if (token != null) {
            if (m_decodeLocation == EDI.DECODE_TO_ATTRIBUTE) {
                String decode = token.getComment();
                if (decode != null) {
                    xw.attribute("decode", decode);
                }
            }
            // At value location 2, a missing value is written as an empty attribute, while a
            // missing decode writes no attribute.
            if (m_valueLocation == EDI.VALUE_TO_ATTRIBUTE) {
                String value = token.getValue();
                if (value == null) {
                    value = "";
                }
                xw.attribute("value", value);
            }
        }
    }

    /*
     * Writes the X_ and S_ backmapping attributes for the given address within this segment.
     */
    protected void writeBackmappingAttributes(XWriter xw, Address address, int offset) throws Exception {
        // X_ is "message*segmentAddress*name*" followed by the hex of pos, sub and tri, each
        // capped at 255. S_ is the segment number in hex, a space, and the offset in hex. A
        // negative offset is written as 0.
        StrBuilder b = new StrBuilder();
        appendBackmapValue(b, address);
        xw.attribute("X_", b.toString());
        b.setLength(0);
        b.appendHex(m_segNum);
        b.append(' ');
        b.appendHex(offset < 0 ? 0 : offset);
        xw.attribute("S_", b.toString());
    }

    public void appendBackmapValue(StrBuilder b, BackmapContext context) {
        if (context.hasTokenAddress()) {
            appendBackmapValue(b, context.getAddress());
        }
    }

    /*
     * Appends "message*segmentAddress*name*" followed by the position, sub and tri in hex.
     */
    private void appendBackmapValue(StrBuilder b, Address address) {
        if (m_msgAddress != null) {
            b.append(m_msgAddress);
        }
        b.append(BACKMAP_SEP);
        // For a wildcard match, the segment address is written only for the segment itself (pos 0)
        // and left out for its fields.
        if (m_segAddress != null && (address.getPos() == 0 || !m_cursor.wasWildcard())) {
            b.append(m_segAddress);
        }
        b.append(BACKMAP_SEP);
        b.append(m_name);
        b.append(BACKMAP_SEP);
        b.appendHex(Math.min(255, address.getPos()));
        b.appendHex(Math.min(255, address.getSub()));
        b.appendHex(Math.min(255, address.getTri()));
    }

    void writeSpecialBackmappingAttribute(XWriter xw, StrBuilder groupAddress) throws Exception {
        StrBuilder b = new StrBuilder();
        if (m_msgAddress != null) {
            b.append(m_msgAddress);
        }
        b.append(BACKMAP_SEP);
        if (groupAddress != null) {
            b.append(groupAddress);
        }
        // A group or message element has no segment name or position, so X_ ends in two separators
        // and S_ always ends in " 00".
        b.append(BACKMAP_SEP).append(BACKMAP_SEP);
        xw.attribute("X_", b.toString());
        b.setLength(0);
        b.appendHex(m_segNum);
        b.append(" 00");
        xw.attribute("S_", b.toString());
    }

    protected void writeBackmappingAttributes(XWriter xw) throws Exception {
        writeSpecialBackmappingAttribute(xw, null);
    }

    protected void writeFieldComment(XWriter xw, int pos, int sub, int tri, boolean any)
            throws Exception {
        // Short comments take precedence. Long comments are skipped when any is true. A
        // description is appended as "code: desc" unless the code starts with '#'.
        if (m_cshort) {
            String code = code(pos, sub, tri);
            if (code != null) {
                xw.comment(code);
            }
        } else if (m_clong && !any) {
            String code = code(pos, sub, tri), desc;
            if (code != null) {
                if (code.charAt(0) != '#' && (desc = desc(pos, sub, tri)) != null) {
                    code += ": " + desc;
                }
                xw.comment(code);
            }
        }
    }

    protected void writeFieldComment(XWriter xw, Address address, boolean any) throws Exception {
        if (m_cshort) {
            String code = code(address);
            if (code != null) {
                xw.comment(code);
            }
        } else if (m_clong && !any) {
            String code = code(address), desc;
            if (code != null) {
                if (code.charAt(0) != '#' && (desc = desc(address)) != null) {
                    code += ": " + desc;
                }
                xw.comment(code);
            }
        }
    }

    //create context for errors with the name of the dialect's element name
    public abstract String elementNameForError(EDIContext context);

    /**
     * Creates an instance of <code>EDIContext</code> which represents the context of the {@link
     * com.qualabex.xmlconverter.meta.Token <code>Token</code>} that has been encountered and passed to
     * this <code>Segment</code> for validation. The context is used for backmapping and logging.
     *
     * @param address The {@link Address} of the <code>Token</code> in the streamed EDI just encountered.
     * @return The {@link EDIContext} encapsulating backmapping information.
     */
    public abstract EDIContext createContext(Address address);

    protected int getTokenOffset(Token t) throws ConverterException {
        if (t == null) {
            return 0;
        }
        return t.getOffset();
    }

    /**
     * Returns the token at the address of the given <code>EDIContext</code>, creating an enclosing
     * token when the token tree has none.
     *
     * @param context The context of the token for which the parent token must be returned
     * @return The token; null if the context has no token address or none is available.
     */
    public Token getEnclosingToken(EDIContext context) {
        if (!context.hasTokenAddress()) {
            return null;
        }
        Token answer = null;
        // Any failure while looking up or creating the token gives null instead of an exception.
        try {
            TokenTree tt = m_tokenTree;
            answer = tt.getToken(context.getAddress());
            if (answer == null) {
                answer = createEnclosingToken(m_sb, context.getAddress());
            }
        } catch (Exception e) { // no token available for this context
        }
        return answer;
    }

    int getChildCount() {
        return m_tokenTree.size();
    }

    /**
     * Reads a value from the segment's TokenTree.
     *
     * @param address The address of the token from which the value should be extracted.
     * @return The value of the token corresponding to the <code>address</code> parameter or null.
     */
    public String getTokenValue(Address address) {
        if (m_tokenTree == null) {
            return null;
        }
        Token token = m_tokenTree.getToken(address);
        if (token == null) {
            return null;
        }
        return token.getValue();
    }

    /**
     * Sets the token value in the segment's TokenTree associated with the address parameter,
     * creating the token if it does not exist yet.
     *
     * @param address the address of the token onto which the the <code>newValue</code> is to be set.
     * @param newValue the <code>String</code> value to set onto the token at the <code>address</code>.
     * @return The newly-updated {@link Token}.
     */
    public Token setTokenValue(Address address, String newValue) throws ConverterException {
        Token token = m_tokenTree.getToken(address);
        // An absent token is created and added to the tree. An existing one is updated in place.
        if (token == null) {
            token = new TokenImpl(address, newValue);
            m_tokenTree.newEDIToken(token);
        } else {
            ((TokenImpl) token).setValue(newValue);
        }
        return token;
    }

    public String code(int pos, int sub, int tri) {
        if (m_struct == null) {
            return null;
        }
        Runtype rt = m_struct.get(pos);
        // Sub and tri are followed only through complex types. A sub on a simple field resolves to
        // the field itself.
        if (rt != null && sub > 0 && rt.isComplex()) {
            rt = m_struct.get(pos, sub);
        }
        if (rt != null && sub > 0 && tri > 0 && rt.isComplex()) {
            rt = m_struct.get(pos, sub, tri);
        }
        if (rt == null) {
            return null;
        }
        return code(rt);
    }

    public String code(Address a) {
        // A Runtype supplies its own code with '.' replaced by '-'. Other addresses are looked up
        // in the structure and returned unchanged.
        if (a instanceof Runtype) {
            return ((Runtype) a).code().replace('.', '-');
        }
        Runtype rt = m_struct.get(a);
        if (rt == null) {
            return null;
        }
        return rt.code();
    }

    public String desc(int pos, int sub, int tri) {
        Runtype rt = m_struct.get(pos);
        if (rt != null && sub > 0 && rt.isComplex()) {
            rt = m_struct.get(pos, sub);
        }
        if (rt != null && sub > 0 && tri > 0 && rt.isComplex()) {
            rt = m_struct.get(pos, sub, tri);
        }
        if (rt == null) {
            return null;
        }
        return desc(rt);
    }

    public String desc(Address a) {
        String s = null;
        if (a instanceof Runtype) {
            s = ((Runtype) a).desc();
            // An empty description is treated like a missing one.
            return s == null || s.length() == 0 ? null : s;
        }
        return desc(a.getPos(), a.getSub(), a.getTri());
    }


    /**
     * Placeholder segment that holds an unparsed buffer.
     */
    public static class UnparsedSegment extends Segment {
        /**
         * An unparsed segment keeps its raw buffer and is never tokenized. Its output and check
         * methods do nothing, and it cannot be reparsed.
         */
        public UnparsedSegment(Dialect dlct, StrBuilder b, String name, int segNum, int lineNum)
                throws ConverterException {
            super(dlct, name, b, segNum, lineNum);
        }

        protected void init(Dialect d, String seg, StrBuilder b, int segNum, int lineNum, boolean toXML) {
            setBuffer(b);
            setSegNum(segNum);
            setLineNum(lineNum);
            setName(seg);
        }

        public StrBuilder getSegAddress() {
            return null;
        }

        protected Token createEnclosingToken(StrBuilder b, Address a) {
            return null;
        }

        public void appendBackmapValue(StrBuilder b, EDIContext c) {
        }

        protected DataBuffer generateEDI() throws Exception {
            return new StrBuilder();
        }

        public void generateXML(XWriter xw, boolean segmentOnly, boolean suffix) {
        }

        protected void mandatory(boolean x12) throws IOException {
        }

        protected void constraint() throws IOException {
        }

        protected void reorganize(boolean x12) throws IOException {
        }

        public String elementNameForError(EDIContext context) {
            return null;
        }

        public EDIContext createContext(Address a) {
            return createContext();
        }

        /**
         * Returns false since this segment holds a segment that is not parsed.
         */
        public boolean isReparseable() {
            return false;
        }

    }

    public String toString() {
        // Gives the name and serial number, for example "N1#7".
        return m_name + '#' + m_segNum;
    }

    /**
     * Each pattern letter is followed by the width of its field in digits. For example, 'g' is 4
     * wide and 'f' is 3 wide.
     */
    private static final String ks_lengths = "-1+1T1a1b1c2d2e1f3g4h2i2j3k1m2n3o1p2q1r1s2t1w2x1y2z3";
    private static final Pattern _months =
            Pattern.compile("JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC");

    //Pass pattern "*" for no check
    public static int validateDate(String pattern, String date) {
        if (pattern == null || pattern.isEmpty() || pattern.equals("*")) {
            return -1; // NO CHECK
        }
        if (pattern.equals("#")) { // digits only
            return Is.isDigits(date) ? -1 : 0;
        }
        int offset = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char letter = pattern.charAt(i);
            int p = ks_lengths.indexOf(letter);
            int length = ks_lengths.charAt(p + 1) - '0';
            if (offset + length > date.length()) {
                break; //leave portion uncompared
            }
            // A one-letter pattern checks the whole string instead of a fixed-width slice. For
            // example, 'g' on "123456" returns 0.
            String single = pattern.length() == 1 ? date : date.substring(offset, offset + length);
            // A field that is not all digits gets -1, which fails every numeric range below.
            int n = Is.isDigits(single) ? Numbers.toInteger(single) : -1;
            switch (letter) {
                case 'a': //day of week
                    if (n < 1 || n > 7) {
                        return offset;
                    }
                    break;
                case 'b':
                    if (n < 1 || n > 2) {
                        return offset;
                    }
                    break;
                case 'c': //century
                    if (n == -1 || n > 99) {
                        return offset;
                    }
                    break;
                case 'd': //day of month
                    if (n < 1 || n > 31) {
                        return offset;
                    }
                    break;
                case 'e':
                    if (n < 1 || n > 5) {
                        return offset;
                    }
                    break;
                case 'f': //fractional seconds
                    if (n == -1 || n > 999) {
                        return offset;
                    }
                    break;
                case 'g': //year
                    if (n == -1 || n > 9999) {
                        return offset;
                    }
                    break;
                case 'h': //hour
                    if (n == -1 || n > 23) {
                        return offset;
                    }
                    break;
                case 'i': //minutes
                    if (n == -1 || n > 59) {
                        return offset;
                    }
                    break;
                case 'j': //day of year
                    if (n < 1 || n > 366) {
                        return offset;
                    }
                    break;
                case 'k': //week of month
                    if (n < 1 || n > 5) {
                        return offset;
                    }
                    break;
                case 'm': //month
                    if (n < 1 || n > 12) {
                        return offset;
                    }
                    break;
                case 'n': //month name
                    if (!_months.matcher(single).matches()) {
                        return offset;
                    }
                    break;
                case 'o':
                    if (n < 1 || n > 9) {
                        return offset;
                    }
                    break;
                case 'p':
                    if (n == -1 || n > 99) {
                        return offset;
                    }
                    break;
                case 'q': //quarter of year
                    if (n < 1 || n > 4) {
                        return offset;
                    }
                    break;
                case 'r':
                    if (n < 1 || n > 3) {
                        return offset;
                    }
                    break;
                case 's': //seconds
                    if (n == -1 || n > 59) {
                        return offset;
                    }
                    break;
                case 't':
                    if (n < 1 || n > 9) {
                        return offset;
                    }
                    break;
                case '+': //sign
                    if (!(single.equals("-") || single.equals("+"))) {
                        return offset;
                    }
                    break;
                case '-': //negative
                    if (!single.equals("-")) {
                        return offset;
                    }
                    break;
                case 'T': //separator between date and time
                    if (!single.equals("T")) {
                        return offset;
                    }
                    break;
                case 'w': //week of year
                    if (n < 1 || n > 53) {
                        return offset;
                    }
                    break;
                case 'x':
                    if (n == -1 || n > 9) {
                        return offset;
                    }
                    break;
                case 'y': //year
                    if (n == -1 || n > 99) {
                        return offset;
                    }
                    break;
                case 'z': //time zone
                    if (!Is.isCapsLetter(single)) {
                        return offset;
                    }
                    break;
                default:
                    break;
            }
            offset += single.length();
        }
        return offset == date.length() ? -1 : offset;
    }


}
