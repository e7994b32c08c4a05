/*
 * Replaces one particular expression object in a tree with another, through SubstituteVisitor's
 * registration of a substitute expression. Matching is by reference identity, so a structurally
 * equal copy of the target is not replaced. Only VarName, CompElemConstructor and Expr nodes are
 * compared with the target; a match registers the replacement and stops descent into that node.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

/**
 * Substitutes one given expression instance by another expression.
 * 
 */
class SubstExprVisitor extends SubstituteVisitor {

  /**
   * Compared with ==, not equalsExpression.
   */
  private Expression exprToSubstitute;
  private Expression exprToSubstituteWith;

  /**
   * The replacement is registered as this same instance, not a copy.
   */
  SubstExprVisitor(Expression ets, Expression etsw) {
    this.exprToSubstitute = ets;
    this.exprToSubstituteWith = etsw;
  } /* SubstExprVisitor */

  /*
   * (non-Javadoc)
   * 
   * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.VarName)
   */
  public void visit(VarName expr) {
    if (expr == this.exprToSubstitute) {
      setSubstituteExpression(this.exprToSubstituteWith);
    } /* if */
  } /* visit(VarName varName) */

  /*
   * (non-Javadoc)
   * 
   * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.CompElemConstructor)
   */
  public void visit(CompElemConstructor expr) throws XQueryException {

    if (expr == this.exprToSubstitute) {
      setSubstituteExpression(this.exprToSubstituteWith);
    } else {
      super.visit(expr);
    } /* else */
  } /* visit(CompElemConstructor expr) */

  /*
   * (non-Javadoc)
   * 
   * @see com.qualabex.xquery.expr.AllExpressionVisitor#visit(com.qualabex.xquery.expr.Expr)
   */
  public void visit(Expr expr) throws XQueryException {
    if (expr == this.exprToSubstitute) {
      setSubstituteExpression(this.exprToSubstituteWith);
    } else {
      // No match here, so the superclass visits the children and a nested target can still be
      // found.
      super.visit(expr);
    } /* else */
  }
} /* end class SubstExprVisitor */

// End SubstExprVisitor.java
