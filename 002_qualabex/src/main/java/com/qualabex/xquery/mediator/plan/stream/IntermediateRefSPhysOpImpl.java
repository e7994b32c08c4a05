/*
 * Converts the object produced for an intermediate result according to its runtime type. An
 * SXTupleSequence places its streaming value in currentValue at refValueIndex and reports true. A
 * ValueRepresentation reports false and stores nothing. Any other object raises an
 * XQueryException.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.mediator.algebra.StreamInfo;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.util.XQueryException;

/**
 * Source reference to an intermediate result: streams SXTupleSequence results,
 * other value representations are not converted.
 */
class IntermediateRefSPhysOpImpl extends SourceRefSPhysOpImpl {

  public IntermediateRefSPhysOpImpl(int opId, String targetVariable,
      String queryForLogging, int refValueIndex, Expression expression,
      ExecutionPlanImpl mediatorPlan,
      ModuleStaticContext mainModuleStaticContext,
      PlanPrepareContext planPrepareContext, StreamInfo streamInfo,
      String projectionId, boolean isRoot, SourceExecutor sourceExecutor) throws XQueryException {
    super(opId, targetVariable, queryForLogging, refValueIndex, expression,
        mediatorPlan, mainModuleStaticContext, planPrepareContext, streamInfo,
        projectionId, isRoot, sourceExecutor);
  }

  /**
   * Returns true only when it has filled currentValue[refValueIndex] itself.
   */
  @Override
  protected boolean convertSourceObject(SExecutionContext scontext, SourceRefSPhysOpImpl.Context context, Object obj) 
      throws XQueryException {
    assert obj!=null;
    assert scontext.shared.locationProvider!=null;
    if (obj instanceof SXTupleSequence) {
      SXTupleSequence seq = (SXTupleSequence) obj;
      scontext.currentValue[refValueIndex] = seq.getStreamingValue();
      return true;
    }
    else if (obj instanceof ValueRepresentation) {
      // Nothing is stored; false tells the caller this method did not install a streamed value.
      return false;
    }
    else {
      // Thrown without a message code for any object that is neither a tuple sequence nor a value
      // representation.
      throw new XQueryException();
    }
  }

  @Override
  public String getOperatorName() {
    return "IntermediateRefSPhysOpImpl";
  }
}
