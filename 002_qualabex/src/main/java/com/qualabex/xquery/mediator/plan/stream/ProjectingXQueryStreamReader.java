package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.projection.ProjectableXQueryStreamReader;
import com.qualabex.xquery.mediator.projection.StepListenerContext;
import com.qualabex.xquery.mediator.projection.Tree;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.util.XQueryException;

/**
 * Streaming version of {@link MaterializingProjectingXQueryStreamReader}. The class overrides
 * {@link com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader} to enable re-using the projecting functionality.
 * The actual stream reader is the member variable <code>sdelegate</code>, not the delegate of the super
 * class - hence all methods have to be overridden here. The delegate is used to have properly materialized nodes.
 *
 */
class ProjectingXQueryStreamReader extends com.qualabex.xquery.mediator.projection.ProjectingXQueryStreamReader implements SXQueryStreamReader,
        MaterializingSXQueryStreamReader.NamespaceContext {

    /**
     * Supplies currentNodeNr after the delegate has materialized an event.
     */
    protected MaterializingContext materializingContext;

    // variable to collect everything together
    private SXQueryStreamReader sdelegate;

    // variables for the next override in order to emulate correct behavior while materializing
    private boolean isMaterializing;
    private boolean materializeOnNext;
    /**
     * Depth one above the node where materialization started. For example, a start at depth 3 ends
     * once next() brings the depth back to 2.
     */
    private int materializingEndDepth;

    public ProjectingXQueryStreamReader(MaterializingContext materializingContext,
            Tree tree, StepListenerContext listenerContext) throws XQueryException {
        super(tree, listenerContext);
        assert materializingContext != null;
        this.materializingContext = materializingContext;
        isMaterializing = false;
    }

    /**
     * sdelegate is assigned before super.reset, and the assertion then checks that the superclass
     * took the same reader as its delegate.
     */
    public void reset(SXQueryStreamReader sdelegate) throws XQueryException {
        this.sdelegate = sdelegate;
        super.reset(sdelegate);
        assert delegate == this.sdelegate; // just if this breaks ...
        isMaterializing = false;
    }

    @Override
    protected int notifyProjectedStreamChanged(ProjectableXQueryStreamReader newProjectedReader) {
        // Keeps sdelegate in step with the superclass's projected reader, because every overridden
        // method forwards to sdelegate.
        sdelegate = (SXQueryStreamReader) newProjectedReader;
        return super.notifyProjectedStreamChanged(newProjectedReader);
    }

    SXQueryStreamReader getProjectedStream() {
        return sdelegate;
    }

    public int next() throws XQueryException {
        // super.next updates the depth and the current event first, so the checks below see the
        // new position.
        int eventType = super.next();
        if (isMaterializing) {
            // force materialization as long as we are in it
            if (materializeOnNext) {
                materializeCurrentEvent();
            }

            // end materialization if the element has ended
            if (depthContext.stepContext.currentDepth == materializingEndDepth) {
                isMaterializing = false;
            }
        }
        return eventType;
    }

    @Override
    public boolean isStreamingSubview() {
        return sdelegate.isStreamingSubview();
    }

    @Override
    public boolean isDepthCorrecting() {
        return sdelegate.isDepthCorrecting();
    }

    @Override
    public int getCurrentDepth() {
        return depthContext.stepContext.currentDepth;
    }

    public Comparable getNodeId() {
        return sdelegate.getNodeId();
    }

    // ----------------------------------------------------------
    // materializing part that will forward the code to the delegate
    // ----------------------------------------------------------

    public boolean isMaterializing() {
        return sdelegate.isMaterializing();
    }

    public Item startMaterialization(boolean materializeOnNext,
            MaterializingSXQueryStreamReader.NamespaceContext namespaceContext) throws XQueryException {
        assert depthContext.stepContext.currentEvent != 10;

        // start a new materialization if we are not materializing already
        if (isMaterializing) {
            // A nested call while already materializing starts nothing new. It keeps the outer
            // end depth, switches materializeOnNext on if asked, and returns the delegate's
            // current item.
            this.materializeOnNext |= materializeOnNext;
            return sdelegate.getCurrentMaterializedEventAsItem();
        }

        this.materializeOnNext = materializeOnNext;
        this.materializingEndDepth = depthContext.stepContext.currentDepth - 1; // the level one up
        
        // start materializing on the delegating stream reader if the event type does change the current depth level
        isMaterializing = LevelModifier[depthContext.stepContext.currentEvent] != 0;

        // The delegate always gets false because this reader materializes each following event
        // itself in next().
        return sdelegate.startMaterialization(false,
                namespaceContext == null ? this : namespaceContext);
    }

    public void materializeCurrentEvent()
            throws XQueryException {
        // make sure there is something to materialize here
        assert depthContext.stepContext.currentEvent != 10;

        // delegate
        sdelegate.materializeCurrentEvent();
    }

    public int getCurrentMaterializedEventAsNodeNumber()
            throws XQueryException {
        // The event is materialized first so that currentNodeNr refers to the current event.
        materializeCurrentEvent();
        return materializingContext.currentNodeNr;
    }

    public Item
            getCurrentMaterializedEventAsItem() throws XQueryException {
        assert depthContext.stepContext.currentEvent != 10;
        return sdelegate.getCurrentMaterializedEventAsItem();
    }

    public void endMaterialization(boolean partial) throws XQueryException {
        assert depthContext.stepContext.currentEvent != 10;

        // do not do anything when there was no materialization
        if (!sdelegate.isMaterializing()) {
            return;
        }

        // end the partial materialization by either
        // (a) finish materializing until all still open elements were closed OR
        // (b) end the materialization now, but prevent the parents from doing

        if (sdelegate.isPartiallyMaterialized()) {
            // notify only
            if (partial) {
                // partially materialized, finish part with delegate and prevent
                // parents from terminating
                sdelegate.endMaterialization(partial);
                // The delegate ends the partial materialization, and local tracking stops without
                // reading further.
                isMaterializing = false;
            }

            // materialize till the end of the document: note that this
            // materialization might
            // be ended by some other consumer, in the worst case we reach the
            // end of document
            else {
                // materialize till the matching close tag is reached
                // and then let the parents terminate
                materializeOnNext = true;
                while (isMaterializing) {
                    // Advancing through this class's next() materializes each event and clears
                    // isMaterializing at the end depth. A leaf starts no tracking: it is built
                    // whole, and the reader stays on it, since the event after it is not its own.
                    next();
                }
            }
        }
    }

    public boolean isPartiallyMaterialized() {
        // Returns false before the first reset, while sdelegate is still null.
        return sdelegate == null ? false : sdelegate.isPartiallyMaterialized();
    }

}
