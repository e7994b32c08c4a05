/*
 * Binary or-expression node whose two operands are held by the left/right base class. It adds only
 * visitor dispatch, its kind code and a deep copy.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class OrExpr extends LeftRightHandSideExpression
{
  // ----------------------------------------------------------------
  public OrExpr(Expression leftHandSide, Expression rightHandSide)
  {
    super(leftHandSide, rightHandSide);
  }
  
  // ----------------------------------------------------------------
  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  // ----------------------------------------------------------------
  public int getExpressionKind()
  {
    return 45;
  }
  
  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    // Left is cloned before right, so any state the clone context builds up is filled in that
    // order. Both sides must be non-null.
    Expression clone = new OrExpr(
                            getLeftHandSide()._cloneExpression(cloneContext),
                            getRightHandSide()._cloneExpression(cloneContext));

    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
