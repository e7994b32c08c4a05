package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;

public abstract class StandardDialect extends Dialect {
  protected StandardDialect(EDI edi, UnoWriter output, Parser sr) throws ConverterException {
    super(edi, output, sr);
  }

  // This constructor is for when you are making a dialect instance to just
  // call dialect-specific methods on, not a specific exchange.
  protected StandardDialect() throws ConverterException {
    // Uses its own new EDI and no output or parser, because no exchange exists.
    super(new EDI(), null, null);
  }
}
