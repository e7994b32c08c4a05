package com.qualabex.xquery3;

/**
 * A condition that does not stop the work, reported through getWarnings on a connection, an
 * expression or a result sequence.
 */
public class XQWarning extends XQException {
	private static final long serialVersionUID = 1L;

	/**
	 * A warning with a message.
	 * @param warning	the description of the warning
	 */
	public XQWarning(String warning) {
		super(warning);
	}
}
