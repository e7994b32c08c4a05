package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.util.ClosableResourceManager;
import com.qualabex.xquery.util.XQueryException;

/**
 * Instance specific state for an ExecutionPlan.
 *
 *
 * @see ExecutionPlan
 */
public abstract class ExecutionPlanContext extends ClosableResourceManager
{
    /**
     * Get the execution plan.
     *
     * @return the running execution plan instance.
     */
    public abstract ExecutionPlanImpl getExecutionPlan();

    /**
     * Get the execution context.
     *
     * @return the execution context.
     */
    public abstract ExecutionContext getExecutionContext();

    /**
     * Copy the current values of variables from a source into a target.
     *
     * @param target                                target.
     * @param sourceIndices                         source positions in scratch space.
     * @exception XQueryException                   on XQuery error.
     */
    public abstract void copyCurrentVariableValues(
                                                   ValueRepresentation[] target,
                                                   int[] sourceIndices)
        throws XQueryException;

    /**
     * Copy the variables from a source into a target.
     *
     * @param target                                target.
     * @param sourceIndices                         source positions in scratch space.
     */
    public abstract void copyCurrentVariables(
                                              Sequence[] target,
                                              int[] sourceIndices);

    /**
     * Get the sequence at index <code>index</code> in the current variables array.
     *
     * @param index              the index into the variable array
     * @return the sequence
     */
    public abstract Sequence getCurrentVariable(int index);

    /**
     * Bind the variables in this ExecutionPlan to their counterpart in the xtuple.
     *
     * @param xtuple                          the m-xtuple containing the bindings.
     * @param scratchSpaceIndices             the indices used for correlation.
     */
    public abstract void addXTupleBindings(XTuple xtuple,
                                           int[] scratchSpaceIndices);

    /**
     * Set the sequence inside the current variables array.
     *
     * @param index                  index of the state to set.
     * @param seq                    state value.
     */
    public abstract void setCurrentVariable(int index, Sequence seq);

    /**
     * Set the sequences inside the current variables array.
     *
     * @param correlationvars         indices in the current-variables array.
     * @param correlationvalues       sequences to bind to the variables.
     */
    public abstract void setCurrentVariables(int[] correlationvars,
                                             Sequence[] correlationvalues);

    /**
     * Set the top-level context for the plan.
     *
     * @param context                      the root context.
     */
    public abstract void setRootContext(PhysicalOperatorContext context);

    /**
     * Get the top-level physical operator context.
     *
     * @return the root context.
     */
    public abstract PhysicalOperatorContext getRootContext();

    /**
     * Get the shared streaming context for a given id.
     *
     * @param contextId            the id of the context.
     * @return the context.
     */
    public abstract com.qualabex.xquery.mediator.plan.stream.SExecutionContext.SharedStreamingContext
        getSharedStreamingContext(short contextId);

    /**
     * Set the shared streaming context for a given id.
     *
     * @param contextId             id of the context.
     * @param context               the context.
     */
    public abstract void setSharedStreamingContext(short contextId,
        com.qualabex.xquery.mediator.plan.stream.SExecutionContext.SharedStreamingContext context);
}
