package com.qualabex.xquery.vstax;

import javax.xml.stream.Location;

/**
 * The location of a virtual document: only its system id is known, so the line, column and
 * character offset are reported as unknown (-1).
 *
 */
public final class LocationImpl implements Location {

  /**
   * Location of a document with no system id.
   */
  public static final Location EmptyLocation = new LocationImpl(null);

  private final String systemId;

  /**
   * A null system id is kept as null.
   */
  public LocationImpl(String systemId) {
    this.systemId = systemId;
  }

  public int getLineNumber() {
    return -1;
  }

  public int getColumnNumber() {
    return -1;
  }

  public int getCharacterOffset() {
    return -1;
  }

  public String getPublicId() {
    return null;
  }

  public String getSystemId() {
    return systemId;
  }

}
