package com.qualabex.xmlconverter.analyze;

import com.qualabex.xmlconverter.ConverterListener;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.edi.Details;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterException;
import com.qualabex.xmlconverter.adapter.edi.EDIConverterListener;
import com.qualabex.xmlconverter.adapter.edi.EDISegmentLocator;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.IConversionController;
import com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.SegmentDetails;
import com.qualabex.xmlconverter.platform.XNameTable;
import com.qualabex.xmlconverter.platform.XWriterInterner;
import com.qualabex.xmlconverter.utilities.Is;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Builds a tree of interchange (1), group (2) and message (3) Levels from segment events and maps
 * segment numbers to SegAndErrors. It forwards each event to the application's EDI listener first,
 * and endStream writes the AnalyzeReport document.
 */
public class EDITestListener implements EDIConverterListener,
                                        IConversionControllerNotifier
{
	private XWriter m_xw;

	private int m_warningCount;
	private EDI m_edi;
	private Dialect m_dialect;
	private boolean m_firstTag = true;
	private boolean m_fatalReceived;
	/**
	 * The last segment number we processed
	 */
	private int m_lastSegnum = 0;

	/**
	 * Our interned name table for better performance
	 */
	private XNameTable m_nameTable;

	private Vector<Level> m_root = new Vector<Level>();

	private Level m_interchange;

	private Level m_group;

	private Level m_message;

	private int m_currentLevel = Dialect.INTERCHANGE_LEVEL; // interchange

	/**
	 * Link of all segments from segment.xxx to the segment. This allows for
	 * soft link to the appropiate place of any error while the converter test
	 * for errors processing the segment.
	 */
	private Map<Integer, SegAndErrors> m_allSegments = new HashMap<Integer, SegAndErrors>();
	
	private IConversionController m_conversionController;

	private ConverterListener m_appListener;

	private EDIConverterListener m_appEDIListener;

	/**
	 * Constructor
	 * 
	 * @param appListener the app listener. If it is ALSO an EDIConverterListener
	 * then we will use that for SCM data as well.
	 */
	public EDITestListener(AdapterBase adapter, ConverterListener appListener)
	{
		// If the adapter is not an EDI, m_edi stays null, but registerSegment, rootTag and
		// processSegment dereference it.
		if (adapter instanceof EDI)
			m_edi = (EDI)adapter;
		m_nameTable = adapter.getNameTable();
		m_appListener = appListener;
		if (m_appListener instanceof EDIConverterListener)
			m_appEDIListener = (EDIConverterListener)m_appListener;
	}

	/* (non-Javadoc)
	 * @see com.qualabex.xmlconverter.interfaces.IConversionControllerNotifier#setConversionController(com.qualabex.xmlconverter.interfaces.IConversionController)
	 */
	public void setConversionController(IConversionController controller)
	{
		m_conversionController = controller;
	}

	/**
	 * This creates an <b>interning</b> XWriter to be used by this listener.
	 * This one interns all names so that they are compared by address.
	 * 
	 * @param xw the XWriter to wrap in an interning XWriter that uses the
	 * name table of the adapter.
	 */
	public void setXWriter(XWriter xw)
	{
		m_xw = new XWriterInterner(xw, m_nameTable);
	}

	public void setDialect(com.qualabex.xmlconverter.adapter.edi.Dialect dialect)
	{
		m_dialect = dialect;
	}

	public com.qualabex.xmlconverter.adapter.edi.Dialect getDialect()
	{
		return m_dialect;
	}

	public EDI getEDI()
	{
		return m_edi;
	}

	////////////////////////////////////////////////////////////////////////////
	// Implementation of the EDIConverterListener interface
	////////////////////////////////////////////////////////////////////////////

	public void startInterchange(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.startInterchange(details);
		// A new Level is made only when none is open or the open one does not start with these
		// details. An existing one, possibly created implicitly, is reused and marked explicit.
		if (m_interchange == null ||
		    !m_interchange.startsWith((Details)details))
		{
			startNewInterchange(false, details.getSegmentNumber());
		}
		
		m_interchange.setIsImplicit(false);
		registerSegment((Details)details, Dialect.INTERCHANGE_LEVEL);
		m_interchange.setFirstSegment((Details)details);
		m_currentLevel = Dialect.INTERCHANGE_LEVEL;

	}

	/**
	 * This is called by startInterchange, If the current interchange was
	 * previously assigned at implicit from a Message or a Group, or if it
	 * didn't mach the segmentNumber.
	 */
	private void startNewInterchange(boolean isImplicit, int segnum)
	{
		// Opening an interchange forgets the current group and message.
		m_group = null;
		m_message = null;
		m_interchange = new Level(1, this, isImplicit);
		m_root.add(m_interchange);
		// Seqnum is the 1-based position among interchanges, so the first one added gets 1.
		m_interchange.setSeqnum(m_root.size());
		m_interchange.setFirstSegnum(segnum);
	}


	public void startGroup(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.startGroup(details);
		if (m_interchange == null)
			startNewInterchange(true, details.getSegmentNumber());
		if (m_group == null ||
		    !m_group.startsWith((Details)details))
		{
			startNewGroup(false, details.getSegmentNumber());
		}
		
		m_group.setIsImplicit(false);
		registerSegment((Details)details, Dialect.GROUP_LEVEL);
		m_group.setFirstSegment((Details)details);
		m_currentLevel = Dialect.GROUP_LEVEL;

	}

	/**
	 * This is called by startGroup, when the current Group was either not
	 * matched or when the status was IMPLICIT.
	 */
	private void startNewGroup(boolean isImplicit, int segnum)
	{
		if (m_interchange == null)
			startNewInterchange(true, segnum);
		m_message = null;
		m_group = new Level(2, this, isImplicit);
		m_interchange.addChild(m_group);
		m_group.setSeqnum(m_interchange.size());
		m_group.setFirstSegnum(segnum);
	}


	public void startMessage(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.startMessage(details);
		if (m_interchange == null)
			startNewInterchange(true, details.getSegmentNumber());
		if (m_group == null)
			startNewGroup(true, details.getSegmentNumber());
			
		if (m_message == null ||
		    !m_message.startsWith((Details)details))
		{
			startNewMessage(details.getSegmentNumber());
		}
		
		registerSegment((Details)details, Dialect.MESSAGE_LEVEL);

		m_currentLevel = Dialect.MESSAGE_LEVEL;
	}

	/**
	 * This is called by startMessage, when the current Message was not
	 * matched.
	 */
	private void startNewMessage(int segnum)
	{
		if (m_group == null)
			startNewGroup(true, segnum);
		m_message = new Level(3, this, false);
		m_group.addChild(m_message);
		m_message.setSeqnum(m_group.size());
		m_message.setFirstSegnum(segnum);
	}

	private SegAndErrors registerSegment(Details details, int levelNum)
		throws Exception
	{
		return registerSegment(details.getSegmentNumber(),
		                       details.getSegment(),
		                       details.getSegmentObject(),
		                       levelNum);
	}

	private SegAndErrors registerSegment(int segnum, String segname, Segment segment, int levelNum)
		throws Exception
	{
		// A segment number of 0 means unknown, and the adapter's current segment number is used
		// instead.
		if (segnum == 0)
			segnum = m_edi.getSegnum();
		// Each segment number is registered once, and its first registration fixes the Level it
		// belongs to.
		SegAndErrors sae = peekSegAndErrors(segnum);
		if (sae != null)
			return sae;
		// A segment with no name and no level is attributed to the interchange.
		if (segname == null || segname.length() == 0) {
			segname = "";
			if (levelNum <= 0)
				levelNum = Dialect.INTERCHANGE_LEVEL;  // Interchange header
		}
		if (levelNum <= 0)
			levelNum = getDialect().getSegmentLevel(segname);
		Level level;
		switch (levelNum) {
		case Dialect.INTERCHANGE_LEVEL :
			level = m_interchange;
			break;
		case Dialect.GROUP_LEVEL :
			level = m_group;
			break;
		case Dialect.MESSAGE_LEVEL :
			level = m_message;
			break;
		default :
			// This possibly will not happen. Deal with it
			if (m_message != null)
				level = m_message;
			else
				if (m_group != null)
					level = m_group;
			else
				level = m_interchange;
		}
		// With no open Level at that depth, an implicit one is started, and this segment becomes
		// its first.
		if (level == null) {
			// No open level yet: start an implicit one for this segment
			switch (levelNum) {
			case Dialect.GROUP_LEVEL :
				startNewGroup(true, segnum);
				level = m_group;
				break;
			case Dialect.MESSAGE_LEVEL :
				startNewMessage(segnum);
				level = m_message;
				break;
			default :
				startNewInterchange(true, segnum);
				level = m_interchange;
				levelNum = Dialect.INTERCHANGE_LEVEL;
				break;
			}
			// createSegAndErrors records m_currentLevel, not levelNum.
			sae = createSegAndErrors(segnum, segname, segment);
			sae.setAsFirstSegment();
		}
		else {
			sae = createSegAndErrors(segnum, segname, segment);
			switch (getDialect().getSegmentType(segname))
			{
			case Dialect.HEADER_TYPE: // header
				sae.setIsHeader(true);
				break;
			case Dialect.TRAILER_TYPE: // trailer
				sae.setIsTrailer(true);
				break;
			default:
				break;
			}
		}
		level.addSegment(sae);
		return sae;
	}

	public void endInterchange(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.endInterchange(details);
		// An implicit group is closed before its interchange, using the last processed segment
		// number.
		if (m_group != null && m_group.isImplicit())
			endGroup(null);
		// Null details mean an implicit close, which ends at the last segment seen by
		// processSegment.
		if (details == null)
			m_interchange.setLastSegnum(m_lastSegnum);
		else {	
			registerSegment((Details)details, Dialect.INTERCHANGE_LEVEL);
			m_interchange.setLastSegment((Details)details);
		}
		m_interchange = null;
		m_currentLevel = Dialect.INTERCHANGE_LEVEL;
	}

	public void endGroup(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.endGroup(details);
		if (details == null)
			m_group.setLastSegnum(m_lastSegnum);
		else {
			registerSegment((Details)details, Dialect.GROUP_LEVEL);
			m_group.setLastSegment((Details)details);
		}
		m_group = null;
		m_currentLevel = Dialect.INTERCHANGE_LEVEL;
	}

	public void endMessage(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.endMessage(details);
		if (details == null)
			m_message.setLastSegnum(m_lastSegnum);
		else {
			// Implicit segments are not registered with this message
			if (m_dialect.getSegmentType(details.getSegment()) != Dialect.PHANTOM_TYPE)
				registerSegment((Details)details, Dialect.MESSAGE_LEVEL);
			m_message.setLastSegment((Details)details);
		}
		m_message = null;
		m_currentLevel = Dialect.GROUP_LEVEL;
	}

	public void endStream() throws Exception
	{
		// The open message is always closed, but a group or interchange only when implicit.
		// Explicit ones still open are written as they stand.
		if (m_message != null)
			endMessage(null);
		if (m_group != null && m_group.isImplicit())
			endGroup(null);
		if (m_interchange != null && m_interchange.isImplicit())
			endInterchange(null);
		// This does nothing if fatalError already wrote the root element.
		rootTag(getDialect().getName());
		m_xw.startElement("Interchanges");
		for (int i = 0; i < m_root.size(); i++) {
			Level interchange = m_root.get(i);
			interchange.writeNode(m_xw);
		}
		m_xw.endElement();
		m_xw.startElement("Response");
		getDialect().writeResponse(this, m_xw);
		m_xw.endElement();
		// Closes the AnalyzeReport element opened in rootTag.
		m_xw.endElement(); // AnalyzeReport
		m_xw.endStream();
	}

	private void rootTag(String dialect) throws Exception
	{
		// The root element and namespace are written only once, whether the first caller is
		// fatalError or endStream.
		if (m_firstTag) {
			m_firstTag = false;
			if (!Is.isEmpty(m_edi.getNamespaceUri()))
				m_xw.namespace(m_edi.getNamespacePrefix(), m_edi.getNamespaceUri());
			m_xw.startElement("AnalyzeReport");
			m_xw.attribute("dialect", dialect);
		}
	}

	public void processSegment(SegmentDetails details) throws Exception
	{
		if (m_appEDIListener != null)
			m_appEDIListener.processSegment(details);
		String segname = ((Details)details).getSegment();
		// Recorded before the early return so implicit closes can use it.
		m_lastSegnum = details.getSegmentNumber();
		// Message body segments are never registered. Their raw bytes are only appended to the
		// message data when copying is enabled. Only message headers and trailers become entries.
		if (getDialect().getSegmentLevel(segname) == Dialect.MESSAGE_LEVEL) // Message
		{
			if (m_message != null &&
			    m_edi.getCopyMessageToErrorReport() &&
			    ((Details)details).getSegmentBuffer() != null)
			{
				m_message.appendMessageData(((Details)details).getSegmentBuffer());
				m_message.appendMessageData(m_edi.getEndOfLine());
			}
			switch (getDialect().getSegmentType(segname))
			{
			case Dialect.HEADER_TYPE: // header
			case Dialect.TRAILER_TYPE: // trailer
				break;  // Process this "boundary"
			default:
				return; // Don't process the body
			}
		}
		registerSegment((Details)details, Dialect.UNKNOWN_LEVEL);
	}

	/**
	 * Passes an invalid character on to the application's EDI listener, if
	 * there is one.
	 */
	public int invalidCharacter(char chr, String coding) {
		// -1 is returned when there is no application listener.
		if (m_appEDIListener != null)
			return m_appEDIListener.invalidCharacter(chr, coding);
		else
			return -1;
	}
	
	/**
	 * Lets the application's EDI listener supply a replacement for an unknown
	 * codelist value; without one, no replacement is given.
	 */
	public String unknownCodelistValue(String segment, int pos, int sub, int tri, int rep, String element, String item) {
		if (m_appEDIListener != null)
			return m_appEDIListener.unknownCodelistValue(segment, pos, sub, tri, rep, element, item);
		else return null;
	}
	
	

	// ////////////////////////////////////////////////////////////////////////
	// Error handling
	// ////////////////////////////////////////////////////////////////////////

	public void error(ConverterException ce) throws ConverterException
	{
		// An application listener takes over error handling and nothing is buffered. If it throws,
		// its exception is buffered in place of the original.
		if (m_appListener != null) {
			try {
				m_appListener.error(ce);
				return;
			}
			catch (Exception e) {
				ce = ConverterException.wrapAsConverterException(e);
			}
		}
		try {
			bufferError(ce);
		}
		catch (Exception e) {
			throw ConverterException.wrapAsConverterException(e);
		}
	}

	public void fatalError(ConverterException ce) throws ConverterException
	{
		// Only the first fatal error is handled, and later ones are ignored.
		if (m_fatalReceived)
			return;
		m_fatalReceived = true;
		if (m_appListener != null) {
			// Exceptions from the application's handler are discarded so the report can still be
			// written.
			try {
				m_appListener.fatalError(ce);
			}
			catch (Exception e) {}
		}
		// A fatal error can arrive before a dialect is set, so it is taken from the exception when
		// available.
		if (getDialect() == null
			&& ce instanceof com.qualabex.xmlconverter.adapter.edi.EDIConverterException)
		{
			m_dialect = ((EDIConverterException)ce).getDialectObj();
		}
		// Without a dialect, nothing is written for the fatal error.
		if (m_dialect != null) {
			try {
				rootTag("");
				m_xw.startElement("FatalError");
				m_xw.characters(ce.getMessage().replace("\r\n", "\n")); //"\r\n" are bad for XML 
				m_xw.endElement();
				bufferError(ce);
				endStream();
				m_xw.endStream();
				if (m_conversionController != null)
					m_conversionController.conversionFinished(null);	
			}
			catch (Exception e) {
				ConverterException nested = ConverterException.wrapAsConverterException(e);
				// Marks the failure as having happened while a fatal error was being reported.
				nested.setNestedFatalException();
				throw nested;
			}
		}		
	}

	private static final int MAX_WARNINGS = 50;

	public void warning(ConverterException ce) throws ConverterException
	{
		// The MAX_WARNINGS cap applies only without an application listener. After 50 warnings,
		// further ones are dropped.
		if (m_appListener != null)
			m_appListener.warning(ce);
		else
			if (m_warningCount < MAX_WARNINGS) {
			m_warningCount++;
			try {
				bufferError(ce);
			}
			catch (Exception e) {
				throw ConverterException.wrapAsConverterException(e);
			}
		}
	}

	private void bufferError(ConverterException ce) throws Exception
	{
		if (ce instanceof EDIConverterException) {
			EDIConverterException ece = (EDIConverterException)ce;
			// An error with code 60 is also attached to the interchange's first segment, in
			// addition to the segment it points to.
			if (ece.getError() == 60
				&& m_interchange != null
				&& m_interchange.getSegAndErrorsCount() != 0)
			{
				// Special case...put the error on the first segment of the interchange
				m_interchange.getFirstSegAndErrors().addError(ce);
			}
		}
		
		SegAndErrors seg;
		if (ce != null) {
			EDISegmentLocator loc = ce;
			// A segment number of 0 from the locator resolves to the adapter's current segment in
			// registerSegment.
			seg = registerSegment(loc.getSegmentNumber(), loc.getSegment(), loc.getSegmentObj(), Dialect.UNKNOWN_LEVEL);
			seg.addError(ce);
		}
		else { // Error when truncated (no data read)
			seg = registerSegment(0, null, null, Dialect.UNKNOWN_LEVEL);
			seg.addError(ce);
		}
	}

	SegAndErrors createSegAndErrors(int segnumber, String segname, Segment segment)
	{
		Integer key = new Integer(segnumber);
		SegAndErrors ret = m_allSegments.get(key);
		if (ret == null) {
			ret = new SegAndErrors(segnumber, m_currentLevel);
			m_allSegments.put(key, ret);
		}
		// An existing entry keeps its first segment object and name. Later calls only fill in what
		// is missing.
		if (ret.getSegment() == null)
			ret.setSegment(segment);
		if (ret.getName() == null && segname != null)
			ret.setName(segname);
		return ret;
	}

	private SegAndErrors peekSegAndErrors(int segnumber)
	{
		Integer key = new Integer(segnumber);
		return m_allSegments.get(key);
	}

	/**
	 * Given a segment name, this returns the first one in the hierarchy that
	 * matches. Returns null if no segments match. Sometimes, we want to get the
	 * first segmentBuffer of a given type...especially ST and BGN in a set. This
	 * allows us to get those.
	 * 
	 * @param segname The name of the segment name, eg BGN, ST, etc.
	 * @return The first segment that matches the given name in the whole heirarchy.
	 */
	public Segment getFirstSegmentByName(String segname)
	{
		Segment ret = null;
		// Interchanges are searched in arrival order, and the search stops at the first match.
		for (int i = 0; i < m_root.size(); i++) {
			Level interchange = m_root.get(i);
			ret = interchange.getFirstSegmentByName(segname);
			if (ret != null)
				break;
		}
		return ret;
	}

	/**
	 * Used to iterate all the interchanges
	 * 
	 * @return The interator used to iterate interchanges.
	 */
	public Iterator<Level> getInterchangeIterator()
	{
		return m_root.iterator();
	}
}
