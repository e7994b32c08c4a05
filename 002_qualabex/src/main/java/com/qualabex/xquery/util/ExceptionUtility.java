package com.qualabex.xquery.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers for exceptions.
 */
public class ExceptionUtility {

  private ExceptionUtility() { }

  /**
   * Returns the text printStackTrace would print for t, causes included.
   */
  public static String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
}
