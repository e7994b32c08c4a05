package com.qualabex.xmlconverter.exception;

/**
 * ConverterLicenseException.
 */
public class ConverterLicenseException
  extends ConverterException
{
  private static final long serialVersionUID = 1416805400947036921L;

  /**
   * Constructor.
   *
   * @param msg exception's error message
   */
  public ConverterLicenseException(String msg)
  {
    super(msg);
  }

	/**
	 * Constructor.
	 *
	 * @param cause exception that led to this one
	 */
	public ConverterLicenseException(Exception cause)
	{
		// The message is taken from the cause, or its class name when it has none; wrapping
		// helpers rebuild this type from its message alone.
		super(cause);
	}

	/**
	 * Constructor that accepts a string and a throwable.
	 *
	 * @param msg Exception's error message
	 * @param cause Throwable that caused the error, if any
	 */
	public ConverterLicenseException(String msg,Throwable cause)
	{
		super(msg,cause);
	}
}
