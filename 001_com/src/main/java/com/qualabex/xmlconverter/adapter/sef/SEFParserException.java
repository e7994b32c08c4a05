package com.qualabex.xmlconverter.adapter.sef;

import com.qualabex.xmlconverter.exception.ConverterException;

/**
 * An SEF file that cannot be read or parsed.
 */
public class SEFParserException
    extends ConverterException
{
  private static final long serialVersionUID = 6841213270361558421L;

  public SEFParserException(String message)
  {
    super(message);
  }

  public SEFParserException(String message,Throwable t)
  {
    super(message, t);
  }
}
