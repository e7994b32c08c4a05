/*
 * The query prolog, kept as an optional list of declarations on the shared optional-list base. The
 * declaration accessors are named wrappers over the inherited list methods.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

// -----------------------------------------------------------------
public class Prolog extends OptionalExpressionList
{
  // ----------------------------------------------------------------
  public Prolog()
  {
    this(null);
  }

  // ----------------------------------------------------------------
  public Prolog(ExpressionList declarations)
  {
    super(declarations);
  }

  public boolean hasDeclarations()
  {
    // False both for a null list and for an empty one.
    return hasExpressions();
  }

  public ExpressionList getDeclarations()
  {
    return getExpressionList();
  }

  public void setDeclarations(ExpressionList declarations)
  {
    setExpressionList(declarations);
  }

  public void accept(ExpressionVisitor visitor) throws XQueryException
  {
    visitor.visit(this);
  }

  public int getExpressionKind()
  {
    return 54;
  }

  // ----------------------------------------------------------------
  public Expression _cloneExpression(CloneContext cloneContext)
            throws XQueryException
  {
    // An empty list is not copied. A prolog with zero declarations clones to one whose list is
    // null, which hasDeclarations reports the same way.
    ExpressionList l1 = hasExpressions()
                          ? getExpressionList().cloneExpressionList(cloneContext)
                          : null;
                          
    Expression clone = new Prolog(l1);
    cloneCommonExpressionProperties(cloneContext, this, clone);
    return clone;
  }
}
