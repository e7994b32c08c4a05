package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Cursor over result items: next() moves to the following item and reports whether there is one.
 * The item getters read the item it last moved to, and close() releases what the cursor holds.
 */
public interface PlanIterator {
  void close() throws XQueryException;

  XQueryStreamReader getAsXQueryStreamReader() throws XQueryException;

  boolean next() throws XQueryException;

  /**
   * Get a representation of the value of the current item.
   *
   * @return the value of the current item.
   */
  Object getItem(Converter converter) throws XQueryException;

  /**
   * Get the node kind of the current item.
   *
   * @return the node kind.
   */
  int getItemKind() throws XQueryException;

  /**
   * Get the base type of the current item where the item is an atomic value.
   *
   * @return the base type of the current item.
   */
  int getBuiltInAtomicType() throws XQueryException;

  /**
   * Get the name of the current item, where this is appropriate.
   *
   * @return the name of the current item.
   */
  Object getName() throws XQueryException;
}
