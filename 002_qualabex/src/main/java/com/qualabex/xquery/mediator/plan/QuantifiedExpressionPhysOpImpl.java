/*
 * Base for quantified-expression operators that reduce a child plan to a single boolean. execute
 * creates or reuses a QuantifiedExpressionContext, opens the child again and clears isDone. The
 * first next call then asks the subclass's computeValue for the answer and wraps it in a
 * one-variable tuple. Later calls return null until execute runs again.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

/**
 * Implementation for SOME and EVERY quantified expression operator.
 */
abstract class QuantifiedExpressionPhysOpImpl extends PhysicalOperatorImpl {
	protected PhysicalOperator child;
	protected final String satisfiesVariable;
			
	QuantifiedExpressionPhysOpImpl(ExecutionPlanImpl plan, PhysicalOperator child, String satisfiesVariable) {
		// Quantifier ONE and one variable match the single boolean tuple that next produces.
		super(Quantifier.ONE, 1);
		assert(plan != null);
		this.child = child;
		this.satisfiesVariable = satisfiesVariable;
	}
	
	public String getSatisfiesVariable() {
		return this.satisfiesVariable;
	}

	@Override
	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext opContext) throws XQueryException {
		assert(context != null);
		assert(opContext != null);
		QuantifiedExpressionContext qContext = (QuantifiedExpressionContext) opContext;
		if (qContext.isDone) {
			return null;
		} else {
			// Only return one XTuple
			qContext.isDone = true;
			Sequence seq = new Sequence(computeValue(context, qContext));
			return new XTuple(seq, this);
		}
	}
	
	@Override
	public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext opContext)
		throws XQueryException {
		assert(context != null);
		QuantifiedExpressionContext qContext = (QuantifiedExpressionContext) opContext;
		if (qContext == null) {
			qContext = new QuantifiedExpressionContext();
		}
		qContext.isDone = false;
		PhysicalOperatorContext childContext = (qContext == null) ? (null) : (qContext.child);
		qContext.child = child.execute(context, childContext);
		return qContext;
	}

	@Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);		
	}
	
	PhysicalOperator getChild() {
		return child;
	}
	
	/**
	 * Called at most once per execute, from the first next; qContext.child holds the child context
	 * that execute returned.
	 */
	protected abstract boolean computeValue(ExecutionPlanContext context, 
			QuantifiedExpressionContext qContext) throws XQueryException;
	
	protected class QuantifiedExpressionContext implements PhysicalOperatorContext {
		protected PhysicalOperatorContext child;
		/**
		 * Starts true, so next before execute yields null.
		 */
		protected boolean isDone = true;
	}
}
