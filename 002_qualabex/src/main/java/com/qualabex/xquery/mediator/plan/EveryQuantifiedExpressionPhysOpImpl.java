/*
 * Decides an every-quantified expression by pulling tuples from the child operator, whose value at
 * index 0 is tested for each binding.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * A Physical Operator Implementation for QuantifiedExpressions of the form 
 * <code>
 * every $v in ... satisfies ...
 * </code>
 */
public class EveryQuantifiedExpressionPhysOpImpl extends QuantifiedExpressionPhysOpImpl 
{

    EveryQuantifiedExpressionPhysOpImpl(ExecutionPlanImpl plan, 
            PhysicalOperator child, String satisfiesVariable) 
    {
        super(plan, child, satisfiesVariable);
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.plan.ExecutionPlanPart#accept(com.qualabex.xquery.mediator.plan.ExecutionPlanVisitor)
     */
    public void accept(ExecutionPlanVisitor visitor) throws XQueryException 
    {
        visitor.visit(this);
    }

    /**
     * Stops at the first tuple whose effective boolean value is false and returns false; if the
     * child runs out first, even with no tuples at all, it returns true. For example, true, true,
     * end gives true, while true, false stops after two tuples with false.
     */
    protected boolean computeValue(ExecutionPlanContext planContext,
            QuantifiedExpressionContext context)
            throws XQueryException 
    {
        XTuple xt;          
        do 
        {
            xt = child.next(planContext, context.child);
            if (xt == null) 
            {
                return true;
            }
        } while (xt.getEffectiveBooleanValueAtIndex(0));
        return false;
    }

}
