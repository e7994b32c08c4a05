package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.plan.ExecutionPlanSerializer;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Physical Operators.
 * Physical Operators can have an SSequence or an SItem as input.
 */

interface SPhysicalOperator extends SourceListener {
    /**
     * Shared end-of-input marker object used by all operator implementations.
     */
    static final Object AtEnd = createAtEnd();

    static Object createAtEnd() {
        return "At end";
    }

    /**
     * Used to set the index of the operator in the context.
     * Each operator has a unique index in an execution plan, used to address the context.
     * SPhysicalOperator.execute(SExecutionContext scontext) can use these constants to access and
     * update its context.
     *
     * @param index index of the physical operator.
     */
    void setContextIndex(int index);

    /**
     * The value used to address the corresponding execution context of this operator in SExecutionContext.
     *
     * @return context index or -1 when the operator does not use a context.
     */
    int getContextIndex();

    /**
     * Can be used for IteratorSPhysOps as extra info
     * @return targetVariable
     */
    String getTargetVariable();

    /**
     * Called once, on the first next() of a streaming plan, before any call to
     * next(SExecutionContext).
     */
    void execute(SExecutionContext scontext) throws XQueryException;

    /**
     * Returns one value per call; null signals that the operator has no more values.
     */
    SValueRepresentation next(SExecutionContext scontext) throws XQueryException;

    String getOperatorName();

    void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException;

    //
    // UTILITY CLASSES
    //

    public static class LoggerContext {
        public final ExecutionPlanSerializer executionPlanSerializer;
        public final TreeSerializer treeSerializer;
        public final Map attributes;

        /**
         * A null map is replaced by a new TreeMap. The map is cleared after each beginOperator, so
         * it only holds attributes put for the node being opened.
         */
        public LoggerContext(ExecutionPlanSerializer executionPlanSerializer, Map attributes) {
            super();
            assert executionPlanSerializer != null;
            this.executionPlanSerializer = executionPlanSerializer;
            this.treeSerializer = executionPlanSerializer.getTreeSerializer();
            this.attributes = attributes == null ? new TreeMap() : attributes;
        }

        public void beginOperator(String name) {
            treeSerializer.beginNode(name, attributes);
            attributes.clear();
        }

        public void endOperator() {
            treeSerializer.endNode();
        }
    }
}
