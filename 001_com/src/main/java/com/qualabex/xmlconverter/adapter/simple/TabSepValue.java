package com.qualabex.xmlconverter.adapter.simple;

/**
 *	Tab-Separated Values Adapter
 * <p>
 * As {@link CommaSepValue}, with TAB as the default separator and collapse set by default, so a
 * run of tabs counts as one.
 */
public class TabSepValue extends CommaSepValue {

	public TabSepValue() {
		super('\t', true);
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getUrlName()
	 */
	public String getUrlName() {
		return "TAB";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getDescription()
	 */
	public String getDescription() {
		return "Tab-Separated Values";
	}

	/**
	 * @see com.qualabex.xmlconverter.adapter.AdapterBase#getExtensions()
	 */
	public String getExtensions() {
		return "tab";
	}

} // class TabSepValue
