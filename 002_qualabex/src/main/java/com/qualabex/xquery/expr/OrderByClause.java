/*
 * An order-by clause stored as a required list of order specs, plus a stable flag. Spec access is
 * named wrappers over the inherited expression list. Cloning deep-copies the list and keeps the
 * flag.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class OrderByClause extends RequiredExpressionList
{
  /**
   * False unless set. The no-argument constructor passes false explicitly.
   */
  private boolean stable;

  // ----------------------------------------------------------------
  public OrderByClause()
  {
    // Delegates so that every construction path runs setStable.
    this(false);
  }

  // ----------------------------------------------------------------
  public OrderByClause(boolean stable)
  {
    setStable(stable);
  }

  // ----------------------------------------------------------------
  public OrderByClause(boolean stable, ExpressionList orderSpecList)
  {
    super(orderSpecList);
    setStable(stable);
    setOrderSpecList(orderSpecList);
  }

  public boolean isStable()
  {
    return stable;
  }

  public void setStable(boolean stable)
  {
    this.stable = stable;
  }

  public ExpressionList getOrderSpecList()
  {
    return super.getExpressionList();
  }

  public void setOrderSpecList(ExpressionList orderSpecList)
  {
    super.setExpressionList(orderSpecList);
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 46;
  }

  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
             throws XQueryException
  {
    // Calls cloneExpressionList on the current list, so the clause must hold a list when cloned.
    Expression clone = new OrderByClause(
                            stable,
                            getExpressionList().
                                cloneExpressionList(cloneContext));
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
