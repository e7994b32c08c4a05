package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;

/**
 * Substitution visitor that inherits its traversal from TomBaseSubstitutionVisitor. It overrides
 * the two hooks for built-in function calls, so every built-in call it creates can carry a
 * namespace prefix chosen by the caller.
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

  /**
   * Null-safe equality: two nulls are equal, one null against a non-null is unequal, and anything
   * else defers to s1.equals(s2). For example, (null, null) gives true, (null, "E") gives false,
   * and ("E", "E") gives true.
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
   * Inserts e at index 0, moving existing elements one place right, and returns the same list
   * object it was given rather than a new one. For example, adding e to [a, b] yields [e, a, b].
   */
  private static ExpressionList addList(ExpressionList l, Expression e) {
    l.add(0, e);
    return l;
  }

  /**
   * intern() returns the pooled instance for "E", so these markers compare equal with == as well
   * as with equals() to any literal or interned "E". The freshly built String is discarded.
   */
  private static final Object TOM_EXPRESSION = new String("E").intern();
  private static final Object TOM_EXPRESSION_LIST = new String("L").intern();

  /**
   * A null value means built-in calls keep whatever prefix StaticContext gave them. Only a
   * non-null value overrides it.
   */
  private String tomBuiltInFunctionCallNamePrefix = null;

  private static final int CAN_NOT_DENORM_FLWOR2PATH = 0;
  private static final int CAN_DENORM_FLWOR2PATH = 1;
  private static final int CAN_DENORM_FLWOR2PATH_COMPLETELY = 2;

  private ModuleStaticContext moduleStaticContext;
  private StaticContext staticContext;

  /**
   * The prefix applies only to calls created after this point. Calls built earlier keep their
   * names. Passing null turns the override off for later calls.
   */
  @Override
  protected void setBuiltInFunctionCallNamePrefix(String prefix) {
    tomBuiltInFunctionCallNamePrefix = prefix;
  }

  @Override
  protected FunctionCall tomCreateBuiltInFunctionCall(int fo, ExpressionList arguments) {
    // The call is first built with its default name. The prefix, if any, is applied afterwards.
    FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
    if (tomBuiltInFunctionCallNamePrefix != null) {
      // This changes the name object held by the new call in place. Only a non-null prefix is
      // written, so null never clears an existing prefix.
      f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
    }
    return f;
  }

  // Never executed; it only references the generated matching and construction
  // helpers so that they are all kept.
  private final void dummyTomMakeFunctionLoader() {
    // This throws only when the JVM runs with assertions enabled. Otherwise execution falls
    // through to the calls below, so it does not stop the method on its own.
    assert false;
    // A null reference is never an instance of any type, so this block never runs. The compiler
    // still type-checks it, so each tom_is_fun_sym_*, tom_get_slot_* and tom_terms_equal_* helper
    // named inside must keep a signature that accepts these arguments and returns something
    // castable as written. Removing a helper or changing a slot's type fails compilation here, not
    // at run time.
    if (null instanceof Expression) {
      // Casting null compiles for any reference type, which gives a typed subject for the checks
      // without needing a real expression.
      Expression tom_match1_1 = (Expression)null;
      if(tom_is_fun_sym_LiteralString(tom_match1_1)) {
        String tom_match1_1_value = (String)tom_get_slot_LiteralString_value(tom_match1_1);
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
        Expression tom_match1_1_name = (Expression)tom_get_slot_VarName_name(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_DeclVarName(tom_match1_1)) {
        Expression tom_match1_1_decl = (Expression)tom_get_slot_DeclVarName_decl(tom_match1_1);
        Expression tom_e = tom_match1_1_decl;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_Literal(tom_match1_1)) {
        // The int casts here and in the other integer slots require those getters to return a
        // value castable to int. Making such a slot an object type would break these lines.
        int tom_match1_1_type = (int)tom_get_slot_Literal_type(tom_match1_1);
        String tom_match1_1_characters = (String)tom_get_slot_Literal_characters(tom_match1_1);
        // The constant arguments only fix the parameter types of the equality helpers. They are
        // never compared at run time, since this block cannot be entered.
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          if(tom_terms_equal_String("",tom_match1_1_characters)) {
            boolean tom_match1_tom_anti_constraints_status = true;
          }
        }
      }
      if(tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnDistinctValues_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_OrderSpec(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_OrderSpec_expression(tom_match1_1);
        int tom_match1_1_order = (int)tom_get_slot_OrderSpec_order(tom_match1_1);
        int tom_match1_1_emptyOrder = (int)tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
        Expression tom_match1_1_collation = (Expression)tom_get_slot_OrderSpec_collation(tom_match1_1);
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
      // This repeats the PathExpr check above, but this time casts the steps slot to
      // ExpressionList. The steps getter's return type must therefore stay compatible with that
      // cast.
      if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
        ExpressionList tom_match1_1_steps = (ExpressionList)tom_get_slot_PathExpr_steps(tom_match1_1);
        ExpressionList tom_e = tom_match1_1_steps;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
        int tom_match1_1_type = (int)tom_get_slot_QuantifiedExpr_type(tom_match1_1);
        ExpressionList tom_match1_1_variables = (ExpressionList)tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
        Expression tom_match1_1_satisfiesExpression = (Expression)tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          ExpressionList tom_el = tom_match1_1_variables;
          Expression tom_e = tom_match1_1_satisfiesExpression;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_FilterExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_FilterExpr_expression(tom_match1_1);
        ExpressionList tom_match1_1_predicates = (ExpressionList)tom_get_slot_FilterExpr_predicates(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        ExpressionList tom_el = tom_match1_1_predicates;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = (int)tom_get_slot_ComparisonExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_FnStringLength(tom_match1_1)) {
        Expression tom_match1_1_arg1 = (Expression)tom_get_slot_FnStringLength_arg1(tom_match1_1);
        Expression tom_e = tom_match1_1_arg1;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_AxisStep(tom_match1_1)) {
        int tom_match1_1_axis = (int)tom_get_slot_AxisStep_axis(tom_match1_1);
        Expression tom_match1_1_nodeTest = (Expression)tom_get_slot_AxisStep_nodeTest(tom_match1_1);
        ExpressionList tom_match1_1_predicates = (ExpressionList)tom_get_slot_AxisStep_predicates(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_axis)) {
          Expression tom_e = tom_match1_1_nodeTest;
          ExpressionList tom_el = tom_match1_1_predicates;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_IfExpr(tom_match1_1)) {
        Expression tom_match1_1_ifExpression = (Expression)tom_get_slot_IfExpr_ifExpression(tom_match1_1);
        Expression tom_match1_1_thenExpression = (Expression)tom_get_slot_IfExpr_thenExpression(tom_match1_1);
        tom_get_slot_IfExpr_elseExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_ifExpression;
        Expression tom_f = tom_match1_1_thenExpression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_AndExpr(tom_match1_1)) {
        Expression tom_match1_1_lhs = (Expression)tom_get_slot_AndExpr_lhs(tom_match1_1);
        Expression tom_match1_1_rhs = (Expression)tom_get_slot_AndExpr_rhs(tom_match1_1);
        Expression tom_e = tom_match1_1_lhs;
        Expression tom_f = tom_match1_1_rhs;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_OrExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_XsQName(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_XsQName_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnQName(tom_match1_1)) {
        Expression tom_match1_1_arg1 = (Expression)tom_get_slot_FnQName_arg1(tom_match1_1);
        Expression tom_match1_1_arg2 = (Expression)tom_get_slot_FnQName_arg2(tom_match1_1);
        Expression tom_e = tom_match1_1_arg1;
        Expression tom_f = tom_match1_1_arg2;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnBoolean(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnBoolean_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_CompDocConstructor_expression(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
        Expression tom_match1_1_target = (Expression)tom_get_slot_CompPIConstructor_target(tom_match1_1);
        Expression tom_match1_1_characters = (Expression)tom_get_slot_CompPIConstructor_characters(tom_match1_1);
        Expression tom_e = tom_match1_1_target;
        Expression tom_f = tom_match1_1_characters;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnNot(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnNot_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
        Expression tom_match1_1_name = (Expression)tom_get_slot_DirElemConstructor2_name(tom_match1_1);
        ExpressionList tom_match1_1_attributes = (ExpressionList)tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
        ExpressionList tom_match1_1_content = (ExpressionList)tom_get_slot_DirElemConstructor2_content(tom_match1_1);
        tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        ExpressionList tom_el = tom_match1_1_attributes;
        ExpressionList tom_renamedvar_el_1 = tom_match1_1_content;
        // This pins tom_terms_equal_jtExpressionList to two ExpressionList arguments: the
        // attributes slot and the content slot of DirElemConstructor2.
        if(tom_terms_equal_jtExpressionList(tom_el,tom_renamedvar_el_1)) {
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_Attribute(tom_match1_1)) {
        Expression tom_match1_1_name = (Expression)tom_get_slot_Attribute_name(tom_match1_1);
        Expression tom_match1_1_value = (Expression)tom_get_slot_Attribute_value(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_value;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = (int)tom_get_slot_AdditiveExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_AttributeValue(tom_match1_1)) {
        int tom_match1_1_type = (int)tom_get_slot_AttributeValue_type(tom_match1_1);
        ExpressionList tom_match1_1_content = (ExpressionList)tom_get_slot_AttributeValue_content(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          ExpressionList tom_e = tom_match1_1_content;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
        int tom_match1_1_type = (int)tom_get_slot_AttrCharContent_type(tom_match1_1);
        String tom_match1_1_characters = (String)tom_get_slot_AttrCharContent_characters(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          String tom_e = tom_match1_1_characters;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
        String tom_match1_1_characters = (String)tom_get_slot_ElementCharContent_characters(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_characters)) {
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = (int)tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_FnNodeName(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnNodeName_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_XsString(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_XsString_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnData(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnData_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
        int tom_match1_1_operator = (int)tom_get_slot_UnaryExpr_operator(tom_match1_1);
        Expression tom_match1_1_expression = (Expression)tom_get_slot_UnaryExpr_expression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_e = tom_match1_1_expression;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_CastExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_CastExpr_expression(tom_match1_1);
        Expression tom_match1_1_singleType = (Expression)tom_get_slot_CastExpr_singleType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_singleType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_RangeExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CastableExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_CastableExpr_expression(tom_match1_1);
        Expression tom_match1_1_singleType = (Expression)tom_get_slot_CastableExpr_singleType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_singleType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_UnionExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        Expression tom_f = tom_match1_1_rightHandSide;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnMax(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnMax_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_InstanceofExpr_expression(tom_match1_1);
        Expression tom_match1_1_sequenceType = (Expression)tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_sequenceType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnAvg(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnAvg_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnMin(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnMin_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
        ExpressionList tom_match1_1_vars = (ExpressionList)tom_get_slot_FLWORExpr_vars(tom_match1_1);
        Expression tom_match1_1_whereExpr = (Expression)tom_get_slot_FLWORExpr_whereExpr(tom_match1_1);
        Expression tom_match1_1_orderby = (Expression)tom_get_slot_FLWORExpr_orderby(tom_match1_1);
        Expression tom_match1_1_returnExpr = (Expression)tom_get_slot_FLWORExpr_returnExpr(tom_match1_1);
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
        int tom_match1_1_type = (int)tom_get_slot_VarDecl_type(tom_match1_1);
        Expression tom_match1_1_name = (Expression)tom_get_slot_VarDecl_name(tom_match1_1);
        Expression tom_match1_1_typeDeclaration = (Expression)tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
        Expression tom_match1_1_expression = (Expression)tom_get_slot_VarDecl_expression(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_type)) {
          Expression tom_e = tom_match1_1_name;
          Expression tom_f = tom_match1_1_typeDeclaration;
          Expression tom_g = tom_match1_1_expression;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_ForVar(tom_match1_1)) {
        Expression tom_match1_1_name = (Expression)tom_get_slot_ForVar_name(tom_match1_1);
        Expression tom_match1_1_expr = (Expression)tom_get_slot_ForVar_expr(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_expr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
        Expression tom_match1_1_name = (Expression)tom_get_slot_ForVarUntyped_name(tom_match1_1);
        Expression tom_match1_1_expr = (Expression)tom_get_slot_ForVarUntyped_expr(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_expr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
        Expression tom_match1_1_name = (Expression)tom_get_slot_LetVarUntyped_name(tom_match1_1);
        Expression tom_match1_1_expr = (Expression)tom_get_slot_LetVarUntyped_expr(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        Expression tom_f = tom_match1_1_expr;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnCount(tom_match1_1)) {
        Expression tom_match1_1_arg = (Expression)tom_get_slot_FnCount_arg(tom_match1_1);
        Expression tom_e = tom_match1_1_arg;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_SequenceType(tom_match1_1)) {
        int tom_match1_1_occurrenceIndicator = (int)tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
        Expression tom_match1_1_itemType = (Expression)tom_get_slot_SequenceType_itemType(tom_match1_1);
        if(tom_terms_equal_int(0,tom_match1_1_occurrenceIndicator)) {
          Expression tom_e = tom_match1_1_itemType;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_AtomicType(tom_match1_1)) {
        String tom_match1_1_prefix = (String)tom_get_slot_AtomicType_prefix(tom_match1_1);
        String tom_match1_1_localPart = (String)tom_get_slot_AtomicType_localPart(tom_match1_1);
        String tom_match1_1_uri = (String)tom_get_slot_AtomicType_uri(tom_match1_1);
        if(tom_terms_equal_String("",tom_match1_1_prefix)) {
          if(tom_terms_equal_String("",tom_match1_1_localPart)) {
            if(tom_terms_equal_String("",tom_match1_1_uri)) {
              boolean tom_match1_tom_anti_constraints_status = true;
            }
          }
        }
      }
      if(tom_is_fun_sym_FunctionCall(tom_match1_1)) {
        Expression tom_match1_1_name = (Expression)tom_get_slot_FunctionCall_name(tom_match1_1);
        ExpressionList tom_match1_1_args = (ExpressionList)tom_get_slot_FunctionCall_args(tom_match1_1);
        Expression tom_e = tom_match1_1_name;
        ExpressionList tom_el = tom_match1_1_args;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_FnPosition(tom_match1_1)) {
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
        Expression tom_match1_1_leftHandSide = (Expression)tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
        int tom_match1_1_operator = (int)tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
        Expression tom_match1_1_rightHandSide = (Expression)tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
        Expression tom_e = tom_match1_1_leftHandSide;
        if(tom_terms_equal_int(0,tom_match1_1_operator)) {
          Expression tom_f = tom_match1_1_rightHandSide;
          boolean tom_match1_tom_anti_constraints_status = true;
        }
      }
      if(tom_is_fun_sym_TreatExpr(tom_match1_1)) {
        Expression tom_match1_1_expression = (Expression)tom_get_slot_TreatExpr_expression(tom_match1_1);
        Expression tom_match1_1_sequenceType = (Expression)tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
        Expression tom_e = tom_match1_1_expression;
        Expression tom_f = tom_match1_1_sequenceType;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
        Expression tom_match1_1_typeswitchExpression = (Expression)tom_get_slot_TypeswitchExpr_typeswitchExpression(tom_match1_1);
        ExpressionList tom_match1_1_caseClauses = (ExpressionList)tom_get_slot_TypeswitchExpr_caseClauses(tom_match1_1);
        Expression tom_match1_1_defaultVarName = (Expression)tom_get_slot_TypeswitchExpr_defaultVarName(tom_match1_1);
        Expression tom_match1_1_defaultReturnExpression = (Expression)tom_get_slot_TypeswitchExpr_defaultReturnExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_typeswitchExpression;
        ExpressionList tom_el = tom_match1_1_caseClauses;
        Expression tom_f = tom_match1_1_defaultVarName;
        Expression tom_g = tom_match1_1_defaultReturnExpression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
        ExpressionList tom_match1_1_args = (ExpressionList)tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
        ExpressionList tom_el = tom_match1_1_args;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
      if(tom_is_fun_sym_CaseClause(tom_match1_1)) {
        Expression tom_match1_1_varName = (Expression)tom_get_slot_CaseClause_varName(tom_match1_1);
        Expression tom_match1_1_sequenceType = (Expression)tom_get_slot_CaseClause_sequenceType(tom_match1_1);
        Expression tom_match1_1_returnExpression = (Expression)tom_get_slot_CaseClause_returnExpression(tom_match1_1);
        Expression tom_e = tom_match1_1_varName;
        Expression tom_f = tom_match1_1_sequenceType;
        Expression tom_g = tom_match1_1_returnExpression;
        boolean tom_match1_tom_anti_constraints_status = true;
      }
    }

    // The list sort gets the same treatment as the expression sort above: the false guard keeps
    // tom_is_fun_sym_NullExpressionList compiled against ExpressionList without ever evaluating
    // it.
    if (null instanceof ExpressionList) {
      ExpressionList tom_match2_1 = (ExpressionList)null;
      if(tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
        boolean tom_match2_tom_anti_constraints_status = true;
      }
    }

    // These constructor calls are not inside an instanceof guard, unlike the matcher checks above.
    // With assertions disabled, calling this method would run every one of them with null or zero
    // arguments. The method must stay uncalled.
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
    // ElementTest is the only test constructor whose third argument is an int. A different
    // parameter type there would fail to compile here.
    tom_make_ElementTest(null,null,0);
    tom_make_PITest(null);
    tom_make_TextTest();
    // The binary operator constructors take the operator as an int in the middle position, between
    // the left and right operands.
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

}
