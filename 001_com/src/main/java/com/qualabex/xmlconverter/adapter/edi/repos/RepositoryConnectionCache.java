package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.adapter.edi.VersionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The repository connections of the process, one per repository key. A connection is made the
 * first time its key is asked for and is kept from then on.
 */
public class RepositoryConnectionCache {

	//////////
	// Fields
	//////////

	private static final Map<RepositoryKey, RepositoryConnection> s_connections =
			new HashMap<RepositoryKey, RepositoryConnection>();

	/////////
	// Ctors
	/////////

	private RepositoryConnectionCache() {
	}

	/*
	 * Operations
	 */

	/**
	 * Returns the connection for the key that the dialect keeps, with the version and extension
	 * held by the key.
	 */
	public static RepositoryConnection getRepositoryConnection(RepositoryKey key, Dialect dialect) {
		return connect(key, key.getVersionInfo(), key.getExtender());
	}

	/**
	 * Returns the connection for a key made up by the caller, for example to look up a table of
	 * another version than the dialect's own. The helper is not needed to connect: the key, the
	 * version and the extension describe the connection.
	 */
	public static RepositoryConnection getRepositoryConnection(RepositoryKey key,
			DialectHelper helper, VersionInfo versionInfo, Extender extender) {
		return connect(key, versionInfo, extender);
	}

	private static RepositoryConnection connect(RepositoryKey key, VersionInfo versionInfo,
			Extender extender) {
		synchronized (s_connections) {
			RepositoryConnection connection = s_connections.get(key);
			if (connection == null) {
				// The map keeps a copy, because the caller's key changes with the caller's
				// version.
				RepositoryKey copy = key.copy();
				connection = new RepositoryConnection(copy, versionInfo, extender);
				s_connections.put(copy, connection);
			}
			return connection;
		}
	}

} // end class RepositoryConnectionCache
