/*
 * Base for streamed sequences that reports quantifier 3, has no singleton shortcut and iterates
 * itself directly.
 */
package com.qualabex.xquery.mediator.plan.stream;

abstract class AbstractSSequence implements SSequence {

  @Override
  public int getQuantifier() {
    return 3;
  }

  @Override
  public SItem trySingleton() {
    return null;
  }

  @Override
  public final SSequence iterate() {
    return this;
  }
}
