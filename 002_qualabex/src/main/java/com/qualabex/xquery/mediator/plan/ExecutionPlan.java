package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XQueryException;

/**
 * Interface for defining new execution trees.
 *
 * @see ExecutionPlanContext
 */
public interface ExecutionPlan extends ClosableResource
{
    /**
     * Executes any initial queries and returns a query iterator.
     * @param executionContext the context that launched this query.
     * @return the results of the query.
     * @exception XQueryException     thrown on evaluation error.
     */
    public PlanIterator executeQuery(ExecutionContext executionContext)
        throws XQueryException;
}
