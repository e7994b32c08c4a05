/*
 * Processing-instruction kind test with an optional target string. It reports NodeKind.PI as its
 * node kind, and cloning copies the target as-is.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class PITest extends KindTest
{
  private String target;

  // ----------------------------------------------------------------
  public PITest()
  {
    // Leaves the target null. setPITarget accepts null without a check.
    this(null);
  }

  // ----------------------------------------------------------------
  public PITest(String target)
  {
    setPITarget(target);
  }

  public String getPITarget()
  {
    return target;
  }

  public void setPITarget(String target)
  {
    this.target = target;
  }

  // ----------------------------------------------------------------
  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  /**
   * Returns 4, the PI code from NodeKind.
   */
  public byte getNodeKind()
  {
    return NodeKind.PI;
  }

  public int getExpressionKind()
  {
    return 50;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    Expression clone = new PITest(target);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
