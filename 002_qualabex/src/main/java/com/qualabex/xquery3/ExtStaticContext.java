package com.qualabex.xquery3;

import javax.xml.namespace.QName;

/**
 * Extension for reading an option value from the static context.
 */
public interface ExtStaticContext {
	/**
	 * Returns the option value for the passed key.
	 * @param key of the option.
	 * @return value of the option.
	 */
	String getOption(QName key) throws XQException;
}
