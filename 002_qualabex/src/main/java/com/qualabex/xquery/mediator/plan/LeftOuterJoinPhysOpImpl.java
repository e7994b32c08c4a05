/*
 * Produces a left outer join: for each tuple of the left child, its variables are bound into the
 * plan context, the right child is re-executed under those bindings, and each right tuple is
 * appended to a copy of the left tuple. A left tuple for which the right child yields nothing is
 * emitted once with a null right part. execute only resets the join state and starts the left
 * child, and next then pulls results lazily. All progress lives in a LeftOuterJoinContext, so the
 * operator itself holds no per-run state, and an output tuple is as wide as both children
 * together.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

class LeftOuterJoinPhysOpImpl
    extends PhysicalOperatorImpl
    implements TwoChildrenPhysOp
{

  private PhysicalOperator leftChild;
  private PhysicalOperator rightChild;
  /**
   * One entry per left-child variable, as the constructor asserts; next passes these to
   * addXTupleBindings so the right child sees the current left values.
   */
  private int[] currentLeftIndices;

  LeftOuterJoinPhysOpImpl(
      int quantifier,
      ExecutionPlanImpl plan,
      PhysicalOperator leftChild,
      PhysicalOperator rightChild,
      int[] currentLeftIndices) {
    super(quantifier, leftChild.getVariablesSize() + rightChild.getVariablesSize());
    assert leftChild.getVariablesSize() == currentLeftIndices.length;
    this.leftChild = leftChild;
    this.currentLeftIndices = currentLeftIndices;
    this.rightChild = rightChild;
  }

  public XTuple next(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    assert operatorContext != null;
    LeftOuterJoinContext context = (LeftOuterJoinContext)operatorContext;
    if (context.isDone) {
      return null;
    } else {
      return generateNextXTuple(planContext, context);
    }
  }

  public PhysicalOperatorContext execute(
    ExecutionPlanContext planContext,
    PhysicalOperatorContext operatorContext)
    throws XQueryException
  {
    assert planContext != null;
    LeftOuterJoinContext context = (LeftOuterJoinContext)operatorContext;
    if (context == null) {
      context = new LeftOuterJoinContext();
    } else {
      // On re-execution the pending left tuple and the right child's context are dropped, so the
      // next call fetches a fresh left tuple and starts the right child with a new context.
      context.rightChild = null;
      context.leftXTuple = null;
    }
    // A context starts with isDone true, so execute must run before next or next returns null at
    // once.
    context.isDone = false;
    context.leftChild = leftChild.execute(planContext, context.leftChild);
    return context;
  }

  public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    visitor.visit(this);
  }

  public PhysicalOperator getLeftChild() {
    return leftChild;
  }

  public PhysicalOperator getRightChild() {
    return rightChild;
  }

  int[] getCurrentLeftIndices() {
    return currentLeftIndices;
  }

  // Methods
  //
  private XTuple generateNextXTuple(
      ExecutionPlanContext planContext, LeftOuterJoinContext context)
      throws XQueryException
  {
    XTuple nextXTuple;
    while (!context.isDone) {
      if (context.leftXTuple == null) {
        // A new left tuple is needed only after the previous one has been fully joined or emitted
        // on its own.
        context.leftXTuple = leftChild.next(planContext, context.leftChild);
        if (context.leftXTuple == null) {
          context.isDone = true;
          return null;
        }
        planContext.addXTupleBindings(context.leftXTuple, currentLeftIndices);
        // The right child is re-executed for every left tuple, after the bindings are added, so
        // its results depend on that left tuple.
        context.rightChild = rightChild.execute(planContext, context.rightChild);
        // Marks that no right tuple has yet matched this left tuple; it stays true only until the
        // first match.
        context.isSpecialOJ = true;
      }
      XTuple rightXTuple = rightChild.next(planContext, context.rightChild);
      if (rightXTuple != null) {
        // A copy is joined because the same left tuple may still be joined with further right
        // tuples.
        nextXTuple = new XTuple(context.leftXTuple);
        nextXTuple.append(rightXTuple, this);
        context.isSpecialOJ = false;
        return nextXTuple;
      } else {
        // Example: left L with right results R1 and R2 gives L+R1, then L+R2, then the right null
        // with the flag false drops L; a left tuple with no right results gives L+null once.
        if (context.isSpecialOJ) {
          context.isSpecialOJ = false;
          // The left tuple is appended to directly without copying, because it is released right
          // after and never joined again.
          nextXTuple = context.leftXTuple;
          nextXTuple.append(null, this);
          context.leftXTuple = null;
          return nextXTuple;
        } else {
          // we already have processed this outer tuple, time to read the next one
          context.leftXTuple = null;
        }
      }
    }
    return null;
  }

  // LeftOuterJoinContext
  //
  class LeftOuterJoinContext
      implements PhysicalOperatorContext
  {
    private PhysicalOperatorContext leftChild;
    private PhysicalOperatorContext rightChild;
    /**
     * Defaults to true so that next on a context that never went through execute returns null.
     */
    private boolean isDone = true;
    private XTuple leftXTuple;
    private boolean isSpecialOJ;
  }
}
