package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.Tree3;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The segment structures (Tree3) built for one repository connection, by segment name. Several
 * conversions may share a connection, so the structures are swapped in by compare-and-set.
 */
public class Tree3Cache {

	//////////
	// Fields
	//////////

	private final ConcurrentHashMap<String, Tree3> m_trees = new ConcurrentHashMap<String, Tree3>();

	/*
	 * Operations
	 */

	/**
	 * Returns the structure of the segment, or null if none was stored yet.
	 */
	public Tree3 get(String name) {
		return m_trees.get(name);
	}

	/**
	 * Stores newTree under name if the entry is still oldTree (compared by identity); an oldTree of
	 * null means that there must be no entry yet.
	 * @return true if newTree was stored, false if another caller changed the entry first
	 */
	public boolean replace(String name, Tree3 oldTree, Tree3 newTree) {
		if (oldTree == null)
			return m_trees.putIfAbsent(name, newTree) == null;
		synchronized (m_trees) {
			if (m_trees.get(name) != oldTree)
				return false;
			m_trees.put(name, newTree);
			return true;
		}
	}

} // end class Tree3Cache
