package com.qualabex.xquery3;

/**
 * The exception of the draft XQJ API. Besides its message it carries the vendor code that names the
 * implementation's own message, or null.
 */
public class XQException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String vendorCode;

	/**
	 * An exception with a message and no vendor code.
	 * @param message	the description of the error
	 */
	public XQException(String message) {
		this(message, null);
	}

	/**
	 * An exception with a message and a vendor code.
	 * @param message		the description of the error
	 * @param vendorCode	the implementation's code for the error, or null
	 */
	public XQException(String message, String vendorCode) {
		super(message);
		this.vendorCode = vendorCode;
	}

	/**
	 * Returns the vendor code given to the constructor, or null.
	 * @return the vendor code
	 */
	public String getVendorCode() {
		return vendorCode;
	}
}
