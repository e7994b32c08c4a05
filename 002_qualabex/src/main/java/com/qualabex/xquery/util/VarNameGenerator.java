package com.qualabex.xquery.util;

/**
 * Generates names made of a fixed prefix followed by a counter, e.g. "mnrm1", "mnrm2".
 * <pre>
 * The names are used for variables, namespace prefixes and node ids, so a prefix that
 * is an NCName gives NCNames. Callers that must avoid names already in use ask again
 * until they get a free one.
 * </pre>
 */
public class VarNameGenerator {

  public VarNameGenerator(String prefix) {
    assert prefix != null;
    this.prefix = prefix;
    restoreDefaults();
  }

  /**
   * Returns the next name; each call returns a name not returned since the last reset.
   */
  public String newVarName() {
    return prefix + (++counter);
  }

  /**
   * Restarts the counter, so the names of the first run are generated again.
   */
  public void restoreDefaults() {
    counter = 0;
  }

  private final String prefix;

  private int counter;
}
