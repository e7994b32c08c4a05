/*
 * Static helpers for the mediator's query algebra, used while building, matching and rewriting
 * trees of X-operators. Pattern predicates check an operator's kind and usually its child's kind
 * or expression shape, so rewrite rules can test a shape before casting. Factory methods named
 * ...VarCal build an operator and then call calculateVariables on it. Their ...VarQfyCal variants
 * go on to call calculateQuantifiers against an Algebra, so the variable sets are in place before
 * the quantifiers. Other helpers read and write per-source support flags through ExprInfo, resolve
 * source ids, gather facts across every algebra held by an AlgebraPrepareContext, remove algebras,
 * and rename one variable inside a single operator.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.TypingUtils;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.normalize.Normalize;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.LogTimer;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLConnection;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgebraUtil {

  /**
   * Read only by generateInitialAlgebras, which logs the prepared main query body through it.
   */
  private static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;

  private static String eol = System.getProperty("line.separator");


  /**
   * Gives the quantifier a variable reference or path effectively has where it is used, by
   * combining the quantifier of its static type with the one its parent expression implies. The
   * work is done by the private overload, which starts from the expression's own parent.
   */
  public static int getQuantifierVariable(Expression expression, XQType varType, StaticContext staticContext) {
    assert expression != null;
    assert expression.getExpressionKind() == Expression.VAR_NAME ||
           expression.getExpressionKind() == Expression.PATH_EXPR;
    assert varType != null;
    assert staticContext != null;

    Expression parent = expression.getParent();
    return getQuantifierVariable(expression, parent, varType, staticContext);
  }


  /**
   * Before looking at the parent's kind, the method climbs through wrappers. If the expression is
   * the then or else branch of an if, or the argument of an fn:data call that itself has a parent,
   * the if or fn:data node becomes the expression and the walk repeats one level up. The
   * quantifier is then taken from whatever consumes the wrapper, not from the wrapper itself.
   */
  private static int getQuantifierVariable(Expression expression, Expression parent, XQType varType, StaticContext staticContext) {
    assert expression != null;
    assert expression.getExpressionKind() == Expression.VAR_NAME ||
           expression.getExpressionKind() == Expression.PATH_EXPR ||
           expression.getExpressionKind() == Expression.IF_EXPR ||
           ExprUtil.isFnData(expression);
    assert varType != null;
    assert staticContext != null;

    // When the expression is the condition of the if rather than a branch, there is no climb. The
    // parent stays the IfExpr and falls to the default case of the switch below.
    if (parent != null &&
        parent.getExpressionKind() == Expression.IF_EXPR) {
      IfExpr ifExpr = (IfExpr) parent;
      if (ifExpr.getThenExpression() == expression ||
          ifExpr.getElseExpression() == expression) {
        return getQuantifierVariable(ifExpr, ifExpr.getParent(), varType, staticContext);
      }
    }
    else if (parent != null &&
             ExprUtil.isFnData(parent) &&
             parent.getParent() != null) {
      return getQuantifierVariable(parent, parent.getParent(), varType, staticContext);
    }

    // With no parent at all, the declared quantifier is returned unchanged. Otherwise it is
    // combined with the quantifier the parent allows.
    if (parent != null) {
      // Quantifier implied by the kind of the parent expression
      int parentQuantifier;
      // Arithmetic operands and value or node comparisons take at most one item. General
      // comparisons take any number. A cast follows the '?' flag of its single type. A function
      // argument takes the quantifier of the matching declared parameter, and a treat takes the
      // quantifier of its own type. Any other parent allows zero or more.
      switch (parent.getExpressionKind()) {
        case Expression.ADDITIVE_EXPR:
        case Expression.MULTIPLICATIVE_EXPR: {
          parentQuantifier = Quantifier.ZERO_OR_ONE;
          break;
        }
        case Expression.CAST_EXPR: {
          CastExpr ce = (CastExpr) parent;
          // For example, a cast to a single type marked zero-or-one yields ZERO_OR_ONE, and an
          // unmarked single type yields ONE.
          parentQuantifier = ce.getSingleType().isZeroOrOne() ? Quantifier.ZERO_OR_ONE : Quantifier.ONE;
          break;
        }
        case Expression.COMPARISON_EXPR: {
          ComparisonExpr ce = (ComparisonExpr) parent;
          if (ce.isValueComparison()) {
            parentQuantifier = Quantifier.ZERO_OR_ONE;
          }
          else if (ce.isNodeComparison()) {
            parentQuantifier = Quantifier.ZERO_OR_ONE;
          }
          else {
            assert ce.isGeneralComparison();
            parentQuantifier = Quantifier.ZERO_OR_MORE;
          }
          break;
        }
        case Expression.FUNCTION_CALL: {
          FunctionCall f = (FunctionCall) parent;
          // SQL update calls carry their own declarations. Other calls are resolved by name and
          // argument count in the static context. Only the first declaration found is consulted.
          FunctionDecl[] functionDecl = f.isSQLUpdate() ?
                                        f.getFunctionDeclarations() :
                                        staticContext.getFunction(f.getName(), f.getArguments().size());
          // The parameter position is the index of the expression among the call's arguments, so
          // the expression must be one of those arguments. indexOf compares with equals, and a
          // miss gives -1, which get rejects with an exception.
          XQType xqType = functionDecl[0].getParameters().get(f.getArguments().indexOf(expression)).getXQTypeOrNone();
          parentQuantifier = xqType.quantifier();
          break;
        }
        case Expression.TREAT_EXPR: {
          parentQuantifier = parent.getXQTypeOrNone().quantifier();
          break;
        }
        default: {
          parentQuantifier = Quantifier.ZERO_OR_MORE;
        }
      }
      // TypingUtils combines the two quantifiers. For example, a variable typed one-or-more that
      // is used as an operand of an addition is combined with ZERO_OR_ONE.
      return TypingUtils.calculateMaxMinQuantifier(varType.quantifier(), parentQuantifier);
    }
    else {
      return varType.quantifier();
    }
  }


  /**
   * Folds the list from left to right into a left-deep join tree. For [A, B, C] the result is
   * join(join(A, B), C), and each join is chosen by createXJoinOperatorVarCal. A one-element list
   * returns that element itself, with no join created. The list must not be empty.
   */
  public static XOperator getJoinAllOperators(ArrayList operators) throws XQueryException
  {
    assert operators != null;
    assert operators.size() > 0;

    Iterator it = operators.iterator();
    assert it.hasNext();
    XOperator leftChild = (XOperator) it.next();
    assert leftChild != null;

    XOperator parent = leftChild;
    while (it.hasNext()) {
      XOperator rightChild = (XOperator) it.next();
      // The join just built becomes the left child of the next one, so the earlier operators
      // always sit on the left. Dependent joins can therefore only feed variables from earlier
      // list entries into later ones.
      parent = createXJoinOperatorVarCal(leftChild, rightChild);
      leftChild = parent;
    }

    return parent;
  }

  /**
   * Same left-deep fold as getJoinAllOperators, except that each join also gets its quantifiers
   * calculated against the given algebra.
   */
  public static XOperator getJoinAllOperatorsVarQfyCal(ArrayList operators, Algebra algebra) throws XQueryException {
    assert operators != null;
    assert operators.size() > 0;

    assert algebra != null;

    Iterator it = operators.iterator();
    assert it.hasNext();
    XOperator leftChild = (XOperator) it.next();
    assert leftChild != null;

    XOperator parent = leftChild;
    while (it.hasNext()) {
      XOperator rightChild = (XOperator) it.next();
      parent = createXJoinOperatorVarQfyCal(leftChild, rightChild, algebra);
      leftChild = parent;
    }

    return parent;
  }


  /**
   * The main query's algebra is registered under the name ":main:". removeAllAlgebra asserts that
   * this name is never removed, so the lookup is expected to succeed while the context is in use.
   */
  public static Algebra getMainAlgebra(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;
    String name = ":main:";
    Algebra algebra = algebraPrepareContext.getAlgebra(name);
    assert algebra != null;
    return algebra;
  }

  /**
   * Converts the named algebra back into an expression tree through
   * RewriteSourceOptimization.algebraToExpression. The algebra must already be registered under
   * that name.
   */
  public static Expression getAlgebraBody(AlgebraPrepareContext algebraPrepareContext, String name) throws XQueryException {
    assert algebraPrepareContext != null;
    assert name != null;
    Algebra algebra = algebraPrepareContext.getAlgebra(name);
    assert algebra != null;

    Expression declBody = RewriteSourceOptimization.algebraToExpression(algebra, algebraPrepareContext);
    assert declBody != null;

    return declBody;
  }


  /**
   * Returns true if the expression uses more than one variable and both
   * children of the operator declare at least one of these variables,
   * otherwise it returns false.
   *
   * @param operator
   *   an XJoinOperator
   * @param expressionVariables
   *   the variables used in the expression
   * @return
   *   true or false
   */
  public static boolean isJoin(XJoinOperator operator, Set expressionVariables) {
    // Delegates to the overload that works on the two children, so the join's own expression is
    // not consulted.
    assert operator != null;
    assert expressionVariables != null;
    // Checks at least one variable shared
    return isJoin(operator.getLeftChild(), operator.getRightChild(), expressionVariables);
  }


  /**
   * Returns true if the expression uses more than one variable and both
   * leftChild and rightChild declare at least one of these variables,
   * otherwise it returns false.
   *
   * @param leftChild an XOperator
   * @param rightChild an XOperator
   * @param expressionVariables variables used in expression.
   *
   * @return true if expressionVariables has more than one variable and both leftChild and
   *         rightChild declare at least one variable of expressionVariables,
   *         otherwise it returns false.
   */
  public static boolean isJoin(XOperator leftChild, XOperator rightChild, Set expressionVariables) {
    assert leftChild != null;
    assert rightChild != null;
    assert expressionVariables != null;
    // Example: for {$a, $b}, with $a declared on the left and $b on the right, the result is true.
    // A single variable {$a} gives false even if both sides declare it. The right side is only
    // inspected once the left side shares at least one variable.
    if (expressionVariables.size() > 1) {
      // Checks at least one variable common
      int nrOfLeftDeclaredVariables = SetUtility.getNrOfCommonElements(leftChild.allDeclaredVariables, expressionVariables);
      if (nrOfLeftDeclaredVariables == 0) {
        return false;
      }
      else {
        int nrOfRightDeclaredVariables = SetUtility.getNrOfCommonElements(rightChild.getAllDeclaredVariables(), expressionVariables);
        if (nrOfRightDeclaredVariables == 0) {
          return false;
        }
        else {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Any operator kind other than XLet gives false without a cast. An XLet gives true only when it
   * carries the loop-invariant flag.
   */
  public static boolean isLoopInvariant(XOperator operator) throws XQueryException {
    assert operator != null;
    return operator.getOperatorKind() == XOperator.XLET &&
           ((XLet) operator).isLoopInvariant();
  }


  /**
   * Casts to PrepareContextImpl, so an AlgebraPrepareContext of any other class causes a
   * ClassCastException.
   */
  public static boolean isPassThroughFunctionDecl(AlgebraPrepareContext algebraPrepareContext) {
    return ((PrepareContextImpl) algebraPrepareContext).isPassThroughFunctionDecl();
  }


  /**
   * Answers from the static context's hasHttp flag.
   */
  public static boolean isHttp(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.getStaticContext() != null;
    return algebraPrepareContext.getStaticContext().hasHttp();
  }


  /**
   * Only XLet, XProject and XSource are inspected; every other kind is reported as not
   * scope-sensitive. An XProject is scope-sensitive only through its source info, and a null
   * source info counts as false.
   */
  public static boolean isScopeSensitive(XOperator operator) throws XQueryException {
    assert operator != null;
    boolean isScopeSensitive = false;
    if (operator.getOperatorKind() == XOperator.XLET &&
               ((XLet) operator).isScopeSensitive()) {
      isScopeSensitive = true;
    }
    else if (operator.getOperatorKind() == XOperator.XPROJECT) {
      XProject xproject = (XProject) operator;
      isScopeSensitive = xproject.getSourceInfo() != null &&
                         xproject.getSourceInfo().isScopeSensitive();
    }
    else if (operator.getOperatorKind() == XOperator.XSOURCE &&
             ((XSource) operator).isScopeSensitive()) {
      isScopeSensitive = true;
    }
    return isScopeSensitive;
  }


  /**
   * Assumes the XFunction wraps a FunctionCall and leaves the argument test to ExprUtil.
   */
  public static boolean isAllAtomicArgumentMaxOne(XFunction operator) {
    assert operator != null;
    assert operator.getExpression() != null;
    FunctionCall functionCall = (FunctionCall) operator.getExpression();
    return ExprUtil.isAllAtomicArgumentMaxOne(functionCall);
  }


  /**
   * Stops at the first child that is not an XReturn. A sequence with no children therefore gives
   * true.
   */
  public static boolean isAllChildrenXReturn(XSequence operator) {
    assert operator != null;
    boolean allChildrenXUngroup = true;
    Iterator it = operator.iterator();
    while (it.hasNext() && allChildrenXUngroup) {
      XOperator child = (XOperator) it.next();
      allChildrenXUngroup = child.getOperatorKind() == XOperator.XRETURN;
    }
    return allChildrenXUngroup;
  }


  /**
   * The map goes from a variable name to the ArrayList of operators that use it, and the variable
   * must be a key. Exactly one user gives true; zero users and two or more users both give false.
   */
  public static boolean isVariableUsedOnce(String variable, Map variableToOperators) {
    assert variable != null;
    assert variableToOperators != null;
    assert variableToOperators.containsKey(variable);
    ArrayList operators = (ArrayList) variableToOperators.get(variable);
    return operators.size() == 1;
  }


  /**
   * The two sentinel ids NONE and BUILTIN_XQUERY are compared by identity. Every other SourceId
   * counts as a single concrete source. The many asserts of the form isSingleSource(sourceId)
   * below depend on this.
   */
  public static boolean isSingleSource(SourceId sourceId) {
    assert sourceId != null;
    if (sourceId != SourceId.SOURCEID_NONE &&
        sourceId != SourceId.SOURCEID_BUILTIN_XQUERY) {
      return true;
    }
    else {
      return false;
    }
  }


  /**
   * Asks the source id itself whether it denotes a stream.
   */
  public static boolean isSingleSourceStream(XSource operator) {
    assert operator != null;
    assert operator.getSourceId() != null;
    SourceId sourceId = operator.getSourceId();
    return sourceId.isStream();
  }


  /**
   * File sources and the built-in XQuery source are grouped together here. isSupportedBySource
   * groups them the same way.
   */
  public static boolean isSingleSourceFileOrBuiltin(XSource operator) {
    assert operator != null;
    assert operator.getSourceId() != null;
    SourceId sourceId = operator.getSourceId();
    return sourceId.isFile() ||
           sourceId == SourceId.SOURCEID_BUILTIN_XQUERY;
  }


  /**
   * Reads the mediator configuration from the context's connection.
   */
  public static boolean isOneSqlAdapterConfig(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    return isOneSqlAdapterConfig(algebraPrepareContext.getConnection().getMediatorConfig());
  }


  /**
   * True for exactly one configured SQL adapter; none or several both give false.
   * getSqlAdapterConfig asserts this before taking the first entry.
   */
  public static boolean isOneSqlAdapterConfig(MediatorConfig mediatorConfig) {
    assert mediatorConfig != null;
    List sqlAdaptersConfigs = mediatorConfig.getSqlAdaptersConfig();
    return sqlAdaptersConfigs.size() == 1;
  }

  /**
   * Each isXEvaluateWith... predicate first rejects any operator that is not an XEvaluate, then
   * tests the expression it wraps. This one matches a path expression.
   */
  public static boolean isXEvaluateWithPathExpr(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      if (xevaluate.getExpression().getExpressionKind() == Expression.PATH_EXPR) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XEvaluate whose expression ExprUtil recognises as an fn:data call.
   */
  public static boolean isXEvaluateWithFnData(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      if (ExprUtil.isFnData(xevaluate.getExpression())) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XEvaluate whose expression ExprUtil recognises as fn:data applied to a variable
   * name.
   */
  public static boolean isXEvaluateWithFnDataVarName(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      if (ExprUtil.isFnDataVarName(xevaluate.getExpression())) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XEvaluate whose expression ExprUtil recognises as fn:boolean applied to a variable
   * name.
   */
  public static boolean isXEvaluateWithFnBooleanVarName(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      if (ExprUtil.isFnBooleanVarName(xevaluate.getExpression())) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XEvaluate whose expression ExprUtil classifies as a primary-key node.
   */
  public static boolean isXEvaluateWithPkNode(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (ExprUtil.isPkNode(expression)) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches any literal, whatever its type. isXEvaluateWithDummyExpression narrows this to the
   * integer literal 1.
   */
  public static boolean isXEvaluateWithLiteral(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (expression.getExpressionKind() == Expression.LITERAL) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XEvaluate whose expression ExprUtil recognises as an fn:put call.
   */
  public static boolean isXEvaluateWithFnPut(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (ExprUtil.isFnPut(expression)) {
        return true;
      }
    }

    return false;
  }


  /**
   * Uses the same test as isXEvaluateWithFnPut but returns the matched call. It returns null when
   * the operator is not an XEvaluate or holds some other expression.
   */
  public static FunctionCall getFnPutFromXEvaluate(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (ExprUtil.isFnPut(expression)) {
        return (FunctionCall) expression;
      }
    }

    return null;
  }


  /**
   * Defined through the getter below, so the predicate and the getter can never disagree about a
   * match.
   */
  public static boolean isXEvaluateWithEllefenSerialize(XOperator operator) {
    return getEllefenSerializeFromXEvaluate(operator) != null;
  }

  /**
   * Returns the serialize call that ExprUtil recognises, or null for any other operator kind or
   * expression.
   */
  public static FunctionCall getEllefenSerializeFromXEvaluate(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (ExprUtil.isEllefenSerialize(expression)) {
        return (FunctionCall) expression;
      }
    }

    return null;
  }

  /**
   * Matches an XEvaluate whose expression ExprUtil recognises as fn:true.
   */
  public static boolean isXEvaluateWithFnTrue(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (ExprUtil.isFnTrue(expression)) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches the placeholder that createDummyXLetXEvaluateVarCal builds: an XEvaluate over an
   * integer literal whose raw characters are exactly "1".
   */
  public static boolean isXEvaluateWithDummyExpression(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      if (expression.getExpressionKind() == Expression.LITERAL) {
        Literal literal = (Literal) expression;
        // The comparison is on the literal's source text. Spellings such as "01" or "+1" do not
        // match, even though they denote the same value.
        if (literal.getType() == Literal.INTEGER &&
            literal.getCharacters().compareTo("1")==0) {
          return true;
        }
      }
    }

    return false;
  }


  /**
   * When isXProjectAllowed is true, one XProject layer is looked through. The recursive call
   * passes false, so two stacked XProjects do not match.
   */
  public static boolean isXEvaluateWithAggregateFunction(XOperator operator, boolean isXProjectAllowed) {
    assert operator != null;

    boolean isPattern = false;

    if (operator.getOperatorKind() == XOperator.XPROJECT) {
      if (isXProjectAllowed) {
        XProject xproject = (XProject) operator;
        isPattern = isXEvaluateWithAggregateFunction(xproject.getChild(), false);
      }
    }
    else if (operator.getOperatorKind() == XOperator.XEVALUATE) {
      XEvaluate xevaluate = (XEvaluate) operator;
      Expression expression = xevaluate.getExpression();
      isPattern = ExprUtil.isAggregateFunction(expression);
    }

    return isPattern;
  }


  /**
   * Matches an XFunction that is flagged as an SQL update.
   */
  public static boolean isXFunctionWithSqlUpdate(XOperator operator) {
    assert operator != null;
    if (operator.getOperatorKind() == XOperator.XFUNCTION) {
      XFunction xfunction = (XFunction) operator;
      if (xfunction.isSqlUpdate()) {
        return true;
      }
    }
    return false;
  }


  /**
   * Matches an XFunction that is flagged as an SQL adapter extension.
   */
  public static boolean isXFunctionWithSqlAdapterExtension(XOperator operator) {
    assert operator != null;
    if (operator.getOperatorKind() == XOperator.XFUNCTION) {
      XFunction xfunction = (XFunction) operator;
      if (xfunction.isSqlAdapterExtension()) {
        return true;
      }
    }
    return false;
  }


  /**
   * Casts the XFunction's expression to FunctionCall and leaves the user-defined test to ExprUtil.
   */
  public static boolean isXFunctionWithUserDefinedFunction(XOperator operator) {
    assert operator != null;
    if (operator.getOperatorKind() == XOperator.XFUNCTION) {
      XFunction xfunction = (XFunction) operator;
      FunctionCall functionCall = (FunctionCall) xfunction.getExpression();
      if (ExprUtil.isUserDefinedFunction(functionCall)) {
        return true;
      }
    }
    return false;
  }


  /**
   * An XLet matches only with no type declaration and no copy flag. Most of the
   * isXLetXEvaluateWith... predicates, and isXReturnXLetWithTargetVariableReturned, use this as
   * their gate, so a typed or copying XLet never matches them.
   */
  public static boolean isXLetWithoutTypeDecl(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (!xlet.hasTypeDeclaration() &&
          !xlet.isCopy()) {
        return true;
      }
    }

    return false;
  }



  /**
   * Tests only the kind of the XLet's child; a type declaration or copy flag does not matter here.
   */
  public static boolean isXLetXEvaluate(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XEVALUATE) {
        return true;
      }
    }

    return false;
  }

  /**
   * Unlike the neighbouring XLet-over-XEvaluate predicates, this one is not gated by
   * isXLetWithoutTypeDecl. A typed XLet over a path XEvaluate still matches.
   */
  public static boolean isXLetXEvaluateWithPathExpr(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;
    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      isPattern = isXEvaluateWithPathExpr(xlet.getChild());
    }

    return isPattern;
  }


  /**
   * The variable must be the operator's only external variable. With externals {$x} and variable
   * $x the shape test runs; with {$x, $y}, or with {$y}, the result is false at once.
   */
  public static boolean isXLetXEvaluateWithPathExpr(XOperator operator, String variable) {
    assert operator != null;
    assert variable != null;

    boolean isPattern = false;
    Set allExternalVariables = operator.getAllExternalVariables();
    if (allExternalVariables.contains(variable) &&
        allExternalVariables.size() == 1) {
      isPattern = isXLetXEvaluateWithPathExpr(operator);
    }

    return isPattern;
  }


  /**
   * XLet without type or copy, over an XEvaluate of fn:data.
   */
  public static boolean isXLetXEvaluateWithFnData(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;
    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      isPattern = isXEvaluateWithFnData(xlet.getChild());
    }

    return isPattern;
  }


  /**
   * XLet without type or copy, over an XEvaluate of fn:data applied to a variable name.
   */
  public static boolean isXLetXEvaluateWithFnDataVarName(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;
    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      isPattern = isXEvaluateWithFnDataVarName(xlet.getChild());
    }

    return isPattern;
  }


  /**
   * XLet without type or copy, over an XEvaluate of fn:boolean applied to a variable name.
   */
  public static boolean isXLetXEvaluateWithFnBooleanVarName(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;
    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      isPattern = isXEvaluateWithFnBooleanVarName(xlet.getChild());
    }

    return isPattern;
  }

  /**
   * XLet without type or copy, over an XEvaluate holding any literal.
   */
  public static boolean isXLetXEvaluateWithLiteral(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;
    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      isPattern = isXEvaluateWithLiteral(xlet.getChild());
    }

    return isPattern;
  }


  /**
   * XLet without type or copy, over the integer-literal placeholder made by
   * createDummyXLetXEvaluateVarCal.
   */
  public static boolean isXLetXEvaluateWithDummyExpression(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;

    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      XOperator child = xlet.getChild();

      isPattern = isXEvaluateWithDummyExpression(child);
    }

    return isPattern;
  }


  /**
   * Accepts an optional XProject above the XLet when isXProjectAllowed is true, and always lets
   * the inner check look through one XProject between the XLet and the XEvaluate. The deepest
   * shape accepted is XProject, XLet, XProject, XEvaluate of an aggregate function.
   */
  public static boolean isXLetXEvaluateWithAggregateFunction(XOperator operator, boolean isXProjectAllowed) {
    assert operator != null;

    boolean isPattern = false;

    if (operator.getOperatorKind() == XOperator.XPROJECT) {
      if (isXProjectAllowed) {
        XProject xproject = (XProject) operator;
        isPattern = isXLetXEvaluateWithAggregateFunction(xproject.getChild(), false);
      }
    }
    else if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      XOperator child = xlet.getChild();
      isPattern = isXEvaluateWithAggregateFunction(child, true);
    }

    return isPattern;
  }

  /**
   * XLet without type or copy, over an XEvaluate of fn:true.
   */
  public static boolean isXLetXEvaluateWithFnTrue(XOperator operator) {
    assert operator != null;

    boolean isPattern = false;
    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      XOperator child = xlet.getChild();
      if (isXEvaluateWithFnTrue(child)) {
        isPattern = true;
      }
    }

    return isPattern;
  }


  /**
   * The isXLetX... kind predicates test only the XLet's direct child kind and ignore type
   * declarations and copy flags. The ...WithoutTypeDecl variant is the exception.
   */
  public static boolean isXLetXEvery(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XEVERY) {
        return true;
      }
    }

    return false;
  }

  public static boolean isXLetXFunction(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XFUNCTION) {
        return true;
      }
    }

    return false;
  }


  /**
   * Gated on XLET kind alone, so typed XLets also match.
   */
  public static boolean isXLetXFunctionWithSqlAdapterExtension(XOperator operator) {
    assert operator != null;
    boolean isPattern = false;
    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      XOperator child = xlet.getChild();
      isPattern = isXFunctionWithSqlAdapterExtension(child);
    }
    return isPattern;
  }


  /**
   * Gated on XLET kind alone, like the adapter-extension variant above.
   */
  public static boolean isXLetXFunctionWithSqlUpdate(XOperator operator) {
    assert operator != null;
    boolean isPattern = false;
    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      XOperator child = xlet.getChild();
      isPattern = isXFunctionWithSqlUpdate(child);
    }
    return isPattern;
  }


  public static boolean isXLetXIf(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XIF) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXLetXSequence(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XSEQUENCE) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXLetXSome(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XSOME) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXLetXTag(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XTAG) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXLetXReturn(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XRETURN) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXLetXUngroup(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XUNGROUP) {
        return true;
      }
    }

    return false;
  }


  /**
   * Same as isXLetXUngroup, but the XLet must also carry no type declaration and no copy flag.
   */
  public static boolean isXLetXUngroupWithoutTypeDecl(XOperator operator) {
    assert operator != null;

    if (isXLetWithoutTypeDecl(operator)) {
      XLet xlet = (XLet) operator;
      if (xlet.getChild().getOperatorKind() == XOperator.XUNGROUP) {
        return true;
      }
    }

    return false;
  }


  /**
   * Five child kinds count as leaves here: XEvaluate, XFunction, XTag, XUngroup and XSource. Any
   * other child, such as XIf or XSequence, gives false.
   */
  public static boolean isXLetWithLeaf(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      XOperator child = xlet.getChild();
      if (child.getOperatorKind() == XOperator.XEVALUATE ||
          child.getOperatorKind() == XOperator.XFUNCTION ||
          child.getOperatorKind() == XOperator.XTAG ||
          child.getOperatorKind() == XOperator.XUNGROUP ||
          child.getOperatorKind() == XOperator.XSOURCE) {
        return true;
      }
    }

    return false;
  }


  /**
   * XRename predicates mirror the XLet ones, keyed on XRENAME kind.
   */
  public static boolean isXRenameWithoutTypeDecl(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRENAME) {
      XRename xrename = (XRename) operator;
      if (!xrename.hasTypeDeclaration()) {
        return true;
      }
    }

    return false;
  }


  /**
   * Requires both no positional variable and no type declaration. An 'at' variable or a declared
   * type on the rename rules it out.
   */
  public static boolean isXRenameNoTypeDeclNoPosVar(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRENAME) {
      XRename xrename = (XRename) operator;
      if (!xrename.hasPositionalVariable() &&
          !xrename.hasTypeDeclaration()) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXRenameXEvaluate(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRENAME) {
      XRename xrename = (XRename) operator;
      if (xrename.getChild().getOperatorKind() == XOperator.XEVALUATE) {
        return true;
      }
    }

    return false;
  }


  /**
   * Returns the path-expression test on the child directly.
   */
  public static boolean isXRenameXEvaluateWithPathExpr(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRENAME) {
      XRename xrename = (XRename) operator;
      return isXEvaluateWithPathExpr(xrename.getChild());
    }

    return false;
  }


  /**
   * Same sole-external-variable gate as the XLet overload: for example, externals {$x} with
   * variable $x pass, and externals {$x, $y} do not.
   */
  public static boolean isXRenameXEvaluateWithPathExpr(XOperator operator, String variable) {
    assert operator != null;
    assert variable != null;

    boolean isPattern = false;
    Set allExternalVariables = operator.getAllExternalVariables();
    if (allExternalVariables.contains(variable) &&
        allExternalVariables.size() == 1) {
      isPattern = isXRenameXEvaluateWithPathExpr(operator);
    }

    return isPattern;
  }


  public static boolean isXRenameXReturn(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRENAME) {
      XRename xrename = (XRename) operator;
      if (xrename.getChild().getOperatorKind() == XOperator.XRETURN) {
        return true;
      }
    }

    return false;
  }


  public static boolean isXRenameXUngroup(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRENAME) {
      XRename xrename = (XRename) operator;
      if (xrename.getChild().getOperatorKind() == XOperator.XUNGROUP) {
        return true;
      }
    }

    return false;
  }


  /**
   * Combines the positional and type gate of isXRenameNoTypeDeclNoPosVar with an XUngroup child.
   */
  public static boolean isXRenameXUngroupNoTypeDeclNoPosVar(XOperator operator) {
    assert operator != null;

    if (isXRenameNoTypeDeclNoPosVar(operator)) {
      XRename xrename = (XRename) operator;
      if (xrename.getChild().getOperatorKind() == XOperator.XUNGROUP) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XReturn whose direct child is an XSource.
   */
  public static boolean isXReturnXSource(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRETURN) {
      XReturn xreturn = (XReturn) operator;
      if (xreturn.getChild().getOperatorKind() == XOperator.XSOURCE) {
        return true;
      }
    }

    return false;
  }


  /**
   * Applies the XReturn-over-XSource test to the algebra's root.
   */
  public static boolean isXReturnXSourceRoot(Algebra algebra) {
    assert algebra != null;
    assert algebra.getRoot() != null;

    XOperator root = algebra.getRoot();
    return isXReturnXSource(root);
  }


  /**
   * The child must pass the untyped, non-copy XLet gate, and its target variable must equal the
   * XReturn's target as a string. Example: XReturn($r) over XLet(... -> $r) matches, while
   * XReturn($r) over XLet(... -> $s) does not.
   */
  public static boolean isXReturnXLetWithTargetVariableReturned(XReturn operator) {
    assert operator != null;

    XOperator child = operator.getChild();

    if (isXLetWithoutTypeDecl(child)) {
      XLet xlet = (XLet) child;
      String targetVariable = xlet.getTargetVariable();
      if (operator.getTargetVariable().compareTo(targetVariable) == 0) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XReturn over an XLet whose child is an XUngroup.
   */
  public static boolean isXReturnXLetXUngroup(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRETURN) {
      XReturn xreturn = (XReturn) operator;
      if (isXLetXUngroup(xreturn.getChild())) {
        return true;
      }
    }

    return false;
  }


  /**
   * Matches an XReturn over an XRename whose child is an XUngroup.
   */
  public static boolean isXReturnXRenameXUngroup(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XRETURN) {
      XReturn xreturn = (XReturn) operator;
      if (isXRenameXUngroup(xreturn.getChild())) {
        return true;
      }
    }

    return false;
  }


  /**
   * Gives true only for an XSequence with no children. A non-empty XSequence gives false.
   */
  public static boolean isXSequence(XOperator operator) {
    assert operator != null;

    if (operator.getOperatorKind() == XOperator.XSEQUENCE) {
      XSequence xsequence = (XSequence) operator;
      if (xsequence.size() == 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Matches an XSource that is flagged as an SQL update.
   */
  public static boolean isXSourceWithSqlUpdate(XOperator operator) {
    assert operator != null;
    if (operator.getOperatorKind() == XOperator.XSOURCE) {
      XSource xsource = (XSource) operator;
      if (xsource.isSqlUpdate()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The XFunction's own flag decides first. If it is not set, a user function that is not
   * external, native or pass-through takes the answer from the algebra registered under its name,
   * and that algebra must exist. Unflagged external, native and pass-through functions give false.
   */
  public static boolean isSqlUpdate(XFunction operator, AlgebraPrepareContext algebraPrepareContext) {
    assert operator != null;
    assert algebraPrepareContext != null;
    boolean isSqlUpdate = false;

    if (operator.isSqlUpdate()) {
      isSqlUpdate = true;
    }
    else if (!operator.isExternal() &&
             !operator.isNative() &&
             !operator.isPassThrough()) {
      String name = operator.getName();
      assert name != null;
      Algebra algebra = algebraPrepareContext.getAlgebra(name);
      assert algebra != null;
      isSqlUpdate = algebra.isSqlUpdate();
    }

    return isSqlUpdate;
  }


  /**
   * Stops at the first algebra that has one or more SQL sources. A context with no algebras gives
   * false.
   */
  public static boolean isSqlSource(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;

    boolean isSqlSource = false;
    Iterator it = algebraPrepareContext.getAlgebras();
    while (it.hasNext() && !isSqlSource) {
      String name = (String) it.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);
      isSqlSource = algebra.getNrOfSqlSources() > 0;
    }

    return isSqlSource;
  }


  /**
   * Searches every view of the algebra. Each view root is cast to XProject, so views must be
   * rooted at one. A null view list gives false.
   */
  public static boolean isLink(Algebra algebra, XProject operator) throws XQueryException {
    assert algebra != null;
    assert algebra.getType() != Algebra.TYPE_VIEW;
    assert operator != null;

    boolean isLink = false;
    ArrayList allAlgebraViews = algebra.getAllAlgebraViews();

    if (allAlgebraViews != null) {
      Iterator it = allAlgebraViews.iterator();
      while (it.hasNext() && !isLink) {
        Algebra view = (Algebra) it.next();
        XProject root = (XProject) view.getRoot();

        isLink = isLink(root, operator);
      }
    }

    return isLink;
  }


  /**
   * Matches the operator when it is the view root itself. It also matches the shape getRoot builds
   * for a projection with external variables: an XProject over an XDJoin whose left child is an
   * XDeclare and whose right child is the operator.
   */
  public static boolean isLink(XProject root, XProject operator) {
    assert root != null;
    assert operator != null;

    boolean isLink = false;

    if (root == operator) {
      isLink = true;
    }
    else {
      XOperator child = root.getChild();
      if (child.getOperatorKind() == XOperator.XDJOIN ||
          child.getOperatorKind() == XOperator.XDJOIN) {
        XJoinOperator join = (XJoinOperator) child;
        // Only this layout counts. Any other XDJoin, and any non-join child, leaves the result
        // false.
        if (join.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
          isLink = join.getRightChild() == operator;
        }
      }
    }

    return isLink;
  }


  /**
   * Follows the previous links from child for as long as each stream is intermediate. The result
   * is true if previous is reached and false at the first non-intermediate stream. Example: with
   * s3 and s2 intermediate, s3 links to s2 and s2 links to s1, so isAncestor(s1, s3) recurses once
   * and returns true.
   */
  public static boolean isAncestor(StreamInfo previous, StreamInfo child) {
    assert previous != null;
    assert child != null;
    assert previous != child;

    boolean isAncestor = false;

    if (child.isIntermediate()) {
      assert child.getPrevious() != null;
      StreamInfo previousChild = child.getPrevious();
      if (previousChild == previous) {
        isAncestor = true;
      }
      else {
        isAncestor = isAncestor(previous, previousChild);
      }
    }

    return isAncestor;
  }


  /**
   * Returns true if the statistics of the prepare context indicate
   * that the query can be streamed, based on
   *
   * - doc calls
   * - dir calls
   * - EJF node types
   * - HTTP
   * - external prolog variables used once with a node type
   *
   * @param algebraPrepareContext mediator context
   * @return true if the query is a candidate for streaming
   */
  public static boolean isCandidateForStreaming(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    assert ((PrepareContextImpl) algebraPrepareContext).getStatistics() != null;
    // The checks below run in order and return true at the first one that passes. Example: nrOfDoc
    // 2 with nrOfDocByVar 1 fails both doc checks and goes on to the directory checks.
    Statistics statistics = ((PrepareContextImpl) algebraPrepareContext).getStatistics();

    //Check doc calls
    if (statistics.nrOfDoc == 1 &&
        statistics.nrOfDocByVar == 1) {
      return true;
    }
    // With doc calls present but none counted as by-variable, at least one document must be called
    // exactly once.
    if (statistics.nrOfDoc > 0 &&
        statistics.nrOfDocByVar == 0) {
      int nrOfDocCalledOnce = statistics.getNrOfDocCalledOnce();
      if (nrOfDocCalledOnce > 0) {
        return true;
      }
    }
    //Check dir calls
    if (statistics.nrOfDir > 0
        && statistics.nrOfDirByVar <= 1) {
      return true;
    }
    //Check EJF calls
    if (statistics.nrOfEJFNodeType > 0) {
      return true;
    }
    // Check HTTP streaming
    if (statistics.nrOfHttp > 0) {
      return true;
    }
    // Check prolog variable passed as node
    int nrOfProlog = AlgebraUtil.getNrOfExternalPrologVariablesUsedOnceWithXQTypeNode(algebraPrepareContext);
    if (nrOfProlog > 0) {
      return true;
    }
    return false;
  }


  /**
   * Builds XLet(tmp -> fresh) over XEvaluate(integer literal one -> tmp) using two newly generated
   * names. isXEvaluateWithDummyExpression and isXLetXEvaluateWithDummyExpression recognise this
   * shape. The child's variables are calculated before it is attached.
   */
  public static XLet createDummyXLetXEvaluateVarCal(VarNameGenerator varNameGenerator) throws XQueryException {
    assert varNameGenerator != null;

    String tmpVarName = varNameGenerator.newVarName();

    Literal literal = ExprUtil.createIntegerLiteralOne();
    XEvaluate xevaluate = new XEvaluate(literal, tmpVarName);
    xevaluate.calculateVariables();

    XLet xlet = new XLet(tmpVarName, varNameGenerator.newVarName(), xevaluate);
    xlet.calculateVariables();
    return xlet;
  }


  /**
   * Quantifiers are calculated child first, then on the XLet, following the same bottom-up order
   * as the variables.
   */
  public static XLet createDummyXLetXEvaluateVarQfyCal(VarNameGenerator varNameGenerator, Algebra algebra) throws XQueryException {
    assert varNameGenerator != null;
    assert algebra != null;

    XLet xlet = createDummyXLetXEvaluateVarCal(varNameGenerator);
    XEvaluate xevaluate = (XEvaluate) xlet.getChild();

    xevaluate.calculateQuantifiers(algebra);
    xlet.calculateQuantifiers(algebra);
    return xlet;
  }


  /**
   * Builds an XDeclare holding just the one variable.
   */
  public static XDeclare createXDeclareVarCal(VarDecl variable) throws XQueryException {
    assert variable != null;
    XDeclare xdeclare = new XDeclare();
    xdeclare.addVariable(new XDeclare.Var(variable));
    xdeclare.calculateVariables();
    return xdeclare;
  }


  /**
   * XDJoin without a join expression. createXJoinOperatorVarCal picks this when the right side
   * depends on variables from the left side.
   */
  public static XDJoin createXDJoinVarCal(XOperator leftChild, XOperator rightChild) throws XQueryException {
    XDJoin xdjoin = new XDJoin(leftChild, rightChild);
    xdjoin.calculateVariables();
    return xdjoin;
  }


  /**
   * XDJoin carrying a join expression.
   */
  public static XDJoin createXDJoinVarCal(Expression expression, XOperator leftChild, XOperator rightChild) throws XQueryException {
    XDJoin xdjoin = new XDJoin(expression, leftChild, rightChild);
    xdjoin.calculateVariables();
    return xdjoin;
  }


  /**
   * Variables first through the VarCal factory, then quantifiers against the algebra.
   */
  public static XDJoin createXDJoinVarQfyCal(XOperator leftChild, XOperator rightChild, Algebra algebra) throws XQueryException {
    XDJoin xdjoin = createXDJoinVarCal(leftChild, rightChild);
    xdjoin.calculateQuantifiers(algebra);
    return xdjoin;
  }


  /**
   * Expression-carrying variant, again with variables before quantifiers.
   */
  public static XDJoin createXDJoinVarQfyCal(Expression expression, XOperator leftChild, XOperator rightChild, Algebra algebra) throws XQueryException {
    XDJoin xdjoin = createXDJoinVarCal(expression, leftChild, rightChild);
    xdjoin.calculateQuantifiers(algebra);
    return xdjoin;
  }


  /**
   * Note that the constructor takes the expression first and the target variable second, the
   * reverse of this method's parameters.
   */
  public static XEvaluate createXEvaluateVarCal(String targetVariable, Expression expression) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;

    XEvaluate xevaluate = new XEvaluate(expression, targetVariable);
    xevaluate.calculateVariables();
    return xevaluate;
  }


  public static XEvaluate createXEvaluateVarQfyCal(String targetVariable, Expression expression, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert algebra != null;

    XEvaluate xevaluate = createXEvaluateVarCal(targetVariable, expression);
    xevaluate.calculateQuantifiers(algebra);
    return xevaluate;
  }

  /**
   * The child must be an XRename already marked as a child of a quantifier, so it is attached
   * before the variables are calculated.
   */
  public static XEvery createXEveryVarCal(String targetVariable, Expression expression, XRename child) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert child != null;
    assert child.isChildOfXQuantify();

    XEvery xevery = new XEvery(targetVariable, expression);
    xevery.addChild(child);
    xevery.calculateVariables();
    return xevery;
  }


  public static XEvery createXEveryVarQfyCal(String targetVariable, Expression expression, XRename child, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert child != null;
    assert child.isChildOfXQuantify();
    assert algebra != null;

    XEvery xevery = createXEveryVarCal(targetVariable, expression, child);
    xevery.calculateQuantifiers(algebra);
    return xevery;
  }

  /**
   * Only for calls that are not SQL updates. SQL update calls must use the overload that takes a
   * SourceId.
   */
  public static XFunction createXFunctionVarCal(String targetVariable, FunctionCall functionCall) throws XQueryException {
    assert targetVariable != null;
    assert functionCall != null;
    assert !functionCall.isSQLUpdate();

    XFunction xfunction = new XFunction(functionCall, targetVariable);
    xfunction.calculateVariables();
    return xfunction;
  }


  public static XFunction createXFunctionVarQfyCal(String targetVariable, FunctionCall functionCall, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert functionCall != null;
    assert !functionCall.isSQLUpdate();
    assert algebra != null;

    XFunction xfunction = createXFunctionVarCal(targetVariable, functionCall);
    xfunction.calculateQuantifiers(algebra);
    return xfunction;
  }

  /**
   * SQL update calls only, bound to an SQL source id that the XFunction keeps.
   * getSourceId(XFunction, ...) returns that id for such functions.
   */
  public static XFunction createXFunctionVarCal(String targetVariable, FunctionCall functionCall, SourceId sourceId) throws XQueryException {
    assert targetVariable != null;
    assert functionCall != null;
    assert functionCall.isSQLUpdate();
    assert sourceId != null;
    assert sourceId.isSql();

    XFunction xfunction = new XFunction(functionCall, targetVariable, sourceId);
    xfunction.calculateVariables();
    return xfunction;
  }


  public static XFunction createXFunctionVarQfyCal(String targetVariable, FunctionCall functionCall, SourceId sourceId, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert functionCall != null;
    assert functionCall.isSQLUpdate();
    assert sourceId != null;
    assert sourceId.isSql();
    assert algebra != null;

    XFunction xfunction = createXFunctionVarCal(targetVariable, functionCall, sourceId);
    xfunction.calculateQuantifiers(algebra);
    return xfunction;
  }

  /**
   * XJoin without a join expression.
   */
  public static XJoin createXJoinVarCal(XOperator leftChild, XOperator rightChild) throws XQueryException {
    XJoin xjoin = new XJoin(leftChild, rightChild);
    xjoin.calculateVariables();
    return xjoin;
  }


  /**
   * XJoin carrying a join expression.
   */
  public static XJoin createXJoinVarCal(Expression expression, XOperator leftChild, XOperator rightChild) throws XQueryException {
    XJoin xjoin = new XJoin(expression, leftChild, rightChild);
    xjoin.calculateVariables();
    return xjoin;
  }


  public static XJoin createXJoinVarQfyCal(Expression expression, XOperator leftChild, XOperator rightChild, Algebra algebra) throws XQueryException {
    XJoin xjoin = createXJoinVarCal(expression, leftChild, rightChild);
    xjoin.calculateQuantifiers(algebra);
    return xjoin;
  }


  public static XJoin createXJoinVarQfyCal(XOperator leftChild, XOperator rightChild, Algebra algebra) throws XQueryException {
    XJoin xjoin = createXJoinVarCal(leftChild, rightChild);
    xjoin.calculateQuantifiers(algebra);
    return xjoin;
  }


  /**
   * Chooses a dependent XDJoin when the right side uses, as an external variable, a variable the
   * left side declares, and a plain XJoin otherwise. Example: left declares {$a} and right uses
   * {$a} gives an XDJoin; right uses only {$c} gives an XJoin.
   */
  public static XJoinOperator createXJoinOperatorVarCal(XOperator leftChild, XOperator rightChild) throws XQueryException {
    assert leftChild != null;
    assert rightChild != null;
    assert leftChild != rightChild;

    if (!SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(), rightChild.getAllExternalVariables())) {
      return createXDJoinVarCal(leftChild, rightChild);
    }
    else {
      return createXJoinVarCal(leftChild, rightChild);
    }
  }


  /**
   * Same choice as above, followed by quantifier calculation. The algebra must have a root.
   */
  public static XJoinOperator createXJoinOperatorVarQfyCal(XOperator leftChild, XOperator rightChild, Algebra algebra) throws XQueryException {
    assert leftChild != null;
    assert rightChild != null;
    assert leftChild != rightChild;

    assert algebra != null;
    assert algebra.getRoot() != null;

    if (!SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(), rightChild.getAllExternalVariables())) {
      return createXDJoinVarQfyCal(leftChild, rightChild, algebra);
    }
    else {
      return createXJoinVarQfyCal(leftChild, rightChild, algebra);
    }
  }


  /**
   * XLet with no type declaration, so it passes isXLetWithoutTypeDecl.
   */
  public static XLet createXLetVarCal(String sourceVariable, String targetVariable, XOperator child) throws XQueryException {
    XLet xlet = new XLet(sourceVariable, targetVariable, child);
    xlet.calculateVariables();
    return xlet;
  }


  public static XLet createXLetVarQfyCal(String sourceVariable, String targetVariable, XOperator child, Algebra algebra) throws XQueryException {
    XLet xlet = createXLetVarCal(sourceVariable, targetVariable, child);
    xlet.calculateQuantifiers(algebra);
    return xlet;
  }


  /**
   * The type declaration is set before calculateVariables, so the variable sets are computed with
   * it in place.
   */
  public static XLet createXLetVarCal(String sourceVariable, String targetVariable, SequenceType typeDeclaration, XOperator child) throws XQueryException {
    XLet xlet = new XLet(sourceVariable, targetVariable, child);
    xlet.setTypeDeclaration(typeDeclaration);
    xlet.calculateVariables();
    return xlet;
  }


  public static XLet createXLetVarQfyCal(String sourceVariable, String targetVariable, SequenceType typeDeclaration, XOperator child, Algebra algebra) throws XQueryException {
    XLet xlet = createXLetVarCal(sourceVariable, targetVariable, typeDeclaration, child);
    xlet.calculateQuantifiers(algebra);
    return xlet;
  }


  /**
   * Builds a new XLet with a new source variable and child. It keeps the old target variable and
   * carries over the loop-invariant flag, the type declaration and the scope-sensitive flag.
   */
  public static XLet createXLetVarCal(XLet operator, String sourceVariable, XOperator child) throws XQueryException {
    assert operator != null;
    assert sourceVariable != null;
    assert child != null;

    XLet xlet = new XLet(sourceVariable, operator.getTargetVariable(), child);
    if (operator.isLoopInvariant()) {
      xlet.setLoopInvariant(true);
    }
    if (operator.hasTypeDeclaration()) {
      xlet.setTypeDeclaration(operator.getTypeDeclaration());
    }
    if (operator.isScopeSensitive()) {
      xlet.setScopeSensitive(true);
    }

    xlet.calculateVariables();

    return xlet;
  }


  public static XLet createXLetVarQfyCal(XLet operator, String sourceVariable, XOperator child, Algebra algebra) throws XQueryException {
    assert operator != null;
    assert sourceVariable != null;
    assert child != null;
    assert algebra != null;
    assert algebra.getRoot() != null;

    XLet xlet = createXLetVarCal(operator, sourceVariable, child);
    xlet.calculateQuantifiers(algebra);
    return xlet;
  }


  /**
   * Keeps the old source variable, child and flags but takes a new target. The child object is
   * reused, so both XLets reference the same child operator.
   */
  public static XLet createXLetVarCal(XLet operator, String targetVariable) throws XQueryException {
    assert operator != null;
    assert targetVariable != null;

    XLet xlet = new XLet(operator.getSourceVariable(), targetVariable, operator.getChild());
    if (operator.isLoopInvariant()) {
      xlet.setLoopInvariant(true);
    }
    if (operator.hasTypeDeclaration()) {
      xlet.setTypeDeclaration(operator.getTypeDeclaration());
    }
    if (operator.isScopeSensitive()) {
      xlet.setScopeSensitive(true);
    }

    xlet.calculateVariables();

    return xlet;
  }


  public static XLet createXLetVarQfyCal(XLet operator, String targetVariable, Algebra algebra) throws XQueryException {
    assert operator != null;
    assert targetVariable != null;
    assert algebra != null;
    assert algebra.getRoot() != null;

    XLet xlet = createXLetVarCal(operator, targetVariable);
    xlet.calculateQuantifiers(algebra);
    return xlet;
  }


  /**
   * Plain XRename with no positional variable and no type declaration.
   */
  public static XRename createXRenameVarCal(String sourceVariable, String targetVariable, XOperator child) throws XQueryException {
    XRename xrename = new XRename(sourceVariable, targetVariable, child);
    xrename.calculateVariables();
    return xrename;
  }


  /**
   * XRename with a positional variable.
   */
  public static XRename createXRenameVarCal(String sourceVariable, String targetVariable, String positionalVariable, XOperator child) throws XQueryException {
    XRename xrename = new XRename(sourceVariable, targetVariable, positionalVariable, child);
    xrename.calculateVariables();
    return xrename;
  }


  /**
   * The type declaration is set before the variables are calculated.
   */
  public static XRename createXRenameVarCal(String sourceVariable, String targetVariable, SequenceType typeDeclaration, XOperator child) throws XQueryException {
    XRename xrename = new XRename(sourceVariable, targetVariable, child);
    xrename.setTypeDeclaration(typeDeclaration);
    xrename.calculateVariables();
    return xrename;
  }


  /**
   * Rebuilds an XRename with a new source and child. It keeps the target, the positional variable
   * if present, the type declaration, the quantifier-child flag and the source info.
   */
  public static XRename createXRenameVarCal(XRename operator, String sourceVariable, XOperator child) throws XQueryException {
    assert operator != null;
    assert sourceVariable != null;
    assert child != null;

    XRename xrename = null;
    if (operator.hasPositionalVariable()) {
      xrename = new XRename(sourceVariable, operator.getTargetVariable(), operator.getPositionalVariable(), child);
    }
    else {
      xrename = new XRename(sourceVariable, operator.getTargetVariable(), child);
    }
    if (operator.hasTypeDeclaration()) {
      xrename.setTypeDeclaration(operator.getTypeDeclaration());
    }
    if (operator.isChildOfXQuantify()) {
      xrename.setChildOfXQuantify();
    }
    if (operator.getSourceInfo() != null) {
      xrename.setSourceInfo(operator.getSourceInfo());
    }

    xrename.calculateVariables();

    return xrename;
  }


  /**
   * New target variable, with the old source and child reused. The positional variable, type
   * declaration and quantifier-child flag are carried over, and source info is carried only by the
   * overload above.
   */
  public static XRename createXRenameVarCal(XRename operator, String targetVariable) throws XQueryException {
    assert operator != null;
    assert targetVariable != null;

    XRename xrename = null;
    if (operator.hasPositionalVariable()) {
      xrename = new XRename(operator.getSourceVariable(), targetVariable, operator.getPositionalVariable(), operator.getChild());
    }
    else {
      xrename = new XRename(operator.getSourceVariable(), targetVariable, operator.getChild());
    }
    if (operator.hasTypeDeclaration()) {
      xrename.setTypeDeclaration(operator.getTypeDeclaration());
    }
    if (operator.isChildOfXQuantify()) {
      xrename.setChildOfXQuantify();
    }

    xrename.calculateVariables();

    return xrename;
  }


  /**
   * Retargeted copy of an XRename, followed by quantifier calculation.
   */
  public static XRename createXRenameVarQfyCal(XRename operator, String targetVariable, Algebra algebra) throws XQueryException {
    assert operator != null;
    assert targetVariable != null;
    assert algebra != null;

    XRename xrename = createXRenameVarCal(operator, targetVariable);
    xrename.calculateQuantifiers(algebra);
    return xrename;
  }


  /**
   * Plain XRename, followed by quantifier calculation.
   */
  public static XRename createXRenameVarQfyCal(String sourceVariable, String targetVariable, XOperator child, Algebra algebra) throws XQueryException {
    XRename xrename = createXRenameVarCal(sourceVariable, targetVariable, child);
    xrename.calculateQuantifiers(algebra);
    return xrename;
  }


  /**
   * Typed XRename, followed by quantifier calculation.
   */
  public static XRename createXRenameVarQfyCal(String sourceVariable, String targetVariable, SequenceType typeDeclaration, XOperator child, Algebra algebra) throws XQueryException {
    XRename xrename = createXRenameVarCal(sourceVariable, targetVariable, typeDeclaration, child);
    xrename.calculateQuantifiers(algebra);
    return xrename;
  }


  /**
   * XRename rebuilt with a new source and child, followed by quantifier calculation.
   */
  public static XRename createXRenameVarQfyCal(XRename operator, String sourceVariable, XOperator child, Algebra algebra) throws XQueryException {
    assert operator != null;
    assert sourceVariable != null;
    assert child != null;
    assert algebra != null;

    XRename xrename = createXRenameVarCal(operator, sourceVariable, child);
    xrename.calculateQuantifiers(algebra);
    return xrename;
  }


  /**
   * Turns an XLet binding into an XRename with the same source, target, child and type
   * declaration. Loop-invariant, scope-sensitive and copy flags have no counterpart here.
   */
  public static XRename createXRenameVarCal(XLet operator) throws XQueryException {
    XRename xrename = new XRename(operator.getSourceVariable(), operator.getTargetVariable(), operator.getChild());
    if (operator.hasTypeDeclaration()) {
      xrename.setTypeDeclaration(operator.getTypeDeclaration());
    }
    xrename.calculateVariables();
    return xrename;
  }


  /**
   * XLet-to-XRename conversion, followed by quantifier calculation.
   */
  public static XRename createXRenameVarQfyCal(XLet operator, Algebra algebra) throws XQueryException {
    XRename xrename = createXRenameVarCal(operator);
    xrename.calculateQuantifiers(algebra);
    return xrename;
  }


  /**
   * Projects the child onto the given variable set.
   */
  public static XProject createXProjectVarCal(Set variables, XOperator child) throws XQueryException {
    assert variables != null;
    assert child != null;

    XProject xproject = new XProject(variables, child);
    xproject.calculateVariables();

    return xproject;
  }


  /**
   * Projection, followed by quantifier calculation.
   */
  public static XProject createXProjectVarQfyCal(Set variables, XOperator child, Algebra algebra) throws XQueryException {
    assert variables != null;
    assert child != null;
    assert algebra != null;

    XProject xproject = createXProjectVarCal(variables, child);
    xproject.calculateQuantifiers(algebra);

    return xproject;
  }


  /**
   * Filters the child by the given expression.
   */
  public static XSelect createXSelectVarCal(Expression expression, XOperator child) throws XQueryException {
    assert expression != null;
    assert child != null;

    XSelect xselect = new XSelect(expression, child);
    xselect.calculateVariables();

    return xselect;
  }


  public static XSelect createXSelectVarQfyCal(Expression expression, XOperator child, Algebra algebra) throws XQueryException {
    assert expression != null;
    assert child != null;
    assert algebra != null;

    // Built directly rather than through createXSelectVarCal, but in the same order: variables,
    // then quantifiers.
    XSelect xselect = new XSelect(expression, child);
    xselect.calculateVariables();
    xselect.calculateQuantifiers(algebra);

    return xselect;
  }


  /**
   * Same as above, with a supplied ExprInfo that holds the per-source support flags read by
   * getExpressionSupportedBySource.
   */
  public static XSelect createXSelectVarQfyCal(Expression expression, XOperator child, ExprInfo exprInfo, Algebra algebra) throws XQueryException {
    assert expression != null;
    assert child != null;
    assert exprInfo != null;
    assert algebra != null;

    XSelect xselect = new XSelect(expression, child, exprInfo);
    xselect.calculateVariables();
    xselect.calculateQuantifiers(algebra);

    return xselect;
  }


  /**
   * Children are added in list order, which is the order of the sequence's items, and the
   * variables are calculated only after all children are attached.
   */
  public static XSequence createXSequenceVarCal(String targetVariable, ArrayList children) throws XQueryException {
    assert targetVariable != null;
    assert children != null;
    XSequence xsequence = new XSequence(targetVariable);
    Iterator it = children.iterator();
    while (it.hasNext()) {
      XOperator child = (XOperator) it.next();
      xsequence.addChild(child);
    }
    xsequence.calculateVariables();
    return xsequence;
  }


  /**
   * An empty sequence, the one shape isXSequence reports as true.
   */
  public static XSequence createXSequenceVarCal(String targetVariable) throws XQueryException {
    assert targetVariable != null;
    XSequence xsequence = new XSequence(targetVariable);
    xsequence.calculateVariables();
    return xsequence;
  }


  /**
   * Empty sequence, followed by quantifier calculation.
   */
  public static XSequence createXSequenceVarQfyCal(String targetVariable, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert algebra != null;

    XSequence xsequence = createXSequenceVarCal(targetVariable);
    xsequence.calculateQuantifiers(algebra);
    return xsequence;
  }


  /**
   * Same contract as createXEveryVarCal: the XRename child must already be marked as a child of a
   * quantifier.
   */
  public static XSome createXSomeVarCal(String targetVariable, Expression expression, XRename child) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert child != null;
    assert child.isChildOfXQuantify();

    XSome xsome = new XSome(targetVariable, expression);
    xsome.addChild(child);
    xsome.calculateVariables();
    return xsome;
  }


  public static XSome createXSomeVarQfyCal(String targetVariable, Expression expression, XRename child, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert child != null;
    assert child.isChildOfXQuantify();
    assert algebra != null;

    XSome xsome = createXSomeVarCal(targetVariable, expression, child);
    xsome.calculateQuantifiers(algebra);
    return xsome;
  }


  /**
   * Wraps the child in a sort driven by the order-by clause.
   */
  public static XSort createXSortVarCal(OrderByClause orderByClause, XOperator child) throws XQueryException {
    assert orderByClause != null;
    assert child != null;

    XSort xsort =  new XSort(orderByClause, child);
    xsort.calculateVariables();
    return xsort;
  }


  /**
   * Sort, followed by quantifier calculation.
   */
  public static XSort createXSortVarQfyCal(OrderByClause orderByClause, XOperator child, Algebra algebra) throws XQueryException {
    assert orderByClause != null;
    assert child != null;
    assert algebra != null;

    XSort xsort = createXSortVarCal(orderByClause, child);
    xsort.calculateQuantifiers(algebra);
    return xsort;
  }


  /**
   * XReturn exposing the child under targetVariable.
   */
  public static XReturn createXReturnVarCal(String targetVariable, XOperator child) throws XQueryException {
    XReturn xreturn = new XReturn(targetVariable, child);
    xreturn.calculateVariables();
    return xreturn;
  }


  public static XReturn createXReturnVarQfyCal(String targetVariable, XOperator child, Algebra algebra) throws XQueryException {
    XReturn xreturn = createXReturnVarCal(targetVariable, child);
    xreturn.calculateQuantifiers(algebra);
    return xreturn;
  }


  /**
   * Quantifiers come from a given type instead of being derived from an algebra.
   */
  public static XReturn createXReturnVarQfyCal(String targetVariable, XOperator child, XQType xqtype) throws XQueryException {
    XReturn xreturn = createXReturnVarCal(targetVariable, child);
    xreturn.calculateQuantifiers(xqtype);
    return xreturn;
  }


  public static XUngroup createXUngroupVarCal(String sourceVariable, String targetVariable) throws XQueryException {
    XUngroup xungroup = new XUngroup(sourceVariable, targetVariable);
    xungroup.calculateVariables();
    return xungroup;
  }


  /**
   * XUngroup, followed by quantifier calculation against the algebra.
   */
  public static XUngroup createXUngroupVarQfyCal(String sourceVariable, String targetVariable, Algebra algebra) throws XQueryException {
    XUngroup xungroup = createXUngroupVarCal(sourceVariable, targetVariable);
    xungroup.calculateQuantifiers(algebra);
    return xungroup;
  }


  /**
   * Quantifiers come from the source variable's type and the isVoid flag rather than from an
   * algebra.
   */
  public static XUngroup createXUngroupVarQfyCal(String sourceVariable, String targetVariable, XQType xqtypeSourceVariable, boolean isVoid) throws XQueryException {
    XUngroup xungroup = createXUngroupVarCal(sourceVariable, targetVariable);
    xungroup.calculateQuantifiers(xqtypeSourceVariable, isVoid);
    return xungroup;
  }


  /**
   * Draws two fresh names, the temporary first and then the target. The temporary links the
   * XEvaluate's output to the XLet's source, so the result is XLet(tmp -> target) over
   * XEvaluate(expression -> tmp).
   */
  public static XLet createXLetXEvaluateVarCal(Expression expression, VarNameGenerator varNameGenerator) throws XQueryException {
    assert expression != null;
    assert varNameGenerator != null;

    String tmpVar = varNameGenerator.newVarName();
    String targetVariable = varNameGenerator.newVarName();

    XEvaluate xevaluate = createXEvaluateVarCal(tmpVar, expression);

    XLet xlet = createXLetVarCal(tmpVar, targetVariable, xevaluate);

    return xlet;
  }


  /**
   * Two fresh names as above, with quantifiers calculated on the XEvaluate before it is wrapped.
   */
  public static XLet createXLetXEvaluateVarQfyCal(Expression expression, VarNameGenerator varNameGenerator, Algebra algebra) throws XQueryException {
    assert expression != null;
    assert varNameGenerator != null;
    assert algebra != null;
    assert algebra.getRoot() != null;

    String tmpVar = varNameGenerator.newVarName();
    String targetVariable = varNameGenerator.newVarName();

    XEvaluate xevaluate = createXEvaluateVarQfyCal(tmpVar, expression, algebra);
    XLet xlet = createXLetVarQfyCal(tmpVar, targetVariable, xevaluate, algebra);

    return xlet;
  }


  /**
   * Only the temporary name is generated; the caller supplies the target.
   */
  public static XLet createXLetXEvaluateVarCal(String targetVariable, Expression expression, VarNameGenerator varNameGenerator) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert varNameGenerator != null;

    String tmpVar = varNameGenerator.newVarName();

    XEvaluate xevaluate = createXEvaluateVarCal(tmpVar, expression);
    XLet xlet = createXLetVarCal(tmpVar, targetVariable, xevaluate);

    return xlet;
  }


  /**
   * Caller-supplied target with a generated temporary, and quantifiers calculated child first.
   */
  public static XLet createXLetXEvaluateVarQfyCal(String targetVariable, Expression expression, VarNameGenerator varNameGenerator, Algebra algebra) throws XQueryException {
    assert targetVariable != null;
    assert expression != null;
    assert varNameGenerator != null;
    assert algebra != null;
    assert algebra.getRoot() != null;

    String tmpVar = varNameGenerator.newVarName();

    XEvaluate xevaluate = createXEvaluateVarQfyCal(tmpVar, expression, algebra);
    XLet xlet = createXLetVarQfyCal(tmpVar, targetVariable, xevaluate, algebra);

    return xlet;
  }


  /**
   * FLWOR-backed XSource, which takes no target variable. replaceVariable(XSource, ...) treats
   * this kind differently.
   */
  public static XSource createXSourceVarCal(FLWORExpr expression, SourceId sourceId) throws XQueryException {
    assert expression != null;
    assert sourceId != null;

    XSource xsource = new XSource(expression, sourceId);
    xsource.calculateVariables();
    return xsource;
  }


  /**
   * XSource for a non-FLWOR expression, bound to targetVariable.
   */
  public static XSource createXSourceVarCal(Expression expression, String targetVariable, SourceId sourceId) throws XQueryException {
    assert expression != null;
    assert targetVariable != null;
    assert sourceId != null;

    XSource xsource = new XSource(expression, targetVariable, sourceId);
    xsource.calculateVariables();
    return xsource;
  }


  public static XSource createXSourceVarQfyCal(FLWORExpr expression, SourceId sourceId, Algebra algebra) throws XQueryException {
    assert expression != null;
    assert sourceId != null;
    assert algebra != null;

    XSource xsource = createXSourceVarCal(expression, sourceId);
    xsource.calculateQuantifiers(algebra);
    return xsource;
  }


  public static XSource createXSourceVarQfyCal(Expression expression, String targetVariable, SourceId sourceId, Algebra algebra) throws XQueryException {
    assert expression != null;
    assert targetVariable != null;
    assert sourceId != null;
    assert algebra != null;

    XSource xsource = createXSourceVarCal(expression, targetVariable, sourceId);
    xsource.calculateQuantifiers(algebra);
    return xsource;
  }


  /**
   * Without a static context on the operator, an empty iterator is passed, so the expression is
   * fixed up against no prolog variables.
   */
  public static void fixVarDecls(XSource operator) throws XQueryException {
    assert operator != null;
    Iterator prologVariables = operator.hasStaticContext() ? operator.getStaticContext().getPrologVariables() : EmptyIterator.Instance;
    ExprFixupVarDecls.fixupVarDecls(operator.getExpression(), prologVariables);
  }


  /**
   * Returns the expression held by operator kinds that have one. XLet, XRename, XReturn,
   * XSequence, XUngroup and XWindow give null. Any other kind, such as XProject or XDeclare, fails
   * the assertion, or gives null when assertions are off.
   */
  public static Expression getExpression(XOperator operator) throws XQueryException {
    assert operator != null;

    switch (operator.getOperatorKind ()) {
      case XOperator.XDJOIN: {
        return ((XDJoin) operator).getExpression();
      }
      case XOperator.XEVALUATE: {
        return ((XEvaluate) operator).getExpression();
      }
      case XOperator.XEVERY: {
        return ((XEvery) operator).getExpression();
      }
      case XOperator.XIF: {
        return ((XIf) operator).getExpression();
      }
      case XOperator.XJOIN: {
        return ((XJoin) operator).getExpression();
      }
      case XOperator.XLET: {
        return null;
      }
      case XOperator.XRENAME: {
        return null;
      }
      case XOperator.XRETURN: {
        return null;
      }
      case XOperator.XSELECT: {
        return ((XSelect) operator).getExpression();
      }
      case XOperator.XSEQUENCE: {
        return null;
      }
      case XOperator.XSOME: {
        return ((XSome) operator).getExpression();
      }
      case XOperator.XSORT: {
        return ((XSort) operator).getExpression();
      }
      case XOperator.XSOURCE: {
        return ((XSource) operator).getExpression();
      }
      case XOperator.XTAG: {
        return ((XTag) operator).getExpression();
      }
      case XOperator.XUNGROUP: {
        return null;
      }
      case XOperator.XFUNCTION: {
        return ((XFunction) operator).getExpression();
      }
      case XOperator.XUPDATE: {
        return ((XUpdate) operator).getExpression();
      }
      case XOperator.XWINDOW: {
        return null;
      }
      default        : {
        assert false : "Unexpected operator " + operator;
        return null;
      }
    }
  }


  /**
   * The checks run in a fixed order and the first match wins: SQL table function, SQL update,
   * pass-through, SQL adapter extension, external function. Anything left is a user function whose
   * source id comes from the algebra registered under its name.
   */
  public static SourceId getSourceId(XFunction operator, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert operator != null;
    assert algebraPrepareContext != null;

    if (ExprUtil.isSqlTableFunction(operator.getExpression(), algebraPrepareContext)) {
      return SourceId.getSourceId(algebraPrepareContext, (FunctionCall) operator.getExpression());
    }
    if (operator.isSqlUpdate()) {
      return operator.getSourceId();
    }
    // A pass-through function maps to the SQL adapter extension's source if its pass-through info
    // says so, and to the built-in XQuery source otherwise.
    if (operator.isPassThrough()) {
      PassThroughInfo passThroughInfo = operator.getPassThroughInfo();
      if (passThroughInfo.isSqlAdapterExtension()) {
        String source = SourceId.getSourceFromSqlAdapterExtension(algebraPrepareContext);
        return new SourceId(source, 1);
      }
      else {
        return SourceId.SOURCEID_BUILTIN_XQUERY;
      }
    }

    if (operator.isSqlAdapterExtension()) {
      return SourceId.getSourceId(algebraPrepareContext, (FunctionCall) operator.getExpression());
    }

    if (operator.isExternal()) {
      return SourceId.SOURCEID_BUILTIN_XQUERY;
    }

    // The function's algebra must be registered under this name; a missing algebra would make the
    // next line throw NullPointerException.
    String name = operator.getName();
    Algebra algebra = algebraPrepareContext.getAlgebra(name);
    return algebra.getSourceId();
  }


  /**
   * Returns the SourceId of the operator of the sourceInst, which is either an XSource or an XFunction.
   * If the operator is an XFunction then the sourceId of the function will be returned.
   *
   * @param sourceInst wraps an XSource or an XFunction.
   * @param algebraPrepareContext the algebraPrepareContext.
   * @return the sourceId.
   * @throws XQueryException if the sourceId of the XFunction cannot be determined.
   */
  public static SourceId getSourceId(SourceInst sourceInst, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert sourceInst != null;
    assert sourceInst != SourceInst.SOURCEINST_NONE;
    assert sourceInst != SourceInst.SOURCEINST_BUILTIN_XQUERY;
    assert algebraPrepareContext != null;

    // Sentinel SourceInst values carry no operator, which is why the asserts above exclude them.
    XOperator operator = sourceInst.getXOperator();
    assert operator != null;
    assert operator.getOperatorKind() == XOperator.XSOURCE ||
           operator.getOperatorKind() == XOperator.XFUNCTION;

    if (operator.getOperatorKind() == XOperator.XSOURCE) {
      return ((XSource)operator).getSourceId();
    } else {
      return getSourceId((XFunction)operator, algebraPrepareContext);
    }
  }


  /**
   * Union of the children's declared variables, collected into a new HashSet.
   */
  public static Set getAllDeclaredVariablesChildren(XMultiAryOperator operator) {
    assert operator != null;

    Set allDeclaredVariables = new HashSet();
    Iterator it = operator.iterator();
    while (it.hasNext()) {
      XOperator child = (XOperator) it.next();
      allDeclaredVariables.addAll(child.getAllDeclaredVariables());
    }

    return allDeclaredVariables;
  }


  public static Set getAllDeclaredVariablesChildren(XIf operator) {
    assert operator != null;

    int thenSize = operator.getThenChild().getAllDeclaredVariables().size();
    int elseSize = operator.getElseChild().getAllDeclaredVariables().size();
    int size = thenSize + elseSize;

    // The set is sized by adding the two branch counts. When the branches declare the same name
    // the size is an upper bound: {$a} and {$a} reserve 2 and hold 1. When both are empty, the
    // immutable empty set from getVarSet is returned untouched.
    Set allDeclaredVariables = getVarSet(size);
    // The empty-branch guards keep addAll from being called on that immutable empty set.
    if (thenSize > 0) {
      allDeclaredVariables.addAll(operator.getThenChild().getAllDeclaredVariables());
    }
    if (elseSize > 0) {
      allDeclaredVariables.addAll(operator.getElseChild().getAllDeclaredVariables());
    }

    return allDeclaredVariables;
  }


  /**
   * Goes through every algebra and sorts each XDeclare-declared variable into a used-once set or a
   * used-more set. Only variables declared by an XDeclare are considered. The used-once set is
   * returned.
   */
  public static Set getAllExternalVariablesUsedOnce(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    assert algebraPrepareContext != null;

    // Variables declared by XDeclare operators, split by how often they are used
    HashSet allExternalVariablesUsedOnce = new HashSet();
    HashSet allExternalVariablesUsedMultipleTimes = new HashSet();

    Iterator algebraNames = algebraPrepareContext.getAlgebras();
    while (algebraNames.hasNext()) {
      String name = (String) algebraNames.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);
      assert algebra != null;
      XOperator root = algebra.getRoot();
      assert root != null;

      Set allVariablesUsedOnce = AlgebraGetAllVariablesUsedOnce.getAllVariablesUsedOnce(root, false);
      assert allVariablesUsedOnce != null;

      // A declared variable counts as used once only if it is declared in a single
      // algebra and used once there.
      XDeclare xdeclare = XDeclare.findXDeclare(root);
      // An algebra with no XDeclare contributes nothing.
      if (xdeclare != null) {

        // Keep track of all the XDeclared variables
        Iterator declaredVariables = xdeclare.getAllDeclaredVariables().iterator();
        while (declaredVariables.hasNext()) {
          String variable = (String) declaredVariables.next();

          // A variable already counted once is seen again in a second algebra and moves to the
          // used-more set. Example: $x is used once in algebra A and declared again in B, so it
          // ends up in used-more.
          if (allExternalVariablesUsedOnce.contains(variable)) {
            boolean isRemoved = allExternalVariablesUsedOnce.remove(variable);
            assert isRemoved;
            boolean isAdded = allExternalVariablesUsedMultipleTimes.add(variable);
            assert isAdded;
          }
          else if (!allExternalVariablesUsedMultipleTimes.contains(variable)) {
            // The first sighting of a variable goes to used-once only if this algebra uses it
            // exactly once. A variable already in used-more stays there.
            if (allVariablesUsedOnce.contains(variable)) {
              boolean isAdded = allExternalVariablesUsedOnce.add(variable);
              assert isAdded;
            }
            else {
              boolean isAdded = allExternalVariablesUsedMultipleTimes.add(variable);
              assert isAdded;
            }
          }
        }
      }
    }

    return allExternalVariablesUsedOnce;
  }


  /**
   * A null set from the algebra is replaced by the shared immutable empty set, so callers must not
   * add to the result.
   */
  public static Set getAllVariablesSqlUpdate(Algebra algebra) {
    Set allVariablesSqlUpdate = algebra.getAllVariablesSqlUpdate();
    if (allVariablesSqlUpdate == null) {
      allVariablesSqlUpdate = Collections.EMPTY_SET;
    }
    return allVariablesSqlUpdate;
  }


  /**
   * Returns all the names of the algebras that are defined in
   * non-external prolog variables.
   *
   * @param algebraPrepareContext
   *   The AlgebraPrepareContext
   * @return
   *   The set of algebra names
   */
  public static Set getAllNonExternalPrologVariables(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    Set allNonExternalPrologVariables = new HashSet();
    Iterator it = algebraPrepareContext.getAlgebras();
    while (it.hasNext()) {
      String name = (String) it.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);
      // Only algebras of TYPE_VARIABLE are selected. Names are unique keys, so every add succeeds.
      if (algebra.getType() == Algebra.TYPE_VARIABLE) {
        boolean isAdded = allNonExternalPrologVariables.add(name);
        assert isAdded;
      }
    }
    return allNonExternalPrologVariables;
  }


  public static int getNrOfExternalPrologVariablesUsedOnceWithXQTypeNode(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    assert ((PrepareContextImpl) algebraPrepareContext).getStaticContext() != null;
    StaticContext staticContext = ((PrepareContextImpl) algebraPrepareContext).getStaticContext();
    Set allExternalVariables = ((PrepareContextImpl) algebraPrepareContext).getAllExternalVariablesUsedOnce();
    int nrOfProlog = 0;
    // Short-circuits to 0 when the prepare context's used-once set is empty.
    if (!allExternalVariables.isEmpty()) {
      Iterator it = staticContext.getPrologVariables();
      while (it.hasNext()) {
        VarDecl varDecl = (VarDecl) it.next();
        if (varDecl.isExternal() &&
            varDecl.getXQTypeOrNone().isNode()) {
          // Matching uses the local part of the declared name only, so the namespace prefix plays
          // no part in the lookup.
          String variable = varDecl.getName().getLocalPart();
          if (allExternalVariables.contains(variable)) {
            nrOfProlog++;
          }
        }
      }
    }
    return nrOfProlog;
  }


  /**
   * Collects the target variables of copying XLets under the transform's variables child.
   */
  public static ArrayList getAllCopiedVariables(XTransform operator) {
    assert operator != null;
    ArrayList allCopiedVariables = new ArrayList();
    XOperator variablesChild = operator.getVariablesChild();
    addAllCopiedVariables(variablesChild, allCopiedVariables);
    return allCopiedVariables;
  }


  private static void addAllCopiedVariables(XOperator operator, ArrayList allCopiedVariables) {
    assert operator != null;
    assert operator.getOperatorKind() == XOperator.XLET ||
           operator.getOperatorKind() == XOperator.XDJOIN ||
           operator.getOperatorKind() == XOperator.XJOIN ||
           operator.getOperatorKind() == XOperator.XPROJECT ||
           operator.getOperatorKind() == XOperator.XSOURCE;
    assert allCopiedVariables != null;

    // Descends through XProject and through both sides of XJoin and XDJoin, left before right. An
    // XSource adds nothing, and a non-copy XLet ends the walk on that branch.
    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.isCopy()) {
        allCopiedVariables.add(xlet.getTargetVariable());
      }
    }
    else if (operator.getOperatorKind() == XOperator.XPROJECT) {
      XProject xproject = (XProject) operator;
      addAllCopiedVariables(xproject.getChild(), allCopiedVariables);
    }
    else if (operator.getOperatorKind() == XOperator.XDJOIN ||
             operator.getOperatorKind() == XOperator.XJOIN) {
      XJoinOperator xjoinOperator = (XJoinOperator) operator;
      addAllCopiedVariables(xjoinOperator.getLeftChild(), allCopiedVariables);
      addAllCopiedVariables(xjoinOperator.getRightChild(), allCopiedVariables);
    }
  }


  /**
   * Maps each copied variable's origin to its copy, keyed by the XUngroup source and valued by the
   * XLet target.
   */
  public static Map getAllVariablesToCopy(XTransform operator) {
    assert operator != null;
    HashMap allVariablesToCopy = new HashMap();
    XOperator variablesChild = operator.getVariablesChild();
    addVariablesToCopy(variablesChild, allVariablesToCopy);
    return allVariablesToCopy;
  }


  private static void addVariablesToCopy(XOperator operator, Map allVariablesToCopy) {
    assert operator != null;
    assert operator.getOperatorKind() == XOperator.XLET ||
           operator.getOperatorKind() == XOperator.XDJOIN ||
           operator.getOperatorKind() == XOperator.XJOIN ||
           operator.getOperatorKind() == XOperator.XPROJECT ||
           operator.getOperatorKind() == XOperator.XSOURCE;
    assert allVariablesToCopy != null;

    if (operator.getOperatorKind() == XOperator.XLET) {
      XLet xlet = (XLet) operator;
      if (xlet.isCopy()) {
        assert xlet.getChild().getOperatorKind() == XOperator.XUNGROUP;
        XUngroup xungroup = (XUngroup) xlet.getChild();
        // Example: a copy XLet(... -> $c) over XUngroup($orig -> ...) adds $orig -> $c. A later
        // copy of the same origin overwrites the earlier entry.
        allVariablesToCopy.put(xungroup.getSourceVariable(), xlet.getTargetVariable());
      }
    }
    else if (operator.getOperatorKind() == XOperator.XPROJECT) {
      XProject xproject = (XProject) operator;
      addVariablesToCopy(xproject.getChild(), allVariablesToCopy);
    }
    else if (operator.getOperatorKind() == XOperator.XDJOIN ||
             operator.getOperatorKind() == XOperator.XJOIN) {
      XJoinOperator xjoinOperator = (XJoinOperator) operator;
      addVariablesToCopy(xjoinOperator.getLeftChild(), allVariablesToCopy);
      addVariablesToCopy(xjoinOperator.getRightChild(), allVariablesToCopy);
    }
  }

  /**
   * Takes the first entry of the list, which the assertion requires to hold exactly one
   * configuration.
   */
  public static SqlAdapterConfig getSqlAdapterConfig(MediatorConfig mediatorConfig) {
    assert mediatorConfig != null;
    assert AlgebraUtil.isOneSqlAdapterConfig(mediatorConfig);

    List sqlAdaptersConfigs = mediatorConfig.getSqlAdaptersConfig();
    SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig) sqlAdaptersConfigs.get(0);

    return sqlAdapterConfig;
  }


  /**
   * Reads the configuration through the context's connection, with the same single-adapter
   * requirement.
   */
  public static SqlAdapterConfig getSqlAdapterConfig(AlgebraPrepareContext algebraPrepareContext) {
    assert algebraPrepareContext != null;
    MediatorConfig mediatorConfig = algebraPrepareContext.getConnection().getMediatorConfig();
    return getSqlAdapterConfig(mediatorConfig);
  }

  /**
   * Looks up one of the mediator's named sub-connections.
   */
  public static XMLConnection getXMLConnection(AlgebraPrepareContext algebraPrepareContext, String name) {
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.getConnection() != null;
    assert name != null;

    MediatorConnection connection = algebraPrepareContext.getConnection();
    XMLConnection xmlConnection = connection.getConnectionByName(name);

    return xmlConnection;
  }


  /**
   * Picks a set implementation by the expected size. A size of 0 gives the immutable
   * Collections.EMPTY_SET, which throws on add; 1 gives VarSingleton; 3, for example, gives
   * VarFixedSizedSet(3).
   */
  public static Set getVarSet(int size) {
    assert size >= 0;

    if (size == 0) {
      return Collections.EMPTY_SET;
    }
    if (size == 1) {
      return new VarSingleton();
    }
    // > 1
    return new VarFixedSizedSet(size);
  }


  /**
   * Adds an expression location mapping between a variable and a variable alias.
   *
   * @param variable the variable.
   * @param alias the alias for the variable.
   * @param algebra the algebra the variable occur in.
   */
  public static void addExpressionLocationMapping(String variable, String alias, Algebra algebra)
  {
    assert variable != null;
    assert alias != null;
    assert variable.compareTo(alias) != 0;

    assert algebra != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;

    // The alias is recorded in the static context shared by the whole prepare context. The
    // variable and the alias must differ.
    StaticContext staticContext = algebra.getAlgebraPrepareContext().getStaticContext();
    staticContext.addExpressionLocationMappingAlias(variable, alias);
  }


  /**
   * The support overloads for XEvaluate, XFunction, XIf, XJoinOperator, XSelect and XTag all read
   * the operator's ExprInfo for one concrete source. They return the boxed Boolean exactly as
   * ExprInfo gives it.
   */
  public static Boolean getExpressionSupportedBySource(XEvaluate operator, SourceId sourceId) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    return getExpressionSupportedBySource(exprInfo, sourceId);
  }

  /**
   * Returns the supported value for a source in the XFunction.
   *
   * @param operator
   *   the operator
   * @param sourceId
   *   the sourceId
   * @return
   *   true if supported
   *   false if not supported
   */
  public static Boolean getExpressionSupportedBySource(XFunction operator, SourceId sourceId) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    return getExpressionSupportedBySource(exprInfo, sourceId);
  }


  /**
   * XIf variant of the support lookup.
   */
  public static Boolean getExpressionSupportedBySource(XIf operator, SourceId sourceId) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    return getExpressionSupportedBySource(exprInfo, sourceId);
  }


  /**
   * Returns the supported value for a source in the XJoinOperator.
   *
   * @param operator
   *   the operator
   * @param sourceId
   *   the sourceId
   * @return
   *   true if supported
   *   false if not supported
   */
  public static Boolean getExpressionSupportedBySource(XJoinOperator operator, SourceId sourceId) {
    assert operator != null;
    // A join without an expression is rejected by the assertion, since there would be nothing for
    // a source to evaluate.
    assert operator.getExpression() != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    return getExpressionSupportedBySource(exprInfo, sourceId);
  }


  /**
   * Returns the supported value for a source in the XSelect.
   *
   * @param operator
   *   the operator
   * @param sourceId
   *   the sourceId
   * @return
   *   true if supported
   *   false if not supported
   */
  public static Boolean getExpressionSupportedBySource(XSelect operator, SourceId sourceId) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    return getExpressionSupportedBySource(exprInfo, sourceId);
  }


  /**
   * Returns the supported value for a source in the XTag.
   *
   * @param operator
   *   the operator
   * @param sourceId
   *   the sourceId
   * @return
   *   true if supported
   *   false if not supported
   */
  public static Boolean getExpressionSupportedBySource(XTag operator, SourceId sourceId) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    return getExpressionSupportedBySource(exprInfo, sourceId);
  }


  /**
   * Returns the supported value for a source in the ExprInfo.
   *
   * @param exprInfo
   *   the exprInfo
   * @param sourceId
   *   the sourceId
   * @return
   *   true if supported
   *   false if not supported
   */
  private static Boolean getExpressionSupportedBySource(ExprInfo exprInfo, SourceId sourceId) {
    assert exprInfo != null;
    assert sourceId != null;

    return exprInfo.getSupportedBySource(sourceId);
  }


  /**
   * True only when the context is flagged supported and the requested source is a file or the
   * built-in XQuery source. An SQL source, for example, gives false even in a supported context.
   */
  public static boolean isSupportedBySource(AlgebraPrepareContext algebraPrepareContext, SourceId sourceId) {
    assert algebraPrepareContext != null;
    assert sourceId != null;
    assert sourceId != SourceId.SOURCEID_NONE;

    boolean isSupported = false;

    // Find supported setting from algebraPrepareContext
    if (algebraPrepareContext.isSupported()) {
      // A supported context is expected to be working on a file or built-in XQuery source itself.
      assert algebraPrepareContext.getSourceId().isFile() ||
             algebraPrepareContext.getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY;
      // Only file and built-in XQuery sources are supported
      if (sourceId.isFile() ||
          sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
        isSupported = true;
      }
    }

    return isSupported;
  }


  /**
   * Recognises the typeswitch shape by an instance-of expression as the if condition.
   */
  public static boolean isTypeSwitch(XIf operator) {
    assert operator != null;
    boolean isTypeSwitch = false;
    Expression expression = operator.getExpression();
    if (expression.getExpressionKind() == Expression.INSTANCEOF_EXPR) {
      isTypeSwitch = true;
    }
    return isTypeSwitch;
  }


  /**
   * Sets the change the expression can be supported by a source
   *
   * @param operator the operator.
   * @param sourceId the sourceId.
   * @param isSupported indicates if it is supported or not.
   */
  public static void setExpressionSupportedBySource(XEvaluate operator, SourceId sourceId, boolean isSupported) {
    // The setters mirror the getters: each writes one per-source flag into the operator's
    // ExprInfo, and only single concrete sources are accepted.
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    setExpressionSupportedBySource(exprInfo, sourceId, isSupported);
  }



  /**
   * Sets the change the expression can be supported by a source
   *
   * @param operator the operator.
   * @param sourceId the sourceId.
   * @param isSupported indicates if it is supported or not.
   */
  public static void setExpressionSupportedBySource(XFunction operator, SourceId sourceId, boolean isSupported) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    setExpressionSupportedBySource(exprInfo, sourceId, isSupported);
  }


  /**
   * XIf variant of the support setter.
   */
  public static void setExpressionSupportedBySource(XIf operator, SourceId sourceId, boolean isSupported) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    setExpressionSupportedBySource(exprInfo, sourceId, isSupported);
  }


  /**
   * Sets the change the expression can be supported by a source
   *
   * @param operator the operator.
   * @param sourceId the sourceId.
   * @param isSupported indicates if it is supported or not.
   */
  public static void setExpressionSupportedBySource(XJoinOperator operator, SourceId sourceId, boolean isSupported) {
    assert operator != null;
    assert operator.getExpression() != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    setExpressionSupportedBySource(exprInfo, sourceId, isSupported);
  }


  /**
   * Sets the change the expression can be supported by a source
   *
   * @param operator the operator.
   * @param sourceId the sourceId.
   * @param isSupported indicates if it is supported or not.
   */
  public static void setExpressionSupportedBySource(XSelect operator, SourceId sourceId, boolean isSupported) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    setExpressionSupportedBySource(exprInfo, sourceId, isSupported);
  }


  /**
   * Sets the change the expression can be supported by a source
   *
   * @param operator the operator.
   * @param sourceId the sourceId.
   * @param isSupported indicates if it is supported or not.
   */
  public static void setExpressionSupportedBySource(XTag operator, SourceId sourceId, boolean isSupported) {
    assert operator != null;
    assert sourceId != null;
    assert isSingleSource(sourceId);

    ExprInfo exprInfo = operator.getExprInfo();
    setExpressionSupportedBySource(exprInfo, sourceId, isSupported);
  }


  /**
   * Sets the change the expression can be supported by a source
   *
   * @param exprInfo the exprInfo.
   * @param sourceId the sourceId.
   * @param isSupported indicates if it is supported or not.
   */
  private static void setExpressionSupportedBySource(ExprInfo exprInfo, SourceId sourceId, boolean isSupported) {
    // ExprInfo takes the flag first and the source second, the reverse of this method's
    // parameters.
    exprInfo.setSupportedBySource(isSupported, sourceId);
  }


  /**
   * Creates one fresh XMLUpdateBatch for each named SQL update source and registers it in the
   * update batch context under that name. The context must be in SQL-update mode and the name set
   * must not be empty.
   */
  public static void createAllXMLUpdateBatch(AlgebraPrepareContext algebraPrepareContext,
                                             Set allSqlUpdateSource)
      throws XQueryException {
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.isSqlUpdate();
    assert algebraPrepareContext.getUpdateBatchContext() != null;
    assert allSqlUpdateSource != null;
    assert !allSqlUpdateSource.isEmpty();

    UpdateBatchContext updateBatchContext = algebraPrepareContext.getUpdateBatchContext();
    MediatorConnection mediatorConnection = algebraPrepareContext.getConnection();
    assert mediatorConnection != null;
    Iterator it = allSqlUpdateSource.iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      // Each name must resolve to a connection on the mediator connection. getXMLUpdateBatch
      // asserts both the connection and the new batch.
      XMLUpdateBatch xmlUpdateBatch = getXMLUpdateBatch(mediatorConnection, name);
      assert xmlUpdateBatch != null;
      updateBatchContext.addXMLUpdateBatch(name, xmlUpdateBatch);
    }
  }


  /**
   * Resolves the named sub-connection and asks it for a new update batch.
   */
  private static XMLUpdateBatch getXMLUpdateBatch(MediatorConnection mediatorConnection, String name) throws XQueryException {
    assert mediatorConnection != null;
    assert name != null;

    XMLConnection xmlConnection = mediatorConnection.getConnectionByName(name);
    assert xmlConnection != null;

    XMLUpdateBatch xmlUpdateBatch = xmlConnection.createXMLUpdateBatch();
    assert xmlUpdateBatch != null;

    return xmlUpdateBatch;
  }


  /**
   * Returns all the algebras kept by the AlgebraPrepareContext
   * which are called once.
   *
   * @param algebraPrepareContext
   *   The AlgebraPrepareContext
   * @return
   *   The set of algebras
   */
  public static Set getAllAlgebraCalledOnce(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
    // No null check is made on the context. The set holds Algebra objects, while the overload
    // below returns names.
    Set allAlgebraCalledOnce = new HashSet();
    Iterator it = algebraPrepareContext.getAlgebras();
    while (it.hasNext()) {
      String name = (String) it.next();
      Algebra algebra = algebraPrepareContext.getAlgebra(name);

      if (algebra.isCalledOnce()) {
        allAlgebraCalledOnce.add(algebra);
      }
    }
    return allAlgebraCalledOnce;
  }

  /**
   * Returns the names of the algebras referenced by the specified algebra
   * which are called once.
   *
   * @param algebraPrepareContext
   *   The AlgebraPrepareContext
   * @param name
   *   The name of the algebra
   * @return
   *   The list of algebra names
   * @throws XQueryException
   *   If something fails in getAllAlgebraReferences.
   */
  public static List getAllAlgebraCalledOnce(AlgebraPrepareContext algebraPrepareContext, String name) throws XQueryException {
    assert algebraPrepareContext != null;
    assert name != null;
    assert algebraPrepareContext.getAlgebra(name) != null;

    // Reads the references the algebra already holds, so these must have been computed beforehand.
    // Names are added in the set's iteration order.
    Algebra algebra = algebraPrepareContext.getAlgebra(name);
    Set allAlgebraReferenced = algebra.getAllAlgebraReferences(); // this AlgebraUtil method does not calculate the algebraReferences!!!
    ArrayList allAlgebraCalledOnce = new ArrayList();
    Iterator it = allAlgebraReferenced.iterator();
    while (it.hasNext()) {
      Algebra next = (Algebra) it.next();
      if (next.isCalledOnce()) {
        allAlgebraCalledOnce.add(next.getName());
      }
    }
    return allAlgebraCalledOnce;
  }


  /**
   * Returns all the variables whose counter is one.
   *
   * @param variableToCounterMapping variable with a counter mapping.
   *
   * @return all the variables which are used only once
   */
  public static Set getAllVariablesUsedOnce(Map variableToCounterMapping) throws XQueryException {
    assert variableToCounterMapping != null;
    // An empty map returns the immutable empty set without calling Counter. Otherwise the result
    // holds the keys whose counter is one; for example, {$a: 1, $b: 2} gives {$a}.
    if (!variableToCounterMapping.isEmpty()) {
      // Find all variables that are used only once
      Set allVariablesUsedOnce = Counter.getAllKeyWithCounterOne(variableToCounterMapping);
      return allVariablesUsedOnce;
    }
    return Collections.EMPTY_SET;
  }


  /**
   * Builds the root of a view for a projection inside the algebra. A projection with no external
   * variables is its own root. Otherwise the result is XProject(same variables,
   * XDJoin(XDeclare(externals), operator)), which isLink(XProject, XProject) recognises.
   */
  private static XOperator getRoot(Algebra algebra, XProject operator) throws XQueryException {
    assert algebra != null;
    assert algebra.getRoot() != null;
    assert algebra.getType() != Algebra.TYPE_VIEW;
    assert operator != null;

    XOperator root = algebra.getRoot();

    Set allExternalVariables = operator.getAllExternalVariables();
    XOperator rootAlgebraView = operator;
    if (!allExternalVariables.isEmpty()) {
      XDeclare xdeclare = new XDeclare();
      Iterator it = allExternalVariables.iterator();
      while (it.hasNext()) {
        String variable = (String) it.next();

        QName qname = new QName(variable);
        VarDecl varDecl = new VarDecl(VarDecl.PROLOG, qname);
        // An external variable that has its own algebra in the prepare context is declared as
        // non-external, since its value is defined by that algebra.
        if (algebra.getAlgebraPrepareContext().getAlgebra(variable) != null) {
          varDecl.setExternal(false);
        }

        // Each declared type is taken from the whole algebra's root, not from the projected
        // subtree.
        XQType xqtype = AlgebraGetXQTypeVariable.getXQTypeVariable(root, variable);
        assert xqtype != null;

        varDecl.setXQType(xqtype);
        XDeclare.Var var = new XDeclare.Var(varDecl);
        xdeclare.addVariable(var);
      }
      xdeclare.calculateVariables();
      xdeclare.calculateQuantifiers(algebra);

      // The XDeclare sits on the left, so its variables flow into the projected operator through
      // the dependent join.
      XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(xdeclare, operator, algebra);

      rootAlgebraView = AlgebraUtil.createXProjectVarQfyCal(operator.getVariables(), xdjoin, algebra);
    }
    else {
      rootAlgebraView = operator;
    }
    return rootAlgebraView;
  }


  /**
   * Wraps the view root in a new TYPE_VIEW algebra that shares the name, module URI, location URI
   * and prepare context of the source algebra. The operator must not be that algebra's root.
   */
  public static Algebra getView(Algebra algebra, XProject operator) throws XQueryException {
    assert algebra != null;
    assert algebra.getType() != Algebra.TYPE_VIEW;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getRoot() != null;
    assert operator != null;
    assert algebra.getRoot() != operator;

    XOperator root = getRoot(algebra, operator);
    Algebra view = new Algebra(Algebra.TYPE_VIEW, algebra.getName(), algebra.getModuleURI(), algebra.getLocationURI(), root, algebra.getAlgebraPrepareContext());

    return view;
  }


  /**
   * Returns all the UDFs.
   *
   * @param algebra the algebra that might contain UDFs.
   * @return all the UDFs.
   */
  public static Set getAllUdf(Algebra algebra) throws XQueryException {
    // Keeps only calls that are not built-in functions. The set holds each FunctionDecl once, even
    // when the same declaration is called from several XFunctions.
    assert algebra != null;
    ArrayList allXFunction = AlgebraGetAllXFunction.getAllXFunction(algebra);

    Set allUdf = new HashSet();
    Iterator it = allXFunction.iterator();
    while (it.hasNext()) {
      XFunction xfunction = (XFunction) it.next();
      FunctionCall functionCall = (FunctionCall) xfunction.getExpression();
      if (!functionCall.isBuiltInFunction()) {
        FunctionDecl functionDecl = xfunction.getFunctionDeclaration();
        allUdf.add(functionDecl);
      }
    }
    return allUdf;
  }


  /**
   * Remove the specified algebra from the algebraPrepareContext.
   *
   * @param name the name of algebra to be removed
   * @param algebraPrepareContext contains the algebra
   * @param isRemoveFromModuleStaticContext true if removal from ModuleStaticContext should be made
   */
  public static void removeAlgebra(String name, AlgebraPrepareContext algebraPrepareContext, boolean isRemoveFromModuleStaticContext) {
    assert name != null;
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.getAlgebra(name) != null;
    assert algebraPrepareContext.getAlgebra(name).getType() != Algebra.TYPE_MAIN;

    // The main algebra is never removed; the asserts check its type before and after removal.
    Algebra algebra = algebraPrepareContext.removeAlgebra(name);
    assert algebra != null;
    assert algebra.getType() != Algebra.TYPE_MAIN;

    if (isRemoveFromModuleStaticContext) {
      // remove the function or variable declaration from the module static context
      if (algebra.getType() == Algebra.TYPE_FUNCTION) {
        // A function algebra is removed from its module by name and arity, so overloads with other
        // arities stay.
        FunctionDecl functionDecl = (FunctionDecl) algebra.getOriginalExpression();
        QName qname = functionDecl.getName();
        int arity = functionDecl.nrOfParameters();
        ModuleStaticContext moduleStaticContext = algebraPrepareContext.getStaticContext().getModuleOfFunction(qname, arity);

        moduleStaticContext.removeUserDefinedFunction(qname, arity);
      }
      else {
        // Every algebra that is not a function is treated here as a variable, and its original
        // expression is cast to VarDecl.
        VarDecl varDecl = (VarDecl) algebra.getOriginalExpression();
        QName qname = varDecl.getName();
        ModuleStaticContext moduleStaticContext = algebraPrepareContext.getStaticContext().getModuleOfVariable(qname);

        moduleStaticContext.removeVariable(qname);
      }
    }
  }


  /**
   * Remove all algebras (list of algebra names) from the algebraPrepareContext.
   *
   * @param allAlgebraToRemove all the algebras that should be removed
   * @param algebraPrepareContext contains all the algebras
   * @param isRemoveFromModuleStaticContext true if removal from ModuleStaticContext should be made
   */
  public static void removeAllAlgebra(List allAlgebraToRemove, AlgebraPrepareContext algebraPrepareContext, boolean isRemoveFromModuleStaticContext) {
    assert allAlgebraToRemove != null;
    assert !allAlgebraToRemove.isEmpty();
    assert !allAlgebraToRemove.contains(":main:"); // the main algebra is never removed

    assert algebraPrepareContext != null;
    // Names are removed one by one in list order, each with the same module-context option.
    Iterator it = allAlgebraToRemove.iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      AlgebraUtil.removeAlgebra(name, algebraPrepareContext, isRemoveFromModuleStaticContext);
    }
  }


  /**
   * Transforms the query body into algebras. If requested the query body
   * is first normalized.
   *
   * <br/><b>Assumes</b>
   * <ul>
   *   <li>precondition: algebraPrepareContext is not null</li>
   *   <li>precondition: algebraPrepareContext.getStaticContext() is not null</li>
   *   <li>precondition: algebraPrepareContext.getTypeVisitor() is not null</li>
   *   <li>precondition: mainQueryBody is not null</li>
   * </ul><br/>
   *
   * &nbsp;
   *
   * @param algebraPrepareContext
   *   is the AlgebraPrepareContext
   * @param mainQueryBody
   *   is the query body of the main query
   * @param doNormalization
   *   normalize the query body
   * @exception XQueryException
   *   will be thrown if a failure occurs during the generation
   */
  public static void generateInitialAlgebras(AlgebraPrepareContext algebraPrepareContext,
                                             Expression mainQueryBody,
                                             boolean doNormalization)
      throws XQueryException {
    assert algebraPrepareContext != null;
    assert algebraPrepareContext.getStaticContext() != null;
    assert algebraPrepareContext.getTypeVisitor() != null;
    assert mainQueryBody != null;

    Expression newMainQueryBody = mainQueryBody;

    // Optional normalization of the query body
    LogTimer.start("Mediator normalization");
    // The normalization timer runs even when normalization is skipped, so its start and stop
    // always pair up.
    if (doNormalization) {
      newMainQueryBody = Normalize.normalize(algebraPrepareContext, mainQueryBody);
    }
    LogTimer.stop();

    // Logs the body actually used, whether normalized or not, before it is turned into algebras.
    LogTimer.start("Mediator generate algebras");
    // Log the prepared query body
    newMainQueryBody.log(logger, "Prepare main query body");

    // Generate the algebras from the query body
    AlgebraGenerator.generate(algebraPrepareContext, newMainQueryBody);
    LogTimer.stop();
  }


  //
  // Replace variable
  //

  public static boolean replaceVariable(XDeclare operator, String oldVar, String newVar) throws XQueryException {
    // The replaceVariable overloads rename oldVar to newVar within a single operator and return
    // whether anything changed. None of them visits children or calls calculateVariables. This one
    // renames every XDeclare entry whose target is oldVar.
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;
    assert !operator.getAllDeclaredVariables().contains(newVar);
    assert !operator.getAllExternalVariables().contains(newVar);

    boolean isReplaced = false;
    Iterator variables = operator.getVariables().values().iterator();
    while (variables.hasNext()) {
      XDeclare.Var var = (XDeclare.Var) variables.next();
      assert var.getTargetVariable().compareTo(newVar) != 0;
      if (var.getTargetVariable().compareTo(oldVar) == 0) {
        var.setTargetVariable(newVar);
        isReplaced = true;
      }
    }
    return isReplaced;
  }


  /**
   * XDJoin delegates to the shared join-expression rename, passing isAllowed on to
   * ExprReplaceVarName.
   */
  public static boolean replaceVariable(XDJoin operator, String oldVar, String newVar, boolean isAllowed) throws XQueryException {
    return replaceVariable((XJoinOperator) operator, oldVar, newVar, isAllowed);
  }


  /**
   * Leaf operators share one rename: the target first, then the expression.
   */
  public static boolean replaceVariable(XEvaluate operator, String oldVar, String newVar) throws XQueryException {
    return replaceVariable((XLeafOperator) operator, oldVar, newVar);
  }


  /**
   * Quantifier operators share one rename: the target first, then the satisfies expression.
   */
  public static boolean replaceVariable(XEvery operator, String oldVar, String newVar) throws XQueryException {
    return replaceVariable((XQuantify) operator, oldVar, newVar);
  }


  public static boolean replaceVariable(XFunction operator, String oldVar, String newVar) throws XQueryException {
    return replaceVariable((XLeafOperator) operator, oldVar, newVar);
  }


  /**
   * The target is checked first. When it matches, the condition is left alone, so one call renames
   * either the target or the condition, never both.
   */
  public static boolean replaceVariable(XIf operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else {
      Expression expression = operator.getExpression();
      if (ExprReplaceVarName.replace(expression, oldVar, newVar)) {
        operator.setExpression(expression);
        isReplaced = true;
      }
    }
    return isReplaced;
  }


  /**
   * XJoin delegates to the shared join-expression rename.
   */
  public static boolean replaceVariable(XJoin operator, String oldVar, String newVar, boolean isAllowed) throws XQueryException {
    return replaceVariable((XJoinOperator) operator, oldVar, newVar, isAllowed);
  }


  public static boolean replaceVariable(XLet operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;
    assert !operator.getAllDeclaredVariables().contains(newVar);

    boolean isReplaced = false;
    // The target is checked before the source. If both equal oldVar, only the target is renamed in
    // this call.
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else if (operator.getSourceVariable().compareTo(oldVar) == 0) {
      operator.setSourceVariable(newVar);
      isReplaced = true;
    }
    return isReplaced;
  }


  public static boolean replaceVariable(XProject operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    Set variables = operator.getVariables();
    // oldVar is removed first. If newVar is already in the set, nothing is added and false is
    // returned even though oldVar is gone: {$a, $b} renamed from $a to $b becomes {$b} with result
    // false.
    if (variables.contains(oldVar)) {
      boolean isRemoved = variables.remove(oldVar);
      assert isRemoved;
      if(!variables.contains(newVar)) {
        boolean isAdded = variables.add(newVar);
        assert isAdded;
        isReplaced = true;
      }
    }
    return isReplaced;
  }


  /**
   * Slots are tried in the order target, positional variable, source, and only the first match is
   * renamed.
   */
  public static boolean replaceVariable(XRename operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;
    assert !operator.getAllDeclaredVariables().contains(newVar);

    boolean isReplaced = false;
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else if (operator.hasPositionalVariable() &&
        operator.getPositionalVariable().compareTo(oldVar) == 0) {
      operator.setPositionalVariable(newVar);
      isReplaced = true;
    }
    else if (operator.getSourceVariable().compareTo(oldVar) == 0) {
      operator.setSourceVariable(newVar);
      isReplaced = true;
    }
    return isReplaced;
  }


  /**
   * Only the target variable is renamed.
   */
  public static boolean replaceVariable(XReturn operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    return isReplaced;
  }


  /**
   * Renames inside the filter expression only, with isAllowed passed through.
   */
  public static boolean replaceVariable(XSelect operator, String oldVar, String newVar, boolean isAllowed) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    Expression expression = operator.getExpression();
    if (ExprReplaceVarName.replace(expression, oldVar, newVar, isAllowed)) {
      operator.setExpression(expression);
      isReplaced = true;
    }
    return isReplaced;
  }


  /**
   * Only the target variable is renamed; the children are not visited.
   */
  public static boolean replaceVariable(XSequence operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    return isReplaced;
  }


  /**
   * XSome delegates to the shared quantifier rename.
   */
  public static boolean replaceVariable(XSome operator, String oldVar, String newVar) throws XQueryException {
    return replaceVariable((XQuantify) operator, oldVar, newVar);
  }


  /**
   * Renames inside the order-by clause only.
   */
  public static boolean replaceVariable(XSort operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    OrderByClause expression = operator.getExpression();
    if (ExprReplaceVarName.replace(expression, oldVar, newVar)) {
      operator.setExpression(expression);
      isReplaced = true;
    }
    return isReplaced;
  }


  public static boolean replaceVariable(XSource operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;
    assert !operator.getAllDeclaredVariables().contains(newVar);
    assert !operator.getAllExternalVariables().contains(newVar);

    boolean isReplaced = false;
    String targetVariable = null;
    int expressionKind = operator.getExpression().getExpressionKind();
    // A FLWOR-backed source has no target variable, so for that kind only the expression is
    // searched.
    if (expressionKind != Expression.FLWOR_EXPR) {
      targetVariable = operator.getTargetVariable();
      if (targetVariable.compareTo(oldVar) == 0) {
        operator.setTargetVariable(newVar);
        isReplaced = true;
      }
    }
    // Replace all occurrences of oldVar with newVar in the expression
    Expression expression = operator.getExpression();
    // The expression is searched only when the target did not match. A non-FLWOR source is reset
    // together with its target, and a FLWOR source is reset alone.
    if (!isReplaced &&
        ExprReplaceVarName.replace(expression, oldVar, newVar)) {
      if (expressionKind != Expression.FLWOR_EXPR) {
        operator.setExpression(expression, targetVariable);
      }
      else {
        operator.setExpression((FLWORExpr) expression);
      }
      // When oldVar is an external variable of the source, its prolog declaration in the main
      // module is renamed as well.
      if (operator.getAllExternalVariables().contains(oldVar)) {
        ModuleStaticContext context = operator.getMainModule();
        QName oldQName = new QName(oldVar);
        VarDecl varDecl = context.getVariable(oldQName);
        context.removeVariable(oldQName);
        // The entry is removed while it can still be found under the old name. Only then is its
        // QName changed in place and the declaration added back under newVar.
        varDecl.getName().setLocalPart(newVar);
        context.addVariable(varDecl);
      }
      // Fix the variable declarations of the expression
      fixVarDecls(operator);

      // The set of SQL-update externals is re-keyed last, so it matches the new name.
      Set allExternalVariablesSqlUpdate = operator.getAllExternalVariablesSqlUpdate();
      if (allExternalVariablesSqlUpdate.contains(oldVar)) {
        boolean isRemoved = allExternalVariablesSqlUpdate.remove(oldVar);
        assert isRemoved;
        boolean isAdded = allExternalVariablesSqlUpdate.add(newVar);
        assert isAdded;
      }
      isReplaced = true;
    }

    return isReplaced;
  }


  public static boolean replaceVariable(XTag operator, String oldVar, String newVar) throws XQueryException {
    return replaceVariable((XLeafOperator) operator, oldVar, newVar);
  }


  /**
   * The target is checked before the source, and only one of them is renamed per call.
   */
  public static boolean replaceVariable(XUngroup operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;
    assert !operator.getAllDeclaredVariables().contains(newVar);
    assert !operator.getAllExternalVariables().contains(newVar);

    boolean isReplaced = false;
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else if (operator.getSourceVariable().compareTo(oldVar) == 0) {
      operator.setSourceVariable(newVar);
      isReplaced = true;
    }
    return isReplaced;
  }


  /**
   * XUpdate delegates to the shared leaf-operator rename.
   */
  public static boolean replaceVariable(XUpdate operator, String oldVar, String newVar) throws XQueryException {
    return replaceVariable((XLeafOperator) operator, oldVar, newVar);
  }


  private static boolean replaceVariable(XJoinOperator operator, String oldVar, String newVar, boolean isAllowed) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    Expression expression = operator.getExpression();
    // A join with no expression gives false, so renaming a variable through a plain join changes
    // nothing.
    if (expression != null &&
        ExprReplaceVarName.replace(expression, oldVar, newVar, isAllowed)) {
      operator.setExpression(expression);
      isReplaced = true;
    }
    return isReplaced;
  }

  private static boolean replaceVariable(XLeafOperator operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;

    Expression expression = operator.getExpression();
    // The target is checked first. The expression is searched only on a miss, with isAllowed fixed
    // to true.
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else if (ExprReplaceVarName.replace(expression, oldVar, newVar, true)) {
      operator.setExpression(expression);
      isReplaced = true;
    }
    return isReplaced;
  }


  private static boolean replaceVariable(XQuantify operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;

    // The target is checked first. The expression rename uses the ExprReplaceVarName overload
    // without the isAllowed flag.
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else {
      Expression expression = operator.getExpression();
      if (ExprReplaceVarName.replace(expression, oldVar, newVar)) {
        operator.setExpression(expression);
        isReplaced = true;
      }
    }
    return isReplaced;
  }


  /**
   * Replaces oldVar with newVar in the first variable of the XWindow that matches oldVar.
   *
   * @param operator XWindow.
   * @param oldVar the variable to replace.
   * @param newVar the new variable.
   * @return true if a variable was replaced.
   */
  public static boolean replaceVariable(XWindow operator, String oldVar, String newVar) throws XQueryException {
    assert operator != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    boolean isReplaced = false;
    // Window slots are tried in a fixed order: target, source, then the optional start and end
    // item variables. An optional slot is only compared when it is present.
    if (operator.getTargetVariable().compareTo(oldVar) == 0) {
      operator.setTargetVariable(newVar);
      isReplaced = true;
    }
    else if (operator.getSourceVariable().compareTo(oldVar) == 0) {
      operator.setSourceVariable(newVar);
      isReplaced = true;
    }
    else if (operator.hasStartItem() &&
        operator.getStartItem().compareTo(oldVar) == 0) {
      operator.setStartItem(newVar);
      isReplaced = true;
    }
    else if (operator.hasStartItemPosition() &&
        operator.getStartItemPosition().compareTo(oldVar) == 0) {
      operator.setStartItemPosition(newVar);
      isReplaced = true;
    }
    else if (operator.hasStartNextItem() &&
        operator.getStartNextItem().compareTo(oldVar) == 0) {
      operator.setStartNextItem(newVar);
      isReplaced = true;
    }
    else if (operator.hasStartPreviousItem() &&
        operator.getStartPreviousItem().compareTo(oldVar) == 0) {
      operator.setStartPreviousItem(newVar);
      isReplaced = true;
    }
    else if (operator.hasEndItem() &&
        operator.getEndItem().compareTo(oldVar) == 0) {
      operator.setEndItem(newVar);
      isReplaced = true;
    }
    else if (operator.hasEndItemPosition() &&
        operator.getEndItemPosition().compareTo(oldVar) == 0) {
      operator.setEndItemPosition(newVar);
      isReplaced = true;
    }
    else if (operator.hasEndNextItem() &&
        operator.getEndNextItem().compareTo(oldVar) == 0) {
      operator.setEndNextItem(newVar);
      isReplaced = true;
    }
    else if (operator.hasEndPreviousItem() &&
        operator.getEndPreviousItem().compareTo(oldVar) == 0) {
      operator.setEndPreviousItem(newVar);
      isReplaced = true;
    }

    return isReplaced;
  }


  public static void renameExpressionLocationMapping(Algebra algebra, String oldVar, String newVar) {
    assert algebra != null;
    assert algebra.getAlgebraPrepareContext() != null;
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    assert oldVar != null;
    assert newVar != null;
    assert oldVar.compareTo(newVar) != 0;

    StaticContext staticContext = algebra.getAlgebraPrepareContext().getStaticContext();
    // The rename result is checked only by the assertion, so with assertions off a missing mapping
    // goes unnoticed.
    boolean isRenamed = staticContext.renameExpressionLocationMapping(oldVar, newVar);
    assert isRenamed;
  }
}
