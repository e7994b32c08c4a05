package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Implements the "Select" physical operator by calling the
 * expression evaluator one XTuple at a time.
 */
class SelectPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp {
    private PhysicalOperator child;
    private int		 filterIndex;
    private int []       childIndices;

    /**
     * Creates a itself and initializes it.
     *
     * @param filterIndex The index of the filter expression.
     * @param child The child PhysicalOperator.
     * @param childIndices The variable indices getting in this PhysicalOperator.
     */
    SelectPhysOpImpl(int filterIndex, PhysicalOperator child, int [] childIndices)
                            throws XQueryException
    {
        // The quantifier and variable count match the child, because the filter only drops tuples.
        super (child.getQuantifier(), child.getVariablesSize());

        assert child.getVariablesSize() == childIndices.length;

        this.child            = child;
        this.childIndices     = childIndices;
        this.filterIndex      = filterIndex;
    }

    public PhysicalOperatorContext
    execute (ExecutionPlanContext planContext,
             PhysicalOperatorContext  operatorContext)
        throws XQueryException
    {
        assert planContext != null;

        // Select keeps no context of its own; the child's context is passed through and used by
        // next.
        return child.execute(planContext, operatorContext);
    }

    public XTuple next(ExecutionPlanContext  planContext,
                       PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert planContext != null;
        assert operatorContext != null;
        assert filterIndex != -1;

        XTuple  nextXTuple;

        nextXTuple = child.next (planContext, operatorContext);
        while (nextXTuple != null) {
            // The tuple's values are bound at childIndices before the filter expression is
            // evaluated.
            planContext.addXTupleBindings (nextXTuple, childIndices);

            if (planContext.getExecutionContext().getExpressionEvaluator().evaluateBooleanExpression(filterIndex, planContext)) {
                nextXTuple.setOperator (this);
                break;
            }

            // Rejected tuples are released before the next one is pulled. Accepted tuples are
            // relabeled with this operator, and null is returned once the child is exhausted.
            nextXTuple.release();
            nextXTuple = child.next (planContext, operatorContext);
        }

        return nextXTuple;
    }

    /**
     * @see PhysicalOperator#accept
     */
    public void accept (ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit (this);
    }

    /**
     * @see PhysicalOperator#getChild
     */
    public PhysicalOperator getChild() {
        return child;
    }

    //
    // Getters for the filter index and the child indices.
    //

    int getFilterIndex() {
        return filterIndex;
    }

    int [] getChildIndices() {
        return childIndices;
    }
}
