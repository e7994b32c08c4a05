/*
 * Static helpers for normalization that test an expression's parent kind, find variables, and
 * simplify FLWOR expressions. Two of them change a FLWOR in place: one drops unused literal let
 * bindings, the other drops a where clause that only tests a positional variable against 1. Both
 * return whether they changed anything. The others only inspect the tree.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class NormalizeUtil {

  /**
   * allUsedVariables holds local names of referenced variables. A let whose value is a literal or
   * a literal sequence, and whose name is not in the set, is a candidate for removal.
   */
  public static boolean removeUnusedConstantDecls(FLWORExpr flworExpr,
      Set allUsedVariables) {
    assert flworExpr != null;
    assert allUsedVariables != null;
    boolean isChanged = false;

    // Candidates are collected first and removed after the loop, so the clause list is not
    // modified while it is being iterated.
    ArrayList allVarDeclToRemove = new ArrayList();
    ExpressionList varDecls = flworExpr.getVariables();

    for (ExpressionIterator iterator = varDecls.iterator();
        iterator.hasNext();) {
      VarDecl varDecl = (VarDecl) iterator.next();

      if (varDecl.isLet()) {
        Expression expression = varDecl.getExpression();

        if (ExprUtil.isLiteralOrSequenceOfLiterals(expression)) {
          String name = varDecl.getName().getLocalPart();

          if (!allUsedVariables.contains(name)) {
            boolean isAdded = allVarDeclToRemove.add(varDecl);
            assert isAdded;
          }
        }
      }
    }
    if (!allVarDeclToRemove.isEmpty()) {
      int nrOfVarDecls = varDecls.size();
      // at least one variable declaration is always kept
      for (Iterator removeIterator = allVarDeclToRemove.iterator();
          removeIterator.hasNext() && nrOfVarDecls > 1;) {
        VarDecl varDecl = (VarDecl) removeIterator.next();

        boolean isRemoved = varDecls.remove(varDecl);
        assert isRemoved;
        --nrOfVarDecls;

        isChanged = true;
      }
    }
    assert !varDecls.isEmpty();
    return isChanged;
  }

  /**
   * Returns true if the parent of the expression is a path expression.
   */
  public static boolean isParentPathExpr(Expression expression) {
    // Like the three checks below, this returns false for an expression with no parent.
    assert expression != null;
    Expression parent = expression.getParent();

    return parent != null
           && (parent.getExpressionKind() == Expression.PATH_EXPR);
  }

  public static boolean isParentExpr(Expression expression) {
    assert expression != null;
    Expression parent = expression.getParent();

    return parent != null
           && (parent.getExpressionKind() == Expression.EXPR);
  }

  public static boolean isParentIfExpr(Expression expression) {
    assert expression != null;
    Expression parent = expression.getParent();

    return parent != null
           && (parent.getExpressionKind() == Expression.IF_EXPR);
  }

  public static boolean isParentFilterExpr(Expression expression) {
    assert expression != null;
    Expression parent = expression.getParent();

    return parent != null
           && (parent.getExpressionKind() == Expression.FILTER_EXPR);
  }

  public static boolean isVariableFromTransformExpr(TransformExpr transformExpr,
      Expression expression) {
    assert transformExpr != null;
    assert expression != null;
    assert transformExpr != expression;

    ExpressionList expressionList = transformExpr.getVariables();

    // Membership is tested with indexOf on the transform's variable list, so the expression must
    // be one of those declarations itself.
    return expressionList.indexOf(expression) != -1;
  }

  /**
   * Find, for a fn:root() call, the variable that is the root of the tree.
   * When no such variable can be determined, <strong>null</strong> is returned.
   */
  public static VarName getSubstituteFnRoot(FunctionCall expression) {
    assert expression != null;
    assert expression.getBuiltInFunction() == BuiltInFunctions.FN_ROOT;
    assert expression.nrOfArguments() == 0 || expression.nrOfArguments() == 1;

    if (expression.nrOfArguments() == 0) {
      return null;
    }

    Expression arg = expression.getArguments().get(0);

    // Only a path made of a variable with a self-axis step qualifies. A declared variable must be
    // bound to an fn:doc call, and an external variable must have a node type; anything else
    // yields null.
    if (ExprUtil.isPathExprWithVarNameSelfAxis(arg)) {
      PathExpr pathExpr = (PathExpr) arg;
      VarName varName = ExprUtil.getVarName(pathExpr);
      VarDecl varDecl = varName.getVariableDeclaration();

      if (!varDecl.isExternal()) {
        Expression e = varDecl.getExpression();

        if (ExprUtil.isFnDocFunctionCall(e)) {
          return varName;
        }
      } else {
        if (varName.getXQTypeOrNone().isNode()) {
          return varName;
        }
      }
    }

    return null;
  }

  public static boolean isExpressionChild(WindowClause windowClause,
      Expression expression) {
    assert windowClause != null;
    assert expression != null;

    // Compares by identity, not by equality.
    return windowClause.getExpression() == expression;
  }

  /**
   * Applies only to a FLWOR with exactly one for clause that has a positional variable, iterates
   * an expression whose type has quantifier ONE, and whose where clause is an equality comparison
   * of that positional variable with the integer literal 1 on the right. A single item is always
   * at position 1, so the where clause is dropped. Example: for $x at $i in $e where $i = 1 return
   * $x loses its where clause; the form 1 = $i is not matched.
   */
  public static boolean removeUselessNumericPredicate(FLWORExpr flworExpr) {
    assert flworExpr != null;
    boolean isChanged = false;

    if (flworExpr.getVariables().size() == 1) {
      if (flworExpr.hasWhereClause()) {
        ExpressionList variables = flworExpr.getVariables();
        VarDecl varDecl = (VarDecl) variables.get(0);

        if (varDecl.isFor()) {
          if (varDecl.hasPositionalVar()) {
            VarDecl posVarDecl = varDecl.getPositionalVar();
            XQType xqtype = varDecl.getExpression().getXQType();

            if (xqtype.quantifier() == Quantifier.ONE) {
              Expression whereClause = flworExpr.getWhereClause();

              if (ExprUtil.isComparisonExprEQ(whereClause)) {
                ComparisonExpr comparisonExpr = (ComparisonExpr) whereClause;
                Expression leftHandSideExpr = comparisonExpr.getLeftHandSide();
                Expression rightHandSideExpr = comparisonExpr.getRightHandSide();

                if (ExprUtil.isIntegerLiteralOne(rightHandSideExpr)) {
                  if (leftHandSideExpr.getExpressionKind() == Expression.VAR_NAME) {
                    VarName varName = (VarName) leftHandSideExpr;

                    if (varName.getVariableDeclaration() == posVarDecl) {
                      flworExpr.setWhereClause(null);
                      isChanged = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return isChanged;
  }
}
