package com.qualabex.xquery;

import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.util.ZipFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class URIResolverImpl implements URIResolver {

	private static final URIResolverImpl THE_INSTANCE = new URIResolverImpl();

	static URIResolverImpl getInstance() {
		return THE_INSTANCE;
	}

	private URIResolverImpl() {
		// No one needs to construct one of these
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			URL url = toURL(href, base);
			assert url != null;
			URLConnection conn = url.openConnection();
			// Turning off caching makes each read reopen the archive instead of using the JVM's
			// shared cached JarFile, so entries just written through getOutputStream are read back
			// fresh.
			if (conn instanceof JarURLConnection) {
				((JarURLConnection) conn).setUseCaches(false);
			}
			InputStream is = conn.getInputStream();
			// The resolved URL is kept as the system id so relative references inside the loaded
			// document resolve against it.
			return new StreamSource(is, url.toString());

		} catch (MalformedURLException e) {
			throw new TransformerException(e);
		} catch (URISyntaxException e) {
			throw new TransformerException(e);
		} catch (IOException e) {
			throw new TransformerException(e);
		}
	}

	public static URI toURI(String href, String base) throws URISyntaxException {
		URI uri = null;
		// The URI constructor rejects raw spaces, so they are escaped to %20 first, e.g. "my
		// file.xml" becomes "my%20file.xml".
		href = escapeSpaces(href);
		uri = new URI(href);
		// The base is only used when href is relative; with a null base a relative href is
		// returned unresolved.
		if (!uri.isAbsolute() && base != null) {
			base = escapeSpaces(base);
			URI baseURI = new URI(base);
			uri = baseURI.resolve(uri);
		}
		return uri;
	}

	public static URL toURL(String href, String base)
			throws URISyntaxException, MalformedURLException {
		return toURL(toURI(href, base));
	}

	public static URL toURL(URI uri) throws URISyntaxException,
			MalformedURLException {
		assert uri != null;

		URL url = null;
		String systemId = uri.toString();
		if (uri.getScheme() != null) {
			// java.net.URL has no handler for "zip", so the scheme is rewritten, e.g.
			// "zip:file:/a.zip!/x" becomes "jar:file:/a.zip!/x".
			if (uri.getScheme().equals("zip")) {
				/*
				 * Swap the zip scheme to the jar scheme.
				 */
				systemId = "jar" + uri.toString().substring("zip".length());
			}
		}
		try {
			url = new URL(systemId);
		} catch (MalformedURLException e) {
			/*
			 * If the system id doesn't have a scheme, assume that it is a File
			 * pathname.
			 */
			url = new File(systemId).toURL();
		}

		assert url != null;

		return url;
	}

	//
	// Both "zip:" and the Java native "jar:" schemes are supported.
	//

	public static boolean isZipURI(String uri) {
		return uri.startsWith("zip:") || uri.startsWith("jar:");
	}

	public static String getZipPath(String uri) {
		assert isZipURI(uri);
		int sep = uri.indexOf('!');
		assert sep != -1;
		// "zip:" and "jar:" are both 4 characters, so this works for either prefix, e.g.
		// "jar:file:/a.zip!/x" gives "file:/a.zip".
		return uri.substring("zip:".length(), sep);
	}

	public static String getZipEntry(String uri) {
		assert isZipURI(uri);
		int sep = uri.indexOf('!');
		assert sep != -1;
		// The entry keeps everything after '!', including its leading slash, e.g. "!/x" gives
		// "/x".
		return uri.substring(sep + 1);
	}

	public static OutputStream getOutputStream(URL url) throws XQueryException {

		try {
			String protocol = url.getProtocol();
			if (protocol.equals("file")) {

				// The path is percent-decoded so "%20" becomes a real space, and false means the
				// file is truncated rather than appended to.
				String deststring = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
				return new FileOutputStream(deststring, false);

			} else if (protocol.equals("zip") || protocol.equals("jar")) {
				boolean autoCreate = true;
				// The query holds ';'-separated key=value pairs, e.g.
				// "auto-create=no;compression-level=best-speed". Tokens with no '=', an empty key
				// or an empty value are ignored. Any auto-create value other than "yes" turns it
				// off, and a level that is neither a known name nor an integer raises
				// XQueryException.
				int compressionLevel = -1;

				String query = url.getQuery();
				if (query != null) {
					StringTokenizer tokenizer = new StringTokenizer(query,
							";");
					while (tokenizer.hasMoreTokens()) {
						String tok = tokenizer.nextToken();
						int eq = tok.indexOf('=');
						if (eq > 0 && eq < tok.length() - 1) {
							String keyword = tok.substring(0, eq);
							String value = tok.substring(eq + 1);
							if (keyword.equals("auto-create")) {
								autoCreate = "yes".equals(value);
							} else if (keyword.equals("compression-level")) {
								if ("default-compression".equals(value)) {
									compressionLevel = -1;
								} else if ("no-compression".equals(value)) {
									compressionLevel = 0;
								} else if ("best-speed".equals(value)) {
									compressionLevel = 1;
								} else if ("best-compression".equals(value)) {
									compressionLevel = 9;
								} else {
									try {
										compressionLevel = Integer
												.valueOf(value);
									} catch (NumberFormatException e) {

										throw new XQueryException(e);
									}
								}
							}
						}
					}
				}

				String path = url.getPath().replace("+", "%2B");
				int sep = path.indexOf('!');
				if (sep == -1) {
					throw new XQueryException("URI0001",
							XQXMLMessage.Messages, url.toString());
				}
				// sep++ steps past '!', so for path "file:/a.zip!/x" the zip is "file:/a.zip" and
				// the entry is "/x".
				String pathToZip = URLDecoder.decode(path.substring(0, sep++),
						"UTF-8");
				String zipEntry = URLDecoder.decode(path.substring(sep), "UTF-8");
				ZipFileWriter zipWriter = new ZipFileWriter(pathToZip, autoCreate);
				zipWriter.setCompressionLevel(compressionLevel);
				return zipWriter.writeNextEntry(zipEntry, true);

			} else {

				URLConnection connection = url.openConnection();
				return connection.getOutputStream();
			}

		} catch (FileNotFoundException e) {
			throw new XQueryException(e);
		} catch (UnsupportedEncodingException e) {
			throw new XQueryException(e);
		} catch (IOException e) {
			throw new XQueryException(e);
		}

	}

	/**
	 * This method returns a URI string suitable for passing to the Java URL
	 * constructor. For example, it converts spaces to "%20".
	 */
	private static String escapeSpaces(String s) {
		if (s == null) {
			return s;
		}
		int ix = s.indexOf(' ');
		if (ix == -1) {
			return s;
		} else {
			// Each space becomes %20, and the rest of the string is escaped recursively, e.g. " a
			// b" becomes "%20a%20b".
			return (ix == 0 ? "" : s.substring(0, ix)) + "%20"
					+ (ix == s.length() - 1 ? "" : escapeSpaces(s.substring(ix + 1)));
		}
	}

	/**
	 * This method returns a URI string suitable for passing to the Java URL
	 * constructor. It escapes remaining invalid URL path characters. It assumes
	 * that any file delimiters in the string have been dealt with earlier.
	 */
	public static String urlPathEncode(String s) {
		if (s == null) {
			return s;
		}
		String ss = "";
		int beginIndex = 0;
		for (int ix = 0; ix < s.length(); ix++) {
			char c = s.charAt(ix);
			if (!isValidUrlPathChar(c)) {
				// Each escaped character becomes one %XX per byte of its UTF-8 form. Adding 256 forces three
				// hex digits so that substring(1) always keeps two, e.g. ' ' is 0x20, 0x120 gives
				// "120", which gives "20".
				int end = Character.isHighSurrogate(c) && ix + 1 < s.length()
						&& Character.isLowSurrogate(s.charAt(ix + 1)) ? ix + 2 : ix + 1;
				String esc = "";
				for (byte b : s.substring(ix, end).getBytes(Charset.forName("UTF-8"))) {
					esc += '%' + Integer.toString((b & 0xff) + 256, 16).substring(1)
							.toUpperCase();
				}
				ss += s.substring(beginIndex, ix) + esc;
				ix = end - 1;
				beginIndex = end;
			}
		}
		// beginIndex stays 0 only if nothing was escaped, so ss stays "" and s is returned
		// unchanged.
		if (beginIndex > 0) {
			ss += s.substring(beginIndex, s.length());
		}

		return ss != "" ? ss : s;
	}

	/**
	 * This method tests to see if the given character may appear unescaped
	 * in a URL path.
	 */
	private static boolean isValidUrlPathChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9')
				|| c == '$' || c == '-' || c == '_' || c == '@' || c == '.'
				|| c == '&' || c == '+' || c == '-' || c == '!' || c == '*'
				|| c == '"' || c == '\'' || c == '(' || c == ')' || c == '/';
	}
}
