package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.projection.StepListener;
import com.qualabex.xquery.util.XQueryException;

/**
 * Base class for SPhysicalOperators.
 *
 */
abstract class SPhysicalOperatorImpl implements SPhysicalOperator {
    /**
     * Every operator has a unique id consisting of a planId concatenated to the planOpId.
     */
    protected final int opId;

    /**
     * The index in the values at runtime.
     */
    protected int contextIndex = -1;

    /**
     * The variable that this operator should be able to interpret.
     */
    protected final String targetVariable;

    /**
     * Used for logging. @see GeneratorVisitor
     */
    protected final String queryForLogging;

    /**
     * Constructs a new physical operator wrapper.
     *
     * @param opId the unique plan operator id of this operator.
     * @param targetVariable the variable that an IteratorSPhysOp executing this operator should page.
     * @param queryForLogging the query to show in logging output.
     */
    protected SPhysicalOperatorImpl(int opId, String targetVariable, String queryForLogging) {
        super();
        this.opId = opId;
        assert targetVariable != null;
        this.targetVariable = targetVariable;
        this.queryForLogging = queryForLogging;
    }

    /**
     * Used to set the index of the operator in the context.
     * Each operator has a unique index in an execution plan, used to address the context.
     * SPhysicalOperator.execute(SExecutionContext scontext) can use these constants to access and
     * update its context.
     *
     * @param index index of the physical operator.
     */
    public final void setContextIndex(int index) {
        // -1 is reserved to mean "no context", so only non-negative indexes may be set.
        assert index >= 0;
        this.contextIndex = index;
    }

    /**
     * The value used to address the corresponding execution context of this operator in SExecutionContext.
     *
     * @return context index or -1 when the operator does not use a context.
     */
    public int getContextIndex() {
        return contextIndex;
    }

    /**
     * Can be used for IteratorSPhysOps as extra info
     * @return targetVariable
     */
    public final String getTargetVariable() {
        return targetVariable;
    }

    /**
     * @param loggerContext the context that includes the attributes and logger for this operation.
     */
    protected void addCommonLoggingAttributes(SPhysicalOperator.LoggerContext loggerContext) {
        assert loggerContext != null;
        // Logs only the operator half of opId.
        loggerContext.attributes.put("opId", Short.toString(getOperatorId()));
        if (queryForLogging != null) {
            loggerContext.attributes.put("expression", queryForLogging);
        }
        if (targetVariable != null) {
            loggerContext.attributes.put("targetVariable", targetVariable);
        }
    }

    public String toString() {
        return getOperatorName() + "[opId=" + String.valueOf(getOperatorId()) + ",pId=" + String.valueOf(getPlanId()) + "]";
    }

    public short getOperatorId() {
        return getOperatorId(opId);
    }

    public short getPlanId() {
        return getPlanId(opId);
    }

    protected static short getOperatorId(int opId) {
        // Keeps the low 16 bits. The cast to short makes operator ids of 0x8000 and above
        // negative.
        return (short)(opId & 0x0000FFFF);
    }

    protected static short getPlanId(int opId) {
        // Arithmetic shift: the upper 16 bits, sign included, become the plan id.
        return (short)(opId >> 16);
    }

    // ----------
    // INNER CLASSES
    // ----------

    /**
     * A listener object to be notified of other StreamTree subgraphs by SStreamProviderSPhysOp.
     * Only these classes will be able to reference an ExecutionContext and end-operation of another
     * subgraph.
     */
    protected static interface SForeignStepListener extends SStepListener {
        /**
         * Notifies that the foreign Stream tree has generated the next state.
         */
        public void nextForeignResult(SExecutionContext scontext) throws XQueryException;
    }

    //
    // Step Listeners
    //

    protected static interface SStepListener extends StepListener {

        /**
         * The unique plan id of the stream tree this step listener belongs to.
         */
        public short getPlanId();

        /**
         * The unique operator id in the planId.
         */
        public short getOperatorId();

        /**
         * When this listener is 'foreign' it should be notified when a target value is ready.
         */
        SForeignStepListener asForeignStepListener();
    }

}
