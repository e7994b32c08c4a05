package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * A simple implementation of a ContentProvider that merely stores and returns a string.
 */
class SimpleContentProvider implements ContentProvider {

	/** The string to report */
	String value;
	
	/**
	 * Constructs the provider.
	 * 
	 * @param value to report
	 */
	SimpleContentProvider(String value) {
		this.value = value;
	}
	
	/**
	 * A null value becomes "" here, while getStringValueOrNull keeps null so that a text producer
	 * can report no event.
	 */
	public String getStringValue() throws XQueryException {
		String v = getStringValueOrNull();
		if (v == null) v = "";
		return v;
	}
	
	public String getStringValueOrNull() throws XQueryException {
		return value;
	}
}
