package com.qualabex.xmlconverter.adapter.dbase;

/**
 *	dBase III Table Adapter
 * <p>
 * Writes the dBase III layout: at most 128 fields and 4000 bytes a record.
 * @see dBase
 */
public class dBase3 extends dBase {

	public dBase3() {
		super(3, 128, 4000, Integer.MAX_VALUE);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "dBase_III";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "dBase III Table";
	}

} // class dBase3
