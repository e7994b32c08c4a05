/*
 * Hands out the sub-sequences of a single-use ResultSequence one at a time, fetching each lazily
 * through getNextSubSequence and keeping it between hasNext and next.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.util.XQueryException;

class ResultSequenceUngrouperImpl implements SequenceUngrouper {

    private ResultSequence seq;

    private Sequence nextSequence;
    
    ResultSequenceUngrouperImpl(ResultSequence seq) throws XQueryException {
        this.seq = seq;
    }
    
    @Override
    public boolean hasNext() throws XQueryException {
        
        if (nextSequence != null)
            return true;
        
        // A sub-sequence that is already fetched is returned first, so repeated hasNext calls do
        // not advance the reader.
        nextSequence = seq.getNextSubSequence();
        
        return (nextSequence != null);
    }

    @Override
    public Sequence next() {
        Sequence nextSeq = nextSequence;
        nextSequence = null;
        return nextSeq;
    }
}
