package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Implements the last physical operator.  This class handles the output to the invoker.
 */
class ReturnPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp {
    private PhysicalOperator   child;

    /**
     * Creates a itself and initializes it.
     *
     * @param child The source of the nodes.
     */
    ReturnPhysOpImpl (PhysicalOperator child) {
        // The output tuples always carry one variable, matching the single-variable child asserted
        // below.
        super (child.getQuantifier(), 1);

        assert child.getVariablesSize() == 1;

        this.child  = child;
    }

    public PhysicalOperatorContext
    execute (ExecutionPlanContext planContext,
             PhysicalOperatorContext  operatorContext)
        throws XQueryException
    {
        assert planContext != null;

        ReturnContext  context = (ReturnContext) operatorContext;

        if (context == null) {
            context = new ReturnContext();
        }

        // Both fields are reset so that a reused context restarts cleanly; a leftover ungrouper
        // would hand out items from the previous run.
        context.sequenceUngrouper = null;
        context.isDone            = false;
        context.child             = child.execute (planContext, context.child);

        return context;
    }

    public XTuple next(ExecutionPlanContext  planContext,
                       PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert planContext != null;
        assert operatorContext != null;

        ReturnContext  context = (ReturnContext) operatorContext;

        //
        // See the while loop below.  The goal here is to return items
        // from each sequence in the var tuple one at a time.  However, each
        // sequence might be empty, so we sometimes need to move to the next
        // var tuple.
        //

        while (! context.isDone) {
            if (context.sequenceUngrouper == null) {
                // context.sequenceUngrouper shall be null only when either
                // isDone holds true or until both "if" blocks below shall be executed.
                context.sequenceUngrouper = getNextSequenceUngrouper (planContext, context);
            }

            // getNextSequenceUngrouper sets isDone when the child is exhausted, so this check must
            // come after the fetch.
            if (context.isDone) {
                context.sequenceUngrouper = null;

                return null;
            }

            // An empty sequence yields nothing here; the loop then drops the ungrouper and pulls
            // the next child tuple instead of returning null early.
            if (context.sequenceUngrouper.hasNext()) {
                Sequence seq = context.sequenceUngrouper.next();

                //
                // "this" operator is used here to return the "returnExpr"
                // variable from FLWORExpr to the invoker.
                //

                return new XTuple (seq, this);
            }

            //
            // Time to move to the next var tuple.
            //

            context.sequenceUngrouper = null;
        }

        // Reached only when isDone was already true on entry, so calls after exhaustion keep
        // returning null.
        return null;
    }

    /**
     * @see PhysicalOperator#getChild
     */
    public PhysicalOperator getChild() {
        return child;
    }

    /**
     * @param visitor The visitor to visit this physical operator.
     */
    public void accept (ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit (this);
    }

    //
    // Gets the next sequence ungrouper to iterate over one sequence at a time.
    //

    private SequenceUngrouper getNextSequenceUngrouper (ExecutionPlanContext  planContext,
                                                        ReturnContext         context)
        throws XQueryException
    {
        XTuple nextXTuple = child.next (planContext, context.child);

        if (nextXTuple == null) {
            context.isDone = true;
            return null;
        }

        // Only index 0 is read because the child always has exactly one variable.
        return nextXTuple.getSequenceAtIndex (0).getSequenceUngrouper();
    }

    /**
     * Per-execution state lives here rather than in the operator, so one operator can be run with
     * separate contexts.
     */
    class ReturnContext implements PhysicalOperatorContext {
        private PhysicalOperatorContext   child;
        private SequenceUngrouper sequenceUngrouper;
        private boolean           isDone;
    }
}
