/*
 * Collects the variables referenced in an expression tree, either as local-part name strings or as
 * the VarName nodes themselves. References whose local name was declared by a VarDecl reached
 * earlier in the traversal are skipped. Each static entry point builds a fresh visitor, so the
 * declared-name set and the counters start empty on every call. Both visitors share the
 * declaration tracking of a common base and start from a set obtained via AlgebraUtil.getVarSet,
 * swapping it for a HashSet once a second counted reference arrives.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/** Contains static methods to retrieve all variable names present in an expression
 */
public class ExprGetAllVariableNames {

  /**
   * Only static entry points are offered, so instances are never needed.
   */
  private ExprGetAllVariableNames() {
  };

  /** Obtain a set of expressions representing all variable names present in expression e */
  static Set getVarNameExpressions (Expression e) throws XQueryException {
    // Unlike getVariableNames, the returned set holds the VarName nodes that were counted, not
    // their name strings.
    ExprGetAllVarNameExpressionsVisitor visitor = new ExprGetAllVarNameExpressionsVisitor ();
    return visitor.getAllVarNameExpressions (e);
  }

  /** Obtain a set of Strings representing all variable names present in expression e */
  public static Set getVariableNames (Expression e) throws XQueryException {
    ExprGetAllVariableNamesVisitor visitor = new ExprGetAllVariableNamesVisitor ();
    return visitor.getAllVariableNames (e);
  }

  /** takes care that variables declared in the expression are not included into the variables found
  */
  private static abstract class ExprGetAllVariablesVisitor extends ExprAllVisitor {

    /** Set of Strings */
    protected Set declaredVariables;

    /**
     * Records the declared local name before handing the node to the inherited visit, so
     * references reached afterwards under that name are excluded; references visited before the
     * declaration stay counted.
     */
    public void visit (VarDecl expression) throws XQueryException {
      // Stays null until the first declaration, and the visit(VarName) checks treat null as
      // nothing declared.
      if (declaredVariables == null) {
        declaredVariables = new HashSet ();
      }
      declaredVariables.add (expression.getName ().getLocalPart ());
      super.visit (expression);
    }
  }

  private static class ExprGetAllVariableNamesVisitor
  extends ExprGetAllVariablesVisitor {

    private Set allVariables;
    /**
     * Counts every counted reference, duplicates included, and is used only to decide when the set
     * must be replaced.
     */
    private int nrOfVariables;

    private ExprGetAllVariableNamesVisitor () {
      super ();
    }

    /** Set of Strings */
    private Set getAllVariableNames (Expression expression)
    throws XQueryException {
      assert expression != null;
      nrOfVariables = 0;
      // Reset on each call so that the size-based switch in visit(VarName) starts from zero.
      allVariables = AlgebraUtil.getVarSet (0);
      expression.accept (this);
      return allVariables;
    }

    public void visit (VarName expression) throws XQueryException {
      String name = expression.getName ().getLocalPart ();
      // Matching is on the local part only, so a declaration excludes every later reference with
      // that local name whatever its prefix.
      if (declaredVariables == null || !declaredVariables.contains (name)) {
        nrOfVariables++;
        // Trace for references a, b, a: the first makes the set getVarSet(1) and adds "a"; the
        // second copies "a" into a new HashSet and adds "b"; the third only re-adds "a", leaving
        // {a, b}.
        if (nrOfVariables == 1) {
          assert allVariables.isEmpty ();
          allVariables = AlgebraUtil.getVarSet (1);
        } else if (nrOfVariables == 2) {
          assert allVariables.size () == 1;
          String variable = (String) allVariables.iterator ().next ();
          assert variable != null;
          allVariables = new HashSet ();
          allVariables.add (variable);
        }
        allVariables.add (name);
      }
    }
  }

  private static class ExprGetAllVarNameExpressionsVisitor
  extends ExprGetAllVariablesVisitor {

    private Set allVariables;
    private int nrOfVariables;

    private ExprGetAllVarNameExpressionsVisitor () {
      super ();
    }

    /** Set of VarName */
    private  Set getAllVarNameExpressions (Expression expression)
    throws XQueryException {
      assert expression != null;
      nrOfVariables = 0;
      allVariables = AlgebraUtil.getVarSet (0);
      expression.accept (this);
      return allVariables;
    }

    public void visit (VarName expression) throws XQueryException {
      String name = expression.getName ().getLocalPart ();
      if (declaredVariables == null || !declaredVariables.contains (name)) {
        nrOfVariables++;
        if (nrOfVariables == 1) {
          assert allVariables.isEmpty ();
          allVariables = AlgebraUtil.getVarSet (1);
        } else if (nrOfVariables == 2) {
          assert allVariables.size () == 1;
          // Same switch as in the name visitor, but the element carried over is a VarName rather
          // than a String.
          VarName varName = (VarName) allVariables.iterator ().next ();
          assert varName != null;
          allVariables = new HashSet ();
          allVariables.add (varName);
        }
        allVariables.add (expression);
      }
    }
  }
}
