package com.qualabex.xquery.util;

import com.qualabex.xquery.expr.Module;

/**
 * Static helpers for strings that may be null.
 */
public class StringUtility {

  private StringUtility() { }

  /**
   * Two nulls are equal; null never equals a string.
   */
  public static boolean equals(String s1, String s2) {
    return (s1 == null) ? (s2 == null) : s1.equals(s2);
  }

  /**
   * Returns "" for null, otherwise s itself.
   */
  public static String noNullString(String s) {
    return (s == null) ? "" : s;
  }

  /**
   * Returns the text of each module, the main module first, each followed by a line break.
   */
  public static String toString(Module[] modules) {
    FastStringBuffer buffer = new FastStringBuffer();
    for (int ix = 0; ix < modules.length; ix++) {
      buffer.append(modules[ix]);
      buffer.append(EOL);
    }
    return buffer.toString();
  }

  private static final String EOL = System.getProperty("line.separator");
}
