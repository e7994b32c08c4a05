/*
 * Holds the ordering-mode declaration as one of two integer codes. The codes can be turned into
 * "ordered" or "unordered", and cloning rebuilds the node from the code.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class OrderingModeDecl extends Expression
{
  /**
   * There is no unset value: the only constructor passes its mode through setMode, which accepts
   * just these two codes.
   */
  public static final int ORDERED = 2210;
  public static final int UNORDERED = 2211;

  private int mode;

  // ----------------------------------------------------------------
  public OrderingModeDecl(int mode)
  {
    setMode(mode);
  }

  public int getMode()
  {
    return mode;
  }

  public String getModeAsString()
  {
    switch (getMode())
    {
      case ORDERED:     return "ordered";
      case UNORDERED:   return "unordered";
    }

    assert(false);
    return "UnknownMode";
  }

  public void setMode(int mode)
  {
    // Checked only under assertions. With them off, another value is stored and getModeAsString
    // returns "UnknownMode".
    assert(mode == ORDERED || mode == UNORDERED);
    this.mode = mode;
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 49;
  }

  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    // The mode is a plain int, so the copy needs no context-aware cloning of children.
    Expression clone = new OrderingModeDecl(mode);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
