/*
 * Evaluates one compiled expression, selected by functionIndex, through the context's
 * ExpressionEvaluator and streams the resulting sequence as tuples. execute must run before next:
 * it evaluates the whole expression once and stores the sequence's ungrouper in a per-run context.
 * next then drains that ungrouper, wrapping each part it returns in an XTuple owned by this
 * operator.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Physical operator that evaluates an expression and returns its items
 * one tuple at a time.
 */
class EvaluateExpressionPhysOpImpl extends PhysicalOperatorImpl {
    ExecutionPlanImpl plan;
    private int functionIndex;

    class EvaluateExpressionContext implements PhysicalOperatorContext {
        private SequenceUngrouper sequenceUngrouper;
    }
    
    EvaluateExpressionPhysOpImpl(int quantifier, ExecutionPlanImpl plan,
            int functionIndex) 
    {
        super(quantifier, 1);
        this.plan = plan;
        this.functionIndex = functionIndex;
    }

    public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
    throws XQueryException
    {
        assert planContext != null;
    
        EvaluateExpressionContext context = (EvaluateExpressionContext) operatorContext;
        
        // A null context means a first run; a passed-in context is reused with its ungrouper
        // replaced, so re-executing starts from a fresh evaluation.
        if (context == null) {
            context = new EvaluateExpressionContext();
        }
        
        Sequence sequence = planContext.getExecutionContext().getExpressionEvaluator().evaluateExpressionToSequence(functionIndex, planContext);
        context.sequenceUngrouper = sequence.getSequenceUngrouper();
  
        return context;
    }


    /**
     * @see com.qualabex.xquery.mediator.plan.PhysicalOperator#next(com.qualabex.xquery.mediator.plan.ExecutionPlanContext, com.qualabex.xquery.mediator.plan.PhysicalOperatorContext)
     */
    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext) throws XQueryException 
    {
        assert planContext != null;
        assert operatorContext != null;

        EvaluateExpressionContext context = (EvaluateExpressionContext) operatorContext;
        XTuple next = null;

        // Returns null once the ungrouper is exhausted, which callers such as DefaultPlanIterator
        // treat as the end of input.
        if (context.sequenceUngrouper.hasNext()) {
            next = new XTuple(context.sequenceUngrouper.next(), this);
        }
 
        return next;
    }
    
    int getFunctionIndex() {
        return functionIndex;
    }
   
    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
}
