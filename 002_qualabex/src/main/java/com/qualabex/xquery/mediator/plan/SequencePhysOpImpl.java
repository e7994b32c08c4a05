package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

//
// The SequencePhysOp implements the comma operator.  That operator works on n
// expressions; the resulting entity is the concatenation of their results in
// the order in which the expressions are listed.
//

/**
 * Implements the XQuery "Sequence" physical operator system using one source
 * operator for each child and then following the sequence of child operators
 * in order, one at a time.
 */
class SequencePhysOpImpl extends PhysicalOperatorImpl {
    /**
     * Creates a itself and initializes it.
     *
     * @param quantifier The Quantifier of this operator.
     * @param children The list of children (one per sequence to implement).
     * @param externalIndices The indices of the variables restored before each child runs.
     */
    SequencePhysOpImpl(int quantifier, PhysicalOperator[] children, int[] externalIndices) {
        // The output always has one variable; next asserts this for every child tuple.
        super (quantifier, 1);
        this.children = children;
	this.externalIndices = externalIndices;
    }

    /**
     * Return the child operators for this operator.  For a Sequence,
     * we can have any number of operators.
     */
    PhysicalOperator[] getChildren() {
        return children;
    }

    public PhysicalOperatorContext
    execute (ExecutionPlanContext planContext,
             PhysicalOperatorContext  operatorContext)
        throws XQueryException
    {
        assert planContext != null;

        SequenceContext context = (SequenceContext) operatorContext;

        if (context == null) {
            context = new SequenceContext();
        }

        // reset saves the current values of the external variables before the first child runs.
        // They are restored before each later child, so bindings made by earlier children do not
        // leak into it.
        context.reset (planContext);

        // With no children nothing is executed, and next returns null at once.
        if (children.length != 0) {
            context.childContext[context.currentChild] =
                children[context.currentChild].execute (planContext,
						      context.childContext[context.currentChild]);
        }

        return context;
    }

    public XTuple next(ExecutionPlanContext  planContext,
                       PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert planContext != null;
        assert operatorContext != null;

        SequenceContext   context = (SequenceContext) operatorContext;
        XTuple            nextXTuple;

        while (context.currentChild < children.length) {

            nextXTuple = children[context.currentChild].next(planContext, context.childContext[context.currentChild]);
            assert nextXTuple == null || nextXTuple.getOperator().getVariablesSize() == 1;

            if (nextXTuple != null)
                return nextXTuple;
            // A child is executed only after the previous one returns null, so results follow the
            // order of the children.
            context.currentChild++;
            if (context.currentChild < children.length) {
                planContext.setCurrentVariables (externalIndices, context.savedCurrentVariables);
                context.childContext[context.currentChild] =
                    children[context.currentChild].execute (planContext,
                           context.childContext[context.currentChild]);
            }
        }

        return null;
    }

    /**
     * @see PhysicalOperator#accept */
    public void accept (ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit (this);
    }

    private class SequenceContext implements PhysicalOperatorContext {
        PhysicalOperatorContext[] childContext;
        int                 currentChild;
        Sequence[]          savedCurrentVariables;

        SequenceContext() {
            // The arrays are sized from the operator's children and indices. Child contexts are
            // kept so that they are reused across executions.
            childContext      = new PhysicalOperatorContext[children.length];
            savedCurrentVariables     = new Sequence[externalIndices.length];
        }

        public void reset (ExecutionPlanContext planContext) {
            currentChild = 0;
            planContext.copyCurrentVariables (savedCurrentVariables, externalIndices);
        }
    }

    private final PhysicalOperator[] children;
    private final int[]              externalIndices;
}
