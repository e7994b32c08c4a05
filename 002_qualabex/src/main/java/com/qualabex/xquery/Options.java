package com.qualabex.xquery;

/**
 * Base numbers of the ranges used for engine option numbers.
 */
public class Options {
  // First defined range is called "Base".
  // The range of the base options is [ 0 .. 999 ].
  public static final int OPTION_BASE_STATIC_CONTEXT = 0;

  // Second defined range is called "SQL options".
  // range: [ 1000 .. 1999 ]
  public static final int OPTION_BASE_SQL_PROFILE = 1000;
}
