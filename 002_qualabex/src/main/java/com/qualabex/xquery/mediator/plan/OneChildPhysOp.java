/*
 * A physical operator with a single input operator, reachable through getChild.
 */
package com.qualabex.xquery.mediator.plan;

public interface OneChildPhysOp
    extends PhysicalOperator
{
  PhysicalOperator getChild();
}
