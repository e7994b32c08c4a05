package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Decides whether references to a for-variable, or its positional variable, in a where clause can
 * become context-item references, and builds the predicates that replace them.
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

  /**
   * Analyze the contents of a where clause to determine whether the references to the variable
   * (or its positional variable) can be replaced by the context item.
   */
  private boolean mayDenormalizeWhereClause(
      VarDecl varDecl, Expression predicate, ExpressionList varRefs) throws XQueryException {
    assert varDecl != null;
    assert predicate != null;
    assert varRefs != null;

    if (isAtomicNumeric(predicate.getXQTypeOrNone()))
      // a numeric predicate would be taken as a position
      return false;

    // The predicate already reads the outer context, which the rewritten references would then
    // share.
    if (dependsOnInitialContext(predicate))
      return false;
    Object varKey = varDecl.getName().getValueKey();
    Object posKey = varDecl.hasPositionalVar() ? varDecl.getPositionalVar().getName().getValueKey() : null;
    // Every reference to the bound or positional variable must pass; references to other variables
    // are skipped, and an empty list yields true.
    for (ExpressionIterator j = varRefs.iterator(); j.hasNext();) {
      VarName expr = (VarName) j.next();
      Object key = expr.getName().getValueKey();
      if (key.equals(varKey) || (posKey != null && key.equals(posKey))) {
        boolean ok = isContextualizable(expr, predicate);
        if (!ok)
          return false;
      }
    }
    return true;
  }

  private boolean isContextualizable(Expression expr, Expression predicate) {
    assert expr != null;
    assert predicate != null;

    Expression child = expr;

    // Walks from the reference up to the predicate; each ancestor must pass the outer context down
    // to the child it was reached from.
    for (Expression parent = expr.getParent(); parent != null; parent = parent.getParent()) {
      boolean found = true;

      if (tom_is_fun_sym_AxisStep(parent)) {
        // an axis step changes the context item
        found = false;
      } else if (tom_is_fun_sym_FilterExpr(parent)) {
        // only the filtered expression keeps the outer context, not its predicates
        found = child == tom_get_slot_FilterExpr_expression(parent);
      } else if (tom_is_fun_sym_PathExpr(parent)) {
        // only the first step of a path keeps the outer context
        ExpressionList steps = tom_get_slot_PathExpr_steps(parent);
        // A steps slot that is not a list, or is empty, leaves the path accepted.
        if (tom_is_fun_sym_ExpressionList(steps) && !tom_is_empty_ExpressionList_jtExpressionList(steps)) {
          found = child == tom_get_head_ExpressionList_jtExpressionList(steps);
        }
      }

      if (!found)
        return false;

      child = parent;
      // Ancestors above the predicate are not checked; if the predicate is never reached, every
      // ancestor up to the root must pass.
      if (parent == predicate)
        break;
    }
    return true;
  }

  /**
   * Determine if the normalized representation of a predicate is a chain of if expressions that,
   * for each type of NormalizeVisitor.predicateTruthAtomicTypes in turn, tests the temporary
   * variable for that type and compares the positional variable with the temporary variable
   * converted to that type.
   */
  private boolean isPredicateTruthIf(Expression expr, VarDecl tempVar, VarDecl posVar)
      throws XQueryException {
    assert expr != null;
    assert tempVar != null;
    assert posVar != null;
    // Starting at index 0 means the chain must cover every entry of predicateTruthAtomicTypes, in
    // order.
    return matchPredicateTruthIf(expr, tempVar, posVar, 0);
  }

  private boolean matchPredicateTruthIf(
      Expression expr, VarDecl tempVar, VarDecl posVar, int atn)
      throws XQueryException {
    assert expr != null;
    int one = 103;
    int eq = 200;

    // if ($l instance of T) then $p = T($l) else ...
    if (!(expr instanceof Expression) || !tom_is_fun_sym_IfExpr(expr))
      return false;
    Expression condition = tom_get_slot_IfExpr_ifExpression(expr);
    Expression thenExpr = tom_get_slot_IfExpr_thenExpression(expr);
    Expression elseExpr = tom_get_slot_IfExpr_elseExpression(expr);
    if (!tom_is_fun_sym_InstanceofExpr(condition))
      return false;
    Expression l = tom_get_slot_InstanceofExpr_expression(condition);
    Expression sequenceType = tom_get_slot_InstanceofExpr_sequenceType(condition);
    if (!tom_is_fun_sym_VarName(l) || !tom_is_fun_sym_SequenceType(sequenceType))
      return false;
    Expression atomicType = tom_get_slot_SequenceType_itemType(sequenceType);
    if (!tom_is_fun_sym_AtomicType(atomicType) || !tom_is_fun_sym_ComparisonExpr(thenExpr))
      return false;
    Expression p = tom_get_slot_ComparisonExpr_leftHandSide(thenExpr);
    Expression call = tom_get_slot_ComparisonExpr_rightHandSide(thenExpr);
    if (!tom_is_fun_sym_VarName(p) || !tom_is_fun_sym_FunctionCall(call))
      return false;
    Expression functionName = tom_get_slot_FunctionCall_name(call);
    ExpressionList args = tom_get_slot_FunctionCall_args(call);
    if (!tom_is_fun_sym_ExpressionList(args) || tom_is_empty_ExpressionList_jtExpressionList(args))
      return false;
    Expression l3 = tom_get_head_ExpressionList_jtExpressionList(args);
    if (!tom_is_fun_sym_VarName(l3)
        || !tom_is_empty_ExpressionList_jtExpressionList(tom_get_tail_ExpressionList_jtExpressionList(args)))
      return false;

    VarDecl lDecl = ((VarName) l).getVariableDeclaration();
    VarDecl pDecl = ((VarName) p).getVariableDeclaration();
    VarDecl l3Decl = ((VarName) l3).getVariableDeclaration();
    String typePrefix = ((AtomicType) atomicType).getName().getPrefix();
    Object typeKey = ((AtomicType) atomicType).getName().getValueKey();
    String functionPrefix = ((QName) functionName).getPrefix();
    Object expectedKey = new QName(null,
        NormalizeVisitor.predicateTruthAtomicTypes[atn],
        "http://www.w3.org/2001/XMLSchema").getValueKey();
    // All three variable references must resolve to the given declarations, and both the tested
    // type and the conversion function must have the name expected at this index.
    if (lDecl == tempVar && typeKey.equals(expectedKey)
        && typePrefix == "ellefen-xs" && pDecl == posVar
        && functionName.getValueKey().equals(expectedKey)
        && functionPrefix == "ellefen-xs" && l3Decl == tempVar) {
      atn++;
      // Each matched level recurses into its else branch; with three types, three nested ifs must
      // match, and the last else branch is never examined.
      if (atn < NormalizeVisitor.predicateTruthAtomicTypes.length)
        return matchPredicateTruthIf(elseExpr, tempVar, posVar, atn);
      return true;
    }
    return false;
  }

  /**
   * Flattens nested and expressions left to right, so (a and b) and c gives [a, b, c].
   */
  private void collectAndParts(Expression expr, ExpressionList andParts) {
    assert expr != null;
    assert andParts != null;

    // 1 is the kind of an and expression
    if (expr.getExpressionKind() == 1) {
      AndExpr andExpr = (AndExpr) expr;
      collectAndParts(andExpr.getLeftHandSide(), andParts);
      collectAndParts(andExpr.getRightHandSide(), andParts);
    } else
      andParts.add(expr);
  }

  /**
   * Left fold: [a, b, c] gives (a and b) and c, a single entry is returned as is, and an empty or
   * non-list argument gives null.
   */
  private Expression mergePredicates(ExpressionList el) throws XQueryException {
    Expression result = null;
    if (el instanceof ExpressionList && tom_is_fun_sym_ExpressionList(el)) {
      for (ExpressionList rest = el; !tom_is_empty_ExpressionList_jtExpressionList(rest);
          rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
        Expression head = tom_get_head_ExpressionList_jtExpressionList(rest);
        if (result == null) {
          result = head;
        } else {
          result = mergePredicates(result, head);
        }
      }
    }
    return result;
  }

  private Expression mergePredicates(Expression p1, Expression p2)
      throws XQueryException {
    {
      return tom_make_AndExpr(p1, p2);
    }
  }

  /**
   * Steps and filters get the predicate appended and are returned themselves; any other expression
   * is wrapped in a new filter, so callers must use the returned value.
   */
  private Expression addPredicate(Expression expr, Expression pred) {
    assert expr != null;
    assert pred != null;

    if (expr instanceof Expression) {
      if (tom_is_fun_sym_AxisStep(expr)) {
        ExpressionList pl = tom_get_slot_AxisStep_predicates(expr);
        if (tom_is_fun_sym_NullExpressionList(pl)) {
          // the shared empty list is replaced, not modified
          ((StepExpr) expr).setPredicates(tom_cons_list_ExpressionList(pred, tom_empty_list_ExpressionList()));
        } else {
          pl.add(pred);
        }
        return expr;
      }

      if (tom_is_fun_sym_FilterExpr(expr)) {
        ExpressionList pl = tom_get_slot_FilterExpr_predicates(expr);
        if (tom_is_fun_sym_NullExpressionList(pl)) {
          ((StepExpr) expr).setPredicates(tom_cons_list_ExpressionList(pred, tom_empty_list_ExpressionList()));
        } else {
          pl.add(pred);
        }
        return expr;
      }

      XQType type = expr.getXQType();
      expr = tom_make_FilterExpr(expr, tom_cons_list_ExpressionList(pred, tom_empty_list_ExpressionList()));
      // The new filter keeps the wrapped expression's type.
      expr.setXQType(type);
      return expr;
    }

    assert false;
    return null;
  }

  private Expression contextualizeExpression(
      VarDecl decl, Expression predicate, Expression predicatePart)
      throws XQueryException {
    assert decl != null;
    assert predicate != null;
    assert predicatePart != null;
    ContextualizeExpressionVisitor visitor = new ContextualizeExpressionVisitor();
    visitor.varDecl = decl;
    visitor.nameKey = decl.getName().getValueKey();
    visitor.positionalKey = decl.hasPositionalVar() ? decl.getPositionalVar().getName().getValueKey() : null;
    visitor.contextualizingExpression = predicate;
    Expression expr = decl.getExpression();
    // Ordering is taken from the variable's binding expression, not from the predicate.
    visitor.forwardDocumentOrder = isForwardDocumentOrder(expr);
    // Only predicatePart is rewritten; the whole predicate serves as the limit for
    // contextualizing.
    expr = visitor.substitute(predicatePart);
    return expr;
  }
}
