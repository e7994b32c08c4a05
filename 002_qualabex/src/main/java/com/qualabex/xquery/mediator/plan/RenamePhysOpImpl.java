package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Used for the Rename logical operator
 * 
 * The rename physical operator implementation does nothing at runtime; it
 * delegates execution to its child.
 */
public class RenamePhysOpImpl extends PhysicalOperatorImpl implements OneChildPhysOp {
	protected final PhysicalOperator child;
	private final String newName;
	private final String oldName;
		
	RenamePhysOpImpl(String oldName, String newName, PhysicalOperator child) {
		// The quantifier and width match the child's because rename passes tuples through
		// unchanged.
		super(child.getQuantifier(), child.getVariablesSize());
		this.oldName = oldName;
		this.newName = newName;
		assert(child != null);
		this.child = child;		
	}
	
	/**
	 * Constructor with explicit quantifier and number of variables
	 * @param oldName old name
	 * @param newName new name
	 * @param child child
	 * @param quantifier quantifier
	 * @param nrVariables number of variables (contained)
	 */
	protected RenamePhysOpImpl(String oldName, String newName, PhysicalOperator child, 
			int quantifier, int nrVariables) {
		// For subclasses whose quantifier or width differs from the child's. Unlike the other
		// constructor, this one asserts that both names are non-null.
		super(quantifier, nrVariables);
		assert(oldName != null);
		this.oldName = oldName;
		assert(newName != null);
		this.newName = newName;
		assert(child != null);
		this.child = child;
	}
	
	/**
	 * Returns the new name
	 * @return the new name
	 */
	public String getNewName() {
		return this.newName;
	}
	
	/**
	 * Returns the old name
	 * @return the old name
	 */
	public String getOldName() {
		return this.oldName;
	}
	
	@Override
	public PhysicalOperator getChild() {
		return child;
	}

	@Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);		
	}

	@Override
	public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext opContext) throws XQueryException {
		// Rename keeps no context of its own. The child's context is returned and must be passed
		// back to next.
		return this.child.execute(context, opContext);
	}

	@Override
	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext opContext) throws XQueryException {
		return this.child.next(context, opContext);
	}
}
