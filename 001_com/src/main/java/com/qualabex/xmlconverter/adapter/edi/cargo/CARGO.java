package com.qualabex.xmlconverter.adapter.edi.cargo;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.edi.Context;
import com.qualabex.xmlconverter.adapter.edi.DataTypeImpl;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Flags;
import com.qualabex.xmlconverter.adapter.edi.HandlerBase;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Sample;
import com.qualabex.xmlconverter.adapter.edi.StandardVersion;
import com.qualabex.xmlconverter.adapter.edi.TokenTree;
import com.qualabex.xmlconverter.adapter.edi.Tokenizer;
import com.qualabex.xmlconverter.adapter.edi.UnoBuffer;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Segment;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

/**
 * CARGO: the Cargo-IMP messages of air cargo.
 * <p>
 * A message starts with its identifier line, the three letters of the message and its version
 * ("FWB/16"), which also name it in the dictionary; the lines after it are its segments, up to
 * the next identifier line or the end of the input. Messages have no trailer: each one is closed
 * by a made-up end segment ("___"), the last step of every message structure. There are no
 * interchanges or groups.
 * <p>
 * The dictionary tables are "CMB-ver" (messages), "CSB-ver", "CCB-ver", "CEB-ver" and
 * "CGB-ver-FWB/16"; the version is forced or else the latest one of the repository. A segment
 * whose layout differs from message to message is in the segment table once per message,
 * named by its tag and the message identifier ("RTG_FWB"); its external name, in the EDI and
 * the XML, is the tag.
 *
 * @see CargoRuntype
 */
public class CARGO extends Dialect
{
    /** The made-up segment that ends a message. */
    static final String THE_END = "___";

    /** The message identifier line last read, not processed yet. */
    private String m_pending;
    /** The message named by the XML message element. */
    private String m_handlerMessage;
    /** Tag of the message being read. */
    private String m_msg;
    /** True while a message is open. */
    private boolean m_start;
    /** The message identifiers of the message table, and that table. */
    private Set<String> m_smis;
    private Cache m_smiSource;

    public CARGO (EDI edi, UnoWriter out, Parser parser) throws ConverterException
    {
        super(edi, out, parser);
        ConverterFactory.isAuthorized(7);
        init();
    }

    public CARGO () throws ConverterException
    {
        // Uses its own new EDI and no output or parser, because no exchange exists.
        super(new EDI(), null, null);
        init();
    }

    /**
     * The version is the forced one, else the latest one of the repository.
     */
    private void init ()
    {
        String version = m_edi.getForcedVersion();
        if (version == null)
        {
            String versions = getVersions();
            if (versions.length() > 0)
                version = versions.substring(versions.lastIndexOf(',') + 1);
        }
        getVersionInfo().setExternalVersion(version, m_edi.getForcedMessage());
    }

    public char getCode ()
    {
        return 'C';
    }

    public String getName ()
    {
        return "CARGO";
    }

    /**
     * @return the XML element name of a repetition of the repeat group with the ID
     */
    public static String toRepeat (String repeatId)
    {
        return "REPEAT_" + repeatId;
    }

    //============================================================================================
    //  Messages
    //============================================================================================

    /**
     * @return the name of the message whose identifier line was read last, or else the current
     *         message
     */
    public String getPendingName ()
    {
        return (m_pending != null) ? m_pending : getMessageType();
    }

    void setPendingName (String message)
    {
        m_pending = message;
    }

    /**
     * @return the name of an untagged line of the pending message: the second segment of its
     *         structure, the first being the identifier line; null if there is none
     */
    String getWildcardName () throws IOException
    {
        String smi = getPendingName();
        if (smi == null)
            return null;
        MessageDefinition md = getMessageDefinition(null, smi, false);
        if (md == null)
            return null;
        int step = 0;
        MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
        while (mdi.hasNext())
        {
            mdi.next();
            if (mdi.getStepType() == MessageDefinition.ATOMIC && ++step == 2)
                return mdi.getFirstName();
        }
        return null;
    }

    /**
     * Without version information, the current version stays.
     */
    public MessageDefinition getMessageDefinition (VersionInfo versInfo, String messageName, boolean deep)
        throws IOException
    {
        if (versInfo != null)
            setVersionInfo(versInfo);
        loadDictionary(messageName);
        return getMessageDefinition();
    }

    public boolean isValidMessageName (String name)
    {
        // The message identifier and the version, such as "FWB/16"
        return name != null && name.matches("[A-Z]{3}/[0-9]+");
    }

    /**
     * The message element is named by the message with '_' for '/': "FWB_16".
     */
    public String formatMessageTag (String messageName)
    {
        return (messageName == null) ? null : messageName.replace('/', '_');
    }

    public boolean isMessageElement (String localName, boolean isStartElement)
    {
        return localName != null && localName.matches("[A-Z]{3}_[0-9]+");
    }

    public String decomposeTag (String tag) throws IOException
    {
        if (isMessageElement(tag, true))
            return tag;
        return super.decomposeTag(tag);
    }

    public void setHandlerMessage (String message)
    {
        m_handlerMessage = message.replace('_', '/');
    }

    /**
     * @return true if a message of the dictionary has the identifier
     */
    boolean isMessageIdentifier (String smi) throws IOException
    {
        ensureDictionary();
        Cache messages = getRepositoryConnection().getMessageCache();
        if (messages == null)
            return false;
        if (messages != m_smiSource)
        {
            Set<String> smis = new HashSet<String>();
            for (Iterator<String> t = messages.getIterator(true); t.hasNext(); )
            {
                String key = t.next();
                if (key.length() > 3 && key.charAt(3) == '/')
                    smis.add(key.substring(0, 3));
            }
            m_smis = smis;
            m_smiSource = messages;
        }
        return m_smis.contains(smi);
    }

    /**
     * @return the identifier of the current message ("FWB"), or null
     */
    private String currentIdentifier ()
    {
        String message = getMessageType();
        if (message == null)
            message = m_handlerMessage;
        if (message == null || message.length() < 3)
            return null;
        return message.substring(0, 3);
    }

    public String getMessageStartName ()
    {
        String smi = currentIdentifier();
        return (smi == null) ? "" : smi;
    }

    public String getMessageEndName ()
    {
        return THE_END;
    }

    public Map<Context, Segment> getContextSegments ()
    {
        Map<Context, Segment> map = new HashMap<Context, Segment>();
        String smi = currentIdentifier();
        if (smi != null)
            map.put(Context.START_MESSAGE, new Segment(this, smi, "Message Identifier", true, 1));
        map.put(Context.END_MESSAGE, new Segment(this, THE_END, "Message End", true, 1));
        return map;
    }

    //============================================================================================
    //  Segments
    //============================================================================================

    /**
     * Loads the dictionary of the version if it is not loaded yet.
     */
    private void ensureDictionary () throws IOException
    {
        if (getRepositoryConnection().getSegmentCache() == null)
            loadDictionary(null);
    }

    /**
     * @return the name of the segment with the tag: the one of the message if the dictionary has
     *         it ("RTG_FWB"), else the one of all messages ("RTG"); null if there is none
     */
    String resolveSegment (String tag, String smi) throws IOException
    {
        ensureDictionary();
        if (smi != null && getSegmentDefinition(tag + '_' + smi) != null)
            return tag + '_' + smi;
        if (getSegmentDefinition(tag) != null)
            return tag;
        return null;
    }

    /**
     * The external name of a segment is its tag, without the message identifier.
     */
    public String getExternalSegname (String internalName)
    {
        int under = (internalName == null) ? -1 : internalName.indexOf('_');
        return (under > 0) ? internalName.substring(0, under) : internalName;
    }

    /**
     * Element tags are made from the external name of the segment.
     */
    public String createTag (String parentTag, int pos)
    {
        return super.createTag(getExternalSegname(parentTag), pos);
    }

    /**
     * @return true for the identifier line of a message
     */
    protected boolean isMessageStart (String segment)
    {
        String tag = getExternalSegname(segment);
        try
        {
            return tag != null && tag.length() == 3 && isMessageIdentifier(tag);
        }
        catch (IOException ioe)
        {
            return false;
        }
    }

    protected boolean isMessageEnd (String segment)
    {
        return THE_END.equals(segment);
    }

    protected boolean isGroupStart (String segment)
    {
        return false;
    }

    protected boolean isGroupEnd (String segment)
    {
        return false;
    }

    public boolean isFinale (String segment)
    {
        return false;
    }

    public boolean needsFinale ()
    {
        return false;
    }

    protected boolean isReset (String segment)
    {
        return THE_END.equals(segment);
    }

    protected boolean usesImplicitGroups ()
    {
        return false;
    }

    public String getIgnoredSegment ()
    {
        return THE_END;
    }

    public int getSegmentLevel (String segment)
    {
        return MESSAGE_LEVEL;
    }

    public int getSegmentType (String segment)
    {
        if (isMessageStart(segment))
            return HEADER_TYPE;
        if (THE_END.equals(segment))
            return PHANTOM_TYPE;
        return DATA_TYPE;
    }

    protected String extractMessageNameFromStartSegment (com.qualabex.xmlconverter.adapter.edi.Segment sg)
        throws ConverterException
    {
        if (!isMessageStart(sg.name()))
            return null;
        // Saved so extractMessageNameFromEndSegment can report which message the end closes.
        m_msg = tag(formatMessageTag(getMessageType()), 0, 0, 0, null);
        return m_msg;
    }

    protected String extractMessageNameFromEndSegment (com.qualabex.xmlconverter.adapter.edi.Segment sg)
    {
        if (!isMessageEnd(sg.name()))
            return null;
        // The name is handed back once and then cleared.
        String m = m_msg;
        m_msg = null;
        return m;
    }

    /**
     * The open message is closed by the made-up end segment before the next message starts.
     */
    public void checkMessageEnd (String segName, XWriter xw, UnoWriter output) throws Exception
    {
        if (!m_start || !isMessageStart(segName))
            return;
        // With no XML writer the end goes to the EDI output, and the artificial-end notice is sent
        // only on the XML path.
        if (xw == null)
            createSegment(THE_END, m_edi.getSegnum() - 1).writeEDI(output);
        else
        {
            notifyOfArtificialEnd();
            createSegment(THE_END, m_edi.getSegnum() - 1).writeXML(xw);
        }
    }

    protected void endStream (XWriter xw) throws Exception
    {
        // The last message is closed by the made-up end segment.
        if (m_start && xw != null)
        {
            notifyOfArtificialEnd();
            createSegment(THE_END, m_edi.getSegnum() - 1).writeXML(xw);
        }
        super.endStream(xw);
    }

    protected void deduceContext (com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException
    {
        m_context = Context.NONE;
        if (isMessageStart(sg.name()))
        {
            contextMessage(sg);
            m_context = Context.START_MESSAGE;
        }
        else if (THE_END.equals(sg.name()))
        {
            setMessageType(null);
            setMessageName(null);
            m_start = false;
            m_context = Context.END_MESSAGE;
        }
    }

    /**
     * Message identifier line: it names the message, whose structure is loaded.
     */
    void contextMessage (com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException
    {
        // The message is forced, or written on the line read, or named by the message element.
        String messageName = m_edi.getForcedMessage();
        if (messageName == null && sg.getBuffer() != null)
        {
            String line = sg.getBuffer().toString();
            int eol = line.indexOf('\r');
            messageName = Str.trimWhitespace((eol < 0) ? line : line.substring(0, eol));
        }
        if (messageName == null)
            messageName = m_handlerMessage;
        if (messageName == null)
            messageName = m_pending;
        m_pending = null;
        setMessageType(messageName);
        m_start = true;

        // Load dictionary for this message.
        loadDictionary(null);
        if (messageName != null)
        {
            String msgname = lookupMessage(messageName);
            if (msgname != null)
                setMessageName(msgname);
            else if (m_edi.getValidate())
            {
                // Unknown or unsupported message.
                if (m_edi.getChecksStrict())
                    m_edi.fatal(52, new EDIContext(sg), messageName, getVersionInfo().getExternalVersion());
                else
                    m_edi.error(52, new EDIContext(sg), messageName, getVersionInfo().getExternalVersion());
            }
            loadGroups("CGB", getVersionInfo().getInternalVersion(), messageName, normal);
        }

        // Called only after the message dictionary and groups have loaded for this line.
        setFirstVersionInfo();
    }

    //============================================================================================
    //  Dictionary
    //============================================================================================

    public String getVersions ()
    {
        // The versions are the numbers 1 to 99 that have a message table, in ascending order, so
        // the last one is the latest.
        StrBuilder list = new StrBuilder(1000);
        try
        {
            for (int version = 1; version < 100; version++)
            {
                if (Repository.hasVersionedTable(getMessageNamingTable() + '-' + version))
                {
                    if (list.length() > 0)
                        list.append(',');
                    list.append(version);
                }
            }
        }
        catch (IOException ioe)
        {
            // A repository read failure yields an empty list instead of an exception.
            return "";
        }
        return list.toString();
    }

    public String getMessages (String versions)
    {
        StrBuilder list = new StrBuilder(1000);
        // Each output line is "version=key=value", sorted by key within each version. Keys ending
        // in '*' are skipped. A version whose table cannot be read adds nothing.
        for (String rel : Str.splitTrim(versions, ','))
        {
            if (rel.length() == 0)
                continue;
            TreeMap<String, String> tm = new TreeMap<String, String>();
            try
            {
                Bag b = Repository.getVersionedTable(getMessageNamingTable() + '-' + rel);
                if (b != null)
                {
                    for (Iterator<String> t = b.iterator(); t.hasNext(); )
                    {
                        String k = t.next();
                        if (k.charAt(k.length() - 1) == '*')
                            continue;   // Skip entries marked with '*'.
                        String v = b.get(k);
                        k = (rel + '=') + k;
                        tm.put(k, k + '=' + v);
                    }
                }
            }
            catch (IOException ioe)
            {
            }
            for (String line : tm.values())
            {
                if (list.length() > 0)
                    list.append('\n');
                list.append(line);
            }
        }
        return list.toString();
    }

    public void loadDictionary (String messageName) throws IOException
    {
        VersionInfo vi = getVersionInfo();
        // The repository connection is dropped only when the version key actually changed.
        if (getRepositoryKey().setVersionInfo(vi))
            clearRepositoryConnection();
        loadSegments();
        loadComposites();
        loadElements();
        loadMessages();
        if (messageName != null)
            loadGroups("CGB", vi.getInternalVersion(), messageName, normal);
    }

    public Cache createSegmentCache (RepositoryKey versionKey) throws IOException
    {
        Cache csb = createSimpleCache(versionKey, "CSB");
        // The segment that ends every message has no entry of its own in the table.
        csb.stuffSegment(THE_END, "Message End");
        return csb;
    }

    public Cache createCompositeCache (RepositoryKey versionKey) throws IOException
    {
        return createSimpleCache(versionKey, "CCB");
    }

    public Cache createElementCache (RepositoryKey versionKey) throws IOException
    {
        return createSimpleCache(versionKey, "CEB");
    }

    public Cache createMessageCache (RepositoryKey versionKey) throws IOException
    {
        return createSimpleCache(versionKey, "CMB");
    }

    public VersionInfo createVersionInfo ()
    {
        return new StandardVersion();
    }

    public CargoHelper getDialectHelper ()
    {
        return CargoHelper.getInstance();
    }

    public DataTypeImpl[] getDataTypes ()
    {
        return CargoDataType.values();
    }

    //============================================================================================
    //  Runtime objects
    //============================================================================================

    /**
     * Sniff stream and return instantiated dialect based on first sniffable segment: a message
     * identifier line ("FWB/16").
     *
     * @param input Input stream.
     * @param parser Parser.
     * @return Dialect (or null for dunno).
     * @throws IOException Processing error.
     */
    public static Dialect sniff (UnoBuffer input, Parser parser) throws IOException
    {
        int inLoc = 0;
        // Skip any leading nulls or whitespace.
        for (; " \t\r\n\0".indexOf((char) input.peekChar(inLoc)) >= 0; inLoc++);

        // A message identifier line: three capital letters, '/', the version and a line end.
        for (int i = 0; i < 3; i++)
        {
            int c = input.peekChar(inLoc + i);
            if (c < 'A' || c > 'Z')
                return null;
        }
        if (input.peekChar(inLoc + 3) != '/')
            return null;
        int end = inLoc + 4;
        while (input.peekChar(end) >= '0' && input.peekChar(end) <= '9')
            end++;
        int c = input.peekChar(end);
        if (end == inLoc + 4 || (c != '\r' && c != '\n' && c != -1))
            return null;
        EDI edi = parser.getEDI();
        parser.setSegmenter(new CargoSegmenter(edi, input));
        return new CARGO(edi, null, parser);
    }

    /**
     * Cargo-IMP has no separators to set: the lines are cut by the segmenter.
     */
    public void forceDialect (UnoBuffer input)
    {
        getParser().setSegmenter(new CargoSegmenter(getEDI(), input));
    }

    protected Tokenizer createEDITokenizer (EDI edi)
    {
        return new CargoTokenizer(edi, this);
    }

    protected TokenTree createTokenTree (boolean needEmptyTokens, com.qualabex.xmlconverter.adapter.edi.Segment sg)
    {
        return new CargoTokenTree(getEDI(), needEmptyTokens);
    }

    protected HandlerBase createHandler (EDI edi) throws IOException
    {
        return new CargoHandler(edi, this);
    }

    /**
     * A segment made from XML is named by its tag, as a segment of the current message if the
     * dictionary has one.
     */
    public com.qualabex.xmlconverter.adapter.edi.Segment createSegment (String name, int segmentNumber)
        throws ConverterException
    {
        try
        {
            String internal = resolveSegment(name, currentIdentifier());
            return new CargoSegment(this, (internal == null) ? name : internal, segmentNumber);
        }
        catch (ConverterException ce)
        {
            throw ce;
        }
        catch (IOException ioe)
        {
            throw new ConverterException(ioe);
        }
    }

    public com.qualabex.xmlconverter.adapter.edi.Segment createSegment (String name, StrBuilder source,
            int segmentNumber, int lineNumber) throws ConverterException
    {
        return new CargoSegment(this, name, source, segmentNumber, lineNumber);
    }

    //============================================================================================
    //  Samples
    //============================================================================================

    public String[] randomValue (Runtype rt)
    {
        // The first character of the runtype's type code selects the data type. An unknown code
        // is treated as an internal error.
        switch (rt.type().charAt(0))
        {
        case 'a':
            return new String[] { CargoDataType.A.getImplementation().sample(rt), null };
        case 'm':
            return new String[] { CargoDataType.AN.getImplementation().sample(rt), null };
        case 'n':
            return new String[] { CargoDataType.NM.getImplementation().sample(rt), null };
        case 'r':
            return new String[] { CargoDataType.D.getImplementation().sample(rt), null };
        case 's':
            return new String[] { CargoDataType.TX.getImplementation().sample(rt), null };
        case '\'':
            return new String[] { rt.desc(), null };
        default:
            throw new InternalConverterError(
                "Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
        }
    }

    /**
     * Writes a sample of the first message: its segments from the message structure, the
     * mandatory ones and, unless the sample is to have none, the optional ones; in each, the
     * mandatory data elements and, if asked, the optional ones. A repeat group is written once
     * and a choice with its first alternative.
     */
    public void emitSample (XWriter xw, Flags flags) throws Exception
    {
        Sample sample = new Sample(xw, this, flags);
        sample.emitOpen(getName());
        if (flags.wrapInterchanges())
            sample.emitOpen("INTERCHANGE");
        String message = flags.getMessageSequence()[0].getMessage();
        sample.emitOpen(formatMessageTag(message));
        MessageDefinition md = getMessageDefinition();
        if (md == null)
            throw new ConverterException(Translate.format("edi.flags.badmsg",
                message, getExternalVersion(), getName()));
        boolean optional = !flags.isNoneMode();
        int left = 0;           // depth inside a loop that is left out
        Stack<Boolean> elements = new Stack<Boolean>();
        MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
        while (mdi.hasNext() && !mdi.next().isEOM())
        {
            byte type = mdi.getStepType();
            if (left > 0)
            {
                if (type == MessageDefinition.LOOP_START)
                    ++left;
                else if (type == MessageDefinition.LOOP_END)
                    --left;
                continue;
            }
            switch (type)
            {
            case MessageDefinition.LOOP_START:
                if (mdi.isNotUsed() || !(mdi.getRequired() || optional))
                {
                    left = 1;
                    break;
                }
                // Subordinate and interleaved loops have no element of their own.
                boolean inline = mdi.isSubordinateLoop() || mdi.isInterleaveLoop();
                if (!inline)
                {
                    String loopId = m_edi.getNamedLoops() ? mdi.getShortLoopName(false, useTriggerAsDefault()) : null;
                    if (loopId == null)
                        loopId = Integer.toString(mdi.getStepGroupId());
                    startMiscElement(xw, (mdi.isUniqueLoop() ? "UNIQUE_" : "GROUP_") + loopId);
                }
                elements.push(!inline);
                break;
            case MessageDefinition.LOOP_END:
                if (elements.pop())
                    xw.endElement();
                break;
            case MessageDefinition.ATOMIC:
                if (mdi.isNotUsed() || mdi.isStar() || mdi.isNot() || !(mdi.getRequired() || optional))
                    break;
                emitSampleSegment(xw, flags, mdi.getFirstName());
                break;
            default:
                break;
            }
        }
        sample.emitClose();
        if (flags.wrapInterchanges())
            sample.emitClose();
        sample.emitClose();
    }

    private void emitSampleSegment (XWriter xw, Flags flags, String name) throws Exception
    {
        String external = getExternalSegname(name);
        String renamed = m_edi.doRename(external);
        if (renamed != null)
        {
            xw.startElement(renamed);
            xw.attribute("tag", tag(external, null));
        }
        else
            xw.startElement(tag(external, null));
        emitSampleSeq(xw, flags, external, CargoNode.build(getStructure(name)), false);
        xw.endElement();
    }

    /**
     * Writes the data elements, composites and repeat groups of a sequence: the mandatory ones,
     * the optional ones if asked or if forced.
     */
    private void emitSampleSeq (XWriter xw, Flags flags, String segment, List<CargoNode> seq, boolean force)
        throws Exception
    {
        boolean optional = force || flags.getEmitOptionalElements();
        for (CargoNode node : seq)
        {
            if (node.m_rt.isNotUsed() || !(optional || node.m_rt.isEffectivelyMandatory()))
                continue;
            switch (node.m_kind)
            {
            case Runtype.ATOM:
            {
                String value = sampleValue(node.m_rt);
                xw.startElement(tag(node.m_rt.composeTag(segment), longName(node.m_rt)));
                if (flags.getValueAttribute())
                    xw.attribute("value", value);
                else
                    xw.characters(value);
                xw.endElement();
                break;
            }
            case Runtype.COMPLEX:
                xw.startElement(tag(node.m_rt.composeTag(segment), longName(node.m_rt)));
                emitSampleSeq(xw, flags, segment, node.m_children, false);
                xw.endElement();
                break;
            case Runtype.REPEAT_START:
                // One repetition
                xw.startElement(toRepeat(node.m_rt.getRepeatID()));
                emitSampleSeq(xw, flags, segment, node.m_children, false);
                xw.endElement();
                break;
            case Runtype.CHOICE_START:
                // The first alternative, written even if it is optional
                if (node.m_children.size() > 0)
                    emitSampleSeq(xw, flags, segment, node.m_children.subList(0, 1), true);
                break;
            default:
                // Literals and the other markers are not part of the XML.
                break;
            }
        }
    }

    /**
     * @return the description that long element names add, or null
     */
    private String longName (Runtype rt)
    {
        return (m_edi.getElementLong() && rt.desc().length() > 0) ? rt.desc() : null;
    }

    /**
     * A code of the element's subset or code list, or else a value of its data type.
     */
    private String sampleValue (Runtype rt) throws IOException
    {
        String code = rt.getSampleCodelistSubsetItem(false);
        if (code != null)
            return code;
        if (rt.table() != null)
        {
            Bag table = getDialectHelper().getTable(rt.table(), getRepositoryConnection());
            if (table != Bag.NO_TABLE_MARKER && !table.isEmpty())
            {
                String[] codes = table.getSortedKeys();
                return codes[Numbers.random(0, codes.length - 1)];
            }
        }
        return randomValue(rt)[0];
    }
}
