package com.qualabex.xmlconverter.adapter.dbase;

/**
 *	dBase II Table Adapter
 * <p>
 * Writes the dBase II layout: at most 32 fields, 1000 bytes a record and 65535 records.
 * @see dBase
 */
public class dBase2 extends dBase {

	public dBase2() {
		super(2, 32, 1000, 65535);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "dBase_II";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "dBase II Table";
	}

} // class dBase2
