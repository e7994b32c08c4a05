package com.qualabex.xmlconverter.analyze;

import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XHandlerBase;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.Attributes;

/**
 * This class reads a previously generated StoredResponse looking for
 * Interchange, Group and Message tags that flagged with
 * <code>errors=true</code>. It creates a series of (Begin,End) segment number
 * pairs that may have errors, which it then uses to know when to process a
 * segment. It checks elements only.
 */
public class AnalyzeReport extends XHandlerBase
{
	/**
	 * List of all interchange, group and message exclusions. Ie List<Exclusion>
	 */
	private List<Exclusion> m_exclusions = new LinkedList<Exclusion>();
	/**
	 * Used to iterate over {@link #m_exclusions} while processing segments. As
	 * segments are read (see {@link #skipSegment(int)}, we use this to compare
	 * the segment number.
	 */
	private Iterator<Exclusion> m_exclIter;
	/**
	 * The exclusion currently compared against the segment numbers passed to
	 * {@link #skipSegment(int)}.
	 */
	private Exclusion m_currExcl;

	/**
	 * The EDI adapter that we are working for.
	 */
	private EDI m_edi;
	/**
	 * Used to assure the read segment numbers to {@link #skipSegment(int)} are
	 * arriving in an increasing value.
	 */
	private int m_lastsegnum;

	/**
	 * Constructor
	 * 
	 * @param reportSource The stored response document
	 * @param edi if we need to fatal later on, this is what we need
	 * @throws ConverterException for any other exception
	 */
	public AnalyzeReport(Source reportSource, EDI edi)
		throws ConverterException
	{
		// Assigned before the report is dispatched, because startElement calls m_edi.fatal while
		// runToEnd is still running inside this constructor.
		m_edi = edi;
		Smart.SmartSource smSource = Smart.createSmartSource(reportSource);
		ISource2XHandler sender;
		try {
			sender = smSource.getXHandlerSender(false);
		}
		catch (IOException e) {
			throw ConverterException.wrapAsConverterException(e);
		}
		sender.setXHandler(this);
		try {
			// Only an IDispatchable sender is driven here. Otherwise no events arrive, no
			// exclusions are collected, m_currExcl stays null and skipSegment always returns
			// false.
			if (sender instanceof IDispatchable)
				((IDispatchable)sender).runToEnd();
		}
		catch (Exception e) {
			throw ConverterException.wrapAsConverterException(e);
		}
		return;
	}

	/**
	 * Look in this report to see if the current segment number should be
	 * skipped. This means that there are no errors. This assumes that segment
	 * numbers are strictly increasing. It throws an InternalConverterError if
	 * that has not been true.
	 * 
	 * @param segnum The current segmentBuffer number
	 * @return true if skipping - ie, we SHOULD NOT return this segmentBuffer
	 */
	public boolean skipSegment(int segnum)
	{
		// An equal number is allowed, so the same segment can be asked about more than once.
		if (segnum < m_lastsegnum)
			throw new InternalConverterError("AnalyzeReport.skipSegment out of sequence " + segnum + " " + m_lastsegnum);
		m_lastsegnum = segnum;
		// Exclusions are in start-tag order, and any whose lastSegment is below segnum is dropped
		// for good. With (5,9),(20,22): 7 gives true, 12 gives false and keeps (20,22) current, 21
		// gives true, 30 exhausts the list and gives false.
		while (m_currExcl != null) {
			if (m_currExcl.m_lastSegment < segnum) {
				// Keep on checking
				if (m_exclIter.hasNext())
					m_currExcl = m_exclIter.next();
				else
					m_currExcl = null;
			}
			else if (m_currExcl.m_firstSegment <= segnum) {
				// We are between a firstSegment and lastSegment - an error
				return true;
			}
			else
				// We have a new firstSegment and it isn't equal to segnum so we are not skipping it
				return false;
		}
		// This is reached when there are no exclusions or all of them have been passed.
		return false;
	}

	/**
	 * Runs at the end of Interchanges, once every exclusion is known. Until then m_currExcl is
	 * null. It also restarts the ordering check from 0.
	 */
	private void initSkipSegment()
	{
		m_lastsegnum = 0;
		m_exclIter = m_exclusions.iterator();
		if (m_exclIter.hasNext())
			m_currExcl = m_exclIter.next();
	}

	@Override
	public String toString()
	{
		StrBuilder sb = new StrBuilder();
		for (Exclusion ex : m_exclusions) {
			// Produces text such as "(5,9) (20,22) ".
			sb.append('(').append(ex.m_firstSegment).append(',').append(ex.m_lastSegment).append(") ");
		}
		return sb.toString();
	}

	public void test()
	{
		System.out.println("AnalyzeReport Test");
		System.out.println(this.toString());
	}

	@Override
	public void startElement(
		String uri,
		String localName,
		String name,
		Attributes atts)
		throws Exception
	{
		// A FatalError element in the report is handed to the EDI adapter as a fatal condition.
		if (localName.equals("FatalError"))
			m_edi.fatal(115, null);
		if (localName.equals("Interchange") ||
			localName.equals("Group")       ||
			localName.equals("Message"))
		{
			// All three attributes are parsed even when errors is false, so any Interchange, Group
			// or Message without them throws.
			boolean errors       = getBooleanAttribute(localName, atts, "errors");
			int     firstSegment = getIntegerAttribute(localName, atts, "firstSegment");
			int     lastSegment  = getIntegerAttribute(localName, atts, "lastSegment");
			if (errors)
				m_exclusions.add(new Exclusion(firstSegment, lastSegment));
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
	{
		if (localName.equals("Interchanges"))
			initSkipSegment();
	}

	/**
	 * Returns a boolean attribute, or throws an ConverterException
	 * 
	 * @param tag The name of the tag with the attribute (for exception message)
	 * @param atts The attributes
	 * @param attrName The name of the attribute
	 * @return The {@link Boolean} value of the attribute
	 * @throws ConverterException if not found or invalid
	 */
	private boolean getBooleanAttribute(String tag, Attributes atts, String attrName)
		throws ConverterException
	{
		String val = atts.getValue(attrName);
		// Only the exact lowercase values are accepted. A missing attribute gives null and falls
		// through to the exception.
		if ("true".equals(val))
			return true;
		if ("false".equals(val))
			return false;
        throw new ConverterException("Missing or invalid \"" + attrName + "\" attribute on \"" + tag + "\" element");
	}

	/**
	 * Returns an integer attribute, or throws an ConverterException
	 * 
	 * @param tag The name of the tag with the attribute (for exception message)
	 * @param atts The attributes
	 * @param attrName The name of the attribute
	 * @return The {@link Integer} value of the attribute
	 * @throws ConverterException if not found or invalid
	 */
	private int getIntegerAttribute(String tag, Attributes atts, String attrName)
		throws ConverterException
	{
		try {
			// A null, non-numeric or out-of-range value makes parseInt throw, and that is reported
			// as the attribute error.
			return Integer.parseInt(atts.getValue(attrName));
		}
		catch (Exception e) {
			throw new ConverterException("Missing or invalid \"" + attrName + "\" attribute on \"" + tag + "\" element", e);
		}
	}

	private static class Exclusion
	{
		int m_firstSegment;
		int m_lastSegment;
		Exclusion(int firstSegment, int lastSegment)
		{
			m_firstSegment     = firstSegment;
			m_lastSegment      = lastSegment;
		}
	}
}
