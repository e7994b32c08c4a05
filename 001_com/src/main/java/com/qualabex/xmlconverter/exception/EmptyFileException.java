/*
 * Marks empty input as a kind of invalid format, so handlers catching InvalidFormatException also
 * catch it.
 */
package com.qualabex.xmlconverter.exception;

/**
 * EmptyFileException.
 */
public class EmptyFileException
    extends InvalidFormatException
{
  private static final long serialVersionUID = -7684098238039757165L;

  public EmptyFileException(String message)
  {
    super(message);
  }

  public EmptyFileException(String message,Throwable t)
  {
    super(message, t);
  }

}
