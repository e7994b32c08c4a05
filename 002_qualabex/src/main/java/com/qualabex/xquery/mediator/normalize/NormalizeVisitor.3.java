package com.qualabex.xquery.mediator.normalize;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceContextImpl;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NormalizeVisitor
  extends TomBaseSubstitutionVisitor
  implements AllExpressionVisitor.Functor
{
  private static final Set EmptySet = Collections.emptySet();

  private final VarNameGenerator vng;

  private final SubstituteContextItemVisitor scv;

  private final SubstituteVarNameVisitor svv;

  private final PreserveScopedNamespacesVisitor psnv;

  private NormalizeInlining inliner;

  protected ModuleStaticContext moduleStaticContext;

  private TypeVisitor typeVisitor;

  private Expression mainQueryBody;

  private Set referencedDeclarations;

  private Set allUsedVariables;

  protected Set allPassThroughFunctionDecl;

///////////////////////////////////////////////////////////////////////////////

  /**
   * Determines if the provided expression is in forward document order.
   *
   * @param expression the expression to evaluate.
   * @return true if the expression is in forward document order; false otherwise.
   */
  @Override
  protected boolean isForwardDocumentOrder(Expression expression) {
    assert(expression != null);
    if (expression instanceof Expression) {
      if (tom_is_fun_sym_PathExpr(expression)) {
        ExpressionList steps = tom_get_slot_PathExpr_steps(expression);
        if (tom_is_fun_sym_ExpressionList(steps)) {
          // Walks to the last step and judges the whole path by that step alone; with no steps the
          // path is neither recursed into nor an axis step, so the result is true.
          for (ExpressionList end = steps; !tom_is_empty_ExpressionList_jtExpressionList(end);
               end = tom_get_tail_ExpressionList_jtExpressionList(end)) {
            Expression lastStep = tom_get_head_ExpressionList_jtExpressionList(end);
            ExpressionList rest = tom_get_tail_ExpressionList_jtExpressionList(end);
            if (tom_is_empty_ExpressionList_jtExpressionList(rest)) {
              // Recursively check last step in the path.
              return isForwardDocumentOrder(lastStep);
            }
          }
        }
      }
      if (tom_is_fun_sym_AxisStep(expression)) {
        int axis = tom_get_slot_AxisStep_axis(expression);
        // Only these five axis codes count as forward order; any other expression counts as
        // forward.
        return (axis == 1102 || axis == 1100 || axis == 1101 || axis == 1104 || axis == 1103);
      }
      return true;
    }
    assert(false);
    return true;
  }

  /**
   * Returns {@code true} if the specified expression is a call to an XQM Input Function.
   */
  static boolean isXQMInputFunction(Expression expression) {
    if (expression == null) {
      return false;
    }
    else if (expression.getExpressionKind() == 32) {
      FunctionCall fc = (FunctionCall)expression;
      switch (fc.getBuiltInFunction()) {
        // For code -1 the call counts only when it is native and its type is a node type.
        case -1:
          return (fc.isNative() && fc.getXQTypeOrNone().isNode());
        case 50011:
        case 50012:
        case 50013:
        case 50014:
        case 50015:
        case 50016:
        case 50017:
        case 50090:
        case 50106:
          return true;
        default:
          return false;
      }
    }
    else if (expression.getExpressionKind() == 71) {
      // Check if it is an external var_name node.
      // Not looking at value at compile time, just examining XQType.
      return (ExprUtil.isExtVarNodeType((VarName) expression) ||
        ExprUtil.isElleFenContextItem((VarName) expression));
    }
    else {
      return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is a call to an XQM SQL Update Function.
   */
  static boolean isXQMSQLUpdateFunction(Expression expression) {
    if (expression == null) {
      return false;
    } else if (expression.getExpressionKind() == 32) {
      return XQMSQLUpdateFunction((FunctionCall) expression);
    } else {
      return false;
    }
  }

   /**
   * Returns {@code true} if the specified expression is an XQM SQL Update Function Call.
   */
  static boolean XQMSQLUpdateFunction(FunctionCall fc) {
    if(fc == null) {
      return false;
    }
    return fc.isSQLUpdate();
  }
  /**
   * Returns {@code true} if the specified expression is an argument to a
   * call to an XQM Input Function.
   */
  static boolean isXQMInputFunctionArgument(int bi, Expression argument) {
    if (argument == null)
      return false;

    switch (argument.getExpressionKind()) {
      // A kind 71 argument is accepted whatever the function code is.
      case 71 :
        return true;

      case 79 :
        // These codes must match the list in isXQMInputFunction; a string literal is accepted only
        // for them.
        return (bi == 50013 ||
                bi == 50014 ||
                bi == 50015 ||
                bi == 50011 ||
                bi == 50012 ||
                bi == 50016 ||
                bi == 50017 ||
                bi == 50090 ||
                bi == 50106) &&
               ((Literal)argument).isString();
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an algebra expression.
   */
  static boolean isXQMAlgebraExpression(Expression expression) {
    if (expression == null) {
      return false;
    }
    switch (expression.getExpressionKind()) {
      case 29 :
        return !ExprUtil.isLiteralOrSequenceOfLiterals(expression);

      case 53 :
        // Only the first step is checked, so the path must have at least one step.
        return isXQMInputFunction(
                ((PathExpr)expression).getSteps().get(0));

      case 30 :
      case 34 :
      case 56 :
      case 85 :
      case 88 :
        return true;

      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is a Simple expression, and thus
   * does not need to be assigned a name in FOR_LET expressions
   */
  static boolean isXQMSimpleExpression(Expression expression) {
    if (expression == null) {
      return false;
    }
    switch (expression.getExpressionKind()) {
      case 0 :
      case 1 :
      case 2 :
      case 4 :
      case 6 :
      case 9 :
      case 10 :
      case 11 :
      case 18 :
      case 20 :
      case 23 :
      case 27 :
      case 36 :
      case 37 :
      case 42 :
      case 43 :
      case 45 :
      case 50 :
      case 57 :
      case 63 :
      case 64 :
      case 66 :
      case 67 :
      case 79 :
        return true;
      case 71 :
        // A variable counts as simple unless it is an external node variable or matches the
        // context item check.
        return (!ExprUtil.isExtVarNodeType(expression) && !ExprUtil.isElleFenContextItem(expression));
      case 31 :
        // A filter is simple only when the expression it filters is kind 71.
        return (((FilterExpr)expression).getExpression().getExpressionKind() == 71);
      case 29 :
        if (ExprUtil.isLiteralOrSequenceOfLiterals(expression)) {
          return true;
        }
        // A kind 29 that is not a literal or sequence of literals is not simple.
        break;
      case 53 :
        switch (((PathExpr) expression).getSteps().get(0).getExpressionKind()) {
          case 6 :
          case 71 :
            return !(ExprUtil.isExtVarNodeType(expression) || ExprUtil.isElleFenContextItem(expression));
          default:
            return false;
        }
      case 32 :
        // Calls are simple unless they are input functions, which must keep their own binding.
        return !isXQMInputFunction((FunctionCall)expression);
      default :
        break;
    }
    return false;
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery Constructor Item
   */
  static boolean isXQMConstructorItem(Expression expression) {
    if (expression == null)
      return false;
    if (isXQMConstructorContent(expression) ||
        isXQMCompConstructor(expression) ||
        isXQMDirConstructor(expression) ||
        (expression.getExpressionKind() == 29)
    )
      return true;
    else
      return false;
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery Constructor Name
   */
  static boolean isXQMConstructorName(Expression expression) {
    if (expression == null)
      return false;
    switch (expression.getExpressionKind()) {
      case 55 :
      case 71 :
      case 79 :
        return true;
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery Constructor Content
   */
  static boolean isXQMConstructorContent(Expression expression) {
    if (expression == null)
      return false;
    switch (expression.getExpressionKind()) {
      case 71 :
      case 79 :
        return true;
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery computed constructor
   */
  static boolean isXQMCompConstructor(Expression expression) {
    if (expression == null)
      return false;
    switch (expression.getExpressionKind()) {
      case 12 :
      case 13 :
      case 14 :
      case 15 :
      case 16 :
      case 17 :
        return true;
      default :
        return false;
    }
  }

  /**
   * Returns {@code true} if the specified expression is an XQuery direct constructor
   */
  static boolean isXQMDirConstructor(Expression expression) {
    if (expression == null)
      return false;
    switch (expression.getExpressionKind()) {
      case 24 :
      case 25 :
      case 26 :
        return true;
      default :
        return false;
    }
  }

  /**
   * Determines if the expression occurs within an XQuery Constructor
   *
   * @param expression the expression to evaluate.
   * @return true if the expression is in within an XQuery Constructor; false otherwise.
   */
  static boolean isNestedInXQMConstructor(Expression expression) {
    assert(expression != null);

    for (Expression parentExpression = expression.getParent(); parentExpression != null;
                    parentExpression = parentExpression.getParent()) {
      // The search stops with false at the first parent that is not a constructor item; reaching
      // the root also gives false.
      if (isXQMConstructorItem(parentExpression)) {
        // If the parentExpression is a SequenceExpression then keep traversing
        if (parentExpression.getExpressionKind() != 29) {
          return true;
        }
      }
      else {
        return false;
      }
    }

    return false;
  }

  /**
   * Returns {@code true} if the first step of the specified path expression, or the
   * expression filtered by that step, is a call to an XQM Input Function.
   */
  static boolean isXQMInputPathExpr(PathExpr expression) {
    if (expression == null) {
      return false;
    }
    Expression firstStep = expression.getSteps().get(0);
    // Only one level of filter is unwrapped; the path must have at least one step.
    Expression firstStepExpression = (firstStep.getExpressionKind() == 31) ?
                                       ((FilterExpr)firstStep).getExpression() : firstStep;
    return isXQMInputFunction(firstStepExpression);
  }

  /**
   * Returns {@code true} if the specified type is atomic and numeric.
   */
  static boolean isAtomicNumeric(XQType type) {
    assert(type != null);
    int occ = type.getOccurrence();
    // Only occurrence codes 0 and 1 are accepted.
    return (type.isNumeric() && !type.isNode() && (occ == 0 || occ == 1));
  }

  ///////////////////////////////////////////////////////////////////////////////

  private boolean ancestorChanged = false;
  private FLWORExpr lastCreatedFLWOR = null;

  public NormalizeVisitor() {
    this(createVarNameGenerator());
  }

  public NormalizeVisitor(VarNameGenerator vng) {
    assert(vng != null);
    this.vng = vng;
    this.scv = new SubstituteContextItemVisitor(this);
    this.svv = new SubstituteVarNameVisitor();
    this.psnv = new PreserveScopedNamespacesVisitor(this);
    this.inliner = null;
    setPrePostFunction(this);
    setBuiltInFunctionCallNamePrefix("ellefen-fn");
    moduleStaticContext = null;
    typeVisitor = null;
    // Starts as the shared empty set until a substitution replaces it.
    this.referencedDeclarations = EmptySet;
  }

  // References the Tom matching predicates; never executed.
  private final void dummyTomMakeFunctionLoader3() {
    assert(false);
    if (null instanceof Expression) {
      Expression subject = (Expression) null;
      tom_is_fun_sym_XQMInputFunction(subject);
      tom_is_fun_sym_NoXQMSimpleExpression(subject);
      tom_is_fun_sym_One(subject);
      tom_is_fun_sym_NoVarName(subject);
    }
  }

  public Expression normalize(
                        ModuleStaticContext moduleStaticContext,
                        TypeVisitor typeVisitor,
                        Expression mainQueryBody,
                        Expression expression,
                        Set allPassThroughFunctionDecl) throws XQueryException {
    assert(moduleStaticContext != null);
    assert(expression != null);
    // A main query body must come with a context that has no module URI, and a null body with one
    // that has a module URI.
    assert(((mainQueryBody == null) ?
              (moduleStaticContext.getModuleURI() != null) : (moduleStaticContext.getModuleURI() == null)));
    assert(allPassThroughFunctionDecl != null);
  
    this.moduleStaticContext = moduleStaticContext;
    this.typeVisitor = typeVisitor;
    this.mainQueryBody = mainQueryBody;
    this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;

    // Every run gets a fresh namespace context, and the visitor's context is reset to defaults
    // after the pass.
    NamespaceContext namespaceContext = new NamespaceContextImpl();
    Expression returnExpr = substituteAll(namespaceContext, expression);
    this.namespaceContext.restoreDefaults();
    
    return returnExpr;
  }

  @Override
  protected void restoreDefaults() throws XQueryException {
    ((NamespaceContextImpl)this.namespaceContext).restoreDefaults(moduleStaticContext);
    allUsedVariables = new HashSet();
  }

  public Set getReferencedDeclarations() {
    return referencedDeclarations;
  }

  public void setInlining(boolean enable) {
    // Enabling keeps an existing inliner and its state; disabling drops it.
    inliner = enable ? (inliner != null ? inliner : new NormalizeInlining(this)) : null;
  }

  public boolean getInlining() {
    return (inliner != null);
  }

  VarNameGenerator getVarNameGenerator() {
    return vng;
  }

  Expression getMainQueryBody() {
    return mainQueryBody;
  }

  /**
   * Ensures that the specified <code>expression</code> is a FLWOR expression.
   *
   * @param expression a main module, function declaration, prolog variable declaration
   *                   or body expression.
   */
  public Expression ensureFLWOR(Expression expression) throws XQueryException {
    assert(expression != null);

    MainModule mainModule = null;
    FunctionDecl functionDecl = null;
    VarDecl varDecl = null;
    Expression let;

    // Any other kind is treated as the body itself and returned after optional wrapping.
    switch (expression.getExpressionKind()) {
      case 39 :
        mainModule = (MainModule) expression;
        expression = mainModule.getQueryBody();
        break;
      case 33 :
        functionDecl = (FunctionDecl) expression;
        expression = functionDecl.getBody();
        break;
      case 70 :
        varDecl = (VarDecl) expression;
        // Only prolog variables with an initializing expression may be passed here.
        assert(varDecl.isProlog() && !varDecl.isExternal());
        expression = varDecl.getExpression();
        break;
    }

    // If prolog variable(s) exist or the function is not null then make sure the body is wrapped by a FLWOR
    if (moduleStaticContext.getStaticContext().getPrologVariables().hasNext() || functionDecl != null) {
      if ((expression instanceof Expression)
          && !(tom_is_fun_sym_FLWORExpr(expression) && !expression.hasMediatorEvaluatePragma())) {
        // The body is bound to a fresh variable in a single let clause, and the new FLWOR returns
        // that variable, so the body is evaluated once.
        let = tom_make_LetVar(createUniqueName(vng), expression);
        expression = tom_make_FLWORExpr(tom_cons_list_ExpressionList(let, tom_empty_list_ExpressionList() ), null, null, tom_make_DeclVarName(let));
        // The new wrapper is typed at once, so the type check on the main module below can
        // succeed.
        this.typeExpression(expression);
      }
    }

    if (mainModule != null) {
      // The type check runs only when a type visitor was supplied.
      assert(typeVisitor == null || ContextFactory.CheckXQType.checkXQType(expression));
      mainModule.setQueryBody(expression);
      return mainModule;
    }
    else if (functionDecl != null) {
      functionDecl.setBody(expression);
      return functionDecl;
    }
    else if (varDecl != null) {
      varDecl.setExpression(expression);
      return varDecl;
    }
    return expression;
  }

  /**
   * Returns the normalized form of the specified <code>expression</code>.
   *
   * @param expression the root of the expression tree to evaluate.
   */
  @Override
  public Expression substitute(Expression expression) throws XQueryException {
    // Each call starts with the shared immutable empty set, so no caller may add to the set
    // returned before it is replaced.
    referencedDeclarations = EmptySet;
    // The value key is captured only when assertions are enabled, because the assignment sits
    // inside the assert; otherwise before stays null and the check below is never evaluated.
    Object before = null; assert((before = expression.getValueKey()) != null);
    // Reset for each call so that one substitution's hierarchy change cannot block the next
    // through the asserts in the setters.
    ancestorChanged = false;
    Expression normExpr = super.substitute(expression);
    // The changed flag must agree with the value key: a reported change must alter the key, and no
    // change must leave it equal.
    assert(hasExprChanged() ?
            !before.equals(normExpr.getValueKey()) : before.equals(normExpr.getValueKey()));
    // If the ancestor hierarchy was altered during the pass, the pass must also report the
    // expression as changed.
    assert(!ancestorChanged || hasExprChanged());
    return normExpr;
  }
  
  @Override
  protected void setSubstituteExpression(Expression expression) {
    assert(!ancestorChanged) : "Ancestor hierarchy has been changed.";
    super.setSubstituteExpression(expression);
  }

  @Override
  protected void setSubstituteExpressionList(ExpressionList expressionList) {
    assert(!ancestorChanged) : "Ancestor hierarchy has been changed.";
    super.setSubstituteExpressionList(expressionList);
  }

  @Override
  public void visit(AdditiveExpr expression) throws XQueryException {
    super.visit(expression);
    // Stop once the ancestors have changed: moving an operand now would call the setters, whose
    // asserts reject any substitution after such a change.
    if (ancestorChanged) return;
    if (expression instanceof Expression) {
      if (tom_is_fun_sym_AdditiveExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AdditiveExpr_leftHandSide(expression))) {
        // The left side is moved before the right, and the right slot is read again after that
        // move, so each side is tested on the current tree.
        moveLhs2VarDecl(expression);
      }
      if (tom_is_fun_sym_AdditiveExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AdditiveExpr_rightHandSide(expression))) {
        moveRhs2VarDecl(expression);
      }
    }
  }

  @Override
  public void visit(AndExpr expression) throws XQueryException {
    super.visit(expression);
    // Same early exit and left-then-right order as for additive expressions.
    if (ancestorChanged) return;
    if (expression instanceof Expression) {
      if (tom_is_fun_sym_AndExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AndExpr_lhs(expression))) {
        moveLhs2VarDecl(expression);
      }
      if (tom_is_fun_sym_AndExpr(expression)
          && tom_is_fun_sym_NoXQMSimpleExpression(tom_get_slot_AndExpr_rhs(expression))) {
        moveRhs2VarDecl(expression);
      }
    }
  }
}
