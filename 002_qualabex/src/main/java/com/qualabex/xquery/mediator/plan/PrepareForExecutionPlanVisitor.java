/*
 * Walks a physical execution plan depth-first and calls prepareForExecution on the operators it
 * reaches, always with the one ExecutionContext given at construction. Most visit methods first
 * send the visitor into the operator's sub-plans and then prepare the operator itself, so those
 * sub-plans are ready before their parent. Source-like operators with no sub-plan accessor used
 * here are prepared directly. For two-child operators the order differs: the join variants and if
 * visit the right child before the left, while product visits left then right. The apply-updates
 * operator is the exception: only its child is visited.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.XQueryException;

/**
 * Holds no record of which operators it has already prepared, so an operator reachable through two
 * parents would be prepared once per path.
 */
class PrepareForExecutionPlanVisitor implements ExecutionPlanVisitor {

	/**
	 * Set once in the constructor and never reassigned; the same object goes to every
	 * prepareForExecution call.
	 */
	private ExecutionContext executionContext;
	
	PrepareForExecutionPlanVisitor(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}
	
	/**
	 * General visitor
	 */
	@Override
	public void visit(PhysicalOperatorImpl op) throws XQueryException {
		// With assertions enabled, dispatch reaching this catch-all overload fails here; with them
		// disabled, the operator is prepared but none of its children are visited.
		assert(false);		
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(ApplyUpdatesPhysOpImpl op) throws XQueryException {
		// Only the child plan is prepared; this visitor makes no prepareForExecution call on the
		// apply-updates operator itself.
		op.getChild().accept(this);
	}

	@Override
	public void visit(BatchJoinPhysOpImpl op) throws XQueryException {
		// Right before left, the same order used for IfPhysOpImpl, JoinPhysOpImpl and
		// LeftOuterJoinPhysOpImpl.
		op.getRightChild().accept(this);
		op.getLeftChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(BatchSourcePhysOpImpl op) throws XQueryException {
		// Leaf operator: nothing below it is visited, and the operator is prepared on its own.
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(CachePhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(EvaluateExpressionPhysOpImpl op)
		throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(EveryQuantifiedExpressionPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(FunctionPhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(IfPhysOpImpl op) throws XQueryException {
		op.getRightChild().accept(this);
		op.getLeftChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(JoinLetEvaluateExpressionPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(JoinSaxonSourcePhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(JoinLetTagPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(JoinPhysOpImpl op)
		throws XQueryException {
		op.getRightChild().accept(this);
		op.getLeftChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(LeftOuterJoinPhysOpImpl op) throws XQueryException {
		op.getRightChild().accept(this);
		op.getLeftChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(LetEvaluateExpressionPhysOpImpl op)
		throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(LetPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(LetReturnPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(PositionPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(ProductPhysOpImpl op) throws XQueryException {
		// Unlike the join and if cases, the left child is visited first here.
		op.getLeftChild().accept(this);
		op.getRightChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(ProjectPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(BuiltInFunctionPhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}
	
	@Override
	public void visit(PutExecPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(RenamePhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(ReturnPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(SaxonSourcePhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(SelectPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}
	
	@Override
	public void visit(SequencePhysOpImpl op) throws XQueryException {
		// A null children array is accepted; then only the sequence operator itself is prepared.
		// Otherwise children are prepared in array order.
		PhysicalOperator[] children = op.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].accept(this);
			}
		}
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(SomeQuantifiedExpressionPhysOpImpl op)
		throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(SortPhysOpImpl op) throws XQueryException {
		op.getChild().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(SourcePhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(StreamingSourcePhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}
	
	@Override
	public void visit(TagPhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(TransformPhysOpImpl op) throws XQueryException {
		// The copy, modify and return sub-plans are prepared in that order, all before the
		// transform operator.
		op.getCopyOperator().accept(this);
		op.getModifyOperator().accept(this);
		op.getReturnOperator().accept(this);
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(UngroupPhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(UpdatePhysOpImpl op) throws XQueryException {
		op.prepareForExecution(executionContext);
	}

	@Override
	public void visit(WindowPhysOpImpl op) throws XQueryException {
		// Start and end conditions are optional sub-plans, visited only when present; a window
		// with neither is prepared alone.
		if (op.hasStartCondition()) {
			op.getStartCondition().accept(this);
		}
		if (op.hasEndCondition()) {
			op.getEndCondition().accept(this);
		}			
		op.prepareForExecution(executionContext);
	}
}
