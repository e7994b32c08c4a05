package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

/**
 * Interface that notifies when sources stream out new tuples.
 */
interface SourceListener
{
    /**
     * Shared zero-length array, so code with no listeners need not allocate one.
     */
    public static final SourceListener[] EmptySourceListenerArray = new SourceListener[0];
    
    /**
     * Notify listener that streamed XTuple is available.
     */
    public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException;
    
    public boolean applyXmlProjection();
}
