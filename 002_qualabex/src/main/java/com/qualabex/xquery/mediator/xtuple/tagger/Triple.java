package com.qualabex.xquery.mediator.xtuple.tagger;

/**
 * A collection of Strings that represents a QName.
 */
public class Triple {
	
	public String localName;
	public String prefix;
	public String uri;
	
	public Triple(String localName, String prefix, String uri) {
		this.localName = localName;
		// Empty prefix and URI are normalised to null, so callers need test only for null.
		this.prefix = (prefix == null || prefix.length() == 0) ? null : prefix;
		this.uri = (uri == null || uri.length() == 0) ? null : uri;
	}
}
