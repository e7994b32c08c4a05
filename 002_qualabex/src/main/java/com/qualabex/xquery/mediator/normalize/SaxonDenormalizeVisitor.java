/*
 * Rewrites query expression trees in place, turning FLWOR and path expressions into more compact
 * path and predicate forms. denormalize stores the module and static contexts, then runs
 * substituteAll over the tree. Each overridden visit method first visits its children, so rewrites
 * proceed bottom-up, and a node is replaced by registering a substitute. visit(FLWORExpr) inlines
 * let variables, moves where-clause conjuncts into predicates through
 * ContextualizeExpressionVisitor, joins chained path variables and collapses trivial for-return
 * forms. visit(PathExpr) drops context item steps and folds their predicates into the step before.
 * Helper visitors collect variable references and test scope and namespace sensitivity.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.NamespaceContextImpl;
import com.qualabex.xquery.NamespaceScopeVisitor;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The four constructor flags stay fixed for the life of an instance, while moduleStaticContext and
 * staticContext are overwritten by each denormalize call; issv and nssv are instance fields shared
 * by every query and reset at the start of each check, so one instance serves one traversal at a
 * time.
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

  /**
   * Null-aware equality: two nulls compare equal, exactly one null compares unequal, otherwise
   * s1.equals(s2) decides; so cmpFunSym("a", "a") is true and cmpFunSym(null, "a") is false.
   */
  private static boolean cmpFunSym(Object s1, Object s2) {
    if ((s1 == null) && (s2 == null))
      return true;
    else if ((s1 != null) && (s2 != null))
      return s1.equals(s2);
    else
      return false;
  }

  /**
   * Inserts e at the front of l in place and returns that same list object, so anyone else holding
   * l sees the change; adding a to [b, c] yields [a, b, c].
   */
  private static ExpressionList addList(ExpressionList l, Expression e) {
    l.add(0, e);
    return l;
  }

  /**
   * intern() returns the pooled canonical instance, so each marker is the very same object as the
   * literal "E" or "L" anywhere in the program, and == comparisons against those literals hold.
   */
  private static final Object TOM_EXPRESSION = new String("E").intern();
  private static final Object TOM_EXPRESSION_LIST = new String("L").intern();

  /**
   * Stays null until setBuiltInFunctionCallNamePrefix runs; while null, built-in calls keep
   * whatever prefix StaticContext gives their name.
   */
  private String tomBuiltInFunctionCallNamePrefix = null;

  /**
   * Meanings of the results of canDenormalizeFLWOR2PathExpr, which returns the plain literals 0, 1
   * and 2; denormalizePathPartsInFLWOR stops at once on the first and replaces the whole FLWOR
   * only on the last.
   */
  private static final int CAN_NOT_DENORM_FLWOR2PATH = 0;
  private static final int CAN_DENORM_FLWOR2PATH = 1;
  private static final int CAN_DENORM_FLWOR2PATH_COMPLETELY = 2;

  /**
   * Written by denormalize before any visiting; getNamespacesForExpression reads
   * moduleStaticContext for default bindings and the scope checks read staticContext, so the visit
   * methods rely on denormalize having set both.
   */
  private ModuleStaticContext moduleStaticContext;
  private StaticContext staticContext;

  /**
   * Only records the prefix; calls built afterwards by tomCreateBuiltInFunctionCall pick it up,
   * earlier ones keep their name.
   */
  @Override
  protected void setBuiltInFunctionCallNamePrefix(String prefix) {
    tomBuiltInFunctionCallNamePrefix = prefix;
  }

  @Override
  protected FunctionCall tomCreateBuiltInFunctionCall(int fo, ExpressionList arguments) {
    // The call is built through StaticContext and then its name prefix is overwritten when a
    // prefix was recorded, so every call returned here carries the constructor's prefix.
    FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
    if (tomBuiltInFunctionCallNamePrefix != null) {
      f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
    }
    return f;
  }

  // Never executed; it only references the generated matching and construction
  // helpers so that they are all kept.
  private final void dummyTomMakeFunctionLoader() {
    // With assertions enabled, any call to this method fails immediately.
    assert false;
    // A null reference is never an instance of any type, so this block never runs. The compiler
    // still type-checks it, so each tom_is_fun_sym_*, tom_get_slot_* and tom_terms_equal_* helper
    // named inside must keep a signature that accepts these arguments and returns something
    // assignable as written. Removing a helper or changing a slot's type fails compilation here, not
    // at run time.
    if (null instanceof Expression) {
      Expression tom_match1_1 = (Expression)null;
      if(tom_is_fun_sym_LiteralString(tom_match1_1)) {
        String tom_match1_1_value = tom_get_slot_LiteralString_value(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_value)) {
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnFalse(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnTrue(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_LetVar(tom_match1_1)) {
        tom_get_slot_LetVar_name(tom_match1_1);
        tom_get_slot_LetVar_expr(tom_match1_1);
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_VarName(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_VarName_name(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_DeclVarName(tom_match1_1)) {
        Expression tom_match1_1_decl = tom_get_slot_DeclVarName_decl(tom_match1_1);
        Expression tom_e = tom_match1_1_decl;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_Literal(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_Literal_type(tom_match1_1);
        String tom_match1_1_characters = tom_get_slot_Literal_characters(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          if(tom_terms_equal_String("",tom_match1_1_characters)) {
            boolean tom_match1_tom_anti_constraints_status = true;
          }
        }
      }
      if(tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnDistinctValues_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_OrderSpec(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_OrderSpec_expression(tom_match1_1);
        int tom_match1_1_order = tom_get_slot_OrderSpec_order(tom_match1_1);
        int tom_match1_1_emptyOrder = tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
        Expression tom_match1_1_collation = tom_get_slot_OrderSpec_collation(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        if(tom_terms_equal_int(0,tom_match1_1_order)) {
          if(tom_terms_equal_int(0,tom_match1_1_emptyOrder)) {
            Expression tom_f = tom_match1_1_collation;
            boolean tom_match1_tom_anti_constraints_status = true;
          }
        }
      }
      if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
        tom_get_slot_PathExpr_steps(tom_match1_1);
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      // This repeats the PathExpr check above, but this time binds the steps slot.
      if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
        ExpressionList tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);
        ExpressionList tom_e = tom_match1_1_steps;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_QuantifiedExpr_type(tom_match1_1);
        ExpressionList tom_match1_1_variables = tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
        Expression tom_match1_1_satisfiesExpression = tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          ExpressionList tom_el = tom_match1_1_variables;
          Expression tom_e = tom_match1_1_satisfiesExpression;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_FilterExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_FilterExpr_expression(tom_match1_1);
        ExpressionList tom_match1_1_predicates = tom_get_slot_FilterExpr_predicates(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        ExpressionList tom_el = tom_match1_1_predicates;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_ComparisonExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_FnStringLength(tom_match1_1)) {
        Expression tom_match1_1_arg1 = tom_get_slot_FnStringLength_arg1(tom_match1_1);
        Expression tom_e = tom_match1_1_arg1;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_AxisStep(tom_match1_1)) {
        int tom_match1_1_axis = tom_get_slot_AxisStep_axis(tom_match1_1);
        Expression tom_match1_1_nodeTest = tom_get_slot_AxisStep_nodeTest(tom_match1_1);
        ExpressionList tom_match1_1_predicates = tom_get_slot_AxisStep_predicates(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_axis)) {
          Expression tom_e = tom_match1_1_nodeTest;
          ExpressionList tom_el = tom_match1_1_predicates;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_IfExpr(tom_match1_1)) {
        Expression tom_match1_1_ifExpression = tom_get_slot_IfExpr_ifExpression(tom_match1_1);
        Expression tom_match1_1_thenExpression = tom_get_slot_IfExpr_thenExpression(tom_match1_1);
        tom_get_slot_IfExpr_elseExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_ifExpression;
        Expression tom_f = tom_match1_1_thenExpression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_AndExpr(tom_match1_1)) {
        Expression tom_match1_1_lhs = tom_get_slot_AndExpr_lhs(tom_match1_1);
        Expression tom_match1_1_rhs = tom_get_slot_AndExpr_rhs(tom_match1_1);
        Expression tom_e = tom_match1_1_lhs;
        Expression tom_f = tom_match1_1_rhs;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_OrExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_XsQName(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_XsQName_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnQName(tom_match1_1)) {
        Expression tom_match1_1_arg1 = tom_get_slot_FnQName_arg1(tom_match1_1);
        Expression tom_match1_1_arg2 = tom_get_slot_FnQName_arg2(tom_match1_1);
        Expression tom_e = tom_match1_1_arg1;
        Expression tom_f = tom_match1_1_arg2;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnBoolean(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnBoolean_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CompDocConstructor_expression(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
        Expression tom_match1_1_target = tom_get_slot_CompPIConstructor_target(tom_match1_1);
        Expression tom_match1_1_characters = tom_get_slot_CompPIConstructor_characters(tom_match1_1);
        Expression tom_e = tom_match1_1_target;
        Expression tom_f = tom_match1_1_characters;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnNot(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnNot_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_DirElemConstructor2_name(tom_match1_1);
        ExpressionList tom_match1_1_attributes = tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
        ExpressionList tom_match1_1_content = tom_get_slot_DirElemConstructor2_content(tom_match1_1);
        tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        ExpressionList tom_el = tom_match1_1_attributes;
        ExpressionList tom_renamedvar_el_1 = tom_match1_1_content;
        // The list equality helper is checked here too, with two ExpressionList operands.
        if(tom_terms_equal_jtExpressionList(tom_el,tom_renamedvar_el_1)) {
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_Attribute(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_Attribute_name(tom_match1_1);
        Expression tom_match1_1_value = tom_get_slot_Attribute_value(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_value;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_AdditiveExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_AttributeValue(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_AttributeValue_type(tom_match1_1);
        ExpressionList tom_match1_1_content = tom_get_slot_AttributeValue_content(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          ExpressionList tom_e = tom_match1_1_content;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_AttrCharContent_type(tom_match1_1);
        String tom_match1_1_characters = tom_get_slot_AttrCharContent_characters(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          String tom_e = tom_match1_1_characters;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
        String tom_match1_1_characters = tom_get_slot_ElementCharContent_characters(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_characters)) {
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_FnNodeName(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnNodeName_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_XsString(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_XsString_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnData(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnData_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
        int tom_match1_1_operator = tom_get_slot_UnaryExpr_operator(tom_match1_1);
        Expression tom_match1_1_expression = tom_get_slot_UnaryExpr_expression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_e = tom_match1_1_expression;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_CastExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CastExpr_expression(tom_match1_1);
        Expression tom_match1_1_singleType = tom_get_slot_CastExpr_singleType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_singleType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_RangeExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CastableExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_CastableExpr_expression(tom_match1_1);
        Expression tom_match1_1_singleType = tom_get_slot_CastableExpr_singleType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_singleType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_UnionExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnMax(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnMax_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_InstanceofExpr_expression(tom_match1_1);
        Expression tom_match1_1_sequenceType = tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_sequenceType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnAvg(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnAvg_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnMin(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnMin_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
        ExpressionList tom_match1_1_vars = tom_get_slot_FLWORExpr_vars(tom_match1_1);
        Expression tom_match1_1_whereExpr = tom_get_slot_FLWORExpr_whereExpr(tom_match1_1);
        Expression tom_match1_1_orderby = tom_get_slot_FLWORExpr_orderby(tom_match1_1);
        Expression tom_match1_1_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tom_match1_1);
        ExpressionList tom_el = tom_match1_1_vars;
        Expression tom_e = tom_match1_1_whereExpr;
        Expression tom_f = tom_match1_1_orderby;
        Expression tom_g = tom_match1_1_returnExpr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_NullExpr(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_VarDecl(tom_match1_1)) {
        int tom_match1_1_type = tom_get_slot_VarDecl_type(tom_match1_1);
        Expression tom_match1_1_name = tom_get_slot_VarDecl_name(tom_match1_1);
        Expression tom_match1_1_typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
        Expression tom_match1_1_expression = tom_get_slot_VarDecl_expression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          Expression tom_e = tom_match1_1_name;
          Expression tom_f = tom_match1_1_typeDeclaration;
          Expression tom_g = tom_match1_1_expression;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_ForVar(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_ForVar_name(tom_match1_1);
        Expression tom_match1_1_expr = tom_get_slot_ForVar_expr(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_expr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_ForVarUntyped_name(tom_match1_1);
        Expression tom_match1_1_expr = tom_get_slot_ForVarUntyped_expr(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_expr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_LetVarUntyped_name(tom_match1_1);
        Expression tom_match1_1_expr = tom_get_slot_LetVarUntyped_expr(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_expr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnCount(tom_match1_1)) {
        Expression tom_match1_1_arg = tom_get_slot_FnCount_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_SequenceType(tom_match1_1)) {
        int tom_match1_1_occurrenceIndicator = tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
        Expression tom_match1_1_itemType = tom_get_slot_SequenceType_itemType(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_occurrenceIndicator)) {
          Expression tom_e = tom_match1_1_itemType;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_AtomicType(tom_match1_1)) {
        String tom_match1_1_prefix = tom_get_slot_AtomicType_prefix(tom_match1_1);
        String tom_match1_1_localPart = tom_get_slot_AtomicType_localPart(tom_match1_1);
        String tom_match1_1_uri = tom_get_slot_AtomicType_uri(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_prefix)) {
          if(tom_terms_equal_String("",tom_match1_1_localPart)) {
            if(tom_terms_equal_String("",tom_match1_1_uri)) {
              boolean tom_match1_tom_anti_constraints_status = true;
            }
          }
        }
      }
      if(tom_is_fun_sym_FunctionCall(tom_match1_1)) {
        Expression tom_match1_1_name = tom_get_slot_FunctionCall_name(tom_match1_1);
        ExpressionList tom_match1_1_args = tom_get_slot_FunctionCall_args(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        ExpressionList tom_el = tom_match1_1_args;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnPosition(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_TreatExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = tom_get_slot_TreatExpr_expression(tom_match1_1);
        Expression tom_match1_1_sequenceType = tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_sequenceType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
        Expression tom_match1_1_typeswitchExpression = tom_get_slot_TypeswitchExpr_typeswitchExpression(tom_match1_1);
        ExpressionList tom_match1_1_caseClauses = tom_get_slot_TypeswitchExpr_caseClauses(tom_match1_1);
        Expression tom_match1_1_defaultVarName = tom_get_slot_TypeswitchExpr_defaultVarName(tom_match1_1);
        Expression tom_match1_1_defaultReturnExpression = tom_get_slot_TypeswitchExpr_defaultReturnExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_typeswitchExpression;
        ExpressionList tom_el = tom_match1_1_caseClauses;
        Expression tom_f = tom_match1_1_defaultVarName;
        Expression tom_g = tom_match1_1_defaultReturnExpression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
        ExpressionList tom_match1_1_args = tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
        ExpressionList tom_el = tom_match1_1_args;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CaseClause(tom_match1_1)) {
        Expression tom_match1_1_varName = tom_get_slot_CaseClause_varName(tom_match1_1);
        Expression tom_match1_1_sequenceType = tom_get_slot_CaseClause_sequenceType(tom_match1_1);
        Expression tom_match1_1_returnExpression = tom_get_slot_CaseClause_returnExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_varName;
        Expression tom_f = tom_match1_1_sequenceType;
        Expression tom_g = tom_match1_1_returnExpression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
    }

    // Same compile-time check as the block above, for the matching helper on ExpressionList.
    if (null instanceof ExpressionList) {
      ExpressionList tom_match2_1 = (ExpressionList)null;
      if(tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
        boolean tom_match2_tom_anti_constraints_status = true;
      }
    }

    // Listing each construction helper with null or zero arguments makes the compiler check the
    // parameter count and types of every tom_make_* helper as well.
    tom_make_QName(null,null,null);
    tom_make_AnyItemType();
    tom_make_Attribute(null,null);
    tom_make_CaseClause(null,null,null);
    tom_make_CastableExpr(null,null);
    tom_make_CastExpr(null,null);
    tom_make_CompAttrConstructor(null,null);
    tom_make_CompAttrConstructor2(null,null,null);
    tom_make_CompCommentConstructor(null);
    tom_make_CompDocConstructor(null);
    tom_make_CompElemConstructor(null,null);
    tom_make_CompElemConstructor2(null,null,null);
    tom_make_CompNCName(null);
    tom_make_CompPIConstructor(null,null);
    tom_make_CompTextConstructor(null);
    tom_make_ContextItemExpr();
    tom_make_DirCommentConstructor(null);
    tom_make_DirElemConstructor(null,null,null);
    tom_make_DirElemConstructor2(null,null,null,null);
    tom_make_DirPIConstructor(null,null);
    tom_make_IfExpr(null,null,null);
    tom_make_InstanceofExpr(null,null);
    tom_make_AnyKindTest();
    tom_make_AttributeTest(null,null);
    tom_make_CommentTest();
    tom_make_DocumentTest(null);
    tom_make_ElementTest(null,null,0);
    tom_make_PITest(null);
    tom_make_TextTest();
    tom_make_AdditiveExpr(null,0,null);
    tom_make_ComparisonExpr(null,0,null);
    tom_make_IntersectExceptExpr(null,0,null);
    tom_make_MultiplicativeExpr(null,0,null);
    tom_make_OrExpr(null,null);
    tom_make_RangeExpr(null,null);
    tom_make_UnionExpr(null,null);
    tom_make_MainModule(null,null,null);
    tom_make_NameTest(null);
    tom_make_AttributeValue(0,null);
    tom_make_FunctionDecl(null,null,null,null);
    tom_make_FilterExpr(null,null);
    tom_make_OrderSpec(null,0,0,null);
    tom_make_Param(null,null);
    tom_make_AttrCharContent(0,null);
    tom_make_ElementCharContent(null);
    tom_make_Expr(null);
    tom_make_EmptyExpr();
    tom_make_OrderByClause(0,null);
    tom_make_QuantifiedExpr(0,null,null);
    tom_make_TypeswitchExpr(null,null,null,null);
    tom_make_SequenceType(0,null);
    tom_make_SingleType(null,0);
    tom_make_TreatExpr(null,null);
    tom_make_UnaryExpr(0,null);
    tom_make_VarDecl(0,null,null,null);
    tom_make_AxisStep(0,null,null);
    tom_make_PathExpr(null);
    tom_make_FLWORExpr(null,null,null,null);
    tom_make_VarName(null);
    tom_make_DeclVarName(null);
    tom_make_ForVar(null,null);
    tom_make_ForVarUntyped(null,null);
    tom_make_LetVar(null,null);
    tom_make_LetVarUntyped(null,null);
    tom_make_AndExpr(null,null);
    tom_make_Literal(0,null);
    tom_make_LiteralInteger(null);
    tom_make_LiteralString(null);
    tom_make_FunctionCall(null,null);
    tom_make_FnAvg(null);
    tom_make_FnMin(null);
    tom_make_FnMax(null);
    tom_make_FnTrue();
    tom_make_FnFalse();
    tom_make_FnNot(null);
    tom_make_FnBoolean(null);
    tom_make_FnCount(null);
    tom_make_FnConcat(null,null);
    tom_make_FnContains(null,null);
    tom_make_FnDistinctValues(null);
    tom_make_FnData(null);
    tom_make_FnEmpty(null);
    tom_make_FnExists(null);
    tom_make_FnLast();
    tom_make_XsString(null);
    tom_make_XsDouble(null);
    tom_make_PathExpr(null);
    tom_make_FnSubStringAfter(null,null);
    tom_make_FnSubStringBefore(null,null);
    tom_make_FnStringLength(null);
    tom_make_FnNamespaceURI(null);
    tom_make_FnName(null);
    tom_make_FnNodeName(null);
    tom_make_FnQName(null,null);
    tom_make_FnLocalName(null);
    tom_make_FnRoot(null);
    tom_make_XsUntypedAtomic(null);
    tom_make_FnStringJoin(null,null);
    tom_make_FnPosition();
    tom_make_AtomicType(null,null,null);
  }

    /*
     * Visitor that rewrites FLWOR expressions (inlining let variables, moving where clauses into
     * predicates and simplifying return variables) and path expressions (removing context item
     * steps and folding predicates into the preceding step).
     */
    private boolean extractorDenormalizationBehaviour = false;
    /**
     * When true, the FLWOR identical to rootExpr is never replaced by a for-return collapse, and
     * if inlining empties its variable list it receives a new let variable instead of becoming its
     * return expression.
     */
    private boolean preserveRootFLWOR = false;
    /**
     * Gates both for-return collapses in visit(FLWORExpr) and the second inlining pass, the only
     * pass that may inline the variable the return clause references.
     */
    private boolean inlineReturnVariable = true;
    /**
     * Gates denormalizeWhereClause2Predicates together with extractorDenormalizationBehaviour
     * being false, and alone gates the "for $a in path where C return $a" collapse, which does not
     * consult extractorDenormalizationBehaviour.
     */
    private boolean where2Predicate = true;

    /**
     * Creates a denormalizer.
     *
     * @param inlineReturnVariable when true, the variable of the return clause may be inlined
     * @param preserveRootFLWOR when true, the root FLWOR is kept
     * @param extractorDenormalizationBehaviour when true, where clauses are not turned into
     *            predicates
     * @param where2Predicate when true, where clauses may be turned into predicates
     */
    public SaxonDenormalizeVisitor(boolean inlineReturnVariable, boolean preserveRootFLWOR,
            boolean extractorDenormalizationBehaviour, boolean where2Predicate) {
        this.extractorDenormalizationBehaviour = extractorDenormalizationBehaviour;
        this.preserveRootFLWOR = preserveRootFLWOR;
        this.inlineReturnVariable = inlineReturnVariable;
        this.where2Predicate = where2Predicate;
        // Every built-in call this visitor builds through tomCreateBuiltInFunctionCall is given
        // the fixed prefix "ellefen-fn".
        setBuiltInFunctionCallNamePrefix("ellefen-fn");
    }

    /**
     * Returns the denormalized form of the expression, an expression of the given module. The
     * expression is rewritten in place.
     */
    public Expression denormalize(ModuleStaticContext moduleStaticContext, Expression expression)
            throws XQueryException {
        assert moduleStaticContext != null;
        assert expression != null;

        // Both contexts are kept in fields because the visit methods, called back from
        // substituteAll, receive no other handle on them.
        this.moduleStaticContext = moduleStaticContext;
        this.staticContext = moduleStaticContext.getStaticContext();

        NamespaceContext namespaceContext = new NamespaceContextImpl();
        // The result may be a different node from expression when the root itself was replaced,
        // for example a FLWOR collapsing to its path, so callers must use the returned value.
        Expression denormalizedExpr = substituteAll(namespaceContext, expression);
        // Resets the inherited namespaceContext field once the walk is over, so scoping left from
        // this query does not carry into the next call.
        this.namespaceContext.restoreDefaults();

        return denormalizedExpr;
    }


    /**
     * Rewrites one FLWOR after its children, in a fixed order: a first inlining pass that spares
     * the return variable, where-to-predicate moves, path joining for each returned variable, two
     * for-return collapses, and a second inlining pass. Any stage may register a substitute for
     * the whole FLWOR, after which the method returns before later stages; flworVarMap is shared
     * by all stages and edited as variables are removed or added.
     */
    @Override
    public void visit(FLWORExpr expression) throws XQueryException {

        // Children go first, so nested FLWORs and paths inside the clauses are already rewritten
        // when the rules below inspect this FLWOR.
        super.visit(expression);

        // Keys are name value keys and values the declarations, positional variables included; the
        // map is built once here, and inlineLetVariables and denormalizePathPartsInFLWOR add or
        // remove entries as they change vars.
        Map flworVarMap = createName2VarDeclMapping(expression.getVariables());

        // inline let-variables, but not the one from the return clause
        inlineLetVariables(expression, flworVarMap, false);

        // When inlining removed every variable and the FLWOR was replaced by its return
        // expression, the remaining rules must not work on a node that is leaving the tree.
        if (isSubstitutionRegistered())
            return;


        // This runs before path joining; addPredicate wraps a path in a FilterExpr, and a for
        // variable bound to a FilterExpr is never joined into the next one, so moved conjuncts can
        // block a later join.
        if (!extractorDenormalizationBehaviour && where2Predicate) {

            denormalizeWhereClause2Predicates(expression, flworVarMap);
        }

        /* --------------------------------------------------
           --  /book[publisher = 'Addison-Wesley']/author/name
           -------------------------------------------------- */

        if (expression instanceof FLWORExpr && tom_is_fun_sym_FLWORExpr(expression)) {

            tom_get_slot_FLWORExpr_vars(expression);
            tom_get_slot_FLWORExpr_whereExpr(expression);
            tom_get_slot_FLWORExpr_orderby(expression);
            Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(expression);
            boolean constraintsOk = (true);

            if (constraintsOk) {

                // Collects every variable reference in the return expression, including variables
                // bound outside this FLWOR and repeated references to one name; the key test below
                // skips the outer ones.
                ExpressionList varNamesInReturnExpr = collectVariableReferences(returnExpr);
                ExpressionIterator iter = varNamesInReturnExpr.iterator();

                while (iter.hasNext()) {

                    VarName returnVariable = (VarName) iter.next();

                    if (! flworVarMap.containsKey(returnVariable.getName().getValueKey()))
                        continue;

                    // Joining may edit vars and flworVarMap; a name referenced twice in the return
                    // expression is processed twice.
                    denormalizePathPartsInFLWOR(expression, flworVarMap, returnVariable);

                    // Once the FLWOR as a whole was replaced by the returned variable's path, no
                    // further rule applies to it.
                    if (isSubstitutionRegistered())
                        return;

                } // while
            }
        }


        // rootExpr is the inherited root of the traversal; with preserveRootFLWOR set, only FLWORs
        // other than the root take part in the two collapses below.
        if ((!preserveRootFLWOR || rootExpr != expression) && inlineReturnVariable && expression instanceof FLWORExpr) {

            /* ---------------------------------
               -- for $a in path where C1 return $a -> path[C1]
               -- let-variables are inlined above
               --------------------------------- */

            if (tom_is_fun_sym_FLWORExpr(expression)) {
                ExpressionList vars = tom_get_slot_FLWORExpr_vars(expression);
                Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(expression);
                Expression orderby = tom_get_slot_FLWORExpr_orderby(expression);
                Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(expression);

                // Pattern: exactly one untyped for clause, no order by, and a return clause that
                // is a bare variable reference; the where clause is not constrained by the
                // pattern.
                if (tom_is_fun_sym_ExpressionList(vars) && !tom_is_empty_ExpressionList_jtExpressionList(vars)) {
                    Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(vars);
                    ExpressionList varsTail = tom_get_tail_ExpressionList_jtExpressionList(vars);

                    if (tom_is_fun_sym_ForVarUntyped(firstVar)) {
                        Expression varName = tom_get_slot_ForVarUntyped_name(firstVar);
                        Expression varExpr = tom_get_slot_ForVarUntyped_expr(firstVar);

                        if (tom_is_empty_ExpressionList_jtExpressionList(varsTail)
                                && tom_is_fun_sym_NullExpr(orderby)
                                && tom_is_fun_sym_VarName(returnExpr)) {
                            Expression returnName = tom_get_slot_VarName_name(returnExpr);
                            boolean constraintsOk = (true);

                            // This rule matters when the where clause is still present, such as
                            // when extractorDenormalizationBehaviour kept it. Example: for $a in
                            // /book where $a/price > 10 return $a becomes /book[./price > 10],
                            // with $a turned into the context item.
                            if (constraintsOk && where2Predicate
                                    && varName.getValueKey().equals(returnName.getValueKey())) {

                                // The ForVarUntyped match above guarantees this cast succeeds.
                                VarDecl varDecl = (VarDecl) firstVar;

                                if (whereExpr != null) {
                                    ExpressionList varNameReferences = collectVariableReferences(whereExpr);

                                    if (mayDenormalizeWhereClause(varDecl, whereExpr, varNameReferences)) {
                                        // The whole where clause serves as both the
                                        // contextualizing expression and the part, so a top-level
                                        // equality on the positional variable can be reduced to
                                        // its other operand.
                                        whereExpr = contextualizeExpression(varDecl, whereExpr, whereExpr);
                                        // addPredicate appends in place to an axis step or filter
                                        // but wraps any other expression in a new FilterExpr, so
                                        // the returned value, not the old varExpr, must become the
                                        // substitute.
                                        varExpr = addPredicate(varExpr, whereExpr);
                                        setSubstituteExpression(varExpr);
                                        exprChanged();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /* --------------------------------------------------
               -- for $a in path return $a -> path
               -------------------------------------------------- */

            if (tom_is_fun_sym_FLWORExpr(expression)) {
                // Pattern: one declaration with no type declaration, no where, no order by,
                // returning its own variable; the declaration's type slot is read but never
                // compared, so the rule does not tell for from let clauses.
                ExpressionList vars = tom_get_slot_FLWORExpr_vars(expression);
                Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(expression);
                Expression orderby = tom_get_slot_FLWORExpr_orderby(expression);
                Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(expression);

                if (tom_is_fun_sym_ExpressionList(vars) && !tom_is_empty_ExpressionList_jtExpressionList(vars)) {
                    Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(vars);
                    ExpressionList varsTail = tom_get_tail_ExpressionList_jtExpressionList(vars);

                    if (tom_is_fun_sym_VarDecl(firstVar)) {
                        tom_get_slot_VarDecl_type(firstVar);
                        Expression varName = tom_get_slot_VarDecl_name(firstVar);
                        Expression typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(firstVar);
                        Expression varExpr = tom_get_slot_VarDecl_expression(firstVar);

                        if (tom_is_fun_sym_NullExpr(typeDeclaration)
                                && tom_is_empty_ExpressionList_jtExpressionList(varsTail)
                                && tom_is_fun_sym_NullExpr(whereExpr)
                                && tom_is_fun_sym_NullExpr(orderby)
                                && tom_is_fun_sym_VarName(returnExpr)) {
                            Expression returnName = tom_get_slot_VarName_name(returnExpr);
                            boolean constraintsOk = (true);

                            if (constraintsOk && varName.getValueKey().equals(returnName.getValueKey())) {
                                // The bound expression replaces the FLWOR directly, e.g. for $a in
                                // /book/author return $a becomes /book/author.
                                setSubstituteExpression(varExpr);
                                exprChanged();
                                return;
                            }
                        }
                    }
                }
            }
        }

        // inline the remaining let-variables, including the one from the return clause
        if (!hasExprChanged() && inlineReturnVariable && expression.getVariables().size() > 1) {
            inlineLetVariables(expression, flworVarMap, true);
        }

    }  // end of visit(FLWORExpr)


    /**
     * After the children, removes context item steps that are not the first step, folds ".[p]"
     * filters into a preceding forward-ordered step, and finally replaces a one-step path by that
     * step.
     */
    @Override
    public void visit(PathExpr expression) throws XQueryException {

        super.visit(expression);

        if (isSubstitutionRegistered()) return;

        // rule: remove steps with a context item expression as second filter,
        // e.g. remove /self::node() if it is not the single or last step of a pathexpression

        ExpressionListIterator iter = expression.getSteps().listIterator();
        // stepCount drops on each removal, so it always equals the 1-based position of the current
        // step in the edited list, which the get(2) lookahead relies on. Trace for a/./b: a is
        // step 1 and kept; "." is step 2 with axis step b after it, so "." is removed and
        // stepCount falls to 1; b then is step 2 with nothing after it and is kept, giving a/b.
        int stepCount = 0;
        Expression previousStep = null;

        while (iter.hasNext()) {

            Expression step = iter.next();
            stepCount++;

            // The first step is always kept, and the second unless an axis step follows it, so
            // "a/." and "a/./f()" stay while "a/./b" becomes "a/b"; third and later steps are
            // always candidates.
            if ((stepCount <= 2 && !(stepCount == 2 && iter.hasNext()
                    && expression.getSteps().get(2).getExpressionKind() == Expression.AXIS_STEP)) || !(step instanceof Expression)) {
                previousStep = step;
                continue;
            }

            if (tom_is_fun_sym_ContextItemExpr(step)) {
                iter.remove();
                stepCount--;
                // Setting step to previousStep keeps previousStep on the last surviving step once
                // the loop tail assigns it.
                step = previousStep;

            } else if (tom_is_fun_sym_FilterExpr(step)
                    && tom_is_fun_sym_ContextItemExpr(tom_get_slot_FilterExpr_expression(step))
                    && tom_is_fun_sym_NullExpressionList(tom_get_slot_FilterExpr_predicates(step))) {
                iter.remove();
                stepCount--;
                step = previousStep;

            } else if (tom_is_fun_sym_FilterExpr(step)
                    && tom_is_fun_sym_ContextItemExpr(tom_get_slot_FilterExpr_expression(step))) {

                ExpressionList predicates = tom_get_slot_FilterExpr_predicates(step);

                // rule: step/.[predicates] --> step[predicates]

                if (previousStep != null && isForwardDocumentOrder(previousStep)) {

                    if (predicates instanceof ExpressionList && tom_is_fun_sym_ExpressionList(predicates)) {

                        // Predicates are appended in list order; addPredicate may return a new
                        // FilterExpr around a step that takes no predicates itself, so
                        // previousStep is reassigned each time.
                        for (ExpressionList rest = predicates; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression predicate = tom_get_head_ExpressionList_jtExpressionList(rest);
                            boolean constraintsOk = (true);
                            if (constraintsOk) {
                                previousStep = addPredicate(previousStep, predicate);
                            }
                        }
                    }

                    // delete filterexpression part, predicate is added to prevStep
                    iter.previous();
                    iter.previous();
                    iter.set(previousStep);

                    iter.next();        // needed, resets last iter position
                    iter.next();
                    iter.remove();
                    stepCount--;

                    step = previousStep;
                }
            }

            previousStep = step;
        }

        // With assertions on, verifies that parent links are consistent after the removals and
        // replacements above.
        assert CheckParentsVisitor.checkExpression(expression, true);

        // rule: PathExpr(step) --> step

        if (expression.getSteps().size() == 1) {
            setSubstituteExpression(expression.getSteps().get(0));
            exprChanged();
        }
    }  // end of PathExpr

    /**
     * Joins the path parts of a variable returned by a FLWOR expression into one path. If the
     * returned variable is bound to a path whose first step references another variable of the
     * FLWOR expression, and that variable is bound to a path, axis step or filter expression and
     * referenced nowhere else, its expression takes the place of the first step and its clause is
     * removed, e.g. let $b := /book, $n := $b/author/name return $n becomes
     * let $n := /book/author/name return $n.
     * A let variable is joined only if its expression is not scope sensitive or no for clause lies
     * in between. A for variable is joined only into the for variable directly following it, and
     * only if the remaining steps and the steps after the first of the joined path use the child,
     * attribute or self axis: the items of the joined path then cannot nest, so the path yields the
     * same nodes in the same order.
     * If the FLWOR expression is bound to a let variable referenced once in a path, and only the
     * returned variable is left, the FLWOR expression is replaced by the expression of that
     * variable.
     */
    private void denormalizePathPartsInFLWOR(FLWORExpr expression, Map flworVarMap, VarName returnVariable)
            throws XQueryException {
        assert expression != null;
        assert flworVarMap != null;
        assert returnVariable != null;

        // Kind 0 ends here; kind 1 allows joining only, and kind 2 also allows replacing the whole
        // FLWOR at the end.
        int kind = canDenormalizeFLWOR2PathExpr(expression, flworVarMap);
        if (kind == CAN_NOT_DENORM_FLWOR2PATH)
            return;

        VarDecl varDecl = (VarDecl) flworVarMap.get(returnVariable.getName().getValueKey());
        assert varDecl != null;
        // A positional or typed returned variable is never extended.
        if (varDecl.isPositional() || varDecl.hasTypeDeclaration())
            return;

        ExpressionList vars = expression.getVariables();
        boolean isChanged = false;
        boolean joinPathPart = true;
        // Each round joins one earlier variable into the front of the returned variable's path and
        // tries again. Trace: $a := /x, $b := $a/y, $n := $b/z returning $n; round one finds $b as
        // first step of $n and gives $n := $a/y/z, round two finds $a and gives $n := /x/y/z, and
        // round three stops because x is no variable reference.
        while (joinPathPart) {
            joinPathPart = false;

            Expression varExpr = varDecl.getExpression();
            if (!tom_is_fun_sym_PathExpr(varExpr))
                break;
            ExpressionList steps = tom_get_slot_PathExpr_steps(varExpr);
            Expression firstStep = tom_get_head_ExpressionList_jtExpressionList(steps);
            if (!tom_is_fun_sym_VarName(firstStep))
                break;

            VarDecl partDecl = (VarDecl) flworVarMap.get(((VarName) firstStep).getName().getValueKey());
            // A null partDecl means the first step names a variable bound outside this FLWOR; a
            // positional or typed part is not joined either.
            if (partDecl == null || partDecl == varDecl || partDecl.isPositional()
                    || partDecl.hasTypeDeclaration())
                break;
            int partIx = vars.indexOf(partDecl);
            int varIx = vars.indexOf(varDecl);
            // The part must be declared before the returned variable; an index of -1 means it is
            // no longer in vars.
            if (partIx == -1 || varIx == -1 || partIx > varIx)
                break;

            // The first step is the only reference, also to the positional variable.
            ExpressionList refs = collectVariableReferences(expression, partDecl, true);
            // Passing true counts positional references as well, so a for clause whose position
            // variable is used anywhere is never joined.
            if (refs.size() != 1 || refs.get(0) != firstStep)
                break;

            Expression partExpr = partDecl.getExpression();
            // Only a path, axis step or filter expression can take the place of the first step.
            if (!tom_is_fun_sym_PathExpr(partExpr) && !tom_is_fun_sym_AxisStep(partExpr)
                    && !tom_is_fun_sym_FilterExpr(partExpr))
                break;
            // A part depending on the initial context is left bound to its variable.
            if (dependsOnInitialContext(partExpr))
                break;

            if (partDecl.isLet()) {
                // Only a scope-sensitive let value is checked; any for clause declared between the
                // part and the returned variable stops the join.
                if (issv.isScopeSensitive(staticContext, partExpr)) {
                    boolean hasForClause = false;
                    for (int ix = partIx + 1; ix < varIx; ix++) {
                        if (((VarDecl) vars.get(ix)).isFor()) {
                            hasForClause = true;
                        }
                    }
                    if (hasForClause)
                        break;
                }
            } else {
                assert partDecl.isFor();
                // A for part joins only into an immediately following for variable that has no
                // positional variable, and never when the part is a filter expression.
                if (!varDecl.isFor() || varDecl.hasPositionalVar() || partIx + 1 != varIx
                        || tom_is_fun_sym_FilterExpr(partExpr))
                    break;
                boolean isChildAxisPath = true;
                // The steps after the first of the first variable's path as well, so its items
                // cannot nest and the joined path, in document order, keeps their order.
                ExpressionList partSteps = tom_is_fun_sym_PathExpr(partExpr) ? tom_get_slot_PathExpr_steps(partExpr) : steps;
                for (ExpressionList checkedSteps : new ExpressionList[] { steps, partSteps }) {
                    // Index 0 is skipped in both lists: the first step of the returned path is the
                    // variable reference being replaced, and the first step of the part may be any
                    // expression.
                    for (int ix = 1; isChildAxisPath && ix < checkedSteps.size(); ix++) {
                        Expression step = checkedSteps.get(ix);
                        if (!tom_is_fun_sym_AxisStep(step)) {
                            isChildAxisPath = false;
                            break;
                        }
                        int axis = tom_get_slot_AxisStep_axis(step);
                        // Only these three axis codes pass; any other axis, or any step that is
                        // not an axis step, stops the join.
                        if (axis != 1100 && axis != 1102 && axis != 1103) {
                            isChildAxisPath = false;
                            break;
                        }
                    }
                }
                if (!isChildAxisPath)
                    break;
            }

            // $p/steps with $p := part  -->  part/steps
            steps.remove(0);
            if (tom_is_fun_sym_PathExpr(partExpr)) {
                steps.addAll(0, tom_get_slot_PathExpr_steps(partExpr));
                ((PathExpr) varExpr).setAbsolute(((PathExpr) partExpr).isAbsolute());
            } else {
                steps.add(0, partExpr);
            }
            boolean removed = vars.remove(partDecl);
            assert removed;
            // Both the part's name key and its positional key are dropped, so later lookups in
            // this visit cannot return the removed declaration.
            flworVarMap.remove(partDecl.getName().getValueKey());
            if (partDecl.hasPositionalVar()) {
                flworVarMap.remove(partDecl.getPositionalVar().getName().getValueKey());
            }
            isChanged = true;
            joinPathPart = true;
        }

        // Reported once after all rounds, not per join.
        if (isChanged) {
            assert CheckParentsVisitor.checkExpression(expression, true);
            exprChanged();
        }

        // The FLWOR expression as a whole becomes the path bound to the returned variable.
        if (kind == CAN_DENORM_FLWOR2PATH_COMPLETELY && vars.size() == 1 && vars.get(0) == varDecl
                && !varDecl.hasPositionalVar() && !expression.hasWhereClause()
                && !expression.hasOrderByClause() && expression.getReturnExpression() == returnVariable) {
            setSubstituteExpression(varDecl.getExpression());
            exprChanged();
        }
    }

    /**
     * Checks whether a FLWOR expression can be denormalized to a path expression.
     * @return 0 if it cannot be denormalized,
     *         1 if the returned variable is positional or bound to a path, axis step or filter expression,
     *         2 if the FLWOR is the expression of an untyped let whose single reference in the
     *           enclosing FLWOR lies in a path expression, or in a filter expression whose parent
     *           is of expression kind 53
     */
    private int canDenormalizeFLWOR2PathExpr(FLWORExpr forExpr, Map forVars) throws XQueryException
    {
        assert forExpr != null;
        assert forVars != null;

        // A FLWOR with a single variable yields 0 before any inspection, so kind 2 is never
        // reported for it even when its parent chain would qualify.
        ExpressionList vars = forExpr.getVariables();
        if (vars.size() == 1) {
            return 0;
        }
        int kind = 0; // kind of for expression
        Expression returnExpr = forExpr.getReturnExpression() ;
        // The do-while(false) lets break leave the classification early; kind ends as 1 only when
        // the return clause references a positional variable of this FLWOR or one bound to a path,
        // axis step or filter expression.
        do {  // do..while just to use 'break'
            if (returnExpr instanceof Expression  ) {
                if ( tom_is_fun_sym_VarName(returnExpr) ) {
                    tom_get_slot_VarName_name(returnExpr);
                    java.lang.Object vnKey = ((VarName)returnExpr).getName().getValueKey();
                    VarDecl vd = (VarDecl)forVars.get(vnKey);
                    // A null declaration means the returned variable is not bound by this FLWOR.
                    if (vd == null) {
                        kind = 0;
                        break;
                    }
                    if (vd.isPositional()) {
                        kind = 1;
                        break ;
                    }
                    Expression declExpr = vd.getExpression() ;
                    if (declExpr instanceof Expression  ) {
                        if ( tom_is_fun_sym_PathExpr(declExpr) ) {
                            tom_get_slot_PathExpr_steps(declExpr);
                            kind = 1;
                            break;
                        }
                        if ( tom_is_fun_sym_AxisStep(declExpr) ) {
                            tom_get_slot_AxisStep_axis(declExpr);
                            tom_get_slot_AxisStep_nodeTest(declExpr);
                            tom_get_slot_AxisStep_predicates(declExpr);
                            kind = 1;
                            break;
                        }
                        if ( tom_is_fun_sym_FilterExpr(declExpr) ) {
                            tom_get_slot_FilterExpr_expression(declExpr);
                            tom_get_slot_FilterExpr_predicates(declExpr);
                            kind = 1;
                            break;
                        }
                        kind = 0;
                    }
                    break;
                }
                kind = 0;
            }
        } while (false);
        // This check runs regardless of the first result and can raise kind from 0 or 1 to 2, so
        // kind 2 does not imply that the returned variable qualified for kind 1.
        Expression expr = forExpr.getParent();
        if (expr != null && expr instanceof Expression && tom_is_fun_sym_LetVarUntyped(expr)) {
            tom_get_slot_LetVarUntyped_name(expr);
            tom_get_slot_LetVarUntyped_expr(expr);
            Expression letExpr = expr;
            expr = letExpr.getParent(); // 2 levels above
            if (expr != null && expr instanceof Expression && tom_is_fun_sym_FLWORExpr(expr)) {
                tom_get_slot_FLWORExpr_vars(expr);
                tom_get_slot_FLWORExpr_whereExpr(expr);
                tom_get_slot_FLWORExpr_orderby(expr);
                tom_get_slot_FLWORExpr_returnExpr(expr);
                // Collects the references to the enclosing let within the FLWOR above it;
                // positional references are not included.
                ExpressionList list = collectLetVarReferences((FLWORExpr)expr,(VarDecl)letExpr);
                // Exactly one reference is required; with none or several, the earlier kind
                // stands.
                if (list != null && list.size() == 1) {
                    Expression e = list.get(0);
                    assert e.getExpressionKind() == Expression.VAR_NAME;
                    Expression parent = e.getParent();
                    if (parent instanceof Expression  ) {
                        if ( tom_is_fun_sym_PathExpr(parent) ) {
                            tom_get_slot_PathExpr_steps(parent);
                            kind = 2;
                        }
                        // The single reference may also sit directly inside a filter expression,
                        // provided that filter's own parent is a path.
                        if ( tom_is_fun_sym_FilterExpr(parent) ) {
                            tom_get_slot_FilterExpr_expression(parent);
                            tom_get_slot_FilterExpr_predicates(parent);
                            parent = parent.getParent();
                            if (parent != null && parent.getExpressionKind() == Expression.PATH_EXPR) {
                                kind = 2;
                            }
                        }
                    }
                }
            }
        }

        return kind;
    }

    /**
     * Splits the where clause into its and-parts and tries to attach each part as a predicate to a
     * for clause: first to a for variable the part references in contextualizable positions
     * without using variables declared after it, then by recognizing a predicate-truth if chain,
     * then through a count() argument. Parts found for the same declaration are joined with and
     * and applied once; the unmoved parts form the new where clause, which becomes null when none
     * remain.
     */
    private void denormalizeWhereClause2Predicates(FLWORExpr forExpr, Map forVars) throws XQueryException
    {
        assert forExpr != null;
        assert forVars != null;

        ExpressionList vars = forExpr.getVariables();
        Expression whereClause = forExpr.getWhereClause();
        // A FLWOR without where clause is left untouched.
        if (whereClause == null) {
            return;
        }
        ExpressionList andParts = tom_empty_list_ExpressionList();
        // e.g. (A and B) and C gives [A, B, C]; a where clause without and gives a single part.
        collectAndParts(whereClause, andParts);
        // Created lazily and stays null when no part moves, which skips both the predicate
        // application and exprChanged.
        Map varDeclToNewPredicate = null;
        for (ExpressionIterator andPartsIter = andParts.iterator(); andPartsIter.hasNext();) {
            Expression andPart = andPartsIter.next();
            ExpressionList varNames = collectVariableReferences(andPart);
            int nrOfVarNames = varNames.size();
            boolean andPartIsNewPredicate = false;
            VarDecl varDeclToAddPredicate = null;
            if (  (vars instanceof ExpressionList)&&(  tom_is_fun_sym_ExpressionList(vars)) ) {
                // Declarations are tried in order and the first that qualifies wins; a part
                // rejected for one for variable may still qualify for a later one.
                for (ExpressionList varsIter = vars; !tom_is_empty_ExpressionList_jtExpressionList(varsIter); varsIter = tom_get_tail_ExpressionList_jtExpressionList(varsIter)) {
                    Expression varExpr = tom_get_head_ExpressionList_jtExpressionList(varsIter);
                    // the variable declarations following the current one
                    ExpressionList restExpr = tom_get_tail_ExpressionList_jtExpressionList(varsIter);

                    // Only untyped for clauses receive predicates; other declarations are passed
                    // over here but still count as following declarations for earlier for clauses.
                    if (  tom_is_fun_sym_ForVarUntyped(varExpr)) {
                        Expression varName = tom_get_slot_ForVarUntyped_name(varExpr);
                        tom_get_slot_ForVarUntyped_expr(varExpr);
                        VarDecl varDecl = (VarDecl)varExpr;
                        assert varDecl.isFor();
                        boolean andPartContainsVarName = false;
                        boolean andPartIsContextualizable = true;
                        boolean andPartContainsFollowingVarNames = false;
                        java.lang.Object positionalVarName = null;
                        if (varDecl.hasPositionalVar()) {
                            positionalVarName = varDecl.getPositionalVar().getName().getValueKey();
                        }
                        varNamesLoop:
                        for (int ix = 0; ix < nrOfVarNames; ix++) {

                            java.lang.Object varNameKey = ((VarName)varNames.get(ix)).getName().getValueKey();
                            // Example: for $a in A, $b in B where $a/x = $b/y. At $a, the
                            // reference to $b is found among the following declarations, so the
                            // part cannot go to $a; at $b, $a is not a following variable, $b is
                            // contextualizable, and the part becomes B[$a/x = ./y].
                            if ((varNameKey.equals(varName.getValueKey())) ||
                                (positionalVarName != null && varNameKey.equals(positionalVarName))) {

                                andPartContainsVarName = true;
                                // mayDenormalizeWhereClause checks every reference to this
                                // variable in the part, so one unsuitable reference rejects the
                                // part for this variable.
                                if (!mayDenormalizeWhereClause(varDecl, andPart, varNames)) {
                                    andPartIsContextualizable = false;
                                    break;
                                }
                            } else if (  (restExpr instanceof ExpressionList)&&(  tom_is_fun_sym_ExpressionList(restExpr)) ) {
                                for (ExpressionList restIter = restExpr; !tom_is_empty_ExpressionList_jtExpressionList(restIter); restIter = tom_get_tail_ExpressionList_jtExpressionList(restIter)) {
                                    Expression re = tom_get_head_ExpressionList_jtExpressionList(restIter);

                                    if (  tom_is_fun_sym_VarDecl(re)) {
                                        tom_get_slot_VarDecl_type(re);
                                        Expression followingName = tom_get_slot_VarDecl_name(re);
                                        tom_get_slot_VarDecl_typeDeclaration(re);
                                        tom_get_slot_VarDecl_expression(re);
                                        if (varNameKey.equals(followingName.getValueKey())) {
                                            andPartContainsFollowingVarNames = true;
                                            break varNamesLoop;
                                        }
                                        VarDecl vd = (VarDecl)re;
                                        if (vd.hasPositionalVar() &&
                                            varNameKey.equals(vd.getPositionalVar().getName().getValueKey())) {

                                            andPartContainsFollowingVarNames = true;
                                            break varNamesLoop;
                                        }
                                    }
                                }
                            }
                        }
                        if (andPartContainsVarName && andPartIsContextualizable &&
                            !andPartContainsFollowingVarNames) {

                            andPartIsNewPredicate = true;
                            varDeclToAddPredicate = varDecl;
                            break;
                        }
                    }
                }
            }
            // If the chosen for clause has a positional variable that is referenced anywhere
            // outside the where clause, such as in the return clause, the part stays in the where
            // clause.
            if (andPartIsNewPredicate && varDeclToAddPredicate.hasPositionalVar()) {
                // the positional variable may only be referenced inside the where clause
                VarDecl positionalVar = varDeclToAddPredicate.getPositionalVar();
                java.lang.Object vnk = positionalVar.getName().getValueKey();
                Map map = new HashMap();
                map.put(vnk, null);
                map = collectVariableReferences(forExpr, map);
                ExpressionList list = (ExpressionList)map.get(vnk);
                if (list != null) {
                    for (ExpressionIterator iter = list.iterator(); iter.hasNext();) {
                        Expression expr = iter.next();
                        // Climbs parents until reaching the where clause or the FLWOR itself;
                        // references in other and-parts also count as inside the where clause.
                        while (expr != forExpr && expr != whereClause) {
                            expr = expr.getParent();
                        }
                        if (expr != whereClause) {
                            andPartIsNewPredicate = false;
                            break;
                        }
                    }
                }
            }
            // Second attempt for an if part: it qualifies when its only variable references are
            // one untyped let and one positional variable, the let is declared after that
            // positional variable's for clause, and the chain matches isPredicateTruthIf. The
            // let's bound expression then becomes the predicate of that for clause and the let
            // leaves vars.
            if (!andPartIsNewPredicate && andPart.getExpressionKind() == Expression.IF_EXPR) {
                // check if this is a predicate-if: the same pos- and single let-var
                // referenced in the test-part and not in the then-else-parts
                boolean isPotentialPredicateTruthIf = true;
                VarDecl let = null;
                int nrOfLets = 0;
                VarDecl pos = null;
                VarDecl forDecl = null;
                for (ExpressionIterator iter = varNames.iterator(); iter.hasNext();) {
                    // getVariableDeclaration also resolves references to outer variables; any
                    // variable that is neither an untyped let nor positional ends the check.
                    VarDecl var = ((VarName)iter.next()).getVariableDeclaration();
                    if (var.isLet() && !var.hasTypeDeclaration()) {
                        if (let == null) {
                            let = var;
                            nrOfLets++;
                        } else if (let == var) {
                            nrOfLets++;
                        } else {
                            isPotentialPredicateTruthIf = false;
                            break;
                        }
                    } else if (var.isPositional()) {
                        if (pos == null) {
                            pos = var;
                            // A positional variable's parent is its for declaration, which becomes
                            // the clause that receives the predicate.
                            forDecl = (VarDecl)pos.getParent();
                            assert forDecl != null && forDecl.isFor();
                        } else if (pos == var) {
                            // same positional variable referenced again
                        } else {
                            isPotentialPredicateTruthIf = false;
                            break;
                        }
                    } else {
                        isPotentialPredicateTruthIf = false;
                        break;
                    }
                }
                if (isPotentialPredicateTruthIf) {
                    isPotentialPredicateTruthIf = let != null && pos != null;
                }
                if (isPotentialPredicateTruthIf) {
                    // the let must be declared after the for clause of the positional variable
                    isPotentialPredicateTruthIf = vars.indexOf(let) > vars.indexOf(forDecl);
                }
                if (isPotentialPredicateTruthIf) {
                    isPotentialPredicateTruthIf = isPredicateTruthIf(andPart, let, pos);
                }
                if (isPotentialPredicateTruthIf) {
                    // extract the expression from the letVarDecl
                    andPartIsNewPredicate = true;
                    varDeclToAddPredicate = forDecl;
                    andPart = let.getExpression();

                    // remove the let variable
                    vars.remove(let);
                }
            }
            // Third attempt: if a variable reference in the part is the argument of count(), look
            // for an untyped for clause iterating directly over that same variable, as in for $y
            // in $v where count($v) > 2; the part goes to that for clause, provided no referenced
            // variable is declared after it.
            if (!andPartIsNewPredicate) {
                // a variable used as argument of count(): try to attach the and-part
                // to the for clause iterating over that variable
                VarName countVarName = null;
                // Only the first count() argument found is considered.
                for (ExpressionIterator iter = varNames.iterator(); iter.hasNext();) {
                    VarName var = (VarName)iter.next();
                    Expression parent = var.getParent();
                    if ( parent instanceof Expression &&
                         tom_is_fun_sym_FnCount(parent)) {

                        Expression countArg = tom_get_slot_FnCount_arg(parent);
                        assert countArg == var;
                        countVarName = var;
                        break;
                    }
                }
                if (countVarName != null) {
                    VarDecl forVarDecl = null;
                    if (  (vars instanceof ExpressionList)&&(  tom_is_fun_sym_ExpressionList(vars)) ) {
                        for (ExpressionList varsIter = vars; !tom_is_empty_ExpressionList_jtExpressionList(varsIter); varsIter = tom_get_tail_ExpressionList_jtExpressionList(varsIter)) {
                            Expression forVarExpr = tom_get_head_ExpressionList_jtExpressionList(varsIter);

                            if (  tom_is_fun_sym_ForVarUntyped(forVarExpr)) {
                                tom_get_slot_ForVarUntyped_name(forVarExpr);
                                Expression expr = tom_get_slot_ForVarUntyped_expr(forVarExpr);
                                if ( tom_is_fun_sym_VarName(expr) ) {
                                    tom_get_slot_VarName_name(expr);

                                    // does the for clause iterate over the counted variable?
                                    if (countVarName.getVariableDeclaration() == ((VarName)expr).getVariableDeclaration()) {

                                        forVarDecl = (VarDecl)forVarExpr;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (forVarDecl != null) {
                        // none of the referenced variables may be declared after forVarDecl in vars
                        boolean foundFollowingReference = true;
                        int forVarDeclIx = vars.indexOf(forVarDecl);
                        assert forVarDeclIx >= 0;
                        for (ExpressionIterator iter = varNames.iterator(); iter.hasNext();) {
                            VarName varName = (VarName)iter.next();
                            VarDecl varDecl = varName.getVariableDeclaration();
                            assert varDecl != null;
                            if (vars.indexOf(varDecl) > forVarDeclIx) {
                                foundFollowingReference = false;
                            }
                        }
                        if (foundFollowingReference) {
                            andPartIsNewPredicate = true;
                            varDeclToAddPredicate = forVarDecl;
                        }
                    }
                }
            }
            if (andPartIsNewPredicate) {
                assert varDeclToAddPredicate != null;
                // The whole where clause is passed as the contextualizing expression, so the
                // equality rule of ContextualizeExpressionVisitor fires only when this and-part is
                // the entire where clause.
                Expression newPredicate = contextualizeExpression(varDeclToAddPredicate, whereClause, andPart);
                if (varDeclToNewPredicate == null) {
                    varDeclToNewPredicate = new HashMap();
                }
                // Several parts for the same declaration are combined: A first, then B, gives A
                // and B.
                if (varDeclToNewPredicate.containsKey(varDeclToAddPredicate)) {
                    Expression predicate = (Expression)varDeclToNewPredicate.get(varDeclToAddPredicate);
                    newPredicate = mergePredicates(predicate, newPredicate);
                    varDeclToNewPredicate.put(varDeclToAddPredicate, newPredicate);
                } else {
                    varDeclToNewPredicate.put(varDeclToAddPredicate, newPredicate);
                }
                // Removing through the iterator leaves only the unmoved parts in andParts.
                andPartsIter.remove();
            }
        } // and parts
        if (varDeclToNewPredicate != null) {
            for (Iterator iter = varDeclToNewPredicate.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                VarDecl varDeclToAddPredicate = (VarDecl)entry.getKey();
                Expression newPredicate = (Expression)entry.getValue();
                // addPredicate may return a new FilterExpr wrapper, so each declaration is rebound
                // to the result.
                varDeclToAddPredicate.setExpression( addPredicate(varDeclToAddPredicate.getExpression(), newPredicate) );
            }
            exprChanged();
        }
        if (andParts.size() == 0) {
            forExpr.setWhereClause(null);
        } else {
            // Unmoved parts are rebuilt into a left-nested and chain: [A, B, C] gives (A and B)
            // and C; this also rebuilds the where clause when no part moved.
            forExpr.setWhereClause(  mergePredicates(andParts) );
        }
    }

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

    // A predicate depending on the initial context is rejected.
    if (dependsOnInitialContext(predicate))
      return false;
    // Only references to this variable or its positional variable are tested; references to other
    // variables in varRefs are ignored.
    Object varKey = varDecl.getName().getValueKey();
    Object posKey = varDecl.hasPositionalVar() ? varDecl.getPositionalVar().getName().getValueKey() : null;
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

  /**
   * Walks up from the reference toward the predicate root and rejects the reference if an ancestor
   * lies between them that changes the context: any axis step, a filter whose predicates hold the
   * reference, or a path whose first step does not hold it. In $a/b the reference is the first
   * step and passes; in c/$a or c[$a] it fails.
   */
  private boolean isContextualizable(Expression expr, Expression predicate) {
    assert expr != null;
    assert predicate != null;

    Expression child = expr;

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
        if (tom_is_fun_sym_ExpressionList(steps) && !tom_is_empty_ExpressionList_jtExpressionList(steps)) {
          found = child == tom_get_head_ExpressionList_jtExpressionList(steps);
        }
      }

      if (!found)
        return false;

      child = parent;
      // The predicate node itself is tested before the walk stops there; if the predicate is never
      // met, the walk runs up to the tree root.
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
    return matchPredicateTruthIf(expr, tempVar, posVar, 0);
  }

  /**
   * Matches one level of the chain per call: if ($l instance of T) then $p = T($l) else rest,
   * where T is entry atn of NormalizeVisitor.predicateTruthAtomicTypes; on success the else branch
   * is matched recursively against entry atn + 1. With a table of three types, three nested ifs
   * are required and the else branch of the third is not inspected.
   */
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
    // The constructor call must have exactly one argument, itself a variable reference.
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
    // expectedKey is the value key of the atn-th type name in the XML Schema namespace; both the
    // tested type and the function name must carry this key, so test and conversion use the same
    // type.
    Object expectedKey = new QName(null,
        NormalizeVisitor.predicateTruthAtomicTypes[atn],
        "http://www.w3.org/2001/XMLSchema").getValueKey();
    // The tested variable and the call argument must both resolve to tempVar and the compared
    // variable to posVar; type and function prefixes are compared with == against the literal
    // "ellefen-xs".
    if (lDecl == tempVar && typeKey.equals(expectedKey)
        && typePrefix == "ellefen-xs" && pDecl == posVar
        && functionName.getValueKey().equals(expectedKey)
        && functionPrefix == "ellefen-xs" && l3Decl == tempVar) {
      atn++;
      if (atn < NormalizeVisitor.predicateTruthAtomicTypes.length)
        return matchPredicateTruthIf(elseExpr, tempVar, posVar, atn);
      return true;
    }
    return false;
  }

  /**
   * Recurses into both operands of each and expression, left first, so A and (B and C) yields [A,
   * B, C]; any other expression is one part.
   */
  private void collectAndParts(Expression expr, ExpressionList andParts) {
    assert expr != null;
    assert andParts != null;

    // 1 is the kind of an and expression
    if (expr.getExpressionKind() == Expression.AND_EXPR) {
      AndExpr andExpr = (AndExpr) expr;
      collectAndParts(andExpr.getLeftHandSide(), andParts);
      collectAndParts(andExpr.getRightHandSide(), andParts);
    } else
      andParts.add(expr);
  }

  /**
   * Returns null for an empty list, the single element itself for one, and otherwise a left-nested
   * and chain, e.g. [A, B, C] gives (A and B) and C.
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

  /**
   * Builds a new AndExpr holding both operands as they are.
   */
  private Expression mergePredicates(Expression p1, Expression p2)
      throws XQueryException {
    {
      return tom_make_AndExpr(p1, p2);
    }
  }

  /**
   * Appends to an AxisStep or FilterExpr in place and returns the same node; any other expression
   * is wrapped in a new one-predicate FilterExpr, so callers must store the returned value.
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

      // The wrapper is given the same XQType as the expression it wraps.
      XQType type = expr.getXQType();
      expr = tom_make_FilterExpr(expr, tom_cons_list_ExpressionList(pred, tom_empty_list_ExpressionList()));
      expr.setXQType(type);
      return expr;
    }

    assert false;
    return null;
  }

  /**
   * A fresh ContextualizeExpressionVisitor per call keeps field values from leaking between
   * rewrites; references to decl become the context item and references to its positional variable
   * become position(), and the rewritten predicatePart is returned.
   */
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
    // forwardDocumentOrder comes from the declaration's bound expression and selects which count
    // and position patterns the visitor reduces.
    visitor.forwardDocumentOrder = isForwardDocumentOrder(expr);
    expr = visitor.substitute(predicatePart);
    return expr;
  }

	/*
	 * The SaxonDenormalizeVisitor class processes a query in the augmented
	 * normalized form in order to recreate a form of the query compatible with the
	 * Saxon parser.
	 *
	 */
	/**
	 * The ContextualizeExpressionVisitor class is a visitor that replaces any
	 * variable name that corresponds to a positional or a name key used in the
	 * definition of the dot operator with the corresponding XPath expression
	 * that is compatible with Saxon.
	 */
	private class ContextualizeExpressionVisitor extends
			SubstituteVisitor {

		/** The variable name declaration corresponding to the dot operator. */
		private VarDecl varDecl;

		/**
		 * The name key associated with the name of the node that is the
		 * context.
		 */
		private Object nameKey;

		/** The positional key in the dot operator. */
		private Object positionalKey;

		/** The original ancestor expression containing the dot operator. */
		private Expression contextualizingExpression;

		/**
		 * Indicates whether or not the ancestor expression was a for loop.
		 */
		private boolean forwardDocumentOrder;

		/** Creates a new instance. */
		public ContextualizeExpressionVisitor() {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.AdditiveExpr)
		 */
		@Override
		public void visit(AdditiveExpr expression)
				throws XQueryException {
			/*
			 * Converts count($name) op (position() op 1), with the operators
			 * 601 and 600, into position() when not in forward document order.
			 */
			if (!forwardDocumentOrder && expression instanceof Expression) {
				// count($v) - (position() + 1) becomes position() only when the contextualized
				// variable's expression is not in forward document order, $v is that variable, and
				// the outer operator is MINUS and the inner PLUS; other operator pairs fall
				// through.
				Expression addExpr = expression;
				if (tom_is_fun_sym_AdditiveExpr(addExpr)) {
					Expression leftOperand = tom_get_slot_AdditiveExpr_leftHandSide(addExpr);
					int operator = tom_get_slot_AdditiveExpr_operator(addExpr);
					Expression rightOperand = tom_get_slot_AdditiveExpr_rightHandSide(addExpr);
					if (tom_is_fun_sym_FnCount(leftOperand)) {
						Expression countArg = tom_get_slot_FnCount_arg(leftOperand);
						if (tom_is_fun_sym_VarName(countArg)) {
							Expression varNameExpr = tom_get_slot_VarName_name(countArg);
							Expression countedName = varNameExpr;
							int firstOperator = operator;
							if (tom_is_fun_sym_AdditiveExpr(rightOperand)) {
								Expression positionLeft = tom_get_slot_AdditiveExpr_leftHandSide(rightOperand);
								int innerOperator = tom_get_slot_AdditiveExpr_operator(rightOperand);
								Expression positionOne = tom_get_slot_AdditiveExpr_rightHandSide(rightOperand);
								if (tom_is_fun_sym_FnPosition(positionLeft)) {
									int secondOperator = innerOperator;
									if (tom_is_fun_sym_One(positionOne)) {
										boolean constraintsHold = true;
										if (constraintsHold && firstOperator == AdditiveExpr.MINUS && secondOperator == AdditiveExpr.PLUS && countedName.getValueKey().equals(nameKey)) {
											/* Replaces the whole additive expression. */
											setSubstituteExpression(tom_make_FnPosition());
											return;
										}
									}
								}
							}
						}
					}
				}
			}
			// Default traversal; count($v) and $v below are then rewritten by the other visit
			// methods.
			super.visit(expression);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.ComparisonExpr)
		 */
		@Override
		public void visit(ComparisonExpr expression)
				throws XQueryException {
			/* Only the contextualizing comparison with operator 200 is
			 * rewritten. */
			if (expression == contextualizingExpression
					&& expression.getOperator() == ComparisonExpr.EQ) {
				// Only the equality that is itself the contextualizing expression is reduced;
				// other comparisons, and equalities nested deeper, take the default path below.
				Expression s = null;
				equalitySelfSubstitution: {
					// Forward order with a positional variable: an equality between $i and E, on
					// either side, reduces to E; so on for $a at $i in /book, a where clause
					// equating $i with 3 becomes the predicate [3].
					if (forwardDocumentOrder && positionalKey != null){
						/*
						 * Replaces the declaration positionalKey op $name or
						 * $name op positionalKey with a substitution of the
						 * uninvolved member of the comparison expression.
						 */
						if (expression instanceof Expression) {
							Expression cmpExpr = expression;
							if (tom_is_fun_sym_ComparisonExpr(cmpExpr)) {
								Expression cmpLeft = tom_get_slot_ComparisonExpr_leftHandSide(cmpExpr);
								tom_get_slot_ComparisonExpr_operator(cmpExpr);
								Expression cmpRight = tom_get_slot_ComparisonExpr_rightHandSide(cmpExpr);
								Expression lhs = cmpLeft;
								Expression rhs = cmpRight;
								boolean cmpHolds = true;
								if (cmpHolds) {
									if (lhs instanceof Expression) {
										Expression leftVar = lhs;
										if (tom_is_fun_sym_VarName(leftVar)) {
											Expression leftVarName = tom_get_slot_VarName_name(leftVar);
											Expression nameExpr = leftVarName;
											boolean leftVarHolds = true;
											if (leftVarHolds && positionalKey.equals(nameExpr
													.getValueKey())) {
												s = rhs;
												// The labelled break leaves the whole block with s
												// set, skipping the fallback visit.
												break equalitySelfSubstitution;
											}
										}
									}
									if (rhs instanceof Expression) {
										Expression rightVar = rhs;
										if (tom_is_fun_sym_VarName(rightVar)) {
											Expression rightVarName = tom_get_slot_VarName_name(rightVar);
											Expression nameExpr = rightVarName;
											boolean rightVarHolds = true;
											if (rightVarHolds && positionalKey.equals(nameExpr
													.getValueKey())) {
												s = lhs;
												break equalitySelfSubstitution;
											}
										}
									}
								}
							}
							// When neither operand is the positional variable, the comparison is
							// visited normally, so $i inside it becomes position() and the
							// variable becomes the context item.
							boolean cmpFallback = true;
							if (cmpFallback) {
								super.visit(expression);
							}
						}
					} else if (!forwardDocumentOrder) {
						/*
						 * Replaces the declaration count($name) op (position()
						 * op 1) compared with another member by a substitution
						 * of that uninvolved member of the comparison expression.
						 */
						if (expression instanceof Expression) {
							Expression cmpExpr = expression;
							if (tom_is_fun_sym_ComparisonExpr(cmpExpr)) {
								Expression cmpLeft = tom_get_slot_ComparisonExpr_leftHandSide(cmpExpr);
								tom_get_slot_ComparisonExpr_operator(cmpExpr);
								Expression cmpRight = tom_get_slot_ComparisonExpr_rightHandSide(cmpExpr);
								Expression lhs = cmpLeft;
								Expression rhs = cmpRight;
								boolean cmpHolds = true;
								if (cmpHolds) {
									if (lhs instanceof Expression) {
										Expression leftAdd = lhs;
										if (tom_is_fun_sym_AdditiveExpr(leftAdd)) {
											Expression leftAddLeft = tom_get_slot_AdditiveExpr_leftHandSide(leftAdd);
											int leftAddOperator = tom_get_slot_AdditiveExpr_operator(leftAdd);
											Expression leftAddRight = tom_get_slot_AdditiveExpr_rightHandSide(leftAdd);
											if (tom_is_fun_sym_FnCount(leftAddLeft)) {
												Expression leftCountArg = tom_get_slot_FnCount_arg(leftAddLeft);
												if (tom_is_fun_sym_VarName(leftCountArg)) {
													Expression leftCountName = tom_get_slot_VarName_name(leftCountArg);
													Expression countedName = leftCountName;
													int firstOperator = leftAddOperator;
													if (tom_is_fun_sym_AdditiveExpr(leftAddRight)) {
														Expression leftPosLeft = tom_get_slot_AdditiveExpr_leftHandSide(leftAddRight);
														int leftPosOperator = tom_get_slot_AdditiveExpr_operator(leftAddRight);
														Expression leftPosRight = tom_get_slot_AdditiveExpr_rightHandSide(leftAddRight);
														if (tom_is_fun_sym_FnPosition(leftPosLeft)) {
															int secondOperator = leftPosOperator;
															if (tom_is_fun_sym_One(leftPosRight)) {
																boolean leftAddHolds = true;
																if (leftAddHolds && firstOperator == AdditiveExpr.MINUS && secondOperator == AdditiveExpr.PLUS && countedName.getValueKey().equals(nameKey)) {
																	s = rhs;
																	break equalitySelfSubstitution;
																}
															}
														}
													}
												}
											}
										}
									}
									if (rhs instanceof Expression) {
										Expression rightAdd = rhs;
										if (tom_is_fun_sym_AdditiveExpr(rightAdd)) {
											Expression rightAddLeft = tom_get_slot_AdditiveExpr_leftHandSide(rightAdd);
											int rightAddOperator = tom_get_slot_AdditiveExpr_operator(rightAdd);
											Expression rightAddRight = tom_get_slot_AdditiveExpr_rightHandSide(rightAdd);
											if (tom_is_fun_sym_FnCount(rightAddLeft)) {
												Expression rightCountArg = tom_get_slot_FnCount_arg(rightAddLeft);
												if (tom_is_fun_sym_VarName(rightCountArg)) {
													Expression rightCountName = tom_get_slot_VarName_name(rightCountArg);
													Expression countedName = rightCountName;
													int firstOperator = rightAddOperator;
													if (tom_is_fun_sym_AdditiveExpr(rightAddRight)) {
														Expression rightPosLeft = tom_get_slot_AdditiveExpr_leftHandSide(rightAddRight);
														int rightPosOperator = tom_get_slot_AdditiveExpr_operator(rightAddRight);
														Expression rightPosRight = tom_get_slot_AdditiveExpr_rightHandSide(rightAddRight);
														if (tom_is_fun_sym_FnPosition(rightPosLeft)) {
															int secondOperator = rightPosOperator;
															if (tom_is_fun_sym_One(rightPosRight)) {
																boolean rightAddHolds = true;
																if (rightAddHolds && firstOperator == AdditiveExpr.MINUS && secondOperator == AdditiveExpr.PLUS && countedName.getValueKey().equals(nameKey)) {
																	s = lhs;
																	break equalitySelfSubstitution;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
							boolean cmpFallback = true;
							if (cmpFallback) {
								super.visit(expression);
							}
						}
					}
					else {
						super.visit(expression);
					}
				}
				// The surviving operand is contextualized too; if that visit registers a
				// substitute for the operand, it stands for the whole comparison, otherwise the
				// operand itself does.
				if (s != null) {
					s.accept(this);
					if (!isSubstitutionRegistered()) {
						setSubstituteExpression(s);
					}
				}
				return;
			}
			super.visit(expression);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.FunctionCall)
		 */
		@Override
		public void visit(FunctionCall expression)
				throws XQueryException {
			/*
			 * Converts count($name) into last() if inside a let statement.
			 */
			if (varDecl instanceof Expression) {
				// count($name) becomes last() only when the contextualized declaration is an
				// untyped let; e.g. let $x := E return $x[count($x)] yields E[last()] through
				// denormalizeFnLastConstructPart2.
				Expression letDecl = varDecl;
				if (tom_is_fun_sym_LetVarUntyped(letDecl)) {
					tom_get_slot_LetVarUntyped_name(letDecl);
					tom_get_slot_LetVarUntyped_expr(letDecl);
					boolean letHolds = true;
					if (letHolds && expression instanceof Expression) {
						Expression countCall = expression;
						if (tom_is_fun_sym_FnCount(countCall)) {
							Expression countArg = tom_get_slot_FnCount_arg(countCall);
							if (tom_is_fun_sym_VarName(countArg)) {
								Expression countArgName = tom_get_slot_VarName_name(countArg);
								Expression argName = countArgName;
								boolean countHolds = true;
								if (countHolds && argName.getValueKey()
										.equals(nameKey)) {
									setSubstituteExpression(tom_make_FnLast());
									return;
								}
							}
						}
					}
				}
			}
			// Calls not matching the pattern are visited normally, so their arguments are still
			// contextualized.
			super.visit(expression);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.qualabex.xquery.expr.SubstituteVisitor#visit(
		 * com.qualabex.xquery.expr.VarName)
		 */
		@Override
		public void visit(VarName expression)
				throws XQueryException {
			/*
			 * Add to the substitute expression either the node or the function
			 * associated with the dot operator if the variable name is
			 * suitable.
			 */
			Object key = expression.getName().getValueKey();
			// References to other variables are left unchanged; the name key is tested before the
			// positional key.
			if (key.equals(nameKey)) {
				setSubstituteExpression(tom_make_ContextItemExpr());
			} else if (positionalKey != null && key.equals(positionalKey)) {
				setSubstituteExpression(tom_make_FnPosition());
			}
		}
	}

    /**
     * Shared across every query of this instance; each check resets the visitor's state before it
     * starts.
     */
    private IsScopeSensitiveVisitor issv = new IsScopeSensitiveVisitor();
    private NeedScopeSensitivityVisitor nssv = new NeedScopeSensitivityVisitor();

    /**
     * Inlines the let-variables of a FLWOR expression where this is safe.
     *
     * @param expression
     *            a FLWORExpr containing the let variables
     * @param flworVarMap
     *            a map from variable name keys to their VarDecl objects
     * @param inlineReturnVariable
     *            whether a variable referenced by the return clause may be inlined
     */
    private void inlineLetVariables(FLWORExpr expression,
            Map flworVarMap, boolean inlineReturnVariable) throws XQueryException {
        // Untyped lets of this FLWOR are processed from the last declared to the first. A let
        // referenced once passes a series of placement checks before inlineVarDecl; a let
        // referenced several times is inlined only when bound to a variable reference or when it
        // matches one of the two fn:last constructs. Afterwards an empty variable list collapses
        // the FLWOR or gets a fresh let.
        assert expression != null;
        assert flworVarMap != null;

        int inlineCount = 0;
        // Unreferenced lets map to null and are skipped, so they stay in vars.
        Map refs = collectLetVarReferences(expression);

        Iterator refsIter = refs.keySet().iterator();
        // Name of the first let chosen for inlining; it names the replacement let created when
        // vars ends up empty.
        QName firstLetName = null;
        nextRef: while (refsIter.hasNext()) {
            Object refKey = refsIter.next();
            ExpressionList refList = (ExpressionList) refs.get(refKey);
            int refCount = refList == null ? 0 : refList.size();
            if (refCount == 0) {
                continue;
            }
            if (refCount == 1) {

                VarName ref0 = (VarName) refList.get(0);
                // The first pass passes false, so a return clause consisting of the variable alone
                // keeps its let for the later rules.
                boolean returnVariableIsInlined = ref0 == expression
                        .getReturnExpression();
                if (!inlineReturnVariable && returnVariableIsInlined) {
                    continue;
                }

                /* Check for cast expressions on constructed QName */
                Expression ref0Parent = ref0.getParent();
                // A reference that is the operand of a castable to xs:QName keeps its let.
                if (ref0Parent != null
                        && ref0Parent.getExpressionKind() == Expression.CASTABLE_EXPR) {
                    CastableExpr castableExpr = (CastableExpr) ref0Parent;
                    XQType castType = castableExpr.getSingleType()
                            .getXQTypeOrNone();
                    if (castType.isXsQName()) {
                        continue;
                    }
                }

                VarDecl letVar = (VarDecl) flworVarMap.get(refKey);
                if (letVar instanceof Expression) {
                    Expression letVarExpr = letVar;
                    if (tom_is_fun_sym_LetVarUntyped(letVarExpr)) {
                        Expression letVarExpressionToExamine = tom_get_slot_LetVarUntyped_expr(letVarExpr);
                        // The fn:data wrapper is dropped whenever the single reference atomizes
                        // its value anyway, even if later checks keep the let; let $x := data(E)
                        // with the use $x + 1 becomes let $x := E.
                        if (tom_is_fun_sym_FnData(letVarExpressionToExamine)) {
                            /* Drop an fn:data wrapper that the reference makes redundant. */
                            if (isRedundantFnData(ref0)) {
                                assert ((FunctionCall) letVarExpressionToExamine)
                                        .nrOfArguments() == 1;
                                letVar
                                        .setExpression(((FunctionCall) letVarExpressionToExamine)
                                                .getArguments().get(0));
                                exprChanged();
                            }
                        }
                    }
                }

                // Finds the nearest ancestor of expression kind 30; a reference whose such
                // ancestor is some other node is skipped, and one with no such ancestor goes on to
                // the later checks.
                Expression ancestorFlwor = getAncestor(30, ref0);
                if (ancestorFlwor != null && ancestorFlwor != expression) {
                    /* References inside a nested FLWOR are not inlined. */
                    continue;
                }
                if (ancestorFlwor != null && ancestorFlwor == expression) {

                    /*
                     * Outside the where clause, a let value must not be moved
                     * past a later for clause.
                     */

                    boolean ref0InWhereClause = false;
                    // Walks from the reference up to this FLWOR to learn whether it lies in the
                    // where clause; references there skip the for-clause check below.
                    Expression ancestorWhereClause = ref0.getParent();
                    while (ancestorWhereClause != ancestorFlwor) {
                        if (ancestorWhereClause == expression.getWhereClause()) {
                            ref0InWhereClause = true;
                            break;
                        }
                        ancestorWhereClause = ancestorWhereClause.getParent();
                    }

                    if (!ref0InWhereClause) {

                        /* One particular built-in function call is exempt. */

                        if (letVar.getExpression().getExpressionKind() != Expression.FUNCTION_CALL
                                || letVar.getExpression().getExpressionKind() == Expression.FUNCTION_CALL && ((FunctionCall) letVar
                                .getExpression()).getBuiltInFunction() != BuiltInFunctions.FN_COUNT) {
                            /*
                             * Find the child of the FLWOR that holds the
                             * reference, then look for a for clause between
                             * the let variable and that child.
                             */
                            Expression child = ref0;
                            while (child.getParent() != expression) {
                                child = child.getParent();
                            }
                            assert child != null;

                            ExpressionList variables = expression.getVariables();
                            // -1 means the reference is in the where, order by or return clause,
                            // and then any for clause after the let blocks. Otherwise only for
                            // clauses between the let and the declaration holding the reference
                            // block: let $x := E, for $y in Y, let $z := $x keeps $x, while let $x
                            // := E, let $z := $x, for $y in Y inlines it.
                            int ancestorIx = variables.indexOf(child);
                            if (ancestorIx == -1) {
                                int letIx = variables.indexOf(letVar);
                                assert letIx != -1;
                                int len = variables.size();
                                for (int ix = letIx + 1; ix < len; ix++) {
                                    if (((VarDecl) variables.get(ix))
                                            .isFor()) {
                                        continue nextRef;
                                    }
                                }

                            } else {
                                int letIx = variables.indexOf(letVar);
                                assert letIx != -1;
                                assert letIx < ancestorIx;
                                for (int ix = letIx + 1; ix < ancestorIx; ix++) {
                                    if (((VarDecl) variables.get(ix))
                                            .isFor()) {
                                        continue nextRef;
                                    }
                                }
                            }
                        }
                    }
                }

                /*
                 * A scope sensitive let value is not inlined across a for
                 * clause, nor where the reference needs its scope.
                 */

                if (issv.isScopeSensitive(staticContext, letVar.getExpression())) {

                    Expression ancestorChild = getDirectChildOfAncestor(
                            expression, ref0);
                    ExpressionList variables = expression.getVariables();
                    int letVarIx = variables.indexOf(letVar);
                    assert letVarIx != -1;
                    int varIx = variables.indexOf(ancestorChild);
                    varIx = varIx == -1 ? variables.size() - 1 : varIx - 1;
                    // any intervening for loop means not in-scope
                    while (varIx > letVarIx) {
                        VarDecl varDecl = (VarDecl) variables.get(varIx--);
                        if (varDecl.isFor()) {
                            continue nextRef;
                        }
                    }

                    // Within the clause holding the reference, the let is also kept when nssv
                    // finds the reference below a path whose first step is not that reference.
                    if (nssv.needScopeSensitivity(staticContext,
                            ancestorChild, ref0)) {
                        continue;
                    }
                }

                /* Values that depend on the initial context stay bound. */

                if (dependsOnInitialContext(letVar.getExpression())) {
                    continue;
                }

                firstLetName = firstLetName != null ? firstLetName : letVar
                        .getName();

                assert letVar.isLet()
                        && !letVar.hasTypeDeclaration();

                // inlineVarDecl may still replace nothing when namespace contexts differ; only a
                // successful inline counts.
                if (inlineVarDecl(letVar, expression)) {
                    inlineCount++;
                }

            } else {

                // Several references: the return-variable guard applies as soon as any of them is
                // the return expression.
                boolean returnVariableIsInlined = refList.contains(expression
                        .getReturnExpression());
                if (!inlineReturnVariable && returnVariableIsInlined) {
                    continue;
                }

                // A single reference whose nearest kind-30 ancestor is another node keeps the
                // whole let.
                ExpressionIterator letRefsIter = refList.iterator();
                while (letRefsIter.hasNext()) {
                    /* References inside a nested FLWOR are not inlined. */
                    Expression ref = letRefsIter.next();
                    Expression ancestorFlwor = getAncestor(30, ref);
                    if (ancestorFlwor != null && ancestorFlwor != expression) {
                        continue nextRef;
                    }
                }

                VarDecl letVar = (VarDecl) flworVarMap.get(refKey);
                Expression letVarExpr = letVar.getExpression();

                if (letVarExpr instanceof Expression) {
                    // A let bound to another variable reference is inlined at every reference,
                    // each one after the first receiving a clone.
                    if (tom_is_fun_sym_VarName(letVarExpr)) {
                        if (inlineVarDecl(letVar, expression)) {
                            inlineCount++;
                            firstLetName = firstLetName != null ? firstLetName
                                    : letVar.getName();
                        }
                        continue;
                    }

                    // Otherwise the two fn:last patterns are tried in turn, the first taking
                    // precedence.
                    int count = denormalizeFnLastConstructPart1(expression, letVar, refList, refs);
                    if (count > 0) {
                        inlineCount += count;
                        firstLetName = firstLetName != null ? firstLetName
                                : letVar.getName();
                        continue;
                    }

                    count = denormalizeFnLastConstructPart2(expression, letVar, refList);
                    if (count > 0) {
                        inlineCount += count;
                        firstLetName = firstLetName != null ? firstLetName
                                : letVar.getName();
                    }
                }

            }
        }

        if (expression instanceof Expression) {
            Expression flwor = expression;
            if (tom_is_fun_sym_FLWORExpr(flwor)) {
                ExpressionList vars = tom_get_slot_FLWORExpr_vars(flwor);
                Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(flwor);
                Expression orderByExpr = tom_get_slot_FLWORExpr_orderby(flwor);
                Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(flwor);
                // All variables gone: with no where or order by and the root not preserved, the
                // return expression replaces the FLWOR; otherwise a new let named firstLetName
                // binds the return expression and the return clause refers to it.
                if (vars.size() == 0) {
                    /*
                     * No variables left: replace the FLWOR by its return
                     * expression, or bind that expression to a new let
                     * variable when the FLWOR has to stay.
                     */
                    if (whereExpr == null && orderByExpr == null
                            && (!preserveRootFLWOR || rootExpr != expression)) {
                        setSubstituteExpression(returnExpr);
                    } else {
                        assert firstLetName != null;
                        VarDecl letVar = (VarDecl) tom_make_LetVar(firstLetName, returnExpr);
                        vars.add(letVar);
                        expression.setReturnExpression(tom_make_DeclVarName(letVar));
                        flworVarMap.put(letVar.getName()
                                .getValueKey(), letVar);
                        // When exactly one let was inlined and a new let took its place, the
                        // variable count is as before, so no change is reported; two or more
                        // inlines still report one.
                        inlineCount = inlineCount == 1 ? 0
                                : inlineCount;
                    }
                }
            }
        }

        if (inlineCount > 0) {
            exprChanged();
        }
    }

    /**
     * Returns true if an fn:data() call bound to the referenced let variable is redundant, because
     * the reference is used where its value is atomized anyway: as operand of a value or general
     * comparison, of an arithmetic or range expression, of a cast or castable expression, as order
     * key, or as argument of fn:data() or of a parameter of atomic type.
     */
    private boolean isRedundantFnData(VarName varName) throws XQueryException {
        assert varName != null;

        // A reference without parent has nothing atomizing it.
        Expression parent = varName.getParent();
        if (parent == null)
            return false;

        switch (parent.getExpressionKind()) {
            case Expression.COMPARISON_EXPR:
                // node comparisons do not atomize their operands
                return !((ComparisonExpr) parent).isNodeComparison();

            case Expression.ADDITIVE_EXPR:
            case Expression.CAST_EXPR:
            case Expression.CASTABLE_EXPR:
            case Expression.MULTIPLICATIVE_EXPR:
            case Expression.ORDER_SPEC:
            case Expression.RANGE_EXPR:
            case Expression.UNARY_EXPR:
                return true;

            case Expression.FUNCTION_CALL: {
                FunctionCall functionCall = (FunctionCall) parent;
                if (functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
                    return true;
                // The argument position is matched to the parameter of the single resolved
                // declaration; no declaration, several, no parameters or a position past the last
                // parameter give false. f($x) with one declaration f(xs:string) gives true.
                int argumentIx = functionCall.getArguments().indexOf(varName);
                FunctionDecl[] functionDecls = functionCall.getFunctionDeclarations();
                if (argumentIx == -1 || functionDecls == null || functionDecls.length != 1
                        || !functionDecls[0].hasParameters()
                        || functionDecls[0].nrOfParameters() <= argumentIx)
                    return false;
                XQType parameterType = functionDecls[0].getParameters().get(argumentIx).getXQType();
                return parameterType != null && parameterType.isAtomicType();
            }

            default:
                return false;
        }
    }

    /**
     * Returns the child of the given ancestor on the path up from the nested
     * child.
     */
    private Expression getDirectChildOfAncestor(Expression ancestor, Expression nestedChild) {
        assert ancestor != null;
        assert nestedChild != null;
        assert ancestor != nestedChild;
        // The ancestor must lie on nestedChild's parent chain; otherwise the walk reaches null and
        // parent.getParent() throws NullPointerException. For a reference in the return clause of
        // a FLWOR ancestor, the result is the return expression.
        Expression child = nestedChild;
        Expression parent = child.getParent();
        while (parent != ancestor) {
            child = parent;
            parent = parent.getParent();
        }
        assert child != null;
        return child;
    }

    /**
     * Returns the nearest ancestor of the given expression kind, or null if
     * there is none.
     */
    private Expression getAncestor(int expressionKind, Expression expression) {
        assert expression != null;
        // The walk starts at the parent, so the expression itself is never returned, even when it
        // has the requested kind.
        Expression ancestor = expression.getParent();
        while (ancestor != null && ancestor.getExpressionKind() != expressionKind) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }

    /**
     * Inlines a let variable bound to fn:count($v) when $v has exactly two
     * references, one being the base of a filter expression, and every
     * reference to the let variable lies within that filter's first
     * predicate.
     *
     * @return the number of inlined variables
     */
    private int denormalizeFnLastConstructPart1(FLWORExpr expression,
            VarDecl letVar, ExpressionList refList, Map refs)
            throws XQueryException {
        assert expression != null;
        assert letVar != null;
        assert refList != null;
        assert refs != null;
        // Applies only to a let bound to count($x) where $x is another untyped let of this FLWOR
        // with exactly two references, counted in the refs map built before any inlining. Example:
        // let $x := //a, $c := count($x) return $x[position() = $c] inlines $c, giving
        // $x[position() = count($x)].
        Expression letVarExpression = letVar.getExpression();
        VarDecl varx = null;
        if (letVarExpression instanceof Expression) {
            if (!tom_is_fun_sym_FnCount(letVarExpression)) {
                return 0;
            }
            Expression countArg = tom_get_slot_FnCount_arg(letVarExpression);
            if (!tom_is_fun_sym_VarName(countArg)) {
                return 0;
            }
            varx = ((VarName) countArg).getVariableDeclaration();
        }

        assert varx != null;

        ExpressionList varxRefList = (ExpressionList) refs.get(varx.getName()
                .getValueKey());
        // A null list means $x is not an untyped let of this FLWOR or is never referenced.
        if (varxRefList == null || varxRefList.size() != 2) {
            return 0;
        }

        Expression filterStep = null;
        Expression filterStepVar = null;
        ExpressionList filterStepPredicates = null;
        Expression filterStepFirstPredicate = null;

        ExpressionIterator varxRefListIter = varxRefList.iterator();
        // The first reference to $x that is the base of a filter with at least one predicate is
        // used.
        while (varxRefListIter.hasNext()) {
            Expression ref = varxRefListIter.next();

            Expression refParent = ref.getParent();
            if (!(refParent instanceof Expression) || !tom_is_fun_sym_FilterExpr(refParent)) {
                continue;
            }
            Expression filterExprExpression = tom_get_slot_FilterExpr_expression(refParent);
            ExpressionList predicates = tom_get_slot_FilterExpr_predicates(refParent);
            if (!tom_is_fun_sym_VarName(filterExprExpression)
                    || !tom_is_fun_sym_ExpressionList(predicates)
                    || tom_is_empty_ExpressionList_jtExpressionList(predicates)) {
                continue;
            }
            assert filterExprExpression == ref;

            filterStep = refParent;
            filterStepVar = ref;
            filterStepPredicates = predicates;
            filterStepFirstPredicate = tom_get_head_ExpressionList_jtExpressionList(predicates);
            break;
        }

        if (filterStep == null) {
            return 0;
        }

        // Every reference to the let being inlined must lie inside that filter's first predicate;
        // one outside stops the rewrite.
        ExpressionIterator refListIter = refList.iterator();
        while (refListIter.hasNext()) {
            Expression ref = refListIter.next();

            Expression refParent = ref.getParent();
            boolean inFirstPredicate = false;
            while (refParent != null) {
                if (refParent == filterStepFirstPredicate) {
                    inFirstPredicate = true;
                    break;
                }
                refParent = refParent.getParent();
            }
            if (!inFirstPredicate) {
                return 0;
            }
        }

        /* Else FilterExpr with correct predicate is found. */
        if (inlineVarDecl(letVar, expression)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Inlines a let variable that is the base of a filter expression and is
     * otherwise only used as the fn:count() argument inside that filter's
     * first predicate; the contextualized predicate is appended to the
     * filter's predicates.
     *
     * @return the number of inlined variables
     */
    private int denormalizeFnLastConstructPart2(FLWORExpr expression,
            VarDecl letVar, ExpressionList refList)
            throws XQueryException {
        assert expression != null;
        assert letVar != null;
        assert refList != null;

        // Here the let itself must be the base of a filter with predicates, and every other
        // reference must be a count() argument inside that filter's first predicate. Example: let
        // $x := //a return $x[count($x)] becomes //a[last()]: the predicate is detached,
        // contextualized so count($x) turns into last(), $x is inlined into the filter base, and
        // the predicate is put back first.
        Expression filterStep = null;
        Expression filterStepVar = null;
        ExpressionList filterStepPredicates = null;
        Expression filterStepFirstPredicate = null;

        ExpressionIterator refListIter = refList.iterator();
        while (refListIter.hasNext()) {
            Expression ref = refListIter.next();

            Expression refParent = ref.getParent();
            if (!(refParent instanceof Expression) || !tom_is_fun_sym_FilterExpr(refParent)) {
                continue;
            }
            Expression filterExprExpression = tom_get_slot_FilterExpr_expression(refParent);
            ExpressionList predicates = tom_get_slot_FilterExpr_predicates(refParent);
            if (!tom_is_fun_sym_VarName(filterExprExpression)
                    || !tom_is_fun_sym_ExpressionList(predicates)
                    || tom_is_empty_ExpressionList_jtExpressionList(predicates)
                    || filterExprExpression != ref) {
                continue;
            }
            assert filterExprExpression == ref;

            filterStep = refParent;
            filterStepVar = ref;
            filterStepPredicates = predicates;
            filterStepFirstPredicate = tom_get_head_ExpressionList_jtExpressionList(predicates);
            break;
        }

        if (filterStep == null) {

            /* No filter expression step predicate. */

            return 0;
        }

        // The loop stops at the first reference failing either test; when the base is the only
        // reference, inFirstPredicate stays false and nothing changes.
        boolean foundFnCount = true;
        boolean inFirstPredicate = false;
        refListIter = refList.iterator();
        while (refListIter.hasNext()) {
            Expression ref = refListIter.next();

            Expression refParent = ref.getParent();
            if (ref == filterStepVar) {
                continue;
            }
            if (refParent instanceof Expression) {
                boolean isCountArgument = false;
                if (tom_is_fun_sym_FnCount(refParent)) {
                    Expression countArg = tom_get_slot_FnCount_arg(refParent);
                    if (tom_is_fun_sym_VarName(countArg)) {
                        assert countArg == ref;
                        isCountArgument = true;
                    }
                }
                if (!isCountArgument) {
                    foundFnCount = false;
                    break;
                }
            }

            inFirstPredicate = false;
            while (refParent != null) {
                if (refParent == filterStepFirstPredicate) {
                    inFirstPredicate = true;
                    break;
                }
                refParent = refParent.getParent();
            }

            if (!inFirstPredicate) {
                break;
            }
        }

        if (!(foundFnCount && inFirstPredicate)) {
            return 0;
        } else {
            int inlineCount = 0;
            assert filterStepPredicates
                    .get(0) == filterStepFirstPredicate;
            // The first predicate is removed before inlining, and its contextualized form is
            // inserted at the front afterwards, so it stays the first predicate.
            Expression tmp = filterStepPredicates
                    .remove(0);

            // Contextualizing happens before inlining, so the detached predicate's references
            // become last() and the context item instead of copies of the bound expression.
            Expression newPredicate = contextualizeExpression(
                    letVar, tmp, tmp);
            if (inlineVarDecl(letVar, expression)) {
                inlineCount++;
            }

            filterStepPredicates.add(0, newPredicate);
            return inlineCount;
        }
    }

    private boolean inlineVarDecl(VarDecl varDecl, FLWORExpr flwor)
            throws XQueryException {
        assert varDecl != null;
        // The declaration must be a direct child of flwor, which is the list it is removed from.
        assert varDecl.getParent() == flwor;

        InlineVarDeclVisitor visitor = new InlineVarDeclVisitor();
        visitor.varDecl = varDecl;
        // Namespace compatibility is checked at each reference only when the bound expression uses
        // names bound to namespaces.
        visitor.isNamespaceSensitive = isNamespaceSensitive(varDecl);
        visitor.flwor = flwor;
        visitor.inlineCount = 0;

        // Namespaces in scope at the declaration are computed from the traversal root, so bindings
        // from enclosing constructors count too.
        visitor.varDeclNSContext = getNamespacesForExpression(
                getRootExpr(), varDecl);

        assert visitor.varDeclNSContext != null;
        // The whole FLWOR is visited, so references in every clause are candidates.
        visitor.substitute(flwor);
        // The declaration leaves vars as soon as at least one reference was replaced.
        if (visitor.inlineCount > 0) {
            boolean removed = flwor.getVariables().remove(varDecl);
            assert removed;
        }

        return visitor.inlineCount > 0;
    }

	/*
	 * Substitute visitor that inlines the variable declaration varDecl of form VarDecl(Name, Expression)
	 * at each VarName-Expression that references it. The first reference gets the declared expression
	 * itself, every further reference gets a clone of it.
	 * If isNamespaceSensitive is set, a reference is only replaced if the namespace context of its
	 * use site is compatible to the namespace context of the variable declaration (varDeclNSContext).
	 */
	private class InlineVarDeclVisitor extends SubstituteVisitor {
		
		VarDecl varDecl = null;			// variable to replace
		FLWORExpr flwor = null;
		/**
		 * Number of references replaced so far; 0 selects the original expression for the next
		 * replacement.
		 */
		int inlineCount;
		boolean isNamespaceSensitive;
		Map varDeclNSContext = null;

		InlineVarDeclVisitor() {
		}
		
		@Override
		public void visit( ExpressionList list ) throws XQueryException {
			// Step lists of paths are handled by hand so a reference replaced by a path is
			// spliced: steps [$p, c] with $p bound to a/b become [a, b, c].
			Expression owningExpression = list.getOwningExpression();
			if (owningExpression != null && owningExpression.getExpressionKind() == Expression.PATH_EXPR) {

				// need to "flatten" a PathExpr that got replaced with another PathExpr
				for (int ix = 0 ; ix < list.size() ; ix++ ) {
					list.get(ix).accept(this);
					if (isSubstitutionRegistered()) {
						Expression s = getSubstituteExpression();
						if (s.getExpressionKind() == Expression.PATH_EXPR) {
							PathExpr pathExpr = (PathExpr) s;
							list.remove(ix);
							// The loop goes on at ix + 1, the second spliced step, so the spliced
							// steps are visited as well.
							list.addAll(ix, pathExpr.getSteps());
						}
						else
							list.set(ix, s);
						// The registered substitute is cleared after being applied, so it is not
						// applied again to the next step or to the path.
						resetSubstitution();						
					}
				}				
			}
			else
				super.visit(list);
		}

		
		/*
		 * Visit function that checks each VarName and decides if the referenced VarDecl
		 * shall be inlined or not.
		 */
		@Override
		public void visit( VarName expression ) throws XQueryException {
			if (expression.getName().getValueKey().equals(varDecl.getName().getValueKey())) {
				if (isNamespaceSensitive) {
					Map varNameNSContext = SaxonDenormalizeVisitor.this.getNamespacesForExpression(flwor, expression);			    			
	    			Iterator varNameNSIter = varNameNSContext.values().iterator();
	    			while (varNameNSIter.hasNext()) {
	    				NamespaceContext.NamespaceDeclaration varNameNS = (NamespaceContext.NamespaceDeclaration)varNameNSIter.next();
	    				String varNamePrefix = varNameNS == null ? null : varNameNS.prefix;
	    				String varNameUri = varNameNS== null ? null : varNameNS.uri;
	    				NamespaceContext.NamespaceDeclaration varDeclNS = (NamespaceContext.NamespaceDeclaration)varDeclNSContext.get(varNamePrefix);
	    				String varDeclUri = varDeclNS == null ? null : varDeclNS.uri;
	    				
		    			// use site is namespace-sensitive so the two namespace contexts of VarDecl and VarName must be compatible
	    				if ((varNamePrefix == null || varDeclNS != null) && !uriEquals(varNameUri, varDeclUri))
		    				return;
	    			}
				}
				// Only the first replaced reference receives the original node; each further one
				// gets cloneExpression(), so no node ends up under two parents.
				if (inlineCount == 0)
					setSubstituteExpression(varDecl.getExpression());
				else
					setSubstituteExpression(varDecl.getExpression().cloneExpression());
				inlineCount++;
			}
		}		
		
		/**
		 * Two nulls are equal, and one null is unequal to any URI. Non-null URIs are compared
		 * case-sensitively.
		 */
		private boolean uriEquals(String uri1, String uri2) {
			if (uri1 == null && uri2 == null)
				return true;
			else if (uri1 == null && uri2 != null) 
				return false;
			else if (uri1 != null && uri2 == null) 
				return false;
			else if (uri1 != null && uri2 != null && uri1.equals(uri2)) 
				return true;
			return false;
		}
	}	
	
	
	/*
	 * Determines if the given expression is namespace sensitive.
	 */
	private static boolean isNamespaceSensitive(Expression expression) throws XQueryException {
        // True when any QName in the expression sits under a function call, under a name test that
        // is not a wildcard form, or under a computed or direct constructor.
        assert expression != null;
        NamespaceSensitiveVisitor visitor = new NamespaceSensitiveVisitor();
        expression.accept(visitor);
        return visitor.isNamespaceSensitive;
		}

	
	private static class NamespaceSensitiveVisitor extends AllExpressionVisitor {
	       
		public boolean isNamespaceSensitive = false;

	    public NamespaceSensitiveVisitor() {
	        super();
	    }

	    @Override
	    public void visit( QName expression ) throws XQueryException {
	        // Every visited QName is assumed to have a parent.
	        Expression parent = expression.getParent();
	        switch (parent.getExpressionKind()) {
		        case Expression.FUNCTION_CALL:
		        	isNamespaceSensitive = true;
		        	break;
		        	
		        case Expression.NAME_TEST:
		        	NameTest nameTest = (NameTest) parent;
		        	// Names that match any prefix or any QName do not depend on namespace
		        	// bindings.
		        	if (!nameTest.isAnyPrefix() && !nameTest.isAnyQName()) {
			        	isNamespaceSensitive = true;
		        	}
		        	break;
		        	
		    	default:
		    		if (isXQMCompConstructor(parent) || isXQMDirConstructor(parent)) {
			        	isNamespaceSensitive = true;		    			
		    		}
		    		break;
	        }
	    }
	}
	
	
	/*
	 * Returns the namespaces that are in effect for the expression to find.
	 */
	private Map getNamespacesForExpression(
			Expression ancestor, 
			VarDecl expressionToFind) throws XQueryException {
		
		assert ancestor != null;
		assert expressionToFind != null;
		
		// Starts from the module's default bindings and lets the visitor track declarations while
		// walking ancestor; the result is the in-scope map snapshotted at the target, keyed by
		// prefix as InlineVarDeclVisitor looks it up, or null if the walk never reaches the
		// target.
		NamespaceContextImpl nsContext = new NamespaceContextImpl();
		nsContext.restoreDefaults(moduleStaticContext);
		GetNamespacesForExpressionVisitor visitor = new GetNamespacesForExpressionVisitor(expressionToFind);
		visitor.scopeNamespaces(nsContext, ancestor);
		return visitor.namespaces;
	}
	
	
	/*
	 * Returns the namespaces that are in effect for the expression to find.
	 */
	private Map getNamespacesForExpression(
			Expression ancestor, 
			VarName expressionToFind) throws XQueryException {
		
		assert ancestor != null;
		assert expressionToFind != null;
		
		// Same lookup as the overload above, for a variable reference as target.
		NamespaceContextImpl nsContext = new NamespaceContextImpl();
		nsContext.restoreDefaults(moduleStaticContext);
		GetNamespacesForExpressionVisitor visitor = new GetNamespacesForExpressionVisitor(expressionToFind);
		visitor.scopeNamespaces(nsContext, ancestor);
		return visitor.namespaces;
	}
	
	
	/* 
	 * Visitor to get the namespaces that are in effect for a given expression to find.
	 */
	private static class GetNamespacesForExpressionVisitor extends NamespaceScopeVisitor {
		
		private Map namespaces;
		private Expression expressionToFind;
		
		public GetNamespacesForExpressionVisitor(Expression expressionToFind) {
			assert expressionToFind != null;
			this.expressionToFind = expressionToFind;
		}
		
		@Override
		public void visit( VarDecl expression ) throws XQueryException {
			// The target test runs before descending, and once namespaces is set no further
			// VarDecl or VarName is descended into.
			visit((Expression)expression);
			if (namespaces == null)
				super.visit(expression);			
		}		

		@Override
		public void visit( VarName expression ) throws XQueryException {
			visit((Expression)expression);
			if (namespaces == null)
				super.visit(expression);			
		}		
		
		/*
		 * Common implementation of one visit method used by several visit methods.
		 */
		private void visit(Expression expression) throws XQueryException {
			if (expression == expressionToFind) {
				assert namespaces == null;
				// namespaceContext is the scope NamespaceScopeVisitor maintains at this point of
				// the walk.
				namespaces = ((NamespaceContextImpl)namespaceContext).getInScopeNamespaces();				
			}
		}
	}
	
	
	/*
	 * Determine if the expression depends on the initial context.
	 */
	private static boolean dependsOnInitialContext(Expression expression) throws XQueryException {
	        assert expression != null;
	        // Any node reporting dependence sets the flag; the walk still covers the whole
	        // expression.
	        DependsOnInitialContextVisitor visitor = new DependsOnInitialContextVisitor();
	        expression.accept(visitor);
	        return visitor.dependsOnInitialContext;
	    }

	private static class DependsOnInitialContextVisitor  extends AllExpressionVisitor 
												implements AllExpressionVisitor.Functor {
		
		private boolean dependsOnInitialContext = false;
		
	    public DependsOnInitialContextVisitor() {
	        super();
	        setPrePostFunction(this);
	    }

		public void fPre(Expression expression) throws XQueryException {
			if (expression.isDependantOnInitialContext()) {
				dependsOnInitialContext = true;
			}
		}	
		
		public void fPost(Expression expression) throws XQueryException { }	
	}
	
	/*
	 * Collects the VarName-Expressions in the FLWOR expression that reference a let
	 * variable without declared type of the FLWOR expression.
	 * The VarName-Expressions are collected as a mapping of variable name to VarName-Expressions.
	 * 
	 * Important note: The mapping is ordered in reverse variable declaration order.
	 */
	private static Map collectLetVarReferences(FLWORExpr expression) throws XQueryException {
			assert expression != null;
			// LinkedHashMap keeps insertion order, so inlineLetVariables considers later lets
			// before earlier ones; names never referenced keep their null value.
			Map refs = new LinkedHashMap();
			ExpressionList l = expression.getVariables();
			for (int index = l.size() - 1 ; index >= 0 ; index--) {
				VarDecl varDecl = (VarDecl) l.get(index);
				if (varDecl.isLet() && !varDecl.hasTypeDeclaration()) {
					refs.put(varDecl.getName().getValueKey(), null);
				}
			}
			return collectVariableReferences(expression, refs);
		}

	
	/*
	 * Collects all VarName-Expressions in the FLWOR expression that reference
	 * a certain VarDecl specified with the method's input parameters.
	 */
	private static ExpressionList collectLetVarReferences(
			FLWORExpr expression, VarDecl letVarDecl) throws XQueryException {
			assert letVarDecl != null && letVarDecl.isLet();
			// false: references to a positional variable are not included.
			return collectVariableReferences(expression, letVarDecl, false);
		}	
	
	
	private static Map collectVariableReferences(
			Expression expression, Map refs) throws XQueryException {
			// Only names already present as keys collect references; the same map is filled and
			// returned.
			assert expression != null;
			CollectVariableReferencesVisitor visitor = 
				new CollectVariableReferencesVisitor(refs);
	        expression.accept(visitor);
			return refs;
		}

	
	/*
	 * Collects all VarName-Expressions in the given input expression.
	 */
	private static ExpressionList collectVariableReferences(Expression expression) throws XQueryException {
		assert expression != null;
		// Collects every reference, for any variable, in visiting order.
		ExpressionList refs = new DefaultExpressionList();
		CollectVariableReferencesVisitor visitor = 
			new CollectVariableReferencesVisitor(refs);
        expression.accept(visitor);
		return refs;
	}

	
	/*
	 * Collect variable references for the given VarDecl.
	 */
	private static ExpressionList collectVariableReferences(
			Expression expression, 
			VarDecl varDecl, 
			boolean countPositionalVarReferences) throws XQueryException {
		
		assert expression != null;
		assert varDecl != null;
		
		Object key = varDecl.getName().getValueKey();
		// The positional key is looked up only when asked for and present.
		Object positionalKey = (countPositionalVarReferences && varDecl.hasPositionalVar())
							   ? varDecl.getPositionalVar().getName().getValueKey() : null;
		
		Map refs = new HashMap();
		refs.put(key, null);
		if (positionalKey != null)
			refs.put(positionalKey, null);
		refs = collectVariableReferences(expression, refs);
		ExpressionList l = (ExpressionList) refs.get(key);
		if (positionalKey != null) {
			if (l == null)
				l = (ExpressionList) refs.get(positionalKey);
			else {
				ExpressionList positionalList = (ExpressionList) refs.get(positionalKey);
				if (l == null)
					l = positionalList;
				else if (positionalList != null)
					l.addAll(positionalList);
			}
		}
		// A name without references yields a new empty list, never null.
		l = l == null ? new DefaultExpressionList() : l;
		return l;
	}		
	


	/**
	 * Works in one of two modes set by the constructor: filling a list per requested name, or
	 * appending every reference to one list.
	 */
	private static class CollectVariableReferencesVisitor extends AllExpressionVisitor {
	       
		private Map refsByName;				// Map of variable name to ExpressionList of VarNames
		private ExpressionList allRefs;		// single ExpressionList of all VarName references
		
		public CollectVariableReferencesVisitor(Map refsByName) {
	        super();
			assert refsByName != null;
	        this.refsByName = refsByName;
	    }

		public CollectVariableReferencesVisitor(ExpressionList allRefs) {
	        super();
			assert allRefs != null;
	        this.allRefs = allRefs;
	    }
		
		@Override
		public void visit( VarName expression ) throws XQueryException {
			Object key = expression.getName().getValueKey();
			// containsKey is used rather than get because requested names start with null values.
			if (refsByName != null && refsByName.containsKey(key)) {
				ExpressionList l = (ExpressionList) refsByName.get(key);
				if (l == null) {
		    		l = new DefaultExpressionList();
					refsByName.put(key, l);
				}
				l.add(expression);
			}
			if (allRefs != null)
				allRefs.add(expression);
		}		
	}	
	
	
	/*
	 * Visitor to determine if an expression is scope-sensitive. Calls of
	 * user-defined functions are followed into the function bodies.
	 */
	private static class IsScopeSensitiveVisitor 
				extends AbstractIsScopeSensitiveVisitor {
		
		protected StaticContext staticContext;
		private Set visitedDecls;
		
		public IsScopeSensitiveVisitor() {
		}

		/**
		 * Determines if the given Expression is scope-sensitive.
		 */
		public boolean isScopeSensitive(StaticContext staticContext, Expression expression) 
			throws XQueryException {
	        assert staticContext != null;
	        assert expression != null;
			// State from a previous check is cleared before visiting; the answer is read from the
			// inherited isScopeSensitive field.
			reset();
			this.staticContext = staticContext;
	        expression.accept(this);
	        return isScopeSensitive;
		}
		
		protected void reset() {
			super.reset();
			// Clearing per check lets each new check enter function bodies again.
			if (visitedDecls != null)
				visitedDecls.clear();
		}
		
		protected void visitUserDefined(FunctionCall expression) throws XQueryException  {
			QName name = expression.getName();
			String uri = name.getNamespaceURI();
			// Calls in this fixed java namespace URI are not followed.
			if ("java:com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl" == uri 
				|| "java:com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl".equals(uri)) {
				return;
			}
	        FunctionDecl[] decls = staticContext.getFunction(name, expression.nrOfArguments());
	        assert decls != null && decls.length == 1;
	        FunctionDecl decl = decls[0];
			// External functions have no body to enter; visitedDecls enters each body at most once
			// per check, which also ends recursion through recursive functions.
			if (!decl.isExternal() 
				&& (visitedDecls == null || !visitedDecls.contains(decl))) {
				// visit every declaration only once
				visitedDecls = (visitedDecls == null) ? new HashSet() : visitedDecls;
				visitedDecls.add(decl);
				decl.getBody().accept(this);					
			}
		}		
	}
	


	private static class NeedScopeSensitivityVisitor  extends AllExpressionVisitor {
	       
		protected StaticContext staticContext;
		protected VarName varName;
		/**
		 * Final answer: varName was found below a path not rooted at it.
		 */
		public boolean needScopeSensitivity;
		/**
		 * Whether varName has been seen in the branch currently visited.
		 */
		protected boolean usesScopeSensitivity;
		
	    public NeedScopeSensitivityVisitor() {
	        super();
	    }
	    
		/**
		 * Determines if the given Expression needs scope sensitivity 
		 * with respect to the given variable reference.
		 */	    
	    public boolean needScopeSensitivity(
	    		StaticContext staticContext, 
	    		Expression expression, 
	    		VarName varName) throws XQueryException {
	        assert staticContext != null;
	        assert expression != null;
	        assert varName != null;
			reset();
			this.staticContext = staticContext;
			this.varName = varName;
	        expression.accept(this);
	        return needScopeSensitivity;
	    }
	
	    
	    protected void reset() {
	    	needScopeSensitivity = false;
	    	usesScopeSensitivity = false;
	    }  
	    
	    /*
	     * Notes on implementation:
	     * - usesScopeSensitivity tells if varName has been visited while
	     *   visiting an input expression.
	     * - visit(FilterExpr) and visit(ExpressionList) restore the incoming
	     *   state before each input expression and set the combined state
	     *   of all input expressions afterwards.
	     */
        
        
        @Override
	    public void visit( FilterExpr expression ) throws XQueryException {
        	// The base is visited with the incoming state, the state is restored, then the
        	// predicates are visited; the final state is true if the incoming state or either part
        	// set it.
        	boolean saved = usesScopeSensitivity;
        	boolean result = saved;
            expression.getExpression().accept(this);
            result = usesScopeSensitivity ? usesScopeSensitivity : result;
            usesScopeSensitivity = saved;

            if (expression.hasPredicates()) {
                expression.getPredicates().accept(this);
                result = usesScopeSensitivity ? usesScopeSensitivity : result;
            }

            usesScopeSensitivity = result;
	    }        

        
        @Override
	    public void visit( ExpressionList list ) throws XQueryException {
        	boolean saved = usesScopeSensitivity;
        	boolean result = saved;
	        int len = list.size();
	        // Each element starts from the incoming state, so one element's reference does not
	        // leak into a sibling until the combination after the loop.
	        for (int ix=0 ; ix<len ; ix++) {			
	        	usesScopeSensitivity = saved;
	        	list.get(ix).accept(this);
	            result = usesScopeSensitivity ? usesScopeSensitivity : result;
	        }
	        usesScopeSensitivity = result;
	    }	    
	    	    
	    
        /*
         * A path expression rooted by varName itself is skipped.
         */
        @Override
        public void visit( PathExpr expression ) throws XQueryException {
        	// A path whose first step is varName itself is not descended into; otherwise any
        	// reference found below marks the result, so a/b[$x] needs scope sensitivity while
        	// $x/b does not.
        	Expression step0 = expression.getSteps().get(0);
        	if (step0 == varName)
        		return;
        	super.visit(expression);
        	if (usesScopeSensitivity)
        		needScopeSensitivity = true;
        }

	    
        @Override
	    public void visit( VarName expression ) throws XQueryException {
	        super.visit(expression);
	        // Only the exact reference node passed in counts, not other references with the same
	        // name.
	        if (expression == varName)
	        	usesScopeSensitivity = true;
	    }
	}	

	
	/*
	 * Creates a mapping of variable name to variable declaration,
	 * including positional variables.
	 */
	private static Map createName2VarDeclMapping(ExpressionList vars) {
		assert vars != null;
		// for $a at $i in X, let $b := Y gives a to the for declaration, i to its positional
		// declaration and b to the let; a repeated key keeps the declaration put last.
		Map varMap = new HashMap();
		ExpressionIterator varsIter = vars.iterator();
		while (varsIter.hasNext()) {

			VarDecl varDecl = (VarDecl) varsIter.next();
			varMap.put(varDecl.getName().getValueKey(), varDecl);

			if (varDecl.hasPositionalVar()) {
				varDecl = varDecl.getPositionalVar();
				varMap.put(varDecl.getName().getValueKey(), varDecl);
			}
		}
		return varMap;
	}

}
