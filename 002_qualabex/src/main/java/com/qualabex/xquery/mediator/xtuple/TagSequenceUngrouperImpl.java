package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.util.XQueryException;

/**
 * Package-private SequenceUngrouper that returns its single sequence once.
 */
class TagSequenceUngrouperImpl implements SequenceUngrouper {
  // Keep the next item to return. When null, then no more items.

  private TagSequence seq = null;

  TagSequenceUngrouperImpl(TagSequence seq) throws XQueryException {
    this.seq = seq;
  }

  public boolean hasNext() {
    return seq != null;
  }

  /**
   * Returns the sequence on the first call and null afterwards.
   */
  public Sequence next() {
    Sequence nextSeq = seq;
    seq = null;
    return nextSeq;
  }

}
