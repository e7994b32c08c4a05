/*
 * Shared instance of a sequence that yields no items and reports quantifier 1 instead of the base
 * class's 3.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

final class EmptySSequence extends AbstractSSequence {

  public final static EmptySSequence Instance = new EmptySSequence();

  private EmptySSequence() { }

  @Override
  public int getQuantifier() {
    return 1;
  }


  @Override
  public SItem nextItem() throws XQueryException {
    return null;
  }
}
