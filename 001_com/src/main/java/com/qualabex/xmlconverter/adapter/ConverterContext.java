/*
 * Holds where a conversion error happened (line number, offset, invalid character) and leaves
 * turning it into message text to subclasses through formatErrorMessage. A line number of 0 and an
 * offset of -1 mean unset.
 */
package com.qualabex.xmlconverter.adapter;

import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Context for conversion errors.
 */
public abstract class ConverterContext  {
  /**
   * -1 means no invalid character. A stored char is never negative, so -1 cannot clash with a real
   * character.
   */
  private int m_invalidChar = -1;
  private int m_lineNum;
  private int m_offset = -1;

  /** Use to build up the context */
  public ConverterContext() {
  }

  public ConverterContext(int lineNumber) {
    setLineNum(lineNumber);
  }

  abstract public void formatErrorMessage(StrBuilder sb);

  /** Identifies an invalid character */
  public void setInvalidChar(char ch) {
    m_invalidChar = ch;
  }

  public int getInvalidChar() {
    return m_invalidChar;
  }

  public void setLineNum(int num) {
    m_lineNum = num;
  }

  public int getLineNum() {
    return m_lineNum;
  }

  public void setOffset(int offset) {
    m_offset = offset;
  }

  public int getOffset() {
    return m_offset;
  }
}
