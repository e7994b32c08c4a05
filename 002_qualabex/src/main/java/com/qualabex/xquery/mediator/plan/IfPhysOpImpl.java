package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Chooses one of two child plans on each execute(), using a boolean expression. next() then
 * streams only from the chosen child.
 */
class IfPhysOpImpl extends PhysicalOperatorImpl
	implements TwoChildrenPhysOp {
	
	// index into the Expression array to test for the condition
	private int conditionIndex;
	private PhysicalOperator thenChild;
	private PhysicalOperator elseChild; 

	IfPhysOpImpl( int quantifier,
				  int conditionIndex, 
				  PhysicalOperator thenChild,
				  PhysicalOperator elseChild ) {
		super(quantifier, 1);
		this.conditionIndex = conditionIndex;
		this.thenChild = thenChild;
		this.elseChild = elseChild;
	}
	
	public int getConditionIndex() {
		return this.conditionIndex;
	}
	
	public PhysicalOperator getLeftChild() {
		return this.thenChild; 
	}
	public PhysicalOperator getRightChild() {
		return this.elseChild;
	}
	
	public PhysicalOperatorContext execute( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );
		IfContext ifContext = (IfContext) operatorContext;
		
		if (ifContext == null) {
			// The first execute() creates the context. Later calls reuse it, so each branch keeps
			// its own child context across re-executions.
			ifContext = new IfContext();
		}

		ExpressionEvaluator evaluator = planContext.getExecutionContext().getExpressionEvaluator();
		boolean result = 
			evaluator.evaluateBooleanExpression(conditionIndex, planContext);
		
		/* remember the result of the if-Condition
		 * in case the execute method is called twice,
		 * then the production would get twice the condition 
		 * with could be wrong if the condition is
		 * based on a loop variable, which is incremented in the mean time
		 */
		ifContext.isThen = result;
		if (result) {
			ifContext.thenChild = thenChild.execute(planContext, ifContext.thenChild);
		} else {
			// Only the chosen branch is re-executed. The other branch keeps whatever state it had.
			ifContext.elseChild = elseChild.execute(planContext, ifContext.elseChild);
		}
		return ifContext;
	}
	
	public XTuple next( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );
		assert( operatorContext != null );

		// The branch comes from the flag stored by execute() and is not re-evaluated, so binding
		// changes after execute() cannot switch branches.
		IfContext ifContext = (IfContext) operatorContext;
		
		// take the next value from the branch chosen in execute
		if (ifContext.isThen) {
			return thenChild.next( planContext, ifContext.thenChild );
		} else {
			return elseChild.next( planContext, ifContext.elseChild );
		}
	}
	
	public void accept(ExecutionPlanVisitor visitor)
		throws XQueryException {

		visitor.visit( this );
	}
	
	class IfContext implements PhysicalOperatorContext {
		private PhysicalOperatorContext thenChild;
		private PhysicalOperatorContext elseChild;
		private boolean isThen;
	}
}
