/*
 * Walks an algebra operator tree from the top down: each overridden visit passes the same visitor
 * to the operator's children through accept, in a fixed order, so every nested operator is
 * reached. Operator types not overridden here use the inherited AlgebraDefaultVisitor methods. A
 * subclass can override a visit, do its own work on the node, and then call the superclass method
 * to carry on down the tree. When stopAtLabeledSubtree is set, a labeled XProject ends the
 * descent, and the asserts elsewhere expect no other labeled operator to be met.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

// Define the adaptable visitor pattern
public abstract class  AlgebraPreOrderVisitor
       extends        AlgebraDefaultVisitor {
  // Don't go down a subtree which has a label. Only used for SQL
  protected  boolean                   stopAtLabeledSubtree         = false;

  public AlgebraPreOrderVisitor() {
    // Empty constructor.
  }

  //Visitors
  public void visit(XDJoin operator)
    throws XQueryException {
    // This assert allows a labeled operator only while stopAtLabeledSubtree is false; with the
    // flag set, the walk counts on having stopped above, at a labeled XProject.
    assert                             (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // The whole left subtree is walked before the right one, so a subclass that collects state
    // sees left-side operators first.
    operator.getLeftChild().accept(this);
    operator.getRightChild().accept(this);
  }

  public void visit(XEvery operator)
    throws XQueryException {
    // By Java precedence this unparenthesized assert reads as (a && b) || c, the same test as the
    // parenthesized ones.
    assert stopAtLabeledSubtree && (operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    // The child count is read once, and children are then visited by index from 0 up to that
    // count.
    int size = operator.size();
    for (int i = 0; i < size; i++) {
      XOperator child = operator.getChild(i);
      child.accept(this);
    }
  }

  public void visit(XIf operator)
    throws XQueryException {
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // The then branch is always walked before the else branch; both are visited whatever the
    // condition would yield.
    operator.getThenChild().accept(this);
    operator.getElseChild().accept(this);
  }

  public void visit(XJoin operator)
    throws XQueryException {
    assert                         (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    operator.getLeftChild().accept(this);
    operator.getRightChild().accept(this);
  }

  public void visit(XLet operator)
    throws XQueryException {
    assert stopAtLabeledSubtree && (operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    operator.getChild().accept(this);
  }

  public void visit(XOuterJoin operator)
    throws XQueryException {
    assert                              (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    operator.getLeftChild().accept(this);
    operator.getRightChild().accept(this);
  }

  public void visit(XProject operator)
    throws XQueryException {
    // Unlike the other visits, this one has no assert: with the flag set, a labeled XProject
    // returns without visiting its child, so its whole subtree is skipped as one unit.
    if ((stopAtLabeledSubtree && (operator.getSourceInfo() != null))) {
      return;
    }
    operator.getChild().accept(this);
  }

  public void visit(XRename operator)
    throws XQueryException {
    assert                        (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    XOperator child = operator.getChild();
    child.accept(this);
  }

  public void visit(XReturn operator)
    throws XQueryException {
    assert                        (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    operator.getChild().accept(this);
  }

  public void visit(XSelect operator)
    throws XQueryException {
    assert                        (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    operator.getChild().accept(this);
  }

  public void visit(XSequence operator)
    throws XQueryException {
    assert                          (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    int size = operator.size();
    for (int i = 0; i < size; i++) {
      XOperator child = operator.getChild(i);
      child.accept(this);
    }
  }

  public void visit(XSome operator)
    throws XQueryException {
    assert                        (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    int size = operator.size();
    for (int i = 0; i < size; i++) {
      XOperator child = operator.getChild(i);
      child.accept(this);
    }
  }

  public void visit(XSort operator)
    throws XQueryException {
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    XOperator child = operator.getChild();
    child.accept(this);
  }

  public void visit(XTransform operator)
    throws XQueryException {
    assert                          (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Children are visited in the order variables, modify, return.
    operator.getVariablesChild().accept(this);
    operator.getModifyChild().accept(this);
    operator.getReturnChild().accept(this);
  }

  public void visit(XWindow operator)
    throws XQueryException {
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    operator.getChild().accept(this);
    operator.getStartConditionChild().accept(this);
    // The end condition is optional, so it is visited only when present; the child and the start
    // condition are always visited.
    if (operator.hasEndConditionChild()) {
      operator.getEndConditionChild().accept(this);
    }
  }

}
