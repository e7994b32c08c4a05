/*
 * Checks that a mediator operator tree and its prepare context meet the structural, variable,
 * quantifier, typing, source, stream, SQL-update and pass-through rules of one of four stages,
 * chosen by the VALIDATE_ constants. The public isValid overloads resolve the algebra and context,
 * then hand both to a fresh AlgebraValidationVisitor. That visitor walks the tree once, checking
 * each operator and collecting declared, used and global variables, visited operators, source ids
 * and stream infos. After the walk it runs whole-tree checks over those collections and over
 * recomputed statistics, references and call counts. Small expression visitors at the end check
 * variable declarations, types, SQL-update calls, source compatibility and pass-through calls.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static entry points. The private constructor prevents instances, and all state of a
 * run lives in the visitor created for each call.
 */
public class AlgebraValidation {

  /**
   * Stage selectors for isValid. VALIDATE_DEFAULT sets none of the visitor's isNormalized, isFinal
   * or isInitial flags, so only the checks shared by all stages run, in their least strict form.
   */
  public static final int VALIDATE_DEFAULT = 1;

  /**
   * Normalized stage. The root must be XReturn or XSource and every operator must carry
   * quantifiers. XSequence and XIf children must be XReturn, and XEvery and XSome have exactly one
   * child.
   */
  public static final int VALIDATE_ISNORMALIZED = 2;

  /**
   * Final stage, the strictest. It adds these rules: most visited operators must carry no source
   * info, every declared non-global variable must be used, and main-algebra references and
   * called-once sets are recomputed and compared.
   */
  public static final int VALIDATE_ISFINAL = 3;

  /**
   * Initial stage. It skips the XDeclare prolog-variable lookups and requires each XSource's
   * source to support the type of every external variable outright, with no inlining or SQL-update
   * exemption.
   */
  public static final int VALIDATE_ISINITIAL = 4;

  private AlgebraValidation() {
    // Utility class
  }

  /**
   * Shortcut that validates the named algebra at the default stage.
   */
  public static boolean isValid(String algebraName,
      AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    return isValid(algebraName, algebraPrepareContext, VALIDATE_DEFAULT);
  }

  /**
   * Looks the algebra up by name in the given context and validates it at the requested stage. The
   * asserts accept only the four VALIDATE_ values.
   */
  public static boolean isValid(String algebraName,
      AlgebraPrepareContext algebraPrepareContext, int type)
      throws XQueryException {
    assert algebraName != null;
    assert algebraPrepareContext != null;
    assert type == VALIDATE_DEFAULT ||
        type == VALIDATE_ISNORMALIZED ||
        type == VALIDATE_ISFINAL ||
        type == VALIDATE_ISINITIAL;

    // The lookup is by name only, so the same name always validates the algebra registered under
    // it in this context.
    Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);

    return isValid(algebra, algebraPrepareContext, type);
  }

  /**
   * Validates an algebra against the prepare context the algebra holds itself, so the caller does
   * not pass one.
   */
  public static boolean isValid(Algebra algebra, int type)
      throws XQueryException {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert type == VALIDATE_DEFAULT ||
        type == VALIDATE_ISNORMALIZED ||
        type == VALIDATE_ISFINAL ||
        type == VALIDATE_ISINITIAL;

    AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

    return isValid(algebra, algebraPrepareContext, type);
  }

  /**
   * Common funnel for all overloads. A new visitor is built per call because it keeps every set
   * and flag of one walk in instance fields and never resets them.
   */
  private static boolean isValid(Algebra algebra,
      AlgebraPrepareContext algebraPrepareContext, int type)
      throws XQueryException {

    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebraPrepareContext != null;
    assert type == VALIDATE_DEFAULT ||
        type == VALIDATE_ISNORMALIZED ||
        type == VALIDATE_ISFINAL ||
        type == VALIDATE_ISINITIAL;

    AlgebraValidationVisitor algebraValidationVisitor =
        new AlgebraValidationVisitor();

    return algebraValidationVisitor.isValid(algebra, algebraPrepareContext,
        type);
  }

  /**
   * Compares two types through their sequence-type forms. If both have none they count as equal,
   * and if exactly one has none they differ. Otherwise equalsExpression decides, and with
   * assertions on a mismatch also trips the assert inside.
   */
  private static boolean compareXQTypes(
      XQType xqTypeFaster,
      XQType xqTypeSlower) throws XQueryException {

    assert xqTypeFaster != null;
    assert xqTypeSlower != null;

    boolean result;

    SequenceType sequenceTypeFaster = xqTypeFaster.toSequenceType();
    SequenceType sequenceTypeSlower = xqTypeSlower.toSequenceType();

    if (sequenceTypeFaster == null && sequenceTypeSlower == null) {
      result = true;
    } else if (sequenceTypeFaster == null || sequenceTypeSlower == null) {
      result = false;
    } else {
      // The two boolean flags are passed through to equalsExpression unchanged. The asserted
      // result makes a type mismatch fail at this point when assertions are enabled.
      result =
          sequenceTypeFaster.equalsExpression(
              sequenceTypeSlower, false, true);
      assert result;
    }

    return result;
  }

  /**
   * Pre-order visitor holding the state of one validation walk. Each visit checks its operator,
   * recurses through super.visit or explicit accept calls, records variables, and leaves in
   * targetVariable the variable its result is bound to. The calling visit reads that value to
   * check its own source variable. With Java assertions on, the first failed check throws
   * AssertionError; otherwise the outcome travels in assertValidation.
   */
  private static class AlgebraValidationVisitor extends AlgebraPreOrderVisitor {

    /**
     * True until checkRoot has seen the first operator. Every visit calls checkRoot before
     * descending, so that first operator is the tree root.
     */
    private boolean isRoot = true;

    /**
     * Root operator recorded by checkRoot. Later checks search from it to find the operator that
     * declares a variable and that variable's declared type.
     */
    private XOperator root;

    /**
     * Operator whose visit is about to recurse into a child. checkIsChildOfXQuantify reads it, so
     * each visit sets it right before each accept or super.visit call.
     */
    private XOperator parent;

    /**
     * Whether quantifiers are computed on the tree. In default and initial stages it is taken from
     * the root; in normalized and final stages every operator must have them. While false,
     * quantifier, type-name and source-variable type checks are skipped.
     */
    private boolean quantifierIsSet;

    private boolean isNormalized = false;

    private boolean isFinal = false;

    private boolean isInitial = false;

    /**
     * Copy of algebra.isCalledOnce(). Document and external-variable stream sources outside views
     * require it to be true.
     */
    private boolean isCalledOnce = false;

    /**
     * Cardinality of the context in which the current operator is evaluated. It starts at
     * Quantifier.ONE, is combined across binary operators, and is restored after each child of if,
     * transform and multi-ary operators. XSource stream checks read it.
     */
    private int quantifier;

    /**
     * Variable produced by the visit that finished last, or null when that operator binds none or
     * several. A parent clears it before visiting a child and checks it afterwards.
     */
    private String targetVariable;

    private Algebra algebra;

    private AlgebraPrepareContext algebraPrepareContext;

    /**
     * Copy of algebra.isSqlUpdate(). When true, checkRoot requires an XReturn root to have an
     * empty or none target type.
     */
    private boolean isSqlUpdate = false;

    /**
     * Every variable declared anywhere in the walk. Adding a name already present fails
     * validation, so each variable name may be bound by only one operator in the tree.
     */
    private Set allDeclaredVariables = new HashSet();

    /**
     * Variables referenced by some operator or consumed by a parent through targetVariable. After
     * the walk it is compared with the declared set and the XLet-target set.
     */
    private Set allUsedVariables = new HashSet();

    /**
     * Targets of every XLet seen. In normalized and final stages each must end up in
     * allUsedVariables.
     */
    private Set allXLetTargetVariables = new HashSet();

    /**
     * Variables declared by XDeclare. These are exempt from the final-stage rule that every
     * declared variable be used.
     */
    private Set allGlobalVariables = new HashSet();

    /**
     * Operator instances visited so far. A second visit of the same instance means the tree shares
     * a node, and validation fails.
     */
    private Set allXOperator = new HashSet();

    /**
     * Source ids of XSource operators found outside any XProject that carries source info.
     */
    private Set allSourceId = new HashSet();

    /**
     * Depth of source-info XProject operators currently being visited. While it is above zero,
     * XSource leaves stream checks and source-id recording to the enclosing XProject.
     */
    private int nrOfXProjectWithSourceInfo = 0;

    /**
     * True when any algebra in the context is recursive. checkXQTypesExpression passes it to the
     * expression comparison.
     */
    private boolean hasRecursiveAlgebra;

    /**
     * Positional variables of the XRename operators visited so far. checkXProject leaves them out
     * when counting a stream projection's variables.
     */
    private Set allPositionalVariables = new HashSet();

    /**
     * Stream infos met during the walk. checkAllStreamInfo then requires every previous and next
     * link of each one to point back into this list.
     */
    private ArrayList allStreamInfo = new ArrayList();

    /**
     * Running result. Each check overwrites it and asserts it, so with assertions on a failure
     * stops the walk at once. The later phases of isValid run only while it is still true.
     */
    private boolean assertValidation = true;

    /**
     * Sets the stage flags from type, caches facts about the algebra, walks the tree from its
     * root, then runs the whole-tree checks. It returns the flag as the last check left it.
     */
    private boolean isValid(Algebra algebra,
        AlgebraPrepareContext algebraPrepareContext, int type)
        throws XQueryException {

      assert algebra != null;
      assert algebraPrepareContext != null;
      assert type == VALIDATE_DEFAULT ||
          type == VALIDATE_ISNORMALIZED ||
          type == VALIDATE_ISFINAL ||
          type == VALIDATE_ISINITIAL;

      this.algebra = algebra;
      // At most one of the three flags becomes true. VALIDATE_DEFAULT leaves all three false.
      this.isNormalized = (type == VALIDATE_ISNORMALIZED);
      this.isFinal = (type == VALIDATE_ISFINAL);
      this.isInitial = (type == VALIDATE_ISINITIAL);

      this.algebraPrepareContext = algebraPrepareContext;

      // The root is evaluated once, so the outermost context cardinality is ONE.
      this.quantifier = Quantifier.ONE;
      this.isCalledOnce = algebra.isCalledOnce();
      this.isSqlUpdate = algebra.isSqlUpdate();
      // Computed once before the walk because checkXQTypesExpression needs it for every XSource
      // visited.
      this.hasRecursiveAlgebra = hasRecursiveAlgebra(algebraPrepareContext);

      XOperator xoperator = algebra.getRoot();

      // A missing root fails immediately, and the walk is skipped.
      assertValidation = xoperator != null;
      assert assertValidation;
      if (assertValidation) {
        xoperator.accept(this);
      }

      // The usage checks need the complete declared, used and XLet sets, so they run only after
      // the whole walk. They are passed the root recorded by checkRoot.
      if (assertValidation) {
        checkAllXLetTargetVariablesUsed();
        checkAllDeclaredVariablesUsed(root);
      }

      if (assertValidation) {
        // checkStatistics recomputes the algebra's counters in place, so it runs only after the
        // tree itself passed.
        checkStatistics();

        // check views
        checkAllAlgebraViews();

        // check if the count of algebraReferences is correct
        // use only for main algebra
        if (algebra.getType() == Algebra.TYPE_MAIN &&
            isFinal) {
          // Reference and called-once recomputation covers every algebra of the context. It
          // therefore runs once, from the main algebra, and only in the final stage.
          checkAlgebraReferences();

          // check if algebra are declared Called Once
          checkAlgebraCalledOnce();
        }

        // check all stream info
        checkAllStreamInfo();

        // check pass through
        checkPassThrough();

      }

      return assertValidation;
    }

    /**
     * Order-insensitive comparison: the sizes must be equal and every element of list1 must be
     * found in list2. Multiplicity is not compared, so [a, a, b] and [a, b, b] count as equal
     * while [a, b] and [a, b, c] do not.
     */
    private static boolean isEqual(List list1, List list2) {

      assert list1 != null;
      assert list2 != null;

      boolean result = true;

      if (list1.size() != list2.size()) {
        result = false;

      } else {
        Iterator iterator = list1.iterator();
        while (iterator.hasNext()) {
          Object object1 = iterator.next();
          if (!list2.contains(object1)) {
            result = false;
            break;
          }
        }
      }

      return result;
    }

    /**
     * Returns true as soon as any algebra registered in the context reports itself recursive. A
     * context with no algebras gives false.
     */
    private static boolean hasRecursiveAlgebra(
        AlgebraPrepareContext algebraPrepareContext) {

      boolean result = false;

      Iterator iterator = algebraPrepareContext.getAlgebras();
      while (iterator.hasNext()) {
        String algebraName = (String) iterator.next();
        Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
        if (algebra.isRecursive()) {
          result = true;
          break;
        }
      }

      return result;
    }

    /**
     * XDeclare binds prolog variables. Its declared variables join both the declared and the
     * global sets. Outside the initial stage, each prolog variable is cross-checked against the
     * context's algebras.
     */
    public void visit(XDeclare xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      // Requires the tree shape root, then XDJoin or XJoin, then XDeclare as left child; see
      // checkXDeclare.
      checkXDeclare(xoperator);

      // super.visit walks the XDeclare's children before its own variables are recorded, so a
      // child cannot see them as declared.
      parent = xoperator;
      super.visit(xoperator);

      if (xoperator.getAllDeclaredVariables().size() > 0) {
        // addAll returns false only when no name was added, that is, when every variable of this
        // XDeclare was already declared.
        if (!allDeclaredVariables.addAll(xoperator.getAllDeclaredVariables())) {
          assertValidation = false;
          assert assertValidation;
        }
      }

      // Runs after the declared set has been extended, so the XDeclare's own externals are checked
      // against a set that now includes its variables.
      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      // XDeclare hands no single variable to its parent.
      targetVariable = null;

      if (xoperator.getAllDeclaredVariables().size() > 0) {
        allGlobalVariables.addAll(xoperator.getAllDeclaredVariables());
      }

      // Outside the initial stage, a non-external prolog variable must have an algebra of
      // TYPE_VARIABLE registered under its target-variable name. An external one must have no
      // algebra under that name.
      if (!isInitial) {
        Iterator iterator =
            xoperator.getVariables().values().iterator();
        while (iterator.hasNext()) {
          XDeclare.Var var = (XDeclare.Var) iterator.next();

          if (var.isProlog() && !var.isExternal()) {
            Algebra varAlgebra =
                algebraPrepareContext.getAlgebra(var.getTargetVariable());

            assertValidation = (varAlgebra != null);
            assert assertValidation;

            assertValidation = varAlgebra != null && varAlgebra.getType() == Algebra.TYPE_VARIABLE;
            assert assertValidation;

          } else if (var.isProlog() && var.isExternal()) {
            Algebra varAlgebra =
                algebraPrepareContext.getAlgebra(var.getTargetVariable());

            assertValidation = (varAlgebra == null);
            assert assertValidation;
          }
        }
      }
    }

    /**
     * Binary join. It checks the kinds of both children, visits them with the quantifier
     * propagation of visitXBinaryOperator, then checks its optional predicate. It leaves
     * targetVariable null because a join binds no single variable.
     */
    public void visit(XDJoin xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      // Runs before the children are visited, so a null or self-referencing child is caught before
      // any accept call.
      checkXBinaryChildren(xoperator);

      visitXBinaryOperator(xoperator);
      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      // Compares each variable reference's stored type in the predicate with the type at its
      // declaration; see checkXQTypeVarNames.
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      // A join may have no predicate. Its expression variables count as used only when one exists.
      if (xoperator.getExpression() != null) {
        allUsedVariables.addAll(xoperator.getExpressionVariables());
      }

      targetVariable = null;

      if (isFinal) {
        // In the final stage any source info left on a join fails. The same rule closes most
        // visits below.
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Evaluates an expression into its target variable after visiting its child. The target is
     * declared, checked and handed to the parent.
     */
    public void visit(XEvaluate xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      // add returns false for a name already declared, so two operators binding the same target
      // fail here.
      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());

      if (!xoperator.getExpression().hasMediatorEvaluatePragma()) {
        checkXQTypeVarNames(xoperator.getExpression());
      }

      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());
      // The parent reads this to check that it consumes the variable this XEvaluate produced.
      targetVariable = xoperator.getTargetVariable();

      if (isFinal) {
        // In the final stage XEvaluate may not wrap a function call whose isPkNode is true.
        Expression e = xoperator.getExpression();
        assertValidation = !((e instanceof FunctionCall) &&
            (((FunctionCall) e).isPkNode()));
        assert assertValidation;

        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Universal quantifier; XSome repeats the same checks. Its satisfies expression must be a
     * plain variable reference, and every child must be an XRename flagged as a quantifier child.
     * Normalized and final stages allow exactly one such child.
     */
    public void visit(XEvery xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      checkXQuantifySatisfy(xoperator);

      int size = xoperator.size();

      // Example: an XEvery with two renamed inputs passes at the default stage but fails once
      // normalized or final.
      if (isNormalized || isFinal) {
        assertValidation = (size == 1);
        assert assertValidation;
      }

      for (int i = 0; i < size; i++) {
        checkXQuantifyChild(xoperator.getChild(i));
      }

      // Children are visited as a multi-ary operator, so each must produce a target variable and
      // the quantifier is restored after each one.
      visitXMultiAryOperator(xoperator);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());
      // The quantifier's own target is handed to the parent, not any child's variable.
      targetVariable = xoperator.getTargetVariable();

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Wraps one function call into its target variable. The expression is cast to FunctionCall
     * unconditionally here, so this operator must hold a function call. It covers user-defined,
     * SQL-update and pass-through calls.
     */
    public void visit(XFunction xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      // XFunction, unlike XEvaluate, never skips the per-reference type comparison.
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());

      // Recomputes the SQL-update property from the call and requires it to equal the flag stored
      // on the operator.
      checkSqlUpdateSettings(xoperator);

      targetVariable = xoperator.getTargetVariable();

      if (isFinal) {
        // A final-stage SQL update is allowed only when some argument variable is typed as a union
        // that reduces to xdt:anyAtomicType; see isSqlUpdateAllowed.
        if (xoperator.isSqlUpdate()) {
          assertValidation = isSqlUpdateAllowed(xoperator);
          assert assertValidation;
        }
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      // Only SQL-update built-ins may be wrapped by XFunction. A call that is not built-in always
      // passes this check.
      assertValidation = !((FunctionCall) xoperator.getExpression()).isBuiltInFunction() ||
          ((FunctionCall) xoperator.getExpression()).isSQLUpdate();
      assert assertValidation;

      assertValidation = !((FunctionCall) xoperator.getExpression()).isPkNode();
      assert assertValidation;

      // A SQL update must run on a source id that exists and reports isSql.
      if (xoperator.isSqlUpdate()) {
        assertValidation = xoperator.getSourceId() != null;
        assert assertValidation;

        assertValidation = xoperator.getSourceId().isSql();
        assert assertValidation;
      }

      // The operator's pass-through flag and the call's pass-through status must agree. A flagged
      // operator gets the full registration checks, and an unflagged one must not wrap a
      // pass-through call.
      if (xoperator.isPassThrough()) {
        checkPassThrough(xoperator);
      } else {
        assertValidation = !ExprUtil.isPassThrough((FunctionCall) xoperator.getExpression());
        assert assertValidation;
      }
    }

    /**
     * Visits the then and else branches with the same incoming quantifier. Each branch must
     * produce a target variable, which counts as used, and the condition expression is checked
     * afterwards.
     */
    public void visit(XIf xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      // Restored after each branch so the else branch is not checked in the cardinality the then
      // branch left behind.
      int savedQuantifier = quantifier;
      xoperator.getThenChild().accept(this);

      quantifier = savedQuantifier;

      if (targetVariable == null) {
        assertValidation = false;
        assert assertValidation;
      }

      allUsedVariables.add(targetVariable);
      parent = xoperator;
      // Cleared so the target checked next is the one the else branch produces, not the then
      // branch's leftover.
      targetVariable = null;
      xoperator.getElseChild().accept(this);

      quantifier = savedQuantifier;

      if (targetVariable == null) {
        assertValidation = false;
        assert assertValidation;
      }

      allUsedVariables.add(targetVariable);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());
      // Child identity is checked after both branches were visited; a shared branch would already
      // have failed checkAllOperatorUnique.
      checkXIfChildren(xoperator);

      // Each branch must be of a kind allowed under XSequence and XIf. In the normalized stage
      // both must be XReturn.
      checkXSequenceXIfChild(xoperator.getThenChild());
      checkXSequenceXIfChild(xoperator.getElseChild());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;

        // In the final stage the condition may not call pass-through user-defined functions.
        assertValidation = !isPassThroughUdf(xoperator.getExpression());
        assert assertValidation;
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Same checks as XDJoin; only the operator type differs.
     */
    public void visit(XJoin xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      checkXBinaryChildren(xoperator);

      visitXBinaryOperator(xoperator);
      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (xoperator.getExpression() != null) {
        allUsedVariables.addAll(xoperator.getExpressionVariables());
      }

      targetVariable = null;

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Binds its child's result to a new variable. The child must have produced exactly the
     * variable named as this XLet's source, and the target is recorded for the usage check that
     * follows the walk.
     */
    public void visit(XLet xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      // Checked before descending, so a child of a disallowed kind stops validation before it is
      // visited.
      checkXLetChild(xoperator.getChild());

      parent = xoperator;
      super.visit(xoperator);

      if (targetVariable == null) {
        assertValidation = false;
        assert assertValidation;
      }

      // Example: a child that binds "v" leaves targetVariable set to "v", so this XLet's source
      // variable must also be "v". Any other name means the XLet reads a variable its child did
      // not produce.
      if (xoperator.getSourceVariable().compareTo(targetVariable) != 0) {
        assertValidation = false;
        assert assertValidation;
      }

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      allUsedVariables.add(xoperator.getSourceVariable());
      // Recorded separately so that an XLet whose target no later operator reads can be reported
      // after the walk.
      allXLetTargetVariables.add(xoperator.getTargetVariable());

      targetVariable = xoperator.getTargetVariable();

      // A copying XLet has extra stage rules; see checkXLetCopyFlag.
      checkXLetCopyFlag(xoperator);

      // An XLet marked for removal must not remain in the tree.
      assertValidation = !xoperator.isToRemove();
      assert assertValidation;

      // A typed XLet needs an entry for its target in the static context's expression-location
      // mapping.
      if (xoperator.hasTypeDeclaration()) {
        assertValidation =
            algebraPrepareContext.getStaticContext().
                getExpressionLocationMapping().containsKey(
                    xoperator.getTargetVariable());
        assert assertValidation;
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Projects its child's variables. Without source info, in an algebra that has views, it must
     * be a view root or the right child of a view's join. With source info, its subtree must share
     * that source info, and stream projections get their stream links checked.
     */
    public void visit(XProject xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;

      // The counter goes up before the children are visited and goes down after them. Every
      // XSource visited in between skips its own stream checks and is not added to
      // allSourceId; the stream info is checked below instead.
      if (xoperator.getSourceInfo() != null) {
        nrOfXProjectWithSourceInfo++;
      } else {
        // does the view exist
        if (algebra.getAllAlgebraViews() != null) {
          // Only an XProject without source info is matched against the algebra's views; see
          // checkView.
          checkView(xoperator);
        }
      }

      // The counter is raised for the duration of this call, so every XSource under a source-info
      // projection sees it as above zero.
      super.visit(xoperator);

      if (xoperator.getSourceInfo() != null) {
        nrOfXProjectWithSourceInfo--;
      }

      checkDefinedAndExternalVariables(xoperator);

      // A projection can keep or drop variables but never add them. For example, a child declaring
      // {a, b} allows 0, 1 or 2 here, never 3.
      assertValidation =
          xoperator.getAllDeclaredVariables().size() <=
              xoperator.getChild().getAllDeclaredVariables().size();
      assert assertValidation;

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      // A single projected variable becomes the target handed to the parent. With several,
      // targetVariable keeps whatever the child left.
      if (xoperator.getAllDeclaredVariables().size() == 1) {
        targetVariable =
            (String) xoperator.getAllDeclaredVariables().iterator().next();
      }

      if (xoperator.getSourceInfo() != null) {

        // Every operator under this projection must carry the identical SourceInfo object; see
        // checkSourceInfo.
        checkSourceInfo(xoperator);

        if (xoperator.getSourceInfo().getSourceId().isStream()) {
          StreamInfo streamInfo =
              xoperator.getSourceInfo().getSourceId().getStreamInfo();
          // A stream source must provide its StreamInfo. It is then recorded for the link-closure
          // check after the walk.
          assertValidation = streamInfo != null;
          assert assertValidation;
          allStreamInfo.add(streamInfo);

          // check streamInfo
          checkStreamInfo(streamInfo, xoperator.getAllExternalVariables());

          // In the final stage the stream projection must bind exactly one non-positional
          // variable.
          if (isFinal) {
            checkXProject(xoperator);
          }
        }
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Returns its child's target. In the final stage an untyped XLet or XRename over XUngroup may
     * not sit directly under it.
     */
    public void visit(XReturn xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      // Checked before descending, so the child's own fields are still as stored.
      checkXReturnChild(xoperator.getChild());

      parent = xoperator;
      super.visit(xoperator);

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      // The returned variable counts as used even when no other operator reads it.
      allUsedVariables.add(xoperator.getTargetVariable());

      targetVariable = xoperator.getTargetVariable();

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }
    }

    /**
     * Renames its child's variable and may add a positional variable. Besides the child-kind
     * checks, it requires the isChildOfXQuantify flag to match the actual parent.
     */
    public void visit(XRename xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      checkXRenameChild(xoperator.getChild(),
          xoperator.isChildOfXQuantify(),
          xoperator.hasPositionalVariable());
      // Runs before parent is overwritten, so the parent compared here is the operator whose visit
      // reached this XRename.
      checkIsChildOfXQuantify(xoperator, parent);

      parent = xoperator;
      super.visit(xoperator);

      if (targetVariable == null) {
        assertValidation = false;
        assert assertValidation;
      }

      // The child's produced variable must be the one this XRename renames, as for XLet.
      if (xoperator.getSourceVariable().compareTo(targetVariable) != 0) {
        assertValidation = false;
        assert assertValidation;
      }

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      // A positional variable is a second declaration and is subject to the same no-duplicate
      // rule.
      if (xoperator.hasPositionalVariable()) {
        if (!allDeclaredVariables.add(xoperator.getPositionalVariable())) {
          assertValidation = false;
          assert assertValidation;
        }
      }

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      allUsedVariables.add(xoperator.getSourceVariable());

      // In the final stage the renamed variable counts as used on its own, so a rename whose
      // result nobody reads does not fail the usage check.
      if (isFinal) {
        allUsedVariables.add(xoperator.getTargetVariable());
      }

      // With a positional variable the XRename binds two names, so it hands no single target to
      // its parent, and a parent that needs one will fail.
      if (xoperator.hasPositionalVariable()) {
        targetVariable = null;
      } else {
        targetVariable = xoperator.getTargetVariable();
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      // Recorded so that checkXProject can exclude positional variables when counting a stream
      // projection's variables.
      if (xoperator.hasPositionalVariable()) {
        allPositionalVariables.add(xoperator.getPositionalVariable());
      }

      // A typed XRename needs an entry for its target in the static context's expression-location
      // mapping, like XLet.
      if (xoperator.hasTypeDeclaration()) {
        assertValidation =
            algebraPrepareContext.getStaticContext().
                getExpressionLocationMapping().containsKey(
                    xoperator.getTargetVariable());
        assert assertValidation;
      }
    }

    /**
     * Filters its child by a predicate. In the final stage two XSelects may not be stacked
     * directly, and the predicate may not call pass-through functions.
     */
    public void visit(XSelect xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;

        // Example: XSelect over XSelect over XSource passes at the default stage but fails in the
        // final stage.
        assertValidation = xoperator.getChild().getOperatorKind() != XOperator.XSELECT;
        assert assertValidation;

        assertValidation = !isPassThroughUdf(xoperator.getExpression());
        assert assertValidation;
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());
    }

    /**
     * Concatenates its children's results. Each child must be of an allowed kind, distinct from
     * the others, and produce a target variable.
     */
    public void visit(XSequence xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      checkXMultiAryChildren(xoperator);

      // Kind checks run before any child is visited.
      int size = xoperator.size();
      for (int i = 0; i < size; i++) {
        checkXSequenceXIfChild(xoperator.getChild(i));
      }

      visitXMultiAryOperator(xoperator);

      // The sequence's own target is a new declaration; the children's targets were already marked
      // used.
      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Existential counterpart of XEvery, with identical checks.
     */
    public void visit(XSome xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);
      checkXQuantifySatisfy(xoperator);

      int size = xoperator.size();

      if (isNormalized || isFinal) {
        assertValidation = (size == 1);
        assert assertValidation;
      }

      for (int i = 0; i < size; i++) {
        checkXQuantifyChild(xoperator.getChild(i));
      }

      visitXMultiAryOperator(xoperator);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Orders its child's bindings by key expressions. It hands on the child's target unchanged
     * because it never assigns targetVariable.
     */
    public void visit(XSort xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());
    }

    /**
     * Leaf that runs an expression on a data source. It checks the expression against the source's
     * static context and the source's support for the expression, pushed algebras and
     * external-variable types. It also checks retyping stability, source-id specific function
     * bans, stream cardinality and SQL-update settings, then records its source id.
     */
    public void visit(XSource xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      // addAll is false only when none of the source's declared names was new.
      if (!allDeclaredVariables.addAll(xoperator.getAllDeclaredVariables())) {
        assertValidation = false;
        assert assertValidation;
      }

      // With the static context given, each reference to an external declaration must also be one
      // of that context's prolog variables.
      checkExpression(xoperator.getExpression(), xoperator.getStaticContext());
      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      // Everything the source reads from outside counts as used by it.
      allUsedVariables.addAll(xoperator.getAllExternalVariables());

      // A FLWOR source may bind several variables, and only a single one is handed on as target.
      // For example, bound {x} gives "x", while bound {x, y} gives null.
      if (xoperator.getExpression() instanceof FLWORExpr) {
        Set allBoundVars = xoperator.getAllDeclaredVariables();
        if (allBoundVars.size() == 1) {
          Iterator iterator = allBoundVars.iterator();
          targetVariable = (String) iterator.next();
        } else {
          targetVariable = null;
        }
      } else {
        targetVariable = xoperator.getTargetVariable();
      }

      // The source id must accept the expression as a whole in the context of this algebra.
      if (!SourceId.isExpressionSupportedBySource(xoperator.getSourceId(),
          xoperator.getExpression(), algebra)) {
        assertValidation = false;
        assert assertValidation;
      }

      // Algebras the source would evaluate itself must be supported by its source id; see
      // checkFunctionsSupportedBySource.
      checkFunctionsSupportedBySource(xoperator);

      checkXQTypeExternalVariables(xoperator);
      // Retyping a copy of the expression must give back exactly the stored types; see
      // checkXQTypesExpression.
      checkXQTypesExpression(xoperator.getExpression());
      CheckParentsVisitor.checkExpression(xoperator.getExpression());

      // The source id must be set, must not be SOURCEID_NONE, and must not meet function calls
      // banned for its kind.
      checkSourceId(xoperator);

      // In the final stage a source binding one variable counts that variable as used.
      if (isFinal && xoperator.getAllDeclaredVariables().size() == 1) {
        allUsedVariables.addAll(xoperator.getAllDeclaredVariables());
      }

      // Stream checks run here only outside any XProject with source info; inside one,
      // visit(XProject) checks the stream info.
      if (xoperator.getSourceId().isStream() &&
          nrOfXProjectWithSourceInfo == 0) {
        StreamInfo streamInfo =
            xoperator.getSourceId().getStreamInfo();
        assertValidation = streamInfo != null;
        assert assertValidation;

        allStreamInfo.add(streamInfo);

        // check streamInfo
        checkStreamInfo(streamInfo, xoperator.getAllExternalVariables());

        // Stream cardinality checks need quantifiers on the tree, so an unquantified tree fails on
        // any stream source here.
        assertValidation = quantifierIsSet;
        assert assertValidation;

        if (!streamInfo.isEJF() &&
            !streamInfo.isHttp()) {

          // Streams other than EJF and HTTP may be read only in a context of cardinality ONE or
          // ZERO_OR_ONE. The exceptions are directory streams, intermediate streams, and
          // directory-by-variable streams over a collection the context does not mark stable.
          assertValidation = quantifier == Quantifier.ONE ||
              quantifier == Quantifier.ZERO_OR_ONE ||
              streamInfo.isDir() ||
              streamInfo.isIntermediate() ||
              (streamInfo.isDirByVar() && !((PrepareContextImpl) algebraPrepareContext).isStableFileCollection());
          if (!assertValidation) {
            assert assertValidation;
          }

          // Outside views, document and external-variable streams require the algebra to be called
          // once.
          if (algebra.getType() != Algebra.TYPE_VIEW &&
              (streamInfo.isDoc() ||
              streamInfo.isExtVar())) {

            assertValidation = isCalledOnce;
            assert assertValidation;
          }
        }
      }

      if (isFinal) {
        checkSqlUpdateSettings(xoperator);

        // In the final stage every source must hold a non-null static context.
        assertValidation = xoperator.hasStaticContext();
        assert assertValidation;

        assertValidation = xoperator.getStaticContext() != null;
        assert assertValidation;

        if (xoperator.getSourceId().isStream()) {
          // In the final stage a stream source may bind at most two variables.
          assertValidation = xoperator.getAllDeclaredVariables().size() <= 2;
          assert assertValidation;
        }
      }

      // Sources under a source-info XProject are left out of allSourceId, matching the skipped
      // stream checks.
      if (nrOfXProjectWithSourceInfo == 0) {
        allSourceId.add(xoperator.getSourceId());
      }
    }

    /**
     * Builds a constructed node into its target variable after visiting its child, checking the
     * constructor expression like other expression-bearing operators.
     */
    public void visit(XTag xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Visits the variables, modify and return children in that order. Only the modify and return
     * children must produce a target variable; the variables child's target is discarded before
     * the modify child runs.
     */
    public void visit(XTransform xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      // The variables and modify children run without a quantifier reset between them. Only after
      // modify and after return is the incoming value restored.
      int savedQuantifier = quantifier;
      xoperator.getVariablesChild().accept(this);

      parent = xoperator;
      targetVariable = null;
      xoperator.getModifyChild().accept(this);

      quantifier = savedQuantifier;

      if (targetVariable == null) {
        assertValidation = false;
        assert assertValidation;
      }

      // The modify result counts as used even though the transform hands on only its own target.
      allUsedVariables.add(targetVariable);
      parent = xoperator;
      targetVariable = null;
      xoperator.getReturnChild().accept(this);

      quantifier = savedQuantifier;

      if (targetVariable == null) {
        assertValidation = false;
        assert assertValidation;
      }

      allUsedVariables.add(targetVariable);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Unnests its source variable. Afterwards the type stored on the XUngroup for that variable
     * must match the type at the variable's declaration.
     */
    public void visit(XUngroup xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      // Marked used after the visit, so an XUngroup alone makes its source variable count as used.
      allUsedVariables.add(xoperator.getSourceVariable());

      // Skipped when quantifiers are not set.
      checkXQTypeSourceVariable(xoperator);

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Applies an update expression to its child's bindings and binds the result to its target,
     * with the same expression checks as XTag.
     */
    public void visit(XUpdate xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;
      super.visit(xoperator);

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);
      checkExpression(xoperator.getExpression());
      checkXQTypeVarNames(xoperator.getExpression());
      checkExpressionVariables(xoperator.getExpression(),
          xoperator.getExpressionVariables());

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      allUsedVariables.addAll(xoperator.getExpressionVariables());

      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Window clause over an XUngroup or XProject child. Start variables are declared before the
     * start condition is visited and end variables after it, so the start condition may use only
     * start variables, while the end condition may also use end variables.
     */
    public void visit(XWindow xoperator) throws XQueryException {
      checkAllOperatorUnique(xoperator);
      checkQuantifierIsSet(xoperator);

      checkRoot(xoperator);

      parent = xoperator;

      XOperator child = xoperator.getChild();

      // Any other child kind fails before the child is visited.
      assertValidation = child.getOperatorKind() == XOperator.XUNGROUP ||
          child.getOperatorKind() == XOperator.XPROJECT;
      assert assertValidation;

      // child
      child.accept(this);

      // start variables
      Set allDeclaredStartVariables = xoperator.getAllDeclaredStartVariables();

      allDeclaredVariables.addAll(allDeclaredStartVariables);
      // The window reads its source variable, so it counts as used.
      allUsedVariables.add(xoperator.getSourceVariable());

      // start condition
      parent = xoperator;
      // The start condition is checked like any subtree; its external variables must already be
      // declared, which includes the start variables added just above.
      xoperator.getStartConditionChild().accept(this);

      // end variables
      Set allDeclaredEndVariables = xoperator.getAllDeclaredEndVariables();

      allDeclaredVariables.addAll(allDeclaredEndVariables);
      // The start condition's result variable counts as used.
      allUsedVariables.add(targetVariable);

      if (isFinal) {
        // In the final stage the window's own target counts as used, like XRename.
        allUsedVariables.add(xoperator.getTargetVariable());
      }

      // end condition
      if (xoperator.hasEndConditionChild()) {
        parent = xoperator;
        xoperator.getEndConditionChild().accept(this);

        // The end condition is optional; when present its result counts as used too.
        allUsedVariables.add(targetVariable);
      }

      // Start variables, end variables and the window target must form three disjoint groups.
      assertValidation = SetUtility.intersectIsEmpty(
          allDeclaredStartVariables,
          allDeclaredEndVariables);
      assert assertValidation;

      assertValidation = !allDeclaredStartVariables.contains(xoperator.getTargetVariable());
      assert assertValidation;

      assertValidation = !allDeclaredEndVariables.contains(xoperator.getTargetVariable());
      assert assertValidation;

      if (!allDeclaredVariables.add(xoperator.getTargetVariable())) {
        assertValidation = false;
        assert assertValidation;
      }

      checkDefinedAndExternalVariables(xoperator);

      if (quantifierIsSet) {
        checkQuantifiers(xoperator);
      }

      if (isFinal) {
        assertValidation = (xoperator.getSourceInfo() == null);
        assert assertValidation;
      }

      // The window's target is handed to the parent.
      targetVariable = xoperator.getTargetVariable();
    }

    /**
     * Visits the left child, then the right. Before the right child is visited, the context
     * quantifier becomes the product of the incoming quantifier and the left child's, so checks in
     * the right subtree see the cardinality multiplied by the left side. Afterwards it becomes the
     * operator's own quantifier. Without quantifiers set, the value is left unchanged.
     */
    private void visitXBinaryOperator(XBinaryOperator xoperator)
        throws XQueryException {

      parent = xoperator;
      int savedQuantifier = quantifier;
      xoperator.getLeftChild().accept(this);

      if (quantifierIsSet) {
        quantifier =
            Quantifier.product(savedQuantifier,
                xoperator.getLeftChild().getQuantifier());
      }

      parent = xoperator;
      xoperator.getRightChild().accept(this);

      if (quantifierIsSet) {
        quantifier = xoperator.getQuantifier();
      }
    }

    /**
     * Visits each child with parent reset, targetVariable cleared and the quantifier restored
     * afterwards. A child that produces no target fails, and each child's target counts as used.
     */
    private void visitXMultiAryOperator(XMultiAryOperator xoperator)
        throws XQueryException {

      int size = xoperator.size();

      for (int i = 0; i < size; i++) {
        parent = xoperator;
        targetVariable = null;
        int savedQuantifier = quantifier;
        xoperator.getChild(i).accept(this);

        quantifier = savedQuantifier;

        if (targetVariable == null) {
          assertValidation = false;
          assert assertValidation;
        }

        allUsedVariables.add(targetVariable);
      }
    }

    /**
     * Captures every counter the algebra holds, recomputes them with
     * AlgebraUpdateStatistics.update, and requires each to be unchanged. Stored statistics must
     * therefore already match the tree. The used-once set is compared only when one was stored,
     * and the XFunction lists are compared ignoring order.
     */
    private void checkStatistics() throws XQueryException {
      int nrOfPositionalVariables = algebra.getNrOfPositionalVariables();
      int nrOfQuantifiedExpressions = algebra.getNrOfQuantifiedExpressions();
      int nrOfSorts = algebra.getNrOfSorts();
      int nrOfSelects = algebra.getNrOfSelects();
      int nrOfSqlSources = algebra.getNrOfSqlSources();
      int nrOfDocSources = algebra.getNrOfDocSources();
      int nrOfBuiltinSources = algebra.getNrOfBuiltinSources();
      int nrOfStreamSources = algebra.getNrOfStreamSources();
      int nrOfFunctionCalls = algebra.getNrOfFunctionCalls();
      int nrOfTags = algebra.getNrOfTags();
      int nrOfSqlInsert = algebra.getNrOfSqlInsert();
      int nrOfSqlDelete = algebra.getNrOfSqlDelete();
      int nrOfSqlUpdate = algebra.getNrOfSqlUpdate();
      int nrOfTypeDeclarations = algebra.getNrOfTypeDeclarations();
      int nrOfPkNode = algebra.getNrOfPkNode();
      int nrOfIf = algebra.getNrOfIf();
      int nrOfSequence = algebra.getNrOfSequence();
      int nrOfTransform = algebra.getNrOfTransform();
      int nrOfUpdate = algebra.getNrOfUpdate();
      int nrOfUngroup = algebra.getNrOfUngroup();
      int nrOfSqlAdapterExtension = algebra.getNrOfSqlAdapterExtension();
      int nrOfPassThrough = algebra.getNrOfPassThrough();
      int nrOfHttp = algebra.getNrOfHttp();

      Set allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();

      List allXFunction = algebra.getAllXFunction();

      // update statistics
      AlgebraUpdateStatistics.update(algebra);

      // Each counter is compared with the getter's value after the update call; a counter left
      // stale by an earlier rewrite fails here.
      assertValidation =
          nrOfPositionalVariables == algebra.getNrOfPositionalVariables();
      assert assertValidation;

      assertValidation =
          nrOfQuantifiedExpressions == algebra.getNrOfQuantifiedExpressions();
      assert assertValidation;

      assertValidation = nrOfSorts == algebra.getNrOfSorts();
      assert assertValidation;

      assertValidation = nrOfSelects == algebra.getNrOfSelects();
      assert assertValidation;

      assertValidation = nrOfSqlSources == algebra.getNrOfSqlSources();
      assert assertValidation;

      assertValidation = nrOfDocSources == algebra.getNrOfDocSources();
      assert assertValidation;

      assertValidation =
          nrOfBuiltinSources == algebra.getNrOfBuiltinSources();
      assert assertValidation;

      assertValidation = nrOfStreamSources == algebra.getNrOfStreamSources();
      assert assertValidation;

      assertValidation = nrOfFunctionCalls == algebra.getNrOfFunctionCalls();
      assert assertValidation;

      assertValidation = nrOfTags == algebra.getNrOfTags();
      assert assertValidation;

      assertValidation = nrOfSqlInsert == algebra.getNrOfSqlInsert();
      assert assertValidation;

      assertValidation = nrOfSqlDelete == algebra.getNrOfSqlDelete();
      assert assertValidation;

      assertValidation = nrOfSqlUpdate == algebra.getNrOfSqlUpdate();
      assert assertValidation;

      assertValidation =
          nrOfTypeDeclarations == algebra.getNrOfTypeDeclarations();
      assert assertValidation;

      assertValidation = nrOfPkNode == algebra.getNrOfPkNode();
      assert assertValidation;

      assertValidation = nrOfIf == algebra.getNrOfIf();
      assert assertValidation;

      assertValidation = nrOfSequence == algebra.getNrOfSequence();
      assert assertValidation;

      assertValidation = nrOfTransform == algebra.getNrOfTransform();
      assert assertValidation;

      assertValidation = nrOfUpdate == algebra.getNrOfUpdate();
      assert assertValidation;

      assertValidation = nrOfUngroup == algebra.getNrOfUngroup();
      assert assertValidation;

      assertValidation = nrOfSqlAdapterExtension == algebra.getNrOfSqlAdapterExtension();
      assert assertValidation;

      assertValidation = nrOfPassThrough == algebra.getNrOfPassThrough();
      assert assertValidation;

      assertValidation = nrOfHttp == algebra.getNrOfHttp();
      assert assertValidation;

      // A null used-once set before the update skips this comparison, whatever the update
      // produces.
      if (allVariablesUsedOnce != null) {
        assertValidation =
            allVariablesUsedOnce.equals(algebra.getAllVariablesUsedOnce());
        assert assertValidation;
      }

      // Order-insensitive and multiplicity-blind comparison; see isEqual.
      assertValidation = isEqual(allXFunction, algebra.getAllXFunction());
      assert assertValidation;
    }

    /**
     * With several algebras, the main algebra, looked up under the name ":main:", must reference
     * every other one. For example, a context with main plus two other algebras needs exactly two
     * references. The set is then recomputed and must be equal. With a single algebra the main
     * reference set must be null or empty.
     */
    private void checkAlgebraReferences() throws XQueryException {

      if (algebraPrepareContext.getNrOfAlgebras() > 1) {

        Algebra algebraMain =
            algebraPrepareContext.getAlgebra(":main:");

        Set allAlgebraReferences1 = algebraMain.getAllAlgebraReferences();
        assertValidation = allAlgebraReferences1 != null;
        assert assertValidation;

        assertValidation = !allAlgebraReferences1.isEmpty();
        assert assertValidation;

        // Count check: algebras in the context minus the main one must equal the size of the
        // reference set.
        assertValidation =
            algebraPrepareContext.getNrOfAlgebras() == allAlgebraReferences1.size() + 1;
        assert assertValidation;

        // Recomputes the references for the whole context, so the comparison below sees the
        // freshly computed set.
        AlgebraCalculateReferences.calculateAlgebraReferences(algebraPrepareContext);

        Set allAlgebraReferences2 = algebraMain.getAllAlgebraReferences();

        assertValidation = allAlgebraReferences1.equals(allAlgebraReferences2);
        assert assertValidation;

        Iterator iterator = algebraPrepareContext.getAlgebras();
        while (iterator.hasNext()) {
          String algebraName = (String) iterator.next();
          Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);

          // Every non-main algebra must appear in the recomputed set, not only match in count.
          if (algebra.getType() != Algebra.TYPE_MAIN) {
            assertValidation = allAlgebraReferences2.contains(algebra);
            assert assertValidation;
          }
        }

      } else {
        Algebra algebraMain =
            algebraPrepareContext.getAlgebra(":main:");

        Set allAlgebraReferences = algebraMain.getAllAlgebraReferences();
        assertValidation =
            allAlgebraReferences == null || allAlgebraReferences.isEmpty();
        assert assertValidation;
      }
    }

    /**
     * Applies only with several algebras and XML streaming enabled. The set of called-once
     * algebras must be the same before and after recomputing the call counts.
     */
    private void checkAlgebraCalledOnce() throws XQueryException {

      if (algebraPrepareContext.getNrOfAlgebras() > 1) {
        if (algebraPrepareContext.getXMLStream()) {
          Set allAlgebraCalledOnce1 =
              AlgebraUtil.getAllAlgebraCalledOnce(algebraPrepareContext);

          AlgebraCalculateNrOfCalls.calculateNrOfCalls(algebraPrepareContext);
          Set allAlgebraCalledOnce2 =
              AlgebraUtil.getAllAlgebraCalledOnce(algebraPrepareContext);

          assertValidation = allAlgebraCalledOnce1.equals(allAlgebraCalledOnce2);
          assert assertValidation;
        }
      }
    }

    /**
     * add returns false for an operator already seen, so an operator instance reachable twice
     * fails.
     */
    private void checkAllOperatorUnique(XOperator operator) {
      assertValidation = allXOperator.add(operator);
      assert assertValidation;
    }

    /**
     * Recomputes the operator's declared and external variable sets and requires them to equal the
     * stored ones and to be disjoint from each other. Every external variable must also already be
     * declared somewhere in the walk. Children are visited first, so an external passes only if a
     * subtree already visited declared it.
     */
    private void checkDefinedAndExternalVariables(XOperator operator)
        throws XQueryException {

      // The stored Set objects are read straight from the fields before calculateVariables runs,
      // and are compared with what the getters return afterwards.
      Set allDeclaredVars = operator.allDeclaredVariables;
      Set allExternalVars = operator.allExternalVariables;

      operator.calculateVariables();

      if (!allDeclaredVars.equals(operator.getAllDeclaredVariables())) {
        assertValidation = false;
        assert assertValidation;
      }

      if (!allExternalVars.equals(operator.getAllExternalVariables())) {
        assertValidation = false;
        assert assertValidation;
      }

      if (!SetUtility.intersectIsEmpty(allDeclaredVars,
          allExternalVars)) {
        assertValidation = false;
        assert assertValidation;
      }

      // Example: an XSelect reading "x" passes only if some operator visited before it, such as a
      // source below it, added "x" to allDeclaredVariables.
      if (!allDeclaredVariables.containsAll(operator.getAllExternalVariables())) {
        assertValidation = false;
        assert assertValidation;
      }

      // In normalized and final stages an XReturn must not receive its own target variable from
      // outside. An XSort key variable that comes from outside must be declared with quantifier
      // code 2 or 3.
      if (isNormalized || isFinal) {
        if (operator instanceof XReturn) {
          assertValidation =
              !operator.getAllExternalVariables().contains(
                  ((XReturn) operator).getTargetVariable());
          assert assertValidation;

        } else if (operator instanceof XSort) {
          Iterator iterator =
              ((XSort) operator).getExpressionVariables().iterator();
          while (iterator.hasNext()) {
            String variableName = (String) iterator.next();
            if (operator.getAllExternalVariables().contains(variableName)) {
              XQType xqTypeLessSpecific =
                  AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root,
                      variableName);
              int q = xqTypeLessSpecific.quantifier();
              assertValidation =
                  q == 3 || q == 2;
              assert assertValidation;
            }
          }
        }
      }

      // Puts the original sets back, so the operator holds the same Set instances after the check
      // as before it.
      operator.allDeclaredVariables = allDeclaredVars;
      operator.allExternalVariables = allExternalVars;
    }

    /**
     * The stored variable set of an operator's expression must be exactly the set of names the
     * expression references. An operator without an expression must store an empty set.
     */
    private void checkExpressionVariables(
        Expression expression,
        Set expressionVariables)
        throws XQueryException {

      if (expression == null && !expressionVariables.isEmpty()) {
        assertValidation = false;
        assert assertValidation;
      }

      // Compared as sets, so a stored set holding one extra or one missing name fails.
      if (expression != null &&
          !ExprGetAllVariableNames.getVariableNames(expression).equals(
              expressionVariables)) {
        assertValidation = false;
        assert assertValidation;
      }
    }

    /**
     * Checks the variable references in an expression, including that external ones belong to the
     * given static context.
     */
    private void checkExpression(Expression expression,
        StaticContext staticContext) throws XQueryException {
      if (expression != null) {
        ExpressionValidationVisitor expressionValidationVisitor =
            new ExpressionValidationVisitor();

        assertValidation =
          expressionValidationVisitor.isValid(expression, staticContext);
        assert assertValidation;
      }
    }

    /**
     * Same check without a static context, so external declarations are not traced back to a
     * prolog.
     */
    private void checkExpression(Expression expression) throws XQueryException {

      if (expression != null) {
        ExpressionValidationVisitor expressionValidationVisitor =
          new ExpressionValidationVisitor();

        assertValidation =
          expressionValidationVisitor.isValid(expression);
        assert assertValidation;
      }
    }

    /**
     * Acts only on the first operator visited. In normalized and final stages the root must be
     * XReturn or XSource. In other stages it must not be one of the binding, join, select or sort
     * operators listed. The root may reference no external variables.
     */
    private void checkRoot(XOperator operator) throws XQueryException {
      if (isRoot && assertValidation) {

        if (isNormalized || isFinal) {
          assertValidation = (operator instanceof XReturn) ||
              (operator instanceof XSource);
          assert assertValidation;
        } else {
          assertValidation = !((operator instanceof XLet) ||
              (operator instanceof XDJoin) ||
              (operator instanceof XJoin) ||
              (operator instanceof XOuterJoin) ||
              (operator instanceof XRename) ||
              (operator instanceof XUngroup) ||
              (operator instanceof XSelect) ||
              (operator instanceof XSort));
          assert assertValidation;
        }

        // Cleared even when the kind check failed, so later operators are never treated as the
        // root.
        isRoot = false;

        if (!operator.getAllExternalVariables().isEmpty()) {
          assertValidation = false;
          assert assertValidation;
        }

        // For a SQL-update algebra, an XReturn root must have an empty or none target type.
        if (isSqlUpdate) {
          if (assertValidation) {
            if (operator instanceof XReturn) {
              XQType xqType = ((XReturn) operator).getXQTypeTargetVariable();

              assertValidation = xqType.isEmpty() || xqType.isNone();
              assert assertValidation;
            }
          }
        }

        root = operator;
      }
    }

    /**
     * Acts only in the final stage. An XRename with a positional variable is exempt from the
     * XUngroup rule.
     */
    private void checkXReturnChild(XOperator xoperator) {

      if (assertValidation) {
        if (isFinal) {
          // an untyped XLet or XRename over an XUngroup is not allowed here
          if (xoperator.getOperatorKind() == XOperator.XLET) {
            XLet xlet = (XLet) xoperator;
            if (!xlet.hasTypeDeclaration()) {
              if (xlet.getChild().getOperatorKind() == XOperator.XUNGROUP) {
                assertValidation = false;
                assert assertValidation;
              }
            }
          } else if (xoperator.getOperatorKind() == XOperator.XRENAME) {
            XRename xrename = (XRename) xoperator;
            if (!xrename.hasTypeDeclaration() && !xrename.hasPositionalVariable()) {
              if (xrename.getChild().getOperatorKind() == XOperator.XUNGROUP) {
                assertValidation = false;
                assert assertValidation;
              }
            }
          }
        }
      }
    }

    /**
     * XLet children share the allowed-kind list with XRename and have no extra rule.
     */
    private void checkXLetChild(XOperator xoperator) {
      checkXLetXRenameChild(xoperator);
    }

    /**
     * On top of the shared kind list, a rename that is not a quantifier child must have quantifier
     * code 1, 2 or 3 in normalized and final stages. In the normalized stage a positional rename
     * must read directly from XUngroup or XSource.
     */
    private void checkXRenameChild(XOperator xoperator, boolean isChildOfXQualify,
        boolean hasPositionalVariable) {
      checkXLetXRenameChild(xoperator);

      if (assertValidation) {

        if (isNormalized || isFinal) {
          if (!isChildOfXQualify) {
            int q = xoperator.getQuantifier();
            assertValidation = (q == 2 ||
                q == 3 ||
                q == 1);
            assert assertValidation;
          }
        }

        if (isNormalized) {
          if (hasPositionalVariable) {
            assertValidation = (xoperator instanceof XUngroup) ||
                (xoperator instanceof XSource);
            assert assertValidation;
          }
        }
      }
    }

    /**
     * Joins, XLet, XRename, XSelect, XSort, XDeclare and XWindow are not in the list, so none of
     * them may feed an XLet or XRename directly.
     */
    private void checkXLetXRenameChild(XOperator xoperator) {
      if (assertValidation) {
        assertValidation = xoperator != null;
        assert assertValidation;

        assertValidation =
            ((xoperator instanceof XEvaluate) ||
                (xoperator instanceof XFunction) ||
                (xoperator instanceof XIf) ||
                (xoperator instanceof XTag) ||
                (xoperator instanceof XSequence) ||
                (xoperator instanceof XReturn) ||
                (xoperator instanceof XUngroup) ||
                (xoperator instanceof XSource) ||
                (xoperator instanceof XEvery) ||
                (xoperator instanceof XSome) ||
                (xoperator instanceof XProject) ||
                (xoperator instanceof XUpdate) ||
                (xoperator instanceof XTransform));

        if (!assertValidation) {
          assert assertValidation;
        }
      }
    }

    /**
     * Outside the normalized stage, the allowed kinds are the XLet list plus XSelect. The
     * normalized stage narrows them to XReturn alone; the final stage uses the wider list.
     */
    private void checkXSequenceXIfChild(XOperator xoperator)
        throws XQueryException {

      if (assertValidation) {
        if (!isNormalized) {
          assertValidation =
              ((xoperator instanceof XEvaluate) ||
              (xoperator instanceof XFunction) ||
              (xoperator instanceof XIf) ||
              (xoperator instanceof XTag) ||
              (xoperator instanceof XSequence) ||
              (xoperator instanceof XReturn) ||
              (xoperator instanceof XUngroup) ||
              (xoperator instanceof XSource) ||
              (xoperator instanceof XEvery) ||
              (xoperator instanceof XSome) ||
              (xoperator instanceof XSelect) ||
              (xoperator instanceof XProject) ||
              (xoperator instanceof XUpdate) ||
              (xoperator instanceof XTransform));
        } else {
          assertValidation = (xoperator instanceof XReturn);
        }

        if (!assertValidation) {
          assert assertValidation;
        }
      }
    }

    /**
     * Both children must exist, differ from each other and from the operator, and be of a kind
     * allowed as join input.
     */
    private void checkXBinaryChildren(XBinaryOperator xoperator)
        throws XQueryException {

      assertValidation = xoperator.getLeftChild() != null;
      assert assertValidation;

      assertValidation = xoperator.getRightChild() != null;
      assert assertValidation;

      assertValidation = xoperator.getLeftChild() != xoperator.getRightChild();
      assert assertValidation;

      assertValidation = xoperator.getLeftChild() != xoperator;
      assert assertValidation;

      assertValidation = xoperator.getRightChild() != xoperator;
      assert assertValidation;

      // The kind checks run only if the identity checks passed, so a null child never reaches
      // instanceof tests meant for real operators.
      if (assertValidation) {
        checkXBinaryChild(xoperator.getLeftChild());
        checkXBinaryChild(xoperator.getRightChild());
      }
    }

    /**
     * Pairwise identity check over all children. For three children the inner loop makes nine
     * comparisons, and the three where i equals j always pass.
     */
    private void checkXMultiAryChildren(XMultiAryOperator xoperator)
        throws XQueryException {
      int size = xoperator.size();

      for (int i = 0; i < size; i++) {
        assertValidation = xoperator.getChild(i) != null;
        assert assertValidation;

        assertValidation = xoperator.getChild(i) != xoperator;
        assert assertValidation;

        for (int j = 0; j < size; j++) {
          assertValidation = i == j || xoperator.getChild(i) != xoperator.getChild(j);
          assert assertValidation;
        }
      }
    }

    /**
     * Both branches must exist, differ from each other and not be the XIf itself. Kinds are
     * checked separately by checkXSequenceXIfChild.
     */
    private void checkXIfChildren(XIf xoperator)
        throws XQueryException {

      assertValidation = xoperator.getThenChild() != null;
      assert assertValidation;

      assertValidation = xoperator.getElseChild() != null;
      assert assertValidation;

      assertValidation = xoperator.getThenChild() != xoperator.getElseChild();
      assert assertValidation;

      assertValidation = xoperator.getThenChild() != xoperator;
      assert assertValidation;

      assertValidation = xoperator.getElseChild() != xoperator;
      assert assertValidation;
    }

    /**
     * Allowed join inputs are XDeclare, XDJoin, XJoin, XOuterJoin, XLet, XProject, XRename,
     * XSource, XSelect, XSort and XWindow. The assert message names the rejected operator.
     */
    private void checkXBinaryChild(XOperator xoperator) throws XQueryException {

      if (assertValidation) {
        assertValidation =
            ((xoperator instanceof XDeclare) ||
                (xoperator instanceof XDJoin) ||
                (xoperator instanceof XJoin) ||
                (xoperator instanceof XOuterJoin) ||
                (xoperator instanceof XLet) ||
                (xoperator instanceof XProject) ||
                (xoperator instanceof XRename) ||
                (xoperator instanceof XSource) ||
                (xoperator instanceof XSelect) ||
                (xoperator instanceof XSort) ||
                (xoperator instanceof XWindow));

        if (!assertValidation) {
          assert assertValidation : "Invalid operator " + xoperator.toString();
        }
      }
    }

    /**
     * Each pass-through declaration recorded on the algebra must be registered in the context's
     * pass-through map. When the recorded set is empty the counter must be zero too. A null set
     * skips both checks.
     */
    private void checkPassThrough() {
      if (algebra.getAllPassThrough() != null) {
        Set allPassThrough = algebra.getAllPassThrough();
        Iterator iterator = allPassThrough.iterator();
        while (iterator.hasNext()) {
          FunctionDecl functionDecl = (FunctionDecl) iterator.next();
          assertValidation =
              ((PrepareContextImpl) algebraPrepareContext).
              getAllPassThroughFunctionDecl().
              containsKey(functionDecl);
          assert assertValidation;
        }

        int nrOfPassThrough = algebra.getNrOfPassThrough();
        if (allPassThrough.isEmpty()) {
          assertValidation = nrOfPassThrough == 0;
          assert assertValidation;
        }
      }
    }

    /**
     * A pass-through XFunction must carry the exact PassThroughInfo object registered for the
     * first declaration of its call. It must not share its name with an algebra, and its parameter
     * map may name only parameters of that declaration.
     */
    private void checkPassThrough(XFunction xoperator) throws XQueryException {

      if (assertValidation) {
        assertValidation = xoperator.getPassThroughInfo() != null;
        assert assertValidation;

        FunctionCall functionCall = (FunctionCall) xoperator.getExpression();
        FunctionDecl[] functionDeclarations = functionCall.getFunctionDeclarations();
        // Only the first declaration is inspected; the call is expected to resolve to it.
        FunctionDecl functionDecl = functionDeclarations[0];

        assertValidation = functionDecl.isPassThrough();
        assert assertValidation;

        assertValidation =
            ((PrepareContextImpl) algebraPrepareContext).getAllPassThroughFunctionDecl() != null;
        assert assertValidation;

        assertValidation =
            ((PrepareContextImpl) algebraPrepareContext).getAllPassThroughFunctionDecl().containsKey(functionDecl);
        assert assertValidation;

        // Compared by identity, so an equal but separately built PassThroughInfo fails.
        assertValidation =
            (xoperator.getPassThroughInfo() ==
            ((PrepareContextImpl) algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl));
        assert assertValidation;

        String functionName = xoperator.getName();

        // A pass-through function must not also have an algebra compiled under its name.
        assertValidation =
            algebraPrepareContext.getAlgebra(functionName) == null;
        assert assertValidation;

        PassThroughInfo passThroughInfo = xoperator.getPassThroughInfo();
        if (!passThroughInfo.getAllParam().isEmpty()) {
          Map allParam = passThroughInfo.getAllParam();
          // Example: a declaration with two parameters allows a parameter map of at most two
          // entries, each keyed by one of those parameters.
          assertValidation = allParam.size() <= functionDecl.nrOfParameters();
          assert assertValidation;

          Iterator iterator = allParam.keySet().iterator();
          while (iterator.hasNext()) {
            Param param = (Param) iterator.next();
            assertValidation = functionDecl.getParameters().contains(param);
            assert assertValidation;
          }
        }
      }
    }

    /**
     * Every child of a quantifier must be an XRename that carries the isChildOfXQuantify flag.
     */
    private void checkXQuantifyChild(XOperator xoperator) throws XQueryException {
      if (assertValidation) {
        assertValidation = xoperator instanceof XRename;
        if (!assertValidation) {
          assert assertValidation;
        }

        if (!((XRename) xoperator).isChildOfXQuantify()) {
          assertValidation = false;
          assert assertValidation;
        }
      }
    }

    /**
     * A quantifier needs at least one child, and its satisfies expression must be a plain VarName.
     */
    private void checkXQuantifySatisfy(XQuantify xoperator) throws XQueryException {
      if (assertValidation && xoperator.size() == 0) {
        assertValidation = false;
        assert assertValidation;
      }

      if (assertValidation) {
        Expression expression = xoperator.getExpression();

        assertValidation = expression instanceof VarName;
        assert assertValidation;
      }
    }

    /**
     * The isChildOfXQuantify flag on an XRename must be true exactly when the parent being visited
     * is an XQuantify, as XEvery and XSome are.
     */
    private void checkIsChildOfXQuantify(XRename xoperator, XOperator parent) {
      if (assertValidation) {
        if (parent instanceof XQuantify) {
          if (!xoperator.isChildOfXQuantify()) {
            assertValidation = false;
            assert assertValidation;
          }
        } else {
          if (xoperator.isChildOfXQuantify()) {
            assertValidation = false;
            assert assertValidation;
          }
        }
      }
    }

    /**
     * In default and initial stages the root's setting applies to the whole tree: if the root has
     * quantifiers, every other operator must have them too, and if not, none may.
     */
    private void checkQuantifierIsSet(XOperator operator) {
      if (assertValidation) {
        if (isNormalized || isFinal) {
          quantifierIsSet = operator.quantifierIsSet();
          assertValidation = quantifierIsSet;
          assert assertValidation;
        } else {
          if (isRoot) {
            quantifierIsSet = operator.quantifierIsSet();
          } else {
            assertValidation = quantifierIsSet == operator.quantifierIsSet();
            assert assertValidation;
          }
        }
      }
    }

    /**
     * Snapshots the operator's quantifier, void flag and target-variable quantifier, recomputes
     * them with calculateQuantifiers, and requires the same values. A rewrite that changes
     * cardinality must also refresh these stored fields.
     */
    private void checkQuantifiers(XOperator operator)
        throws XQueryException {

      if (assertValidation) {
        assert operator.quantifierIsSet();

        int savedQuantifier = operator.getQuantifier();
        // -1 marks kinds that have no target-variable quantifier. For them only the quantifier and
        // void flag are compared.
        int savedQuantifierTargetVariable = -1;
        boolean savedIsVoid = operator.isVoid();
        ArrayList savedQuantifierTargetVariableList = new ArrayList();

        switch (operator.getOperatorKind()) {

            case XOperator.XEVALUATE: {
                XEvaluate xoperator = (XEvaluate) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XEVERY: {
                XEvery xoperator = (XEvery) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XIF: {
                XIf xoperator = (XIf) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XLET: {
                XLet xoperator = (XLet) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XRENAME: {
                XRename xoperator = (XRename) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XRETURN: {
                XReturn xoperator = (XReturn) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XSEQUENCE: {
                XSequence xoperator = (XSequence) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XSOME: {
                XSome xoperator = (XSome) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XSOURCE: {
                XSource xoperator = (XSource) operator;

                // A FLWOR source keeps one quantifier per bound variable, saved in the set's
                // iteration order.
                if (xoperator.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
                    Set allDeclaredVariables = xoperator.getAllDeclaredVariables();
                    Iterator iterator = allDeclaredVariables.iterator();
                    while (iterator.hasNext()) {
                        String variableName = (String) iterator.next();
                        int q = xoperator.getQuantifierVariable(variableName);
                        savedQuantifierTargetVariableList.add(new Integer(q));
                    }
                } else {
                    XSource xoperatorSource = (XSource) operator;
                    savedQuantifierTargetVariable =
                        xoperatorSource.getQuantifierTargetVariable();
                }
                break;
            }

            case XOperator.XTAG: {
                XTag xoperator = (XTag) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XUNGROUP: {
                XUngroup xoperator = (XUngroup) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            case XOperator.XFUNCTION: {
                XFunction xoperator = (XFunction) operator;
                savedQuantifierTargetVariable =
                    xoperator.getQuantifierTargetVariable();
                break;
            }

            default:
                break;
        }

        // The stored quantifier must pass Quantifier.debugCheck before it is compared with the
        // recomputed one.
        assertValidation = Quantifier.debugCheck(savedQuantifier);
        if (!assertValidation) {
            assert assertValidation;
        }

        // Recomputation may use whole-algebra information, so the algebra is passed in.
        operator.calculateQuantifiers(algebra);

        assertValidation = savedIsVoid == operator.isVoid();
        if (!assertValidation) {
            assert assertValidation;
        }

        assertValidation = savedQuantifier == operator.getQuantifier();
        if (!assertValidation) {
            assert assertValidation;
        }

        switch (operator.getOperatorKind()) {
            case XOperator.XEVALUATE: {
                XEvaluate xoperator = (XEvaluate) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XEVERY: {
                XEvery xoperator = (XEvery) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XIF: {
                XIf xoperator = (XIf) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XLET: {
                XLet xoperator = (XLet) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XRENAME: {
                XRename xoperator = (XRename) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XRETURN: {
                XReturn xoperator = (XReturn) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XSEQUENCE: {
                XSequence xoperator = (XSequence) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XSOME: {
                XSome xoperator = (XSome) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XSOURCE: {
                XSource xoperator = (XSource) operator;

                // Values are matched by position, so the comparison relies on the
                // declared-variable set iterating in the same order as when the list was filled.
                if (xoperator.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
                    Set allDeclaredVariables = xoperator.getAllDeclaredVariables();
                    Iterator iterator = allDeclaredVariables.iterator();
                    int i = 0;
                    while (iterator.hasNext() && assertValidation) {
                        String variableName = (String) iterator.next();
                        int q = xoperator.getQuantifierVariable(variableName);
                        assertValidation =
                            q == ((Integer) savedQuantifierTargetVariableList.get(i)).intValue();
                        assert assertValidation;
                        i++;
                    }
                } else {
                    XSource xoperatorSource = (XSource) operator;
                    assertValidation =
                        savedQuantifierTargetVariable == xoperatorSource.getQuantifierTargetVariable();

                }
                break;
            }
            case XOperator.XTAG: {
                XTag xoperator = (XTag) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XUNGROUP: {
                XUngroup xoperator = (XUngroup) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            case XOperator.XFUNCTION: {
                XFunction xoperator = (XFunction) operator;
                assertValidation =
                    savedQuantifierTargetVariable == xoperator.getQuantifierTargetVariable();
            } break;
            default:
                break;
        }

        if (!assertValidation) {
            assert assertValidation;
        }
    }
}

/**
 * An XDeclare is valid only under a fixed shape. For views the root XProject's child, and
 * otherwise the root XReturn's child, must be an XDJoin or XJoin whose left child is an XDeclare.
 * It inspects the tree from the root, not the XDeclare passed in.
 */
private void checkXDeclare(XDeclare xoperatorDeclare) {
    if (assertValidation) {

        if (algebra.getType() != Algebra.TYPE_VIEW &&
            root.getOperatorKind() != XOperator.XRETURN) {
            assertValidation = false;
            assert assertValidation;
        } else if (algebra.getType() == Algebra.TYPE_VIEW &&
            root.getOperatorKind() != XOperator.XPROJECT) {
            assertValidation = false;
            assert assertValidation;
        } else {

            // The view and non-view cases differ only in the root kind; the join below it is
            // reached the same way.
            XOperator xoperatorChild =
                algebra.getType() != Algebra.TYPE_VIEW ?
                ((XReturn) root).getChild() :
                ((XProject) root).getChild();

            if (xoperatorChild.getOperatorKind() == XOperator.XDJOIN ||
                xoperatorChild.getOperatorKind() == XOperator.XJOIN) {

                XOperator xoperatorLeftChild;

                if (xoperatorChild.getOperatorKind() == XOperator.XDJOIN) {
                    XDJoin xdjoin = (XDJoin) xoperatorChild;
                    xoperatorLeftChild = xdjoin.getLeftChild();
                } else {
                    XJoin xjoin = (XJoin) xoperatorChild;
                    xoperatorLeftChild = xjoin.getLeftChild();
                }

                if (xoperatorLeftChild.getOperatorKind() != XOperator.XDECLARE) {
                    assertValidation = false;
                    assert assertValidation;
                }
            } else {
                assertValidation = false;
                assert assertValidation;
            }
        }
    }
    if (!assertValidation) {
        assert assertValidation;
    }
}

/**
 * In normalized and final stages every XLet target must be read by some operator or consumed by a
 * parent.
 */
private void checkAllXLetTargetVariablesUsed() {
    if (assertValidation) {
        if (isNormalized || isFinal) {
            if (!allXLetTargetVariables.isEmpty()) {
                assertValidation = allUsedVariables.containsAll(allXLetTargetVariables);
            }
        }
    }
    if (!assertValidation) {
        assert assertValidation;
    }
}

/**
 * In the final stage at least one variable must be declared. Unless the root is an XSource, every
 * declared variable must also be used, except variables from an XDeclare when one exists.
 */
private void checkAllDeclaredVariablesUsed(XOperator operator) {
    if (assertValidation && isFinal) {
        assertValidation = !allDeclaredVariables.isEmpty();
        assert assertValidation;

        if (operator.getOperatorKind() != XOperator.XSOURCE) {

            if (allGlobalVariables.isEmpty()) {
                assertValidation = allUsedVariables.containsAll(allDeclaredVariables);
                if (!assertValidation) {
                    assert assertValidation;
                }
            } else {

                // Example: declared {g, x, y} with global {g} and used {x} fails on "y", while "g"
                // needs no use.
                Iterator iterator = allDeclaredVariables.iterator();
                while (iterator.hasNext()) {
                    String decalredVariable = (String) iterator.next();
                    if (!allGlobalVariables.contains(decalredVariable)) {
                        assertValidation = allUsedVariables.contains(decalredVariable);
                        assert assertValidation;
                    }
                }
            }
        }
    }
}

/**
 * Each pushed algebra that exists in the context must be supported by the source. Names without a
 * registered algebra are skipped, and the loop stops at the first failure.
 */
private void checkFunctionsSupportedBySource(XSource xoperatorSource)
        throws XQueryException {

    if (assertValidation) {
        Set pushedAlgebras = xoperatorSource.collectPushedAlgebras();
        Iterator iterator = pushedAlgebras.iterator();
        while (assertValidation && iterator.hasNext()) {
            String name = (String) iterator.next();
            Algebra pushedAlgebra = algebraPrepareContext.getAlgebra(name);

            if (pushedAlgebra != null) {
                if (!SourceId.supports(xoperatorSource.getSourceId(),
                                       pushedAlgebra)) {
                    assertValidation = false;
                    assert assertValidation;
                }
            }
        }
    }
}

/**
 * For a source with external variables, each one must be declared in the source's static context
 * with a type the source supports. The final and default stages allow exemptions: SQL-update
 * variables, and at the default stage also variables whose inlining is allowed. Without a type
 * visitor, only the quantifier requirement is checked.
 */
private void checkXQTypeExternalVariables(XSource xoperatorSource)
        throws XQueryException {

    if (assertValidation && !xoperatorSource.getAllExternalVariables().isEmpty()) {

        assertValidation = quantifierIsSet;
        assert assertValidation;

        if (assertValidation && algebraPrepareContext.getTypeVisitor() != null) {

            Iterator iterator = xoperatorSource.getAllExternalVariables().iterator();
            while (assertValidation && iterator.hasNext()) {

                String externalVariable = (String) iterator.next();

                QName externalVariableQName = new QName(externalVariable);
                VarDecl extVarDecl = xoperatorSource.getStaticContext().getVariable(
                        externalVariableQName);

                assertValidation = extVarDecl != null;
                assert assertValidation;

                SequenceType extVarDeclTypeDeclaration =
                        extVarDecl.getTypeDeclaration();
                // The declared type is cloned before typing, so the variable declaration itself is
                // not altered.
                SequenceType sequenceType = (SequenceType) extVarDeclTypeDeclaration.cloneExpression();
                algebraPrepareContext.getTypeVisitor().typeExpression(sequenceType);

                XQType extVariableXQType = sequenceType.getXQType();

                // In the initial stage no exemption applies: the source must support the type
                // outright.
                if (isInitial) {
                    if (!SourceId.supports(
                            xoperatorSource.getSourceId(),
                            extVariableXQType,
                            algebraPrepareContext)) {

                        assertValidation = false;
                        assert assertValidation;
                    }

                } else if (isFinal) {
                    if (!SourceId.supports(
                            xoperatorSource.getSourceId(),
                            extVariableXQType,
                            algebraPrepareContext) &&
                            !xoperatorSource.getAllExternalVariablesSqlUpdate().contains(
                                    externalVariable)) {

                        assertValidation = false;
                        assert assertValidation;
                    }

                } else {

                    // In the default and normalized stages a variable also passes when inlining it
                    // into this source is allowed, computed without caching so the answer reflects
                    // the current tree.
                    if (!SourceId.supports(
                            xoperatorSource.getSourceId(),
                            extVariableXQType, algebraPrepareContext) &&
                            !AlgebraIsInliningAllowed.isInliningAllowedNoCache(
                                    externalVariable,
                                    xoperatorSource.getSourceId(),
                                    algebra,
                                    algebraPrepareContext) &&
                            !xoperatorSource.getAllExternalVariablesSqlUpdate().contains(
                                    externalVariable)) {

                        assertValidation = false;
                        assert assertValidation;
                    }
                }
            }
        }
    }
}

/**
 * Retypes one copy of the expression and requires it to equal an untouched copy. Every type
 * annotation stored on the source expression must therefore be what typing produces now.
 */
private void checkXQTypesExpression(Expression expression) throws XQueryException {
    if (assertValidation && algebraPrepareContext.getTypeVisitor() != null) {
        TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();

        // Two clones keep the stored expression unchanged whatever typing does to its copy.
        Expression savedExpression = expression.cloneExpression();
        Expression checkExpression = expression.cloneExpression();
        typeVisitor.typeExpression(checkExpression);
        typeVisitor.setNoRetypeFlag(false);

        // The recursion flag computed before the walk is passed as the last argument of the
        // comparison.
        boolean equalExpression = savedExpression.equalsExpression(checkExpression,
                                                                   false,
                                                                   true,
                                                                   hasRecursiveAlgebra);
        assertValidation = equalExpression;
        if (!assertValidation) {
            assert assertValidation;
        }
    }
}

/**
 * Skipped without quantifiers. Otherwise the type at the source variable's declaring operator must
 * match the type the XUngroup stores for it.
 */
private void checkXQTypeSourceVariable(XUngroup xoperatorUngroup) throws XQueryException {
    if (quantifierIsSet) {
        String sourceVariable = xoperatorUngroup.getSourceVariable();
        XOperator xoperatorDecl =
                AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root,
                sourceVariable);
        XQType xqTypeSourceVariable =
                AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(xoperatorDecl,
                sourceVariable);
        boolean isEqual = compareXQTypes(
                xqTypeSourceVariable, xoperatorUngroup.getXQTypeSourceVariable());
        if (!isEqual) {
            assertValidation = false;
            assert assertValidation;
        }
    }
}

/**
 * Runs only when the expression exists and quantifiers are set. Each variable reference's type is
 * compared with its declaration's type, searched from the root.
 */
private void checkXQTypeVarNames(Expression expression) throws XQueryException {

    if (expression != null && quantifierIsSet) {

        ExpressionCheckXQTypeVarNameVisitor expressionCheckXQTypeVarNameVisitor =
                new ExpressionCheckXQTypeVarNameVisitor();

        assertValidation = expressionCheckXQTypeVarNameVisitor.isValid(expression, root);
    }
}

/**
 * The source id must be set and not SOURCEID_NONE, and no function call in the expression may be
 * banned for that kind of source.
 */
private void checkSourceId(XSource xoperatorSource) throws XQueryException {

    assertValidation = xoperatorSource.getSourceId() != null;
    assert assertValidation;

    assertValidation = xoperatorSource.getSourceId() != SourceId.SOURCEID_NONE;
    assert assertValidation;

    ExpressionCheckSourceIdVisitor expressionCheckSourceIdVisitor =
            new ExpressionCheckSourceIdVisitor();

    assertValidation = expressionCheckSourceIdVisitor.isValid(
            xoperatorSource.getExpression(), xoperatorSource.getSourceId());
}

/**
 * Recomputes whether the source performs SQL updates and requires this to match its flag.
 * SQL-update sources must be SQL; SQL-update external variables require an update and a SQL
 * source, must be among the externals, and must not be declared locally. In the final stage an
 * updating expression must have an empty type.
 */
private void checkSqlUpdateSettings(XSource xoperatorSource) throws XQueryException {
    boolean xoperatorSourceIsSqlUpdate = isSqlUpdate(xoperatorSource);

    if (assertValidation) {
        assertValidation = xoperatorSourceIsSqlUpdate == xoperatorSource.isSqlUpdate();
        assert assertValidation;
    }

    if (xoperatorSourceIsSqlUpdate && assertValidation) {
        assertValidation = xoperatorSource.getSourceId().isSql();
        assert assertValidation;
    }

    if (!xoperatorSourceIsSqlUpdate && assertValidation) {
        assertValidation = xoperatorSource.getAllExternalVariablesSqlUpdate().isEmpty();
        assert assertValidation;
    }
    // Example: SQL-update externals {p} with externals {p, q} and declared {r} pass; declaring "p"
    // locally fails.
    if (!xoperatorSource.getAllExternalVariablesSqlUpdate().isEmpty() && assertValidation) {

        assertValidation = xoperatorSource.getSourceId().isSql();
        assert assertValidation;

        assertValidation = xoperatorSourceIsSqlUpdate;
        assert assertValidation;

        assertValidation = xoperatorSource.getAllExternalVariables().containsAll(
                xoperatorSource.getAllExternalVariablesSqlUpdate());
        assert assertValidation;

        // sqlupdate vars cannot be local variables
        assertValidation = SetUtility.intersectIsEmpty(
                xoperatorSource.getAllExternalVariablesSqlUpdate(),
                xoperatorSource.getAllDeclaredVariables());
        assert assertValidation;
    }

    if (assertValidation && xoperatorSourceIsSqlUpdate && isFinal) {
        Expression expression = xoperatorSource.getExpression();

        assertValidation = expression.getXQType().isEmpty();
        if (!assertValidation) {
            assert assertValidation;
        }
    }
}

/**
 * Recomputes whether the call performs a SQL update and requires it to match the XFunction's
 * stored flag.
 */
private void checkSqlUpdateSettings(XFunction xoperatorFunction) throws XQueryException {
    ExpressionIsSqlUpdateVisitor expressionIsSqlUpdateVisitor =
            new ExpressionIsSqlUpdateVisitor();

    boolean xoperatorFunctionIsSqlUpdate =
            expressionIsSqlUpdateVisitor.isSqlUpdate(xoperatorFunction.getExpression());

    if (assertValidation) {
        assertValidation = xoperatorFunctionIsSqlUpdate == xoperatorFunction.isSqlUpdate();
        assert assertValidation;
    }
}

/**
 * Walks the subtree of the XProject and requires every operator in it to share this project's
 * SourceInfo object.
 */
private void checkSourceInfo(XProject xoperatorProject)
        throws XQueryException {
    SourceInfo sourceInfo = xoperatorProject.getSourceInfo();

    AlgebraCheckSourceInfoVisitor algebraSourceInfo =
            new AlgebraCheckSourceInfoVisitor();

    assertValidation = algebraSourceInfo.isValid(xoperatorProject,
            sourceInfo);
    assert assertValidation;
}

/**
 * Runs only for an XProject without source info. One without external variables must be the root
 * of some view. One with externals must be the right child of the XDJoin or XJoin directly under a
 * view root. The search stops at the first match.
 */
private void checkView(XProject xoperatorProject) throws XQueryException {
    assert xoperatorProject != null;
    assert xoperatorProject.getSourceInfo() == null;

    boolean found = false;

    ArrayList allAlgebraViews = algebra.getAllAlgebraViews();
    Iterator iterator = allAlgebraViews.iterator();

    while (iterator.hasNext() && !found) {
        Algebra viewAlgebra = (Algebra) iterator.next();
        XProject xprojectView = (XProject) viewAlgebra.getRoot();

        // Matching is by identity, so a structurally equal copy of a view root is not found.
        if (xoperatorProject.getAllExternalVariables().isEmpty()) {

            found = xprojectView == xoperatorProject;

        } else {
            XOperator child = xprojectView.getChild();
            if (child.getOperatorKind() == XOperator.XDJOIN ||
                child.getOperatorKind() == XOperator.XJOIN) {

                XJoinOperator xjoinOperator = (XJoinOperator) xprojectView.getChild();
                found = xjoinOperator.getRightChild() == xoperatorProject;
            }
        }
    }

    assertValidation = found;
    assert assertValidation;
}

/**
 * Every view attached to the algebra must be of TYPE_VIEW and have an XProject root.
 */
private void checkAllAlgebraViews() {
    ArrayList allAlgebraViews = algebra.getAllAlgebraViews();
    if (allAlgebraViews != null) {
        Iterator iterator = allAlgebraViews.iterator();
        while (iterator.hasNext()) {
            Algebra view = (Algebra) iterator.next();

            assertValidation = view.getType() == Algebra.TYPE_VIEW;
            assert assertValidation;

            XOperator xoperatorView = view.getRoot();
            assertValidation = xoperatorView.getOperatorKind() == XOperator.XPROJECT;
            assert assertValidation;
        }
    }
}

/**
 * In normalized and final stages a copying XLet must be untyped and read from an XUngroup.
 */
private void checkXLetCopyFlag(XLet xoperatorLet) throws XQueryException {
    if (isNormalized || isFinal) {
        if (xoperatorLet.isCopy()) {
            assertValidation = !xoperatorLet.hasTypeDeclaration();
            assert assertValidation;

            assertValidation =
                    xoperatorLet.getChild().getOperatorKind() == XOperator.XUNGROUP;
            assert assertValidation;
        }
    }
}

/**
 * Checks the links of one stream info. An intermediate stream must have a previous stream that
 * lists it among its next ones. A non-intermediate stream has no previous, and each next stream
 * points back to it. An external-variable stream must name one of the operator's external
 * variables.
 */
private void checkStreamInfo(StreamInfo streamInfo,
        Set allExternalVariables) {
    if (streamInfo.isIntermediate()) {
        StreamInfo prevStreamInfo = streamInfo.getPrevious();
        assertValidation = prevStreamInfo != null;
        assert assertValidation;

        List allNext = prevStreamInfo.getAllNext();
        assertValidation = allNext.contains(streamInfo);
        assert assertValidation;
    }

    if (!streamInfo.isIntermediate()) {
        assertValidation = streamInfo.getPrevious() == null;
        assert assertValidation;

        List allNext = streamInfo.getAllNext();
        Iterator iterator = allNext.iterator();
        while (iterator.hasNext()) {
            StreamInfo si = (StreamInfo) iterator.next();
            assertValidation = si.getPrevious() == streamInfo;
            assert assertValidation;
        }
    }

    if (streamInfo.isExtVar()) {
        String externalVariable = streamInfo.getName();

        assertValidation = allExternalVariables.contains(externalVariable);
        assert assertValidation;
    }
}

/**
 * Closure check after the walk: every next and previous link of each recorded stream info must
 * lead to a stream info that was recorded too.
 */
private void checkAllStreamInfo() {

    if (!allStreamInfo.isEmpty()) {
        Iterator iterator = allStreamInfo.iterator();
        while (iterator.hasNext()) {
            StreamInfo streamInfo = (StreamInfo) iterator.next();

            List allNext = streamInfo.getAllNext();
            Iterator iterator2 = allNext.iterator();
            while (iterator2.hasNext()) {
                StreamInfo next = (StreamInfo) iterator2.next();
                assertValidation = allStreamInfo.contains(next);
                assert assertValidation;
            }

            StreamInfo previous = streamInfo.getPrevious();
            if (previous != null) {
                assertValidation = allStreamInfo.contains(previous);
                assert assertValidation;
            }
        }
    }
}

/**
 * Example: variables {item, pos}, with "pos" recorded as positional, count one and pass; {a, b}
 * count two and fail. A single variable skips the count.
 */
private void checkXProject(XProject xoperatorProject) {
    assert xoperatorProject != null;
    assert xoperatorProject.getSourceInfo() != null;
    assert xoperatorProject.getSourceInfo().getSourceId().isStream();

    // exactly one non-positional variable
    if (xoperatorProject.getVariables().size() > 1) {

        int nrOfVariables = 0;

        Iterator iterator = xoperatorProject.getVariables().iterator();
        while (iterator.hasNext()) {
            String variableName = (String) iterator.next();
            if (!allPositionalVariables.contains(variableName)) {
                nrOfVariables++;
            }
        }

        assertValidation = nrOfVariables == 1;
        assert assertValidation;
    }
}

/**
 * Returns true in non-final stages. In the final stage it scans the argument variables and stops
 * at the first whose declared type is a union that, reduced on a clone, becomes xdt:anyAtomicType.
 * If no argument matches, or there are none, it returns false.
 */
private boolean isSqlUpdateAllowed(XFunction xoperatorFunction) throws XQueryException {

    assert xoperatorFunction != null;
    assert xoperatorFunction.isSqlUpdate();

    boolean result = false;

    // must be FinalForm
    if (isFinal) {
        Iterator iterator = xoperatorFunction.getArgumentVariables().iterator();

        while (iterator.hasNext() && !result) {
            String argumentVariable = (String) iterator.next();

            XQType xqTypeArgVariable =
                    AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root,
                            argumentVariable);

            // Reduced on a clone because the original is still needed for the union test.
            XQType clone = (XQType) xqTypeArgVariable.clone();
            clone = ExprUtil.reduce(clone);

            result = clone.isXdtAnyAtomicType() && xqTypeArgVariable.isUnion();
        }
    } else {
        result = true;
    }

    return result;
}

/**
 * True when the source expression itself, or the body of any user-defined function in its static
 * context that is neither external nor pass-through, contains a SQL delete, insert or update call.
 * Function bodies are searched only until the first hit.
 */
private boolean isSqlUpdate(XSource xoperatorSource) throws XQueryException {

    assert xoperatorSource != null;

    boolean result = false;

    ExpressionIsSqlUpdateVisitor expressionIsSqlUpdateVisitor =
            new ExpressionIsSqlUpdateVisitor();

    // One visitor instance is reused; its isSqlUpdate method resets the flag before each
    // expression.
    result = expressionIsSqlUpdateVisitor.isSqlUpdate(xoperatorSource.getExpression());

    // check functions
    if (!result && xoperatorSource.hasStaticContext()) {
        Iterator iterator = xoperatorSource.getStaticContext().getUserDefinedFunctions();
        while (iterator.hasNext() && !result) {
            FunctionDecl functionDeclaration = (FunctionDecl) iterator.next();
            if (!functionDeclaration.isExternal()) {
                if (!functionDeclaration.isPassThrough()) {
                    Expression expression = functionDeclaration.getBody();
                    result = expressionIsSqlUpdateVisitor.isSqlUpdate(expression);
                }
            }
        }
    }

    return result;
}
}

/**
 * True when any function call in the expression resolves to a declaration marked pass-through.
 */
private static boolean isPassThroughUdf(Expression expression) throws XQueryException {
    assert expression != null;

    ExpressionIsPassThroughUdfVisitor visitor = new ExpressionIsPassThroughUdfVisitor();
    return visitor.isPassThroughUdf(expression);
}

/**
 * Secondary visitor over one XProject's subtree. Each override first lets super.visit walk the
 * children, then compares the operator's SourceInfo with the expected one by identity. An XProject
 * passes only if it is the starting one, so a nested projection fails.
 */
private static class AlgebraCheckSourceInfoVisitor extends
        AlgebraPreOrderVisitor {

    private SourceInfo sourceInfo;

    private boolean assertValidation;

    private XProject xproject;

    private boolean isValid(XProject xproject, SourceInfo sourceInfo)
            throws XQueryException {

        this.sourceInfo = sourceInfo;
        this.xproject = xproject;
        // Starts false. The value returned is the result of the last check, made on the starting
        // XProject after its children.
        assertValidation = false;
        xproject.accept(this);

        return assertValidation;
    }

    public void visit(XDJoin xoperator) throws XQueryException {
        super.visit(xoperator);
        // Identity comparison: an equal but separate SourceInfo object fails.
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XEvaluate xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XEvery xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XFunction xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XIf xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XJoin xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XLet xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XProject xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xproject == xoperator;

        if (!assertValidation) {
            assert assertValidation;
        }
    }

    public void visit(XReturn xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XRename xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XSelect xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XSequence xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XSome xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XSort xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XSource xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XTag xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }

    public void visit(XUngroup xoperator) throws XQueryException {
        super.visit(xoperator);
        assertValidation = xoperator.getSourceInfo() == sourceInfo;
        assert assertValidation;
    }
}

/**
 * Walks an expression and checks each variable reference against its resolved declaration.
 */
private static class ExpressionValidationVisitor extends ExprAllVisitor {

    private boolean assertValidation = true;

    private StaticContext staticContext;

    private boolean isValid(Expression expression) throws XQueryException {
        assert expression != null;

        return isValid(expression, null);
    }

    private boolean isValid(Expression expression, StaticContext staticContext)
            throws XQueryException {
        assert expression != null;

        // A null context disables the prolog check for external variables.
        this.staticContext = staticContext;

        expression.accept(this);

        return assertValidation;
    }

    public void visit(VarName varName) throws XQueryException {

        VarDecl vd = varName.getVariableDeclaration();
        if (vd != null) {

            // The declaration's name and the reference's name must have the same value key.
            if (!vd.getName().getValueKey().equals(varName.getName().getValueKey())) {
                assertValidation = false;
                assert assertValidation;
            }

            // An external declaration must come from the given context's prolog, not merely have a
            // matching name.
            if (vd.isExternal() && staticContext != null) {
                assertValidation = isExtVarFromStaticContext(staticContext, vd);
                assert assertValidation;
            }
        }
    }

    /**
     * Identity search: the declaration must be the very object listed among the context's prolog
     * variables. The search stops at the first match.
     */
    private static boolean isExtVarFromStaticContext(StaticContext staticContext,
            VarDecl varDecl) {

        assert staticContext != null;
        assert varDecl != null;

        boolean result = false;

        Iterator iterator = staticContext.getPrologVariables();
        while (iterator.hasNext() && !result) {
            VarDecl vd = (VarDecl) iterator.next();
            if (vd == varDecl) {
                result = true;
            }
        }

        return result;
    }
}

/**
 * Compares the stored type of every variable reference in an expression with the type at its
 * declaration, searching from the given root.
 */
private static class ExpressionCheckXQTypeVarNameVisitor extends ExprAllVisitor {

    private XOperator root;

    private boolean assertValidation;

    private boolean isValid(Expression expression, XOperator root)
            throws XQueryException {
        assert expression != null;
        assert root != null;

        assertValidation = true;
        this.root = root;

        expression.accept(this);

        return assertValidation;
    }

    /**
     * Looks up the variable's declaring operator and declared type from the root. References to a
     * variable of a void operator must be typed empty. The exception is positional variables of
     * XRename or XWindow, which are compared with their declared type like any other.
     */
    public void visit(VarName varName) throws XQueryException {

        if (assertValidation) {
            String variableName = varName.getName().getLocalPart();

            XQType xqTypeVarName = varName.getXQType();
            XQType xqTypeVarDecl =
                    AlgebraGetXQTypeVariable.getXQTypeVariableDeclaration(root,
                    variableName);

            XOperator xoperator =
                    AlgebraGetOperatorDeclaringVariable.getOperatorDeclaringVariable(root,
                    variableName);

            boolean isPositionalVariable = false;

            // A variable counts as positional if it is an XRename's positional variable or a
            // window's start or end item position.
            if (xoperator.getOperatorKind() == XOperator.XRENAME) {
                XRename xrename = (XRename) xoperator;
                if (xrename.hasPositionalVariable()) {
                    isPositionalVariable =
                            xrename.getPositionalVariable().compareTo(variableName) == 0;
                }

            } else if (xoperator.getOperatorKind() == XOperator.XWINDOW) {
                XWindow xwindow = (XWindow) xoperator;
                if (xwindow.hasStartItemPosition()) {
                    isPositionalVariable =
                            xwindow.getStartItemPosition().compareTo(variableName) == 0;
                }
                if (!isPositionalVariable && xwindow.hasEndItemPosition()) {
                    isPositionalVariable =
                            xwindow.getEndItemPosition().compareTo(variableName) == 0;
                }
            }

            if (xoperator.isVoid() && !isPositionalVariable) {
                assertValidation = xqTypeVarName.isEmpty();
                assert assertValidation;
            } else {
                assertValidation =
                        compareXQTypes(xqTypeVarName, xqTypeVarDecl);
                assert assertValidation;
            }
        }
    }
}

/**
 * Reports whether an expression contains a call to one of the three built-in SQL functions.
 */
private static class ExpressionIsSqlUpdateVisitor extends ExprAllVisitor {

    private boolean isSqlUpdate;

    private boolean isSqlUpdate(Expression expression) throws XQueryException {
        assert expression != null;

        isSqlUpdate = false;
        expression.accept(this);

        return isSqlUpdate;
    }

    /**
     * super.visit runs before the test, and the flag is only ever set here, never cleared, during
     * one isSqlUpdate call.
     */
    public void visit(FunctionCall functionCall) throws XQueryException {
        super.visit(functionCall);

        // built-in SQL update, insert and delete functions
        if (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE ||
                functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT ||
                functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE) {
            isSqlUpdate = true;
        }
    }
}

/**
 * Rejects function calls that the given source id cannot run.
 */
private static class ExpressionCheckSourceIdVisitor extends ExprAllVisitor {

    private SourceId sourceId;

    private boolean assertValidation;

    private boolean isValid(Expression expression, SourceId sourceId)
            throws XQueryException {
        assert expression != null;
        assert sourceId != null;

        assertValidation = true;
        this.sourceId = sourceId;

        expression.accept(this);
        return assertValidation;
    }

    public void visit(FunctionCall functionCall) throws XQueryException {

        if (assertValidation) {
            if (sourceId.isSql()) {
                assertValidation = functionCall.getBuiltInFunction() != BuiltInFunctions.FN_DOC;
                assert assertValidation;

                assertValidation = !functionCall.isFileCollection();
                assert assertValidation;

                assertValidation = !functionCall.hasMediatorEvaluatePragma();
                assert assertValidation;

                assertValidation = !ExprUtil.isSerialize(functionCall);
                assert assertValidation;

            } else {

                assertValidation = !functionCall.isDatabaseCollection();
                assert assertValidation;

                assertValidation = !functionCall.isSQLUpdate();
                assert assertValidation;

                assertValidation = !functionCall.isSQLAdaptorExtension();
                assert assertValidation;

                assertValidation = !functionCall.isPkNode();
                assert assertValidation;

                assertValidation = !ExprUtil.isStr2XmlCol(functionCall);
                assert assertValidation;
            }
        }
    }
}

/**
 * Sets a flag when any visited function call resolves to a declaration marked pass-through.
 */
private static class ExpressionIsPassThroughUdfVisitor extends ExprAllVisitor {

    private boolean isPassThroughUdf;

    private boolean isPassThroughUdf(Expression expression)
            throws XQueryException {

        assert expression != null;
        isPassThroughUdf = false;

        expression.accept(this);

        return isPassThroughUdf;
    }

    public void visit(FunctionCall functionCall) throws XQueryException {
        // The declaration is taken from ExprUtil.getFunctionDecl, and its pass-through flag alone
        // decides.
        FunctionDecl functionDeclaration = ExprUtil.getFunctionDecl(functionCall);
        if (functionDeclaration.isPassThrough()) {
            isPassThroughUdf = true;
        }
    }
}
}
