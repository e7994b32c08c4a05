package com.qualabex.xmlconverter.adapter.dbase;

/**
 *	dBase IV Table Adapter
 * <p>
 * Writes the dBase III layout: at most 255 fields and 4000 bytes a record.
 * @see dBase
 */
public class dBase4 extends dBase {

	public dBase4() {
		super(4, 255, 4000, Integer.MAX_VALUE);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "dBase_IV";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "dBase IV Table";
	}

} // class dBase4
