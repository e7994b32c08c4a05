/*
 * A physical operator that can also hand out a PlanIterator over its results for a given plan
 * context.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.XQueryException;

public interface PlanIteratorProducer extends PhysicalOperator {
  PlanIterator getPlanIterator(ExecutionPlanContext planContext) throws XQueryException;
}
