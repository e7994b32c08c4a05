/*
 * Lets callers switch logging on or off and read the current setting.
 */
package com.qualabex.xquery.xqj;

import javax.xml.xquery.XQException;

public interface ExtLogControl {
	void 	setEnableLogging(boolean 		enable) throws XQException;
	boolean getEnableLogging()					   throws XQException;
}
