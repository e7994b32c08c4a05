package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.plan.stream.SExecutionContext;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.util.XQueryException;

/**
 * Instance specific state for an ExecutionPlan.
 *
 *
 * @see ExecutionPlan
 */
public class ExecutionPlanContextImpl extends ExecutionPlanContext
{
    /** Corresponding ExecutionPlanImpl instance. */
    private ExecutionPlanImpl executionPlan;
    /** Corresponding ExecutionContext instance. */
    private ExecutionContext executionContext;
    /** In-scope variables. */
    private Sequence[] currentVariables;
    /** Root context of the operator. */
    private PhysicalOperatorContext rootContext;
    /** Shared streaming state, indexed by id. */
    private SExecutionContext.SharedStreamingContext[] sharedStreamingContext;

    /**
     * Constructor.
     *
     * @param executionContext      execution context.
     * @param executionPlan         associated plan.
     * @param nrOfCurrentVariables  number of current variables.
     * @param nrOfStreamTrees       number of streaming trees.
     */
    ExecutionPlanContextImpl(
        ExecutionContext executionContext,
        ExecutionPlanImpl executionPlan,
        int nrOfCurrentVariables,
        int nrOfStreamTrees)
    {
        // Each plan context registers itself with the execution context, so it is closed together
        // with it. The streaming array is allocated only when the plan has stream trees; otherwise
        // it stays null.
        super();
        assert executionContext != null;
        assert executionPlan != null;
        assert nrOfCurrentVariables >= 0;
        this.executionContext = executionContext;
        this.executionPlan = executionPlan;
        this.currentVariables = new Sequence[nrOfCurrentVariables];
        this.rootContext = null;
        executionContext.addClosableResource(this);
        this.sharedStreamingContext =
            nrOfStreamTrees == 0
                ? null
                : new com
                    .qualabex
                    .xquery
                    .mediator
                    .plan
                    .stream
                    .SExecutionContext
                    .SharedStreamingContext[
                nrOfStreamTrees];
    }

    /**
     * Constructor.
     *
     * @param planContext  context to copy from.
     */
    ExecutionPlanContextImpl(ExecutionPlanContextImpl planContext)
    {
        // The copy gets the same plan, execution context and array sizes, but empty slots. Values
        // are copied separately with setCurrentVariables(ExecutionPlanContextImpl). The copy
        // registers itself as its own closable resource.
        this(
            planContext.executionContext,
            planContext.executionPlan,
            planContext.currentVariables.length,
            planContext.sharedStreamingContext == null
                ? 0
                : planContext.sharedStreamingContext.length);
    }

    // ExecutionPlanContext Implementation
    /**
     * Get the execution plan.
     *
     * @return the running execution plan instance.
     */
    public ExecutionPlanImpl getExecutionPlan()
    {
        return executionPlan;
    }

    /**
     * Get the execution context.
     *
     * @return the execution context.
     */
    public ExecutionContext getExecutionContext()
    {
        return executionContext;
    }

    /**
     * Copy the current values of variables from a source into a target.
     *
     * @param target                              target.
     * @param sourceIndices                       source positions in scratch space.
     * @exception XQueryException                 on XQuery error.
     */
    public void copyCurrentVariableValues(
        ValueRepresentation[] target,
        int[] sourceIndices)
        throws XQueryException
    {
        // target[i] gets the value of slot sourceIndices[i]. For example, indices {3, 0} fill
        // target[0] from slot 3 and target[1] from slot 0. Every referenced slot must already be
        // bound, or the call fails on a null slot.
        assert target.length == sourceIndices.length;
        for (int i = 0; i < target.length; i++)
            target[i] = currentVariables[sourceIndices[i]].getValue();
    }

    /**
     * Copy the variables from a source into a target.
     *
     * @param target               target.
     * @param sourceIndices        source positions in scratch space.
     */
    public void copyCurrentVariables(Sequence[] target, int[] sourceIndices)
    {
        assert target.length == sourceIndices.length;
        // Only references are copied, so the target shares the same Sequence objects.
        for (int i = 0; i < target.length; i++)
            target[i] = currentVariables[sourceIndices[i]];
    }

    /**
     * Get the sequence at index <code>index</code> in the current variables array.
     *
     * @param index              the index into the variable array
     * @return the sequence
     */
    public Sequence getCurrentVariable(int index)
    {
        return currentVariables[index];
    }

    /**
     * Set the sequence inside the current variables array.
     *
     * @param index         index of the state to set.
     * @param seq           state value.
     */
    public void setCurrentVariable(int index, Sequence seq)
    {
        currentVariables[index] = seq;
    }

    /**
     * Set the sequences inside the current variables array.
     *
     * @param correlationvars          indices in the current-variables array.
     * @param correlationvalues        sequences to bind to the variables.
     */
    public void setCurrentVariables(
        int[] correlationvars,
        Sequence[] correlationvalues)
    {
        assert correlationvars.length == correlationvalues.length;
        for (int ix = 0; ix < correlationvars.length; ix++)
        {
            // Each index must lie within the variables array, or ArrayIndexOutOfBoundsException is
            // thrown.
            assert correlationvars[ix] >= 0;
            currentVariables[correlationvars[ix]] = correlationvalues[ix];
        }
    }

    /**
     * Set the sequences inside the current variables array for an ExecutionPlanContextImpl
     *
     * @param planContext     context to copy values from.
     */
    public void setCurrentVariables(ExecutionPlanContextImpl planContext)
    {
        // Both contexts must have the same number of variable slots. The copy is shallow: the
        // sequences are shared.
        assert currentVariables.length == planContext.currentVariables.length;
        System.arraycopy(
            planContext.currentVariables,
            0,
            currentVariables,
            0,
            currentVariables.length);
    }

    /**
     * Bind the variables in this ExecutionPlan to their counterpart in the xtuple.
     *
     * @param xtuple                             the m-xtuple containing the bindings.
     * @param scratchSpaceIndices                the indices used for correlation.
     */
    public void addXTupleBindings(XTuple xtuple, int[] scratchSpaceIndices)
    {
        // verify the correctness of the external bindings
        assert xtuple.getOperator().getVariablesSize()
            == scratchSpaceIndices.length;
        if (xtuple != null)
        {
            // A negative index marks an xtuple column with no scratch slot, and that column is
            // skipped. For example, {2, -1, 0} binds column 0 to slot 2 and column 2 to slot 0.
            for (int i = 0; i < scratchSpaceIndices.length; i++)
                if (scratchSpaceIndices[i] >= 0)
                    currentVariables[scratchSpaceIndices[i]] =
                        xtuple.getSequenceAtIndex(i);
        }
    }

    /**
     * Set the top-level context for this plan.
     *
     * @param context             the root context.
     */
    public void setRootContext(PhysicalOperatorContext context)
    {
        rootContext = context;
    }

    /**
     * Get the top-level physical operator context.
     *
     * @return the root context.
     */
    public PhysicalOperatorContext getRootContext()
    {
        return rootContext;
    }

    /**
     * Get the shared streaming context for a given id.
     *
     * @param contextId            the id of the context.
     * @return the context.
     */
    public com
        .qualabex
        .xquery
        .mediator
        .plan
        .stream
        .SExecutionContext
        .SharedStreamingContext
        getSharedStreamingContext(short contextId)
    {
        // Valid ids are 0 to nrOfStreamTrees - 1. With no stream trees the array is null, so any
        // call fails.
        assert contextId >= 0 && contextId < sharedStreamingContext.length;
        return sharedStreamingContext[contextId];
    }

    /**
     * Set the shared streaming context for a given id.
     *
     * @param contextId           id of the context.
     * @param context             the context.
     */
    public void setSharedStreamingContext(
        short contextId,
        com
            .qualabex
            .xquery
            .mediator
            .plan
            .stream
            .SExecutionContext
            .SharedStreamingContext context)
    {
        assert context != null
            && contextId >= 0
            && contextId < sharedStreamingContext.length;
        sharedStreamingContext[contextId] = context;
    }

    /**
     * Close this resource.
     *
     * @exception XQueryException       on unrecoverable error.
     */
    public void close() throws XQueryException
    {
        try
        {
            // The references are dropped in finally even if closing child resources fails. After
            // close, any call that reads the arrays fails.
            super.close();
        }
        finally
        {
            // Force GC
            currentVariables = null;
            rootContext = null;
            sharedStreamingContext = null;
        }
    }
}
