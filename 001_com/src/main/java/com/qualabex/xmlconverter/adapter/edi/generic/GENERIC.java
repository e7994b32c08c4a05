/*
 * Implements a configurable EDI-like dialect. Its interchange, group and message boundaries come
 * from the adapter parameters is, ie, gs, ge, ms and me, and each of these may be a
 * comma-separated list of segment names. The constructor calls init, which may first layer on a
 * pseudo-dialect's configuration from the ZDX table. init then reads those parameters, loads the
 * repository dictionary and, when no message start is given, takes one from the message
 * definition. The boundary fields then drive the boundary predicates, deduceContext and the level
 * and type arrays. When a message start exists without a message end, a phantom segment named
 * THE_END closes each message: it is registered in the segment cache and written artificially at
 * stream end or before the next message start.
 */
package com.qualabex.xmlconverter.adapter.edi.generic;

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
import com.qualabex.xmlconverter.adapter.edi.TokenTree;
import com.qualabex.xmlconverter.adapter.edi.Tokenizer;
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
import com.qualabex.xmlconverter.platform.XWriter2Text;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Bag;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * GENERIC: a general EDI-like dialect
 **/
public class GENERIC extends Dialect
{
	/**
	 * Filled by init from the boundary parameters, with comma lists flattened into single names;
	 * getSegmentLevel and getSegmentType test names against these arrays.
	 */
	private String[] m_interchange_segments = new String[0];
	private String[] m_group_segments = new String[0];
	private String[] m_header_segments = new String[0];
	private String[] m_trailer_segments = new String[0];
	/**
	 * Message whose dictionary is loaded: the forced message, or the one the message cache reports
	 * when none is forced; setHandlerMessage can replace it.
	 */
	private String m_message = null;
	/**
	 * Null for plain GENERIC; otherwise the pseudo-dialect name, which selects extra
	 * configuration, the ZMB-<name> message table and the name getName returns.
	 */
	private String m_pseudo = null;
	/**
	 * Trimmed parameter values, each possibly a comma list; null means that boundary is not
	 * configured. m_ms may also be filled in from the message definition.
	 */
	private String m_is, m_ie, m_gs, m_ge, m_ms, m_me;

	public GENERIC(EDI e, UnoWriter uo, Parser p) throws ConverterException
	{
		super(e, uo, p);
		String pseudo = e.getAdapterParam("dialect");
		// The license lookup uses the dialect parameter, falling back to GENERIC when it is
		// absent, and isAuthorized is called before init loads any configuration.
		int license = AdapterMap.getDialectLicenseID(pseudo == null ? "GENERIC" : pseudo);
		ConverterFactory.isAuthorized(license);
		init(pseudo);
	}

	public GENERIC() throws ConverterException
	{
		// Uses a fresh EDI with no writer or parser and skips init, so the boundary fields stay
		// null and the arrays stay empty until setPseudoDialect is called.
		super(new EDI(), null, null);
	}

	/**
	 * Reinitialize this dialect after <i>pseudo</i> changed.
	 **/
	public void setPseudoDialect(String pseudo) throws ConverterException
	{
		init(pseudo);
	}

	private void init(String pseudo) throws ConverterException
	{
		// The literal GENERIC is normalized to null, so getName, getVersions and isMessageElement
		// treat it the same as having no pseudo-dialect.
		m_pseudo = "GENERIC".equals(pseudo) ? null : pseudo;
		//
		m_edi.getCharset().setRepetoir("W");
		String url = getPseudoDialect(m_pseudo);
		if (url != null)
		{
			// Only the part of the table value after the first '|' is used as the URL; with no
			// '|', indexOf gives -1 and the whole value is used. The parameters are then refreshed
			// so the reads below see the prepended configuration.
			m_edi.prependConfigUrl(url.substring(url.indexOf('|') + 1));
			try { m_edi.updateParams(); }
			catch (IOException ioe) { throw new ConverterException(ioe); }
		}
		// scan segment name parameters
		m_is = getCleansedParameter("is");
		m_ie = getCleansedParameter("ie");
		m_gs = getCleansedParameter("gs");
		m_ge = getCleansedParameter("ge");
		m_ms = getCleansedParameter("ms");
		m_me = getCleansedParameter("me");
		//
		m_message = m_edi.getForcedMessage();
		// make z a variable-delimited dialect
		if (m_edi.hasSEFFlag("ND") == false)
		{
			// Unless the ND flag is set, comma becomes the element delimiter and backslash the
			// release character.
			getSymbol().setElement(',', 1);
			getSymbol().setRelease('\\', 1);
		}
		// cache some internals from parameters
		VersionInfo vi = createVersionInfo();
		// A pseudo-dialect takes precedence over a forced version as the external version name;
		// with neither, the version info keeps its defaults.
		if (getPseudoDialect(m_pseudo) != null)
			vi.setExternalVersion(m_pseudo, m_message);
		else
		if (m_edi.getForcedVersion() != null)
			vi.setExternalVersion(m_edi.getForcedVersion(), m_message);
		setVersionInfo(vi);
		//
		try 
		{
			// With a null message, loadDictionary counts every segment of the dialect, so
			// hasMultipleSegments below reflects the whole dictionary.
			loadDictionary(m_message);
			if (Is.isEmpty(m_message) && hasMultipleSegments())
			{
				// With no message named and more than one segment known, the message cache is
				// asked via getOnly; a non-null answer becomes the message, and the dictionary is
				// reloaded for it.
				m_message = this.getRepositoryConnection().getMessageCache().getOnly();
				if (m_message != null) loadDictionary(m_message);
			}
		}
		catch (ConverterException ce) 
		{ 
			throw ce;
		}
		catch (IOException ioe) 
		{ 
			throw new ConverterException(ioe); 
		}
		// Applies only when a message is known, no ms was given and there are several segments;
		// the first atomic entry of the definition supplies ms, and the loop stops as soon as m_ms
		// is set.
		if (Is.isEmpty(m_message) == false && Is.isEmpty(m_ms) && hasMultipleSegments())
		{
			// scan for a "head" to the message
			MessageDefinition md = getMessageDefinition();
			MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
			while (mdi.hasNext() && m_ms == null)
			{
				mdi.next();
				if (mdi.isAtomic()) m_ms = mdi.getFirstName();
			}
		}
		//
		m_interchange_segments = makeArray(m_is, m_ie);
		m_group_segments = makeArray(m_gs, m_ge);
		// Example: is = "A", gs = null and ms = "M,N" give the header array [A, M, N].
		m_header_segments = makeArray(m_is, m_gs, m_ms);
		m_trailer_segments = makeArray(m_ie, m_ge, m_me, useTheEnd()?THE_END:null);
	}

	public Map<Context, Segment> getContextSegments()
	{
		// Only configured boundaries get an entry; each maps its context to the settings built for
		// its segment names, comma list included.
		Map<Context, Segment> map = new HashMap<Context, Segment>();
		insert(map, m_is, Context.START_INTERCHANGE);
		insert(map, m_gs, Context.START_GROUP);
		insert(map, m_ms, Context.START_MESSAGE);
		insert(map, m_me, Context.END_MESSAGE);
		insert(map, m_ge, Context.END_GROUP);
		insert(map, m_ie, Context.END_INTERCHANGE);
		return map;
	}

	private void insert(Map<Context, Segment> map, String segment, Context context)
	{
		if (segment != null) 
			map.put(context, this.getSpecifiedContextSettings(context, segment, true, 1));
	}

	/**
	 * Implements: isValidMessageName()
	 **/
	public boolean isValidMessageName(String name)
	{
		// One uppercase letter followed by up to nine uppercase letters or digits: ORDERS passes,
		// while 1ABC, an 11-character name and null fail.
		return name != null && name.matches("[A-Z][A-Z0-9]{0,9}");
	}

    /**
     * Sets the current message type to the handler message when none is set yet.
     */
    public void ensureCurrentMessageLoaded()
    {
        if (getMessageType() == null && m_message != null) setMessageType(m_message);
    }

	private String getCleansedParameter(String param)
	{
		String s = m_edi.getAdapterParam(param);
		// A missing parameter stays null, which the class reads as an unconfigured boundary; a
		// present one is trimmed of surrounding whitespace.
		if (s == null) return s;
		return s.trim(); 
	}

	private static String[] makeArray(String...args)
	{
		// Counts the names each argument contributes (its commas plus one) and the nulls. Example:
		// ("A,B", null, "C") gives size 3 and nulls 1, so a new array [A, B, C] is built.
		int size = 0, nulls = 0;
		for (String arg : args) 
			if (arg != null) size += 1 + countChars(arg, ','); else ++nulls;
		//
		if (size == args.length && nulls == 0) return args;
		String[] array = new String[size];
		size = 0;
		for (String arg : args) 
		{
			if (arg != null)
			{
				String[] a = Str.split(arg, ',');
				for (int i = 0; i < a.length; ++i)
					array[size++] = a[i];
			}
		}
		return array;
	}

	private static int countChars(String s, char c)
	{
		int count = 0;
		for (int i = 0; i < s.length(); ++i) if (s.charAt(i) == c) ++count;
		//
		return count;
	}

	@Override
	public char getCode()
	{
		return 'Z';
	}

	@Override
	public String getName()
	{
		return m_pseudo == null ? "GENERIC" : m_pseudo;
	}

	/**
	 * Name of the phantom segment that marks a message end when ms is configured but me is not.
	 */
	static String THE_END = "___";

	/**
	 * Each entry holds a one-letter mode code and its label, separated by a tab.
	 */
	private static String[] m_segmentParseModes = 
	{
		"D\tDelimited",
		"F\tFixed-width",
		"R\tRegular expression" };

	public String[] getSegmentParseModes()
	{
		return m_segmentParseModes;
	}

	/**
	 * Message name captured at a start segment and handed back once, at the next boundary segment.
	 */
	private String m_msg = null;

	protected String extractMessageNameFromStartSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws ConverterException
	{
		// On a message start segment, records the current message type so the matching end can
		// report the same name.
		if (m_ms != null && Str.lookup(m_ms, sg.name(), ',') > -1)
		{
			m_msg = getMessageType();
			return m_msg;
		}
		return null;
	}

	protected String extractMessageNameFromEndSegment(com.qualabex.xmlconverter.adapter.edi.Segment sg)
	{
		// Any boundary segment ends the message: me, THE_END in its mode, and group or interchange
		// starts or ends. A message left open is therefore closed by the next enclosing boundary.
		boolean end 
			= m_me != null && Str.lookup(m_me, sg.name(), ',') > -1 ||	
				useTheEnd() && sg.name().equals(THE_END) ||
				m_ge != null && Str.lookup(m_ge, sg.name(), ',') > -1 ||
				m_ie != null && Str.lookup(m_ie, sg.name(), ',') > -1 ||
				m_is != null && Str.lookup(m_is, sg.name(), ',') > -1 ||
				m_gs != null && Str.lookup(m_gs, sg.name(), ',') > -1; 
		if (end == false) return null;
		// The captured name is cleared, so a second boundary in a row returns null rather than
		// repeating it.
		String m = m_msg; m_msg = null;
		return m;
	}

	/**
	 * THE_END mode: a message start is known but no message end.
	 */
	boolean useTheEnd() { return m_ms != null && m_me == null; }

	@Override
	protected boolean isGroupStart(String name)
	{
		return m_gs != null && Str.lookup(m_gs, name, ',') > -1;
	}

	@Override
	protected boolean isGroupEnd(String name)
	{
		return m_ge != null && Str.lookup(m_ge, name, ',') > -1;
	}

	@Override
	protected boolean isMessageEnd(String segment)
	{
		// ___, me
		if (m_me != null)
		{
			// When me is configured, THE_END is never checked; otherwise THE_END counts only in
			// THE_END mode.
			if (Str.lookup(m_me, segment, ',') > -1) return true;
		}
		else if (useTheEnd() && THE_END.equals(segment)) 
			return true;
		// ge
		if (m_ge != null && Str.lookup(m_ge, segment, ',') > -1)
			return true;
		// ie
		if (m_ie != null && Str.lookup(m_ie, segment, ',') > -1)
			return true;
		//
		return false;
	}

	@Override
	protected boolean isMessageStart(String segment)
	{
		return m_ms != null && Str.in(m_ms, segment, ',');
	}

	@Override
	public boolean isFinale(String segment)
	{
		return m_ie != null && Str.in(m_ie, segment, ',');
	}

	@Override
	protected boolean isReset(String segment)
	{
		// An interchange end always resets, and THE_END resets in its mode. A message end resets
		// only when neither interchange nor group ends are configured, which makes it the
		// outermost boundary.
		if (isFinale(segment)) return true;
		if (useTheEnd() && THE_END.equals(segment)) return true;
		if (m_ie == null && m_ge == null && m_me != null && Str.in(m_me, segment, ',')) 
			return true;
		//
		return false;
	}

	@Override
	public String getIgnoredSegment()
	{
		return useTheEnd()? THE_END: null;
	}
	
	@Override
	public boolean isMessageElement(String localName, boolean isStartElement) throws IOException
	{
		// The configured message name matches directly. Otherwise a pseudo-dialect's ZMB table is
		// searched by key, and plain GENERIC matches nothing else.
		if (localName.equals(m_message)) return true;
		if (m_pseudo == null) return false;
		Bag bag = Repository.getVersionedTable("ZMB-"+m_pseudo);
		return bag != null && bag.containsKey(localName);
	}

	protected boolean usesImplicitGroups() { return false; }

	public void endStream(XWriter xw) throws Exception
	{
		// no message end segment configured: close the open message with THE_END
		if (m_start && useTheEnd() && xw != null)
		{
			// The phantom segment is numbered one below the current segment number and announced
			// as artificial before it is written, ahead of the superclass's end handling.
			notifyOfArtificialEnd();
			createSegment(THE_END, m_edi.getSegnum()-1).writeXML(xw);
		}
		super.endStream(xw);
	}

	// 
	private boolean m_inter = false;
	private boolean m_group = false;
	private boolean m_start = false;
	/**
	 * Set by calling resetHeaders, which runs after the superclass constructor so m_edi is
	 * available; true when the setup-segment emit option is 'b' or 'f'.
	 */
	private boolean m_headers = resetHeaders();

	protected void deduceContext(com.qualabex.xmlconverter.adapter.edi.Segment sg) throws IOException
	{
		boolean a = m_inter || m_group;
		a = true;
		//
		if (m_is != null && Str.lookup(m_is, sg.name(), ',') > -1)
		{
			// First of a fixed-order chain (is, ie, gs, ge, ms, THE_END, me), so a name listed
			// under several parameters is classified by the first match.
			m_context = Context.START_INTERCHANGE; 
			m_inter = true;
		}
		else if (m_ie != null && Str.lookup(m_ie, sg.name(), ',') > -1)
		{
			m_context = Context.END_INTERCHANGE; 
			m_inter = false;
			// Leaving an interchange re-arms m_headers from the emit option, so the next
			// interchange starts with the same header setting.
			resetHeaders();
		}
		else if (m_gs != null && Str.lookup(m_gs, sg.name(), ',') > -1)
		{
			m_context = Context.START_GROUP;
			setGroup(sg);
			m_group = true;
		}
		else if (m_ge != null && Str.lookup(m_ge, sg.name(), ',') > -1)
		{
			unsetGroup(sg);
			m_context = Context.END_GROUP; 
			m_group = false;
		}
		else if (m_ms != null && Str.lookup(m_ms, sg.name(), ',') > -1)
		{
			// A message start sets the type to the configured handler message and refreshes the
			// first version info before marking the message open.
			setMessageType(m_message);
			setFirstVersionInfo();
			m_context = Context.START_MESSAGE; m_start = true;
		}
		else if (useTheEnd() && sg.name().equals(THE_END))
		{
			m_context = Context.END_MESSAGE; 
			// Both end branches clear the message type and mark the message closed; only one of
			// them can apply, since THE_END mode requires me to be null.
			setMessageType(null);
			m_start = false;
		}
		else if (!useTheEnd() && m_me != null && Str.lookup(m_me, sg.name(), ',') > -1)
		{
			m_context = Context.END_MESSAGE; 
			setMessageType(null);
			m_start = false;
		}
		else 
		{
			// Any other segment is plain data with no boundary context.
			m_context = Context.NONE;
		}
	}

	boolean resetHeaders() 
	{
		m_headers = m_edi.getEmitSetupSegment() == 'b' || m_edi.getEmitSetupSegment() == 'f';
		return m_headers;
	}

	boolean testHeaders()
	{
		return m_headers;
	}

	boolean testAndClearHeaders()
	{
		// Returns the flag and clears it, so only the first caller after a reset sees true.
		boolean value = m_headers;
		m_headers = false;
		return value;
	}
		
	public int getSegmentLevel(String name)
	{
		// Interchange names win over group names; any other name, including an unknown one, is at
		// message level.
		if (isOneOf(name, m_interchange_segments)) return INTERCHANGE_LEVEL;
		if (isOneOf(name, m_group_segments)) return GROUP_LEVEL;
		return MESSAGE_LEVEL;
	}

	public int getSegmentType(String name)
	{
		// Header names are checked before trailers, so a name listed in both counts as a header.
		if (isOneOf(name, m_header_segments)) return HEADER_TYPE;
		if (isOneOf(name, m_trailer_segments)) return TRAILER_TYPE;
		if (useTheEnd() && THE_END.equals(name)) return PHANTOM_TYPE;
		// a normal payload segment
		return DATA_TYPE;
	}

	public void checkMessageEnd(String segName, XWriter xw, UnoWriter output) throws Exception
	{
		// Acts only while a message is open, and then only in THE_END mode.
		if (!m_start) return;
		if (useTheEnd())
		{
			// close the message at THE_END or at the next message start
			if (segName.startsWith(THE_END) || (m_ms != null && Str.lookup(m_ms, segName, ',') > -1))
			{
				// Without an XML writer the phantom segment is written in EDI form to output; with
				// one, the artificial end is announced and the segment is written as XML. Example:
				// ms = M with me unset, and an open message followed by another M, gets a THE_END
				// before the second M.
				if (xw == null) 
				{
					createSegment(THE_END, m_edi.getSegnum()-1).writeEDI(output);
				}
				else
				{
					notifyOfArtificialEnd();
					createSegment(THE_END, m_edi.getSegnum()-1).writeXML(xw);
				}
			}
		}
	}

	public void setHandlerMessage(String message) 
	{ 
		m_message = message; 
	}

	/**
	 * Returns the pseudo-dialect, or "FLATFILE,TEMPLATE" when there is none.
	 **/
	public String getVersions()
	{
		return m_pseudo == null ? "FLATFILE,TEMPLATE" : m_pseudo;
	}

	/**
	 * Returns the messages contained within the given pseudo-dialects, newline-delimited.
	 **/
	@SuppressWarnings("unchecked")
	public String getMessages(String versions)
	{
		String ov;
		// Each comma-separated version is looked up as table ZMB-<version>, and its entries are
		// copied into a TreeMap so they come out sorted by key, as lines like X=KEY=VALUE.
		String[] av = Str.split(versions, ',');
		StrBuilder sb = new StrBuilder();
		for (int i = 0; i < av.length; ++i)
		{
			ov = av[i];
			Map<String,Object> tree = null;
			// messages
			try
			{ 
				// A version whose table is missing or fails with an IOException is skipped
				// silently.
				Bag bag = Repository.getVersionedTable("ZMB-"+ov);
				if (bag != null) tree = new TreeMap<String,Object>(bag); 
			}
			catch (IOException e) { }
			// append
			if (tree != null) for (Map.Entry<String,Object> me : tree.entrySet()) 
				sb.append('\n').append(ov).append('=').append(me.getKey()).append('=').append((String)me.getValue());
		}
		// return
		if (sb.length() == 0) return "";
		// Every line was prefixed with a newline, so the first character is dropped; no entries at
		// all yields an empty string.
		return sb.substring(1);
	}

	private int m_patternless = 0, m_totalsegments = 0;
	Set<String> m_referencedSegments = null;

	public void loadDictionary(String message) throws IOException
	{
		// Counts the segments without a pattern: over all segments of the dialect when no message
		// is given, otherwise over just the segments referenced by the message.
		VersionInfo versInfo = getVersionInfo();
		// When setting the version info on the repository key returns true, the cached connection
		// is dropped so the loads below read the new version.
		if (getRepositoryKey().setVersionInfo(versInfo)) clearRepositoryConnection();
		loadSegments();
		loadComposites();
		loadElements();
		loadMessages();
		// grab message's groups
		if (message != null) loadGroups("ZGB", versInfo.getIntBodyVersion(), message, normal);
		// 
		m_referencedSegments = message == null ? null : new HashSet<String>();
		MessageDefinition md = getMessageDefinition();
		// Without a message definition the message is treated as absent, and the count then covers
		// all segments.
		if (md == null) message = null;
		//
		if (message != null) 
		{
			MessageDefinition.MessageDefinitionIterator mdi = md.iterator();
			while (mdi.hasNext())
			{
				mdi.next();
				if (mdi.isAtomic())
				{
					// Each atomic entry may carry several names separated by '|', and all of them
					// are recorded.
					for (String seg : Str.split(mdi.getAllNames(true), '|'))
						m_referencedSegments.add(seg);
				}
			}
		}
		// For this pseudo-dialect, COR is added whenever the message references any segment.
		if ("AHM780".equals(m_pseudo) && m_referencedSegments != null && m_referencedSegments.size() > 0) 
			m_referencedSegments.add("COR"); // special for AHM780
		//
		m_patternless = 0; m_totalsegments = 0;
		// Iterates all dialect segments when there is no message, otherwise only the referenced
		// ones.
		Iterator<String> t = message == null ? getSegmentIterator(false) : m_referencedSegments.iterator();
		while (t != null && t.hasNext()) 
		{
			String segment = t.next();
			Pattern pattern = getSegmentPattern(segment);
			if (pattern == null) ++m_patternless;
			++m_totalsegments;
		}
		// Error 179 is reported only for a message where more than one segment, but not every
		// segment, lacks a pattern. Example: 2 of 5 patternless triggers it; 1 of 5 or 5 of 5 does
		// not.
		if (message != null && m_patternless > 1 && m_patternless != m_totalsegments)
			m_edi.error(179, currentSegmentContext(), message);
	}

	public Cache createSegmentCache(RepositoryKey versionKey) throws IOException
	{
		Cache zsb = createSimpleCache(versionKey, "ZSB");
		// In THE_END mode the phantom segment is registered in the segment cache so it resolves
		// like a defined segment.
		if (useTheEnd()) zsb.stuffSegment(THE_END, "Message End");
		return zsb;
	}

	public Cache createCompositeCache(RepositoryKey versionKey) throws IOException
	{
		return createSimpleCache(versionKey, "ZCB");
	}

	public Cache createElementCache(RepositoryKey versionKey) throws IOException
	{
		return createSimpleCache(versionKey, "ZEB");
	}

	public Cache createMessageCache(RepositoryKey versionKey) throws IOException
	{	
		return createSimpleCache(versionKey, "ZMB");
	}
 
	/**
	 * These read the counts from the last loadDictionary call; before any call both counts are
	 * zero, so hasAllPatternless is true.
	 */
	public boolean hasMultiplePatternless() 
	{
		return m_patternless > 1;
	}

	public boolean hasMultipleSegments()
	{
		return m_totalsegments > 1;
	}

	public boolean hasAllPatternless() 
	{
		return m_patternless == m_totalsegments;
	}

	public boolean hasMultipleSegmentsAllPatternless()
	{
		return m_patternless > 1 && m_patternless == m_totalsegments;
	}

	public String getMessageStartName()
	{
		// An empty string stands for an unconfigured boundary; otherwise the value is returned as
		// configured, comma list included.
		return m_ms == null ? "" : m_ms;
	}

	public String getMessageEndName()
	{
		return m_me == null ? "" : m_me;
	}

	// internal type codes and their external names, matched by position
	private static String INTERNAL_TYPES
		= "ne,a,nbcd,b,y,n8,nc3,d,e,nclr,nint,nd,nf,n32,n64,n,sp,n16,s,t,nz,sl,ni4,ni6,su,sp";

	private static String EXTERNAL_TYPES
		= "EPOCH,ALPHA,BCD,BLOB,BOOLEAN,BYTE,COMP-3,DATE,DATETIME,CLR-DECIMAL,BIG-INTEGER,DOUBLE,FLOAT,INTEGER,LONG,NUMBER,POSTAL,SHORT,STRING,TIME,ZONED,LITERAL,INET4ADDR,INET6ADDR,UUID";

	/**
	 * Keyed by internal type code; getTypeFor returns null for a code absent from it, and
	 * getTrimEnds falls back to default trim ends.
	 */
	static Map<String, ProtoType> m_typemap = new HashMap<String, ProtoType>();

	static
	{
		m_typemap.put("a", GenericDataType.ALPHA.getImplementation());
		m_typemap.put("nbcd", GenericDataType.BCD.getImplementation());
		m_typemap.put("b", GenericDataType.BLOB.getImplementation());
		m_typemap.put("y", GenericDataType.BOOLEAN.getImplementation());
		m_typemap.put("n8", GenericDataType.BYTE.getImplementation());
		m_typemap.put("nc3", GenericDataType.COMP_3.getImplementation());
		m_typemap.put("d", GenericDataType.DATE.getImplementation());
		m_typemap.put("e", GenericDataType.DATETIME.getImplementation());
		m_typemap.put("nclr", GenericDataType.CLR_DECIMAL.getImplementation());
		m_typemap.put("nint", GenericDataType.BIG_INTEGER.getImplementation());
		m_typemap.put("nd", GenericDataType.DOUBLE.getImplementation());
		m_typemap.put("ne", GenericDataType.EPOCH.getImplementation());
		m_typemap.put("nf", GenericDataType.FLOAT.getImplementation());
		m_typemap.put("n32", GenericDataType.INTEGER.getImplementation());
		m_typemap.put("n64", GenericDataType.LONG.getImplementation());
		m_typemap.put("n", GenericDataType.NUMBER.getImplementation());
		m_typemap.put("sp", GenericDataType.POSTAL.getImplementation());
		m_typemap.put("n16", GenericDataType.SHORT.getImplementation());
		m_typemap.put("s", GenericDataType.STRING.getImplementation());
		m_typemap.put("t", GenericDataType.TIME.getImplementation());
		m_typemap.put("nz", GenericDataType.ZONED.getImplementation());
		m_typemap.put("sl", GenericDataType.LITERAL.getImplementation());
		m_typemap.put("ni4", GenericDataType.INET4ADDR.getImplementation());
		m_typemap.put("ni6", GenericDataType.INET6ADDR.getImplementation());
		m_typemap.put("su", GenericDataType.UUID.getImplementation());
	}

	private static Bag m_zdx = null;
	static 
	{
		// Loaded once at class initialization. If loading fails the field stays null, so
		// getPseudoDialect returns null for every name and getGenericVersionSet is empty.
		try { m_zdx = Repository.getVersionedTable("ZDX"); }
		catch (IOException e) { }
	}
	
	public DataTypeImpl[] getDataTypes()
	{
		return GenericDataType.values();
	}

	ProtoType getTypeFor(String type)
	{
		return m_typemap.get(type);
	}

	char[] getTrimEnds(String type)
	{
		ProtoType gb = m_typemap.get(type);
		// A known type supplies its own padding characters; any other code gets a fixed
		// two-character default whose second character is a space.
		if (gb != null) 
			return gb.padding();
		else
			return new char[] { (char) 65535, ' ' };
	}

	/**
	 * Translates a _datatype_ property from internal format to Generic format.
	 **/
		public String translateInternalToExternalType(String pdsType)
		{
			// Anything from '*' on is dropped before the lookup. Example: n32*5 becomes n32, which
			// is found at zero-based index 13, so the 14th external name, INTEGER, is returned.
			int star = pdsType.indexOf('*');
			if (star != -1) pdsType = pdsType.substring(0, star);
			int index = Str.lookup(INTERNAL_TYPES, pdsType, ',');
			return Str.nth(EXTERNAL_TYPES, index+1, ',');
		}

	/**
	 * Translates a _datatype_ property from Generic format to internal format. If the type is not known then
	 * a value of "s" is returned.
	 **/
		public String translateExternalToInternalType(String outside)
		{
			// Null, empty or unknown names all fall back to s. Example: DATE is at zero-based
			// index 7, so the 8th internal code, d, is returned.
			if (outside == null || outside.length() == 0) return "s";
			int index = Str.lookup(EXTERNAL_TYPES, outside, ',');
			if (index < 0) return "s";
			return Str.nth(INTERNAL_TYPES, index+1, ',');
		}

	public String[] typecheck(boolean toEDI,
					 				 EDIContext data,
					 				 Runtype tp, 
									 String content) 
		throws ConverterException
	{
		if (toEDI)
		{
			// Toward EDI, a null value is checked as an empty string; from EDI, a null value
			// returns null without any check.
			return super.typecheck(true, data, tp, content == null ? "" : content);
		}
		else
		{
			if (content == null) return null;
			return super.typecheck(false, data, tp, content);
		}
	}

	/**
	 * Get the dialect-specific helper object that manages customizable parameters.
	 **/
	public GenericHelper getDialectHelper()
	{
		return GenericHelper.getInstance(this, m_pseudo == null ? "GENERIC" : m_pseudo);
	}

	/**
	 * Overrides the superclass to return a specific sub-class.
	 * @see Dialect#createVersionInfo
	 **/
	public VersionInfo createVersionInfo()
	{
		// Without an EDI a default version is created; otherwise the forced dialect yields a
		// pseudo-dialect version only when the ZDX table knows it.
		if (m_edi == null) return new GenericVersion();
		String pseudoDialect = m_edi.getForcedDialect();
		if (getPseudoDialect(pseudoDialect) == null)
			return new GenericVersion();
		else
			return new GenericVersion(pseudoDialect);
	}

	public void forceDialect(UnoBuffer unoBuffer)
	{
		// Replaces the parser's segmenter with one for this dialect that reads from the given
		// buffer.
		getParser().setSegmenter(new GenericSegmenter(getEDI(), unoBuffer));
	}

	protected TokenTree createTokenTree(boolean needEmptyTokens, com.qualabex.xmlconverter.adapter.edi.Segment sg)
	{
		return new GenericTokenTree(getEDI(), needEmptyTokens);
	}

	public static String getPseudoDialect(String dialect)
	{
		// A null table or a null name gives null; otherwise the stored value is returned, and init
		// uses the part after '|' as a configuration URL.
		if (m_zdx == null || dialect == null) return null;
		return m_zdx.get(dialect);
	}

	public static Set<String> getGenericVersionSet()
	{
		// A missing table yields the key set of an empty Bag rather than null.
		if (m_zdx == null) return new Bag().keySet();
		return m_zdx.keySet();
	}

	public enum LAYOUT { REGEXP, FIXED, DELIMITED }

	@Override
	protected Tokenizer createEDITokenizer(EDI e)
	{
		return new GenericTokenizer(e, this);
	}

	public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String text, int segment) throws ConverterException
	{
		return new GenericSegment(this, text, segment);
	}

	public com.qualabex.xmlconverter.adapter.edi.Segment createSegment(String text, StrBuilder buffer, int segment, int line) throws ConverterException
	{
		return new GenericSegment(this, text, buffer, segment, line);
	}

	/**
	 * Writes the schema and query for a message to the given URLs; returns an error message, or "" on success.
	 **/
	public static String getSchema(String xsdUrl, String priUrl, String sef, int flags, String version, String message)
		throws IOException
	{
		// A throwaway EDI is configured as plain GENERIC with the requested version, message and
		// optional SEF user parameter, then refreshed before the flags are built from it.
		EDI edi = new EDI();
		edi.setAdapterParam("dialect", "GENERIC");
		edi.setAdapterParam("version", version);
		edi.setAdapterParam("message", message);
		if (sef != null && sef.length() > 0) edi.setAdapterParam("user", sef);
		edi.updateParams();
		Flags f = null;
		try 
		{
			f = new Flags(edi);
			f.setFlagsFromStylus(flags);
		} 
		catch (Exception e) { return e.getMessage(); }
		OutputStream xo = null, qo = null;
		XWriter xw = null;
		Writer qw = null;
		try 
		{
			// Each output is optional: a null or empty URL leaves its writer null, and
			// callGenerators receives null for it.
			if (xsdUrl != null && xsdUrl.length() > 0)
			{
				xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsdUrl).getCanonical(), null);
				xw = new XWriter2Text(xo, "UTF-8");
			}
			if (priUrl != null && priUrl.length() > 0)
			{
				qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(priUrl).getCanonical(), null);
				qw = new OutputStreamWriter(qo, "UTF-8");
			}
			f.getDialect().callGenerators(xw, qw, null, null, f);
		} 	
		catch (Exception e) { return e.getMessage(); }
		finally
		{
			// Streams are flushed and closed even after a failure, and errors while doing so are
			// ignored. Any exception in setup or generation is returned as its message, while an
			// empty string means success.
			if (xo != null) 
			{
				try { xo.flush(); } catch (IOException ioe) { }
				try { xo.close(); } catch (IOException ioe) { }
			}
			if (qo != null) 
			{
				try { qo.flush(); } catch (IOException ioe) { }
				try { qo.close(); } catch (IOException ioe) { }
			}
		}
		return "";
	}

	public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags) throws Exception
	{
		callGeneratorsImpl(xw, qw, hw, ew, flags);
	}
		
	// generates a sample with one group and one message
	public void emitSample(XWriter xw, Flags flags) throws Exception
	{
		// Elements open and close in nested pairs: the dialect name, then the optional INTERCHANGE
		// and GROUP, then the message, with the closes in reverse order. Boundary segments use the
		// first name of each comma list.
		Sample sample = new Sample(xw, this, flags);
		sample.emitOpen(this.getName());
		// wrap
		if (flags.wrapInterchanges()) 
		{
			sample.emitOpen("INTERCHANGE");
			if (m_is != null) sample.emitSegment(Str.nth(m_is, 1, ','), flags.getEmitOptionalElements(), null);
		}
		if (flags.wrapGroups()) 
		{
			sample.emitOpen("GROUP");
			if (m_gs != null) sample.emitSegment(Str.nth(m_gs, 1, ','), flags.getEmitOptionalElements(),  null);
		}
		//
		Flags.FlagsMessage[] fm = flags.getMessageSequence();
		// Only the first message of the sequence is emitted, so the sequence must hold at least
		// one entry; its groups are loaded before emitBody runs.
		sample.emitOpen(fm[0].getMessage());
		try { this.loadGroups("ZGB", fm[0].getInternalVersion(), fm[0].getMessage(), normal); }
		catch (IOException ioe) { throw new ConverterException(ioe); }
		sample.emitBody(0, 0);
		sample.emitClose();
		if (flags.wrapGroups()) 
		{
			if (m_ge != null) sample.emitSegment(Str.nth(m_ge, 1, ','), flags.getEmitOptionalElements(),  null);
			sample.emitClose();
		}
		if (flags.wrapInterchanges()) 
		{
			if (m_ie != null) sample.emitSegment(Str.nth(m_ie, 1, ','), flags.getEmitOptionalElements(),  null);
			sample.emitClose();
		}
		sample.emitClose();
	}

	public String[] randomValue(Runtype rt)
	{
		// Dispatches on the first character of the type code.
		switch (rt.type().charAt(0))
		{
		case 'a':
			int scale = rt.maximum();
			// Length is capped at 50 unless the minimum is larger. Example: min 10 and max 80 give
			// 50; min 60 and max 80 give 60.
			if (scale > 50) scale = Math.max(rt.minimum(), 50);
			return Sample.randomAlpha(rt.minimum(), scale);
		case 'b': 
			// Binary types always get the same fixed value.
			return new String[] { "RERYQw==", null };
		case 'd': 
			return Sample.randomDate(rt.minimum());
		case 'e':
			String[] d = Sample.randomDate(10);
			String[] t = Sample.randomTime(10);
			// A date and a time are joined with T into one timestamp value.
			return new String[] { d[0] + 'T' + t[0], null };
		case 'i':
			return Sample.randomString(rt.minimum(), rt.maximum(), true /*numerics*/, false /*alpha+1st*/);
		case 'n': 
			// The character after n sets the scale: n2 gives 2 and n alone gives 0, while a
			// non-digit, as in nbcd, gives -1, which is clamped to 0.
			scale = rt.type().length() < 2 ? 0 : Math.max(0, Character.digit(rt.type().charAt(1), 10));
			return Sample.randomNumber(rt.minimum(), rt.maximum(), scale, true);
		case 'r':
			// The scale is drawn from Numbers.random(-10, maximum - 1), and negative draws become
			// 0.
			scale = Math.max(0, Numbers.random(-10, rt.maximum()-1));
			return Sample.randomNumber(rt.minimum(), rt.maximum(), scale, true);
		case 's':
			scale = rt.maximum();
			if (scale > 50) scale = Math.max(rt.minimum(), 50);
			return Sample.randomString(rt.minimum(), scale, false /*numerics*/, true /*alpha+1st*/);
		case 't':
			return Sample.randomTime(rt.minimum());
		case 'y':
			return Sample.randomBoolean();
		default:
			// A code with no case here raises an internal error naming the dialect, the type and
			// the code.
			throw new InternalConverterError("Unknown "+getName()+" datatype \""+rt.type()+"\" in "+rt.code());
		}
	}
}
