/*
 * Checked exception signalling that a conversion was cancelled, inheriting ConverterException's
 * error-code and wrapping behaviour.
 */
package com.qualabex.xmlconverter.exception;

import com.qualabex.xmlconverter.utilities.Translate;

/**
 * ConverterCancelledException.
 */
public class ConverterCancelledException
  extends ConverterException
{
  private static final long serialVersionUID = 3443896538923292306L;

  /**
   * Constructor.
   */
  public ConverterCancelledException()
  {
    // Message text comes from the translation lookup.
    super(Translate.format("convImpl.Cancelled"));
  }
}
