/*
 * Binary join that takes its condition handling, variable bookkeeping and quantifier rules from
 * XJoinOperator and adds one independence rule: no variable declared by the left child may be
 * external to the right child. The rule is asserted at construction and again before each full
 * variable calculation. Cloning rebuilds the join over cloned children, picking the constructor by
 * whether a condition is present.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

/**
 * Represents an algebraic join with an optional join expression;
 * without an expression it is a cartesian product.
 *
 */

public class XJoin extends XJoinOperator {

  XJoin(Expression expression, XOperator leftChild, XOperator rightChild) 
    throws XQueryException {
    super(expression, leftChild, rightChild);
    // Example: a left child declaring $a and a right child that needs $a from outside fails this
    // assertion.
    assert SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(),
                                       rightChild.getAllExternalVariables());
  }

  XJoin(XOperator leftChild, XOperator rightChild) 
    throws XQueryException {
    super(leftChild, rightChild);
    assert SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(),
                                       rightChild.getAllExternalVariables());
  }

  @Override
  public void calculateVariables()
    throws XQueryException {
    // The independence rule is checked again, because the children's variable sets are read afresh
    // here before the inherited calculation.
    assert SetUtility.intersectIsEmpty
      (getLeftChild().getAllDeclaredVariables(),
       getRightChild().getAllExternalVariables());
    super.calculateVariables();
  }

  @Override
  public void accept(AlgebraVisitor visitor)
    throws XQueryException {
    visitor.visit(this);
  }

  @Override
  public int getOperatorKind() {
    return XOperator.XJOIN;
  }

  @Override
  public String toString() {
    // A join without a condition prints as "XJoin ()", marking a cartesian product.
    if (getExpression() != null)
      return "XJoin (" + getExpression().toString() + ")";
    else 
      return "XJoin ()";
  }

  /** @inheritDoc */
  @Override
  public XOperator cloneOperator()
    throws XQueryException {
    XOperator leftChild = getLeftChild().cloneOperator();
    XOperator rightChild = getRightChild().cloneOperator();
    XJoin xjoin;
    // A join with a condition gets a cloned condition, while a product is rebuilt through the
    // two-child constructor.
    if (getExpression() != null) {
      Expression expression = getExpression().cloneExpression();
      xjoin = new XJoin(expression, leftChild, rightChild);
    } else
      xjoin = new XJoin(leftChild, rightChild);
    // Join-level fields are copied by cloneCommonProperties; cloneCommonProperaties is the same
    // step XIf applies to its clone.
    cloneCommonProperties(xjoin);
    cloneCommonProperaties(xjoin);
    return xjoin;
  }

}
