package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.util.XQueryException;

/**
 * In this interface, all methods are grouped that have to do with updating, inserting and making
 * stateful updates in the resultsets.
 *
 */
public interface TreeResultSetUpdate {

  /**
   * executeDeferredUpdates execute all deferred statements.
   *
   * @throws XQueryException if unable to execute the deferred updates
   */
  public void executeDeferredUpdates() throws XQueryException;

  /**
   * Commits the executed statements.
   *
   * @throws XQueryException if unable to commit execute
   */
  public void commitExecutes() throws XQueryException;

  /**
   * Execute the deferred caching of values.
   *
   * @throws XQueryException if unable to execute the deferred Cache Values
   */
  public void executeDeferredCacheValues() throws XQueryException;

}
