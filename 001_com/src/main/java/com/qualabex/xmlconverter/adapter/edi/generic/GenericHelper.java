/*
 * Supplies one helper per name for the generic EDI dialect, built lazily and cached in a static
 * map. Each helper reports its tag width, creates addresses and lists the GenericDataType values.
 */
package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

import java.util.HashMap;
import java.util.Map;

public class GenericHelper extends DialectHelper {

	/**
	 * Shared across all callers; getInstance is the only method that reads or writes it, and it is
	 * synchronized.
	 */
	private static Map<String, GenericHelper> s_helpers = new HashMap<>();

	private String m_name;
	private int m_tagDigits;

	protected GenericHelper(final String name) {
		m_name = name;
	}

	public static synchronized GenericHelper getInstance(final GENERIC generic,
			String name) {
		// Any positive value switches to the three-digit form. For example, name "X" with 5 gives
		// the key "X#3" and 3 digits, while with 0 it stays "X" with 2 digits.
		int toobig = generic.getEDI().getTooBig();
		int tagDigits = 2;
		// Oversized dialects use three-digit tags and are cached under their own key
		if (toobig > 0) {
			name += "#3";
			tagDigits = 3;
		}
		GenericHelper gh = s_helpers.get(name);
		if (gh == null) {
			// The suffixed key also becomes the helper's name, so getName reports "X#3". The tag
			// width is fixed when the helper is first created.
			gh = new GenericHelper(name);
			gh.m_tagDigits = tagDigits;
			s_helpers.put(name, gh);
		}
		return gh;
	}

	protected char getCode() {
		return 'Z';
	}

	protected String getName() {
		return m_name;
	}

	protected int getTagDigits() {
		return m_tagDigits;
	}

	public Address createAddress(final int pos,
			final int rep1,
			final int sub,
			final int rep2,
			final int tri) {
		// The last argument is 0 when tri is zero or negative and 1 otherwise; for example, tri 4
		// passes 1 and tri 0 passes 0.
		return new GenericAddress(pos, rep1, sub, rep2, tri, tri <= 0 ? 0 : 1);
	}

	public DataType[] getDataTypes() {
		return GenericDataType.values();
	}
}
