/*
 * Supplies AL3 addresses and data types through one shared instance and caches one address object
 * per plain position.
 */
package com.qualabex.xmlconverter.adapter.edi.al3;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

/**
 * Contains utility methods specific to AL3 processing. This class is a Singleton, accessed
 * through {@link #getInstance}.
 * 
 */
public class AL3Helper extends DialectHelper {
	
	private static final AL3Helper INSTANCE;
	
	static {
		INSTANCE = new AL3Helper();
	}

	protected AL3Helper() {
	}
	
	public static AL3Helper getInstance() {
		return INSTANCE;
	}
	
	protected char getCode() {
		return 'A';
	}
	protected String getName() {
		return "AL3";
	}
	
	public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
		// Repetition and tertiary arguments are ignored. Without a sub-element, callers share the
		// cached instance for that position.
		if (sub == 0) {
			return getCachedAddress(pos);
		}
		else {
			return new AL3Address(pos, sub);
		}
	}
	
	public DataType[] getDataTypes() {
		return AL3DataType.values();
	}
	
	private AL3Address [] m_addresses = new AL3Address[0];
	
	protected synchronized AL3Address getCachedAddress(int pos) {
		// Grows the cache to exactly pos+1 slots and keeps existing entries, so pos must be
		// non-negative. Synchronization stops concurrent calls from losing entries while it
		// resizes.
		if (pos >= m_addresses.length) {
			AL3Address [] old = m_addresses;
			m_addresses = new AL3Address[pos+1];
			System.arraycopy(old, 0, m_addresses, 0, old.length);
		}
		if (m_addresses[pos] == null) {
			m_addresses[pos] = new AL3Address(pos);
		}
		return m_addresses[pos];
	}
}
