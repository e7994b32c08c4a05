package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.XQueryException;

/**
 * Phys. op. that can be reset. This interface must be implemented
 * by all resetable physical operators.
 */
public interface ReseteablePhysOp extends PhysicalOperator {
	/**
	 * Resets this phys. op. with the given context. The given context must
	 * be the context that was returned by the last call to execute().
	 * @param context Execution context
	 * @param physOpContext Reset phys. op. context
	 * @throws XQueryException if the reset fails
	 */
	public void reset(ExecutionPlanContext context, PhysicalOperatorContext physOpContext) throws XQueryException;
}
