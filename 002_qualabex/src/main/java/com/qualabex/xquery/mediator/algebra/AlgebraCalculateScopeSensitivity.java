package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.normalize.AbstractIsScopeSensitiveVisitor;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Calculates absolute and relative scope sensitivity of algebras.
 */
public class AlgebraCalculateScopeSensitivity {

  /**
   * All members are static, so the class cannot be instantiated.
   */
  private AlgebraCalculateScopeSensitivity() {}

  /**
   * Calculates scope sensitivity of algebra's in <code>algebraPrepareContext</code>.
   *
   * @param algebraPrepareContext the algebra prepare context
   * @throws XQueryException if a standard-conforming error occurs
   */
  public static void calculateScopeSensitivity(final AlgebraPrepareContext algebraPrepareContext)
    throws XQueryException {
    assert algebraPrepareContext != null;
    // This is computed once so that both passes agree on whether fixed-point rounds are needed.
    final boolean isRecursive = AlgebraCalculateScopeSensitivity.isRecursive(algebraPrepareContext);
    // Absolute sensitivity must run first. The relative pass skips lets and declared variables
    // that are already marked scope-sensitive, and it reads algebra flags set here.
    AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebraPrepareContext,
      isRecursive);
    AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebraPrepareContext,
      isRecursive);
  }

  /**
   * Calculates absolute scope sensitivity only of algebra's in <code>algebraPrepareContext</code>.
   *
   * @param algebraPrepareContext the algebra prepare context
   * @throws XQueryException if a standard-conforming error occurs
   */
  public static void calculateAbsoluteScopeSensitivity(
    final AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;
    final boolean isRecursive = AlgebraCalculateScopeSensitivity.isRecursive(algebraPrepareContext);
    AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebraPrepareContext,
      isRecursive);
  }

  /** Tells whether algebra's in <code>algebraPrepareContext</code> are recursive */
  private static boolean isRecursive(final AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    boolean isRecursive = false;
    final Iterator iter = algebraPrepareContext.getAlgebras();
    // The scan stops at the first recursive algebra. With no algebras, the result is false.
    while (iter.hasNext() && !isRecursive) {
      final Algebra algebra = algebraPrepareContext.getAlgebra((String)iter.next());
      isRecursive = algebra.isRecursive();
    }
    return isRecursive;
  }

  /** Tells whether <code>expression</code> is <code>fn:error</code>. */
  private static boolean isFnError(final Expression expression) throws XQueryException {
    assert expression != null;
    final ExprIsFnErrorVisitor visitor = new ExprIsFnErrorVisitor();
    return visitor.isFnError(expression);
  }

  /** Check whether <code>expression</code> may be scope-sensitive. */
  private static boolean isScopeSensitiveCandidate(final Expression expression)
    throws XQueryException {
    assert expression != null;
    final ExprIsScopeSensitiveVisitor visitor = new ExprIsScopeSensitiveVisitor();
    return visitor.isScopeSensitive(expression);
  }

  /** Tells whether <code>expression</code> needs scope sensitivity. */
  private static boolean isScopeSensitive(final String variable, final Expression expression)
    throws XQueryException {
    assert variable != null;
    assert expression != null;
    final ExprNeedScopeSensitivityVisitor visitor = new ExprNeedScopeSensitivityVisitor();
    return visitor.needScopeSensitivity(variable, expression);
  }

  /** Set <code>operator</code> as scope-sensitive */
  private static void setScopeSensitive(final XLet operator) {
    // This is a precondition: callers must check that the operator is still unmarked, or this
    // assertion fails.
    assert operator != null;
    assert !operator.isScopeSensitive();
    operator.setScopeSensitive(true);
    // Source info, when present, mirrors the operator's flag.
    final SourceInfo sourceInfo = operator.getSourceInfo();
    if (sourceInfo != null) {
      sourceInfo.setScopeSensitive(true);
    }
    // must not be pushed
    operator.setPushAllowed(false);
  }

  /** Set <code>operator</code> as scope-sensitive */
  private static void setScopeSensitive(final XRename operator) {
    assert operator != null;
    assert !operator.isScopeSensitive();
    operator.setScopeSensitive(true);
    final SourceInfo sourceInfo = operator.getSourceInfo();
    if (sourceInfo != null) {
      sourceInfo.setScopeSensitive(true);
    }
  }

  /**
   * Calculates absolute scope-sensitivity of each algebra in
   * <code>algebraPrepareContext</code>.
   */
  private static void calculateAbsoluteScopeSensitivity(
    final AlgebraPrepareContext algebraPrepareContext, final boolean isRecursive)
    throws XQueryException {
    assert algebraPrepareContext != null;
    // A recursive program always has the main algebra plus at least one referenced algebra.
    assert isRecursive && algebraPrepareContext.getNrOfAlgebras() > 1 ||
           !isRecursive;
    // The main algebra is stored under the key ":main:" and must have type 0.
    final Algebra algebra = algebraPrepareContext.getAlgebra(":main:");
    assert algebra != null;
    assert algebra.getType() == Algebra.TYPE_MAIN;
    // A lone main algebra has no references to walk and needs no rounds.
    if (algebraPrepareContext.getNrOfAlgebras() == 1) {
      AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra);
    } else {
      final Set allAlgebra = new HashSet();
      // The walk is depth-first from main, so referenced algebras are calculated before the
      // algebras that use them. Without cycles, a single pass is enough.
      AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra, allAlgebra);
      // Every algebra must be reachable from the main algebra.
      assert allAlgebra.size() == algebraPrepareContext.getNrOfAlgebras();
      // A cycle makes one member compute its flag before the other member's flag is final, so
      // every algebra is recalculated until a round sets no new flag. Flags only ever go from
      // unset to set, so each round that is not stable marks at least one more algebra, and the
      // loop ends after at most one round more than there are algebras.
      if (isRecursive) {
        // repeat until no algebra becomes scope-sensitive anymore
        boolean stable;
        do {
          stable = true;
          final Iterator iter = algebraPrepareContext.getAlgebras();
          while (iter.hasNext()) {
            final String algebraName = (String)iter.next();
            final Algebra nextAlgebra = algebraPrepareContext.getAlgebra(algebraName);
            final boolean isScopeSensitive =
              AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(nextAlgebra);
            // Only a change from unset to set counts as progress. Counting algebras that are
            // already set would keep the loop running forever.
            if (isScopeSensitive && !nextAlgebra.isScopeSensitive()) {
              nextAlgebra.setScopeSensitive();
              stable = false;
            }
          }
        } while (!stable);
      }
    }
  }

  /**
   * Recursively calculates absolute scope-sensitivity of <code>algebra</code> and
   * used algebra's, that have not been processed already. An algebra is processed if
   * it is part of <code>allAlgebra</code>
   */
  private static boolean
    calculateAbsoluteScopeSensitivity(final Algebra algebra, final Set allAlgebra)
      throws XQueryException {
    assert algebra != null;
    assert allAlgebra != null;
    assert !allAlgebra.contains(algebra.getName());
    boolean isAdded = allAlgebra.add(algebra.getName());
    assert isAdded;
    final Set allAlgebraReferences = algebra.getAllAlgebraReferences();
    final Iterator it = allAlgebraReferences.iterator();
    while (it.hasNext()) {
      final Algebra nextAlgebra = (Algebra)it.next();
      // This is the cycle guard: an algebra already in the set is skipped even if its own
      // calculation has not finished. Its flag may therefore still be unset when a caller reads
      // it, which is why the recursive case repeats.
      if (!allAlgebra.contains(nextAlgebra.getName())) {
        AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(nextAlgebra, allAlgebra);
      }
    }
    // This runs after all referenced algebras, so isScopeSensitiveAlgebra reads callee flags that
    // are already settled unless there is a cycle.
    final boolean isScopeSensitive =
      AlgebraCalculateScopeSensitivity.calculateAbsoluteScopeSensitivity(algebra);
    if (isScopeSensitive) {
      algebra.setScopeSensitive();
    }
    return isScopeSensitive;
  }

  /** Calculates absolute scope-sensitivity of <code>algebra</code> itself */
  private static boolean calculateAbsoluteScopeSensitivity(final Algebra algebra)
    throws XQueryException {
    assert algebra != null;
    final CalculateAbsoluteScopeSensitivityVisitor visitor =
      new CalculateAbsoluteScopeSensitivityVisitor();
    return visitor.calculateAbsoluteScopeSensitivity(algebra);
  }

  /**
   * Collects all candidate variables in <code>algebra</code>. Variables in
   * <code>allCandidateVariables</code> are recognized as candidate-variables.
   */
  private static void getAllCandidateVariables(final Algebra algebra,
                                               final Set allCandidateVariables,
                                               final Set allVariablesToCheck,
                                               final Set allCandidateAlgebra)
                                               throws XQueryException {
    assert algebra != null;
    assert allCandidateVariables != null;
    assert allVariablesToCheck != null;
    assert allCandidateAlgebra != null;
    final AlgebraGetAllCandidateVariablesVisitor visitor =
      new AlgebraGetAllCandidateVariablesVisitor();
    visitor.getAllCandidateVariables(algebra, allCandidateVariables,
      allVariablesToCheck, allCandidateAlgebra);
  }

  /** Calculated relative-scope-sensitivity of algebra's in <code>algebraPrepareContext</code> */
  private static void calculateRelativeScopeSensitivity(final AlgebraPrepareContext algebraPrepareContext,
      final boolean isRecursive) throws XQueryException {
    assert algebraPrepareContext != null;
    final Algebra algebra = algebraPrepareContext.getAlgebra(":main:");
    if (algebraPrepareContext.getNrOfAlgebras() == 1) {
      // The main algebra has type 0, and only a root return of a type-1 algebra adds to the
      // candidate algebra set. So this immutable empty set is never written.
      AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, Collections.EMPTY_SET);
    } else {
      final CalculateRelativeScopeSensitivityContext context = 
          new CalculateRelativeScopeSensitivityContext();
      AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, context);
      if (isRecursive) {
        // repeat until no algebra changes anymore
        boolean stable;
        do {
          stable = true;
          final Iterator iter = algebraPrepareContext.getAlgebras();
          while (iter.hasNext()) {
            final String algebraName = (String)iter.next();
            final Algebra nextAlgebra = algebraPrepareContext.getAlgebra(algebraName);
            final boolean isChanged = 
                AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(nextAlgebra, context.allCandidateAlgebra);
            if (isChanged) {
              stable = false;
            }
          }
        } while (!stable);
      }
    }
  }
  
  /**
   * The fixed-point loop relies on this result. Candidates exclude declared variables and lets
   * that are already marked, so a variable reports a change in one round and then drops out, and
   * later rounds return false once nothing new is found.
   */
  private static boolean calculateRelativeScopeSensitivity(final Algebra algebra, final Set allCandidateAlgebra) throws XQueryException {
    assert algebra != null;
    boolean isChanged = false;
    final Set allCandidateVariables = new HashSet();
    final Set allVariablesToCheck = new HashSet();
    AlgebraCalculateScopeSensitivity.getAllCandidateVariables(algebra, allCandidateVariables,
      allVariablesToCheck, allCandidateAlgebra);
    // With no candidates there is nothing to mark, and the visitor asserts that its sets are
    // non-empty, so the result is simply false.
    if (!allCandidateVariables.isEmpty()) {
      isChanged = AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra,
        allCandidateVariables, allVariablesToCheck);
    }
    return isChanged;
  }
    
  /**
   * Processes algebra and all used not yet processed algebra. An algebra is
   * processed if it is part of <code>allAlgebra</code>
   */
  private static void
    calculateRelativeScopeSensitivity(final Algebra algebra, 
                                      final CalculateRelativeScopeSensitivityContext context)
      throws XQueryException {
    assert algebra != null;
    assert context != null;
    // The add must succeed. Callers check membership first, and the main algebra enters the empty
    // set first.
    boolean isAdded = context.allAlgebra.add(algebra.getName());
    assert isAdded;
    final Set allAlgebraReferences = algebra.getAllAlgebraReferences();
    final Iterator it = allAlgebraReferences.iterator();
    while (it.hasNext()) {
      final Algebra nextAlgebra = (Algebra)it.next();
      if (!context.allAlgebra.contains(nextAlgebra.getName())) {
        AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(nextAlgebra, context);
      }
    }
    // This runs after every referenced algebra, so allCandidateAlgebra already holds the callees
    // whose root return yields a tracked variable when XFunction checks for them.
    AlgebraCalculateScopeSensitivity.calculateRelativeScopeSensitivity(algebra, context.allCandidateAlgebra);
  }

  /**
   * Calculates relative scope-sensitivity of <code>algebra</code> itself.
   * Variables in <code>allCandidateVariables</code> are recognized as
   * candidate-variables.
   */
  private static boolean calculateRelativeScopeSensitivity(final Algebra algebra,
                                                        final Set allCandidateVariables,
                                                        final Set allVariablesToCheck)
                                                        throws XQueryException {
    assert algebra != null;
    assert allCandidateVariables != null;
    assert !allCandidateVariables.isEmpty();
    assert allVariablesToCheck != null;
    assert !allVariablesToCheck.isEmpty();
    // Every candidate is also a variable to check, because the collector always adds to both sets
    // together.
    assert allVariablesToCheck.containsAll(allCandidateVariables);
    final CalculateRelativeScopeSensitivityVisitor visitor = 
        new CalculateRelativeScopeSensitivityVisitor();
    return visitor.calculateRelativeScopeSensitivity(algebra, allCandidateVariables, allVariablesToCheck);
  }

  /**
   * Calculates absolute scope-sensitivity of each variable and operator in an
   * algebra.
   */
  private static class CalculateAbsoluteScopeSensitivityVisitor extends AlgebraPreOrderVisitor {

    private AlgebraPrepareContext algebraPrepareContext;
    private boolean isScopeSensitive;

    /**
     * Calculate absolute scope-sensitivity of each variable and operator in
     * <code>algebra</code>.
     */
    public boolean calculateAbsoluteScopeSensitivity(final Algebra algebra)
      throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
      final XOperator root = algebra.getRoot();
      isScopeSensitive = false;
      root.accept(this);
      return isScopeSensitive;
    }

    /**
     * Calculates absolute scope-sensitivity of each variable in
     * <code>XDeclare</code>.
     */
    public void visit(final XDeclare operator) throws XQueryException {
      // A non-external prolog variable has its own algebra under the variable's name, and that
      // algebra's flag decides.
      final Iterator it = operator.getAllDeclaredVariables().iterator();
      while (it.hasNext()) {
        final String variable = (String)it.next();
        final XDeclare.Var var = operator.getVariable(variable);
        // non-external prolog variables take the scope-sensitivity of their algebra
        if (var.isProlog() && !var.isExternal() &&
            this.isScopeSensitiveAlgebra(variable)) {
          isScopeSensitive = true;
        }
      }
    }

    /** Checks scope-sensitivity of an evaluate-expression. */
    public void visit(final XEvaluate operator) throws XQueryException {
      super.visit(operator);
      final Expression expression = operator.getExpression();
      if (expression.hasMediatorEvaluatePragma()) {
        isScopeSensitive = AlgebraCalculateScopeSensitivity.isFnError(expression);
      } else if (AlgebraCalculateScopeSensitivity.isFnError(expression) ||
                 ExprUtil.isSideEffectExpression(expression)) {
        isScopeSensitive = true;
      }
    }

    /** Checks scope-sensitivity of a function. */
    public void visit(final XFunction operator) throws XQueryException {
      super.visit(operator);
      // Native, SQL-update and updating functions are always scope-sensitive. A user-defined
      // function adds the flag of its own algebra. External and pass-through functions with none
      // of these properties leave the flag as it is.
      if (operator.isNative()) {
        isScopeSensitive = true;
      } else if (operator.isSqlUpdate()) {
        isScopeSensitive = true;
      } else if (operator.isUpdating()) {
        isScopeSensitive = true;
      } else if (!operator.isExternal() && !operator.isPassThrough()) {
        final String name = operator.getName();
        // use scope-sensitivity from algebra
        isScopeSensitive = isScopeSensitive || this.isScopeSensitiveAlgebra(name);
      }
    }

    /** Checks scope-sensitivity of a let. */
    public void visit(final XLet operator) throws XQueryException {
      // The outer flag is saved and then cleared, so only this let's subtree decides whether the
      // let itself is marked. The saved value is ORed back afterwards so that the result still
      // reaches enclosing operators.
      final boolean saved = isScopeSensitive;
      isScopeSensitive = false;
      super.visit(operator);
      // setScopeSensitive asserts that the let is unmarked. Repeated rounds revisit lets that are
      // already marked, so they must be skipped here.
      if (isScopeSensitive && !operator.isScopeSensitive()) {
        setScopeSensitive(operator);
      }
      // merge saved scope-sensitive with children scope-sensitive
      isScopeSensitive = isScopeSensitive ? isScopeSensitive : saved;
    }

    /** Checks scope-sensitivity of rename. */
    public void visit(final XRename operator) throws XQueryException {
      final boolean saved = isScopeSensitive;
      isScopeSensitive = false;
      super.visit(operator);
      if (isScopeSensitive && !operator.isScopeSensitive()) {
        final XRename rename = operator;
        setScopeSensitive(rename);
      }
      // merge scope-sensitive with children scope-sensitive
      isScopeSensitive = isScopeSensitive ? isScopeSensitive : saved;
    }

    /** Checks scope-sensitivity of source. */
    public void visit(final XSource operator) throws XQueryException {
      // Stream sources are always scope-sensitive. File sources are scope-sensitive only when
      // ExprUtil recognises their expression, and other source kinds leave the flag unchanged.
      if (operator.getSourceId().isStream()) {
        isScopeSensitive = true;
      } else if (operator.getSourceId().isFile()) {
        // file sources read through ElleFen HTTP are scope-sensitive
        final Expression expression = operator.getExpression();
        if (ExprUtil.isElleFenHttp(expression)) {
          isScopeSensitive = true;
        }
      }
    }

    /** Checks scope-sensitivity of transform. */
    public void visit(final XTransform operator) throws XQueryException {
      // A transform is scope-sensitive whatever its children are.
      super.visit(operator);
      isScopeSensitive = true;
    }

    /** Checks scope-sensitivity of update. */
    public void visit(final XUpdate operator) throws XQueryException {
      // An update is scope-sensitive whatever its children are.
      super.visit(operator);
      isScopeSensitive = true;
    }

    /**
     * Checks referenced data source or function is scope-sensitive.
     *
     * @param name name of referenced data source or function, not <code>null</code>
     * @return <code>true</code>, if referenced data source or function is
     *         scope-sensitive
     */
    private boolean isScopeSensitiveAlgebra(final String name) {
      final Algebra algebra = algebraPrepareContext.getAlgebra(name);
      assert algebra != null;
      return algebra.isScopeSensitive();
    }
  }

  /**
   * The visitor which determines relative scope-sensitivity or more precisely
   * determines variables from set of possibe scope-sensitive variables which
   * are really used in a scope-sensitive way.
   */
  private static class CalculateRelativeScopeSensitivityVisitor extends
    AlgebraPostOrderVisitor {

    private AlgebraPrepareContext algebraPrepareContext;
    // the algebra which contains relative scope-sensitive variables
    private Algebra algebra;
    private XOperator root;
    // contains all candidate-variables to process
    private Set allCandidateVariables;
    // contains all variables to check whether they are used in a scope-sensitive way
    private Set allVariablesToCheck;
    // contains all relative scope-sensitive variables (used in a scope-sensitive way)
    private Set allScopeSensitiveVariables;
    // contains all operators which have to follow a scope-sensitive operator
    private Set allOperatorToFollow;
    private boolean isChanged;

    /** Determine relative scope sensitivity */
    public boolean calculateRelativeScopeSensitivity(final Algebra algebra, final Set allCandidateVariables,
        final Set allVariablesToCheck) throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert algebra.getAlgebraPrepareContext() != null;
      assert allCandidateVariables != null;
      assert !allCandidateVariables.isEmpty();
      assert allVariablesToCheck != null;
      assert !allVariablesToCheck.isEmpty();
      assert allVariablesToCheck.containsAll(allCandidateVariables);
      this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
      this.algebra = algebra;
      this.allCandidateVariables = allCandidateVariables;
      this.allVariablesToCheck = allVariablesToCheck;
      // Found variables and followed operators start empty on every run, so XDeclare marks only
      // what this run detects.
      allScopeSensitiveVariables = new HashSet();
      allOperatorToFollow = new HashSet();
      isChanged = false;
      root = algebra.getRoot();
      root.accept(this);
      return isChanged;
    }

    /**
     * Marks declared candidate variables that are used in a scope-sensitive way
     * as scope-sensitive.
     */
    public void visit(final XDeclare operator) throws XQueryException {
      final Iterator it = operator.getAllDeclaredVariables().iterator();
      while (it.hasNext()) {
        final String variable = (String)it.next();
        // Only candidates are marked. Variables that are only being checked are tracked so that
        // use can flow back to candidates, but they are never flagged themselves.
        if (allCandidateVariables.contains(variable) &&
            allScopeSensitiveVariables.contains(variable)) {
          final XDeclare.Var var = operator.getVariable(variable);
          var.setScopeSensitive(true);
          // This drives the relative fixed-point loop.
          isChanged = true;
          // non-external prolog variables also mark their algebra
          final VarDecl varDecl = var.getVarDecl();
          // This uses the same rule as the absolute XDeclare visit: a non-external prolog variable
          // has an algebra under the variable's own name, and that algebra is marked too.
          if (varDecl.isProlog() && !varDecl.isExternal()) {
            final Algebra algebra = algebraPrepareContext.getAlgebra(variable);
            assert algebra != null;
            algebra.setScopeSensitive();
          }
        }
      }
    }

    /**
     * Detect variables that are used in the expression in a scope-sensitive way.
     */
    public void visit(final XEvaluate operator) throws XQueryException {
      final Expression expression = operator.getExpression();
      final Set allExternalVariables = operator.getAllExternalVariables();
      final Iterator it = allExternalVariables.iterator();
      while (it.hasNext()) {
        final String variable = (String)it.next();
        if (allVariablesToCheck.contains(variable) &&
            !allScopeSensitiveVariables.contains(variable) &&
            AlgebraCalculateScopeSensitivity.isScopeSensitive(variable, expression)) {
          allScopeSensitiveVariables.add(variable);
        }
      }
      super.visit(operator);
    }

    /**
     * Detect variables that are passed as arguments to scope-sensitive
     * parameters of user defined functions.
     */
    public void visit(final XFunction operator) throws XQueryException {
      if (!(operator.isExternal() || operator.isNative() ||
        operator.isPassThrough()) && !operator.getArgumentVariables().isEmpty()) {
        final String name = operator.getName();
        final Algebra algebra = algebraPrepareContext.getAlgebra(name);
        // The callee's XDeclare holds the parameter variables that the callee's own relative run
        // has already marked. Callees are processed before their callers.
        final XDeclare xdeclare = XDeclare.findXDeclare(algebra.getRoot());
        final FunctionDecl functionDecl =
          (FunctionDecl)algebra.getOriginalExpression();
        final ExpressionList parameters = functionDecl.getParameters();
        final FunctionCall functionCall = (FunctionCall)operator.getExpression();
        // Arguments map to parameters by position: argument i binds parameter i.
        for (int i = 0; i < functionCall.getArguments().size(); i++) {
          final Expression argument = functionCall.getArguments().get(i);
          // Only plain variable arguments are followed; other argument kinds pass nothing on.
          if (argument.getExpressionKind() == Expression.VAR_NAME) {
            final VarName varName = (VarName)argument;
            final String variable = varName.getName().getLocalPart();
            if (allVariablesToCheck.contains(variable) &&
                !allScopeSensitiveVariables.contains(variable)) {
              final Param param = (Param)parameters.get(i);
              final String paramVariable =
                param.getName().getName().getLocalPart();
              final XDeclare.Var var = xdeclare.getVariable(paramVariable);
              if (var.isScopeSensitive()) {
                allScopeSensitiveVariables.add(variable);
              }
            }
          }
        }
      }
      super.visit(operator);
    }

    /** Follow both branches of a followed if. */
    public void visit(final XIf operator) throws XQueryException {
      // A followed if hands the following on to both branches and is no longer followed itself.
      if (allOperatorToFollow.contains(operator)) {
        allOperatorToFollow.remove(operator);
        allOperatorToFollow.add(operator.getThenChild());
        allOperatorToFollow.add(operator.getElseChild());
      }
      super.visit(operator);
    }

    /**
     * Make source variables of scope-sensitive let dependent.
     */
    public void visit(final XLet operator) throws XQueryException {
      final String targetVariable = operator.getTargetVariable();
      // A copy let stops propagation. Any other scope-sensitive let makes its child followed, and
      // the let is marked only when its target is a candidate.
      if (allScopeSensitiveVariables.contains(targetVariable)) {
        if (operator.isCopy()) {
          // copies are not followed
        } else {
          // set only scope-sensitive for candidate variables
          if (allCandidateVariables.contains(targetVariable)) {
            setScopeSensitive(operator);
            isChanged = true;
          }
          allOperatorToFollow.add(operator.getChild());
        }
      }
      super.visit(operator);
    }

    /**
     * Follow source variables of scope-sensitive rename.
     */
    public void visit(final XRename operator) throws XQueryException {
      final String targetVariable = operator.getTargetVariable();
      if (allScopeSensitiveVariables.contains(targetVariable)) {
        allOperatorToFollow.add(operator.getChild());
      }
      super.visit(operator);
    }

    /**
     * Detect variables that are used for the return value.
     */
    public void visit(final XReturn operator) throws XQueryException {
      // This mirrors the check that made this algebra a candidate algebra: the returned variable
      // of a type-1 root counts as scope-sensitive use.
      if (root == operator && algebra.getType() == Algebra.TYPE_FUNCTION) {
        final String targetVariable = operator.getTargetVariable();
        if (allVariablesToCheck.contains(targetVariable)) {
          allScopeSensitiveVariables.add(targetVariable);
        }
      } else {
        // A followed return reports its variable and ends the following for that operator.
        if (allOperatorToFollow.contains(operator)) {
          final String targetVariable = operator.getTargetVariable();
          if (allVariablesToCheck.contains(targetVariable)) {
            allScopeSensitiveVariables.add(targetVariable);
          }
          allOperatorToFollow.remove(operator);
        }
      }
      super.visit(operator);
    }

    /**
     * Detect variables that are used in the expression in a scope-sensitive way.
     */
    public void visit(final XSelect operator) throws XQueryException {
      final Expression expression = operator.getExpression();
      final Set allExpressionVariables = operator.getExpressionVariables();
      final Iterator it = allExpressionVariables.iterator();
      while (it.hasNext()) {
        final String variable = (String)it.next();
        if (allVariablesToCheck.contains(variable) &&
            !allScopeSensitiveVariables.contains(variable) &&
            AlgebraCalculateScopeSensitivity.isScopeSensitive(variable, expression)) {
          allScopeSensitiveVariables.add(variable);
        }
      }
      super.visit(operator);
    }

    /** Make children of scope-sensitive sequence dependent. */
    public void visit(final XSequence operator) throws XQueryException {
      // if one scope-sensitive children, all are
      if (allOperatorToFollow.contains(operator)) {
        allOperatorToFollow.remove(operator);
        for (int i = 0; i < operator.size(); i++) {
          allOperatorToFollow.add(operator.getChild(i));
        }
      }
      super.visit(operator);
    }

    /**
     * Detect source variables of followed ungroup operators.
     */
    public void visit(final XUngroup operator) throws XQueryException {
      if (allOperatorToFollow.contains(operator)) {
        final String sourceVariable = operator.getSourceVariable();
        if (allVariablesToCheck.contains(sourceVariable)) {
          allScopeSensitiveVariables.add(sourceVariable);
        }
        allOperatorToFollow.remove(operator);
      }
    }
  }

  /**
   * The visitor which determines if <code>Expression</code> contains
   * <code>FnError</code>.
   */
  private static class ExprIsFnErrorVisitor extends AllExpressionVisitor {

    private boolean isFnError;

    private boolean isFnError(final Expression expression) throws XQueryException {
      assert expression != null;
      isFnError = false;
      expression.accept(this);
      return isFnError;
    }

    public void visit(final FunctionCall expression) throws XQueryException {
      // One fn:error call is enough. The flag is not cleared again during a run.
      if (ExprUtil.isFnError(expression)) {
        isFnError = true;
      }
    }
  }

  /**
   * The visitor which determines if <code>Expression</code> contains
   * scope-sensitive and scope-ignorant function calls.
   */
  private static class ExprIsScopeSensitiveVisitor extends
    AbstractIsScopeSensitiveVisitor {

    /**
     * Return <code>true</code>, if <code>expression</code> contains
     * scope-sensitive or scope-ignorant function calls.
     */
    private boolean isScopeSensitive(final Expression expression) throws XQueryException {
      assert expression != null;
      isScopeSensitive = false;
      expression.accept(this);
      return isScopeSensitive;
    }

    /**
     * Expressions checked here must not contain user-defined function calls; with assertions
     * enabled, one fails here.
     */
    protected void visitUserDefined(final FunctionCall expression) throws XQueryException {
      assert false;
    }
  }

  /** The visitor which checks, if an expression needs scope-sensitivity */
  private static class ExprNeedScopeSensitivityVisitor extends AllExpressionVisitor {

    public boolean needScopeSensitivity;
    private String variable;
    protected boolean usesScopeSensitivity;

    public boolean needScopeSensitivity(final String variable, final Expression expression)
      throws XQueryException {
      assert variable != null;
      assert expression != null;

      this.variable = variable;

      needScopeSensitivity = false;
      usesScopeSensitivity = false;
      expression.accept(this);
      return needScopeSensitivity;
    }

    /** Check wether the variable is a free variable. */
    public void visit(final VarName expression) throws XQueryException {
      // Only the local part is compared, so the namespace of the variable name is ignored.
      if (variable.equals(expression.getName().getLocalPart())) {
        usesScopeSensitivity = true;
      }
    }

    /** Check wether the variable is used in an order comparison. */
    public void visit(final ComparisonExpr expression) throws XQueryException {
      super.visit(expression);
      final int op = expression.getOperator();
      if (usesScopeSensitivity &&
          (op == ComparisonExpr.IS || op == ComparisonExpr.AFTER || op == ComparisonExpr.BEFORE)) {
        needScopeSensitivity = true;
      }
    }

    /**
     * If the variable is used somewhere, all children of the ExpressionList
     * must be in scope-sensitiveness-mode.
     */
    public void visit(final ExpressionList list) throws XQueryException {
      // if used once, all are used
      final boolean saved = usesScopeSensitivity;
      // Each item starts from the flag value on entry, so a use found in one item does not count
      // as a use in its sibling, and the list reports the OR of all items. For example, with the
      // flag false on entry and items a, $v, b, only the second item sets it, and the result is
      // true.
      boolean result = saved;
      final int len = list.size();
      for (int ix = 0; ix < len; ix++) {
        usesScopeSensitivity = saved;
        final Expression expression = list.get(ix);
        expression.accept(this);
        result = usesScopeSensitivity ? usesScopeSensitivity : result;
      }
      usesScopeSensitivity = result;
    }

    /**
     * Checks built-in function calls with node results that use the variable.
     */
    public void visit(final FunctionCall expression) throws XQueryException {
      super.visit(expression);
      if (usesScopeSensitivity &&
          expression.hasArguments() && expression.isBuiltInFunction() &&
          !expression.isInputFunction()) {
        if (expression.getXQTypeOrNone().isNode()) {
          needScopeSensitivity = true;
        }
      }
    }

    /** If variable is used, then scope-sensitivity is needed. */
    public void visit(final IntersectExceptExpr expression) throws XQueryException {
      super.visit(expression);
      // Any use of the variable inside intersect or except is enough, whatever its type.
      if (usesScopeSensitivity) {
        needScopeSensitivity = true;
      }
    }

    /** Check wether the variable is used in a path-expression. */
    public void visit(final PathExpr expression) throws XQueryException {
      super.visit(expression);
      // A path needs sensitivity only when its type is node.
      if (usesScopeSensitivity && expression.getXQTypeOrNone().isNode()) {
        needScopeSensitivity = true;
      }
    }

    /** If variable is used, then scope-sensitivity is needed. */
    public void visit(final UnionExpr expression) throws XQueryException {
      super.visit(expression);
      // Any use of the variable inside a union is enough, whatever its type.
      if (usesScopeSensitivity) {
        needScopeSensitivity = true;
      }
    }
  }

  /**
   * The visitor which collects candidate variables and variables to check of
   * an algebra.
   */
  private static class AlgebraGetAllCandidateVariablesVisitor extends
    AlgebraPreOrderVisitor {

    // the algebra where candidate variables should be identified
    private Algebra algebra;
    private XOperator root;
    // indicates if current operator is scope-sensitive
    private boolean isScopeSensitiveCandidate;
    // indicates following operators are dependent
    private boolean isToFollow;
    // contains all variables that actually may be unsafe
    private Set allCandidateVariables;
    // contains all variables to check whether they are used in a scope-sensitive way
    private Set allVariablesToCheck;
    // contains all candidate-algebras
    private Set allCandidateAlgebra;

    /**
     * Collects all candidate variables in <code>algebra</code> and
     * <code>XDeclare</code>.
     */
    public void getAllCandidateVariables(final Algebra algebra,
                                         final Set allCandidateVariables,
                                         final Set allVariablesToCheck,
                                         final Set allCandidateAlgebra)
      throws XQueryException {
      assert algebra != null;
      assert algebra.getRoot() != null;
      assert allCandidateVariables != null;
      assert allCandidateVariables.isEmpty();
      assert allVariablesToCheck != null;
      assert allVariablesToCheck.isEmpty();
      assert allCandidateAlgebra != null;
      this.algebra = algebra;
      isScopeSensitiveCandidate = false;
      isToFollow = false;
      this.allCandidateVariables = allCandidateVariables;
      this.allVariablesToCheck = allVariablesToCheck;
      this.allCandidateAlgebra = allCandidateAlgebra;
      root = algebra.getRoot();
      root.accept(this);
    }

    /**
     * Collects all candidate variables in <code>XDeclare</code>, if variable is node
     * and not declared as scope-sensitive.
     */
    public void visit(final XDeclare operator) throws XQueryException {
      final Iterator it = operator.getAllDeclaredVariables().iterator();
      while (it.hasNext()) {
        final String variable = (String)it.next();
        final XDeclare.Var var = operator.getVariable(variable);
        // Only node-typed variables that are not yet marked become candidates. Skipping marked
        // variables is what lets the relative rounds settle.
        if (var.getXQTypeTargetVariable().isNode() && !var.isScopeSensitive()) {
          allCandidateVariables.add(variable);
          allVariablesToCheck.add(variable);
        }
      }
    }

    /**
     * Checks whether expression contains scope-sensitive function calls.
     */
    public void visit(final XEvaluate operator) throws XQueryException {
      super.visit(operator);
      final Expression expression = operator.getExpression();
      if (expression.hasMediatorEvaluatePragma()) {
        isScopeSensitiveCandidate =
          AlgebraCalculateScopeSensitivity.isScopeSensitiveCandidate(expression);
      }
    }

    /**
     * Checks whether or not function is a user defined function and use any
     * scope-sensitive Algebra.
     */
    public void visit(final XFunction operator) throws XQueryException {
      super.visit(operator);
      // A call to a user-defined function whose algebra is a candidate algebra makes the
      // surrounding operators candidates.
      if (!operator.isExternal() && !operator.isNative()) {
        final String name = operator.getName();
        if (allCandidateAlgebra.contains(name)) {
          isScopeSensitiveCandidate = true;
        }
      }
    }

    /**
     * if children are candidates. track following operators
     */
    public void visit(final XIf operator) throws XQueryException {
      // The outer follow flag is saved and then cleared, so only this if's children decide whether
      // its target is tracked. The saved flag is ORed back afterwards.
      final boolean isToFollow = this.isToFollow;
      this.isToFollow = false;
      super.visit(operator);
      if (isScopeSensitiveCandidate || this.isToFollow) {
        // track depending variables
        allVariablesToCheck.add(operator.getTargetVariable());
        this.isToFollow = true;
      }
      this.isToFollow = this.isToFollow || isToFollow;
    }

    /**
     * Collects variables that are used by scope-sensitive or scope-ignorant
     * operators.
     *
     * Currently, there are no scope-ignorant patterns recognized.
     */
    public void visit(final XLet operator) throws XQueryException {
      // scope-sensitive information must be reset after children of
      // required operator have been processed, scope-sensitive information
      // is used for all following operators
      final boolean isScopeSensitiveCandidate = this.isScopeSensitiveCandidate;
      // The flag is cleared so that only this let's subtree makes its target a candidate. It is
      // ORed with the saved value afterwards so that operators after the let still see it.
      this.isScopeSensitiveCandidate = false;
      // detect scope-sensitive information
      super.visit(operator);
      // Lets that are already marked are never candidates again. This also keeps the assertion in
      // setScopeSensitive from failing when the relative visitor marks a candidate let.
      if (this.isScopeSensitiveCandidate && !operator.isScopeSensitive()) {
        allCandidateVariables.add(operator.getTargetVariable());
        allVariablesToCheck.add(operator.getTargetVariable());
      } else {
        // A target that is not a candidate is still tracked when its source is tracked, so
        // scope-sensitive use further along the chain can be found.
        if (allVariablesToCheck.contains(operator.getSourceVariable())) {
          // track everything that is dependent
          allVariablesToCheck.add(operator.getTargetVariable());
        }
      }
      // merge orignal scope-sensitive information with scope-sensitive
      // information from children
      this.isScopeSensitiveCandidate = this.isScopeSensitiveCandidate || isScopeSensitiveCandidate;
    }

    /**
     * Collects variables that are used by scope-sensitive or scope-ignorant
     * operators.
     *
     * Currently, there are no scope-ignorant patterns recognized.
     */
    public void visit(final XRename operator) throws XQueryException {
      // detect scope-sensitive information
      super.visit(operator);
      // A rename target depends on its source, so it is tracked whenever the source is.
      if (allVariablesToCheck.contains(operator.getSourceVariable())) {
        // track everything that is dependent
        allVariablesToCheck.add(operator.getTargetVariable());
      }
    }

    /**
     * If the root return of the algebra yields a variable to check, the
     * algebra becomes a candidate algebra.
     */
    public void visit(final XReturn operator) throws XQueryException {
      super.visit(operator);
      // The root return of a type-1 algebra that yields a tracked variable makes the whole algebra
      // a candidate. Callers then see it in their XFunction visit.
      if (root == operator && algebra.getType() == Algebra.TYPE_FUNCTION) {
        final String targetVariable = operator.getTargetVariable();
        if (allVariablesToCheck.contains(targetVariable)) {
          allCandidateAlgebra.add(algebra.getName());
        }
      }
    }

    /**
     * If one children is scope-sensitive, then the following sequences are
     * scope-sensitive too.
     */
    public void visit(final XSequence operator) throws XQueryException {
      // scope-sensitive information must be reset after children of
      // required operator have been processed, scope-sensitive information
      // is used for all following operators
      final boolean isToFollow = this.isToFollow;
      // The flag is cleared so that only this sequence's children decide whether its target is
      // tracked. The saved flag is ORed back afterwards.
      this.isToFollow = false;
      // detect scope-sensitive information
      super.visit(operator);
      if (isScopeSensitiveCandidate || this.isToFollow) {
        allVariablesToCheck.add(operator.getTargetVariable());
        this.isToFollow = true;
      }
      // merge orignal scope-sensitive information with scope-sensitive
      // information from children
      this.isToFollow = this.isToFollow || isToFollow;
    }

    public void visit(final XTag operator) throws XQueryException {
      super.visit(operator);
      final Expression expression = operator.getExpression();
      // scope-sensitive, if content contains scope-sensitive function calls
      isScopeSensitiveCandidate = 
        AlgebraCalculateScopeSensitivity.isScopeSensitiveCandidate(expression);
    }
    
    /**
     * Collects variables that are used by scope-sensitive or scope-ignorant
     * operators.
     *
     * Currently, there are no scope-ignorant patterns recognized.
     */
    public void visit(final XUngroup operator) throws XQueryException {
      // detect scope-sensitive information
      super.visit(operator);
      final String sourceVariable = operator.getSourceVariable();
      if (allVariablesToCheck.contains(sourceVariable)) {
        final String targetVariable = operator.getTargetVariable();
        // track everything that is dependent
        allVariablesToCheck.add(targetVariable);
        // The follow flag stays set after this visit and is consumed by an enclosing if or
        // sequence.
        isToFollow = true;
      }
    }
  }

  /**
   * Get indexes of arguments of <code>FunctionCall</code>, which match names of
   * scope sensitive parameters <code>variables</code>.
   */
  static int[] findArgumentIndexes(final FunctionCall expression, final Set variables) {
    assert expression != null;
    assert expression.hasArguments();
    assert variables != null;
    final ExpressionList arguments = expression.getArguments();
    int[] argIx = new int[arguments.size()];
    int argIxIx = 0;
    variables: for (int ix = 0; ix < arguments.size(); ix++) {
      final Expression argument = arguments.get(ix);
      if (argument.getExpressionKind() == Expression.VAR_NAME) {
        if (variables.contains(((VarName)argument).getName().getLocalPart())) {
          argIx[argIxIx++] = ix;
          break variables;
        }
      }
    }
    if (argIxIx < argIx.length) {
      final int[] old = argIx;
      argIx = new int[argIxIx];
      System.arraycopy(old, 0, argIx, 0, argIx.length);
    }
    return argIx;
  }

  /**
   * Context for calculation of relative scope sensitivity
   */
  private static class CalculateRelativeScopeSensitivityContext {
    
    /**
     * These are the names of algebras already processed in the first relative pass. Each algebra
     * is processed once.
     */
    private Set allAlgebra = new HashSet();
    
    /**
     * These are the names of candidate algebras. The set is shared by all algebras and all rounds,
     * and it only grows.
     */
    private Set allCandidateAlgebra = new HashSet();
    
  }
  
}
