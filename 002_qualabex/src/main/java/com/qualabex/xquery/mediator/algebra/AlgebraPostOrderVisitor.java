/*
 * Walks the children of each overridden operator, last child first, and does no work on the
 * operators themselves; subclasses add that work by overriding. Binary operators go right then
 * left, If goes else then then, Transform goes return, modify, variables, and Window goes end
 * condition if present, then start condition, then input. When stopAtLabeledSubtree is true, an
 * XProject with source info is not descended into, and every other overridden operator asserts it
 * has no source info. Operators not overridden here use the inherited default visitor.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

public abstract class AlgebraPostOrderVisitor extends AlgebraDefaultVisitor {
  /**
   * When true, descent stops at an XProject whose getSourceInfo is non-null. The default false
   * walks the whole tree.
   */
  protected boolean stopAtLabeledSubtree = false;

  @Override
  public void visit(final XDJoin operator) throws XQueryException {
    // Equivalent to: the flag is off, or this operator has no source info. Only a Project may mark
    // a labeled stopping point.
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getRightChild().accept(this);
    operator.getLeftChild().accept(this);
  }

  @Override
  public void visit(final XEvery operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    // The index runs from size()-1 to 0, so a four-child Every visits children 3, 2, 1, 0.
    for (int i = operator.size() - 1; i >= 0; --i) {
      operator.getChild(i).accept(this);
    }
  }

  @Override
  public void visit(final XIf operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getElseChild().accept(this);
    operator.getThenChild().accept(this);
  }

  @Override
  public void visit(final XJoin operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getRightChild().accept(this);
    operator.getLeftChild().accept(this);
  }

  @Override
  public void visit(final XLet operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getChild().accept(this);
  }

  @Override
  public void visit(final XOuterJoin operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getRightChild().accept(this);
    operator.getLeftChild().accept(this);
  }

  @Override
  public void visit(final XProject operator) throws XQueryException {
    // A labeled Project is treated as a leaf, and nothing in its subtree is visited.
    if (this.stopAtLabeledSubtree && operator.getSourceInfo() != null) {
      return;
    }

    operator.getChild().accept(this);
  }

  @Override
  public void visit(final XRename operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    XOperator child = operator.getChild();
    child.accept(this);
  }

  @Override
  public void visit(final XReturn operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getChild().accept(this);
  }

  @Override
  public void visit(final XSelect operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getChild().accept(this);
  }

  @Override
  public void visit(final XSequence operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    for (int i = operator.size() - 1; i >= 0; --i) {
      operator.getChild(i).accept(this);
    }
  }

  @Override
  public void visit(final XSome operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    for (int i = operator.size() - 1; i >= 0; --i) {
      operator.getChild(i).accept(this);
    }
  }

  @Override
  public void visit(final XSort operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    XOperator child = operator.getChild();
    child.accept(this);
  }

  @Override
  public void visit(final XTransform operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    operator.getReturnChild().accept(this);
    operator.getModifyChild().accept(this);
    operator.getVariablesChild().accept(this);
  }

  @Override
  public void visit(final XWindow operator) throws XQueryException {
    assert (this.stopAtLabeledSubtree && operator.getSourceInfo() == null) || !this.stopAtLabeledSubtree;

    // The end condition is optional, so it is visited only when present.
    if (operator.hasEndConditionChild()) {
      operator.getEndConditionChild().accept(this);
    }

    operator.getStartConditionChild().accept(this);
    operator.getChild().accept(this);
  }
}
