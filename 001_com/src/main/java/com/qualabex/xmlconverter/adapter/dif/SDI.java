package com.qualabex.xmlconverter.adapter.dif;

/**
 *	Super Data Interchange Adapter
 * <p>
 * SDI is the variant of DIF kept in .sdi files. It is read and written with the header and data
 * sections of DIF, as described there.
 * @see DIF
 */
public class SDI extends DIF {

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "SDI";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Super Data Interchange";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "sdi";
	}

} // class SDI
