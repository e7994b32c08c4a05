/*
 * Holds the state and shared behaviour that each EDI syntax handler builds on while converting
 * between EDI text and XML: the separator symbol, end-of-line policy, version and message
 * identity, running counters, and a memory of the latest segment of each name. Subclasses supply
 * the abstract hooks, such as context deduction, segment creation, cache factories and sample
 * output. The EDI-taking constructor must run before the wrapper, listener, counter or memory
 * methods, because they read the EDI settings it stores. Once a subclass sets m_context for a
 * segment, doStartWrappers and doEndWrappers open and close INTERCHANGE and GROUP elements, and
 * listenerRouter forwards the event to the converter listener. Dictionary data comes through a
 * lazily fetched repository connection, and a separate group cache is chosen by loadGroups;
 * autofill and validate rules read remembered segments and counters through calculate.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Extender;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnectionCache;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.qualabex.xmlconverter.adapter.edi.repos.Tree3Cache;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.type.ProtoType;
import com.qualabex.xmlconverter.analyze.EDITestListener;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.platform.XWriter2Text;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.NullIterator;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public abstract class Dialect {
    /**
     * Placement codes for loadGroups. With normal, a cache that already matches prefix, version
     * and message is kept as it is. With prepend or append, the new group data is merged into the
     * existing cache instead of replacing it.
     */
    public static final int prepend = 1;
    public static final int normal = 2;
    public static final int append = 3;

    /**
     * Leaves m_symbol null and leaves m_edi, m_cursor, m_out and m_parser unset. Only methods that
     * avoid those fields can be used on an instance built this way, for example the type
     * translation and version helpers.
     */
    protected Dialect() {
        m_symbol = null;
        setVersionInfo(createVersionInfo());
    }

    /**
     * Subclasses must override getName, because the base getName throws, and its result names the
     * repository key. createVersionInfo is called from this constructor before subclass field
     * initialisers run, so it must not rely on subclass instance fields.
     */
    protected Dialect(EDI edi, UnoWriter output, Parser sr) throws ConverterException {
        setVersionInfo(createVersionInfo());
        String name = getName();
        // When the forced dialect is one that GENERIC recognises as a pseudo-dialect, repository
        // lookups are keyed under "GENERIC" rather than this dialect's own name.
        if (edi != null && edi.getForcedDialect() != null)
            if (GENERIC.getPseudoDialect(edi.getForcedDialect()) != null)
                name = "GENERIC";
        m_repositoryKey = new RepositoryKey(name, edi.getExtender());
        m_edi = edi;
        m_out = output;
        m_parser = sr;
        m_cursor = new Cursor();
        m_clean = edi.getClean();
        // setEol calls equals on the end-of-line string, so EDI must supply a non-null one here.
        setEol(edi.getEndOfLine(), edi.getSegmentWrap());
        // The separators and charset are created on demand, so m_symbol is read only after EDI has
        // had the chance to build them. m_symbol is final and cannot change afterwards.
        if (edi.getSymbol() == null)
            edi.newSymbolAndCharset();
        m_symbol = edi.getSymbol();
        // A single listener object may implement both sub-interfaces. In that case it is stored in
        // both typed fields, and each interface receives this dialect through its own setDialect
        // call.
        m_edicl = edi.getEDIConverterListener();
        if (m_edicl instanceof EDIParserListener) {
            m_edipl = (EDIParserListener) m_edicl;
            m_edipl.setDialect(this);
        }
        if (m_edicl instanceof EDITestListener) {
            m_editl = (EDITestListener) m_edicl;
            m_editl.setDialect(this);
        }
    }

    protected abstract void deduceContext(Segment segment) throws IOException;

    public abstract void forceDialect(UnoBuffer buffer) throws IOException;

    public abstract Map<Context, com.qualabex.xmlconverter.meta.Segment> getContextSegments();

    public abstract String getMessageStartName();

    public abstract String getMessageEndName();

    public abstract VersionInfo createVersionInfo();

    public abstract int getSegmentLevel(String segment);

    public abstract int getSegmentType(String segment);

    public abstract boolean isValidMessageName(String name);

    /**
     * Looks up the data type by the runtype's internal name and delegates to its prototype. In the
     * EDI direction the result is wrapped as {value, null}. In the XML direction the prototype's
     * own two-element result is returned unchanged.
     */
    public String[] typecheck(boolean toEDI, EDIContext context, Runtype rt, String raw) throws ConverterException {
        ProtoType t = getTypeMap().get(rt.type()).getImplementation();
        if (toEDI)
            return new String[]{t.toEDI(this, rt, raw, context), null};
        else
            return t.toXML(this, rt, raw, context);
    }

    /**
     * getTypeMap is called only for its side effect: the first fill also builds m_externalTypes,
     * which would otherwise still be null.
     */
    public String getExternalTypes() {
        getTypeMap();
        return this.m_externalTypes;
    }

    public abstract DataTypeImpl[] getDataTypes();

    /**
     * Comma-separated external type names in getDataTypes order, built together with m_typeMap by
     * fillTypeMap.
     */
    private String m_externalTypes = null;
    private Map<String, DataTypeImpl> m_typeMap = null;
    protected UnoWriter m_out;

    /**
     * Unsynchronised fast path. fillTypeMap is synchronized and re-checks for null, so concurrent
     * first calls build the map only once.
     */
    protected Map<String, DataTypeImpl> getTypeMap() {
        if (this.m_typeMap == null)
            fillTypeMap();
        return this.m_typeMap;
    }

    /**
     * Builds a map from each type's internal name to its DataTypeImpl and joins the external names
     * with commas, for example "AN" and "N0" become "AN,N0". setLength drops the trailing comma.
     * If two types share an internal name, the later one wins in the map, while both external
     * names stay in the list.
     */
    private synchronized void fillTypeMap() {
        if (this.m_typeMap != null)
            return;
        this.m_typeMap = new HashMap<String, DataTypeImpl>();
        StrBuilder sbx = new StrBuilder();
        for (DataTypeImpl p : getDataTypes()) {
            ProtoType t = p.getImplementation();
            sbx.append(t.getExternalName()).append(',');
            this.m_typeMap.put(t.getInternalName(), p);
        }
        sbx.setLength(sbx.length() - 1);
        this.m_externalTypes = sbx.toString();
    }

    public abstract void loadDictionary(String message) throws IOException;

    public abstract Cache createSegmentCache(RepositoryKey key) throws IOException;

    public abstract Cache createCompositeCache(RepositoryKey key) throws IOException;

    public abstract Cache createElementCache(RepositoryKey key) throws IOException;

    public abstract Cache createMessageCache(RepositoryKey key) throws IOException;

    public abstract DialectHelper getDialectHelper();

    public abstract Segment createSegment(String name, int index) throws ConverterException;

    public abstract Segment createSegment(String name, StrBuilder raw, int start, int end)
            throws ConverterException;

    public abstract void emitSample(XWriter xw, Flags flags) throws Exception;

    public abstract String[] randomValue(Runtype rt);

    /**
     * Decimal separator used unless a subclass overrides it.
     */
    protected char defaultDecimalCharacter() {
        return '.';
    }

    /**
     * Derived from the runtime class, for example a subclass named HL7 yields "hl7".
     */
    public String getExtensions() {
        return getClass().getSimpleName().toLowerCase();
    }

    /**
     * The date and time accessors below all read EDI's Calendar. month adds 1 because
     * Calendar.MONTH counts from zero.
     */
    public int year() {
        return this.m_edi.getDate().get(Calendar.YEAR);
    }

    public int month() {
        return this.m_edi.getDate().get(Calendar.MONTH) + 1;
    }

    public int day() {
        return this.m_edi.getDate().get(Calendar.DAY_OF_MONTH);
    }

    public int hour() {
        return this.m_edi.getDate().get(Calendar.HOUR_OF_DAY);
    }

    public int minute() {
        return this.m_edi.getDate().get(Calendar.MINUTE);
    }

    public int second() {
        return this.m_edi.getDate().get(Calendar.SECOND);
    }

    /**
     * Milliseconds, 0 to 999. deduceTime divides this value by 10 to get hundredths.
     */
    public int fract() {
        return this.m_edi.getDate().get(Calendar.MILLISECOND);
    }

    /**
     * Returns the zone offset packed as signed hhmm. The sign is split off first so that % and
     * division act on a positive minute count. Example: -12600000 ms gives -210 minutes, then
     * m=210, h=3, m=30, result -330. Only ZONE_OFFSET is read, so a daylight-saving shift is not
     * included.
     */
    public int zone() {
        int ms = this.m_edi.getDate().get(Calendar.ZONE_OFFSET);
        int m = ms / 60000;
        boolean s = (m < 0);
        if (s)
            m = -m;
        int h = (m - m % 60) / 60;
        m %= 60;
        return (s ? -1 : 1) * (h * 100 + m);
    }

    /**
     * End-of-line text and wrap policy copied by setEol. The policy stays -1 until setEol runs,
     * and a policy of 0 makes eol() return no characters.
     */
    protected String m_eolString = null;
    protected int m_eolPolicy = -1;
    protected boolean m_eolIsntLF = true;
    /**
     * Two-digit year pivot for deduceDate. A yy at or above this value is placed in the century
     * before the EDI year's century, and a lower yy is placed in the same century.
     */
    protected int m_century = 80;
    protected boolean m_clean;
    protected EDI m_edi;
    protected Parser m_parser;
    protected Cursor m_cursor;

    public int getEolPolicy() {
        return this.m_eolPolicy;
    }

    public String getEolString() {
        return this.m_eolString;
    }

    public EDI getEDI() {
        return this.m_edi;
    }

    public Parser getParser() {
        return this.m_parser;
    }

    protected Cursor getCursor() {
        return this.m_cursor;
    }

    protected void setCursor(Cursor cursor) {
        this.m_cursor = cursor;
    }

    protected void swapMessage(MessageDefinition md) {
        this.m_cursor.swapMessage(md);
    }

    protected void writeSetupSegment(XWriter xw) throws Exception {
    }

    /**
     * Latest segment seen for each name, filled by memoryStore. A later segment with the same name
     * replaces the earlier one, so recalls always see the most recent occurrence.
     */
    private HashMap<String, Segment> m_remember = new HashMap<String, Segment>();
    /**
     * Last segment passed to memoryStore, which may be null. currentSegmentContext builds error
     * contexts from it.
     */
    protected Segment m_current = null;
    protected final Symbol m_symbol;

    public boolean useTriggerAsDefault() {
        return false;
    }

    public String getIgnoredSegment() {
        return null;
    }

    protected String extractMessageNameFromStartSegment(Segment sg) throws ConverterException {
        throw new RuntimeException();
    }

    protected String extractMessageNameFromEndSegment(Segment sg) {
        throw new RuntimeException();
    }

    protected boolean isGroupStart(String segment) {
        throw new RuntimeException();
    }

    protected boolean isGroupEnd(String segment) {
        throw new RuntimeException();
    }

    protected boolean isMessageEnd(String segment) {
        throw new RuntimeException();
    }

    protected boolean isMessageStart(String segment) {
        throw new RuntimeException();
    }

    public boolean isFinale(String segment) {
        throw new RuntimeException();
    }

    public boolean autoFinale(XWriter xw, int segNum) throws Exception {
        return false;
    }

    public boolean needsFinale() {
        return true;
    }

    protected void autofill(Segment sg, boolean toEDI) throws IOException {
    }

    protected void validate(Segment sg, boolean toEDI) throws ConverterException {
    }

    protected void deduceInteractiveMode(Segment sg) {
    }

    protected boolean isInteractive() {
        return false;
    }

    public boolean supportsInteractive() {
        return false;
    }

    protected boolean isReset(String segment) {
        return false;
    }

    protected boolean usesImplicitGroups() {
        return true;
    }

    protected String specialHandling(Segment sg, Address address, Runtype rt, String raw) throws IOException {
        return null;
    }

    /**
     * A '*' (char 42) anywhere makes the result "ID" followed by everything from the star onward,
     * for example "i*5" becomes "ID*5". Otherwise the first letter selects the external code. For
     * 'n' and 'u' a second character is kept, so "n2" becomes "N2". Unrecognised letters return
     * the input unchanged, and an empty string fails at charAt(0).
     */
    public String translateInternalToExternalType(String pdsType) {
        int starIdx = pdsType.indexOf(42);
        if (starIdx >= 0)
            return "ID" + pdsType.substring(starIdx);
        switch (pdsType.charAt(0)) {
            case 'a':
                return "A";
            case 'h':
            case 'i':
                return "ID";
            case 'n':
                if (pdsType.length() == 1)
                    return "N";
                return "N" + pdsType.charAt(1);
            case 'u':
                if (pdsType.length() == 1)
                    return "U";
                return "U" + pdsType.charAt(1);
            case 's':
                return "AN";
            case 'r':
                return "R";
            case 'd':
                return "DT";
            case 't':
                return "TM";
            case 'w':
                return "TX";
            case 'f':
                return "FT";
            case 'q':
                return "SI";
            case 'y':
                return "YN";
            case 'g':
                return "GTS";
            case 'p':
                return "TN";
            case 'm':
                return "DTM";
            case 'e':
                return "EAN";
            case 'b':
                return "B";
        }
        return pdsType;
    }

    /**
     * Null or empty input maps to "s". Anything else is only lowercased, so "AN" becomes "an" and
     * not "s".
     */
    public String translateExternalToInternalType(String outside) {
        if (outside == null || outside.length() == 0)
            return "s";
        return outside.toLowerCase();
    }

    Context getContext() {
        return this.m_context;
    }

    /**
     * Context of the current segment. The wrapper, listener-routing and notification methods
     * switch on it, and it starts at NONE.
     */
    protected Context m_context = Context.NONE;
    /**
     * Each m_inX flag tracks whether an interchange or group is logically open. The matching
     * m_inWrappedX flag records whether an XML element was actually started for it, so the end
     * methods close only elements that exist.
     */
    private boolean m_inInterchange;
    private boolean m_inWrappedInterchange;
    private boolean m_inGroup;
    private boolean m_inWrappedGroup;
    private EDIConverterListener m_edicl;
    private EDIParserListener m_edipl;
    private EDITestListener m_editl;
    private VersionInfo m_versionInfo;
    private VersionInfo m_firstVersionInfo;

    /**
     * An adapter parameter named after the context overrides the typical segment name. When the
     * segment dictionary has no definition for the chosen name, the long name, layout, pattern and
     * validation are passed as null.
     */
    protected com.qualabex.xmlconverter.meta.Segment getSpecifiedContextSettings(Context context, String typical,
            boolean mandatory, int repeat) {
        String override = this.m_edi.getAdapterParam(context.toString());
        String name = (override == null) ? typical : override;
        SegmentDefinition sd = getSegmentDefinition(name);
        return new com.qualabex.xmlconverter.meta.Segment(this, name, (sd == null) ? null : sd.getLongName(), mandatory,
                repeat, (sd == null) ? null : sd.getLayout(), (sd == null) ? null : sd.getPattern(),
                (sd == null) ? null : sd.getValidation());
    }

    public boolean isInInterchange() {
        return this.m_inInterchange;
    }

    /**
     * Three ordered steps. First, END_INTERCHANGE inside a group closes the group. Next, any start
     * context outside an interchange opens one; it is marked implicit unless the context is
     * START_INTERCHANGE. Last, a group is opened inside the interchange. Example: a stream that
     * begins with START_MESSAGE opens INTERCHANGE implicit="true" in the second step, and then in
     * the same call marks the group open and, if groups are always wrapped, opens GROUP
     * implicit="true".
     */
    protected void doStartWrappers(XWriter xw) throws Exception {
        if (this.m_inGroup)
            switch (this.m_context) {
                case END_INTERCHANGE:
                    if (this.m_inWrappedGroup) {
                        xw.endElement();
                        this.m_inWrappedGroup = false;
                    }
                    this.m_inGroup = false;
                    break;
            }
        if (!this.m_inInterchange)
            switch (this.m_context) {
                case START_INTERCHANGE:
                case START_GROUP:
                case START_MESSAGE:
                    this.m_inInterchange = true;
                    if (this.m_edi.wrapInterchanges()) {
                        this.m_inWrappedInterchange = true;
                        startMiscElement(xw, "INTERCHANGE");
                        if (this.m_context != Context.START_INTERCHANGE)
                            xw.attribute("implicit", "true");
                    }
                    break;
            }
        // The third step depends on the second having just set m_inInterchange. In interactive
        // mode no group is ever opened.
        if (this.m_inInterchange && !this.m_inGroup && !isInteractive())
            switch (this.m_context) {
                case START_GROUP:
                    this.m_inGroup = true;
                    if (this.m_edi.wrapGroups()) {
                        this.m_inWrappedGroup = true;
                        startMiscElement(xw, "GROUP");
                    }
                    break;
                case START_MESSAGE:
                    this.m_inGroup = true;
                    // A message arriving without a group header counts as an implicit group. A
                    // GROUP element is written for it only when EDI asks for groups to be wrapped
                    // always and the dialect uses implicit groups.
                    if (this.m_edi.wrapGroupsAlways() && usesImplicitGroups()) {
                        this.m_inWrappedGroup = true;
                        startMiscElement(xw, "GROUP");
                        xw.attribute("implicit", "true");
                    }
                    break;
            }
    }

    /**
     * The group is closed before the interchange so that XML elements nest correctly. END_GROUP
     * closes only the group, while END_INTERCHANGE and END_STREAM close both.
     */
    protected void doEndWrappers(XWriter xw) throws Exception {
        if (this.m_inGroup)
            switch (this.m_context) {
                case END_INTERCHANGE:
                case END_GROUP:
                case END_STREAM:
                    if (this.m_inWrappedGroup) {
                        xw.endElement();
                        this.m_inWrappedGroup = false;
                    }
                    this.m_inGroup = false;
                    break;
            }
        if (this.m_inInterchange)
            switch (this.m_context) {
                case END_INTERCHANGE:
                case END_STREAM:
                    if (this.m_inWrappedInterchange) {
                        xw.endElement();
                        this.m_inWrappedInterchange = false;
                    }
                    this.m_inInterchange = false;
                    break;
            }
    }

    /**
     * If EDI supplies a rename, the element uses the new name and keeps the standard tag in a
     * "tag" attribute. Otherwise the standard tag is the element name.
     */
    protected void startMiscElement(XWriter xw, String name) throws Exception {
        String sname;
        if ((sname = this.m_edi.doRename(name)) != null) {
            xw.startElement(sname);
            xw.attribute("tag", tag(name, null));
        } else {
            xw.startElement(tag(name, (String) null));
        }
    }

    public boolean hasParserListener() {
        return (this.m_edipl != null);
    }

    /**
     * Setting END_INTERCHANGE makes doEndWrappers close any open group and interchange before the
     * test listener learns that the stream ended.
     */
    protected void endStream(XWriter xw) throws Exception {
        this.m_context = Context.END_INTERCHANGE;
        doEndWrappers(xw);
        if (this.m_editl != null)
            this.m_editl.endStream();
    }

    /**
     * For the first segment of a message, notifyMessageStart is called before the segment itself
     * is reported.
     */
    void notifyWriteXML(Segment seg) throws ConverterException {
        if (this.m_edipl != null) {
            if (this.m_context == Context.START_MESSAGE)
                this.m_edipl.notifyMessageStart();
            this.m_edipl.notifyWriteXML(seg);
        }
    }

    /**
     * Builds a Details snapshot, calls the callback that matches the context (other contexts call
     * none), and then calls processSegment. The equals test is made against getIgnoredSegment,
     * which is null by default, so every segment is processed unless a subclass names one to skip.
     */
    void listenerRouter(Segment seg) throws Exception {
        if (this.m_edicl == null)
            return;
        Details details = new Details(this);
        switch (this.m_context) {
            case START_INTERCHANGE:
                this.m_edicl.startInterchange(details);
                break;
            case END_INTERCHANGE:
                this.m_edicl.endInterchange(details);
                break;
            case START_GROUP:
                this.m_edicl.startGroup(details);
                break;
            case START_MESSAGE:
                this.m_edicl.startMessage(details);
                break;
            case END_GROUP:
                this.m_edicl.endGroup(details);
                break;
            case END_MESSAGE:
                this.m_edicl.endMessage(details);
                break;
        }
        if (!details.getSegment().equals(getIgnoredSegment()))
            this.m_edicl.processSegment(details);
    }

    void startLoop(boolean subordinate, String name, String label, int index) {
        if (this.m_edipl == null)
            return;
        this.m_edipl.startLoop(subordinate, name, label, index);
    }

    void endLoop(boolean subordinate) {
        if (this.m_edipl == null)
            return;
        this.m_edipl.endLoop(subordinate);
    }

    /**
     * Only the parser listener is told about a message end that was generated rather than read.
     */
    protected void notifyOfArtificialEnd() throws Exception {
        if (this.m_edipl != null)
            this.m_edipl.endMessage(new Details(this));
    }

    void notifyWildcardMatch() {
        if (this.m_edipl != null)
            this.m_edipl.notifyWildcardMatch();
    }

    /**
     * Returns thirteen separator characters in a fixed order. Callers read them by position, so
     * the order must not change.
     */
    public char[] notifySeparators() {
        return new char[]{this.m_symbol.peekSegment(), this.m_symbol.peekElement(),
                this.m_symbol.peekRepeat(), this.m_symbol.peekComponent(), this.m_symbol.peekTertiary(),
                this.m_symbol.peekRelease(), this.m_symbol.peekDecimal(), this.m_symbol.peekFollowing(),
                this.m_symbol.peekContinued(), this.m_symbol.peekTerminate(), this.m_symbol.peekNumpad(),
                this.m_symbol.peekInvalid(), this.m_symbol.peekDelimiter()};
    }

    public void checkMessageEnd(String segName, XWriter xw, UnoWriter output) throws Exception {
    }

    public void setSystemVersion(String systemVersion) {
    }

    public void setCodeListVersion(String codeListVersion) {
    }

    public String getInternalVersion(String version) {
        return this.m_versionInfo.extToInt(version);
    }

    public String getExternalVersion(String version) {
        return this.m_versionInfo.intToExt(version);
    }

    public String getExternalVersion() {
        return this.m_versionInfo.getExternalVersion();
    }

    /**
     * Three slots: no system version, the internal form of the version, and the message name
     * unchanged.
     */
    public String[] convertExternalToDictionaryVersions(String version, String message) {
        return new String[]{null, getInternalVersion(version), message};
    }

    public VersionInfo getVersionInfo() {
        return this.m_versionInfo;
    }

    /**
     * Falls back to the current version info until setFirstVersionInfo has captured a snapshot.
     */
    public VersionInfo getFirstVersionInfo() {
        return (this.m_firstVersionInfo != null) ? this.m_firstVersionInfo : getVersionInfo();
    }

    public void setVersionInfo(VersionInfo vers) {
        this.m_versionInfo = vers;
    }

    /**
     * A clone is stored once, so later setVersionInfo calls or changes to the current object do
     * not alter the first version info.
     */
    public void setFirstVersionInfo() {
        if (this.m_firstVersionInfo == null)
            this.m_firstVersionInfo = (VersionInfo) getVersionInfo().clone();
    }

    public VersionInfo createSchemaGenVersionInfo(String version, String message, EDI edi) {
        VersionInfo versionInfo = createVersionInfo();
        versionInfo.setExternalVersion(version, message);
        return versionInfo;
    }

    private String m_messageType = null;
    private String m_messageName = null;
    private String m_messageRelease = null;
    private String m_controllingAgency = null;

    public String getMessageType() {
        return this.m_messageType;
    }

    /**
     * The first message type is recorded only while m_firstMessage is null, so a null argument
     * leaves it open for the next non-null one. The cursor's loop suffix map is swapped to match
     * the new type, or cleared for null.
     */
    public void setMessageType(String messageType) {
        this.m_messageType = messageType;
        if (this.m_firstMessage == null)
            this.m_firstMessage = messageType;
        if (messageType == null) {
            this.m_cursor.setLoopSuffixMap(null, null, null);
        } else {
            this.m_cursor.setLoopSuffixMap(this.m_edi.getLoopSuffixMap(messageType), messageType,
                    formatMessageTag(messageType));
        }
    }

    public String getMessageName() {
        return this.m_messageName;
    }

    public void setMessageName(String messageName) {
        this.m_messageName = messageName;
    }

    public String getMessageRelease() {
        return this.m_messageRelease;
    }

    /**
     * Like setMessageType, the first release is recorded only once.
     */
    public void setMessageRelease(String messageRelease) {
        this.m_messageRelease = messageRelease;
        if (this.m_firstRelease == null)
            this.m_firstRelease = messageRelease;
    }

    public String getControllingAgency() {
        return this.m_controllingAgency;
    }

    public void setControllingAgency(String controllingAgency) {
        this.m_controllingAgency = controllingAgency;
    }

    private String m_firstMessage = null;

    public String getFirstMessage() {
        return this.m_firstMessage;
    }

    private String m_firstVersion = null;

    public String getFirstVersion() {
        return this.m_firstVersion;
    }

    private String m_firstRelease = null;
    private RepositoryConnection m_repositoryConnection;
    private RepositoryKey m_repositoryKey;

    public String getFirstRelease() {
        return this.m_firstRelease;
    }

    public void setHandlerMessage(String message) {
    }

    public RepositoryKey getRepositoryKey() {
        return this.m_repositoryKey;
    }

    public void clearRepositoryConnection() {
        this.m_repositoryConnection = null;
    }

    /**
     * The connection is fetched once per repository key from the shared cache and then reused.
     * clearRepositoryConnection makes the next call fetch it again.
     */
    public RepositoryConnection getRepositoryConnection() {
        if (this.m_repositoryConnection == null)
            this.m_repositoryConnection = RepositoryConnectionCache.getRepositoryConnection(this.m_repositoryKey,
                    this);
        return this.m_repositoryConnection;
    }

    protected Tree3Cache getTree3Cache() {
        return getRepositoryConnection().getTree3Cache();
    }

    /**
     * Cache bound to the shared connection, under the given prefix and the internal version of the
     * key's version info.
     */
    protected Cache createSimpleCache(RepositoryKey versionKey, String prefix) throws IOException {
        return new Cache(this, getRepositoryConnection(), prefix, versionKey.getVersionInfo().getInternalVersion(),
                (String) null);
    }

    void writeSetup(String seg, UnoWriter w) throws IOException {
    }

    void writeSetup(String seg, XWriter xw) throws IOException, SAXException {
    }

    public char getCode() {
        throw new RuntimeException();
    }

    public String getName() {
        throw new RuntimeException();
    }

    public String[] getSegmentParseModes() {
        return null;
    }

    public void setCentury(int century) {
        this.m_century = century;
    }

    public Symbol getSymbol() {
        return this.m_symbol;
    }

    /**
     * eol must be non-null. m_eolIsntLF is true for anything other than exactly "\n". eol() caches
     * its character array on first use, so the end of line should be set before eol() is first
     * called.
     */
    public void setEol(String eol, int wrap) {
        this.m_eolString = eol;
        this.m_eolPolicy = wrap;
        this.m_eolIsntLF = !eol.equals("\n");
    }

    /**
     * The dialect's code character followed by "MB".
     */
    public String getMessageNamingTable() {
        return getCode() + "MB";
    }

    public void startCRC16() {
    }

    public void stopCRC16() {
    }

    public void updateCRC16(StrBuilder sb) {
    }

    public String fetchCRC16() {
        return null;
    }

    public String getVersions() {
        throw new RuntimeException("getVersions unimplemented for " + getClass().getName());
    }

    public String getMessages(String versions) {
        throw new RuntimeException("getMessages unimplemented for " + getClass().getName());
    }

    public static String getSchema(String file, int flags, String version, String message) {
        throw new RuntimeException();
    }

    public static void getSchema(StreamResult sr, int xalan, boolean notes, boolean enums, boolean names,
            String version, String message) throws IOException {
    }

    /**
     * Locals go through a PrintWriter that wraps qw when needed, while the sample goes through an
     * XWriter2Text on qw itself. The XQuery flag is set between the locals and the sample.
     * IOExceptions pass through unchanged, and any other failure is wrapped as an IOException with
     * the original as its cause.
     */
    public void emitXQuery(Writer qw, Flags flags) throws IOException {
        PrintWriter pw;
        if (qw instanceof PrintWriter) {
            pw = (PrintWriter) qw;
        } else {
            pw = new PrintWriter(qw);
        }
        XWriter2Text xw = new XWriter2Text(qw);
        xw.prolog(false);
        Sample sample = new Sample(xw, this, flags);
        sample.emitLocals(pw);
        flags.setXQuery();
        try {
            emitSample(xw, flags);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * The version info must be set before loadDictionary, which reads it.
     */
    public void loadSEFDictionary(VersionInfo versInfo, String message) throws IOException {
        setVersionInfo(versInfo);
        loadDictionary(message);
    }

    /**
     * Returns whatever the group cache holds after loading. It is null when loadGroups has not
     * created a group cache.
     */
    public MessageDefinition getMessageDefinition(VersionInfo versInfo, String message, boolean deep)
            throws IOException {
        loadSEFDictionary(versInfo, message);
        return getMessageDefinition();
    }

    /**
     * Composite references are written with a leading '*'. Null or empty entries are not
     * composites.
     */
    public boolean isComposite(String entry) {
        return (entry != null && entry.length() > 0 && entry.charAt(0) == '*');
    }

    public boolean isStructureReadonly() {
        return false;
    }

    public boolean supportsSets() {
        return true;
    }

    public String getAcceptableVersions(String message) {
        return getExternalVersion();
    }

    public void resniff(String segName, UnoBuffer buffer, EDI edi, int segnum) throws IOException {
    }

    protected boolean m_ingroup = false;

    /**
     * A second setGroup without unsetGroup, or an unsetGroup without setGroup, is reported through
     * EDI. If that report returns rather than throws, the flag is updated anyway.
     */
    protected void setGroup(Segment segment) throws ConverterException {
        if (this.m_ingroup)
            this.m_edi.error(45, segment.createContext());
        this.m_ingroup = true;
    }

    protected void unsetGroup(Segment segment) throws ConverterException {
        if (!this.m_ingroup)
            this.m_edi.error(46, segment.createContext());
        this.m_ingroup = false;
    }

    public Bag getVersionedTable(String name) throws IOException {
        return Repository.getVersionedTable(name);
    }

    /**
     * Builds "prefix-version" or "prefix-version-suffix", for example "XT", "100", "A" gives
     * "XT-100-A". The second character of prefix selects both the fallback and the object word
     * used in the error, so prefix needs at least two characters.
     */
    public Bag getResource(String prefix, String version, String suffix, boolean mandatory) throws IOException {
        StrBuilder sb = new StrBuilder(32);
        sb.append(prefix);
        sb.append('-');
        sb.append(version);
        if (suffix != null) {
            sb.append('-');
            sb.append(suffix);
        }
        String name = sb.toString();
        Bag input = getVersionedTable(name);
        if (input != null)
            return input;
        // For kinds 'T' and 'H' a missing versioned table is looked up again under version "ALL",
        // except when the version is already "ALL" or "ADD". The retry is non-mandatory, so only
        // this call reports the failure, and it reports the original name.
        if ((prefix.charAt(1) == 'T' || prefix.charAt(1) == 'H') && !"ALL".equals(version) && !"ADD".equals(version))
            input = getResource(prefix, "ALL", suffix, false);
        // If EDI's fatal returns instead of throwing, null is returned.
        if (input == null && mandatory) {
            sb.setLength(0);
            switch (prefix.charAt(1)) {
                case 'C':
                    sb.append("composite");
                    break;
                case 'E':
                    sb.append("element");
                    break;
                case 'G':
                    sb.append("loop");
                    break;
                case 'H':
                    sb.append("counter");
                    break;
                case 'M':
                    sb.append("message");
                    break;
                case 'S':
                    sb.append("segment");
                    break;
                case 'T':
                    sb.append("codelist");
                    break;
                default:
                    sb.append("object");
                    break;
            }
            if (suffix != null) {
                sb.append(" \"");
                sb.append(suffix);
                sb.append('"');
            }
            this.m_edi.fatal(51, currentSegmentContext(), getName(), sb.toString(), version, name);
            return null;
        }
        return input;
    }

    public boolean isMessageElement(String localName, boolean isStartElement) throws IOException {
        return false;
    }

    protected String m_segname = null;
    protected char[] m_eol = null;

    /**
     * Policy 0 means segments end with no line characters. Otherwise the end-of-line string is
     * used. The array is built once and cached.
     */
    public char[] eol() {
        if (this.m_eol == null)
            if (this.m_eolPolicy != 0) {
                this.m_eol = this.m_eolString.toCharArray();
            } else {
                this.m_eol = new char[0];
            }
        return this.m_eol;
    }

    /**
     * Running counts that the calculate selectors ("sg", "ms", "am", "hr", "tr", "gs", "ge", "pk")
     * expose to autofill and validate rules.
     */
    protected int m_segmentCount = 0;
    protected int m_messageCount = 0;
    protected int m_allMessageCount = 0;
    protected int m_headerCount = 0;
    protected int m_trailerCount = 0;
    protected int m_groupStartCount = 0;
    protected int m_groupEndCount = 0;
    protected boolean m_finaleSeen = false;

    protected void incrementAllReset() {
        this.m_segmentCount = 0;
        this.m_messageCount = 0;
        this.m_allMessageCount = 0;
        this.m_headerCount = 0;
        this.m_trailerCount = 0;
        this.m_groupStartCount = 0;
        this.m_groupEndCount = 0;
        resetAccumulators();
    }

    void incrementSegmentCount() {
        this.m_segmentCount++;
    }

    /**
     * A new message restarts segment numbering at 1 and clears and reseeds the per-message
     * accumulators. m_allMessageCount and m_headerCount keep counting across groups.
     */
    void incrementMessageCount() {
        this.m_messageCount++;
        this.m_allMessageCount++;
        this.m_headerCount++;
        this.m_segmentCount = 1;
        resetAccumulators();
        incrementAccumulators(null, 0, 0, 0, null);
    }

    void incrementTrailerCount() {
        this.m_trailerCount++;
    }

    /**
     * Message numbering restarts within each group, while m_allMessageCount keeps the total.
     */
    void incrementGroupStartCount() {
        this.m_groupStartCount++;
        this.m_messageCount = 0;
    }

    void incrementGroupEndCount() {
        this.m_groupEndCount++;
    }

    protected void resetAccumulators() {
    }

    protected void incrementAccumulators(String seg) {
    }

    protected void incrementAccumulators(String seg, int pos, int sub, int tri, String num) {
    }

    void setFinale() {
        this.m_finaleSeen = true;
    }

    void resetFinale() {
        this.m_finaleSeen = false;
    }

    boolean getFinale() {
        return this.m_finaleSeen;
    }

    public int getSegmentCount() {
        return this.m_segmentCount;
    }

    public int getMessageCount() {
        return this.m_messageCount;
    }

    public int getAllMessageCount() {
        return this.m_allMessageCount;
    }

    public int getHeaderCount() {
        return this.m_headerCount;
    }

    public int getTrailerCount() {
        return this.m_trailerCount;
    }

    public int getGroupStartCount() {
        return this.m_groupStartCount;
    }

    public int getGroupEndCount() {
        return this.m_groupEndCount;
    }

    protected void memoryClear() {
        this.m_remember.clear();
    }

    /**
     * Passing null clears the current segment but leaves the remembered segments in place.
     */
    protected void memoryStore(Segment sg) {
        this.m_current = sg;
        if (sg != null)
            this.m_remember.put(sg.name(), sg);
    }

    public Segment current() {
        return this.m_current;
    }

    protected EDIContext currentSegmentContext() {
        return createSegmentContext(this.m_current);
    }

    /**
     * Without a segment, the context comes from EDI's empty instance context.
     */
    EDIContext createSegmentContext(Segment sg) {
        if (sg == null)
            return this.m_edi.createInstanceEmptyContext();
        return sg.createContext();
    }

    protected boolean isInMemory(String segment) {
        return (this.m_remember != null && this.m_remember.get(segment) != null);
    }

    Segment memoryRecall(String segment) {
        if (this.m_remember == null)
            return null;
        return this.m_remember.get(segment);
    }

    /**
     * Reads position pos of the latest remembered segment with that name. Returns null when no
     * such segment has been stored.
     */
    public String memoryRecall(String segment, int pos) throws ConverterException {
        if (this.m_remember == null)
            return null;
        Segment sg = this.m_remember.get(segment);
        if (sg == null)
            return null;
        return sg.getTokenValue(new StandardAddress(pos));
    }

    String memoryRecall(String segment, int pos, int sub) throws ConverterException {
        if (this.m_remember == null)
            return null;
        Segment sg = this.m_remember.get(segment);
        if (sg == null)
            return null;
        return sg.getTokenValue(new StandardAddress(pos, sub, 1));
    }

    public Iterator<Segment> memoryIterator() {
        if (this.m_remember == null)
            return (Iterator<Segment>) NullIterator.INSTANCE;
        return this.m_remember.values().iterator();
    }

    /**
     * A non-empty long name is appended after '-', for example "BGM" and "Beginning" give
     * "BGM-Beginning". The result is then passed through EDI's name table.
     */
    public String tag(String name, String longName) {
        if (longName != null && longName.length() > 0)
            name = name + '-' + longName;
        return this.m_edi.getNameTable().fixEDIName(name);
    }

    /**
     * When pos is 0 or less, only the segment name is used and the long name is ignored. Otherwise
     * the dialect helper composes the positional name, and any long name is appended.
     */
    public String tag(String segment, int pos, int sub, int tri, String longName) {
        if (pos <= 0)
            return this.m_edi.getNameTable().fixEDIName(segment);
        String tag = getDialectHelper().composeName(segment, pos, sub, tri);
        if (longName != null)
            tag = tag + '-' + longName;
        return this.m_edi.getNameTable().fixEDIName(tag);
    }

    String tag(EDIContext context, String longName) {
        return tag(context.getSegmentName(), context.getAddress().getPos(), context.getAddress().getSub(),
                context.getAddress().getTri(), longName);
    }

    public String createTag(String parentTag, int pos) {
        return parentTag + Numbers.toString(pos, 10, getDialectHelper().getTagDigits());
    }

    public String formatMessageTag(String tag) {
        return tag;
    }

    /**
     * Splits the tag at its first digit. A tag with no digits is returned unchanged if it is a
     * message element, or prefixed with "/" if it is not. Otherwise the digits are padded with
     * "00" pairs: "BGM01" has rest length 2, so 4-1=3 pairs are added, giving "/BGM/01000000".
     * "BGM0102" gets 2 pairs, giving "/BGM/01020000".
     */
    public String decomposeTag(String tag) throws IOException {
        int nNumber;
        for (nNumber = 0; nNumber < tag.length(); nNumber++) {
            if (tag.charAt(nNumber) >= '0' && tag.charAt(nNumber) <= '9')
                break;
        }
        if (nNumber == tag.length()) {
            if (isMessageElement(tag, true))
                return tag;
            return "/" + tag;
        }
        StrBuilder sb = new StrBuilder();
        sb.append("/");
        sb.append(tag.substring(0, nNumber));
        sb.append("/");
        String rest = tag.substring(nNumber);
        sb.append(rest);
        for (int i = 0; i < 4 - rest.length() / 2; i++)
            sb.append("00");
        return sb.toString();
    }

    public int[] decomposeTagToAddr(StrBuilder tag) {
        return decomposeNumericTagToAddr(tag);
    }

    /**
     * All four trailing characters are read before any truncation. If the last two are digits,
     * they are removed and become ret[0]. If the two before them are also digits, they are removed
     * too: that pair becomes ret[0] and the later pair moves to ret[1]. "BGM0102" gives {1,2,0}
     * with tag "BGM", and "BGM05" gives {5,0,0}. ret[2] is always 0.
     */
    protected final int[] decomposeNumericTagToAddr(StrBuilder tag) {
        int[] ret = new int[3];
        char c1 = (tag.length() > 3) ? tag.charAt(tag.length() - 4) : '-';
        char c2 = (tag.length() > 2) ? tag.charAt(tag.length() - 3) : '-';
        char c3 = (tag.length() > 1) ? tag.charAt(tag.length() - 2) : '-';
        char c4 = (tag.length() > 0) ? tag.charAt(tag.length() - 1) : '-';
        if (c3 >= '0' && c3 <= '9' && c4 >= '0' && c4 <= '9') {
            tag.setLength(tag.length() - 2);
            ret[0] = (c3 - 48) * 10 + c4 - 48;
            if (c1 >= '0' && c1 <= '9' && c2 >= '0' && c2 <= '9') {
                tag.setLength(tag.length() - 2);
                ret[1] = ret[0];
                ret[0] = (c1 - 48) * 10 + c2 - 48;
            }
        }
        return ret;
    }

    /**
     * Up to three dot-separated numbers follow the name. "BGM.1.2" leaves the tag as "BGM" and
     * returns {1,2,0}.
     */
    protected final int[] decomposeDottedTagToAddr(StrBuilder tag) {
        int[] ret = new int[3];
        String[] chop = Str.split(tag.toString(), '.');
        tag.setLength(0);
        tag.append(chop[0]);
        if (chop.length > 1)
            ret[0] = Numbers.toInteger(chop[1]);
        if (chop.length > 2)
            ret[1] = Numbers.toInteger(chop[2]);
        if (chop.length > 3)
            ret[2] = Numbers.toInteger(chop[3]);
        return ret;
    }

    public String getExternalSegname(String internalName) {
        return internalName;
    }

    public void dumpExtendedMap(XWriter xw) throws IOException, SAXException {
    }

    /**
     * Code lists are keyed "seg-pos", or "seg-pos-sub" when sub is not 0.
     */
    public Object decodeValue(String seg, int pos, String raw) throws IOException {
        return getDialectHelper().decodeValue(seg + '-' + pos, raw, getRepositoryConnection());
    }

    public Object decodeValue(String seg, int pos, int sub, String raw) throws IOException {
        if (sub == 0)
            return decodeValue(seg, pos, raw);
        return getDialectHelper().decodeValue(seg + '-' + pos + '-' + sub, raw, getRepositoryConnection());
    }

    public Object decodeValue(String code, String raw) throws IOException {
        return getDialectHelper().decodeValue(code, raw, getRepositoryConnection());
    }

    public Cache loadMessages() throws IOException {
        return getRepositoryConnection().createMessageCache(this);
    }

    public Iterator<String> getMessageIterator() {
        return getRepositoryConnection().getMessageCache().getIterator(true);
    }

    public String lookupMessage(String name) throws IOException {
        return getRepositoryConnection().getMessageCache().getEntry(name);
    }

    /**
     * True only when the extender's message map contains the name. A blank name or a missing
     * extender or map gives false.
     */
    public boolean isMessageInSEF(String name) {
        if (Is.isEmpty(name))
            return false;
        Extender e = getEDI().getExtender();
        if (e == null || e.getMessages() == null)
            return false;
        return e.getMessages().containsKey(name);
    }

    /**
     * Group cache chosen by loadGroups. It is separate from the per-connection caches and is the
     * source for getMessageDefinition.
     */
    private Cache m_cacheGroup = null;
    public static final int INTERCHANGE_LEVEL = 1;
    public static final int GROUP_LEVEL = 2;
    public static final int MESSAGE_LEVEL = 3;
    public static final int UNKNOWN_LEVEL = 0;
    public static final int HEADER_TYPE = 1;
    public static final int DATA_TYPE = 2;
    public static final int TRAILER_TYPE = 3;
    public static final int PHANTOM_TYPE = 4;

    public MessageDefinition getMessageDefinition() {
        if (this.m_cacheGroup == null)
            return null;
        return this.m_cacheGroup.getMessageDefinition();
    }

    /**
     * Writes into the current group cache, so loadGroups must have created one first.
     */
    public void setMessageDefinition(String prefix, String version, MessageDefinition md) throws IOException {
        this.m_cacheGroup.setMessageDefinition(md);
    }

    /**
     * A null prefix drops the group cache. A normal placement that matches the cached prefix,
     * version and message leaves the cache untouched. Prepend and append merge into an existing
     * cache. Every other case, including prepend or append with no cache yet, builds a new Cache.
     */
    public void loadGroups(String prefix, String version, String message, int placement) throws IOException {
        if (prefix == null) {
            this.m_cacheGroup = null;
        } else if (this.m_cacheGroup == null || placement != normal ||
                !this.m_cacheGroup.same(prefix, version, message)) {
            if (this.m_cacheGroup != null && placement == prepend) {
                this.m_cacheGroup.prepend(prefix, version, message);
            } else if (this.m_cacheGroup != null && placement == append) {
                this.m_cacheGroup.append(prefix, version, message);
            } else {
                this.m_cacheGroup = new Cache(this, prefix, version, message);
            }
        }
    }

    public Cache loadSegments() throws IOException {
        return getRepositoryConnection().createSegmentCache(this);
    }

    /**
     * This and the following segment lookups return null when the connection has no segment cache,
     * rather than failing.
     */
    public String lookupSegment(String code) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getLongName(code);
    }

    public SegmentDefinition getSegmentDefinition(String code) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getSegmentDefinition(code);
    }

    public String getSegmentStep(String code, int step) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getStep(code, step);
    }

    public String getSegmentDescription(String code) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getDescription(code);
    }

    public String getSegmentValidation(String code) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getValidation(code);
    }

    public Pattern getSegmentPattern(String code) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getPattern(code);
    }

    public String getSegmentLayout(String code) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getLayout(code);
    }

    public boolean isSegmentMapEmpty() {
        Cache cache = getRepositoryConnection().getSegmentCache();
        return (cache == null || cache.isEmpty());
    }

    public Iterator<String> getSegmentIterator(boolean details) {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return getRepositoryConnection().getSegmentCache().getIterator(details);
    }

    public Iterator<String> getSegmentIteratorWithPatternFilter() throws ConverterException {
        if (getRepositoryConnection().getSegmentCache() == null)
            return null;
        return new SegmentIterator(this);
    }

    /**
     * Orders the segment cache so that segments with a recognition pattern come first, in cache
     * order, and segments without one come after them. With the "ND" flag, the pattern-less
     * segments are in reverse order and no warning is given. Without it, each pattern-less segment
     * after the first raises a warning. Example: A(pattern), B, C gives A, B, C with one warning,
     * and with ND gives A, C, B.
     */
    class SegmentIterator implements Iterator<String> {
        private Iterator<String> m_emptiesGoLast;

        SegmentIterator(Dialect dialect) throws ConverterException {
            LinkedList<String> list = new LinkedList<String>();
            LinkedList<String> nots = new LinkedList<String>();
            int empty = 0;
            boolean nd = Dialect.this.m_edi.hasSEFFlag("ND");
            Iterator<String> t = dialect.getRepositoryConnection().getSegmentCache().getIterator(false);
            while (t.hasNext()) {
                String segment = t.next();
                Pattern pattern = dialect.getSegmentPattern(segment);
                if (pattern != null) {
                    list.addLast(segment);
                    continue;
                }
                if (++empty > 1 && !nd) {
                    Dialect.this.m_edi.warning(179, Dialect.this.currentSegmentContext(),
                            Dialect.this.getMessageType());
                }
                if (nd) {
                    nots.addFirst(segment);
                    continue;
                }
                nots.addLast(segment);
            }
            // When no segment has a pattern, the pattern-less list alone becomes the order.
            if (list.size() > 0 && nots.size() > 0) {
                list.addAll(nots);
            } else if (nots.size() > 0) {
                list = nots;
            }
            this.m_emptiesGoLast = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return this.m_emptiesGoLast.hasNext();
        }

        @Override
        public String next() {
            return this.m_emptiesGoLast.next();
        }

        @Override
        public void remove() {
            throw new RuntimeException("SegmentIterator.remove() not implemented");
        }
    }

    /**
     * Blank table or value gives null. A decoded result that is not a String also gives null,
     * without a report. A null result is reported only when the lookup is not optional.
     */
    public String decodeResponseValue(String table, String value, boolean optional) throws ConverterException {
        if (Is.isEmpty(table) || Is.isEmpty(value))
            return null;
        Object o = null;
        try {
            o = decodeValue(table, value);
            if (o instanceof String)
                return (String) o;
        } catch (IOException ioe) {
            throw new ConverterException(ioe);
        }
        if (o == null && !optional)
            getEDI().error(8, null, value, table);
        return null;
    }

    public Cache loadComposites() throws IOException {
        return getRepositoryConnection().createCompositeCache(this);
    }

    public String lookupComposite(String code) {
        return getRepositoryConnection().getCompositeCache().getEntry(code);
    }

    public String getCompositeStep(String code, int step) {
        return getRepositoryConnection().getCompositeCache().getComponent(code, step);
    }

    /**
     * For HL7 and TRADACOMS the row is returned unchanged. Otherwise, when the character after the
     * marker is 'C', 'E' or 'S', everything from that character onward is replaced by the
     * composite cache entry keyed by that text.
     */
    public String expandCompositeAt(String row) {
        if (this instanceof HL7 || this instanceof TRADACOMS)
            return row;
        int mark = Str.indexMarker(row);
        if (mark > -1) {
            char c = row.charAt(mark + 1);
            if (c == 'C' || c == 'E' || c == 'S') {
                String complex = getRepositoryConnection().getCompositeCache().getEntry(row.substring(mark + 1));
                row = row.substring(0, mark + 1) + complex;
            }
        }
        return row;
    }

    public Cache loadElements() throws IOException {
        return getRepositoryConnection().createElementCache(this);
    }

    public String lookupElement(String code) {
        return getRepositoryConnection().getElementCache().getEntry(code);
    }

    /**
     * The rule applies only to segments named seg1 whose target EDI allows to be filled. A leading
     * '?' on seg2 keeps an existing non-blank value, and '!' always overwrites. The value comes
     * from change, or else from the remembered seg1 at that address, and is then passed through
     * calculate with seg2's selector. Plain ConverterExceptions are swallowed, so a failing rule
     * leaves the segment as it was, while EDIConverterExceptions propagate.
     */
    protected void autofill(Segment sg, String seg1, int pos1, int sub1, String seg2, int pos2, int sub2, String change)
            throws EDIConverterException {
        if (!sg.name().equals(seg1))
            return;
        Address address = new StandardAddress(pos1, sub1, 1);
        if (!this.m_edi.canAutoFill(sg, address))
            return;
        boolean leave = false;
        if (seg2.charAt(0) == '?')
            leave = true;
        if (seg2.charAt(0) == '!')
            leave = false;
        try {
            String after = change;
            if (change == null)
                if (sub1 == 0) {
                    after = memoryRecall(seg1, pos1);
                } else {
                    after = memoryRecall(seg1, pos1, sub1);
                }
            String before = sg.getTokenValue(address);
            if (leave && before != null && !Is.isWhitespace(before))
                return;
            before = null;
            if (seg2.charAt(0) == '?' || seg2.charAt(0) == '!')
                seg2 = seg2.substring(1);
            after = calculate(sg, seg2, pos2, sub2, after);
            if (after != null)
                sg.setTokenValue(address, after);
        } catch (EDIConverterException edie) {
            throw edie;
        } catch (ConverterException ce) {
        }
    }

    /**
     * The check runs only for segments named seg1 and only when no analyze report is being
     * produced. "X|Y" in seg2 sets the left segment to X and the right to Y. '!' needs a non-empty
     * left value, '#' compares the values as integers, and '=' compares them as strings with null
     * treated as "". '?' is like '=' but is skipped unless seg2 is remembered. Any other op always
     * reports.
     */
    protected void validate(Segment sg, String seg1, int pos1, int sub1, char op, String seg2, int pos2, int sub2,
            String fail) throws ConverterException {
        if (!sg.name().equals(seg1))
            return;
        if (this.m_edi.getAnalyzeReport() != null)
            return;
        int bar = seg2.indexOf('|');
        if (bar != -1) {
            seg1 = seg2.substring(0, bar);
            seg2 = seg2.substring(bar + 1);
        }
        String left = calculate(sg, seg1, pos1, sub1, null);
        String right = calculate(sg, seg2, pos2, sub2, null);
        switch (op) {
            case '!':
                if (left != null && left.length() > 0)
                    return;
                break;
            case '#':
                if (Numbers.toInteger(left) == Numbers.toInteger(right))
                    return;
                break;
            case '=':
            case '?':
                if (op == '?' && !isInMemory(seg2))
                    return;
                if (left == null)
                    left = "";
                if (right == null)
                    right = "";
                if (left.equals(right))
                    return;
                break;
        }
        String o1 = tag(seg1, pos1, sub1, 0, (String) null);
        String o2;
        // A lowercase seg2 is a calculate selector rather than a segment, so the message says
        // "expected" plus the left tag instead of naming a second field.
        if (seg2 != null && seg2.length() > 0 && seg2.charAt(0) >= 'a' && seg2.charAt(0) <= 'z') {
            o2 = "expected " + o1;
        } else {
            o2 = tag(seg2, pos2, sub2, 0, (String) null);
        }
        this.m_edi.error(65, sg.createContext(
                getDialectHelper().createAddress(pos1, (pos1 > 0) ? 1 : 0, sub1, 0, 0)), Translate.substitute(fail,
                o1, o2, left, right, null), o1, o2, left, right);
    }

    /**
     * A positive pos reads the remembered segment's value. Otherwise seg is a selector: "eq"
     * passes input through, the two-letter counters return counts, and "pk" gives the group count,
     * or the message count while no group has started. d6/d8 and t4–t8 normalise input through
     * deduceDate and deduceTime, e6/e8 and n4–n8 give the same results without separators, and
     * "$n" gives segment index n. An unknown selector yields "".
     */
    protected String calculate(Segment sg, String seg, int pos, int sub, String input) throws ConverterException {
        String answer;
        if (pos > 0) {
            if (sub == 0) {
                answer = memoryRecall(seg, pos);
            } else {
                answer = memoryRecall(seg, pos, sub);
            }
        } else {
            answer = "";
            if (seg.equals("eq")) {
                answer = input;
            } else if (seg.equals("pk")) {
                answer = Integer.toString((this.m_groupStartCount == 0) ? this.m_messageCount : this.m_groupStartCount);
            } else if (seg.equals("gs")) {
                answer = Integer.toString(this.m_groupStartCount);
            } else if (seg.equals("ms")) {
                answer = Integer.toString(this.m_messageCount);
            } else if (seg.equals("am")) {
                answer = Integer.toString(this.m_allMessageCount);
            } else if (seg.equals("hr")) {
                answer = Integer.toString(this.m_headerCount);
            } else if (seg.equals("tr")) {
                answer = Integer.toString(this.m_trailerCount);
            } else if (seg.equals("ge")) {
                answer = Integer.toString(this.m_groupEndCount);
            } else if (seg.equals("sg")) {
                answer = Integer.toString(this.m_segmentCount);
            } else if (seg.matches("d[68]")) {
                answer = deduceDate(input, (seg.charAt(1) == '8'), true, null)[0];
            } else if (seg.matches("e[68]")) {
                answer = deduceDate(input, (seg.charAt(1) == '8'), true, null)[0].replace("-", "");
                // Dashes are removed from the ISO form. For e6, an 8-digit CCYYMMDD result loses
                // its first two century digits.
                if (answer.length() == 8 && seg.charAt(1) == '6')
                    answer = answer.substring(2);
            } else if (seg.matches("t[4-8]")) {
                answer = deduceTime(input, seg.charAt(1) - 48, true, null)[0];
            } else if (seg.matches("n[4-8]")) {
                answer = deduceTime(input, seg.charAt(1) - 48, true, null)[0].replace(":", "").substring(0,
                        seg.charAt(1) - 48);
            } else if (seg.startsWith("$")) {
                answer = "" + sg.index(Numbers.toInteger(seg, 1));
            }
        }
        return answer;
    }

    /**
     * Trims whitespace and removes '-' and '/' before parsing. Non-digits are an error only when
     * there is no autofill and strict checks are on; otherwise they give a warning. Empty input
     * gives today's EDI date when forced, or Nothing. The result is {ISO} when XML output uses ISO
     * dates, otherwise {compact 6 or 8 digits, ISO CCYY-MM-DD}. Bad input returns {original,
     * null}.
     */
    public String[] deduceDate(String date, boolean eight, boolean force, EDIContext context) throws ConverterException {
        StrBuilder copy;
        if (date == null) {
            copy = new StrBuilder();
        } else {
            copy = new StrBuilder(date);
        }
        while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(0)) > -1)
            copy.deleteCharAt(0);
        while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(copy.length() - 1)) > -1)
            copy.deleteCharAt(copy.length() - 1);
        int pos;
        for (pos = copy.length() - 1; pos >= 0; pos--) {
            if (copy.charAt(pos) == '-' || copy.charAt(pos) == '/')
                copy.deleteCharAt(pos);
        }
        if (!isOnlyDigits(copy))
            if (!this.m_edi.hasAutoFill() && this.m_edi.getChecksStrict()) {
                this.m_edi.error(11, (context == null) ? currentSegmentContext() : context, date);
            } else {
                this.m_edi.warning(11, (context == null) ? currentSegmentContext() : context, date);
            }
        int mm = 0, dd = 0, yr = 0;
        switch (copy.length()) {
            case 0:
                if (force) {
                    yr = year();
                    mm = month();
                    dd = day();
                    break;
                }
                return ProtoType.Nothing;
            case 5:
            case 6:
            case 7:
            case 8:
                // The value is read as a number: the last two digits are the day, the next two the
                // month, and the rest the year. Five or seven digits therefore give a one- or
                // three-digit year.
                yr = Numbers.toInteger(copy.toString());
                dd = yr % 100;
                yr = (yr - dd) / 100;
                mm = yr % 100;
                yr = (yr - mm) / 100;
                break;
            default:
                this.m_edi.error(11, (context == null) ? currentSegmentContext() : context, date);
                return new String[]{date, null};
        }
        // Without force, an all-zero date such as "000000" counts as absent.
        if (!force && dd == 0 && mm == 0 && yr == 0)
            return ProtoType.Nothing;
        int ccyy = yr;
        // Example with pivot 80 and an EDI year in the 2000s: yy 85 becomes 1985 and yy 30 becomes
        // 2030.
        if (ccyy < 100) {
            int century = year();
            century -= century % 100;
            if (ccyy >= this.m_century) {
                ccyy += century - 100;
            } else {
                ccyy += century;
            }
        }
        // Adding 100000000 keeps leading zeros, so month 7 becomes "07". Characters 1 to 9 are
        // CCYYMMDD, and the 6-digit form starts at index 3.
        String s = Integer.toString(100000000 + dd + mm * 100 + ccyy * 10000), l = s.substring(1, 5) + '-' +
                s.substring(5, 7) + '-' + s.substring(7, 9);
        s = s.substring(eight ? 1 : 3, 9);
        // Rejects month and day values outside the calendar, including day 31 in 30-day months and
        // February days beyond the leap-year limits.
        if (mm < 1 || mm > 12 || dd < 1 || dd > 31 || (dd == 31 && (mm == 4 || mm == 6 || mm == 9 || mm == 11)) ||
                (mm == 2 && dd > 29) || (mm == 2 && yr % 100 == 0 && yr % 400 != 0 && dd > 28) ||
                (mm == 2 && yr % 4 != 0 && dd > 28)) {
            this.m_edi.error(11, (context == null) ? currentSegmentContext() : context, date);
            return new String[]{date, null};
        }
        if (this.m_edi.useISODateTime() && this.m_edi.toXML())
            return new String[]{l, null};
        return new String[]{s, l};
    }

    /**
     * Trims whitespace and removes ':' and '.' before parsing. Accepted lengths are 4 (hhmm), 6
     * (hhmmss), 7 (one tenths digit, scaled by 10) and 8 (hundredths). Example: "12:30:45.5"
     * becomes "1230455", giving hh=12, mm=30, ss=45, ff=50. len must be between 1 and 8 because it
     * cuts the packed digits. The return shape matches deduceDate.
     */
    public String[] deduceTime(String time, int len, boolean force, EDIContext context) throws ConverterException {
        StrBuilder copy;
        if (time == null) {
            copy = new StrBuilder();
        } else {
            copy = new StrBuilder(time);
        }
        while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(0)) > -1)
            copy.deleteCharAt(0);
        while (copy.length() > 0 && " \t\r\n".indexOf(copy.charAt(copy.length() - 1)) > -1)
            copy.setLength(copy.length() - 1);
        int pos;
        for (pos = copy.length() - 1; pos >= 0; pos--) {
            if (copy.charAt(pos) == ':' || copy.charAt(pos) == '.')
                copy.deleteCharAt(pos);
        }
        if (!isOnlyDigits(copy))
            if (!this.m_edi.hasAutoFill() && this.m_edi.getChecksStrict()) {
                this.m_edi.error(16, (context == null) ? currentSegmentContext() : context, time);
            } else {
                this.m_edi.warning(16, (context == null) ? currentSegmentContext() : context, time);
            }
        int hh = 0, mm = 0, ss = 0, ff = 0;
        switch (copy.length()) {
            case 0:
                if (force) {
                    hh = hour();
                    mm = minute();
                    ss = second();
                    ff = fract();
                    // Milliseconds become hundredths, for example 987 becomes 98.
                    ff = (ff - ff % 10) / 10;
                    break;
                }
                return ProtoType.Nothing;
            case 4:
                hh = Numbers.toInteger(copy.toString());
                mm = hh % 100;
                hh = (hh - mm) / 100;
                break;
            case 6:
                hh = Numbers.toInteger(copy.toString());
                ss = hh % 100;
                hh = (hh - ss) / 100;
                mm = hh % 100;
                hh = (hh - mm) / 100;
                break;
            case 7:
                hh = Numbers.toInteger(copy.toString());
                ff = hh % 10;
                hh = (hh - ff) / 10;
                ff *= 10;
                ss = hh % 100;
                hh = (hh - ss) / 100;
                mm = hh % 100;
                hh = (hh - mm) / 100;
                break;
            case 8:
                hh = Numbers.toInteger(copy.toString());
                ff = hh % 100;
                hh = (hh - ff) / 100;
                ss = hh % 100;
                hh = (hh - ss) / 100;
                mm = hh % 100;
                hh = (hh - mm) / 100;
                break;
            default:
                this.m_edi.error(16, (context == null) ? currentSegmentContext() : context, time);
                return new String[]{time, null};
        }
        // The packed value 1hhmmssff keeps leading zeros. For 12:30 it is 112300000, so the ISO
        // form is "12:30:00.00" and len 4 gives "1230". Fractions are not range-checked, but they
        // stay within 0 to 99 by construction.
        String s = Integer.toString(100000000 + hh * 1000000 + mm * 10000 + ss * 100 + ff),
                l = s.substring(1, 3) + ':' + s.substring(3, 5) + ':' + s.substring(5, 7) + '.' +
                        s.substring(7, 9);
        s = s.substring(1, len + 1);
        if (hh < 0 || hh > 23 || mm < 0 || mm > 59 || ss < 0 || ss > 59) {
            this.m_edi.error(16, (context == null) ? currentSegmentContext() : context, time);
            return new String[]{time, null};
        }
        if (this.m_edi.useISODateTime() && this.m_edi.toXML())
            return new String[]{l, null};
        return new String[]{s, l};
    }

    /**
     * An empty builder counts as all digits.
     */
    private boolean isOnlyDigits(StrBuilder s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }

    /**
     * Compare-and-set loop. A tree is built only when none is cached, and it is installed only if
     * the slot is still empty. If replace reports failure, the loop reads the cache again and
     * returns the tree that won.
     */
    public Tree3 getStructure(String name) throws ConverterException {
        do {
            Tree3 tree = getTree3Cache().get(name);
            if (tree != null)
                return tree;
            tree = new Tree3(this, name);
            if (getTree3Cache().replace(name, null, tree))
                return tree;
        } while (true);
    }

    public boolean replaceStructure(String name, Tree3 oldTree3, Tree3 newTree3) {
        return getTree3Cache().replace(name, oldTree3, newTree3);
    }

    public EDI createEDI() {
        return new EDI();
    }

    protected Tokenizer createEDITokenizer(EDI edi) {
        return new StandardTokenizer(edi, this);
    }

    protected TokenTree createTokenTree(boolean needEmptyTokens, Segment sg) {
        return new StandardTokenTree(getEDI(), needEmptyTokens);
    }

    protected HandlerBase createHandler(EDI edi) throws IOException {
        return new StandardHandler(edi, this);
    }

    protected boolean getCopyMessageToErrorReport() {
        return false;
    }

    /**
     * Exact, case-sensitive match. A null name matches nothing.
     */
    protected boolean isOneOf(String name, String[] choices) {
        for (String choice : choices) {
            if (choice.equals(name))
                return true;
        }
        return false;
    }

    public void writeResponse(EDITestListener listener, XWriter xw) throws Exception {
    }

    /**
     * The element is always written, and it is empty when value is null. A positive maximum
     * truncates the value, for example maximum 3 turns "ABCDE" into "ABC". The name comment needs
     * short or long comments enabled, and the value comment needs value comments enabled.
     */
    public void writeResponseNode(XWriter xw, String name, String commentName, int maximum, String value,
            String commentValue) throws Exception {
        xw.startElement(name);
        if (commentName != null && (
                this.m_edi.getCommentShort() || this.m_edi.getCommentLong()))
            xw.comment(commentName);
        if (value != null && maximum > 0 && value.length() > maximum)
            value = value.substring(0, maximum);
        if (value != null)
            xw.characters(value);
        if (commentValue != null && this.m_edi.getCommentValue())
            xw.comment(commentValue);
        xw.endElement();
    }

    public void writeResponseNode(XWriter xw, String name, String value) throws Exception {
        writeResponseNode(xw, name, (String) null, 0, value, (String) null);
    }

    /**
     * Unlike writeResponseNode, no element is written when the source is null or has no value at
     * the address.
     */
    public void copyResponseNode(XWriter xw, Segment source, String name, int maximum, String commentName, int pos,
            int sub) throws Exception {
        String value = null;
        if (source != null)
            value = source.getTokenValue(new StandardAddress(pos, sub, 1));
        if (value != null) {
            if (maximum > 0 && value.length() > maximum)
                value = value.substring(0, maximum);
            xw.startElement(name);
            if (commentName != null && (
                    this.m_edi.getCommentShort() || this.m_edi.getCommentLong()))
                xw.comment(commentName);
            xw.characters(value);
            xw.endElement();
        }
    }

    /**
     * Only the first message in the flags' sequence is used, and its version and dictionary are
     * loaded into the flags' dialect, which callImpl then reads.
     */
    public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags) throws Exception {
        Flags.FlagsMessage fm = flags.getMessageSequence()[0];
        String message = fm.getMessage();
        VersionInfo versInfo = fm.getVersionInfo();
        flags.getDialect().setVersionInfo(versInfo);
        flags.getDialect().loadDictionary(message);
        callGeneratorsImpl(xw, qw, hw, ew, flags);
    }

    /**
     * Each non-null writer gets its output in a fixed order: schema, XQuery, XHTML, then sample. A
     * SAXException that wraps an IOException is unwrapped; any other is converted to an
     * IOException with the SAXException as its cause. The finally block flushes every non-null
     * writer even after a failure.
     */
    protected void callGeneratorsImpl(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags) throws Exception {
        try {
            if (xw != null)
                new Schema(flags).emitSchema(xw);
            if (qw != null)
                flags.getDialect().emitXQuery(qw, flags);
            if (hw != null)
                (new XHTML(flags)).emitXHTML(hw);
            if (ew != null)
                flags.getDialect().emitSample(ew, flags);
        } catch (SAXException saxe) {
            if (saxe.getException() instanceof IOException)
                throw (IOException) saxe.getException();
            IOException ioe = new IOException(saxe.getMessage());
            ioe.initCause(saxe);
            throw ioe;
        } finally {
            if (xw != null)
                xw.flush();
            if (qw != null)
                qw.flush();
            if (hw != null)
                hw.flush();
            if (ew != null)
                ew.flush();
        }
    }
}
