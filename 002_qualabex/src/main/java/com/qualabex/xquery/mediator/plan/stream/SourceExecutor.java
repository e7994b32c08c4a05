/*
 * Base for plan sources that build an Iterator from an execution context, hold a fixed
 * non-negative value index and report a quantifier.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

abstract class SourceExecutor {
    final int currentValueIx;

    public SourceExecutor(int currentValueIx) {
        assert currentValueIx >= 0;
        this.currentValueIx = currentValueIx;
    }

    public abstract int getQuantifier();

    public abstract Iterator execute(SExecutionContext scontext) throws XQueryException;
    public abstract void log(SPhysicalOperator.LoggerContext loggerContext);
}
