package com.qualabex.xquery.vstax;

import javax.xml.stream.Location;

/**
 * A DocumentContext provides shared information to all XMLStreamRreaders
 * processing the same document/XQuery expression.
 *
 */
public final class DocumentContext {

  private final Location location;

  public DocumentContext(Location location) {
    // A null location becomes LocationImpl.EmptyLocation, so getLocation never returns null.
    this.location = location != null ? location : LocationImpl.EmptyLocation;
  }

  public Location getLocation() {
    return location;
  }
}
