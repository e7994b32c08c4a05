package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.VersionBase;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the X12 version as a 6-digit body version and a 5-digit header version, plus a HIPAA type.
 */
public class X12Version extends VersionBase {
	// HIPAA indicator
	private String m_hipaaType;

	// Lowest supported version
	private static final String FIRST_SUPPORTED6 = "003030";

	// Set used for check 5010X version
	private static final Set<String> VERSION_X_SET;

	// Header and body versions
	protected String m_header;
	protected String m_body;

	static {
		VERSION_X_SET = new HashSet<String>();

		// Entries are compared with getExternalVersion() as whole strings, including the letter
		// suffix.
		VERSION_X_SET.add("005010X210");
		VERSION_X_SET.add("005010X213");
		VERSION_X_SET.add("005010X214");
		VERSION_X_SET.add("005010X218");
		VERSION_X_SET.add("005010X221");
		VERSION_X_SET.add("005010X221A1");
		VERSION_X_SET.add("005010X228");
		VERSION_X_SET.add("005010X230");
		VERSION_X_SET.add("005010X231");
		VERSION_X_SET.add("005010X231A1");
	}
	/**
	 * Get a string which represents the Version.
	 */
	@Override
	public void getVersionKey(StrBuilder buf) {
		buf.append('*').append(m_body);
		buf.append("*").append(m_hipaaType);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof X12Version))
			return false;

		X12Version otherVer = (X12Version) other;
		// Two versions are equal when the body version and the HIPAA type match. The header
		// version is not compared.
		return (Str.eq(getIntBodyVersion(), otherVer
				.getIntBodyVersion()) && Str.eq(m_hipaaType,
				otherVer.m_hipaaType));
	}

	/**
	 * Reset to start a new document.
	 */
	@Override
	public void reset() {
		m_body = null;
		m_header = null;
	}

	/**
	 * Get the internal table version for the header.
	 * 
	 * @return The internal version.
	 */
	@Override
	public String getIntHeadVersion() {
		return m_header;
	}

	/**
	 * Get the internal table version for the body.
	 * 
	 * @return The internal version.
	 */
	@Override
	public String getIntBodyVersion() {
		return m_body;
	}

	/**
	 * Get the internal code list version for the header.
	 * 
	 * @return The internal version.
	 */
	@Override
	public String getIntHeadCodeListVersion() {
		return m_header;
	}

	/**
	 * Get the internal code list version for the body.
	 * 
	 * @return The internal version.
	 */
	@Override
	public String getIntBodyCodeListVersion() {
		return m_body;
	}

	/**
	 * Get the external version provided by the client.
	 * 
	 * @return The external version.
	 */
	@Override
	public String getExternalVersion() {
		return m_body;
	}

	/**
	 * Set the HIPAA indicator variable
	 */
	public void setHipaaType(String hptype) {
		m_hipaaType = hptype;
	}

	/**
	 * Get the HIPAA indicator variable
	 */
	public String getHipaaType() {
		return m_hipaaType;
	}

	/**
	 * Set the external version to that provided by the client.
	 * 
	 * @param version
	 *            The external version.
	 */
	@Override
	public void setExternalVersion(String version, String controlAgencyCode) {
		m_body = cleanISA12(version, 6);
		// The header version is the first five digits of the body, so "004010" gives "00401".
		// cleanISA12 never returns null, so substring is safe here.
		m_header = m_body.substring(0, 5);
	}

	/**
	 * Set the internal version to that provided by the client.
	 * 
	 * @param version
	 *            The internal version.
	 */
	public void setInternalVersion(String version) {
		m_body = cleanISA12(version, 6);
		m_header = m_body.substring(0, 5);
	}

	/**
	 * Set the external version from the ISA segment. ISA segments can have a
	 * 5-digit version, or it could be seen as a 6 digit version with the last
	 * digit ignored. But since it goes via cleanISA12's processing, that sort
	 * of information is not important.
	 * 
	 * @param version
	 *            The external version.
	 */
	void setISAVersion(String version) {
		// Set the version number. But first reduce to five digits.
		version = cleanISA12(version, 5);
		// The five ISA12 digits get a trailing 0 to match the six-digit form that GS uses: "00401"
		// gives "004010".
		version = version + "0";
		setInternalVersion(version);
	}

	/**
	 * Set the external version from the GS segment.
	 * 
	 * @param version
	 *            The external version.
	 */
	void setGSVersion(String version) {
		// Set the version which should be 6 digits.
		setInternalVersion(version);
	}

	/**
	 * Set the external version.
	 * 
	 * @param extVersion
	 *            The external version.
	 */
	public void setExternalVersion(String extVersion) {
		setInternalVersion(cleanISA12(extVersion, 6));
	}

	/**
	 * Check that the version is not below 3030. If it is, then return the
	 * replacement version "003030".
	 * 
	 * @return Null if not below 3030, the replacement if it is.
	 */
	public String checkPre3030() {
		// Versions below 003030 are replaced with 003030, the lowest one supported.
		if (compareVersion(getInternalVersion(), FIRST_SUPPORTED6) < 0)
			return "003030";
		else
			return null;
	}

	/**
	 * Check for a version below 3030.
	 * 
	 * @return true if below 3030.
	 */
	public boolean isPre3030() {
		return isPre3030(getInternalVersion());
	}

	/**
	 * Check for a version below 3040 where we started using TA1
	 * 
	 * @return true if below 3040, else false.
	 */
	public boolean isPreTA1() {
		return isPreTA1(getInternalVersion());
	}

	/**
	 * Check for a version below 3050 where we started putting the interchange
	 * usage indicator in C030/C333
	 * 
	 * @return true if below 3050, else false.
	 */
	public boolean isPreC030() {
		return isPreC030(getInternalVersion());
	}

	/**
	 * Check for a version below 4020 where we relaxed the rules about repeating
	 * segments.
	 * 
	 * @return true if below 4020, else false.
	 */
	public boolean isPreRepeat() {
		return isPreRepeat(getInternalVersion());
	}

	/**
	 * Check if AK103 exists in the version (4041 and later).
	 * 
	 * @return true if has AK103.
	 */
	public boolean usesAK103() {
		return usesAK103(getInternalVersion());
	}

	public boolean usesLongGS04() {
		return usesLongGS04(getInternalVersion());
	}

	/**
	 * Do segments with no data exist in this version?. As of 6050, segments
	 * with no data are prohibited.
	 * 
	 * @return true allows empty segments, false otherwise.
	 */
	@Override
	public boolean allowsEmptySegments() {
		return allowsEmptySegments(getInternalVersion());
	}

	/**
	 * Does X12 use the release character? Starting in 7040, the X12 standard
	 * is using the release character.
	 * 
	 * @return true if the release character is used.
	 */
	public boolean usesRelease() {
		return usesRelease(getInternalVersion());
	}

	/**
	 * Make sure the ISA12 version number is usable. Only the digits are kept,
	 * padded and cut to the given length.
	 * 
	 * @param isa12
	 *            The version number from the ISA.
	 * @param length
	 *            The desired length of the return version.
	 * @return The ISA12 version to use.
	 */
	public static String cleanISA12(String isa12, int length) {
		if (isa12 == null) {
			if (length == 5)
				return "00000";

			return "000000";
		}

		// Ignore all but digits. Non-digits can't be included in comparisons.
		int v = 0;
		// All digits are read as one number, so leading zeros are lost. "00" is then put back in
		// front and "000" behind, then cut to length. Both "004010X098A1" and "4010" give
		// "004010". "00401" gives "00401" at length 5 and "004010" at length 6.
		for (int i = 0; i < isa12.length(); i++) {
			if (isa12.charAt(i) >= '0' && isa12.charAt(i) <= '9')
				v = v * 10 + isa12.charAt(i) - '0';
		}
		isa12 = ("00" + Integer.toString(v) + "000")
				.substring(0, length);

		return isa12;
	}

	/**
	 * Compare and check for higher version.
	 * 
	 * @param v1
	 *            The first version
	 * @param v2
	 *            The second version
	 * @return Greater than 0 if v1 is higher, zero if equal, less than zero if
	 *         v2 is higher.
	 */
	public static int compareVersion(String v1, String v2) {
		// v1 and v2 are both 6 digits always!
		v1 = cleanISA12(v1, 6);
		v2 = cleanISA12(v2, 6);

		// A plain string compare is valid only because both sides are now digit strings of the
		// same length.
		return v1.compareTo(v2);
	}

	/**
	 * Compare and check for 5010x version
	 * 
	 * @return true if exists in VERSION_X_SET
	 */
	public boolean compare5010XVersion() {
		return VERSION_X_SET.contains(getExternalVersion());
	}

	/**
	 * Check for a version below 3030.
	 * 
	 * @return true if below 3030
	 */
	public static boolean isPre3030(String iver) {
		return (compareVersion(iver, FIRST_SUPPORTED6) < 0);
	}

	/**
	 * Check for a version below 3040 where we started using TA1
	 * 
	 * @return true if below 3040, else false.
	 */
	public static boolean isPreTA1(String iver) {
		return (compareVersion(iver, "003040") < 0);
	}

	/**
	 * Check for a version below 3050 where we started putting the interchange
	 * usage indicator in C030/C333
	 * 
	 * @return true if below 3050, else false.
	 */
	public static boolean isPreC030(String iver) {
		return (compareVersion(iver, "003050") < 0);
	}

	/**
	 * Check for a version below 4020 where we relaxed the rules about repeating
	 * segments.
	 * 
	 * @return true if below 4020, else false.
	 */
	public static boolean isPreRepeat(String iver) {
		return (compareVersion(iver, "004020") < 0);
	}

	/**
	 * Check if 999 exists in the version
	 * 
	 * @return true if 999 exists
	 */
	public static boolean uses999(String iver) {
		// 999 exists from 005000 on.
		return (compareVersion(iver, "005000") >= 0);
	}

	/**
	 * Check if AK103 exists in the version (4041 and later).
	 * 
	 * @return true if has AK103.
	 */
	public static boolean usesAK103(String iver) {
		return (compareVersion(iver, "004041") >= 0);
	}

	/**
	 * Check if ST03 exists in the version (4020 and later).
	 * 
	 * @return true if has ST03.
	 */
	public static boolean usesST03(String iver) {
		return (compareVersion(iver, "004020") >= 0);
	}

	/**
	 * Check if GS04 is allowed to be 8 digits long (4000 and later).
	 * 
	 * @return true if can have 8 digits for GS04 group date.
	 */
	public static boolean usesLongGS04(String iver) {
		return (compareVersion(iver, "004000") >= 0);
	}

	/**
	 * Do segments with no data exist in this version?. As of 6050, segments
	 * with no data are prohibited.
	 * 
	 * @return true allows empty segments, false otherwise.
	 */
	public static boolean allowsEmptySegments(String iver) {
		return (compareVersion(iver, "006050") < 0);
	}

	/**
	 * Does X12 use the release character? Starting in 7040, the X12 standard
	 * is using the release character.
	 * 
	 * @return true if the release character is used.
	 */
	public static boolean usesRelease(String iver) {
		return (compareVersion(iver, "007040") >= 0);
	}

	public X12Version() {
		super();
	}

	/**
	 * Append any information about this Version to the given buffer. This is
	 * used by the Dialect to help users generate understandable exception
	 * messages.
	 * 
	 * @param sb
	 *            The StrBuilder to use.
	 * @return True to generate the message, false not to.
	 */
	@Override
	public boolean formatErrorMessage(Dialect dialect, StrBuilder sb) {
		// Add the version information
		String v = getIntHeadVersion();
		// Produces "  Version: 00401/004010". Only the known parts are written, and nothing at all
		// if both are null.
		String r = getIntBodyVersion();
		if (v != null || r != null) {
			sb.append("  Version: ");
			if (v != null) {
				sb.append(v);
				if (r != null)
					sb.append('/');
			}

			if (r != null)
				sb.append(r);
		}

		// Always asks for the message to be generated.
		return true;
	}
}
