package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.util.XQueryException;

/**
 * Iterates over the sub-sequences of a {@link Sequence}.
 *
 */
public interface SequenceUngrouper {
    /**
     * Must be called before next; repeated calls without next do not advance.
     */
    public boolean hasNext() throws XQueryException;
    public Sequence next();
}
