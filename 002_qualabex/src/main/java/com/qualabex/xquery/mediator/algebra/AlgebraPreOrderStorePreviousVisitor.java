/*
 * Extends the pre-order walk so that, after most inherited visits return, the operator just
 * visited is stored in `previous` for subclasses to read. The If override replaces the inherited
 * traversal. It sets `previous` to the If before descending into each branch, so both branches
 * start out seeing the If. Join and DJoin assert they carry no expression and leave `previous` as
 * the inherited visit left it. Project is not expected and fails its assertion.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

public abstract class AlgebraPreOrderStorePreviousVisitor extends AlgebraPreOrderVisitor {
  /**
   * Assigned after super.visit returns, so during the inherited visit of an operator it still
   * refers to whatever was recorded earlier.
   */
  protected XOperator previous;

  @Override
  public void visit(XDeclare operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XDJoin operator) throws XQueryException {
    assert operator.getExpression() == null;
    super.visit(operator);
  }

  @Override
  public void visit(XEvaluate operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XEvery operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XFunction operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XIf operator) throws XQueryException {
    // Set again before each branch so the else branch does not see the last node recorded inside
    // the then branch. The If itself is not stored after its branches finish.
    this.previous = operator;
    operator.getThenChild().accept(this);

    this.previous = operator;
    operator.getElseChild().accept(this);
  }

  @Override
  public void visit(XJoin operator) throws XQueryException {
    // Neither join kind stores itself, so `previous` stays whatever the inherited visit leaves.
    assert operator.getExpression() == null;
    super.visit(operator);
  }

  @Override
  public void visit(XLet operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XProject operator) throws XQueryException {
    // With assertions enabled, visiting a Project fails; with them off it does nothing and its
    // subtree is skipped.
    assert false;
  }

  @Override
  public void visit(XRename operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XReturn operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XSelect operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XSequence operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XSome operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XSort operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XSource operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XTag operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XTransform operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XUngroup operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XUpdate operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }

  @Override
  public void visit(XWindow operator) throws XQueryException {
    super.visit(operator);
    this.previous = operator;
  }
}
