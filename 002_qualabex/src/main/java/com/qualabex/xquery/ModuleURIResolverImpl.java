/*
 * Resolves module imports by turning each location hint into a StreamSource. The instance method
 * rejects an empty hint list, then calls the static resolve once per hint with the same base URI.
 * The static resolve builds a URL from the href and base. File URLs are opened directly; other
 * URLs go through a URLConnection, and a charset in its Content-Type selects a Reader encoding.
 */
package com.qualabex.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolve module URIs.
 */
public class ModuleURIResolverImpl implements ModuleURIResolver
{
    /**
     *  The singleton instance.
     */
    public final static ModuleURIResolverImpl Singleton =
            new ModuleURIResolverImpl();

    /**
     *  Private constructor.
     */
    private ModuleURIResolverImpl() {}

    /**
     *  Resolve module URIs into a stream source for XQuery parsers.
     */
    public StreamSource[] resolve(String moduleURI,
                                  String baseURI,
                                  String[] locationHints)
            throws TransformerException
    {
        // An import with no location hints fails at once with message U0001 naming the module URI.
        if (locationHints.length == 0) {
            throw new TransformerException(
                            XQXMLMessage.Messages.getMessageWithoutPrefix(
                                    "U0001", new String[]{moduleURI}));
        }

        // Resolve each location hint to its own source.
        StreamSource[] sources = new StreamSource[locationHints.length];
        // sources[i] matches locationHints[i]; the first hint that fails aborts the whole call
        // through its exception.
        for (int locIx = 0; locIx < locationHints.length; locIx++) {
            sources[locIx] = resolve(locationHints[locIx], baseURI);
            assert sources[locIx] != null;
        }
        return sources;
    }

    /**
     *  Returns a streaming source to read from a specified location URI.
     *
     *  @throws TransformerException if no such URI exists, is invalid, or
     *    there was an I/O error trying to read the file.
     */
    public static StreamSource resolve(String href, String base)
            throws TransformerException
    {
        InputStream is = null;
        try {
            URL url = URIResolverImpl.toURL(href, base);

            String systemId = url.toString();
            // File URLs skip the header step, so the source carries raw bytes with no charset
            // applied.
            if ("file".equals(url.getProtocol())) {
                return new StreamSource(url.openStream(), systemId);
            }

            String charsetName = null;

            URLConnection connection = url.openConnection();
            connection.connect();

            is = connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType != null)
            {
                // The match is case-sensitive. For "text/xml; charset=\"UTF-8\"; x=1": the '=' is
                // searched after the seven letters of "charset", and the text after it is
                // "\"UTF-8\"; x=1". Cutting at ';' gives "\"UTF-8\"", and taking the text between
                // the quotes gives UTF-8.
                int ix = contentType.indexOf("charset");
                if (ix != -1)
                {
                    ix = contentType.indexOf('=', ix + 7);
                    if (ix != -1)
                        contentType = contentType.substring(ix + 1);
                    ix = contentType.indexOf(';');
                    if (ix != -1)
                        contentType = contentType.substring(0, ix);
                    ix = contentType.indexOf('(');    // comment
                    if (ix != -1)
                        contentType = contentType.substring(0, ix);
                    ix = contentType.indexOf('"');    // quoted string
                    if (ix != -1)
                        contentType = contentType.substring(ix + 1,
                                              contentType.indexOf('"', ix + 2));
                    charsetName = contentType.trim();
                }
            }

            // With no charset found, the byte stream is passed on unchanged.
            if (charsetName == null) {
                return new StreamSource(is, systemId);
            } else {
                // An unknown charset name makes InputStreamReader throw, which the catch below
                // wraps.
                return new StreamSource(new InputStreamReader(is, charsetName),
                                        systemId);
            }
        } catch (Exception e) {
            // The stream is set only on the connection path, so it is closed here if a later step
            // fails. Any exception, including one from URL building, is rethrown as a
            // TransformerException with the original as its cause.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            throw new TransformerException(e);
        }
    }
}
