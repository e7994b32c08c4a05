package com.qualabex.xmlconverter.exception;

/**
 * ConverterArgumentException.
 */
public class ConverterArgumentException
  extends ConverterException
{
  private static final long serialVersionUID = -831903121579286167L;

  /**
   * Constructor that accepts only a simple string message.
   *
   * @param msg Exception's error message
   */
  public ConverterArgumentException(String msg)
  {
    // Carries only a message; the error code stays null, so getError returns 0.
    super(msg);
  }
}
