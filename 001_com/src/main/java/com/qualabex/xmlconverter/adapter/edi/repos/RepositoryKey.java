package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Names one repository connection: the dialect name, the SEF extension (compared by identity)
 * and the version, as given by VersionInfo.getVersionKey.
 *
 * A dialect keeps one key and sets its current version on it. The key holds a copy of the
 * version info taken when the version key changed, because dialects go on changing their own
 * instance in place.
 */
public class RepositoryKey {

	//////////
	// Fields
	//////////

	private final String m_name;
	private final Extender m_extender;
	private VersionInfo m_versionInfo;
	private String m_versionKey;

	/////////
	// Ctors
	/////////

	public RepositoryKey(String name, Extender extender) {
		m_name = name;
		m_extender = extender;
	}

	/*
	 * Operations
	 */

	/**
	 * Sets the version.
	 * @return true if the version key changed, so that the connection for the old key no longer
	 *         fits
	 */
	public boolean setVersionInfo(VersionInfo versionInfo) {
		String versionKey = null;
		if (versionInfo != null) {
			StrBuilder sb = new StrBuilder(32);
			versionInfo.getVersionKey(sb);
			versionKey = sb.toString();
		}
		if (m_versionInfo != null && Str.eq(versionKey, m_versionKey))
			return false;
		m_versionInfo = versionInfo == null ? null : (VersionInfo)versionInfo.clone();
		m_versionKey = versionKey;
		return true;
	}

	/**
	 * Returns the copy of the version info taken when the version was last changed, or null.
	 */
	public VersionInfo getVersionInfo() {
		return m_versionInfo;
	}

	Extender getExtender() {
		return m_extender;
	}

	/**
	 * A key that keeps the current values, for use as a map key while this one changes.
	 */
	RepositoryKey copy() {
		RepositoryKey copy = new RepositoryKey(m_name, m_extender);
		copy.m_versionInfo = m_versionInfo;
		copy.m_versionKey = m_versionKey;
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RepositoryKey))
			return false;
		RepositoryKey key = (RepositoryKey)other;
		return Str.eq(m_name, key.m_name)
				&& m_extender == key.m_extender
				&& Str.eq(m_versionKey, key.m_versionKey);
	}

	@Override
	public int hashCode() {
		int hash = m_name == null ? 0 : m_name.hashCode();
		hash = hash * 31 + System.identityHashCode(m_extender);
		return hash * 31 + (m_versionKey == null ? 0 : m_versionKey.hashCode());
	}

} // end class RepositoryKey
