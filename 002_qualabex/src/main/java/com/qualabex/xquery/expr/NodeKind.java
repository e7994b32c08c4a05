/*
 * Byte codes for node kinds, 0 for NODE through 6 for ELEMENT, returned by kind tests such as
 * PITest.getNodeKind.
 */
package com.qualabex.xquery.expr;

// -----------------------------------------------------------------
public class NodeKind
{
  public static final byte NODE = 0;
  public static final byte ROOT = 1;
  public static final byte COMMENT = 2;
  public static final byte TEXT = 3;
  public static final byte PI = 4;
  public static final byte ATTRIBUTE = 5;
  public static final byte ELEMENT = 6;

  /**
   * No instances are meant to exist; with assertions enabled, constructing one fails at once.
   */
  private NodeKind()
  {
    assert(false);
  }
}
