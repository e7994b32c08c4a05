package com.qualabex.xquery3;

/**
 * Extension for switching logging on or off; both calls may fail with XQException.
 */
public interface ExtLogControl {
	void 	setEnableLogging(boolean 		enable) throws XQException;
	boolean getEnableLogging()					   throws XQException;
}
