/*
 * Binds a let variable to the value of a compiled expression. execute evaluates the expression at
 * functionIndex against the current plan context into one Sequence, checks its cardinality against
 * the declared occurrence and type name, and stores it as a one-variable tuple. next hands that
 * tuple out once and returns null afterwards, so each execute yields a single tuple.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

public class LetEvaluateExpressionPhysOpImpl
    extends PhysicalOperatorImpl
{
  private String name;
  private int functionIndex;
  private boolean isReferencedOnce;
  private final int occurrence;
  private final String typeName;
  private final MappedExpressionLocation loc;

  LetEvaluateExpressionPhysOpImpl(
      String name,
      int quantifier,
      ExecutionPlanImpl plan,
      int functionIndex,
      boolean isReferencedOnce,
      int occurrence,
      String typeName,
      MappedExpressionLocation loc)
      throws XQueryException
  {
    // The output tuple has exactly one variable, the let-bound value.
    super(quantifier, 1);
    this.name = name;
    this.functionIndex = functionIndex;
    this.isReferencedOnce = isReferencedOnce;
    this.occurrence = occurrence;
    this.typeName = typeName;
    this.loc = loc;
  }

  int getFunctionIndex() {
    return functionIndex;
  }

  public PhysicalOperatorContext execute(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    // execute requires a functionIndex other than -1.
    assert functionIndex != -1;
    assert planContext != null;
    LetEvaluateExpressionContext context = (LetEvaluateExpressionContext)operatorContext;
    if (context == null) {
      context = new LetEvaluateExpressionContext();
    }

    Sequence sequence = planContext.getExecutionContext().getExpressionEvaluator()
        .evaluateExpressionToSequence(functionIndex, planContext, isReferencedOnce);
    // The occurrence check runs inside execute, so a cardinality error is raised there rather than
    // from next.
    Utils.checkOccurrence(occurrence, sequence, typeName, loc);
    context.xtuple = new XTuple(sequence, this);
    return context;
  }

  public XTuple next(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    assert operatorContext != null;
    LetEvaluateExpressionContext context = (LetEvaluateExpressionContext)operatorContext;
    XTuple next = context.xtuple;
    // Clearing the slot makes the following call return null, which ends this operator's output
    // until the next execute.
    context.xtuple = null;
    return next;
  }

  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public String getName() {
    return name;
  }

  class LetEvaluateExpressionContext
      implements PhysicalOperatorContext
  {
    private XTuple xtuple;
  }
}
