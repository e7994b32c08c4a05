package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

// Define the adaptable visitor pattern
public abstract class  AlgebraPreOrderSubstituteVisitor
  implements  AlgebraVisitor {
  // If not null, then a substitute must be made.
  protected  XOperator                substitute                   = null;
  // Send down information about which flags to recalculate when we return
  protected  RecalculateVariablesFlags recalculateVariablesFlags    = new RecalculateVariablesFlags();
  // Don't go down a subtree which has a label. Only used for SQL
  protected  boolean                   stopAtLabeledSubtree         = false;

  /**
   * Contract for every visit: it starts with substitute null and the flags empty. A visit may
   * leave a replacement operator in substitute, which the parent installs and resets to null. It
   * may also leave flags, which the parent merges before recalculating its own variables.
   */
  public AlgebraPreOrderSubstituteVisitor() {
    // Empty constructor.
  }

  //Visitors
  public void visit(XDeclare operator)
    throws XQueryException {
    // Returns without touching substitute or the flags, so the parent sees no change from this
    // subtree.
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // Nothing to do. Do not process children since they contain no source information.
    // Children can be seen as separate queries.
  }

  public void visit(XDJoin operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXBinaryOperator(operator);
  }

  public void visit(XEvaluate operator)
    throws XQueryException {
    // When stopAtLabeledSubtree is set, only XProject returns early at a label; the other operator
    // types assert here that they are unlabeled.
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // XEvaluate has a single input document. It is always labeled.
    assert                           (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
  }

  public void visit(XEvery operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXMultiAryOperator(operator);
  }

  public void visit(XFunction operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                            (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Nothing to do since it has no children.
    // There are cases that it is possible to push down an evaluate into a labeled function.
  }

  public void visit(XIf operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Visit then operator.
    XOperator thenChild = operator.getThenChild();
    thenChild.accept(this);
    // Cloned because the same field object is cleared and reused for the else branch; without the
    // copy the then flags would be lost.
    RecalculateVariablesFlags recalculateVariablesFlagsThen = (RecalculateVariablesFlags)
      recalculateVariablesFlags.clone();
    if (substitute != null) {
      operator.setThenChild(substitute);
      substitute = null;
    }
    // Visit else operator.
    // The flags of the then operator must not influence the else operator.
    recalculateVariablesFlags.clear();
    XOperator elseChild = operator.getElseChild();
    elseChild.accept(this);
    if (substitute != null) {
      operator.setElseChild(substitute);
      substitute = null;
    }
    // Add then and else flags.
    recalculateVariablesFlags.or(recalculateVariablesFlagsThen);
    // Recalculate variables.
    if (recalculateVariablesFlags.isSet()) {
      // A single recalculation covers changes from both branches.
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }

  public void visit(XJoin operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXBinaryOperator(operator);
  }

  public void visit(XLet operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // The reset below runs after this operator's own recalculation, so only the parent sees the
    // narrowed flags.
    visitXUnaryOperator(operator);
    // The child should provide an updated declared variable.
    recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
  }

  public void visit(XOuterJoin operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXBinaryOperator(operator);
  }

  public void visit(XProject operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // A labeled subtree is left untouched: substitute stays null and the flags stay empty, so the
    // parent neither replaces nor recalculates anything.
    if ((stopAtLabeledSubtree && (operator.getSourceInfo() != null))) {
      return;
    }
    visitXUnaryOperator(operator);
    // No source info recalculation needed: the sourceInfos of the operator do not change,
    // but the sourceInfos of the children may change.
  }

  public void visit(XRename operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // The reset below runs after this operator's own recalculation, so only the parent sees the
    // narrowed flags.
    visitXUnaryOperator(operator);
    // The child should provide an updated declared variable.
    recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
  }

  public void visit(XReturn operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXUnaryOperator(operator);
  }

  public void visit(XSelect operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXUnaryOperator(operator);
  }

  public void visit(XSort operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXUnaryOperator(operator);
  }

  public void visit(XSequence operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXMultiAryOperator(operator);
  }

  public void visit(XSome operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    visitXMultiAryOperator(operator);
  }

  public void visit(XSource operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    // Nothing to do since it has no children.
    // There are cases that it is possible to push down an evaluate into a labeled source.
  }

  public void visit(XTag operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // No children to visit.
  }

  public void visit(XTransform operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Visit variables operator.
    XOperator variablesChild = operator.getVariablesChild();
    variablesChild.accept(this);
    // Each of the three children is visited with empty flags. The first two results are kept in
    // copies because the field is cleared before the next child.
    RecalculateVariablesFlags recalculateVariablesFlagsVariables = (RecalculateVariablesFlags)
      recalculateVariablesFlags.clone();
    if (substitute != null) {
      operator.setVariablesChild(substitute);
      substitute = null;
    }
    recalculateVariablesFlags.clear();
    // Visit modify operator.
    XOperator modifyChild = operator.getModifyChild();
    modifyChild.accept(this);
    RecalculateVariablesFlags recalculateVariablesFlagsModify = (RecalculateVariablesFlags)
      recalculateVariablesFlags.clone();
    if (substitute != null) {
      operator.setModifyChild(substitute);
      substitute = null;
    }
    // The return child's flags stay in the field and are merged with the two saved copies below.
    recalculateVariablesFlags.clear();
    // Visit return operator.
    XOperator returnChild = operator.getReturnChild();
    returnChild.accept(this);
    if (substitute != null) {
      operator.setReturnChild(substitute);
      substitute = null;
    }
    // Add flags.
    recalculateVariablesFlags.or(recalculateVariablesFlagsVariables);
    recalculateVariablesFlags.or(recalculateVariablesFlagsModify);
    // Recalculate variables.
    if (recalculateVariablesFlags.isSet()) {
      // Recalculates once, after all three children are visited and possibly replaced.
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }

  public void visit(XUngroup operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                        (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Nothing to do. XUngroup is always labeled. Children labels do not hold information to
    // a source, but a temporary document (source), which are already rewritten to the label.
    // So never rewrite the inside of a XUngroup.
    // XUngroup could be handled as a labeled leaf, but because it has no children, this is
    // not needed.
  }

  public void visit(XUpdate operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // XUpdate is always labeled. It cannot be the input of an other operator.
    // Do not rewrite the inside of a XUpdate.
  }

  public void visit(XWindow operator)
    throws XQueryException {
    assert substitute == null;
    assert recalculateVariablesFlags.isEmpty();
    assert                       (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Visit child operator.
    operator.getChild().accept(this);
    // Copied before clearing, because the start condition reuses the same field object.
    RecalculateVariablesFlags recalculateVariablesFlagsChild = (RecalculateVariablesFlags)
      recalculateVariablesFlags.clone();
    if (substitute != null) {
      operator.setChild(substitute);
      substitute = null;
    }
    recalculateVariablesFlags.clear();
    // Visit start condition operator.
    operator.getStartConditionChild().accept(this);
    // The start condition's flags stay in the field unless an end condition exists. Without one,
    // only the child's saved flags need to be OR-ed in; with one, the field is cleared and this
    // copy is merged back afterwards.
    RecalculateVariablesFlags recalculateVariablesFlagsStartConditionChild = (RecalculateVariablesFlags)
      recalculateVariablesFlags.clone();
    if (substitute != null) {
      operator.setStartConditionChild(substitute);
      substitute = null;
    }
    // Visit end condition operator.
    if (operator.hasEndConditionChild()) {
      // The end condition must not inherit flags from the start condition.
      recalculateVariablesFlags.clear();
      operator.getEndConditionChild().accept(this);
      if (substitute != null) {
        operator.setEndConditionChild(substitute);
        substitute = null;
      }
      // Add flags.
      recalculateVariablesFlags.or(recalculateVariablesFlagsChild);
      recalculateVariablesFlags.or(recalculateVariablesFlagsStartConditionChild);
    }
    else {
      // Add flags.
      recalculateVariablesFlags.or(recalculateVariablesFlagsChild);
    }
    // Recalculate variables.
    if (recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }

  // Private helper methods.
  private void visitXBinaryOperator(XBinaryOperator operator)
    throws XQueryException {
    assert                             (stopAtLabeledSubtree && (operator.getSourceInfo() == null)) ||
           !stopAtLabeledSubtree;
    // Visit left operator.
    operator.getLeftChild().accept(this);
    // The left flags are saved and the field cleared before the right child runs. Clearing before
    // installing the substitute is harmless, because substitute is a separate field.
    RecalculateVariablesFlags recalculateVariablesFlagsLeft = (RecalculateVariablesFlags)
      recalculateVariablesFlags.clone();
    recalculateVariablesFlags.clear();
    if (substitute != null) {
      operator.setLeftChild(substitute);
      substitute = null;
    }
    // Visit right operator.
    // The flags of the left operator should not influence the right operator
    operator.getRightChild().accept(this);
    if (substitute != null) {
      operator.setRightChild(substitute);
      substitute = null;
    }
    // Add left flags.
    recalculateVariablesFlags.or(recalculateVariablesFlagsLeft);
    // Recalculate variables.
    if (recalculateVariablesFlags.isSet()) {
      // Recalculates once, using the union of the left and right flags.
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }

  private void visitXUnaryOperator(XUnaryOperator operator)
    throws XQueryException {
    assert stopAtLabeledSubtree && (operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    // Visit child operator.
    XOperator child = operator.getChild();
    // The child's flags pass up unchanged to this operator's recalculation and then to the parent.
    child.accept(this);
    if (substitute != null) {
      operator.setChild(substitute);
      substitute = null;
    }
    // Recalculate variables.
    if (recalculateVariablesFlags.isSet()) {
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }

  private void visitXMultiAryOperator(XMultiAryOperator operator)
    throws XQueryException {
    assert stopAtLabeledSubtree && (operator.getSourceInfo() == null) || !stopAtLabeledSubtree;
    // A fresh accumulator collects every child's flags. The field itself is cleared between
    // children.
    RecalculateVariablesFlags recalculatevariablesFlagsChildren = new RecalculateVariablesFlags();
    int size = operator.size();
    for (int i = 0; i < size; i++) {
      // Visit child.
      XOperator child = operator.getChild(i);
      child.accept(this);
      if (substitute != null) {
        // The replacement goes into the same index, so the child order and the size read above
        // stay valid.
        operator.setChild(i, substitute);
        substitute = null;
      }
      // Merged after the substitute is installed, so the accumulated flags include changes made
      // under the replaced child.
      recalculatevariablesFlagsChildren.or(recalculateVariablesFlags);
      // The flags of one child should not influence the next one.
      recalculateVariablesFlags.clear();
    }
    // Set recalculate flags again.
    recalculateVariablesFlags = recalculatevariablesFlagsChildren;
    // Recalculate variables.
    if (recalculateVariablesFlags.isSet()) {
      // The field now refers to the accumulator, not the cleared object. With zero children the
      // flags are empty and no recalculation happens.
      operator.calculateVariables(recalculateVariablesFlags);
    }
  }

}
