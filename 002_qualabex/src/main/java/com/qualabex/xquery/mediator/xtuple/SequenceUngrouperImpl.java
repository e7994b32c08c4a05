/*
 * Splits a materialized Sequence into one Sequence per item. It walks a Saxon iterator and keeps a
 * three-state Boolean that records whether the iterator has already been advanced.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

class SequenceUngrouperImpl implements SequenceUngrouper {

    Boolean hasNext;
    
    SequenceIterator it;
    
    SequenceUngrouperImpl(Sequence seq) throws XQueryException {
        // getValue counts as the consuming read, so a referenced-once source is released as soon
        // as it is ungrouped.
        Value value = seq.getValue();
        it = value.iterate();
    }
    
    @Override
    public boolean hasNext() throws XQueryException {
        
        if (hasNext != null)
            return hasNext.booleanValue();
        
        boolean returnValue = it.next() != null;
        
        hasNext = returnValue == true ? Boolean.TRUE : Boolean.FALSE;

        return returnValue;
    }

    @Override
    public Sequence next() {
        // Clearing the cached flag makes the next hasNext advance the iterator. Each item becomes
        // a Sequence that is not referenced once.
        hasNext = null;
        Item item = it.current();
        return new Sequence(Value.asValue(item), false);
    }
}
