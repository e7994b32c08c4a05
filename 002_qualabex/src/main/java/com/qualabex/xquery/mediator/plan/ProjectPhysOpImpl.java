/*
 * Narrows each tuple of its child to the variables at chosen indices. It keeps no context of its
 * own: execute and next pass the given context straight to the child. next reshapes the child's
 * tuple in place through projectVariables before returning it, or returns null once the child is
 * exhausted.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * A project physical operator implementation
 */
class ProjectPhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp {
	private PhysicalOperator child;
	private int[] projectIndices;
	
	ProjectPhysOpImpl(int[] projectIndices, PhysicalOperator child) {
		// The variable count equals the number of indices; for example, indices {2, 0} give a
		// two-variable operator.
		super(child.getQuantifier(), projectIndices.length);
		this.child = child;	
		this.projectIndices = projectIndices;
	}
	
	ProjectPhysOpImpl(int projectIndex, PhysicalOperator child) {
		super(child.getQuantifier(), 1);
		assert(projectIndex >= 0);
		assert(child.getVariablesSize() >= projectIndex);
		this.child = child;	
		this.projectIndices = new int[1];
		this.projectIndices[0] = projectIndex;
	}
	
	int[] getProjectIndices() {
		return this.projectIndices;
	}
	
	@Override
	public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext projectContext)
		throws XQueryException {
		assert(context != null);
		return child.execute(context, projectContext);
	}

	@Override
	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext projectContext) throws XQueryException {
		assert(context != null);
		// The context received here is the child's own context, because execute returned the
		// child's context unchanged.
		XTuple xtuple = child.next(context, projectContext);
		if (xtuple == null) {
			return null;
		}
		xtuple.projectVariables(this.projectIndices, this);
		return xtuple;
	}
	
	@Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);		
	}
	
	@Override
	public PhysicalOperator getChild() {
		return child;
	}	
}
