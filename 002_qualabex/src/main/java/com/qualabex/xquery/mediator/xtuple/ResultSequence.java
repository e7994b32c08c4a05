package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.SourcePhysOpImpl;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * A ResultSequence represents the correlated results of a multi-argumentfunction
 * call on a physical operator implementation.
 *
 */
public class ResultSequence extends Sequence {

    protected SourcePhysOpImpl.SourceContext context;
    
    protected SourcePhysOpImpl source;
    
    protected int position;

    protected XQueryStreamReader xqsr;
    
    /**
     * Consumed from the same source before this sequence, so results are taken in argument order.
     */
    private ResultSequence previous;
    
    private boolean isProcessed;
    
    ItemResultSequence prevItemRS;
    /**
     * @param source The physical operator implementation to execute.
     * @param context The context into the physical operator.
     * @param isReferencedOnce true, if the Sequence is only referenced once.
     * @param position if the operator supports multi-argument functions, the position into the group of arguments. 
     * @param previous the preceding result sequence, which is processed first.
     */
    public ResultSequence(SourcePhysOpImpl source, SourcePhysOpImpl.SourceContext context, boolean isReferencedOnce, int position, ResultSequence previous) {
        
        // The value starts null, so materialization is deferred until it is needed.
        super(null, isReferencedOnce);
        
        this.source = source;
        this.context = context;
        this.position = position;
        this.previous = previous;
    }

    @Override
    protected void _materialize() throws XQueryException {
        
        // The preceding sequence is consumed first so the source delivers the results in order.
        processPrevious();
        
        if (!isProcessed) {
        
            // A released sequence only skips its result on the source; no value is built.
            if (isReleased)
                source.nextSequence(position, context);
            else
                value = source.getNextSequenceAsValue(position, context);
            
            isProcessed = true;
        }
    }

    /*
     * Resolve the dependency relationship and finally skip or close the own result.
     */
    public void release() throws XQueryException {
        
        // Releases the preceding sequence first, then skips an unconsumed result or closes an open
        // stream reader.
        try {
            if (previous != null) {
                previous.release();
                previous = null;
            }
            
            if (!isProcessed)
                source.nextSequence(position, context);
            else {
                if (xqsr != null)
                    xqsr.close();
            }
            
        } finally {
            // In finally, so the sequence counts as processed even when skipping or closing
            // throws; only a sequence referenced once becomes unusable.
            isReleased = isReferencedOnce;
            isProcessed = true;
        }
    }
    
    @Override
    public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
        
        checkReleased();
        
        processPrevious();
        
        // Streams item by item only when no value exists yet and the sequence is read once;
        // otherwise it ungroups a materialized value.
        if (value == null && isReferencedOnce) {
           xqsr = source.getNextSequenceAsStreamReader(position, context);
           isProcessed = true;
           return new ResultSequenceUngrouperImpl(this);
        }
        
        return new SequenceUngrouperImpl(this);
        
    }
    
    /*
     * Resolve the dependency relationship and finally call the superclass.
     */
    @Override
    public XQueryStreamReader getStreamReader() throws XQueryException {
        
        checkReleased();
        
        if (value != null)
            return super.getStreamReader();
        
        processPrevious();
        
        if (isReferencedOnce) {
            // Marked released before streaming, so a second read of a sequence referenced once
            // throws.
            isReleased = true;
            xqsr = source.getNextSequenceAsStreamReader(position, context);
            isProcessed = true;
            return xqsr;
        } else {
            materialize();
            return super.getStreamReader();
        }
    }

    protected Sequence getNextSubSequence() throws XQueryException {
        assert (xqsr != null);
        assert (isReferencedOnce);
        
        // Item sub-sequences share one reader, so the previous one is closed before advancing.
        if (prevItemRS != null)
            prevItemRS.close();
        
        // an event of 0 means there is no further item
        if (xqsr.next() != 0) {
            return new ItemResultSequence(this, true);
        } else
            return null;
    }
    
    private void processPrevious() throws XQueryException {
        
        if (previous != null) {
            // Calls _materialize directly and clears the link, so the preceding sequence is
            // processed only once.
            previous._materialize();
            previous = null;
        }
    }
}
