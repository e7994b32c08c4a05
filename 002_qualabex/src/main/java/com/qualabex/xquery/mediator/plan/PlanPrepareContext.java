/*
 * Gives plan preparation access to the connection, the static context, the expression evaluator
 * and the projection repository. It keeps a registry of named plans with adjustable reference
 * counts, and collects resources to close along with the execution context. It also carries flags
 * and settings for updates, explain output, streaming sources and updating-function variables.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.projection.ProjectionRepository;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.util.ClosableResource;

import java.util.Properties;
import java.util.Set;

public interface PlanPrepareContext
{
  MediatorConnection getConnection();
  StaticContext getStaticContext();
  ExpressionEvaluator getExpressionEvaluator();
  void addPlan(String planName, ExecutionPlanImpl plan);
  ExecutionPlanImpl getPlan(String planName);
  void addExecutionContextResource(ClosableResource resource);
  void increaseReferenceCount(String planName, int amount);
  Integer getReferenceCount(String planName);
  ProjectionRepository getProjectionRepository();
  String getXMLStreamingFactory();
  boolean isSqlUpdate();
  boolean isXufUpdatingBody();
  void setXufUpdatingBody(boolean value);
  UpdateBatchContext getUpdateBatchContext();
  boolean isExplain();
  Properties getExplainOptions();
  int nextStreamingAdaptorSourceIx();
  Set getAllXufVariables();
  void addAllXufVariables(Set moreVariables);
  boolean getAutomaticUpdate();
}
