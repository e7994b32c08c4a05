package com.qualabex.xquery.util;

/**
 * Static helpers for objects that may be null.
 */
public class ObjectUtility {

  private ObjectUtility() { }

  /**
   * Two nulls are equal; null never equals an object. Otherwise o1.equals(o2) decides.
   */
  public static boolean equals(Object o1, Object o2) {
    return (o1 == null) ? (o2 == null) : o1.equals(o2);
  }
}
