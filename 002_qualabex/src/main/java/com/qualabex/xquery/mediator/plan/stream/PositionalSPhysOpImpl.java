/*
 * Produces a running position count for a stream. execute creates or reuses a PositionalSItem in
 * this operator's context slot and sets it to 0. Each next call increments that same item and
 * publishes it in the current-value slot. execute must run before next, because next reads the
 * item that execute installs.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.IntegerValue;
import com.qualabex.xquery.util.XQueryException;

/**
 * see {@link PositionalSPhysOp}
 *
 */
class PositionalSPhysOpImpl extends SPhysicalOperatorImpl {

    /**
     * Slot in scontext.currentValue where each next call stores the position item.
     */
    private final int currentValueIndex;

    public PositionalSPhysOpImpl(int opId, String targetVariable,
            int currentValueIndex) {
        super(opId, targetVariable, null);
        assert currentValueIndex != -1;
        this.currentValueIndex = currentValueIndex;
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
        // The item is created once per context and reused after that, so a repeated execute
        // restarts the count at 0 without allocating.
        PositionalSItem item = (PositionalSItem) scontext.operatorContext[contextIndex];
        if (item == null) {
            scontext.operatorContext[contextIndex] = item = new PositionalSItem();
        }
        item.value = 0;
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext) throws XQueryException {
        PositionalSItem position = (PositionalSItem) scontext.operatorContext[contextIndex];
        // Incrementing before publishing makes positions 1-based: after execute, three calls
        // return 1, 2 and 3. next has no end condition, so it never returns null.
        position.value++;
        // The same object is stored and returned each time, so anyone holding an earlier result
        // sees the new count.
        scontext.currentValue[currentValueIndex] = position;
        return position;
    }

    @Override
    public String getOperatorName() {
        return "PositionalSPhysOpImpl";
    }

    @Override
    public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
        addCommonLoggingAttributes(loggerContext);
        loggerContext.attributes.put("currentValueIndex", Integer.toString(currentValueIndex));

        loggerContext.beginOperator(getOperatorName());
        loggerContext.endOperator();
    }

    @Override
    public boolean applyXmlProjection() {
        return false;
    }

    @Override
    public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
        // do nothing
    }

    public static final class PositionalSItem implements SValueRepresentation {

        private long value = 0;

        /**
         * Get the position in its integer form.
         * @return value
         */
        public long asLong() {
            return value;
        }

        /**
         * Get the position in its integer value item form.
         * @return value
         */
        public IntegerValue asItem() {
            // A new IntegerValue is built from the count at call time, so it keeps that number
            // when the counter moves on.
            return Int64Value.makeIntegerValue(value);
        }

        @Override
        public SItem trySingleton() {
            return new SItem(asItem());
        }

        @Override
        public int getQuantifier() {
            return 0;
        }

        @Override
        public SSequence iterate() {
            return trySingleton().iterate();
        }

        @Override
        public String toString() {
            return "position: " + value;
        }

    }

}
