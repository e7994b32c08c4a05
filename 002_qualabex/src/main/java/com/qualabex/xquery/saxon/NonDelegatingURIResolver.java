package com.qualabex.xquery.saxon;

import javax.xml.transform.URIResolver;

/**
 *
 * Marker interface for a URIResolver that resolves URIs itself and does not
 * delegate to a system-defined resolver.
 *
 */
public interface NonDelegatingURIResolver extends URIResolver {
}
