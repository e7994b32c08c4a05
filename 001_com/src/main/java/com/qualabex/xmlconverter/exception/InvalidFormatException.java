/*
 * Checked exception reporting input the converter rejects as badly formatted.
 */
package com.qualabex.xmlconverter.exception;

/**
 * InvalidFormatException.
 */
public class InvalidFormatException
    extends ConverterException
{
  private static final long serialVersionUID = 6352069081009839595L;

  public InvalidFormatException(String message)
  {
    super(message);
  }

  public InvalidFormatException(String message,Throwable t)
  {
    super(message, t);
  }

  /**
   * Copies the cause's message and keeps t as cause; t must not be null.
   */
  public InvalidFormatException(Throwable t)
  {
    super(t.getMessage(), t);
  }
}
