/*
 * Contract for plan operators. execute starts or restarts an operator and returns its per-run
 * context, which the caller passes to every later next call. next yields one tuple per call until
 * it returns null, and getVariablesSize gives the tuple width.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

public interface PhysicalOperator
{
  int getVariablesSize();
  PhysicalOperatorContext execute(ExecutionPlanContext planContext,
      PhysicalOperatorContext internalOperatorContext)
      throws XQueryException;
  XTuple next(ExecutionPlanContext planContext,
      PhysicalOperatorContext internalOperatorContext)
      throws XQueryException;
  void accept(ExecutionPlanVisitor visitor) throws XQueryException;
  void prepareForExecution(ExecutionContext executionContext) throws XQueryException;
  int getQuantifier();
  Map getIndexToVariableNames();
  void setIndexToVariableNames(Map indexToVariableNames);
}
