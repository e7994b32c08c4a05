/*
 * Models a conditional step in the algebra tree, with a condition expression, two branch operators
 * and one target variable that receives the result. calculateVariables gives the operator exactly
 * one declared variable, the target, and builds its external set from both branches plus the
 * condition's variables. calculateQuantifiers then combines the branches' quantifiers and types.
 * It must run before the target-type getters or cloneOperator are used. Every setter of the
 * expression recomputes expressionVariables, so the cached variable set always matches the current
 * condition.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an algebraic if.
 *
 */

public class XIf extends XOperator {


  private Expression expression;
  /**
   * Names of the variables used by expression, recomputed by every setter that replaces the
   * expression.
   */
  private Set expressionVariables;
  private XOperator thenChild;
  private XOperator elseChild;
  private String targetVariable;
  /**
   * Stays null until calculateQuantifiers runs; afterwards it holds a single-item type or the
   * empty type.
   */
  private XQType xqtypeTargetVariable = null;
  /**
   * Becomes null after removeExprInfo, which hasExprInfo reports.
   */
  private ExprInfo exprInfo;

  /**
   * The two branches must be distinct objects; the target type is not set here but by
   * calculateQuantifiers.
   */
  XIf(Expression expression, String targetVariable,
      XOperator thenChild, XOperator elseChild) 
    throws XQueryException {
    assert expression != null;
    assert targetVariable != null;
    assert thenChild != null;
    assert elseChild != null;
    assert thenChild != elseChild;
    this.expression = expression;
    this.expressionVariables
      = ExprGetAllVariableNames.getVariableNames(expression);
    this.targetVariable = targetVariable;
    this.thenChild = thenChild;
    this.elseChild = elseChild;
    exprInfo = new ExprInfo();
  }

  public XOperator getThenChild() {
    return thenChild;
  }

  public XOperator getElseChild() {
    return elseChild;
  }

  void setThenChild(XOperator thenChild) {
    assert thenChild != null;
    this.thenChild = thenChild;
  }

  void setElseChild(XOperator elseChild) {
    assert elseChild != null;
    this.elseChild = elseChild;
  }

  public String getTargetVariable() {
    return targetVariable;
  }

  public void setTargetVariable(String targetVariable) {
    assert targetVariable != null;
    this.targetVariable = targetVariable;
  }

  /**
   * Valid only after calculateQuantifiers; the assertions limit the target type to one item or
   * empty, so the result is ONE or the empty type's quantifier.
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

  public Expression getExpression() {
    return expression;
  }

  /**
   * Starts a fresh ExprInfo and drops any earlier one, whereas the two-argument overload keeps the
   * caller's ExprInfo.
   */
  public void setExpression(Expression expression)
    throws XQueryException {
    assert expression != null;
    this.expression = expression;
    this.expressionVariables
      = ExprGetAllVariableNames.getVariableNames(expression);
    exprInfo = new ExprInfo();
  }

  public void setExpression(Expression expression, ExprInfo exprInfo)
    throws XQueryException {
    assert expression != null;
    assert exprInfo != null;
    this.expression = expression;
    this.expressionVariables
      = ExprGetAllVariableNames.getVariableNames(expression);
    this.exprInfo = exprInfo;
  }

  public Set getExpressionVariables() {
    return expressionVariables;
  }

  /** @inheritDoc */
  public ExprInfo getExprInfo() {
    assert exprInfo != null;
    return exprInfo;
  }

  /** @inheritDoc */
  public void removeExprInfo() {
    // Removal needs an existing ExprInfo and a source that is not builtin; afterwards getExprInfo
    // would fail its assertion, so callers check hasExprInfo first.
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

  /** @inheritDoc */
  public void calculateVariables(RecalculateVariablesFlags
                                 recalculateVariablesFlags)
    throws XQueryException {
    assert recalculateVariablesFlags != null;
    assert recalculateVariablesFlags.isSet();
    if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet())
      calculateAllDeclaredVariables();
    if (recalculateVariablesFlags.isAllExternalVariablesFlagSet())
      calculateAllExternalVariables();
  }

  private void calculateAllDeclaredVariables()
    throws XQueryException {
    // Reuses and clears an existing declared set, so after each call the operator declares only
    // its target variable.
    if (allDeclaredVariables == null)
      allDeclaredVariables = new VarSingleton();
    else
      allDeclaredVariables.clear();
    boolean isAdded = allDeclaredVariables.add(targetVariable);
    assert isAdded;
  }

  private void calculateAllExternalVariables()
    throws XQueryException {
    Set allExternalVariablesThenChild
      = getThenChild().getAllExternalVariables();
    Set allExternalVariablesElseChild
      = getElseChild().getAllExternalVariables();
    int nrOfExternalVariablesThenChild = allExternalVariablesThenChild.size();
    int nrOfExternalVariablesElseChild = allExternalVariablesElseChild.size();
    // Example: both branches with no external variables and a condition using only $x give a
    // VarSingleton holding $x; any other mix builds a HashSet union of both branches' externals
    // and the condition's variables.
    if (!(nrOfExternalVariablesThenChild == 0
        && nrOfExternalVariablesElseChild == 0
        && expressionVariables.size() == 1)) {
      allExternalVariables = new HashSet();
      allExternalVariables.addAll(allExternalVariablesThenChild);
      allExternalVariables.addAll(allExternalVariablesElseChild);
      allExternalVariables.addAll(expressionVariables);
    } else {
      allExternalVariables = new VarSingleton();
      allExternalVariables.addAll(expressionVariables);
    }
  }

  /**
   * Calculates the quantifier of this operator as the choice of the
   * quantifiers of both children, and the type of the target variable
   * from the union of both children's types.
   */
  @Override
  void
    calculateQuantifiers(Algebra algebra)
    throws XQueryException {
    // Either branch may run, so the quantifier is Quantifier.choice of the two children's
    // quantifiers.
    quantifier = Quantifier.choice(getThenChild().getQuantifier(),
                                   getElseChild().getQuantifier());
    assert Quantifier.debugCheck(quantifier);
    XQType xqtypeThenChild = AlgebraGetXQType.getXQType(getThenChild());
    XQType xqtypeElseChild = AlgebraGetXQType.getXQType(getElseChild());
    ArrayList xqtypes = new ArrayList(2);
    xqtypes.add(xqtypeThenChild);
    xqtypes.add(xqtypeElseChild);
    XQType xqtype = XQType.createUnion(xqtypes);
    // The union of both branch types is reduced to its item type by prime, or kept empty when the
    // union is empty, so the target variable binds one item or none.
    xqtypeTargetVariable = xqtype.isEmpty()
      ? XQType.createEmpty()
      : xqtype.prime();
    assert xqtypeTargetVariable.quantifier() == Quantifier.ONE
      || xqtypeTargetVariable.isEmpty();
    // The if is void when both branches are void, or when one branch is void and the other's type
    // is none.
    isVoid = (getElseChild().isVoid() && getThenChild().isVoid())
      || (getThenChild().isVoid() && xqtypeElseChild.isNone())
      || (xqtypeThenChild.isNone() && getElseChild().isVoid());
    assert !isVoid || quantifier == Quantifier.ZERO_OR_ONE;
  }

  /** @inheritDoc */
  @Override
  public void accept(AlgebraVisitor visitor)
    throws XQueryException {
    visitor.visit(this);
  }

  /** @inheritDoc */
  @Override
  public int getOperatorKind() {
    return XOperator.XIF;
  }

  @Override
  public String toString() {
    return "XIf";
  }

  /** @inheritDoc */
  @Override
  public XOperator cloneOperator()
    throws XQueryException {
    // Children and condition are cloned through their own clone methods; xqtypeTargetVariable is
    // dereferenced below, so calculateQuantifiers must have run before cloning.
    XOperator thenChild = this.thenChild.cloneOperator();
    XOperator elseChild = this.elseChild.cloneOperator();
    String targetVariable = this.targetVariable;
    Expression expression = this.expression.cloneExpression();
    XIf xif = new XIf(expression, targetVariable, thenChild, elseChild);
    xif.xqtypeTargetVariable = (XQType) xqtypeTargetVariable.clone();
    // The constructor already derived expressionVariables from the cloned condition; this replaces
    // them with a copy of this operator's set, and the ExprInfo copy replaces the fresh one it
    // made.
    xif.expressionVariables = new HashSet(expressionVariables.size());
    xif.expressionVariables.addAll(expressionVariables);
    xif.exprInfo = exprInfo != null ? (ExprInfo) exprInfo.clone() : null;
    cloneCommonProperaties(xif);
    return xif;
  }
}
