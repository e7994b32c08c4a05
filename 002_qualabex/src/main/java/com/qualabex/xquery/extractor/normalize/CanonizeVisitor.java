package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

/**
 * class for extracting sql queries from an Expression.
 */
public class CanonizeVisitor extends TomBaseSubstitutionVisitor {
    // Prefix given to the names of the built-in function calls created here.
    private String tomBuiltInFunctionCallNamePrefix = null;

    private static final Object TOM_EXPRESSION;

    private static final Object TOM_EXPRESSION_LIST;

    static {
        // intern() returns the pooled instance, so the field is the same object (==) as any "E"
        // string literal in the program rather than a separate copy made by new String.
        TOM_EXPRESSION = new String("E").intern();
        TOM_EXPRESSION_LIST = new String("L").intern();
    }

    /**
     * Null-safe equality: two nulls compare equal, exactly one null compares unequal, and two
     * non-null values defer to equals, so cmpFunSym("a", "a") is true and cmpFunSym(null, "a") is
     * false.
     */
    private static boolean cmpFunSym(Object s1, Object s2) {
        if (s1 == null && s2 == null) {
            return true;
        }

        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        }

        return false;
    }

    /**
     * Inserts e at index 0 of the list it is given and returns that same list, so calling it on
     * [b, c] with a turns the caller's list into [a, b, c]; nothing is copied.
     */
    private static ExpressionList addList(ExpressionList l, Expression e) {
        l.add(0, e);
        return l;
    }

    @Override
    protected void setBuiltInFunctionCallNamePrefix(String prefix) {
        tomBuiltInFunctionCallNamePrefix = prefix;
    }

    @Override
    protected FunctionCall tomCreateBuiltInFunctionCall(int fo,
            ExpressionList arguments) {
        // Every built-in call made through this helper, such as the fn:not that visit(IfExpr)
        // builds for the else branch, gets the configured prefix set on its QName after creation.
        FunctionCall f = StaticContext.createBuiltInFunctionCall(fo, arguments);
        if (tomBuiltInFunctionCallNamePrefix != null) {
            f.getName().setPrefix(tomBuiltInFunctionCallNamePrefix);
        }
        return f;
    }

    // Never called; only references the Tom helper methods.
  private final void dummyTomMakeFunctionLoader() {
    // The method is private and nothing in this class calls it; if it ever ran with assertions
    // enabled, it would throw AssertionError before reaching any helper.
    assert false;
    // In Java, null instanceof anything is always false, so this block is never entered even with
    // assertions off; it only keeps the tom_ helper references compiled.
    if (null instanceof Expression) {
      Expression tom_match1_1 = (Expression)null;
if(tom_is_fun_sym_LiteralString(tom_match1_1)) {
  String tom_match1_1_value = tom_get_slot_LiteralString_value(tom_match1_1);
  if(tom_terms_equal_String("",tom_match1_1_value)) {
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnFalse(tom_match1_1)) {
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnTrue(tom_match1_1)) {
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_LetVar(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_LetVar_name(tom_match1_1);
  Expression tom_match1_1_expr = tom_get_slot_LetVar_expr(tom_match1_1);
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_VarName(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_VarName_name(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_DeclVarName(tom_match1_1)) {
  Expression tom_match1_1_decl = tom_get_slot_DeclVarName_decl(tom_match1_1);

  Expression tom_e = tom_match1_1_decl;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_Literal(tom_match1_1)) {
  int tom_match1_1_type = tom_get_slot_Literal_type(tom_match1_1);
  String tom_match1_1_characters = tom_get_slot_Literal_characters(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_type)) {
    if(tom_terms_equal_String("",tom_match1_1_characters)) {
      boolean tom_match1_tom_anti_constraints_status=true;
    }
  }
}
if(tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnDistinctValues_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_OrderSpec(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_OrderSpec_expression(tom_match1_1);
  int tom_match1_1_order = tom_get_slot_OrderSpec_order(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_order)) {
    int tom_match1_1_emptyOrder = tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
    if(tom_terms_equal_int(0,tom_match1_1_emptyOrder)) {
      Expression tom_match1_1_collation = tom_get_slot_OrderSpec_collation(tom_match1_1);

      Expression tom_e = tom_match1_1_expression;
      Expression tom_f = tom_match1_1_collation;
      boolean tom_match1_tom_anti_constraints_status=true;
    }
  }
}
if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
  ExpressionList tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_PathExpr(tom_match1_1)) {
  ExpressionList tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);

  ExpressionList tom_e = tom_match1_1_steps;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
  int tom_match1_1_type = tom_get_slot_QuantifiedExpr_type(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_type)) {
    ExpressionList tom_match1_1_variables = tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
    Expression tom_match1_1_satisfiesExpression = tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);

    ExpressionList tom_el = tom_match1_1_variables;
    Expression tom_e = tom_match1_1_satisfiesExpression;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_FilterExpr(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_FilterExpr_expression(tom_match1_1);
  ExpressionList tom_match1_1_predicates = tom_get_slot_FilterExpr_predicates(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  ExpressionList tom_el = tom_match1_1_predicates;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
  int tom_match1_1_operator = tom_get_slot_ComparisonExpr_operator(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_operator)) {
    Expression tom_match1_1_rightHandSide = tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);

    Expression tom_e = tom_match1_1_leftHandSide;
    Expression tom_f = tom_match1_1_rightHandSide;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_FnStringLength(tom_match1_1)) {
  Expression tom_match1_1_arg1 = tom_get_slot_FnStringLength_arg1(tom_match1_1);

  Expression tom_e = tom_match1_1_arg1;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_AxisStep(tom_match1_1)) {
  int tom_match1_1_axis = tom_get_slot_AxisStep_axis(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_axis)) {
    Expression tom_match1_1_nodeTest = tom_get_slot_AxisStep_nodeTest(tom_match1_1);
    ExpressionList tom_match1_1_predicates = tom_get_slot_AxisStep_predicates(tom_match1_1);

    Expression tom_e = tom_match1_1_nodeTest;
    ExpressionList tom_el = tom_match1_1_predicates;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_IfExpr(tom_match1_1)) {
  Expression tom_match1_1_ifExpression = tom_get_slot_IfExpr_ifExpression(tom_match1_1);
  Expression tom_match1_1_thenExpression = tom_get_slot_IfExpr_thenExpression(tom_match1_1);
  Expression tom_match1_1_elseExpression = tom_get_slot_IfExpr_elseExpression(tom_match1_1);

  Expression tom_e = tom_match1_1_ifExpression;
  Expression tom_f = tom_match1_1_thenExpression;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_AndExpr(tom_match1_1)) {
  Expression tom_match1_1_lhs = tom_get_slot_AndExpr_lhs(tom_match1_1);
  Expression tom_match1_1_rhs = tom_get_slot_AndExpr_rhs(tom_match1_1);

  Expression tom_e = tom_match1_1_lhs;
  Expression tom_f = tom_match1_1_rhs;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_OrExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
  Expression tom_match1_1_rightHandSide = tom_get_slot_OrExpr_rightHandSide(tom_match1_1);

  Expression tom_e = tom_match1_1_leftHandSide;
  Expression tom_f = tom_match1_1_rightHandSide;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_CompCommentConstructor_expression(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_XsQName(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_XsQName_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnQName(tom_match1_1)) {
  Expression tom_match1_1_arg1 = tom_get_slot_FnQName_arg1(tom_match1_1);
  Expression tom_match1_1_arg2 = tom_get_slot_FnQName_arg2(tom_match1_1);

  Expression tom_e = tom_match1_1_arg1;
  Expression tom_f = tom_match1_1_arg2;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnBoolean(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnBoolean_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_CompDocConstructor_expression(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
  Expression tom_match1_1_target = tom_get_slot_CompPIConstructor_target(tom_match1_1);
  Expression tom_match1_1_characters = tom_get_slot_CompPIConstructor_characters(tom_match1_1);

  Expression tom_e = tom_match1_1_target;
  Expression tom_f = tom_match1_1_characters;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnNot(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnNot_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_DirElemConstructor2_name(tom_match1_1);
  ExpressionList tom_match1_1_attributes = tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
  ExpressionList tom_match1_1_content = tom_get_slot_DirElemConstructor2_content(tom_match1_1);
  tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  ExpressionList tom_el = tom_match1_1_attributes;
  ExpressionList tom_renamedvar_el_1 = tom_match1_1_content;
  // Here the attributes and content lists are compared to each other with the list equality
  // helper, inside the same never-entered block.
  if(tom_terms_equal_jtExpressionList(tom_el,tom_renamedvar_el_1)) {
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_Attribute(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_Attribute_name(tom_match1_1);
  Expression tom_match1_1_value = tom_get_slot_Attribute_value(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  Expression tom_f = tom_match1_1_value;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
  int tom_match1_1_operator = tom_get_slot_AdditiveExpr_operator(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_operator)) {
    Expression tom_match1_1_rightHandSide = tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);

    Expression tom_e = tom_match1_1_leftHandSide;
    Expression tom_f = tom_match1_1_rightHandSide;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_AttributeValue(tom_match1_1)) {
  int tom_match1_1_type = tom_get_slot_AttributeValue_type(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_type)) {
    ExpressionList tom_match1_1_content = tom_get_slot_AttributeValue_content(tom_match1_1);

    ExpressionList tom_e = tom_match1_1_content;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
  int tom_match1_1_type = tom_get_slot_AttrCharContent_type(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_type)) {
    String tom_match1_1_characters = tom_get_slot_AttrCharContent_characters(tom_match1_1);

    String tom_e = tom_match1_1_characters;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
  String tom_match1_1_characters = tom_get_slot_ElementCharContent_characters(tom_match1_1);
  if(tom_terms_equal_String("",tom_match1_1_characters)) {
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
  int tom_match1_1_operator = tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_operator)) {
    Expression tom_match1_1_rightHandSide = tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);

    Expression tom_e = tom_match1_1_leftHandSide;
    Expression tom_f = tom_match1_1_rightHandSide;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_FnNodeName(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnNodeName_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_XsString(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_XsString_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnData(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnData_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
  int tom_match1_1_operator = tom_get_slot_UnaryExpr_operator(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_operator)) {
    Expression tom_match1_1_expression = tom_get_slot_UnaryExpr_expression(tom_match1_1);

    Expression tom_e = tom_match1_1_expression;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_CastExpr(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_CastExpr_expression(tom_match1_1);
  Expression tom_match1_1_singleType = tom_get_slot_CastExpr_singleType(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  Expression tom_f = tom_match1_1_singleType;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_RangeExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
  Expression tom_match1_1_rightHandSide = tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);

  Expression tom_e = tom_match1_1_leftHandSide;
  Expression tom_f = tom_match1_1_rightHandSide;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_CastableExpr(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_CastableExpr_expression(tom_match1_1);
  Expression tom_match1_1_singleType = tom_get_slot_CastableExpr_singleType(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  Expression tom_f = tom_match1_1_singleType;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_UnionExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
  Expression tom_match1_1_rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);

  Expression tom_e = tom_match1_1_leftHandSide;
  Expression tom_f = tom_match1_1_rightHandSide;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnMax(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnMax_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_InstanceofExpr_expression(tom_match1_1);
  Expression tom_match1_1_sequenceType = tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  Expression tom_f = tom_match1_1_sequenceType;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnAvg(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnAvg_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnMin(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnMin_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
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
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_NullExpr(tom_match1_1)) {
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_VarDecl(tom_match1_1)) {
  int tom_match1_1_type = tom_get_slot_VarDecl_type(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_type)) {
    Expression tom_match1_1_name = tom_get_slot_VarDecl_name(tom_match1_1);
    Expression tom_match1_1_typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
    Expression tom_match1_1_expression = tom_get_slot_VarDecl_expression(tom_match1_1);

    Expression tom_e = tom_match1_1_name;
    Expression tom_f = tom_match1_1_typeDeclaration;
    Expression tom_g = tom_match1_1_expression;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_ForVar(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_ForVar_name(tom_match1_1);
  Expression tom_match1_1_expr = tom_get_slot_ForVar_expr(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  Expression tom_f = tom_match1_1_expr;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_ForVarUntyped_name(tom_match1_1);
  Expression tom_match1_1_expr = tom_get_slot_ForVarUntyped_expr(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  Expression tom_f = tom_match1_1_expr;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_LetVarUntyped_name(tom_match1_1);
  Expression tom_match1_1_expr = tom_get_slot_LetVarUntyped_expr(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  Expression tom_f = tom_match1_1_expr;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnCount(tom_match1_1)) {
  Expression tom_match1_1_arg = tom_get_slot_FnCount_arg(tom_match1_1);

  Expression tom_e = tom_match1_1_arg;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SequenceType(tom_match1_1)) {
  int tom_match1_1_occurrenceIndicator = tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_occurrenceIndicator)) {
    Expression tom_match1_1_itemType = tom_get_slot_SequenceType_itemType(tom_match1_1);

    Expression tom_e = tom_match1_1_itemType;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_AtomicType(tom_match1_1)) {
  String tom_match1_1_prefix = tom_get_slot_AtomicType_prefix(tom_match1_1);
  if(tom_terms_equal_String("",tom_match1_1_prefix)) {
    String tom_match1_1_localPart = tom_get_slot_AtomicType_localPart(tom_match1_1);
    if(tom_terms_equal_String("",tom_match1_1_localPart)) {
      String tom_match1_1_uri = tom_get_slot_AtomicType_uri(tom_match1_1);
      if(tom_terms_equal_String("",tom_match1_1_uri)) {
        boolean tom_match1_tom_anti_constraints_status=true;
      }
    }
  }
}
if(tom_is_fun_sym_FunctionCall(tom_match1_1)) {
  Expression tom_match1_1_name = tom_get_slot_FunctionCall_name(tom_match1_1);
  ExpressionList tom_match1_1_args = tom_get_slot_FunctionCall_args(tom_match1_1);

  Expression tom_e = tom_match1_1_name;
  ExpressionList tom_el = tom_match1_1_args;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_FnPosition(tom_match1_1)) {
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
  Expression tom_match1_1_leftHandSide = tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
  int tom_match1_1_operator = tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
  if(tom_terms_equal_int(0,tom_match1_1_operator)) {
    Expression tom_match1_1_rightHandSide = tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);

    Expression tom_e = tom_match1_1_leftHandSide;
    Expression tom_f = tom_match1_1_rightHandSide;
    boolean tom_match1_tom_anti_constraints_status=true;
  }
}
if(tom_is_fun_sym_TreatExpr(tom_match1_1)) {
  Expression tom_match1_1_expression = tom_get_slot_TreatExpr_expression(tom_match1_1);
  Expression tom_match1_1_sequenceType = tom_get_slot_TreatExpr_sequenceType(tom_match1_1);

  Expression tom_e = tom_match1_1_expression;
  Expression tom_f = tom_match1_1_sequenceType;
  boolean tom_match1_tom_anti_constraints_status=true;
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
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
  ExpressionList tom_match1_1_args = tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);

  ExpressionList tom_el = tom_match1_1_args;
  boolean tom_match1_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_CaseClause(tom_match1_1)) {
  Expression tom_match1_1_varName = tom_get_slot_CaseClause_varName(tom_match1_1);
  Expression tom_match1_1_sequenceType = tom_get_slot_CaseClause_sequenceType(tom_match1_1);
  Expression tom_match1_1_returnExpression = tom_get_slot_CaseClause_returnExpression(tom_match1_1);

  Expression tom_e = tom_match1_1_varName;
  Expression tom_f = tom_match1_1_sequenceType;
  Expression tom_g = tom_match1_1_returnExpression;
  boolean tom_match1_tom_anti_constraints_status=true;
}
    }
    // Same guard as above for ExpressionList: a null reference never passes instanceof, so the
    // body cannot run.
    if (null instanceof ExpressionList) {
      ExpressionList tom_match2_1 = (ExpressionList)null;
if(tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
  boolean tom_match2_tom_anti_constraints_status=true;
}
    }
    // Unlike the instanceof-guarded blocks, these constructor calls have no guard; they would run
    // with null and zero arguments if execution ever got past the assert.
    tom_make_QName(null,null,null);tom_make_AnyItemType();tom_make_Attribute(null,null);tom_make_CaseClause(null,null,null);tom_make_CastableExpr(null,null);tom_make_CastExpr(null,null);
tom_make_CompAttrConstructor(null,null);tom_make_CompAttrConstructor2(null,null,null);tom_make_CompCommentConstructor(null);tom_make_CompDocConstructor(null);tom_make_CompElemConstructor(null,null);
tom_make_CompElemConstructor2(null,null,null);tom_make_CompNCName(null);tom_make_CompPIConstructor(null,null);tom_make_CompTextConstructor(null);tom_make_ContextItemExpr();tom_make_DirCommentConstructor(null);
tom_make_DirElemConstructor(null,null,null);tom_make_DirElemConstructor2(null,null,null,null);tom_make_DirPIConstructor(null,null);tom_make_IfExpr(null,null,null);tom_make_InstanceofExpr(null,null);
tom_make_AnyKindTest();tom_make_AttributeTest(null,null);tom_make_CommentTest();tom_make_DocumentTest(null);tom_make_ElementTest(null,null,0);tom_make_PITest(null);
tom_make_TextTest();tom_make_AdditiveExpr(null,0,null);tom_make_ComparisonExpr(null,0,null);tom_make_IntersectExceptExpr(null,0,null);tom_make_MultiplicativeExpr(null,0,null);
tom_make_OrExpr(null,null);tom_make_RangeExpr(null,null);tom_make_UnionExpr(null,null);tom_make_MainModule(null,null,null);tom_make_NameTest(null);tom_make_AttributeValue(0,null);
tom_make_FunctionDecl(null,null,null,null);tom_make_FilterExpr(null,null);tom_make_OrderSpec(null,0,0,null);tom_make_Param(null,null);tom_make_AttrCharContent(0,null);
tom_make_ElementCharContent(null);tom_make_Expr(null);tom_make_EmptyExpr();tom_make_OrderByClause(0,null);tom_make_QuantifiedExpr(0,null,null);tom_make_TypeswitchExpr(null,null,null,null);
tom_make_SequenceType(0,null);tom_make_SingleType(null,0);tom_make_TreatExpr(null,null);tom_make_UnaryExpr(0,null);tom_make_VarDecl(0,null,null,null);tom_make_AxisStep(0,null,null);
tom_make_PathExpr(null);tom_make_FLWORExpr(null,null,null,null);tom_make_VarName(null);tom_make_DeclVarName(null);tom_make_ForVar(null,null);tom_make_ForVarUntyped(null,null);
tom_make_LetVar(null,null);tom_make_LetVarUntyped(null,null);tom_make_AndExpr(null,null);tom_make_Literal(0,null);tom_make_LiteralInteger(null);tom_make_LiteralString(null);
tom_make_FunctionCall(null,null);tom_make_FnAvg(null);tom_make_FnMin(null);tom_make_FnMax(null);tom_make_FnTrue();tom_make_FnFalse();tom_make_FnNot(null);tom_make_FnBoolean(null);
tom_make_FnCount(null);tom_make_FnConcat(null,null);tom_make_FnContains(null,null);tom_make_FnDistinctValues(null);tom_make_FnData(null);tom_make_FnEmpty(null);tom_make_FnExists(null);
tom_make_FnLast();tom_make_XsString(null);tom_make_XsDouble(null);tom_make_PathExpr(null);tom_make_FnSubStringAfter(null,null);tom_make_FnSubStringBefore(null,null);tom_make_FnStringLength(null);
tom_make_FnNamespaceURI(null);tom_make_FnName(null);tom_make_FnNodeName(null);tom_make_FnQName(null,null);tom_make_FnLocalName(null);tom_make_FnRoot(null);tom_make_XsUntypedAtomic(null);
tom_make_FnStringJoin(null,null);tom_make_FnPosition();tom_make_AtomicType(null,null,null);

  }
/**
 * Same pattern as dummyTomMakeFunctionLoader, but for the Sa helper symbols that fixUpNodeId,
 * visit(FLWORExpr) and RemoveLeftOvers use; its own assert and instanceof guard keep the bodies
 * from running.
 */
private final void dummyTomMakeFunctionLoader2() {
    assert false;
    // The null instanceof test is always false, so none of the Sa slot getters below is ever
    // called from here.
    if (null instanceof Expression) {
      Expression tom_match3_1 = (Expression)null;
if(tom_is_fun_sym_SaCol(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaCol_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaCol_arg2(tom_match3_1);
  Expression tom_match3_1_arg3 = tom_get_slot_SaCol_arg3(tom_match3_1);
  Expression tom_match3_1_arg4 = tom_get_slot_SaCol_arg4(tom_match3_1);
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaXmlCol(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaXmlCol_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaXmlCol_arg2(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  Expression tom_f = tom_match3_1_arg2;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaTable(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaTable_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaTable_arg2(tom_match3_1);
  Expression tom_match3_1_arg3 = tom_get_slot_SaTable_arg3(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  Expression tom_f = tom_match3_1_arg2;
  Expression tom_g = tom_match3_1_arg3;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaI2n(tom_match3_1)) {
  Expression tom_match3_1_arg = tom_get_slot_SaI2n_arg(tom_match3_1);

  Expression tom_e = tom_match3_1_arg;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaI2av(tom_match3_1)) {
  Expression tom_match3_1_arg = tom_get_slot_SaI2av_arg(tom_match3_1);

  Expression tom_e = tom_match3_1_arg;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaKeyVal(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaKeyVal_arg1(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaSortGroup(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaSortGroup_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaSortGroup_arg2(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  Expression tom_f = tom_match3_1_arg2;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaExtVar(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaExtVar_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaExtVar_arg2(tom_match3_1);
  Expression tom_match3_1_arg3 = tom_get_slot_SaExtVar_arg3(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  Expression tom_f = tom_match3_1_arg2;
  Expression tom_g = tom_match3_1_arg3;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaExtVarInstances(tom_match3_1)) {
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaExtVarInstance(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaExtVarInstance_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaExtVarInstance_arg2(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  Expression tom_f = tom_match3_1_arg2;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaIfNull(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaIfNull_arg1(tom_match3_1);
  Expression tom_match3_1_arg2 = tom_get_slot_SaIfNull_arg2(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  Expression tom_f = tom_match3_1_arg2;
  boolean tom_match3_tom_anti_constraints_status=true;
}
if(tom_is_fun_sym_SaXmlQuery(tom_match3_1)) {
  Expression tom_match3_1_arg1 = tom_get_slot_SaXmlQuery_arg1(tom_match3_1);

  Expression tom_e = tom_match3_1_arg1;
  boolean tom_match3_tom_anti_constraints_status=true;
}
    }
    // These Sa constructors are the ones built elsewhere in this class, for example
    // tom_make_SaIfNull in RemoveLeftOvers.
    tom_make_SaSortGroup(null,null);tom_make_SaIfNull(null,null);tom_make_SaI2n(null);tom_make_SaI2av(null);tom_make_SaKeyVal(null);
tom_make_SaXmlQuery(null);

  }

    /**
     * Construct a CanonizeVisitor
     *
     * @param sc the StaticContext object for the query
     * @param session the ExtractorSession object for the query
     * @param nvu the NormalizeVisitorUtil object for the query
     */
    public CanonizeVisitor(StaticContext sc, ExtractorSession session, NormalizeVisitorUtil nvu) {
        // The base substitution visitor receives the static context; this class also keeps its own
        // reference to it for option lookups and function resolution.
        super(sc);
        _nvu = nvu;
        staticContext = sc;
        // Produces the fresh let-variable names for this visitor; reset() replaces it, so names
        // start over after a reset.
        vng = new VarNameGenerator("can");
        _session = session;
    }

    /**
     * Index into ifExprConditionStack of the first condition that has not yet been applied to the
     * current Qdb. visit(FLWORExpr) sets it to the stack size when it opens a child Qdb, so
     * conditions already ANDed into that Qdb's where clause are not applied again by
     * makeConditionalifneeded. For example, with stack [c1, c2] and index 0, the child Qdb's where
     * gets both conditions and the index becomes 2 inside it.
     */
    private int firstConditionInStackToBeAddedToQdb = 0;
    private boolean splitTopLevelExpr;
    private boolean simpleFlworToLet;
    /**
     * Root of the Qdb tree; visit(MainModule) adds one child per Qdb it creates, and getQdbList
     * and toString read from it.
     */
    private Qdb rootQdb;
    /**
     * The Qdb that receives new let bindings and return entries; it is set only inside
     * visit(MainModule) and moves down and back up in visit(FLWORExpr).
     */
    private Qdb currQdb;
    /**
     * True while a FLWOR return clause is being visited; visit(VarName) only exports a variable
     * through the current Qdb's return sequence when it is set.
     */
    private boolean inReturnExpression = false;
    /**
     * True while an order by clause is being visited; Expr and FLWOR nodes are then moved to a let
     * whole, and alwaysMoveToLet does not add the variable to the Qdb return.
     */
    private boolean inOrderByExpression = false;
    /**
     * Conditions of enclosing if branches and FLWOR where clauses, innermost last; entries at or
     * above firstConditionInStackToBeAddedToQdb are ANDed into new Qdb where clauses or wrapped
     * around moved expressions.
     */
    Stack ifExprConditionStack = null;
    boolean keepIfExpr;
    /**
     * Taken from the static context option on each substituteAll call; when false, fixUpNodeId
     * discards the node-id context of node-building expressions.
     */
    boolean generateNodeIds;
    private StaticContext staticContext;
    /**
     * Set from the MainModule; when true, the single-row and where-to-if rewrites are skipped and
     * ifExprCanBeMovedToLet returns false.
     */
    private boolean isUpdatingQuery;
    /**
     * Maps each Qmem expression to the Qdb that was current when it was produced; filled in
     * visit(MainModule), visit(FLWORExpr) and eleminateExtraneousQdb.
     */
    private HashMap qdbForTopflworMap = null;
    private ExtractorSession _session = null;
    /**
     * When true, RemoveLeftOvers hands each xmlquery call it finds in a Qdb FLWOR to
     * denormalizeXMLQueryArg.
     */
    protected boolean denormalizeXMLQueryCall = true;
    /**
     * When true, visit(FLWORExpr) first tries to fold the FLWOR into an xmlquery call through
     * moveSequenceIntoXMLQuery before it opens a child Qdb.
     */
    protected boolean noChildQdbLoopXMLQueryAtomic = true;

    private final NormalizeVisitorUtil _nvu;

    /**
     * Normalize the expression and collect the Qdb objects.
     *
     * @param expression a non-null expression
     * @param extractorPragma the pragma options for the extraction
     * @return the transformed expression
     */
    public Expression substituteAll(Expression expression, ExtractorPragma extractorPragma) throws XQueryException {
        this.extractorPragma = extractorPragma;
        initOptions();
        ifExprConditionStack = new Stack();
        qdbForTopflworMap = new HashMap();
        generateNodeIds = false;
        // If the option is absent, generateNodeIds stays false, so no node-id keys are bound
        // anywhere in this pass.
        if (staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED) != null) {
            generateNodeIds = staticContext.getOption(StaticContext.OPTION_SQL_GET_NODE_ID_SUPPORTED).getTypedValueAsBoolean();
        }

        // A new root is created on every call, so Qdbs from an earlier substituteAll are dropped
        // from getQdbList.
        rootQdb = new Qdb();
        // The inherited substituteAll dispatches to the visit methods below; visit(MainModule) is
        // the one that creates Qdbs and sets currQdb.
        Expression returnExpression = super.substituteAll(expression);
        // Runs only after the whole tree is substituted, because it rewrites calls inside Qdb
        // FLWORs that later visits may still add lets to.
        removeLeftOvers(rootQdb);
        // currQdb and the condition stack matter only during the pass; rootQdb and
        // qdbForTopflworMap are kept so the getters can read the result.
        currQdb = null;
        ifExprConditionStack = null;
        return (returnExpression);
    }

    private void initOptions() {
        keepIfExpr = extractorPragma.keepIfExpr();
        splitTopLevelExpr = extractorPragma.splitTopLevelExpr();
        simpleFlworToLet = extractorPragma.simpleFlworToLet();
    }

    /**
     * Retrieve the last list of Qdb created
     *
     * @return the list of Qdb objects
     */
    public LinkedList getQdbList() {
        // Returns the root's own child list, in the order visit(MainModule) added the Qdbs; the
        // root itself carries no FLWOR.
        return rootQdb.getChildren();
    }

    /**
     * Retrieve the QDB to QMem mapping
     *
     * @return the HashMap of Qdb - Qmem mappings
     */
    public HashMap getQmemToQdbMap() {
        // The map filled during the last substituteAll; reset(boolean) sets it to null.
        return qdbForTopflworMap;
    }

    /**
     * Reset the visitor
     *
     * @param cachedAtConnectionlevel true if the query has been cached
     */
    public void reset(boolean cachedAtConnectionlevel) {
        // Clears the Qdb tree, the current Qdb, the condition stack and the Qmem map; the next
        // substituteAll recreates each of them.
        rootQdb = null;
        currQdb = null;
        ifExprConditionStack = null;
        qdbForTopflworMap = null;
    }

    /**
     * Reset the visitor
     */
    public void reset() {
        // Restarts variable naming and installs an empty root Qdb, but leaves the condition stack
        // and the Qmem map as they are.
        vng = new VarNameGenerator("can");
        rootQdb = new Qdb();
    }

    /**
     * Apply the Visitor to the Literal Expression leaf.
     */
    @Override
    public void visit(Literal le) throws XQueryException {
        // only double and decimal literals are bound to a let variable of the current Qdb
        if (le.isDouble() || le.isDecimal()) {
            // Other literals register no substitution, so they stay in the Qmem expression
            // unchanged.
            moveToLet(le, null);
        }
    }

    /**
     * Apply the Visitor to the AdditiveExpr.
    */
    @Override
    public void visit(AdditiveExpr ae) throws XQueryException {
        // The whole expression, children included, is bound to a let in the current Qdb without
        // visiting its operands; the Qmem gets a variable reference in its place.
        moveToLet(ae, null);
    }

    /**
     * Apply the Visitor to the ComparisonExpr.
    */
    @Override
    public void visit(ComparisonExpr ce) throws XQueryException {
        // Handled like AdditiveExpr: the comparison and its operands move to a let together.
        moveToLet(ce, null);
    }

    /**
     * Apply the Visitor to the FunctionCall Expression.
    */
    @Override
    public void visit(FunctionCall fc) throws XQueryException {
        // Index-conversion calls and QName constructors stay in the Qmem; only their arguments are
        // visited and replaced, so each argument can move into the Qdb on its own.
        if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV)
                || fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)
                || (fc.getBuiltInFunction() == BuiltInFunctions.FN_QNAME)
                || (fc.getBuiltInFunction() == BuiltInFunctions.XS_QNAME)) {

            ExpressionList fcArg = fc.getArguments();
            ExpressionListIterator ai = fcArg.listIterator();
            // Each argument's substitute is written back through the iterator in place, and the
            // registration is cleared so the next argument starts clean.
            while (ai.hasNext()) {
                Expression ca = ai.next();
                ca.accept(this);
                if (isSubstitutionRegistered()) {
                    ai.set(getSubstituteExpression());
                    resetSubstitution();
                }
            }

            // With node ids enabled, the call's node-id keys are bound in the current Qdb;
            // otherwise its node-id context is dropped.
            fixUpNodeId(fc);
            // The call registers itself as its own substitute, so the parent keeps this call node
            // with its rewritten arguments.
            setSubstituteExpression(fc);
        } else if (fc.getBuiltInFunction() == BuiltInFunctions.FN_STRING_JOIN) {
            // Only the first argument is visited; whatever substitution that visit registers stays
            // pending for the caller, and the separator argument is left untouched.
            Expression arg = fc.getArguments().get(0);
            arg.accept(this);
        } else if (fc.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC) {
            Expression arg = fc.getArguments().get(0);
            // An xmlquery argument or an xs:dateTime value is wrapped in xs:string first, and the
            // wrapper takes the xs:untypedAtomic call's type.
            if (_nvu.isXMLQuery(arg)) {
                arg = tom_make_XsString(arg);
                arg.setXQType(fc.getXQType());
            } else if (arg.getXQType().isXsDateTime()) {
                arg = tom_make_XsString(arg);
                arg.setXQType(fc.getXQType());
            }
            // After this visit the xs:untypedAtomic call itself disappears: either the argument's
            // substitute or the argument is used in its place, and either way it carries the
            // call's type.
            arg.accept(this);
            if (isSubstitutionRegistered()) {
                getSubstituteExpression().setXQType(fc.getXQType());
            } else {
                arg.setXQType(fc.getXQType());
                setSubstituteExpression(arg);
            }
        } else if ((fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE)
                || (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT)
                || (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE)) {
            ExpressionList exprList = fc.getArguments();
            Expression newExpr = null;
            // For update and delete, argument 0 must carry an ExprId of a collection row node with
            // exactly one key, and that key expression replaces argument 0 inside the call.
            if (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE
                    || fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE) {
                Expression expr = exprList.get(0);
                ExprId exprId = (ExprId) expr.getNormalizationContext();
                assert (exprId != null) : "Wrong arg0 for updating function: " + fc.toString();
                assert (exprId.isCollectionRowNodeId()) : "Not updating collection-nodes: "
                        + exprId.toString();
                LinkedList keys = exprId.getKeys();
                assert (keys.size() == 1);
                NormalizeVisitorUtil.hookUpInParent(fc, expr, (Expression) keys.get(0));
            }
            // When there are extra arguments, the call becomes the return of a new FLWOR, and
            // arguments 2, 4, 6 and so on are bound to let variables in it. With five arguments,
            // for example, indexes 2 and 4 get lets, while indexes 1 and 3 stay inline.
            if (exprList.size() > 1) {
                // create new FLOWR expression to bind variable values
                ExpressionList del = new DefaultExpressionList();
                newExpr = (FLWORExpr) tom_make_FLWORExpr(del, null, null, fc);
                int maxI = exprList.size();
                for (int i = 2; i < maxI; i+=2) {
                    String letVarName = vng.newVarName();
                    Expression expression = exprList.get(i);
                    // A str2xmlcol wrapper around a bound argument is dropped, and only its first
                    // argument is bound to the let.
                    if ((expression.getExpressionKind() == Expression.FUNCTION_CALL)
                        && (((FunctionCall) expression).getName().equalsIgnorePrefix(SqlConstants.QN_STR2XMLCOL))) {
                        expression = ((FunctionCall) expression).getArguments().get(0);
                    }
                    VarDecl letVarDecl = (VarDecl) tom_make_LetVar(
                            tom_make_QName(null, letVarName, null), expression);
                    VarName vn = letVarDecl.createVarName();
                    vn.setXQType(expression.getXQType());
                    ((FLWORExpr) newExpr).getVariables().add(letVarDecl);
                    // The original argument inside the call is replaced by a reference to its let
                    // variable, so the call reads the bound value.
                    NormalizeVisitorUtil.hookUpInParent(fc, exprList.get(i), vn);
                }
            } else {
                assert !fc.getName().equalsIgnorePrefix(SqlConstants.QN_STR2XMLCOL);
                newExpr = fc;
            }
            // The update is recorded on the current Qdb as a separate update Qdb rather than as a
            // let; the current Qdb must exist at this point.
            Qdb qdb = new Qdb();
            qdb.setFlwor(newExpr);
            currQdb.addUpdate(qdb);
            // An empty Expr takes the call's place in the Qmem, so the update leaves nothing
            // behind in memory.
            setSubstituteExpression(new Expr());

        } else if (_nvu.isXMLQuery(fc)) {
            // An xmlquery call is first offered to the unwrap rewrites; only if none of them
            // applies is it bound to a plain let.
            fixUpNodeId(fc);
            if (!handleTopLevelXMLQuery(fc)) {
                moveToLet(fc, null);
            }
        } else {
            moveToLet(fc, null);
        }
    }

    /**
     * Wraps a top-level xmlquery result so that it can be unwrapped later.
     *
     * @return true if the expression was wrapped
     */
    private boolean handleTopLevelXMLQuery(Expression dbXQuery) throws XQueryException {
        // The input may be an xmlquery call, whose first argument is then examined, or any other
        // expression, which is examined directly and later wrapped in a new xmlquery call by
        // createUnWrapQMem.
        FunctionCall xmlqueryFc = null;
        if (_nvu.isXMLQuery(dbXQuery)) {
            xmlqueryFc = (FunctionCall) dbXQuery;
            dbXQuery = xmlqueryFc.getArguments().get(0);
        }
        // The rewrites are tried in this order, and || stops at the first one that applies, so an
        // attribute result is never also tested for QName or text.
        boolean wrapped =
            checkTopLevelXMLQueryAttribute(xmlqueryFc, dbXQuery) ||
            checkTopLevelXMLQueryQName(xmlqueryFc, dbXQuery) ||
            checkTopLevelXMLQueryTextOrAtomic(xmlqueryFc, dbXQuery);
        return wrapped;
    }

    private void createUnWrapQMem(FunctionCall xmlqueryFc, Expression newDbXQuery,
            int unwrapArg, int atomicType) throws XQueryException {
        // If no xmlquery call exists yet, a one-argument xmlquery is built around the new query;
        // otherwise the existing call is reused with its argument replaced.
        if (xmlqueryFc == null) {
            FunctionDecl[] xmlqueryFd = staticContext.getFunction(SqlConstants.QN_XMLQUERY, 1);
            xmlqueryFc = FunctionDecl.createFunctionCall(xmlqueryFd, DefaultExpressionList.create(newDbXQuery));
        } else {
            // The old type is cleared because the wrapped query returns different items than the
            // original argument.
            xmlqueryFc.getArguments().set(0, newDbXQuery);
            xmlqueryFc.setXQType(null); // to re-get the type
        }
        // Recomputes the call's type before it is bound, so the let variable and the variable
        // reference get the new type.
        _nvu.getExprType(xmlqueryFc);
        // Binds the xmlquery call in the current Qdb, reusing an existing let when an equal
        // expression is already bound there.
        VarName letVar = moveToLetIfNeeded(xmlqueryFc, null);
        // A new reference with a cloned type is made for the Qmem, so the Qdb return entry and the
        // Qmem do not share one VarName node or type object.
        VarName vn = letVar.getVariableDeclaration().createVarName();
        vn.setXQType((XQType) xmlqueryFc.getXQType().clone());
        // xmlunwrap gets the variable, the unwrap kind chosen by the caller (1 attribute, 2 text,
        // 3 atomic, 4 QName) and an atomic type id, which is -1 when none applies.
        ExpressionList argList = DefaultExpressionList.create(
                vn,
                new Literal(Literal.INTEGER, String.valueOf(unwrapArg)),
                new Literal(Literal.INTEGER, String.valueOf(atomicType)));
        // The xmlunwrap call becomes the substitute, so the Qmem unwraps the value that the Qdb
        // returns.
        setSubstituteExpression(FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_XMLUNWRAP), argList));
    }

    private boolean checkTopLevelXMLQueryAttribute(FunctionCall origXQuery, Expression dbXQuery)
        throws XQueryException {
        // Applies only when the query yields attributes. Example: a query q becomes let $v := q
        // return $v, then let $v := q return for $uw in $v return $uw, and finally the innermost
        // return becomes element unwrap { $uw }.
        final boolean hasAttribute = _nvu.isAttribute(dbXQuery);
        if (hasAttribute) {
            // A non-FLWOR query is first wrapped as let $fresh := query return $fresh, so the
            // steps below can always treat it as a FLWOR.
            if (dbXQuery.getExpressionKind() != Expression.FLWOR_EXPR) {
                VarDecl letvar = new VarDecl(VarDecl.LET, new QName(null, vng.newVarName(), null), dbXQuery);
                dbXQuery = new FLWORExpr(DefaultExpressionList.create(letvar), null, null, letvar.createVarName());
            }

            Expression query = ((FLWORExpr) dbXQuery).getReturnExpression();
            // Unless the return is already a FLWOR whose own return yields exactly one item, a for
            // over uw is added, so each unwrap element holds a single item.
            if (query.getExpressionKind() != Expression.FLWOR_EXPR ||
                Quantifier.ONE != _nvu.exprQuantifier(((FLWORExpr)query).getReturnExpression())) {

                // To handle cases like "(attribute::b, attribute::c)"
                VarDecl vd = new VarDecl(VarDecl.FOR, new QName("uw"), query);
                query = new FLWORExpr(DefaultExpressionList.create(vd), vd.createVarName());
                ((FLWORExpr)dbXQuery).setReturnExpression(query);
            }
            // Each single item is wrapped in an element named unwrap.
            Expression wrapReturn = ((FLWORExpr)query).getReturnExpression();
            ((FLWORExpr)query).setReturnExpression(new CompElemConstructor(new QName("unwrap"), wrapReturn));

            // the type needs to be recomputed
            dbXQuery.setXQType(null);
            // Kind 1 marks the attribute case for xmlunwrap; no atomic type applies.
            createUnWrapQMem(origXQuery, dbXQuery, 1, -1);
            return true; // optimization applied
        }
        return false;
    }

    private boolean checkTopLevelXMLQueryTextOrAtomic(FunctionCall origXQuery, Expression dbXQuery)
        throws XQueryException {
        XQType type = _nvu.getExprType(dbXQuery);

        // The rewrite applies to text results under the session's database-type check, or to any
        // unbounded text or atomic sequence; bounded atomic results fall through and stay a plain
        // let.
        final boolean text = type.isText();
        if ((_session.databaseType == 2 && (_session.databaseMajor == 10) && text) ||
            Quantifier.unbounded(type.quantifier()) && (text || type.isAtomic())) {

            // Text results pass -1; atomic results pass the built-in atomic type id that xmlunwrap
            // needs to rebuild the values.
            int atomicType = text ? -1 : type.getBuiltInAtomicTypeId();
        
            // A non-FLWOR query gets the same let wrapper as in the attribute case.
            if (dbXQuery.getExpressionKind() != Expression.FLWOR_EXPR) {
                VarDecl letvar = new VarDecl(VarDecl.LET, new QName(null, vng.newVarName(), null), dbXQuery);
                dbXQuery = new FLWORExpr(DefaultExpressionList.create(letvar), null, null, letvar.createVarName());
            }

            Expression query = ((FLWORExpr) dbXQuery).getReturnExpression();
            // The same single-item check as in the attribute case adds a for over uw when needed.
            if (query.getExpressionKind() != Expression.FLWOR_EXPR ||
                Quantifier.ONE != _nvu.exprQuantifier(((FLWORExpr)query).getReturnExpression())) {

                // To handle cases like "(text, text)"
                VarDecl vd = new VarDecl(VarDecl.FOR, new QName("uw"), query);
                query = new FLWORExpr(DefaultExpressionList.create(vd), vd.createVarName());
                ((FLWORExpr)dbXQuery).setReturnExpression(query);
            }
            Expression wrapReturn = ((FLWORExpr)query).getReturnExpression();
            // Atomic items are turned into text nodes; text items are already nodes and are left
            // as they are.
            if (!text) {
                wrapReturn = new CompTextConstructor(wrapReturn);
            }
            // Every item is followed by an empty sep element, so each iteration returns the
            // sequence (item, <sep/>).
            wrapReturn = new Expr(DefaultExpressionList.create(
                wrapReturn,
                new DirElemConstructor(new QName("sep"))));
            ((FLWORExpr)query).setReturnExpression(wrapReturn);

            // the types need to be recomputed
            query.setXQType(null);
            dbXQuery.setXQType(null);
            // Kind 2 is passed for text and kind 3 for atomic values, together with the atomic
            // type id worked out above.
            createUnWrapQMem(origXQuery, dbXQuery, text ? 2 : 3, atomicType);
            return true; // optimization applied
        }
        return false;
    }

    private boolean checkTopLevelXMLQueryQName(FunctionCall origXQuery, Expression dbXQuery)
        throws XQueryException {
        XQType type = _nvu.getExprType(dbXQuery);
        // Predicate passed to forEach2, which reports whether the expression type involves
        // xs:QName.
        class IsQName implements XQType.BooleanFunction {
            public IsQName() {
            }
        
            @Override
            public boolean f(XQType type) {
                return type.isXsQName();
            }
        }
        // The rewrite applies only when the type check reports an xs:QName.
        final boolean hasQname = type.forEach2(new IsQName());
        if (hasQname) {
            if (dbXQuery.getExpressionKind() != Expression.FLWOR_EXPR) {
                VarDecl letvar = new VarDecl(VarDecl.LET, new QName(null, vng.newVarName(), null), dbXQuery);
                dbXQuery = new FLWORExpr(DefaultExpressionList.create(letvar), null, null, letvar.createVarName());
            }
            Expression qnameExpr = ((FLWORExpr)dbXQuery).getReturnExpression();
            Expression ns;
            Expression name;
            CompElemConstructor el;
            // For fn:node-name(x), the for iterates the nodes of x directly and reads their
            // namespace-uri and local-name, so no QName value has to be returned.
            if (qnameExpr.getExpressionKind() == Expression.FUNCTION_CALL
                && ((FunctionCall)qnameExpr).getBuiltInFunction() == BuiltInFunctions.FN_NODE_NAME) {
                VarDecl vd = new VarDecl(VarDecl.FOR, new QName("uw"), ((FunctionCall)qnameExpr).getArguments().get(0));
                ns = StaticContext.createBuiltInFunctionCall(
                    BuiltInFunctions.FN_NAMESPACE_URI, DefaultExpressionList.create(vd.createVarName()));
                name = StaticContext.createBuiltInFunctionCall(
                    BuiltInFunctions.FN_LOCAL_NAME, DefaultExpressionList.create(vd.createVarName()));
                el = new CompElemConstructor(
                    new QName("unwrap"), 
                    new Expr(DefaultExpressionList.create(new CompAttrConstructor(new QName("ns"), ns), new CompAttrConstructor(new QName("name"), name))));
                ((FLWORExpr)dbXQuery).setReturnExpression(new FLWORExpr(DefaultExpressionList.create(vd), el));

            } else {
                // Any other QName expression is iterated as QName values, and its parts are taken
                // with namespace-uri-from-QName and local-name-from-QName.
                VarDecl vd = new VarDecl(VarDecl.FOR, new QName("uw"), qnameExpr);
                ns = StaticContext.createBuiltInFunctionCall(
                    BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME, DefaultExpressionList.create(vd.createVarName()));
                name = StaticContext.createBuiltInFunctionCall(
                    BuiltInFunctions.FN_LOCAL_NAME_FROM_QNAME, DefaultExpressionList.create(vd.createVarName()));
                el = new CompElemConstructor(
                    new QName("unwrap"), 
                    new Expr(DefaultExpressionList.create(new CompAttrConstructor(new QName("ns"), ns), new CompAttrConstructor(new QName("name"), name))));
                ((FLWORExpr)dbXQuery).setReturnExpression(new FLWORExpr(DefaultExpressionList.create(vd), el));

                dbXQuery.setXQType(null);
            }
                    
            // the type needs to be recomputed
            dbXQuery.setXQType(null);
            // Kind 4 marks the QName case: each result is returned as an unwrap element with ns
            // and name attributes.
            createUnWrapQMem(origXQuery, dbXQuery, 4, -1);
            return true; // optimization applied
        }
        return false;
    }


    /**
     * Apply the Visitor to the UnaryExpr.
     */
    @Override
    public void visit(UnaryExpr ue) throws XQueryException {
        // The unary expression moves to a let with its operand.
        moveToLet(ue, null);
    }

    /**
     * Apply the Visitor to the MultiplicativeExpr.
    */
    @Override
    public void visit(MultiplicativeExpr me) throws XQueryException {
        // The multiplicative expression moves to a let with both operands.
        moveToLet(me, null);
    }

    /**
     * Apply the Visitor to the AndExpr Expression.
    */
    @Override
    public void visit(AndExpr ae) throws XQueryException {
        moveToLet(ae, null);
    }

    /**
     * Apply the Visitor to the OrExpr Expression.
    */
    @Override
    public void visit(OrExpr oe) throws XQueryException {
        moveToLet(oe, null);
    }

    /**
     * Apply the Visitor to the VarName Expression.
    */
    @Override
    public void visit(VarName vn) throws XQueryException {
        // Node-id handling happens first; outside a return clause a variable reference is left in
        // the Qmem as it stands.
        fixUpNodeId(vn);
        // Inside a return clause, the referenced variable is bound in a Qdb and must be exported
        // through that Qdb's return sequence so the Qmem can read it.
        if (inReturnExpression == true) {
            // Walks from the current Qdb up through every ancestor that has a FLWOR, and stops as
            // soon as one already returns a variable with the same value key.
            for (Qdb lookAt = currQdb; lookAt != null && lookAt.getFlwor() != null; lookAt = lookAt.getParent()) {
                Expr retExp = (Expr) ((FLWORExpr) lookAt.getFlwor()).getReturnExpression();
                ExpressionList el = retExp.getSequence();
                for (int ix = 0; ix < el.size(); ix++) {
                    Expression currExpr = el.get(ix);
                    // The cast relies on Qdb return sequences holding only VarNames, which is all
                    // that alwaysMoveToLet, moveToLetIfNeeded, addVarNameToReturnIfNeeded and this
                    // method ever add.
                    VarName currVn = (VarName) currExpr;
                    if (currVn.getName().getValueKey().equals(vn.getName().getValueKey())) {
                        return;
                    }
                }
            }
            // A variable bound to an xmlquery call may be handled by the unwrap rewrites, which
            // register an xmlunwrap substitute for it instead.
            if (_nvu.isXMLQuery(vn.getVariableDeclaration().getExpression()) && handleTopLevelXMLQuery(vn)) {
                return;
            }
            // Otherwise a new reference to the same declaration, with the same type, is appended
            // to the current Qdb's return.
            VarName vn4qdbRet = vn.getVariableDeclaration().createVarName();
            vn4qdbRet.setXQType(vn.getXQType());
            ((Expr) ((FLWORExpr) currQdb.getFlwor()).getReturnExpression()).getSequence().add(vn4qdbRet);
        }
    }

    /**
     * Apply the Visitor to the QuantifiedExpr Expression.
    */
    @Override
    public void visit(QuantifiedExpr qe) throws XQueryException {
        moveToLet(qe, null);
    }

    private void addConditionsToQdb
        (FLWORExpr qdbflower,
         Stack ifExprConditionStack,
         int firstIfToAdd)
        throws XQueryException {
        assert (currQdb != null);
        // Nothing is added when the stack holds no condition at or above firstIfToAdd.
        if (ifExprConditionStack.size() <= firstIfToAdd) {
            return;
        }
        // The stack conditions are ANDed onto an existing where clause, which stays on the left:
        // where w with pending [c] becomes And(w, c) and keeps w's type.
        Expression whereclause = qdbflower.getWhereClause();
        Expression andedstack = andConditionsOnStack(ifExprConditionStack, firstIfToAdd);
        if (whereclause == null) {
            qdbflower.setWhereClause(andedstack);
        } else {
            AndExpr ae = new AndExpr(whereclause, andedstack);
            ae.setXQType(whereclause.getXQType());
            qdbflower.setWhereClause(ae);
        }
    }

    private boolean ifExprCanBeMovedToLet(IfExpr ie) {
        // Updating queries never qualify, and neither does any non-atomic if expression.
        if (!isUpdatingQuery && ie.getXQType().isAtomicType()) {            
            XQType xqt = ie.getXQType();
            // The common base type is used unless it is missing or abstract; otherwise the if
            // expression's own type is tested.
            XQType cbt = XQType.getCommonBaseType(xqt);
            xqt = (cbt == null || cbt.isAbstract()) ? xqt : cbt;
            // Numeric types qualify, as does any single type that is not a union, not a sequence
            // and not xs:QName.
            if (xqt.isNumeric() || (!xqt.isUnion() && !xqt.isSequence() && !xqt.isXsQName())) {
                return true;
            } else {
                // A union or sequence still qualifies when one branch is xs:untypedAtomic and one
                // is xs:string, for example then "a" else an untyped value.
                XQType thenType = XQType.getCommonBaseType(ie.getThenExpression().getXQType());
                thenType = (thenType != null) ? thenType : ie.getThenExpression().getXQType();
                XQType elseType = XQType.getCommonBaseType(ie.getElseExpression().getXQType());
                elseType = (elseType != null) ? elseType : ie.getElseExpression().getXQType();
                if ((thenType.isXdtUntypedAtomic() || elseType.isXdtUntypedAtomic())
                    && (thenType.isXsString() || elseType.isXsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Apply the Visitor to the IfExpr Expression.
    */
    @Override
    public void visit(IfExpr ie) throws XQueryException {
        // With keepIfExpr off, or when the value can live in a let, the whole if expression moves
        // to the current Qdb.
        if (!keepIfExpr || ifExprCanBeMovedToLet(ie)) {
            moveToLet(ie, null);
            return;
        }
        Expression cond = ie.getIfExpression();
        // The pre and post hooks of the base visitor are called around the manual branch
        // traversal.
        prePostFunction.fPre(ie);
        boolean conditionIsHandled = false;
        if (cond.getExpressionKind() == Expression.FUNCTION_CALL) {
            FunctionCall fncall = (FunctionCall) cond;
            // A plain fn:exists condition with no FLWOR inside is handled specially: only its
            // argument is visited, and a clone taken before the argument's substitute is installed
            // goes on the stack, so the stacked condition keeps the original argument.
            if (fncall.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS && !containsSubqueries(fncall)) {
                // If a substitution is already pending, the if expression is left unvisited.
                if (isSubstitutionRegistered()) {
                    return;
                }
                ExpressionList el = fncall.getArguments();
                assert el.size() == 1;
                Expression arg = el.get(0);
                arg.accept(this);
                ifExprConditionStack.push(cond.cloneExpression());

                if (isSubstitutionRegistered()) {
                    el.set(0, getSubstituteExpression());
                    resetSubstitution();
                }
                conditionIsHandled = true;
            }
        }
        // Any other condition is visited whole and pushed before its substitute is installed in
        // the if expression.
        if (!conditionIsHandled) {
            if (isSubstitutionRegistered()) {
                return;
            }
            ie.getIfExpression().accept(this);
            ifExprConditionStack.push(cond);

            if (isSubstitutionRegistered()) {
                ie.setIfExpression(getSubstituteExpression());
                resetSubstitution();
            }
        }

        // The then branch is visited while the condition is on the stack, so any Qdb or let
        // created inside it is guarded by that condition.
        ie.getThenExpression().accept(this);
        if (isSubstitutionRegistered()) {
            ie.setThenExpression(getSubstituteExpression());
            resetSubstitution();
        }

        // For the else branch the stacked condition is replaced by fn:not of a clone with the same
        // type: stack [c] becomes [not(c)].
        Expression originalcondition = (Expression) ifExprConditionStack.pop();
        Expression negatedcond = tomCreateBuiltInFunctionCall(BuiltInFunctions.FN_NOT, DefaultExpressionList.create(originalcondition.cloneExpression()));
        negatedcond.setXQType(originalcondition.getXQType());
        ifExprConditionStack.push(negatedcond);

        // The else branch is visited under the negated condition, so expressions moved from it
        // apply only when the condition is false.
        ie.getElseExpression().accept(this);
        if (isSubstitutionRegistered()) {
            ie.setElseExpression(getSubstituteExpression());
            resetSubstitution();
        }
        prePostFunction.fPost(ie);
        // Popping the negated condition returns the stack to the depth it had before this if
        // expression.
        ifExprConditionStack.pop();
        // Any substitution still registered at this point is installed as the condition.
        if (isSubstitutionRegistered()) {
            ie.setIfExpression(getSubstituteExpression());
            resetSubstitution();
        }
    }

    /**
     * Apply the Visitor to the Expr Expression.
    */
    @Override
    public void visit(Expr expr) throws XQueryException {
        // Children are substituted first; inside an order by, the whole Expr sequence then moves
        // to a let as one value.
        super.visit(expr);
        if (inOrderByExpression) {
            moveToLet(expr, null);
        }
    }

    private Expression andConditionsOnStack(Stack conditions, int startAt) throws XQueryException {
        Expression retval;
        // Returns null when no condition lies at or above startAt, and callers treat null as
        // nothing to add.
        if (conditions.size() <= startAt) {
            return null;
        }
        retval = ((Expression) conditions.get(startAt)).cloneExpression();
        for (int i = startAt + 1; i < conditions.size(); i++) {
            // Each later condition wraps the earlier ones from the left: [a, b, c] from 0 gives
            // And(c, And(b, a)); every entry is cloned, so the stack entries are not reused in the
            // tree.
            retval = new AndExpr(((Expression) conditions.get(i)).cloneExpression(), retval);
        }
        return retval;
    }

    private Expression makeConditionalifneeded(Expression expr) throws XQueryException {
        Expression retval = expr;
        // With an empty stack the expression is returned unchanged.
        if (ifExprConditionStack.size() == 0) {
            return retval;
        }
        //don't make ifExprs for col functions (SaCol's) and sql update functions
        if (expr.getExpressionKind() == Expression.FUNCTION_CALL) {
            // Column accessors (col, xmlcol, keyVal, matched by local name) and SQL update calls
            // are never wrapped in a conditional.
            FunctionCall fc = (FunctionCall) expr ;
            if (fc.getName().getLocalPart().equals("col") ||
                fc.getName().getLocalPart().equals("xmlcol") ||
                fc.getName().getLocalPart().equals("keyVal") ||
                fc.isSQLUpdate()) {
                return retval;
            }
        }
        // Only conditions not yet in the current Qdb's where clause are used, starting from
        // firstConditionInStackToBeAddedToQdb.
        Expression andedStack = andConditionsOnStack(ifExprConditionStack, firstConditionInStackToBeAddedToQdb);
        if (andedStack == null) {
            return retval;
        }
        // The result is if (conditions) then expr else (), typed like expr, so the bound value is
        // empty whenever the enclosing branch does not apply.
        retval = new IfExpr(andedStack, expr, new Expr(new DefaultExpressionList()));
        retval.setXQType(expr.getXQType());
        return retval;
    }

    void alwaysMoveToLet(Expression expr, XQType xqType4Expr) throws XQueryException {
        // Any order by inside the expression is cleared in place before binding, so a bound FLWOR
        // loses its ordering.
        Expression ex = removeOrderBy(expr);
        String letVarName = vng.newVarName();
        // The conditional wrapper is applied before the let is made, so the let binds the guarded
        // form.
        ex = makeConditionalifneeded(ex);
        VarDecl letVarDecl = (VarDecl) tom_make_LetVar(
                tom_make_QName(null, letVarName, null), ex);
        // An explicit type from the caller wins; otherwise the type of the possibly wrapped
        // expression is used, which is copied from expr.
        XQType exType = null;
        if (xqType4Expr == null) {
            exType = ex.getXQType();
        } else {
            exType = xqType4Expr;
        }
        letVarDecl.setXQType(exType);
        // Two separate references are made: vn goes into the Qdb return and vn2 becomes the Qmem
        // substitute, so no VarName node is shared by two parents.
        VarName vn = letVarDecl.createVarName();
        vn.setXQType(exType);
        // The let is always appended to the current Qdb's variables, creating the Qdb FLWOR on
        // first use.
        VarName vn2 = letVarDecl.createVarName();
        vn2.setXQType(exType);
        ExpressionList currVars = getCurrQdbFlwor().getVariables();
        currVars.add(letVarDecl);
        // In an order by the variable is only bound, not exported, because order keys are
        // evaluated within the Qdb.
        if (!inOrderByExpression) { //we don't care about the returnclause of qdb if we are in an order by
            Expr retExp = (Expr) ((FLWORExpr) currQdb.getFlwor()).getReturnExpression();
            retExp.getSequence().add(vn);
        }
        setSubstituteExpression(vn2);
    }

    void moveToLet(Expression expr, XQType xqType4Expr) throws XQueryException {
        // Returns the VarName from the Qdb return sequence, which may be an existing one, so a
        // fresh reference is made for the Qmem.
        VarName vn = moveToLetIfNeeded(expr, xqType4Expr);
        VarDecl vd = vn.getVariableDeclaration();
        // vn2 is the node substituted into the Qmem; vn stays in the Qdb return.
        VarName vn2 = vd.createVarName();
        // A variable reference without a type has it computed before the type is copied to vn2.
        if (vn.getXQType() == null) {
            _nvu.getExprType(vn);
        }
        vn2.setXQType(vn.getXQType());
        setSubstituteExpression(vn2);
    }

    VarName moveToLetIfNeeded(Expression expr, XQType xqType4Expr) throws XQueryException {
        Expression ex = removeOrderBy(expr);
        ExpressionList currVars = getCurrQdbFlwor().getVariables();
        // Looks for an existing let in the current Qdb whose expression equals the order-by-free
        // expression, ignoring variable-name differences.
        for (int i = 0; i < currVars.size(); i++) {
            VarDecl cv = (VarDecl) currVars.get(i);
            if (cv.getType() == VarDecl.LET) {
                Expression cve = cv.getExpression();
                boolean ignoreVarNameDiffs = true;
                // On a match, nothing new is bound: the existing return entry for that variable is
                // returned, or one is appended if the variable was never exported.
                if (cve.equalsExpression(ex, ignoreVarNameDiffs)) {
                    // reuse the existing let variable
                    ExpressionList retExprs =
                        ((Expr) ((FLWORExpr) currQdb.getFlwor()).getReturnExpression()).getSequence();
                    // Return entries are matched to the let by comparing names, so a duplicate
                    // return entry is never added.
                    for (int j = 0; j < retExprs.size(); j++) {
                        VarName currRet = (VarName) retExprs.get(j);
                        if (currRet.getName().equalsExpression(cv.getName())) {
                            return currRet;
                        }
                    }
                    // The let exists but is not exported yet, so a typed reference is appended and
                    // returned.
                    VarName rvn = cv.createVarName();
                    rvn.setXQType(cv.getXQType());
                    retExprs.add(rvn);
                    return rvn;
                }
            }
        }
        // No reuse was possible, so a new let is created; alwaysMoveToLet registers its Qmem
        // reference as the substitute.
        alwaysMoveToLet(expr, xqType4Expr);
        assert isSubstitutionRegistered();
        assert getSubstituteExpression().getExpressionKind() == Expression.VAR_NAME;
        // The substitute is taken back and cleared, so the caller decides what the Qmem sees; the
        // returned reference is a separate node from the one in the Qdb return.
        VarName ret = (VarName) getSubstituteExpression();
        resetSubstitution();
        return ret;
    }

    void addVarNameToReturnIfNeeded(VarName varName) throws XQueryException {
        // Creates the current Qdb's FLWOR if needed, then exports the variable unless a return
        // entry with the same name exists.
        ExpressionList retExprs = ((Expr) getCurrQdbFlwor().getReturnExpression()).getSequence();
        for (int j = 0; j < retExprs.size(); j++) {
            VarName currRet = (VarName) retExprs.get(j);
            if (currRet.getName().equalsExpression(varName.getName())) {
                return;
            }
        }
        // The given node itself is added, not a copy, so it becomes part of the Qdb return
        // sequence.
        retExprs.add(varName);
    }

    private FLWORExpr getCurrQdbFlwor() {
        // The FLWOR is created on first use with no variables, no where, no order by and an empty
        // Expr return that only VarNames are ever added to.
        if (currQdb.getFlwor() == null) {
            DefaultExpressionList flowrVars = new DefaultExpressionList();
            currQdb.setFlwor((FLWORExpr) tom_make_FLWORExpr(flowrVars, null, null,
                tom_make_Expr(tom_empty_list_ExpressionList())));
        }
        return (FLWORExpr) currQdb.getFlwor();
    }

    /**
     * Reports whether an AllExpressionVisitor over expr reaches any FLWORExpr; visit(IfExpr) uses
     * it to limit the fn:exists special case to conditions without subqueries.
     */
    boolean containsSubqueries(Expression expr) throws XQueryException {
        class containsSubqueriesVisitor extends AllExpressionVisitor {
            private boolean FLWORFound = false;
            private Expression startAt;

            containsSubqueriesVisitor(Expression startAt) {
                this.startAt = startAt;
            }

            @Override
            public void visit(FLWORExpr flwor) throws XQueryException {
                FLWORFound = true;
            }

            public boolean getFLWORFound() {
                return FLWORFound;
            }
        }
        // The visitor stops at nothing; its only effect is to set the flag when a FLWOR is
        // visited.
        containsSubqueriesVisitor robv = new containsSubqueriesVisitor(expr);
        expr.accept(robv);
        return robv.getFLWORFound();
    }

    private Expression removeOrderBy(Expression ex) throws XQueryException {
        // Clears the order by clause of every FLWOR the visitor reaches, in pre-order, modifying
        // the tree in place.
        AllExpressionVisitor.Functor removeOrderByFunctor = new AllExpressionVisitor.Functor() {
            @Override
            public void fPre(Expression expr) {
                if (expr.getExpressionKind() == Expression.FLWOR_EXPR) {
                    ((FLWORExpr) expr).setOrderByClause(null);
                }
            }

            @Override
            public void fPost(Expression expr) {
            }
        };
        AllExpressionVisitor removeOrderByVisitor = new AllExpressionVisitor(removeOrderByFunctor);
        // The same object is returned after mutation; callers use the return value only for
        // convenience.
        ex.accept(removeOrderByVisitor);
        return ex;
    }

    /**
     * Apply the Visitor to the MainModule Expression.
     */
    @Override
    public void visit(MainModule expression) throws XQueryException {
        // The updating flag must match the static context and is read by later visits such as
        // ifExprCanBeMovedToLet and visit(FLWORExpr).
        isUpdatingQuery = expression.isUpdating();
        assert (isUpdatingQuery == staticContext.isUpdating());
        Expression body = expression.getQueryBody();
        // A top-level comma sequence may be split so that each item gets its own Qdb and Qmem.
        if (body.getExpressionKind() == Expression.EXPR) {
            ExpressionList el = ((Expr) body).getSequence();
            // Each item is substituted under a new current Qdb, replaced in the body by its Qmem,
            // recorded in the map, trimmed by eleminateExtraneousQdb and attached to the root.
            if (splitTopLevelExpr(el)) {
                int maxI = el.size();
                for (int ix = 0; ix < maxI; ix++) {
                    Expression curr = el.get(ix);
                    // A fresh Qdb per item keeps one item's lets from being reused by another.
                    currQdb = new Qdb();
                    Expression qmem = substitute(curr);
                    currQdb.setQmem(qmem);
                    // record mapping between each Qmem to its corresponding Qdb
                    qdbForTopflworMap.put(qmem, currQdb);
                    ((Expr) body).getSequence().set(ix, qmem);
                    // Must run after the Qmem is set, because the check compares it with the
                    // single child's Qmem.
                    eleminateExtraneousQdb();
                    rootQdb.addChild(currQdb);
                }
                currQdb = null;
                return;
            }
        }
        // Otherwise the whole body gets one Qdb, and its Qmem replaces the query body.
        currQdb = new Qdb();
        // Parent links of the body must be consistent before substitution starts.
        assert (CheckParentsVisitor.checkExpression(body));
        Expression qmem = substitute(body);
        currQdb.setQmem(qmem);
        // record mapping between each Qmem to its corresponding Qdb
        qdbForTopflworMap.put(qmem, currQdb);
        expression.setQueryBody(qmem);
        eleminateExtraneousQdb();
        rootQdb.addChild(currQdb);

        currQdb = null;
    }

    /**
     * With the option on, splitting is always allowed. With it off, splitting is refused as soon
     * as two items have a type quantifier of 0 or 1; items without a type are skipped. For
     * example, quantifiers [2, 0, 1] give false at the third item.
     */
    private boolean splitTopLevelExpr(ExpressionList el) {
        int found = 0;
        if (splitTopLevelExpr == false) {
            for (int ix = 0; ix < el.size(); ix++) {
                Expression e = el.get(ix);
                XQType xqt = e.getXQType();
                if (xqt != null) {
                    int quant = xqt.quantifier();
                    if (quant == 0 || quant == 1) {
                        found += 1;
                    }
                    if (found == 2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    private boolean isFn_SA_COL(Expression e) {
        if (e.getExpressionKind() != Expression.FUNCTION_CALL) {
            return false;
        }
        FunctionCall f = (FunctionCall) e;
        // Only non-built-in calls (id -1) in the SQL adaptor namespace whose local name is col or
        // xmlcol match.
        if (f.getBuiltInFunction() != -1) {
            return false;
        }
        QName n = f.getName();
        if (!n.getNamespaceURI().equals("http://www.sql-adaptor.example/xquery/sql-adaptor")) {
            return false;
        }
        return (n.getLocalPart().equals("col")) || (n.getLocalPart().equals("xmlcol"));
    }

    /**
     * Apply the Visitor to the FLWORExpr Expression.
     */
    @Override
    public void visit(FLWORExpr expression) throws XQueryException {
        // a single binding over a table, filtered by a where clause
        if (!expression.hasOrderByClause()
            && (expression.getVariables().size() == 1)
            && (((VarDecl) expression.getVariables().get(0)).getExpression().getExpressionKind() == Expression.LITERAL)) {
            // A FLWOR whose single binding is a literal must carry a where clause; the cases below
            // rewrite it into the return expression alone, or into an if expression when no column
            // pattern matches.
            assert (expression.getWhereClause() != null);
            if (tom_is_fun_sym_FLWORExpr(expression)) {
                Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(expression);
                Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(expression);
                Expression existsArg = null;
                // A where clause of the form fn:exists(x) gives existsArg = x; every other where
                // clause leaves existsArg null.
                if (tom_is_fun_sym_FnExists(whereExpr)) {
                    existsArg = tom_get_slot_FnExists_arg(whereExpr);
                }

                // where fn:exists(column) return element { attribute sa:..., column content }
                if (existsArg != null && tom_is_fun_sym_CompElemConstructor(returnExpr)) {
                    Expression elemContent = tom_get_slot_CompElemConstructor_expression(returnExpr);
                    if (tom_is_fun_sym_Expr(elemContent)) {
                        ExpressionList sequence = tom_get_slot_Expr_sequence(elemContent);
                        if (tom_is_fun_sym_ExpressionList(sequence)
                                && !tom_is_empty_ExpressionList_jtExpressionList(sequence)) {
                            Expression attr = tom_get_head_ExpressionList_jtExpressionList(sequence);
                            ExpressionList rest = tom_get_tail_ExpressionList_jtExpressionList(sequence);
                            if (tom_is_fun_sym_CompAttrConstructor(attr)) {
                                Expression attrName = tom_get_slot_CompAttrConstructor_name(attr);
                                if (tom_is_fun_sym_QName(attrName)
                                        && !tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                                    String uri = tom_get_slot_QName_uri(attrName);
                                    Expression content = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
                                    // The second item must be the last one, and the attribute's
                                    // namespace must be the SQL adaptor namespace.
                                    if (tom_is_empty_ExpressionList_jtExpressionList(rest)
                                            && uri != null
                                            && uri.equals("http://www.sql-adaptor.example/xquery/sql-adaptor")) {
                                        if (tom_is_fun_sym_SaCol(existsArg)
                                                && tom_is_fun_sym_CompTextConstructor(content)) {
                                            Expression column = tom_get_slot_CompTextConstructor_expression(content);
                                            if (tom_is_fun_sym_SaCol(column)) {
                                                fixUpNodeId(returnExpr);
                                                fixUpNodeId(content);
                                                // When the tested column equals the one in the text
                                                // constructor, the column moves to a let and the
                                                // element is kept in memory with the text node
                                                // reading the variable; the binding and where clause
                                                // are dropped.
                                                if (existsArg.equalsExpression(column)) {
                                                    moveToLet(column, null);
                                                    Expression gse = getSubstituteExpression();
                                                    assert (gse != null);
                                                    ((CompTextConstructor) content).setExpression(gse);
                                                    resetSubstitution();
                                                    // The rewritten element replaces the whole FLWOR.
                                                    setSubstituteExpression(returnExpr);
                                                    return;
                                                }
                                            }
                                        } else if (tom_is_fun_sym_SaXmlCol(existsArg)
                                                && tom_is_fun_sym_SaXmlCol(content)) {
                                            // The xmlcol case follows the same pattern, with the
                                            // second item of the element sequence being the column
                                            // itself.
                                            fixUpNodeId(returnExpr);
                                            if (existsArg.equalsExpression(content)) {
                                                moveToLet(content, null);
                                                Expression gse = getSubstituteExpression();
                                                assert (gse != null);
                                                ExpressionList elI = ((Expr) ((CompElemConstructor) returnExpr).getExpression()).getSequence();
                                                // Index 1 is the item after the attribute; the
                                                // variable reference takes its place.
                                                elI.set(1, gse);
                                                resetSubstitution();
                                                setSubstituteExpression(returnExpr);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // where fn:exists(column) return text { column }
                if (existsArg != null && tom_is_fun_sym_SaCol(existsArg)
                        && tom_is_fun_sym_CompTextConstructor(returnExpr)) {
                    // Same rewrite for a bare text { column } return whose column equals the one
                    // tested by fn:exists.
                    Expression column = tom_get_slot_CompTextConstructor_expression(returnExpr);
                    if (tom_is_fun_sym_SaCol(column)) {
                        fixUpNodeId(returnExpr);
                        // When the two columns differ, the FLWOR falls through to the generic
                        // where handling.
                        if (existsArg.equalsExpression(column)) {
                            moveToLet(column, null);
                            Expression gse = getSubstituteExpression();
                            assert (gse != null);
                            ((CompTextConstructor) returnExpr).setExpression(gse);
                            resetSubstitution();
                            setSubstituteExpression(returnExpr);
                            return;
                        }
                    }
                }

                // any other where clause becomes the condition of an if expression
                Expression tom_cond = whereExpr;
                // The where-to-if rewrite happens only with keepIfExpr on and for queries that do
                // not update; otherwise the general path below handles the FLWOR.
                if (keepIfExpr && (isUpdatingQuery == false)) {
                    // With simpleFlworToLet, an atomic result with quantifier 0 or 1 is bound
                    // whole instead.
                    if (simpleFlworToLet && !expression.hasOrderByClause()) {
                        XQType xqt = expression.getXQType();
                        if (xqt != null && xqt.isAtomicType()) {
                            int quant = xqt.quantifier();
                            if (quant == 0 || quant == 1) {
                                moveToLet(expression, null);
                                return;
                            }
                        }
                    }
                    // Inside an order by the FLWOR is bound whole, so no if expression appears in
                    // a sort key.
                    if (inOrderByExpression) {
                        moveToLet(expression, null);
                        return;
                    }

                    // The where clause is pushed so that expressions moved out of the return
                    // clause are guarded by it.
                    ifExprConditionStack.push(tom_cond);
                    Expression gse = null;
                    // For fn:exists over a column accessor, only the column is moved and the
                    // condition stays in memory with the variable as its argument; gse is then the
                    // condition itself.
                    if (tom_cond.getExpressionKind() == Expression.FUNCTION_CALL) {
                        FunctionCall fncall = (FunctionCall) tom_cond;
                        if (fncall.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS) {
                            ExpressionList el = fncall.getArguments();
                            assert el.size() == 1;
                            Expression arg = el.get(0);
                            if (isFn_SA_COL(arg)) {
                                arg.accept(this);
                                gse = tom_cond;
                                if (isSubstitutionRegistered()) {
                                    el.set(0, getSubstituteExpression());
                                    resetSubstitution();
                                }
                            }
                        }
                    }
                    // The return clause is visited as a return expression, so the variables it
                    // uses are exported; the previous flag value is restored afterwards.
                    boolean rememberInreturnexpression = inReturnExpression;
                    inReturnExpression = true;
                    expression.getReturnExpression().accept(this);
                    // The where clause is popped before it is itself moved, so it is not wrapped
                    // in a conditional on itself.
                    ifExprConditionStack.pop();
                    if (isSubstitutionRegistered()) {
                        expression.setReturnExpression(getSubstituteExpression());
                        resetSubstitution();
                    }
                    inReturnExpression = rememberInreturnexpression;
                    // Any other where clause is bound to a let, and its variable becomes the if
                    // condition.
                    if (gse == null) {
                        moveToLet(tom_cond, null);
                        gse = getSubstituteExpression();
                    }
                    // The FLWOR becomes if (condition) then return else (), typed like the return
                    // expression.
                    IfExpr theif = new IfExpr(gse, expression.getReturnExpression(), new Expr());
                    theif.setXQType(expression.getReturnExpression().getXQType());
                    resetSubstitution();
                    setSubstituteExpression(theif);
                    return;
                }
            }
        }

        // Non-updating FLWORs whose bindings each yield at most one row may be bound whole instead
        // of getting a child Qdb.
        if (!isUpdatingQuery) {
            // true if every binding yields at most one row
            boolean only1RowForBindings = true;
            // Since && binds tighter than ||, a binding disqualifies unless it is a for, iterates
            // a table() call or an xmlquery call, has a type, and that type's occurrence is
            // ZERO_OR_ONE.
            ExpressionList varList = expression.getVariables();
            int maxI = varList.size();
            for (int i = 0; i < maxI && only1RowForBindings; i++) {
                VarDecl vd = (VarDecl) varList.get(i);
                Expression varExpression = vd.getExpression();
                if (vd.getType() != VarDecl.FOR
                        || !NormalizeVisitorUtil.isFunctionCall(varExpression, SqlConstants.QN_TABLE)
                            && !_nvu.isXMLQuery(varExpression)
                        || varExpression.getXQType() == null
                        || varExpression.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE) {
                    only1RowForBindings = false;
                }
            }
            if (only1RowForBindings) {
                Expression ret = expression.getReturnExpression();
                // If the return clause is an expression kind that can be bound, the whole FLWOR
                // moves to a let and the unique-index counter is increased.
                boolean mayCreateSubquery = isAllowedRetClauseSubquery(expression.getReturnExpression());
                if (mayCreateSubquery) {
                    // A single-row FLWOR must not have an unbounded type here.
                    assert !Quantifier.unbounded(expression.getXQType().quantifier());
                    // Counts the rewrite in the session's counters.
                    _session.counters.addUniqueIndexOptimization();
                    moveToLet(expression, null);
                    Expression gse = getSubstituteExpression();
                    resetSubstitution();
                    setSubstituteExpression(gse);
                    return;
                }
                // The two rewrites below drop the node-id context, so they apply only when node
                // ids are not generated.
                if (!generateNodeIds) {
                    // For return text { e } with a bindable e, the FLWOR is retargeted to return
                    // e, retyped and bound; the text constructor stays in memory around the
                    // variable.
                    if (ret.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
                        ret.setNormalizationContext(null);
                        Expression textContent = ((CompTextConstructor) ret).getExpression();
                        if (isAllowedRetClauseSubquery(textContent)) {
                            assert !Quantifier.unbounded(expression.getXQType().quantifier());
                            _session.counters.addUniqueIndexOptimization();
                            // The FLWOR now returns the content itself, so its type is cleared and
                            // recomputed before binding.
                            expression.setReturnExpression(textContent);
                            expression.setXQType(null);
                            _nvu.getExprType(expression);
                            moveToLet(expression, null);
                            Expression gse = getSubstituteExpression();
                            assert (gse != null);
                            ((CompTextConstructor) ret).setExpression(gse);
                            resetSubstitution();
                            setSubstituteExpression(ret);
                            return;
                        }
                    }
                    // return element { attribute sa:schematype, text { column } }
                    if (tom_is_fun_sym_CompElemConstructor(ret)) {
                        // Matches return element { attribute schematype, text { column } } with
                        // exactly those two items.
                        Expression elemContent = tom_get_slot_CompElemConstructor_expression(ret);
                        if (tom_is_fun_sym_Expr(elemContent)) {
                            ExpressionList sequence = tom_get_slot_Expr_sequence(elemContent);
                            if (tom_is_fun_sym_ExpressionList(sequence)
                                    && !tom_is_empty_ExpressionList_jtExpressionList(sequence)) {
                                Expression attr = tom_get_head_ExpressionList_jtExpressionList(sequence);
                                ExpressionList rest = tom_get_tail_ExpressionList_jtExpressionList(sequence);
                                if (tom_is_fun_sym_CompAttrConstructor(attr)
                                        && tom_is_fun_sym_QName(tom_get_slot_CompAttrConstructor_name(attr))
                                        && !tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                                    Expression content = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
                                    if (tom_is_fun_sym_CompTextConstructor(content)) {
                                        Expression column = tom_get_slot_CompTextConstructor_expression(content);
                                        // Only an sa:schematype attribute followed by a text node
                                        // holding a column accessor, and nothing after it,
                                        // qualifies.
                                        if (tom_is_fun_sym_SaCol(column)
                                                && tom_is_empty_ExpressionList_jtExpressionList(rest)
                                                && IsSaSchemaTypeAttribute((CompAttrConstructor) attr)) {
                                            // The node-id contexts of the text node and the
                                            // element are cleared before the column is bound.
                                            content.setNormalizationContext(null);
                                            ret.setNormalizationContext(null);
                                            assert !Quantifier.unbounded(expression.getXQType().quantifier());
                                            _session.counters.addUniqueIndexOptimization();
                                            // The FLWOR returns the column value and is bound; the
                                            // element and text constructors stay in memory with
                                            // the variable inside.
                                            expression.setReturnExpression(column);
                                            expression.setXQType(null);
                                            _nvu.getExprType(expression);
                                            moveToLet(expression, null);
                                            Expression gse = getSubstituteExpression();
                                            assert (gse != null);
                                            ((CompTextConstructor) content).setExpression(gse);
                                            resetSubstitution();
                                            setSubstituteExpression(ret);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The same simple-FLWOR rule as in the where branch, reached here for FLWORs that took no
        // earlier rewrite; it also counts the rewrite.
        if (simpleFlworToLet && !expression.hasOrderByClause()) {
            XQType xqt = expression.getXQType();
            if (xqt != null && xqt.isAtomicType()) {
                int quant = xqt.quantifier();
                if (quant == 0 || quant == 1) {
                    _session.counters.addUniqueIndexOptimization();
                    moveToLet(expression, null);
                    return;
                }
            }
        }
        // An order key that is a FLWOR is bound whole rather than given its own Qdb.
        if (inOrderByExpression) {
            moveToLet(expression, null);
            return;
        }

        // When moveSequenceIntoXMLQuery returns a call, the FLWOR is handled entirely by the
        // top-level xmlquery unwrap rewrites.
        if (noChildQdbLoopXMLQueryAtomic) {
            Expression xmlqueryCall = _nvu._nv.moveSequenceIntoXMLQuery(expression, true);
            if (xmlqueryCall != null) {
                boolean handledTopLevelAtomicValues = handleTopLevelXMLQuery(xmlqueryCall);
                // The assertion requires one of the unwrap rewrites to apply to every call
                // produced here.
                assert (handledTopLevelAtomicValues);
                return;
            }
        }

        // From this point on, the FLWOR gets its own child Qdb, which becomes current until the
        // method ends.
        Qdb qdbNode = new Qdb();
        currQdb.addChild(qdbNode);
        currQdb = qdbNode;

        ExpressionList qdbRet = new DefaultExpressionList();
        // The Qdb FLWOR takes the source's variables, where and order by, with an empty Expr
        // return that the visits below fill with exported VarNames.
        Expression qdb =
            tom_make_FLWORExpr(expression.getVariables(),
                expression.getWhereClause(), expression.getOrderByClause(), tom_make_Expr(qdbRet));
        ((FLWORExpr) qdb).getReturnExpression().setXQType(expression.getReturnExpression().getXQType());
        ((FLWORExpr) qdb).setXQType(expression.getXQType());
        // Installing the FLWOR now means getCurrQdbFlwor will not create an empty one for this
        // Qdb.
        currQdb.setFlwor(qdb);
        // Conditions pushed by enclosing if expressions and where clauses are ANDed into the new
        // Qdb's where clause.
        addConditionsToQdb((FLWORExpr) qdb, ifExprConditionStack, firstConditionInStackToBeAddedToQdb);
        int rememberedfirstConditionInStackToBeAddedToQdb = firstConditionInStackToBeAddedToQdb;
        // These conditions are now part of the Qdb's where, so the start index moves to the stack
        // top for everything nested inside; the old value is restored at the end.
        firstConditionInStackToBeAddedToQdb = ifExprConditionStack.size();
        boolean rememberedInReturnExpression = inReturnExpression;
        // Order keys are not return expressions, so variable references inside them are not
        // exported.
        inReturnExpression = false;

        //Substitute orderby expressions
        inOrderByExpression = true;
        // Order keys are visited with inOrderByExpression set, which binds each key to a let
        // without exporting it.
        OrderByClause obc = expression.getOrderByClause();
        if (obc != null) {
            obc.accept(this);
            if (isSubstitutionRegistered()) {
                expression.setOrderByClause((OrderByClause) getSubstituteExpression());
                resetSubstitution();
            }
        }
        inOrderByExpression = false;

        //Substitute return clause expression
        inReturnExpression = true;
        // The return clause is visited under the child Qdb, so its moved parts become lets and
        // exported variables of that Qdb.
        expression.getReturnExpression().accept(this);
        if (isSubstitutionRegistered()) {
            expression.setReturnExpression(getSubstituteExpression());
            resetSubstitution();
        }
        // The rewritten return becomes this Qdb's Qmem and is recorded in the map.
        currQdb.setQmem(expression.getReturnExpression());
        // record mapping between each Qmem to its corresponding Qdb
        qdbForTopflworMap.put(expression.getReturnExpression(), currQdb);
        assert (currQdb.getFlwor() == null || CheckParentsVisitor.checkExpression(currQdb.getFlwor()));
        // Control goes back to the parent Qdb, matching the descent at the start of this path.
        currQdb = currQdb.getParent();
        // In memory, the FLWOR is replaced by its rewritten return, whose repetition is now
        // carried by the child Qdb.
        setSubstituteExpression(expression.getReturnExpression());
        // Both saved values are restored, so sibling expressions see the parent's condition index
        // and return-clause state.
        firstConditionInStackToBeAddedToQdb = rememberedfirstConditionInStackToBeAddedToQdb;
        inReturnExpression = rememberedInReturnExpression;
    }

    /**
     * Arithmetic, logical, comparison, unary and literal returns can be bound whole to a let.
     */
    private boolean isAllowedRetClauseSubquery(Expression retClause) throws XQueryException {
        boolean mayCreateSubquery = false;
        switch (retClause.getExpressionKind()) {
            case Expression.ADDITIVE_EXPR:
            case Expression.AND_EXPR:
            case Expression.COMPARISON_EXPR:
            case Expression.MULTIPLICATIVE_EXPR:
            case Expression.OR_EXPR:
            case Expression.UNARY_EXPR:
            case Expression.LITERAL:
                mayCreateSubquery = true;
                break;
            // For calls, user functions other than i2av and i2n qualify, QName constructors and
            // string-join never do, and every other built-in qualifies.
            case Expression.FUNCTION_CALL:
                switch (((FunctionCall) retClause).getBuiltInFunction()) {
                    case -1:
                        if (!((FunctionCall) retClause).getName().equalsIgnorePrefix(SqlConstants.QN_I2AV)
                                && !((FunctionCall) retClause).getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
                            mayCreateSubquery = true;
                        }
                        break;
                    case BuiltInFunctions.XS_QNAME:
                    case BuiltInFunctions.FN_QNAME:
                    case BuiltInFunctions.FN_STRING_JOIN:
                        break;
                    default:
                        mayCreateSubquery = true;
                        break;
                }
                break;
            // An if expression qualifies only with keepIfExpr on and when ifExprCanBeMovedToLet
            // accepts it.
            case Expression.IF_EXPR:
                if (keepIfExpr && ifExprCanBeMovedToLet((IfExpr)retClause)) {
                    mayCreateSubquery = true;
                }
                break;
            default:
                break;
        }
        return mayCreateSubquery;
    }

    /**
     * True only for a QName-named attribute constructor whose name matches the schematype QName,
     * ignoring prefix.
     */
    private boolean IsSaSchemaTypeAttribute(CompAttrConstructor cac) {
        Expression thename = cac.getName();
        return thename != null
            && thename.getExpressionKind() == Expression.QNAME
            && SqlConstants.QN_SCHEMATYPE.equalsIgnorePrefix((QName)thename);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(CompElemConstructor e) throws XQueryException {
        // The element's node-id keys are bound in the current Qdb before its content is
        // substituted.
        fixUpNodeId(e);
        super.visit(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(CompAttrConstructor e) throws XQueryException {
        // A schematype attribute keeps its node-id context unchanged; every other attribute is
        // handled like the other constructors.
        if (!IsSaSchemaTypeAttribute(e)) {
            fixUpNodeId(e);
        }
        super.visit(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(CompTextConstructor e) throws XQueryException {
        // The text, comment, processing-instruction and document constructors below follow the
        // same order: node id first, then content.
        fixUpNodeId(e);
        super.visit(e);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(CompCommentConstructor e) throws XQueryException {
        fixUpNodeId(e);
        super.visit(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(CompPIConstructor e) throws XQueryException {
        fixUpNodeId(e);
        super.visit(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(CompDocConstructor e) throws XQueryException {
        fixUpNodeId(e);
        super.visit(e);
    }

    /**
     * Binds the key expressions of the node id in the current Qdb,
     * or drops the node id when no node ids are generated.
     */
    private void fixUpNodeId(Expression nodeExpression) throws XQueryException {
        // Without node-id generation, the context is discarded so nothing downstream needs keys
        // bound in the Qdb.
        if (!generateNodeIds) {
            nodeExpression.setNormalizationContext(null);
            return;
        }
        // The node-id context, when present, is an ExprId whose keys must be available in the
        // Qmem.
        ExprId eid = (ExprId) nodeExpression.getNormalizationContext();
        // Only variable references and function calls may lack a node id.
        if (eid == null) {
            assert nodeExpression.getExpressionKind() == Expression.VAR_NAME ||
                nodeExpression.getExpressionKind() == Expression.FUNCTION_CALL;
            return;
        }
        LinkedList eidl = eid.getKeys();
        LinkedList newEidl = new LinkedList();
        // The key list is rebuilt in order with each key bound or exported in the current Qdb;
        // null entries are dropped.
        for (int i = 0; i < eidl.size(); i++) {
            Expression kp = (Expression) eidl.get(i);
            if (kp == null) {
                continue;
            }
            // A variable key is already bound, so it is only exported and kept as is.
            if (tom_is_fun_sym_VarName(kp)) {
                addVarNameToReturnIfNeeded((VarName) kp);
                newEidl.add(kp);
            } else if (tom_is_fun_sym_SaKeyVal(kp)) {
                // A keyVal key is bound to a let, or reuses an equal one, and its variable
                // reference replaces the key.
                VarName vn = moveToLetIfNeeded(kp, kp.getXQType());
                newEidl.add(vn);
            } else if (tom_is_fun_sym_OrderSpec(kp)) {
                // For an OrderSpec key, the OrderSpec is kept and only its expression is bound or
                // exported.
                Expression orderExpr = tom_get_slot_OrderSpec_expression(kp);
                // A variable order expression is exported and left unchanged.
                if (tom_is_fun_sym_VarName(orderExpr)) {
                    addVarNameToReturnIfNeeded((VarName) orderExpr);
                    newEidl.add(kp);
                } else if (tom_is_fun_sym_SaKeyVal(orderExpr)) {
                    // A keyVal order expression is bound, and the OrderSpec then points at a clone
                    // of the returned variable.
                    VarName vn = moveToLetIfNeeded(orderExpr, orderExpr.getXQType());
                    ((OrderSpec) kp).setExpression(vn.cloneExpression());
                    newEidl.add(kp);
                } else if (tom_is_fun_sym_SaSortGroup(orderExpr)) {
                    // For a sort group, only its second argument is bound, and it becomes the
                    // OrderSpec expression.
                    Expression groupExpr = tom_get_slot_SaSortGroup_arg2(orderExpr);
                    VarName vn = moveToLetIfNeeded(groupExpr, groupExpr.getXQType());
                    ((OrderSpec) kp).setExpression(vn.cloneExpression());
                    newEidl.add(kp);
                } else {
                    // Any other order expression is bound the same way.
                    VarName vn = moveToLetIfNeeded(orderExpr, orderExpr.getXQType());
                    ((OrderSpec) kp).setExpression(vn.cloneExpression());
                    newEidl.add(kp);
                }
            } else {
                // Keys of any other kind are not expected here.
                assert false;
            }
        }
        // The new key list replaces the old one on the same ExprId.
        eid.setKeys(newEidl);
    }

    private void eleminateExtraneousQdb() {
        // A Qdb without its own FLWOR that has exactly one child with the same Qmem adds nothing,
        // so the child takes its place as current.
        if (currQdb.getChildren().size() == 1 && currQdb.getFlwor() == null &&
            currQdb.getQmem() == ((Qdb) currQdb.getChildren().getFirst()).getQmem()) {
            currQdb = (Qdb) currQdb.getChildren().getFirst();
            // The Qmem is mapped to the surviving child, replacing the earlier entry for that
            // Qmem.
            if (currQdb != null && currQdb.getQmem() != null && qdbForTopflworMap != null) {
                qdbForTopflworMap.put(currQdb.getQmem(), currQdb);
            }
        }
    }

    private void removeLeftOvers(Qdb qdb) throws XQueryException {
        // Walks the Qdb tree depth-first, rewriting each Qdb's FLWOR before its children; the root
        // has no FLWOR and only its children are processed.
        if (qdb == null) {
            return;
        }
        Expression expr = qdb.getFlwor();
        // Qdbs without a FLWOR are skipped, and their children are still visited.
        if (expr != null) {
            if (expr.getExpressionKind() == Expression.FLWOR_EXPR) {
                FLWORExpr qdbFlwor = (FLWORExpr) expr;
                removeLeftOvers(qdbFlwor);
            }
        }

        LinkedList children = qdb.getChildren();
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                removeLeftOvers((Qdb) it.next());
            }
        }
    }

    // Replace left-over function calls in a Qdb flwor.
    private void removeLeftOvers(FLWORExpr expr) throws XQueryException {
        if (expr != null) {
            // A substitution visitor over one Qdb FLWOR that replaces calls the Qdb form does not
            // keep with plainer equivalents.
            class RemoveLeftOvers extends SubstituteVisitor {
                @Override
                public void visit(FunctionCall fc) throws XQueryException {
                    // xmlquery calls are not descended into; they may be denormalized, and a
                    // QName-typed result is wrapped in xs:string.
                    if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
                        if (denormalizeXMLQueryCall) {
                            _nvu.denormalizeXMLQueryArg(_session, fc);
                        }
                        XQType type = _nvu.getExprType(fc);
                        if (type != null && type.isXsQName()) {
                            setSubstituteExpression(tom_make_XsString(fc));
                        }
                        return;
                    }
                    // For every other call the arguments are rewritten first, so the checks below
                    // see rewritten children.
                    super.visit(fc);
                    if (fc.getBuiltInFunction() == BuiltInFunctions.FN_STRING_JOIN) {
                        // string-join becomes SaIfNull over the first argument, without order by,
                        // and the separator, typed xs:string.
                        Expression saIfNull = tom_make_SaIfNull(removeOrderByFromArg(fc.getArguments().get(0)), fc.getArguments().get(1));
                        saIfNull.setXQType(XQType.createXsString());
                        setSubstituteExpression(saIfNull);
                    } else if (fc.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC ||
                        fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N) ||
                        fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV)
                    ) {
                        // For xs:untypedAtomic, i2n and i2av, the parent call decides whether a
                        // string cast is still needed.
                        Expression fcParent = fc.getParent();
                        // Both tests compare the parent's namespace with the XML Schema namespace,
                        // so the branch is taken for any xs: parent call.
                        if (fcParent.getExpressionKind() == Expression.FUNCTION_CALL
                            && (((FunctionCall) fcParent).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                                    || ((FunctionCall) fcParent).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))) {
                            // Under an xs: parent, the wrapper is dropped when the argument is
                            // already a string or the parent is xs:string.
                            Expression arg = fc.getArguments().get(0);
                            if ((arg.getXQType() != null && arg.getXQType().isXsString()) ||
                                ((FunctionCall) fcParent).getName().getLocalPart().equals("string")
                            ) {
                                // For xs:string(i2n(xs:string(x))), the inner cast is also
                                // removed, leaving xs:string(x).
                                if (arg.getExpressionKind() == Expression.FUNCTION_CALL
                                    && ((FunctionCall) arg).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                                    && ((FunctionCall) arg).getName().getLocalPart().equals("string")
                                    && ((FunctionCall) fcParent).getName().getLocalPart().equals("string")) {
                                    // xs:string(xs:string(..)) keeps a single cast
                                    setSubstituteExpression(((FunctionCall) arg).getArguments().get(0));
                                } else {
                                    setSubstituteExpression(removeOrderByFromArg(arg));
                                }
                            } else {
                                // Under another xs: cast with a non-string argument, the wrapper
                                // becomes an xs:string cast of the argument.
                                Expression xsString = tom_make_XsString(removeOrderByFromArg(arg));
                                xsString.setXQType(XQType.createXsString());
                                setSubstituteExpression(xsString);
                            }
                        } else {
                            // With no xs: parent, the wrapper becomes xs:string of its argument,
                            // without order by.
                            Expression xsString = tom_make_XsString(removeOrderByFromArg(fc.getArguments().get(0)));
                            xsString.setXQType(XQType.createXsString());
                            setSubstituteExpression(xsString);
                        }
                    } else if (fc.getBuiltInFunction() == BuiltInFunctions.FN_QNAME) {
                        // fn:QName is replaced by its second argument, the lexical name string.
                        setSubstituteExpression(fc.getArguments().get(1));
                    } else if (fc.getBuiltInFunction() == BuiltInFunctions.XS_QNAME) {
                        // xs:QName is replaced by its argument.
                        setSubstituteExpression(fc.getArguments().get(0));
                    } else if (fc.getBuiltInFunction() == BuiltInFunctions.XS_STRING
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_DATE
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_TIME
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_INT
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_DATETIME
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_DECIMAL
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_FLOAT
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_DOUBLE
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_INTEGER
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_SHORT
                        || fc.getBuiltInFunction() == BuiltInFunctions.XS_LONG) {
                        // For these casts only the ordering of a FLWOR argument is removed; the
                        // cast itself stays.
                        Expression possibleFlwor = fc.getArguments().get(0);
                        if (possibleFlwor.getExpressionKind() == Expression.FLWOR_EXPR) {
                            ((FLWORExpr) possibleFlwor).setOrderByClause(null);
                        }
                    }
                }

                /**
                 * Clears the order by of a FLWOR argument in place and returns the same node; any
                 * other expression is returned untouched.
                 */
                private Expression removeOrderByFromArg(Expression expr) {
                    if (expr.getExpressionKind() == Expression.FLWOR_EXPR
                            && ((FLWORExpr) expr).getOrderByClause() != null) {
                        ((FLWORExpr) expr).setOrderByClause(null);
                    }
                    return expr;
                }
            }
            // A new visitor is used for each FLWOR, with no state shared between Qdbs.
            RemoveLeftOvers rmlo = new RemoveLeftOvers();
            expr.accept(rmlo);
        }
    }

    /**
     * To String method
     *
     * @return String representation of this object
     */
    @Override
    public String toString() {
        // Delegates to the root Qdb.
        return rootQdb.toString();
    }

}
