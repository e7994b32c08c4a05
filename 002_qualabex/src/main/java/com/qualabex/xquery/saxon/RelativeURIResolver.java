package com.qualabex.xquery.saxon;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 *
 * An interface for a URIResolver that is able to resolve relative URIs. It contains a method
 * to convert a relative URI to an absolute URI, and a method to dereference an absolute URI.
 *
 */
public interface RelativeURIResolver extends URIResolver {

    /**
     * Resolve a relative URI into an absolute URI
     * @param relativeURI the relative URI
     * @param base the base URI to be used for resolving the URI
     * @return the URI after resolution, as a string
     * @throws javax.xml.transform.TransformerException
     *
     */

    String makeAbsolute(String relativeURI, String base) throws TransformerException;

    /**
     * Dereference an absolute URI
     * @param absoluteURI the absolute URI
     * @return a Source object representing the result of dereferencing the URI
     * @throws javax.xml.transform.TransformerException
     *
     */

    Source dereference(String absoluteURI) throws TransformerException;

    /**
     * Resolve a URI; has the same effect as calling
     * {@link #makeAbsolute} followed by {@link #dereference}
     * @param href the URI to be resolved
     * @param base the base URI to be used
     * @return a Source object representing the absolute URI
     * @throws javax.xml.transform.TransformerException
     *
     */

    @Override
    Source resolve(String href, String base) throws TransformerException;

    /**
     * Improve error diagnostics by registering the type of object being searched for
     * @param mediaType the kind of object we are looking for (typically "application/json"
     * or "application/xml"
     */

    void setExpectedMediaType(String mediaType);
}
