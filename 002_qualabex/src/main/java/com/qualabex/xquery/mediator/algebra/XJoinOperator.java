/*
 * Shared base for join operators over two children, holding an optional join condition and the
 * variable names it uses. Variable calculation merges the children's declared sets, which must be
 * disjoint. It derives the external set from the children's externals and the condition's
 * variables, minus variables declared inside the join. Quantifier calculation multiplies the
 * children's quantifiers and widens the result when a condition may drop tuples. It uses isAllLet
 * to decide whether a void child makes the whole join void.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Superclass of the join operators, such as {@link XJoin JOIN}.
 *
 */


abstract class XJoinOperator extends XBinaryOperator {

  private Expression expression;
  /**
   * Holds the condition's variable names, or the immutable empty set when the join has no
   * condition.
   */
  private Set expressionVariables;
  private ExprInfo exprInfo;

  protected XJoinOperator(Expression expression, XOperator leftChild,
                          XOperator rightChild) 
    throws XQueryException {
    super(leftChild, rightChild);
    assert expression != null;
    this.expression = expression;
    this.expressionVariables
      = ExprGetAllVariableNames.getVariableNames(expression);
    exprInfo = new ExprInfo();
    // At least two expression variables, where at least one is declared
    // by the left child and at least one by the right child.
    assert expressionVariables.size() > 1;
    assert !SetUtility.intersectIsEmpty(expressionVariables,
                                        leftChild.getAllDeclaredVariables());
    assert !SetUtility.intersectIsEmpty(expressionVariables,
                                        rightChild.getAllDeclaredVariables());
  }

  /**
   * Without a condition the join is a cartesian product; expressionVariables is the immutable
   * empty set and exprInfo keeps its default null.
   */
  protected XJoinOperator(XOperator leftChild, XOperator rightChild) 
    throws XQueryException {
    super(leftChild, rightChild);
    this.expression = null;
    this.expressionVariables = Collections.EMPTY_SET;
  }

  public Expression getExpression() {
    return expression;
  }

  /**
   * Passing null turns the join into a product by clearing the condition, its variables and its
   * ExprInfo; a non-null condition must use more than one variable.
   */
  public void setExpression(Expression expression)
    throws XQueryException {
    if (expression != null) {
      this.expression = expression;
      this.expressionVariables
        = ExprGetAllVariableNames.getVariableNames(expression);
      exprInfo = new ExprInfo();
      assert expressionVariables.size() > 1;
    } else { 
      this.expression = null;
      this.expressionVariables = Collections.EMPTY_SET;
      exprInfo = null;
    }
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
    assert exprInfo != null;
    assert sourceInfo != null && !sourceInfo.isSourceIdBuiltin();
    exprInfo = null;
  }

  /** @inheritDoc */
  public boolean hasExprInfo() {
    return exprInfo != null;
  }

  @Override
  public void calculateVariables()
    throws XQueryException {
    calculateAllDeclaredVariables();
    calculateAllExternalVariables();
  }

  /** @inheritDoc */
  @Override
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
    // The declared set is the union of both sides, and the final size check fails if they share a
    // variable; for example left {$a,$b} and right {$c} give size 3.
    int nrOfLeftDeclaredVariables = getAllLeftDeclaredVariables().size();
    int nrOfRightDeclaredVariables = getAllRightDeclaredVariables().size();
    int size = (nrOfLeftDeclaredVariables + nrOfRightDeclaredVariables);
    allDeclaredVariables = AlgebraUtil.getVarSet(size);
    // addAll with an empty argument returns false, so each side is added only when it has
    // variables, keeping the isAdded assertions valid.
    if (nrOfLeftDeclaredVariables > 0) {
      boolean isLeftAdded = allDeclaredVariables.addAll(getAllLeftDeclaredVariables());
      assert isLeftAdded;
    }
    if (nrOfRightDeclaredVariables > 0) {
      boolean isRightAdded = allDeclaredVariables.addAll(getAllRightDeclaredVariables());
      assert isRightAdded;
    }
    assert allDeclaredVariables.size() == size;
  }

  private void calculateAllExternalVariables()
    throws XQueryException {
    Set allLeftExternalVariables = getAllLeftExternalVariables();
    Set allRightExternalVariables = getAllRightExternalVariables();
    int nrOfLeftExternalVariables = allLeftExternalVariables.size();
    int nrOfRightExternalVariables = allRightExternalVariables.size();
    // Without a condition, the result depends on the children's externals: none at all gives the
    // empty set, none on the right reuses the set returned for the left side, and one on the right
    // with none on the left gives a VarSingleton. Otherwise a HashSet union is built, and in the
    // last two cases variables declared by the left side are removed.
    if (expression == null) {
      if (nrOfLeftExternalVariables == 0 && nrOfRightExternalVariables == 0)
        allExternalVariables  = Collections.EMPTY_SET;
      else if (nrOfRightExternalVariables == 0)
        allExternalVariables = allLeftExternalVariables;
      else if (!(nrOfLeftExternalVariables == 0 && nrOfRightExternalVariables == 1)) {
        allExternalVariables = new HashSet();
        allExternalVariables.addAll(getAllLeftExternalVariables());
        allExternalVariables.addAll(getAllRightExternalVariables());
        allExternalVariables.removeAll(getAllLeftDeclaredVariables());
      } else {
        allExternalVariables = new VarSingleton();
        allExternalVariables.addAll(getAllRightExternalVariables());
        allExternalVariables.removeAll(getAllLeftDeclaredVariables());
      }
    } else {
      // Example: left declares $a, right declares $b, condition uses $a, $b and $z; after adding
      // everything and removing both sides' declarations, $z remains together with the children's
      // own externals.
      allExternalVariables = new HashSet();
      allExternalVariables.addAll(getAllLeftExternalVariables());
      allExternalVariables.addAll(getAllRightExternalVariables());
      assert expressionVariables.size() > 1;
      assert !SetUtility.intersectIsEmpty(expressionVariables,
                                          getLeftChild().getAllDeclaredVariables());
      assert !SetUtility.intersectIsEmpty(expressionVariables,
                                          getRightChild().getAllDeclaredVariables());
      allExternalVariables.addAll(getExpressionVariables());
      allExternalVariables.removeAll(getAllLeftDeclaredVariables());
      allExternalVariables.removeAll(getAllRightDeclaredVariables());
    }
  }

  /**
   * Calculates the quantifier of this operator from the product of the
   * quantifiers of the two child operators; with a join expression the
   * quantifier is widened, since the expression may filter out tuples.
   */
  @Override
  void
    calculateQuantifiers(Algebra algebra)
    throws XQueryException {
    // A void child makes the join void unless that child only binds let variables; two void
    // children make it void in any case.
    isVoid 
      = (getLeftChild().isVoid() && getRightChild().isVoid())
      || (getLeftChild().isVoid() && !isAllLet(getLeftChild()))
      || (getRightChild().isVoid() && !isAllLet(getRightChild()));
    if (!isVoid) {
      int quantifierProduct;
      // A void all-let child adds no factor, so the other child's quantifier is used unchanged.
      if (getLeftChild().isVoid())
        quantifierProduct = getRightChild().getQuantifier();
      else if (getRightChild().isVoid())
        quantifierProduct = getLeftChild().getQuantifier();
      else {
        quantifierProduct = Quantifier.product(getLeftChild().getQuantifier(),
                                               getRightChild().getQuantifier());
      } 
      // A condition can reject every tuple, so a result requiring at least one item is widened:
      // ONE becomes ZERO_OR_ONE and ONE_OR_MORE becomes ZERO_OR_MORE.
      if (this.expression != null) {
        switch (quantifierProduct) {
        case Quantifier.ZERO_OR_ONE:
        case Quantifier.ZERO_OR_MORE:
          quantifier = quantifierProduct;
          break;
        case Quantifier.ONE_OR_MORE:
          quantifier = Quantifier.ZERO_OR_MORE;
          break;
        case Quantifier.ONE:
          quantifier = Quantifier.ZERO_OR_ONE;
          break;
        default:
          assert false;
        }
      } else
        quantifier = quantifierProduct;
      assert Quantifier.debugCheck(quantifier);
    } else {
      // A void join gets ZERO_OR_ONE, the same quantifier the leaf and if operators assert for
      // void results.
      quantifier = Quantifier.ZERO_OR_ONE;
    }
  }

  // Returns true if the operator calculates only let variables.  That
  // is, it is of the form: let $x1 ... let $xn so it does not create a
  // sequence with more than one element.  This function is used for
  // checking whether the result of a part of a join operator is void
  // or not.
  private boolean isAllLet(XOperator operator)
    throws XQueryException {
    boolean isLet = false;
    // Let operators count directly. Sources count when their expression is a single let FLWOR,
    // joins when both sides qualify, and projections through their child; every other kind gives
    // false.
    if (operator.getOperatorKind() == XOperator.XLET)
      isLet = true;
    else if (operator.getOperatorKind() == XOperator.XSOURCE) {
      Expression expression = ((XSource) operator).getExpression();
      isLet = ExprUtil.isOneLetFLWOR(expression);
    } else if (operator.getOperatorKind() == XOperator.XDJOIN
               || operator.getOperatorKind() == XOperator.XJOIN) {
      isLet = (isAllLet(((XJoinOperator) operator).getLeftChild())
               && isAllLet(((XJoinOperator) operator).getRightChild()));
    } else if (operator.getOperatorKind() == XOperator.XPROJECT) {
      isLet = isAllLet(((XProject) operator).getChild());
    }
    return isLet;
  }

  /**
   * The clone gets its own HashSet copy of the condition variables; a null ExprInfo stays null in
   * the clone.
   */
  protected void cloneCommonProperties(XJoinOperator clone)
    throws XQueryException {
    assert clone != null;
    clone.expressionVariables = new HashSet(expressionVariables.size());
    clone.expressionVariables.addAll(expressionVariables);
    clone.exprInfo = exprInfo != null ? (ExprInfo) exprInfo.clone() : null;
  }


}
