package com.qualabex.xquery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class that can be easily extended by any object that needs to keep
 * track of the list of closable resources it uses.
 */
public class ClosableResourceManager implements ClosableResource {

  /**
   * This method will keep the specified resource in a FIFO list that will be closed
   * by the <code>close</code> method.
   */
  public void addClosableResource(ClosableResource resource) {
    // The list is created lazily, so close with nothing registered does nothing.
    assert resource != null;
    if (closableResources == null) {
      closableResources = new ArrayList();
    }
    closableResources.add(resource);
  }

  /**
   * @see com.qualabex.xquery.util.ClosableResource#close()
   */
  public void close() throws XQueryException {
    if (closableResources == null) {
      return;
    }
    // Every resource is closed even after failures. Only the first exception is rethrown and later
    // ones are dropped.
    XQueryException closeResourceException = null;
    // The size is fixed before the loop. Resources added during close are cleared without being
    // closed.
    int len = closableResources.size();
    for (int ix = 0; ix < len; ix++) {
      try {
        ((ClosableResource) closableResources.get(ix)).close();
      } catch (XQueryException e) {
        if (closeResourceException == null) {
          closeResourceException = e;
        }
      }
    }
    closableResources.clear(); // Clear for reuse if close has been called more than once
    if (closeResourceException != null) {
      throw closeResourceException;
    }
  }

  protected void setClosableResources(List resources) {
    // Replacing is allowed only when nothing is pending, so no registered resource is lost
    // unclosed. The list is used directly.
    assert closableResources == null || closableResources.isEmpty();
    closableResources = resources;
  }

  private List closableResources;
}
