package com.qualabex.xmlconverter.adapter.dbase;

/**
 *	dBase III PLUS Table Adapter
 * <p>
 * Writes the dBase III layout: at most 128 fields and 4000 bytes a record.
 * @see dBase
 */
public class dBase3plus extends dBase {

	public dBase3plus() {
		super(3, 128, 4000, Integer.MAX_VALUE);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "dBase_III_plus";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "dBase III PLUS Table";
	}

} // class dBase3plus
