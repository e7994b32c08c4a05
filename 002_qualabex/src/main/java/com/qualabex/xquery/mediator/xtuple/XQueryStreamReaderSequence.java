/*
 * Holds a sequence that starts as a live XQueryStreamReader and can be turned into an in-memory
 * tree Value on demand. When the sequence is referenced once and not yet materialized,
 * getStreamReader hands out the raw reader and marks the sequence released. Otherwise it defers to
 * the superclass. _materialize picks a linked tree model for updated sequences and a tiny tree
 * otherwise. It then drains the reader into that model and drops the reader. The ungrouper returns
 * this whole sequence as its single element.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Represent a sequence as an XQueryStreamReader.  It can only be consumed once, making it somewhere between using and referencing
 */
public class XQueryStreamReaderSequence extends Sequence
{
    /**
     * Set to null after materialization, so exactly one of xsr and value is live at a time.
     */
    private XQueryStreamReader   xsr;
    /**
     * Chooses the tree model used by _materialize: linked when true, tiny when false.
     */
    private boolean isUpdated;

    public XQueryStreamReaderSequence( XQueryStreamReader xsr, boolean isReferencedOnce, boolean isUpdated )
    {
        super( null, isReferencedOnce );
        assert ( xsr != null );

        this.xsr = xsr;

        this.isUpdated = isUpdated;
    }

    protected void _materialize() 
      throws XQueryException
    {
        assert value == null && xsr != null;

        ObjectModelFactory omFactory = isUpdated ? (ObjectModelFactory)new LinkedTreeModelFactory(  )
                                                 : (ObjectModelFactory)new TinyTreeModelFactory( 1 );

        XQueryStreamReaderToSaxon xsrs = omFactory.createXQueryStreamReaderToSaxon();

        // The reader is already positioned on an event, and process begins by calling next(), so
        // that current event must be fed in first or it would be lost.
        xsrs.processCurrentEvent( xsr, xsr.getEventType() );
        xsrs.process( xsr );

        // The result comes from the factory's current root, not from the return value of process.
        value       = Value.asValue( omFactory.getCurrentRoot() );
        // With the reader dropped and value set, later getStreamReader calls take the superclass
        // path.
        xsr         = null;
    }

    public XQueryStreamReader getStreamReader() 
        throws XQueryException
    {
        if( isReferencedOnce && value == null )
        {
            checkReleased();
            // In this branch isReferencedOnce is true, so this marks the single permitted use as
            // taken.
            isReleased = isReferencedOnce;
            return xsr;
        }
        else
        {
            return super.getStreamReader();
        }
    }

    public SequenceUngrouper getSequenceUngrouper() 
         throws XQueryException
    {
        return new Ungrouper();
    }

    private class Ungrouper implements SequenceUngrouper
    {
        private boolean hasNext = true;

        public boolean hasNext() throws XQueryException
        {
            return hasNext;
        }
    
        public Sequence next()
        {
            assert hasNext;
            // A second next() call would break the assertion, because the sequence yields itself
            // exactly once.
            hasNext = false;
            return XQueryStreamReaderSequence.this;
        }
    }
}
