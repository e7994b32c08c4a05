package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.projection.ProjectableXQueryStreamReader;

/**
 * Represents and extends an XQueryStreamReader in order to be used by the
 * stream plan evaluation.
 */
interface SXQueryStreamReader extends ProjectableXQueryStreamReader, MaterializingSXQueryStreamReader {
    /**
     * When true, SXTupleSequence wraps the reader in SItemSubSXQueryStreamReader instead of
     * handing it out directly.
     */
    boolean isStreamingSubview();

    /**
     * @return the current depth of the stream
     */
    int getCurrentDepth();

    /**
     * @return <code>true</code> if this reader enforces depth correction by also
     * sending end element and end document events.
     */
    boolean isDepthCorrecting();
}
