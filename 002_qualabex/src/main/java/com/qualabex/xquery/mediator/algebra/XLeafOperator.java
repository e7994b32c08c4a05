/*
 * Base for childless operators that evaluate one expression and bind its value to a target
 * variable. The operator declares only the target variable and treats every variable the
 * expression mentions as external. calculateQuantifiers takes the quantifier and item type from
 * the expression's static type. It must run before the target-type getters or
 * cloneCommonProperties are used. Subclasses supply the name printed by toString and copy the
 * shared fields into their clones.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Superclass of leaf operators, which bind the value of an expression
 * to a target variable.
 *
 */


abstract class XLeafOperator extends XOperator {

  private Expression expression;
  private Set expressionVariables;
  private String targetVariable;
  private XQType xqtypeTargetVariable = null;
  private ExprInfo exprInfo;
  
  /**
   * Goes through setExpression so the variable set and ExprInfo are set up the same way as on
   * later replacements.
   */
  XLeafOperator(Expression expression, String targetVariable)
    throws XQueryException {
    setExpression(expression);
    assert targetVariable != null;
    this.targetVariable = targetVariable;
  }

  public Expression getExpression() {
    return expression;
  }

  /**
   * Every new expression recomputes its variables and replaces ExprInfo with a fresh one.
   */
  public void setExpression(Expression expression)
    throws XQueryException {
    assert expression != null;
    this.expression = expression;
    this.expressionVariables
      = ExprGetAllVariableNames.getVariableNames(expression);
    exprInfo = new ExprInfo();
  }

  public Set getExpressionVariables() {
    return expressionVariables;
  }

  public String getTargetVariable() {
    return targetVariable;
  }

  public void setTargetVariable(String targetVariable) {
    assert targetVariable != null;
    this.targetVariable = targetVariable;
  }

  /**
   * Valid only after calculateQuantifiers; the result is ONE or the empty type's quantifier.
   */
  public int getQuantifierTargetVariable() {
    assert xqtypeTargetVariable != null;
    assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
      || xqtypeTargetVariable.isEmpty();
    return xqtypeTargetVariable.quantifier();
  }

  public XQType getXQTypeTargetVariable() {
    assert xqtypeTargetVariable != null;
    assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
      || xqtypeTargetVariable.isEmpty();
    return xqtypeTargetVariable;
  }

  /** @inheritDoc */
  public ExprInfo getExprInfo() {
    assert exprInfo != null;
    return exprInfo;
  }

  /** @inheritDoc */
  public void removeExprInfo() {
    // Removal needs an existing ExprInfo and a source that is not builtin; hasExprInfo then
    // reports false.
    assert exprInfo != null;
    assert sourceInfo != null && !sourceInfo.isSourceIdBuiltin();
    exprInfo = null;
  }

  /** @inheritDoc */
  public boolean hasExprInfo() {
    return exprInfo != null;
  }

  /**
   * Calculates the allDeclaredVariables and allExternalVariables.
   */
  @Override
  void calculateVariables()
    throws XQueryException {
    calculateAllDeclaredVariables();
    calculateAllExternalVariables();
  }
  
  private void calculateAllDeclaredVariables()
    throws XQueryException {
    // Reuses and clears an existing declared set, so only the target variable is declared.
    if (allDeclaredVariables == null)
      allDeclaredVariables = new VarSingleton();
    else
      allDeclaredVariables.clear();
    boolean isAdded = allDeclaredVariables.add(targetVariable);
    assert isAdded;
  }

  private void calculateAllExternalVariables()
    throws XQueryException {
    // The external set is the expressionVariables object itself, so after setExpression it keeps
    // the old variables until calculateVariables runs again.
    allExternalVariables = expressionVariables;
  }

  /**
   * Calculate the quantifier of this operator and its target
   * variable.
   */
  @Override
  void
    calculateQuantifiers(Algebra algebra)
    throws XQueryException {
    // The operator's quantifier comes from this type, while the target variable gets only its item
    // type or the empty type, so the variable binds at most one item.
    XQType xqtype = expression.getXQTypeOrNone();
    assert xqtype != null;
    quantifier = xqtype.quantifier();
    assert Quantifier.debugCheck(quantifier);
    xqtypeTargetVariable
      = xqtype.isEmpty() ? XQType.createEmpty() : xqtype.prime();
    assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
      || xqtypeTargetVariable.isEmpty();
    // An expression whose static type is empty makes the operator void.
    isVoid = xqtype.isEmpty();
    assert !isVoid || quantifier == Quantifier.ZERO_OR_ONE;
  }

  protected abstract String getOperatorName();

  /**
   * Returns a String representation of this operator.
   *
   * @return String representation of this operator.
   */
  @Override
  public String toString() {
    return getOperatorName() + " (" + expression.toString()
      + "->" + targetVariable + ")";
  }

  /**
   * xqtypeTargetVariable is dereferenced, so calculateQuantifiers must have run before cloning;
   * the variable set becomes a separate HashSet copy.
   */
  protected void cloneCommonProperties(XLeafOperator clone)
    throws XQueryException {
    assert clone != null;
    clone.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();
    clone.expressionVariables = new HashSet(expressionVariables.size());
    clone.expressionVariables.addAll(expressionVariables);
    clone.exprInfo = exprInfo != null ? (ExprInfo) exprInfo.clone() : null;
  }

}
