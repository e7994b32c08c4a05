/*
 * Captures the dialect's current segment and version information once, at construction, and
 * answers SegmentDetails queries from them. Version numbers are turned into external strings
 * through VersionInfo.intToExt and stored, so those getters return the values as of construction.
 * The content-data methods instead read the held segment's token values on each call, building a
 * StandardAddress from the numbers given. The content, buffer and value accessors return null when
 * no segment is held.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.SegmentDetails;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Holds data for an EDI parsed segment.</p>
 */
public class Details implements SegmentDetails {

	private Segment m_segment;
	private VersionInfo m_versionInfo;
	private String m_dialectName;
	private String m_dialectMessageType;
	private String m_dialectSyntaxVersion;
	private String m_dialectSyntaxRelease;
	private String m_dialectMessageVersion;
	private String m_dialectMessageRelease;
	private String m_dialectCodeListVersion;
	private String m_dialectHeaderSegments;
	private String m_dialectControllingAgency;
	private String m_dialectSystemVersion;
	/**
	 * Number from the segment, or the EDI object's running count when the segment reports below 1.
	 */
	private int m_segnum;

	/**
	 * <p>
	 * Only constructor.
	 * If the segment reports a segnum below 1,
	 * use the overall count in edi when there is one.
	 * </p>
	 *
	 * @param dialect the parser instance that is calling the method
	 */
	Details(Dialect dialect) {
		m_segment = dialect.current();
		m_versionInfo = dialect.getVersionInfo();
		// A count below 1 is treated as unset: a segment reporting 0 while the EDI count is 12
		// gets 12, one reporting 5 keeps 5, and with no EDI object the unset value stays.
		m_segnum = m_segment.getSegNum();
		if (m_segnum < 1 && dialect.getEDI() != null)
			m_segnum = dialect.getEDI().getSegnum();
		m_dialectName = dialect.getName();
		m_dialectMessageType = dialect.getMessageType();
		// Each version field is converted now, so later dialect changes do not alter what these
		// getters return.
		m_dialectSyntaxVersion = m_versionInfo
				.intToExt(m_versionInfo.getSyntaxVersion());
		m_dialectSyntaxRelease = m_versionInfo
				.intToExt(m_versionInfo.getSyntaxRelease());
		m_dialectMessageVersion = m_versionInfo
				.intToExt(m_versionInfo.getMessageVersion());
		m_dialectMessageRelease = m_versionInfo
				.intToExt(m_versionInfo.getMessageRelease());
		m_dialectCodeListVersion = m_versionInfo
				.intToExt(m_versionInfo.getIntBodyCodeListVersion());
		// The header field takes the head version, while the system version below takes the head
		// code-list version.
		m_dialectHeaderSegments = m_versionInfo
				.intToExt(m_versionInfo.getIntHeadVersion());
		m_dialectControllingAgency = dialect.getControllingAgency();
		m_dialectSystemVersion = m_versionInfo
				.intToExt(m_versionInfo.getIntHeadCodeListVersion());
	}

	/**
	 * <p>
	 * Returns the dialect instance for this segment.</p>
	 *
	 * @return the Dialect
	 */
	public Dialect getDialectInstance() {
		// Reads the dialect through the segment on each call rather than from a stored field.
		return m_segment.getDialect();
	}

	@Override
	public String getContentData(Address address) {
		if (m_segment != null)
			return m_segment.getTokenValue(address);
		return null;
	}

	@Override
	public String getContentData(int element) {
		if (m_segment != null)
			return m_segment.getTokenValue(new StandardAddress(element));
		return null;
	}

	@Override
	public String getContentData(int composite, int element) {
		// The two- and three-number overloads pass 1 as the last StandardAddress argument, the
		// slot the four-number overload fills with its repeat.
		if (m_segment != null)
			return m_segment.getTokenValue(
					new StandardAddress(composite, element, 1));
		return null;
	}

	@Override
	public String getContentData(int composite, int subcomposite, int element) {
		if (m_segment != null)
			return m_segment.getTokenValue(new StandardAddress(
					composite, subcomposite, element, 1));
		return null;
	}

	@Override
	public String getContentData(int composite, int subcomposite, int element,
			int repeat) {
		if (m_segment != null)
			return m_segment.getTokenValue(new StandardAddress(
					composite, subcomposite, element, repeat));
		return null;
	}

	@Override
	public String getDialect() {
		return m_dialectName;
	}

	@Override
	public String getSegment() {
		return m_segment == null ? null : m_segment.name();
	}

	@Override
	public int getSegmentNumber() {
		// Returns the number fixed in the constructor, including the EDI-count fallback, not a
		// fresh read from the segment.
		return m_segnum;
	}

	@Override
	public String getTransactionSet() {
		return m_dialectMessageType;
	}

	@Override
	public String getSyntaxLevel() {
		return m_dialectSyntaxVersion;
	}

	@Override
	public String getSyntaxRelease() {
		return m_dialectSyntaxRelease;
	}

	@Override
	public String getMessageVersion() {
		return m_dialectMessageVersion;
	}

	@Override
	public String getMessageRelease() {
		return m_dialectMessageRelease;
	}

	@Override
	public String getCodeListVersion() {
		return m_dialectCodeListVersion;
	}

	@Override
	public String getHeaderVersion() {
		return m_dialectHeaderSegments;
	}

	@Override
	public String getControllingAgency() {
		return m_dialectControllingAgency;
	}

	@Override
	public String getSystemVersion() {
		return m_dialectSystemVersion;
	}

	public Segment getSegmentObject() {
		return m_segment;
	}

	public StrBuilder getSegmentBuffer() {
		if (m_segment != null)
			return m_segment.getBuffer();
		return null;
	}

	/**
	 * Returns the map the token tree supplies, keyed by address with the tokens found there.
	 */
	public Map<Address, List<Token>> getAllValues() {
		if (m_segment != null)
			return m_segment.getTokenTree().getAllValues();
		return null;
	}
}
