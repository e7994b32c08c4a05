/*
 * Static helpers that open a resource named by a URL or file path, and that resolve a possibly
 * relative reference against a base.
 */
package com.qualabex.xquery.vstax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class Utils {

  public static InputStream openURL(String url) throws IOException {
    URL u = null;
    try {
      u = new URL(url);
    }
    catch(MalformedURLException e) {
      //fall back to the java.io.File
    URI uri = new File(url).toURI();
    // A string with no known URL protocol, such as a plain path, is turned into a file URL through
    // the File's absolute URI.
    u = new URL(uri.getScheme(), uri.getHost(), uri.getPath());
    }
    return u.openStream();
  }

  public static URI toURI(String href, String base) throws URISyntaxException {
    URI uri = null;
    href = escapeSpaces(href);
    uri = new URI(href);
    // Only a relative href with a non-null base is resolved; otherwise the escaped href is
    // returned as is.
    if(!uri.isAbsolute() && base != null) {
      base = escapeSpaces(base);
      URI baseURI = new URI(base);
      uri = baseURI.resolve(uri);
    }
    return uri;
  }

  private static String escapeSpaces(String s) {
    if(s == null) {
      return s;
    }
    final int ix = s.indexOf(' ');
    if(ix == -1) {
      return s;
    }
    // Replaces each space with %20 and recurses on the rest. For example, a b c becomes a%20b%20c,
    // and a trailing space yields a final %20.
    return (ix == 0 ? "" : s.substring(0, ix)) +
           "%20" +
           (ix == s.length() - 1 ? "" : escapeSpaces(s.substring(ix + 1)));
  }
  
  private Utils() {
  }
}
