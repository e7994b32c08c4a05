package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

/**
 * One parameter that a protocol or dialect accepts in its URI, built from a definition of
 * URIPropertyMap: "name|type|key|default|values...#protocols#dialects". The key names the
 * parameter's description in the message catalogue. For an integer the values are the minimum and
 * maximum, for a choice the allowed values.
 */
public class URIProperty {

	/**
	 * @param definition Definition of the parameter, as in URIPropertyMap.
	 * @param protocolOrDialect Normalized name of the protocol or dialect the parameter is taken
	 *        for, named in error messages.
	 */
	public URIProperty(String definition, String protocolOrDialect) {
		String head = Str.split(definition, '#')[0];
		String[] fields = Str.split(head, '|', 4);
		this.m_name = fields[0];
		this.m_type = fields[1];
		this.m_key = fields[2];
		// Default and values, still joined by '|'; "" when the definition ends after the key.
		this.m_args = (fields.length > 3) ? fields[3] : "";
		this.m_owner = protocolOrDialect;
	}

	/**
	 * Appends the parameter as one line "name|type|description|default|values...", with no line
	 * end: the definition with the description in place of its key and without the protocols and
	 * dialects.
	 * @param sb Sink.
	 */
	public void toStylusStudioString(StrBuilder sb) {
		sb.append(this.m_name).append('|').append(this.m_type).append('|')
			.append(getDescription()).append('|').append(this.m_args);
	}

	/**
	 * Reports error 224 through the adapter if the value does not suit the parameter's type.
	 * An empty value always suits, because it leaves the default in force. Only booleans, integers
	 * and choices are checked; strings, names, URLs and characters are taken as they are.
	 */
	void check(AdapterBase adapter, String value, ConverterContext context) throws ConverterException {
		if (!isValid(value))
			adapter.error(224, context, value, this.m_name, this.m_owner, getDescription());
	}

	private boolean isValid(String value) {
		if (Is.isEmpty(value))
			return true;
		String[] values = Str.split(this.m_args, '|');
		if (this.m_type.equals("boolean"))
			return Is.isTrue(value) || Is.isFalse(value);
		if (this.m_type.equals("integer")) {
			// Up to nine digits, so the value always fits an int; an optional minus sign before.
			String digits = value.startsWith("-") ? value.substring(1) : value;
			if (!Is.isDigits(digits) || digits.length() > 9)
				return false;
			int n = Integer.parseInt(value);
			// values[0] is the default; the minimum and maximum follow when they are given.
			if (values.length > 1 && !Is.isEmpty(values[1]) && n < Integer.parseInt(values[1]))
				return false;
			if (values.length > 2 && !Is.isEmpty(values[2]) && n > Integer.parseInt(values[2]))
				return false;
			return true;
		}
		if (this.m_type.equals("choice")) {
			// The adapters read a choice by its first letters in either case, so an abbreviation
			// suits: "attr" and "A" both suit "attribute". A choice that lists no value is open.
			boolean open = true;
			for (int i = 1; i < values.length; i++) {
				if (values[i].length() == 0)
					continue;
				open = false;
				if (values[i].regionMatches(true, 0, value, 0, value.length()))
					return true;
			}
			return open;
		}
		return true;
	}

	/**
	 * The description of the parameter from the message catalogue.
	 */
	private String getDescription() {
		return Translate.format(this.m_key);
	}

	// -- Private Members --

	private final String m_name;
	private final String m_type;
	private final String m_key;
	private final String m_args;
	private final String m_owner;

} // end public class URIProperty
