package com.qualabex.xquery.util;

/**
 * Simple interface to a resource that needs to be closed
 * when no longer used.
 */
public interface ClosableResource {

  /**
   * Releases the resource; failures are reported as XQueryException.
   */
  public void close() throws XQueryException;
}
