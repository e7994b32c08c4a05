package com.qualabex.xmlconverter.utilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A URL string in canonical form.
 *
 * A string with a scheme of two or more characters ("http:", "data:", "res:", "file:/dir/x", ...)
 * is kept as it is. Anything else is a file path, and so is the rest of a "file:" URL whose path
 * does not start with '/': a relative path is resolved against the base URL when one is given,
 * else against the current directory, and the result is an absolute "file:" URL. A one-letter
 * scheme is a Windows drive letter, so "C:\dir\x" is a path as well.
 *
 * "converter:" and "adapter:" URLs are AdapterUrls; newInstance returns one for them.
 */
public class StUrl {

	//////////
	// Fields
	//////////

	private String m_canonical;

	/////////
	// Ctors
	/////////

	protected StUrl(String urlString) {
		this(urlString, null);
	}

	/**
	 * Calls resolveToCanonical, which a subclass may override. It runs before the subclass's field
	 * initializers.
	 */
	protected StUrl(String urlString, String baseURI) {
		resolveToCanonical(urlString, baseURI);
	}

	public static StUrl newInstance(String urlString) {
		return newInstance(urlString, null);
	}

	/**
	 * @param baseURI the URL (or file path) that a relative path is resolved against, or null for
	 *            the current directory.
	 */
	public static StUrl newInstance(String urlString, String baseURI) {
		if (AdapterUrl.isConverter(urlString))
			return new AdapterUrl(urlString, baseURI);
		return new StUrl(urlString, baseURI);
	}

	/*
	 * Operations
	 */

	public String getCanonical() {
		return m_canonical;
	}

	protected void setCanonical(String canonical) {
		m_canonical = canonical;
	}

	/**
	 * Returns the scheme of the canonical URL as written, for example "file" or "http".
	 */
	public String getProtocol() {
		int colon = m_canonical.indexOf(':');
		return colon < 0 ? null : m_canonical.substring(0, colon);
	}

	/**
	 * Returns the local file path of a "file:" URL, or null for any other protocol.
	 */
	public String getLocalFilePath() {
		if (!"file".equalsIgnoreCase(getProtocol()))
			return null;
		try {
			return new File(new URI(m_canonical)).getPath();
		} catch (URISyntaxException e) {
			// not a valid URI, e.g. an unescaped space; fall through
		} catch (IllegalArgumentException e) {
			// e.g. a host part; fall through
		}
		// Take the text after "file:" as the path, dropping the empty authority of "file:///".
		String path = m_canonical.substring(5);
		if (path.startsWith("///"))
			path = path.substring(2);
		return new File(path).getPath();
	}

	@Override
	public String toString() {
		return m_canonical;
	}

	protected void resolveToCanonical(String urlString, String baseURI) {
		String path = urlString;
		if (hasScheme(urlString)) {
			if (!urlString.regionMatches(true, 0, "file:", 0, 5) || urlString.startsWith("/", 5)) {
				setCanonical(urlString);
				return;
			}
			// a relative path in a "file:" URL
			path = urlString.substring(5);
		}
		setCanonical(resolvePath(path, baseURI));
	}

	/**
	 * Returns the absolute "file:" URL of a file path, or the URL of a relative path against the
	 * base. A base that is not a URL is a file path itself.
	 */
	private static String resolvePath(String path, String baseURI) {
		File file = new File(path);
		if (baseURI != null && !file.isAbsolute()) {
			String base = hasScheme(baseURI) ? baseURI : resolvePath(baseURI, null);
			try {
				// Escape the characters that a URL may not hold, such as spaces.
				String relative = new URI(null, null, path.replace('\\', '/'), null).getRawPath();
				return new URL(new URL(base), relative).toString();
			} catch (URISyntaxException e) {
				// resolve against the current directory instead
			} catch (MalformedURLException e) {
				// resolve against the current directory instead
			}
		}
		return file.getAbsoluteFile().toURI().normalize().toString();
	}

	/**
	 * True if the string starts with a URL scheme of two or more characters and a ':'.
	 */
	private static boolean hasScheme(String s) {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ':')
				break;
			boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			if (!letter && (i == 0 || !((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')))
				return false;
			i++;
		}
		return i >= 2 && i < s.length();
	}

} // end class StUrl
