/*
 * Adds a positional variable to each tuple of its child, so the output is one variable wider than
 * the child. next appends a Sequence holding a 1-based counter to every child tuple and returns
 * that same tuple. execute resets the counter to zero and restarts the child, so numbering starts
 * again on each run. The child and the renamed names are held by RenamePhysOpImpl.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

class PositionPhysOpImpl
    extends RenamePhysOpImpl
{
  private final String positionalVariable;

  PositionPhysOpImpl(String oldName,
      String newName,
      String positionalVariable,
      PhysicalOperator child) {
    super(oldName, newName, child, child.getQuantifier(),
        child.getVariablesSize() + 1);
    this.positionalVariable = positionalVariable;
  }

  public String getPositionalVariable() {
    return positionalVariable;
  }

  public PhysicalOperator getChild() {
    return child;
  }

  public PhysicalOperatorContext execute(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    PositionContext context = (PositionContext)operatorContext;
    if (context == null) {
      context = new PositionContext();
    }
    context.position = 0;
    context.child = child.execute(planContext, context.child);
    return context;
  }

  public XTuple next(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    assert operatorContext != null;
    PositionContext context = (PositionContext)operatorContext;
    XTuple next = child.next(planContext, context.child);
    if (next != null) {
      // Pre-increment numbers tuples from 1: after execute the first tuple gets 1 and the second
      // gets 2. The counter is not advanced when the child is exhausted.
      Sequence seq = new Sequence(++context.position);
      next.addSequence(seq, this);
    }
    return next;
  }


  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  class PositionContext
      implements PhysicalOperatorContext
  {
    private PhysicalOperatorContext child;
    /**
     * Per-run counter stored in the context, so separate runs count independently.
     */
    private long position;
  }
}
