package com.qualabex.xquery.extractor.resultset.events;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Superclass for EventValues which contain datatype qualified names.
 * 
 * 
 */
abstract class EventValueQName extends EventValueImpl {
	/** Strings which stores the qnames lexical representation as string. */
	protected String _pref, _localname, _uri;
	/** The namespace declarations of this qname. */
	protected Map _nsContext;

	/**
	 * Returns the namespace declarations of this qname.
	 * 
	 * @return Map
	 */
	public Map getNsContext() {
		return _nsContext;
	}

	// constructors / creators
	public EventValueQName() {
		// Every QName value reports datatype 43 unless a subclass overwrites it.
		_xDatatype = 43;
	}

	public final String getPrefix() {
		return _pref;
	}

	public final String getLocalName() {
		return _localname;
	}

	public final String getNamespaceURI() {
		return _uri;
	}

	/** For rewriting. */
	public final void forceRenamedPrefix(String newPrefix) {
		// Changes only the prefix and keeps the URI. getText and getQName pick up the new prefix.
		_pref = newPrefix;
	}

	/** Returns an object of type javax.xml.namespace.QName. */
	public final Object getObject() {
		return getQName();
	}

	/** Returns an object of type javax.xml.namespace.QName. */
	public final QName getQName() {
		// Null parts become "", because javax.xml.namespace.QName rejects a null local part or
		// prefix.
		QName qnameValue = new QName(EventObject.checkNotNullString(getNamespaceURI()), EventObject
				.checkNotNullString(getLocalName()), EventObject.checkNotNullString((getPrefix())));
		return qnameValue;
	}

	/** Returns a string representation of the form "prefix:localpart". */
	public final String getText() {
		return textOfQName(getPrefix(), EventObject.checkNotNullString(this.getLocalName()));
	}

	/** Returns a String representation of a QName in the form "prefix:localpart" (may be null). */
	public static String textOfQName(String prefix, String localName) {
		String retval;
		// A null or empty prefix gives the bare local name, e.g. ("", "a") -> "a" and ("p", "a")
		// -> "p:a".
		if (prefix != null && prefix.length() > 0)
			retval = prefix + ":" + localName;
		else
			retval = localName;
		return retval;
	}
}
