package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The Algebra Get All Variables Used Once helper calculates all variables that
 * are used exactly once in an Algebra.
 */
public class AlgebraGetAllVariablesUsedOnce
{
  /**
   * Calculates all variables that are used exactly once in an Algebra
   * <p>
   * 
   * It is an error to use variables that are not declared in the given
   * algebra. The check has to be done separately. For example the
   * {@link AlgebraGetVariableToCounterMappingVisitor}
   * only works for correct Algebras and can not check if a used variable is
   * also declared.
   * 
   * @param root
   *          the root of an Algebra (not the root and not at a labeled subtree)
   * @return a set of all variables that are used exactly once in the given
   *         Algebra
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static Set getAllVariablesUsedOnce(XOperator root)
      throws XQueryException
  {
    assert root != null;

    // This overload always stops at labeled subtrees; use the two-argument form to descend into
    // them.
    Map map = AlgebraGetAllVariablesUsedOnce.getVariableToCounterMapping(root);

    // One traversal gathers the counts, and the selection of single uses is then made from that
    // map.
    Set allVariablesUsedOnce = AlgebraUtil.getAllVariablesUsedOnce(map);

    return allVariablesUsedOnce;
  }

  /**
   * Calculates all variables that are used exactly once in an Algebra
   * <p>
   * 
   * It is an error to use variables that are not declared in the given
   * algebra. The check has to be done separately. For example the
   * {@link AlgebraGetVariableToCounterMappingVisitor} only works for correct
   * Algebras and can not check if a used variable is
   * also declared.
   * 
   * @param root
   *          the root of an Algebra (not the root and not at a labeled subtree)
   * @param stopAtLabeledSubtree
   *          whether to stop at an XProject Algebra with a Source Info
   * @return a set of all variables that are used exactly once in the given
   *         Algebra
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static Set getAllVariablesUsedOnce(XOperator root,
      boolean stopAtLabeledSubtree) throws XQueryException
  {
    assert root != null;

    Map map =
        AlgebraGetAllVariablesUsedOnce.getVariableToCounterMapping(root,
            stopAtLabeledSubtree);

    Set allVariablesUsedOnce = AlgebraUtil.getAllVariablesUsedOnce(map);

    return allVariablesUsedOnce;
  }

  /**
   * Calculates the mapping of the frequency of usage per variable in an Algebra
   * <p>
   * 
   * It is an error to use variables that are not declared in the given
   * algebra. The check has to be done separately. For example the
   * {@link AlgebraGetVariableToCounterMappingVisitor} only works for correct
   * Algebras and can not check if a used variable is
   * also declared.
   * 
   * @param root
   *          the root of an Algebra (not the root and not at a labeled subtree)
   * @return a map where the names of all in the given Algebra used variables
   *         are keys and the values are Counters used to store the frequency of
   *         usage per variable
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static Map getVariableToCounterMapping(XOperator root)
      throws XQueryException
  {
    assert root != null;

    // A new visitor per call, because the map and the stop flag are instance state.
    AlgebraGetVariableToCounterMappingVisitor visitor =
        new AlgebraGetVariableToCounterMappingVisitor();

    Map map = visitor.getVariableToCounterMapping(root);

    return map;
  }

  /**
   * Calculates the mapping of the frequency of usage per variable in an Algebra
   * <p>
   * 
   * It is an error to use variables that are not declared in the given
   * algebra. The check has to be done separately. For example the
   * {@link AlgebraGetVariableToCounterMappingVisitor} only works for correct
   * Algebras and can not check if a used variable is
   * also declared.
   * 
   * @param root
   *          the root of an Algebra (not the root and not at a labeled subtree)
   * @param stopAtLabeledSubtree
   *          whether to stop at an XProject Algebra with a Source Info
   * @return a map where the names of all in the given Algebra used variables
   *         are keys and the values are Counters used to store the frequency of
   *         usage per variable
   * @throws XQueryException
   *           from underlying algebra analysis
   */
  public static Map getVariableToCounterMapping(XOperator root,
      boolean stopAtLabeledSubtree) throws XQueryException
  {
    assert root != null;

    AlgebraGetVariableToCounterMappingVisitor visitor =
        new AlgebraGetVariableToCounterMappingVisitor();

    Map map =
        visitor.getVariableToCounterMapping(root, stopAtLabeledSubtree);

    return map;
  }

  /**
   * The Algebra Get Variable To Counter Mapping Visitor does the real work of
   * the helper
   */
  private static class AlgebraGetVariableToCounterMappingVisitor extends
      AlgebraPreOrderVisitor
  {
    // Map with all used variables as keys
    private Map map;

    /**
     * Calculates the mapping of the frequency of usage per variable in an
     * Algebra, stopping at labeled subtrees
     * 
     * @param root
     *          the root of an Algebra (not the root and not at a labeled
     *          subtree)
     * @return a map where the names of all in the given Algebra used variables
     *         are keys and the values are Counters used to store the frequency
     *         of usage per variable
     * @throws XQueryException
     *           from underlying algebra analysis
     */
    private Map getVariableToCounterMapping(XOperator root)
        throws XQueryException
    {
      assert root != null;

      // A fresh map per call keeps counts from accumulating across calls.
      this.map = new HashMap();

      // Always stop at labeled subtree
      this.stopAtLabeledSubtree = true;

      // stopAtLabeledSubtree is an inherited field, set before the traversal so that XProject
      // visits see it.
      root.accept(this);

      return this.map;
    }

    /**
     * Calculates the mapping of the frequency of usage per variable in an
     * Algebra
     * 
     * @param root
     *          the root of an Algebra (not the root and not at a labeled
     *          subtree)
     * @param stopAtLabeledSubtree
     *          whether to stop at an XProject Algebra with a Source Info
     * @return a map where the names of all in the given Algebra used variables
     *         are keys and the values are Counters used to store the frequency
     *         of usage per variable
     * @throws XQueryException
     *           from underlying algebra analysis
     */
    private Map getVariableToCounterMapping(XOperator root,
        boolean stopAtLabeledSubtree) throws XQueryException
    {
      assert root != null;

      this.map = new HashMap();

      this.stopAtLabeledSubtree = stopAtLabeledSubtree;

      // The flag stays on the visitor, but the visitor is not reused after this call.
      root.accept(this);

      return this.map;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XDJoin)
     */
    public void visit(XDJoin operator) throws XQueryException
    {
      // dJoin with condition
      if (operator.getExpression() != null)
      {
        // A join without a condition adds no uses of its own.
        Set variables = operator.getExpressionVariables();
        handleUsedVariables(variables);
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XEvaluate)
     */
    public void visit(XEvaluate operator) throws XQueryException
    {
      // Only variables coming from outside the evaluated expression count as uses.
      Set variables = operator.getAllExternalVariables();
      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XEvery)
     */
    public void visit(XEvery operator) throws XQueryException
    {
      Set variables = operator.getExpressionVariables();
      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XFunction)
     */
    public void visit(XFunction operator) throws XQueryException
    {
      Set variables = operator.getAllExternalVariables();
      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XIf)
     */
    public void visit(XIf operator) throws XQueryException
    {
      // Get variable of child Algebra (if the child is not EMPTY()).
      if (operator.getThenChild().getOperatorKind() != XOperator.XRETURN)
      {
        // The if uses each non-empty branch's result variable once, in addition to the variables
        // of its condition.
        String targetVariable =
            AlgebraGetTargetVariable.getTargetVariable(operator.getThenChild());

        handleUsedVariable(targetVariable);
      }

      if (operator.getElseChild().getOperatorKind() != XOperator.XRETURN)
      {
        String targetVariable =
            AlgebraGetTargetVariable.getTargetVariable(operator.getElseChild());

        handleUsedVariable(targetVariable);
      }

      // Example: if $c appears in the condition and is also the then-branch target, it is counted
      // twice here.
      Set variables = operator.getExpressionVariables();
      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XJoin)
     */
    public void visit(XJoin operator) throws XQueryException
    {
      // Join with condition
      if (operator.getExpression() != null)
      {
        Set variables = operator.getExpressionVariables();
        handleUsedVariables(variables);
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XLet)
     */
    public void visit(XLet operator) throws XQueryException
    {
      // Get variable of child Algebra (if the child is not EMPTY()).
      if (operator.getChild().getOperatorKind() != XOperator.XRETURN)
      {
        // An empty child binds no variable, so no use is counted for it.
        handleUsedVariable(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XProject)
     */
    public void visit(XProject operator) throws XQueryException
    {
      // Stop at labeled subtree
      if (this.stopAtLabeledSubtree == true && operator.getSourceInfo() != null)
      {
        // A labeled subtree is not descended into. Only its external variables count, once each,
        // and uses inside it are not counted.
        Set allExternalVariables = operator.getAllExternalVariables();

        handleUsedVariables(allExternalVariables);
      }
      // Handle normal XQuery
      else
      {
        // Descent happens only for unlabeled projects, or whenever stopping is switched off.
        super.visit(operator);
      }
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XRename)
     */
    public void visit(XRename operator) throws XQueryException
    {
      // Get variable of child Algebra (if the child is not EMPTY()).
      if (operator.getChild().getOperatorKind() != XOperator.XRETURN)
      {
        handleUsedVariable(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XReturn)
     */
    public void visit(XReturn operator) throws XQueryException
    {
      // Handle Variable that holds the result of the XQuery
      handleUsedVariable(operator.getTargetVariable());

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSelect)
     */
    public void visit(XSelect operator) throws XQueryException
    {
      // Variables referenced by the selection predicate.
      Set variables = operator.getExpressionVariables();

      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSequence)
     */
    public void visit(XSequence operator) throws XQueryException
    {
      // Get variable of all child Algebras (if the child is not EMPTY()).
      int size = operator.size();
      // Each non-empty item of the sequence is counted as one use of that item's result variable.
      for (int i = 0; i < size; i ++)
      {
        XOperator child = operator.getChild(i);
        if (child.getOperatorKind() != XOperator.XRETURN)
        {
          String targetVariable =
              AlgebraGetTargetVariable.getTargetVariable(child);

          handleUsedVariable(targetVariable);
        }
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSome)
     */
    public void visit(XSome operator) throws XQueryException
    {
      Set variables = operator.getExpressionVariables();
      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSort)
     */
    public void visit(XSort operator) throws XQueryException
    {
      // Variables of the sort expression
      Set variables =
          ExprGetAllVariableNames.getVariableNames(operator.getExpression());

      // Every variable name in the sort expression counts as one use.
      handleUsedVariables(variables);

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XSource)
     */
    public void visit(XSource operator) throws XQueryException
    {
      // Without a super call nothing below the source is visited, so its external variables stand
      // for all uses inside it.
      Set variables = operator.getAllExternalVariables();
      handleUsedVariables(variables);
      // No traversal below the source
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XTag)
     */
    public void visit(XTag operator) throws XQueryException
    {
      // Likewise, the tag's children are not traversed; its external variables stand for their
      // uses.
      Set variables = operator.getAllExternalVariables();
      handleUsedVariables(variables);

      // No call of its child
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XUngroup)
     */
    public void visit(XUngroup operator) throws XQueryException
    {
      // Only the source variable is counted, and nothing below the ungroup is visited.
      handleUsedVariable(operator.getSourceVariable());

      // No call of its child
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XUpdate)
     */
    public void visit(XUpdate operator) throws XQueryException
    {
      // Only the external variables count; the update's child is not traversed.
      Set allExternalVariables = operator.getAllExternalVariables();
      handleUsedVariables(allExternalVariables);

      // No call of its child
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.AlgebraDefaultVisitor#visit(com.qualabex.xquery.mediator.algebra.XWindow)
     */
    public void visit(XWindow operator) throws XQueryException
    {
      // Get variable of child Algebra (if the child is not EMPTY()).
      if (operator.getChild().getOperatorKind() != XOperator.XRETURN)
      {
        handleUsedVariable(operator.getSourceVariable());
      }

      // Inherited behaviour
      super.visit(operator);
    }

    /**
     * Adds all the variable names given to parameter variables to the class
     * field map
     * 
     * @param variables
     *          all variable names that are used
     */
    private void handleUsedVariables(Set variables)
    {
      // An empty set counts nothing.
      assert variables != null;

      // Simply handle each of these variables...
      Iterator it = variables.iterator();
      while (it.hasNext())
      {
        String variable = (String) it.next();
        // The input is a Set, so a variable used twice in one expression is counted once for that
        // operator.
        handleUsedVariable(variable);
      }
    }

    /**
     * Adds the variable name (parameter variable) to the class field map
     * 
     * @param variable
     *          the name of an used variable (unique per algebra)
     */
    private void handleUsedVariable(String variable)
    {
      // Null names are rejected, because each name becomes a map key.
      assert variable != null;

      // This will add the variable to the map and/or increases the count
      Counter.increase(this.map, variable);
    }

  } // AlgebraGetVariableToCounterMappingVisitor
}
