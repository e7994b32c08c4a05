/*
 * Passes on a value that another operator left in a shared slot. next returns
 * scontext.currentValue[refValueIndex] and empties that slot. execute and streamableSourceChanged
 * keep no state.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

class RefSPhysOpImpl extends SPhysicalOperatorImpl {

    /**
     * Index into scontext.currentValue; the constructor asserts that it is not -1.
     */
    protected final int refValueIndex;

    public RefSPhysOpImpl(int opId, String targetVariable, String queryForLogging,
            int refValueIndex) {
        super(opId, targetVariable, queryForLogging);
        assert refValueIndex != -1;
        this.refValueIndex = refValueIndex;
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
        // nothing to do here
    }

    @Override
    public boolean applyXmlProjection() {
        return false;
    }

    @Override
    public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
        // nothing to do here
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext)
            throws XQueryException {
        // A second next call returns null unless the slot was written again, because the first
        // call cleared it.
        SValueRepresentation val = scontext.currentValue[refValueIndex];

        // eventually remove the reference as this is not needed anymore
        if (val != null) {
            // Skipping the write when the slot is empty changes nothing, since it already holds
            // null.
            scontext.currentValue[refValueIndex] = null;
        }

        return val;
    }

    @Override
    public String getOperatorName() {
        return "RefSPhysOpImpl";
    }

    @Override
    public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
        addCommonLoggingAttributes(loggerContext);
        loggerContext.attributes.put("refValueIndex", Integer.toString(refValueIndex));

        loggerContext.beginOperator(getOperatorName());
        loggerContext.endOperator();
    }

}
