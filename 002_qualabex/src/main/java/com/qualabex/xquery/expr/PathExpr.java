/*
 * A path expression: a required list of steps plus a flag marking the path as absolute. Steps are
 * read and replaced through wrappers over the inherited expression list. Cloning deep-copies the
 * list and keeps the flag.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class PathExpr extends RequiredExpressionList
{
  /**
   * False unless given. It is set by plain assignment, with no change notification.
   */
  private boolean absolute;

  // ----------------------------------------------------------------
  public PathExpr()
  {
    this(false);
  }

  // ----------------------------------------------------------------
  public PathExpr(boolean absolute)
  {
    // Passes no step list to the base class, so steps must be supplied later through setSteps.
    this.absolute = absolute;
  }

  // ----------------------------------------------------------------
  public PathExpr(ExpressionList steps)
  {
    // Steps-only construction defaults to a relative path.
    this(steps, false);
  }

  // ----------------------------------------------------------------
  public PathExpr(ExpressionList steps, boolean absolute)
  {
    super(steps);
    this.absolute = absolute;
  }

  public ExpressionList getSteps()
  {
    return super.getExpressionList();
  }

  public void setSteps(ExpressionList variables)
  {
    super.setExpressionList(variables);
  }

  public boolean isAbsolute()
  {
    return absolute;
  }

  public void setAbsolute(boolean absolute)
  {
    this.absolute = absolute;
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 53;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
             throws XQueryException
  {
    // Clones the current step list, so a step list must be set before cloning.
    Expression clone = new PathExpr(
                             getExpressionList().
                                   cloneExpressionList(cloneContext),
                             absolute);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
