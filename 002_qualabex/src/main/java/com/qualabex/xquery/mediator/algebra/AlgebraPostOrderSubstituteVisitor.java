/*
 * Walks an algebra tree bottom-up, visiting each operator's children from last to first. A child
 * visit can hand back a replacement operator through `substitute`; the parent puts it in that
 * child's slot and then clears the field. Each child also leaves its RecalculateVariablesFlags in
 * the shared field. The parent saves and clears those flags between children, ORs the saved copies
 * together, and if any are set calls calculateVariables on itself. The merged flags stay in the
 * field on return so the grandparent can merge them too. Every visit asserts on entry that both
 * fields are empty, so a parent must clear them before descending into its next child.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

public abstract class AlgebraPostOrderSubstituteVisitor implements AlgebraVisitor {
  /**
   * Replacement for the child just visited. It is non-null only between that child's accept
   * returning and the parent installing it, after which the parent resets it to null.
   */
  protected XOperator substitute = null;
  /**
   * Flags the visited subtree passes up to its parent. It must be empty when any visit starts, as
   * every visit asserts, and on return it carries what that subtree left for the parent.
   */
  protected RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();

  @Override
  public void visit(final XDeclare operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XDJoin operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXBinaryOperator(operator);
  }

  @Override
  public void visit(final XEvaluate operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XEvery operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXMultiAryOperator(operator);
  }

  @Override
  public void visit(final XFunction operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XIf operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // The else branch goes first, matching the reverse child order used elsewhere. Its flags are
    // cloned because the field must be cleared before the then branch starts.
    XOperator elseChild = operator.getElseChild();
    elseChild.accept(this);
    RecalculateVariablesFlags recalculateVariablesFlagsElse = (RecalculateVariablesFlags) this.recalculateVariablesFlags
        .clone();
    if (this.substitute != null) {
      operator.setElseChild(this.substitute);
      this.substitute = null;
    }

    // The then branch must start with empty flags, or its entry assertion fails.
    this.recalculateVariablesFlags.clear();
    XOperator thenChild = operator.getThenChild();
    thenChild.accept(this);
    if (this.substitute != null) {
      operator.setThenChild(this.substitute);
      this.substitute = null;
    }

    // The field now holds the union of both branches. Example: if only the else branch set a flag,
    // the union still has it, so the If recalculates and passes it up.
    this.recalculateVariablesFlags.or(recalculateVariablesFlagsElse);
    if (this.recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(this.recalculateVariablesFlags);
    }
  }

  @Override
  public void visit(final XJoin operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXBinaryOperator(operator);
  }

  @Override
  public void visit(final XLet operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // The Let recalculates from its child's flags first.
    this.visitXUnaryOperator(operator);
    // The reset is applied after that recalculation, so the parent receives the flags with this
    // reset applied rather than exactly as the child left them.
    this.recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
  }

  @Override
  public void visit(final XOuterJoin operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXBinaryOperator(operator);
  }

  @Override
  public void visit(final XProject operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXUnaryOperator(operator);
  }

  @Override
  public void visit(final XRename operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXUnaryOperator(operator);
    // Same order as Let: recalculate from the child's flags, then reset before the parent sees
    // them.
    this.recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
  }

  @Override
  public void visit(final XReturn operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXUnaryOperator(operator);
  }

  @Override
  public void visit(final XSelect operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXUnaryOperator(operator);
  }

  @Override
  public void visit(final XSort operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXUnaryOperator(operator);
  }

  @Override
  public void visit(final XSequence operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXMultiAryOperator(operator);
  }

  @Override
  public void visit(final XSome operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    this.visitXMultiAryOperator(operator);
  }

  @Override
  public void visit(final XSource operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XTag operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XTransform operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // Children are visited in the order return, modify, variables, and each one starts from
    // cleared flags. The return and modify flags are cloned aside and ORed back in after the
    // variables child.
    XOperator returnChild = operator.getReturnChild();
    returnChild.accept(this);
    RecalculateVariablesFlags recalculateVariablesFlagsReturn = (RecalculateVariablesFlags) this.recalculateVariablesFlags
        .clone();
    if (this.substitute != null) {
      operator.setReturnChild(this.substitute);
      this.substitute = null;
    }

    this.recalculateVariablesFlags.clear();
    XOperator modifyChild = operator.getModifyChild();
    modifyChild.accept(this);
    RecalculateVariablesFlags recalculateVariablesFlagsModify = (RecalculateVariablesFlags) this.recalculateVariablesFlags
        .clone();
    if (this.substitute != null) {
      operator.setModifyChild(this.substitute);
      this.substitute = null;
    }

    this.recalculateVariablesFlags.clear();
    XOperator variablesChild = operator.getVariablesChild();
    variablesChild.accept(this);
    if (this.substitute != null) {
      operator.setVariablesChild(this.substitute);
      this.substitute = null;
    }

    this.recalculateVariablesFlags.or(recalculateVariablesFlagsReturn);
    this.recalculateVariablesFlags.or(recalculateVariablesFlagsModify);
    if (this.recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(this.recalculateVariablesFlags);
    }
  }

  @Override
  public void visit(final XUngroup operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XUpdate operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
  }

  @Override
  public void visit(final XWindow operator) throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // Stays null when there is no end condition, so only children that exist contribute to the
    // union below.
    RecalculateVariablesFlags recalculateVariablesFlagsEndConditionChild = null;
    if (operator.hasEndConditionChild()) {
      operator.getEndConditionChild().accept(this);
      if (this.substitute != null) {
        operator.setEndConditionChild(this.substitute);
        this.substitute = null;
      }

      // Snapshot, then clear so the start condition child begins with empty flags.
      recalculateVariablesFlagsEndConditionChild = (RecalculateVariablesFlags) this.recalculateVariablesFlags.clone();
      this.recalculateVariablesFlags.clear();
    }

    operator.getStartConditionChild().accept(this);
    RecalculateVariablesFlags recalculateVariablesFlagsStartConditionChild = (RecalculateVariablesFlags) this.recalculateVariablesFlags
        .clone();
    if (this.substitute != null) {
      operator.setStartConditionChild(this.substitute);
      this.substitute = null;
    }

    this.recalculateVariablesFlags.clear();
    // The input child is visited last; its flags stay in the field and are ORed with the condition
    // snapshots.
    operator.getChild().accept(this);
    if (this.substitute != null) {
      operator.setChild(this.substitute);
      this.substitute = null;
    }

    this.recalculateVariablesFlags.or(recalculateVariablesFlagsStartConditionChild);
    if (recalculateVariablesFlagsEndConditionChild != null) {
      this.recalculateVariablesFlags.or(recalculateVariablesFlagsEndConditionChild);
    }

    if (this.recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(this.recalculateVariablesFlags);
    }
  }

  /**
   * Visits the right child, then the left. The right child's flags are saved and the field cleared
   * so the left child starts empty, and the left flags are then ORed with the saved ones. Example:
   * right sets A and left sets B, so the operator recalculates with A and B and passes both up.
   */
  private void visitXBinaryOperator(final XBinaryOperator operator) throws XQueryException {
    operator.getRightChild().accept(this);
    RecalculateVariablesFlags rightRecalculateVariablesFlags = (RecalculateVariablesFlags) this.recalculateVariablesFlags
        .clone();
    this.recalculateVariablesFlags.clear();
    if (this.substitute != null) {
      operator.setRightChild(this.substitute);
      this.substitute = null;
    }

    operator.getLeftChild().accept(this);
    if (this.substitute != null) {
      operator.setLeftChild(this.substitute);
      this.substitute = null;
    }

    this.recalculateVariablesFlags.or(rightRecalculateVariablesFlags);
    if (this.recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(this.recalculateVariablesFlags);
    }
  }

  /**
   * The single child's flags are used in place without clearing, so what the child left passes
   * through to the parent after this operator recalculates.
   */
  private void visitXUnaryOperator(final XUnaryOperator operator) throws XQueryException {
    XOperator child = operator.getChild();
    child.accept(this);
    if (this.substitute != null) {
      operator.setChild(this.substitute);
      this.substitute = null;
    }

    if (this.recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(this.recalculateVariablesFlags);
    }
  }

  /**
   * Children are visited from index size()-1 down to 0, so three children go 2, 1, 0. Each child's
   * flags are ORed into a fresh accumulator, and the field is cleared before the next child so the
   * entry assertion holds.
   */
  private void visitXMultiAryOperator(final XMultiAryOperator operator) throws XQueryException {
    RecalculateVariablesFlags recalculateVariablesFlagsChildren = new RecalculateVariablesFlags();

    for (int i = operator.size() - 1; i >= 0; --i) {
      XOperator child = operator.getChild(i);
      child.accept(this);
      if (this.substitute != null) {
        operator.setChild(i, this.substitute);
        this.substitute = null;
      }

      recalculateVariablesFlagsChildren.or(this.recalculateVariablesFlags);
      this.recalculateVariablesFlags.clear();
    }

    // The field is replaced by the accumulator object rather than merged into, so the cleared
    // instance is dropped.
    this.recalculateVariablesFlags = recalculateVariablesFlagsChildren;
    if (this.recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(this.recalculateVariablesFlags);
    }
  }
}
