/*
 * Binds a let variable to one column of its child's output. execute restarts the child and builds
 * a LetReturnSequence over the child's fresh context that takes the variable at projectIndex from
 * its tuples. The sequence is checked against the declared occurrence and type inside execute,
 * then held as a single one-variable tuple that next returns once per execute and follows with
 * null.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.xtuple.LetReturnSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

public class LetReturnPhysOpImpl
    extends PhysicalOperatorImpl
    implements OneChildPhysOp
{
  private String name;
  private PhysicalOperator child;
  private int projectIndex;
  private boolean isReferencedOnce;
  private final int occurrence;
  private final String typeName;
  private final MappedExpressionLocation loc;

  LetReturnPhysOpImpl(String name, int quantifier, PhysicalOperator child,
      int projectIndex, boolean isReferencedOnce,
      int occurrence, String typeName, MappedExpressionLocation loc)
  {
    super(quantifier, 1);
    // projectIndex must be non-negative and no larger than the child's variable count.
    assert projectIndex >= 0;
    assert child.getVariablesSize() >= projectIndex;
    this.name = name;
    this.child = child;
    this.projectIndex = projectIndex;
    this.isReferencedOnce = isReferencedOnce;
    this.occurrence = occurrence;
    this.typeName = typeName;
    this.loc = loc;
  }

  int getProjectIndex() {
    return projectIndex;
  }

  public PhysicalOperatorContext execute(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    LetReturnContext context = (LetReturnContext)operatorContext;
    if (context == null) {
      context = new LetReturnContext();
    }
    // The child is executed first so the sequence built next reads from its new context.
    context.child = child.execute(planContext, context.child);
    Sequence seq = new LetReturnSequence(this, planContext,
        context.child, projectIndex,
        isReferencedOnce);
    // A cardinality error is raised from execute, before any tuple is handed out.
    Utils.checkOccurrence(occurrence, seq, typeName, loc);
    context.xtuple = new XTuple(seq, this);
    return context;
  }


  public XTuple next(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    assert operatorContext != null;
    LetReturnContext context = (LetReturnContext)operatorContext;
    XTuple temp = context.xtuple;
    // Clearing the slot makes the following call return null until execute runs again.
    context.xtuple = null;
    return temp;
  }

  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public PhysicalOperator getChild() {
    return child;
  }

  public String getName() {
    return name;
  }

  class LetReturnContext
      implements PhysicalOperatorContext
  {
    PhysicalOperatorContext child;
    private XTuple xtuple;
  }
}
