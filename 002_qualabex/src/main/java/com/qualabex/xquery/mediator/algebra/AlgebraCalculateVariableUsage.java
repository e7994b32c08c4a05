/*
 * Builds a map from each variable name to the list of operators that use it, by running a
 * pre-order visitor over an operator tree. Each override gathers the names its operator reads:
 * expression variables, external variables, or a source variable. XReturn counts its target
 * variable as used. XEvery, XIf, XSome and XSequence also count the variables declared by their
 * children, obtained from AlgebraUtil. Lists are raw ArrayLists in visit order. XSource, XTag,
 * XUpdate and XUngroup record usage without calling super.visit.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraCalculateVariableUsage {
  // //////////////////////////////////////////////////////////////////////////
  // Public methods.
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Returns for each variable the list of operators in which it is used.
   */
  public static Map calculateVariableUsage(XOperator root) throws XQueryException {
    assert root != null;

    // A new visitor per call keeps each returned map independent of earlier calls.
    AlgebraCalculateVariablesUsageVisitor visitor = new AlgebraCalculateVariablesUsageVisitor();
    root.accept(visitor);

    // The visitor's own map is returned, not a copy.
    return visitor.map;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Inner classes.
  // //////////////////////////////////////////////////////////////////////////

  private static class
  AlgebraCalculateVariablesUsageVisitor
  extends AlgebraPreOrderVisitor {
    // variable name -> arraylist of operators.
    private Map map = new HashMap();

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of any operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XDJoin operator) throws XQueryException {
      // A join without an expression uses no variables itself, but its children are still visited.
      if (operator.getExpression() != null) {
        Set variables = operator.getExpressionVariables();
        handleUsedVariables(variables, operator);
      }
      super.visit(operator);
    }

    @Override
    public void visit(XEvaluate operator) throws XQueryException {
      // Each external variable of the evaluated expression counts as a use by this operator.
      Set variables = operator.getAllExternalVariables();
      handleUsedVariables(variables, operator);
      super.visit(operator);
    }

    @Override
    public void visit(XEvery operator) throws XQueryException {
      // The expression variables are copied into a new HashSet so that addAll does not modify the
      // operator's own set. The set also merges duplicates. Example: if the expression reads $x
      // and a child declares $x and $y, the set is {x, y} and the operator is added once to each
      // list, which keeps the uniqueness assertion intact.
      Set allExpressionVariables = new HashSet((operator).getExpressionVariables());
      Set allDeclaredVariablesChildren = AlgebraUtil.getAllDeclaredVariablesChildren(operator);
      allExpressionVariables.addAll(allDeclaredVariablesChildren);
      handleUsedVariables(allExpressionVariables, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XFunction operator) throws XQueryException {
      // Function calls count their external variables as uses.
      Set variables = operator.getAllExternalVariables();
      handleUsedVariables(variables, operator);
      super.visit(operator);
    }

    @Override
    public void visit(XIf operator) throws XQueryException {
      // Same merge as for XEvery: expression variables plus variables declared by the children,
      // each counted once.
      Set allExpressionVariables = new HashSet((operator).getExpressionVariables());
      Set allDeclaredVariablesChildren = AlgebraUtil.getAllDeclaredVariablesChildren(operator);
      allExpressionVariables.addAll(allDeclaredVariablesChildren);
      handleUsedVariables(allExpressionVariables, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XJoin operator) throws XQueryException {
      if (operator.getExpression() != null) {
        Set variables = operator.getExpressionVariables();
        handleUsedVariables(variables, operator);
      }
      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of special operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XLet operator) throws XQueryException {
      // XLet reads its source variable; its target is a declaration and is handled in
      // AlgebraCalculateVariableDecl.
      String var = (operator).getSourceVariable();
      handleUsedVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of asymmetric operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XRename operator) throws XQueryException {
      String var = (operator).getSourceVariable();
      handleUsedVariable(var, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XReturn operator) throws XQueryException {
      // For XReturn, the target variable is the one recorded as used.
      String var = (operator).getTargetVariable();
      handleUsedVariable(var, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XSelect operator) throws XQueryException {
      Set variables = operator.getExpressionVariables();
      handleUsedVariables(variables, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XSequence operator) throws XQueryException {
      // XSequence records only variables declared by its children, not any expression variables.
      Set setVariables = AlgebraUtil.getAllDeclaredVariablesChildren(operator);
      handleUsedVariables(setVariables, operator);
 
      super.visit(operator);
    }

    @Override
    public void visit(XSome operator) throws XQueryException {
      // Same merge as for XEvery and XIf.
      Set allExpressionVariables = new HashSet((operator).getExpressionVariables());
      Set allDeclaredVariablesChildren = AlgebraUtil.getAllDeclaredVariablesChildren(operator);
      allExpressionVariables.addAll(allDeclaredVariablesChildren);
      handleUsedVariables(allExpressionVariables, operator);
      
      super.visit(operator);
    }

    @Override
    public void visit(XSort operator) throws XQueryException {
     
    	// The sort's variables are taken from all variable names found in its expression.
    	Set variables = ExprGetAllVariableNames.getVariableNames(operator.getExpression());
    	handleUsedVariables(variables, operator);
    	
    	super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of xsource operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XSource operator) throws XQueryException {
      // No super.visit call follows, so the base visitor's handling of this operator does not run
      // after the usage is recorded.
      Set getAllExternalVariables = operator.getAllExternalVariables();
      handleUsedVariables(getAllExternalVariables, operator);
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // Public methods of xtag operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XTag operator) throws XQueryException {
      // As with XSource, super.visit is not called here.
      Set getAllExternalVariables = operator.getAllExternalVariables();
      handleUsedVariables(getAllExternalVariables, operator);
    }

    //////////////////////////////////////////////////////////////////////////
    // Public methods xupdate operator.
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    public void visit(XUpdate operator) throws XQueryException {
      // As with XSource, super.visit is not called here.
      Set getAllExternalVariables = operator.getAllExternalVariables();
      handleUsedVariables(getAllExternalVariables, operator);
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // Public methods xungroup operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XUngroup operator) throws XQueryException {
      // As with XSource, super.visit is not called here.
      Set getAllExternalVariables = operator.getAllExternalVariables();
      handleUsedVariables(getAllExternalVariables, operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods xwindow operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XWindow operator) throws XQueryException {
      // XWindow reads its source variable; the variables it declares are handled in
      // AlgebraCalculateVariableDecl.
      String var = (operator).getSourceVariable();
      handleUsedVariable(var, operator);
      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Helper functions.
    // //////////////////////////////////////////////////////////////////////////

    private void handleUsedVariables(Set variables, XOperator operator) {
      assert variables != null;
      assert operator != null;

      // An empty set records nothing.
      Iterator it = variables.iterator();
      while (it.hasNext()) {
        String variable = (String) it.next();

        handleUsedVariable(variable, operator);
      }
    }

    private void handleUsedVariable(String variable, XOperator operator) {
      assert variable != null;
      assert operator != null;

      // The first use of a name creates a one-element list, and later uses append to it. Example:
      // if $x is used by a select and then by a return, its list ends up as [select, return] in
      // visit order.
      if (map.containsKey(variable)) {
        // The cast holds because this class only ever stores ArrayLists in the map.
        ArrayList operators = (ArrayList) map.get(variable);
        // Assert unique.
        assert !operators.contains(operator);
        // Remember where variable has been used.
        operators.add(operator);
      } else {
        ArrayList operators = new ArrayList();
        operators.add(operator);
        map.put(variable, operators);
      }
    }
  }
}
