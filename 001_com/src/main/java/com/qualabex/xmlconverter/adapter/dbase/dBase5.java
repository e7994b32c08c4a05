package com.qualabex.xmlconverter.adapter.dbase;

/**
 *	dBase V Table Adapter
 * <p>
 * Writes the dBase III layout: at most 1024 fields and 32767 bytes a record.
 * @see dBase
 */
public class dBase5 extends dBase {

	public dBase5() {
		super(5, 1024, 32767, Integer.MAX_VALUE);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "dBase_V";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "dBase V Table";
	}

} // class dBase5
