package com.qualabex.xmlconverter.adapter;

import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Simple context information identifying line numbers and offsets.  Line numbers
 * are 1 based and offsets are zero based.
 */
public class ContextBase extends ConverterContext {
  /** Use to build up the context */
  public ContextBase() {
  }

  public ContextBase(int lineNumber) {
    super(lineNumber);
  }

  @Override
  public void formatErrorMessage(StrBuilder sb) {
    final String eol = System.getProperty("line.separator");
    // Location info
    if (getLineNum() > 0) {
      sb.append("  Line Number: ").append(getLineNum()).append(eol);
    }
    if (getOffset() > -1) {
      sb.append("  Offset: ").append(getOffset()).append(eol);
    }
    // -1 marks that no invalid character was set.
    if (getInvalidChar() != -1) {
      sb.append("  Invalid character: " + CharHelpers.toError((char)getInvalidChar())).append(eol);
    }
  }
}
