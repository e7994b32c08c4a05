package com.qualabex.xmlconverter.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A table of the EDI repository, read from text lines of the form "key=value".
 *
 * Values of a text table are Strings, read through get(). A table built from binary data holds
 * an object instead (for example "$MD" for a message definition or "$SD" for the segment
 * definitions), read through getAsObject().
 *
 * The key "..." is the ellipsis entry of a code list, the description of any value that the list
 * does not name. It is kept apart from the other entries: it is not among the keys and get("...")
 * gives null; getEllipsis() returns it.
 */
public class Bag extends HashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Stands for a table that was looked up and not found, so that the miss can be cached.
	 * Compared by identity.
	 */
	public static final Bag NO_TABLE_MARKER = new Bag();
	/**
	 * Returned instead of a decoded value when no table exists. It is deliberately not a String,
	 * so that "instanceof String" tells a decoded value from it. Compared by identity.
	 */
	public static final Object NO_TABLE_STRING = new Object();

	/** The key of the ellipsis entry. */
	private static final String ELLIPSIS = "...";

	//////////
	// Fields
	//////////

	private String m_ellipsis;

	/////////
	// Ctors
	/////////

	public Bag() {
	}

	/*
	 * Operations
	 */

	/**
	 * Returns the text value of key, or null if there is none. Use getAsObject for an entry that
	 * holds an object.
	 */
	@Override
	public String get(Object key) {
		return (String)super.get(key);
	}

	/**
	 * Returns the entry of key whatever its type, or null.
	 */
	public Object getAsObject(String key) {
		return super.get(key);
	}

	/**
	 * A value put under "..." becomes the ellipsis entry.
	 */
	@Override
	public Object put(String key, Object value) {
		if (ELLIPSIS.equals(key)) {
			String old = m_ellipsis;
			m_ellipsis = (String)value;
			return old;
		}
		return super.put(key, value);
	}

	/**
	 * Returns the ellipsis entry ("any other value"), or null if the table has none.
	 */
	public String getEllipsis() {
		return m_ellipsis;
	}

	/**
	 * Iterates over the keys, in no particular order.
	 */
	public Iterator<String> iterator() {
		return keySet().iterator();
	}

	/**
	 * Returns the keys in their natural (String) order.
	 */
	public String[] getSortedKeys() {
		String[] keys = keySet().toArray(new String[size()]);
		Arrays.sort(keys);
		return keys;
	}

	/**
	 * Adds the entries of a text table file.
	 * @see #load(InputStream)
	 */
	public void load(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Adds the entries of a text table: UTF-8 lines "key=value", split at the first '='. A line
	 * without '=' is a key with an empty value. Empty lines and lines starting with '#' are
	 * skipped. Keys and values are kept as they are, without trimming or escapes. A later line
	 * replaces an earlier one with the same key. The stream is left open.
	 */
	public void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			int eq = line.indexOf('=');
			if (eq < 0)
				put(line, "");
			else
				put(line.substring(0, eq), line.substring(eq + 1));
		}
	}

} // end class Bag
