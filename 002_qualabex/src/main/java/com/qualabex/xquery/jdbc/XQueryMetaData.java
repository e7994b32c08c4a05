/*
 * Reads the logging.properties resource beside XQueryDriver once, at class load, into a debug flag
 * shared by all instances.
 */
package com.qualabex.xquery.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Default logging controller
 */
public class XQueryMetaData {
	private static boolean _debug = false;

	static {
		Properties Logging = new Properties();
		final InputStream inStream = com.qualabex.xquery.jdbc.XQueryDriver.class
				.getResourceAsStream("logging.properties");
		try {
			Logging.load(inStream);
			// Only "false" turns debug off; a missing resource or key ends in the catch, which
			// turns it on.
			_debug = !Logging.get("default").equals("false");
		} catch (Exception ex) {
			_debug = true;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public boolean getDebug() {
		return _debug;
	}
}
