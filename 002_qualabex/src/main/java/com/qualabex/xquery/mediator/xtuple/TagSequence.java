/*
 * Sequence that a tag operator produces. Materializing evaluates the operator's expression into a
 * full value. When the sequence is referenced once and not yet materialized, getStreamReader
 * instead marks it released and returns the operator's stream reader, initialized with copies of
 * the variables at the operator's indices, so the result is streamed once and never stored.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.TagPhysOp;
import com.qualabex.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

public class TagSequence extends Sequence {
  private TagPhysOp operator;
  private ExecutionPlanContext planContext;

  public TagSequence(TagPhysOp operator, ExecutionPlanContext planContext, boolean isReferencedOnce) {
    super(null, isReferencedOnce);
    this.operator = operator;
    this.planContext = planContext;
  }

  public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
    // A sequence that is referenced once gets an ungrouper that hands out the sequence itself
    // exactly once.
    if (isReferencedOnce) {
      return new TagSequenceUngrouperImpl(this);
    }
    else {
      return new SequenceUngrouperImpl(this);
    }
  }

  protected void _materialize() throws XQueryException {
    ExpressionEvaluator functions = planContext.getExecutionContext().getExpressionEvaluator();
    int exprIndex = operator.getExpressionIndex();
    value = functions.evaluateExpressionToValue(exprIndex, planContext);
  }

  public XQueryStreamReader getStreamReader() throws XQueryException {
    checkReleased();
    if (isReferencedOnce && value == null) {
      isReleased = true;
      Sequence[] seqs = new Sequence[operator.getIndices().length];
      planContext.copyCurrentVariables(seqs, operator.getIndices());
      ExpressionToXQueryStreamReader xqsr = operator.getXQueryStreamReader();
      xqsr.initialize(seqs);
      return xqsr;
    }
    else {
      // Otherwise the base class serves a reader over the materialized value.
      return super.getStreamReader();
    }
  }
}
