package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * PhysicalOperator that handles a 'some' quantified expressions in the
 * algebraic plan-tree.
 */
public class SomeQuantifiedExpressionPhysOpImpl
    extends QuantifiedExpressionPhysOpImpl
{

    /**
     * Constructor.
     * @param plan the execution plan
     * @param child the child operator
     * @param satisfiesVariableName name of the variable referenced in the satisfies clause
     */
    SomeQuantifiedExpressionPhysOpImpl(ExecutionPlanImpl plan, PhysicalOperator child,
                                       String satisfiesVariableName)
    {
        super(plan, child, satisfiesVariableName);
    }

  /**
   * {@inheritDoc}
   */
    @Override
    public void accept(ExecutionPlanVisitor visitor)
       throws XQueryException
    {
        visitor.visit(this);
    }

   /**
   * {@inheritDoc}
   */
    @Override
    protected boolean computeValue(ExecutionPlanContext planContext,
                                   QuantifiedExpressionContext context)
       throws XQueryException
    {
        // iterate trough all tuple of the child and check if one satisfies the predicate
        while (true) {
            // Child tuples are pulled lazily. The loop stops at the first tuple whose first column
            // has a true effective boolean value, so later child tuples are never fetched.
            XTuple xt = child.next(planContext, context.child);
            // An exhausted child, including one that had no tuples at all, means no binding
            // satisfied the predicate, so 'some' yields false.
            if (xt == null)
                return false;
            if (xt.getEffectiveBooleanValueAtIndex(0))
                return true;
        }
    }



}
