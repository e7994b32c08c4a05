package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.util.XQueryException;

/**
 * Execution context for {@link SExecutionPlan}. Not that for a stream the same context has to be provided for all
 * participating {@link SExecutionPlan} in order to be able to hold stream related information in there.
 * <p>
 * 
 * <ul>
 * <li>Note that you must ensure that {@link #reset()} is called before the instance can be recycled</li>
 * <li>Do not use this object in more than one thread</li>
 * </ul>
 * </p>
 * 
 */
public final class SExecutionContext implements PhysicalOperatorContext {

    /**
     * The implementor of this interface is used to communicate errors and exceptions from
     * the {@link SExecutionContext} to the {@link SExecutionPlan} which can create an
     * appropriate {@link XQueryException}.
     */
    public static interface PlanExceptionFactory {

        /**
         * Creates a {@link XQueryException} that can be thrown to the
         * {@link ExecutionContext}.
         * 
         * @param cause
         * @param message
         */
        public XQueryException createException(Throwable cause, String message);

        /**
         * @see PlanExceptionFactory#createException(Throwable, String)
         */
        public XQueryException createException(Throwable cause);

        /**
         * Provide to be used the event of an internal execution error.
         */
        public XQueryException createIntenalError();

    }

    /**
     * This context provides the resources that are shared between all {@link SExecutionContext}.
     * The context has to be initialized before the {@link SExecutionContext} is created.
     * <p>
     * The shared context
     * <ul>
     * <li>provides access to shared streams in order to access shared componentes</li>
     * <li>keeps track of references between the header and the body stream</li>
     * <li>guarantees that all exceptions can be reported to a single {@link ExecutionContext}</li>
     * <li>tracks the level of element names so that the depth can be computed in steps if needed</li>
     * </ul>
     * </p>
     */
    public static class SharedStreamingContext {

        /** initialized by the {@link SExecutionContext} when it is created the first time */
        ExecutionContext executionContext;

        /** initialized by the {@link SExecutionContext} when it is created the first time */
        ExecutionPlanContext executionPlanContext;

        /** initialized by the {@link SExecutionContext} when it is created the first time */
        MaterializingContext materializingContext;
        
        LocationProvider locationProvider;

        // initialized by the SExecutionContext when it is created the first time
        TripleStack levelCorrectingNameStack;

        // initialized by the SExecutionContext when it is created the first time
        Object[] headerBodyContext;

        SharedStreamingContext() {
        }

        /**
         * levelCorrectingNameStack is not checked because it is null when the first plan does not
         * require it.
         */
        boolean isInitialized() {
            return executionContext != null && executionPlanContext != null
                    && materializingContext != null;
        }
    }

    // reference to avoid the requirement of multiply working context in the
    // case of node construction e.g.
    final SExecutionPlan plan;
    /**
     * There is one instance per stream tree. The plan with pId 0 creates it and registers it under
     * stId, and the other plans look it up.
     */
    final SharedStreamingContext shared;
    
    // this is just an array to allow for fast access to things
    final Object[] operatorContext;

    /**
     * Operators exchange values through these slots by index, for example the position slot and
     * the return slot.
     */
    final SValueRepresentation[] currentValue;

    // functional properties
    boolean isStreaming;
    boolean beforeFirst;

    final SourceRefSPhysOpImpl.SourceResources sourceResources;

    /**
     * This is just for fast lookup, needs to be reset for every new context
     */
    boolean atEnd;

    SExecutionContext(SExecutionPlan executionPlan, ExecutionPlanContext executionPlanContext) {
        assert executionPlan != null;
        assert executionPlan.nrOfOperators >= 1;
        assert executionPlanContext != null;

        // set the variables final that have to be shared between all evaluation
        // contexts
        this.plan = executionPlan;

        // the first plan of the stream tree creates the shared context, the others look it up
        if (plan.pId == 0) {
            // The plan with pId 0 must be constructed before any other plan of the same stream
            // tree. Otherwise the lookup below finds no shared context.
            this.shared = new SharedStreamingContext();
            this.shared.executionPlanContext = executionPlanContext;
            this.shared.executionContext = executionPlanContext.getExecutionContext();
            this.shared.levelCorrectingNameStack = plan.ensureLevelCorrectingNameStack ? new TripleStack()
                    : null;
            // There is one entry per plan in the stream tree.
            this.shared.headerBodyContext = new Object[plan.nrOfPlansInStreamTree];
            // registers itself with the shared context
            new MaterializingContext(shared);
            this.shared.executionPlanContext.setSharedStreamingContext(executionPlan.stId, shared);
        }
        else {
            // Only the first plan may request the name stack, since only that plan creates it.
            assert plan.isIntermediate;
            assert !plan.ensureLevelCorrectingNameStack;
            shared = executionPlanContext.getSharedStreamingContext(executionPlan.stId);
            assert shared != null;
        }
        assert this.shared.isInitialized();

        // Operator state is created lazily by each operator in its own slot, for example the
        // PositionalSItem.
        this.operatorContext = new Object[executionPlan.nrOfOperators];
        this.currentValue = new SValueRepresentation[executionPlan.nrOfCurrentValues];

        // only want the head to close the resources
        sourceResources = plan.isIntermediate ? null : new SourceRefSPhysOpImpl.SourceResources();
        // Only a non-intermediate plan owns SourceResources. Registering them lets the plan
        // context close them as well.
        if (sourceResources != null) {
            executionPlanContext.addClosableResource(sourceResources);
        }

        beforeFirst = true;
        atEnd = false;
    }

    /**
     * Recycling the execution context. This is not cheap but this should be called
     * quickly before the object can be re-used.
     */
    public void reset() {

        // reset the variables with references - do not reset the count
        for (int ix = 0; ix < currentValue.length; ix++) {
            // Only the values are dropped. The operatorContext objects are kept so operators can
            // reuse their state.
            currentValue[ix] = null;
        }

        // delete the element names
        if (plan.pId == 0 && shared.levelCorrectingNameStack != null) {
            // The stack is shared by all plans, so only the plan with pId 0 clears it.
            shared.levelCorrectingNameStack.clear();
        }

        // leave the operator alone here since they can be reused: state, start, parameter
        // but still flag that we are at the beginning of the stream again ...
        beforeFirst = true;
        atEnd = false;

    }

    /**
     * Make sure that all resources are closed.
     * 
     * @throws XQueryException if a resource cannot be closed properly (should be ignored,
     *         just log)
     */
    public void close() throws XQueryException {
        // Only the first failure is kept and rethrown. Closing still marks the context as atEnd.
        XQueryException closeResourceException = null;
        if (sourceResources != null) {
            try {
                sourceResources.close();
            }
            catch (XQueryException pe) {
                // just remember this one and try to continue
                if (closeResourceException == null) {
                    closeResourceException = pe;
                }
            }
        }

        atEnd = true;

        if (closeResourceException != null) {
            throw closeResourceException;
        }
    }

    public String toString() {
        if (plan == null) {
            return "!!! CONTEXT CLOSED !!!";
        }
        else {
            return "Execution context for " + plan.toString();
        }
    }
}
