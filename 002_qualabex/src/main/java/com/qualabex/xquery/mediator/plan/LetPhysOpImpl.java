/*
 * Binds a let variable to the whole output of a one-variable child. execute restarts the child and
 * wraps its fresh context in a LetSequence. When isCopy is set, only the first ungrouped part of
 * that sequence is streamed into a new linked-tree value, which is registered with the execution
 * context and used instead, and an empty input gives the empty sequence. The result is checked
 * against the declared occurrence and type, then held as a single one-variable tuple that next
 * returns once per execute.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.xtuple.LetSequence;
import com.qualabex.xquery.mediator.xtuple.LinkedTreeModelFactory;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToLinkedTree;
import com.qualabex.xquery.mediator.xtuple.XQueryStreamReaderToSaxon;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

public class LetPhysOpImpl
    extends PhysicalOperatorImpl
    implements OneChildPhysOp
{
  private String name;
  private boolean isCopy;
  private PhysicalOperator child;
  private boolean isReferencedOnce;
  private final int occurrence;
  private final String typeName;
  private final MappedExpressionLocation loc;

  LetPhysOpImpl(String name,
                boolean isCopy,
                int quantifier,
                PhysicalOperator child,
                boolean isReferencedOnce,
                int occurrence,
                String typeName,
                MappedExpressionLocation loc)
  {
    super(quantifier, 1);
    // The child must produce exactly one variable per tuple.
    assert child.getVariablesSize() == 1;
    this.name = name;
    this.isCopy = isCopy;
    this.child = child;
    this.isReferencedOnce = isReferencedOnce;
    this.occurrence = occurrence;
    this.typeName = typeName;
    this.loc = loc;
  }

  public PhysicalOperatorContext execute(
      ExecutionPlanContext planContext,
      PhysicalOperatorContext operatorContext)
      throws XQueryException
  {
    assert planContext != null;
    LetContext context = (LetContext)operatorContext;
    if (context == null) {
      context = new LetContext();
    }
    // The child is executed before the sequence is built, so the LetSequence reads from the
    // child's new context.
    context.child = child.execute(planContext, context.child);

    Sequence seq = new LetSequence(this, planContext,
        context.child,
        isReferencedOnce);

    if (isCopy) {
      // Copy the first ungrouped sequence into a linked tree value
      SequenceUngrouper su = seq.getSequenceUngrouper();
      if (su.hasNext()) {
        Sequence sUg = su.next();
        XQueryStreamReader streamReader = sUg.getStreamReader();

        // The copy is built as a linked tree through a model factory bound to the expression
        // evaluator's controller.
        XQueryStreamReaderToSaxon streamReaderToSaxon =
                new XQueryStreamReaderToLinkedTree(new LinkedTreeModelFactory(
                    planContext.getExecutionContext().getExpressionEvaluator().getController()));
        Value copy = streamReaderToSaxon.process(streamReader);
        seq = new Sequence(copy, false);

        // Register the copy with the execution context
        planContext.getExecutionContext().addCopyValue(copy);
      } else
        seq = Sequence.getEmptySequence();
    }


    // When isCopy is set, the check applies to the copy or to the empty sequence, not to the
    // original LetSequence.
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
    LetContext context = (LetContext)operatorContext;
    XTuple temp = context.xtuple;
    // One-shot hand-out: the first next after execute returns the tuple and every later call
    // returns null.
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

  public boolean isCopy() {
    return isCopy;
  }

  class LetContext
      implements PhysicalOperatorContext
  {
    PhysicalOperatorContext child;
    private XTuple xtuple;
  }

}
