/*
 * Builds a map from each variable name to the operator that declares it, by running a pre-order
 * visitor over an operator tree. Most overrides register the operator's single target variable.
 * XDeclare, XSource and XWindow register a whole set of declared variables, and XRename also
 * registers its positional variable when it has one. Each override records the declaration first
 * and then calls super.visit, so the base visitor's handling of that operator still runs. The map
 * is raw, with String keys and XOperator values.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraCalculateVariableDecl {
  // //////////////////////////////////////////////////////////////////////////
  // Public methods.
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Returns for each variable the operator in which it is declared. Each variable is expected to be declared only once.
   */
  public static Map calculateVariableDecl(XOperator root) throws XQueryException {
    assert root != null;

    // A new visitor per call keeps each returned map independent of earlier calls.
    AlgebraCalculateVariableDeclVisitor visitor = new AlgebraCalculateVariableDeclVisitor();
    root.accept(visitor);

    // The visitor's own map is returned, not a copy.
    return visitor.map;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Inner classes.
  // //////////////////////////////////////////////////////////////////////////

  private static class
  AlgebraCalculateVariableDeclVisitor
  extends AlgebraPreOrderVisitor {
    // variable name -> operator.
    private Map map = new HashMap();

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of cursor operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XDeclare operator) throws XQueryException {
      // XDeclare can declare several variables at once, so each name in the set is registered
      // against this operator.
      Set allDeclaredVariables = operator.getAllDeclaredVariables();
      handleDeclaredVariables(allDeclaredVariables, operator);

      // Without this call, the base visitor's handling of this operator, including any traversal
      // it performs, would not run.
      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of any operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XEvaluate operator) throws XQueryException {
      // The target variable is registered before super.visit, so this operator's declaration is in
      // the map before anything reached through it is visited.
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XEvery operator) throws XQueryException {
      // XEvery, like XSome, declares its target variable here.
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XIf operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of special operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XLet operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of asymmetric operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XRename operator) throws XQueryException {
      String targetVariable = (operator).getTargetVariable();
      handleDeclaredVariable(targetVariable, operator);

      // The positional variable maps to the same XRename operator. Its name must differ from the
      // target variable's, or the uniqueness assertion fails.
      if (operator.hasPositionalVariable()) {
        String positionalVariable = (operator).getPositionalVariable();
        handleDeclaredVariable(positionalVariable, operator);
      }

      super.visit(operator);
    }

    @Override
    public void visit(XSequence operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    @Override
    public void visit(XSome operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods of xsource operator.
    // //////////////////////////////////////////////////////////////////////////
 
    @Override
    public void visit(XSource operator) throws XQueryException {
      // XSource registers every variable it declares, in the order the set's iterator yields them.
      Set allDeclaredVariables = operator.getAllDeclaredVariables();
      handleDeclaredVariables(allDeclaredVariables, operator);

      super.visit(operator);
    }
 
    // //////////////////////////////////////////////////////////////////////////
    // Public methods of xtag operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XTag operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods xtransform operator. 
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XTransform operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods xungroup operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XUngroup operator) throws XQueryException {
      String var = (operator).getTargetVariable();
      handleDeclaredVariable(var, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Public methods xwindow operator.
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public void visit(XWindow operator) throws XQueryException {
      // XWindow can declare several variables, so the whole set is registered.
      Set allDeclaredVariables = (operator).getAllDeclaredVariables();
      handleDeclaredVariables(allDeclaredVariables, operator);

      super.visit(operator);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Helper functions.
    // //////////////////////////////////////////////////////////////////////////

    private void handleDeclaredVariables(Set variables, XOperator operator) {
      assert variables != null;
      assert operator != null;

      // An empty set registers nothing.
      Iterator it = variables.iterator();
      while (it.hasNext()) {
        String variable = (String) it.next();

        handleDeclaredVariable(variable, operator);
      }
    }

    private void handleDeclaredVariable(String variable, XOperator operator) {
      assert variable != null;
      assert operator != null;
      // With assertions enabled, a second declaration of the same name fails here. With assertions
      // disabled, put replaces the entry, so the operator visited last wins.
      assert !map.containsKey(variable);

      // Remember where variable has been declared.
      map.put(variable, operator);
    }
  }
}
