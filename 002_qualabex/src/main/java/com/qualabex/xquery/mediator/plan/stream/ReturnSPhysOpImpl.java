/*
 * Wraps one child operator and turns each step of it into the value found in a shared slot.
 * execute only forwards to the child. next advances the child, then returns and clears
 * scontext.currentValue[returnValueIndex].
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

class ReturnSPhysOpImpl extends SPhysicalOperatorImpl {
    private final SPhysicalOperator child;
    private final int returnValueIndex;

    public ReturnSPhysOpImpl(int opId, String targetVariable, SPhysicalOperator child,
            int returnValueIndex) {
        super(opId, targetVariable, null);
        assert child != null;
        this.child = child;
        assert returnValueIndex != -1;
        this.returnValueIndex = returnValueIndex;
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
        // execute child operator
        child.execute(scontext);
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext)
            throws XQueryException {
        // A null from the child marks the end of its results and is passed on before the slot is
        // read, so the slot is left untouched then.
        SValueRepresentation childVal = child.next(scontext);
        if (childVal == null) {
            return null;
        }
        // The child's own result is dropped; the value returned is whatever the slot held after
        // the child stepped, which may be null.
        SValueRepresentation val = scontext.currentValue[returnValueIndex];
        // eventually remove the reference as this is not needed anymore
        scontext.currentValue[returnValueIndex] = null;
        return val;
    }

    @Override
    public boolean applyXmlProjection() {
        return false;
    }

    @Override
    public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
        // do nothing
    }

    @Override
    public String getOperatorName() {
        return "ReturnSPhysOpImpl";
    }

    @Override
    public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
        loggerContext.attributes.put("returnValueIndex", Integer.toString(returnValueIndex));
        loggerContext.beginOperator(getOperatorName());
        // The child's log entry is nested between this operator's begin and end.
        child.log(loggerContext);
        loggerContext.endOperator();
    }

}
