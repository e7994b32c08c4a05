/*
 * Holds one integer property identifier constant, TABLEPROPERTY_SQLXMLFOREST, with value 1.
 */
package com.qualabex.xquery.metadata;

public interface TableProperties {
	public static final int TABLEPROPERTY_SQLXMLFOREST = 1;
	
}
