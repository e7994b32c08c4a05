package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;
import com.qualabex.xmlconverter.utilities.Bag;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dictionary of one dialect, version and SEF extension: the segment, composite, element and
 * message caches, the segment structures and the code lists looked up so far. Connections are
 * shared through RepositoryConnectionCache, so everything here may be used by several
 * conversions at once.
 */
public class RepositoryConnection {

	//////////
	// Fields
	//////////

	private final RepositoryKey m_key;
	private final VersionInfo m_versionInfo;
	private final Extender m_extender;
	private Cache m_segmentCache;
	private Cache m_compositeCache;
	private Cache m_elementCache;
	private Cache m_messageCache;
	private final Tree3Cache m_tree3Cache = new Tree3Cache();
	private final ConcurrentHashMap<String, Bag> m_tables = new ConcurrentHashMap<String, Bag>();

	/////////
	// Ctors
	/////////

	RepositoryConnection(RepositoryKey key, VersionInfo versionInfo, Extender extender) {
		m_key = key;
		m_versionInfo = versionInfo;
		m_extender = extender;
	}

	/*
	 * Caches. Each create method has the dialect build the cache for this connection's key the
	 * first time, and returns the same cache after that.
	 */

	public synchronized Cache createSegmentCache(Dialect dialect) throws IOException {
		if (m_segmentCache == null)
			m_segmentCache = dialect.createSegmentCache(m_key);
		return m_segmentCache;
	}

	public synchronized Cache getSegmentCache() {
		return m_segmentCache;
	}

	public synchronized Cache createCompositeCache(Dialect dialect) throws IOException {
		if (m_compositeCache == null)
			m_compositeCache = dialect.createCompositeCache(m_key);
		return m_compositeCache;
	}

	public synchronized Cache getCompositeCache() {
		return m_compositeCache;
	}

	public synchronized Cache createElementCache(Dialect dialect) throws IOException {
		if (m_elementCache == null)
			m_elementCache = dialect.createElementCache(m_key);
		return m_elementCache;
	}

	public synchronized Cache getElementCache() {
		return m_elementCache;
	}

	public synchronized Cache createMessageCache(Dialect dialect) throws IOException {
		if (m_messageCache == null)
			m_messageCache = dialect.createMessageCache(m_key);
		return m_messageCache;
	}

	public synchronized Cache getMessageCache() {
		return m_messageCache;
	}

	public Tree3Cache getTree3Cache() {
		return m_tree3Cache;
	}

	/*
	 * Lookups
	 */

	/**
	 * Returns the composite row of code, or null if code is no composite or the composites are not
	 * loaded.
	 */
	public String lookupComposite(String code) {
		Cache cache = getCompositeCache();
		return cache == null ? null : cache.getEntry(code);
	}

	/**
	 * Returns the element row of code, or null if there is none or the elements are not loaded.
	 */
	public String lookupElement(String code) {
		Cache cache = getElementCache();
		return cache == null ? null : cache.getEntry(code);
	}

	/**
	 * Returns step n (counted from 1) of the composite, or null past its end.
	 */
	public String getCompositeStep(String code, int n) {
		Cache cache = getCompositeCache();
		return cache == null ? null : cache.getComponent(code, n);
	}

	/*
	 * Code lists
	 */

	/**
	 * Returns the code list kept under code, Bag.NO_TABLE_MARKER for one known to be missing, or
	 * null if it was not looked up yet.
	 */
	public Bag getTable(String code) {
		return m_tables.get(code);
	}

	/**
	 * Keeps table under code unless another caller kept one first.
	 * @return the table that is kept
	 */
	public Bag putTable(String code, Bag table) {
		Bag kept = m_tables.putIfAbsent(code, table);
		return kept == null ? table : kept;
	}

	public Extender getExtender() {
		return m_extender;
	}

	public String getIntBodyCodeListVersion() {
		return m_versionInfo == null ? null : m_versionInfo.getIntBodyCodeListVersion();
	}

	public String getIntHeadCodeListVersion() {
		return m_versionInfo == null ? null : m_versionInfo.getIntHeadCodeListVersion();
	}

} // end class RepositoryConnection
