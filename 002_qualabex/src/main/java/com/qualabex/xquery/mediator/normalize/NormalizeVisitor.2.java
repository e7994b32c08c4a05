package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;

/**
 * Normalization visitor over the expression tree. It acts as an AllExpressionVisitor.Functor and
 * extends TomBaseSubstitutionVisitor.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor implements AllExpressionVisitor.Functor {

    /*
     * Never meant to run: it only references every generated matching, slot and
     * constructor helper so that all of them are kept and loaded.
     */
    private final void dummyTomMakeFunctionLoader() {
        // With assertions enabled (-ea), any call stops here with an AssertionError. With
        // assertions disabled, the two instanceof blocks are still skipped. But the constructor
        // calls from tom_make_QName onward have no guard and would run with null and zero
        // arguments, so this method must not be called at all.
        assert false;
        // In Java, null instanceof any type is always false, so this block never runs. It still
        // has to compile: every recogniser and slot accessor below is type-checked against an
        // Expression argument, and removing or retyping one of them breaks the build here.
        if (null instanceof Expression) {
            // Casting null is legal for any reference type. It gives every call in this block an
            // argument whose static type is Expression.
            Expression tom_match1_1 = (Expression) null;
            if (tom_is_fun_sym_LiteralString(tom_match1_1)) {
                String tom_match1_1_value = tom_get_slot_LiteralString_value(tom_match1_1);
                // Like every test in this block, this comparison is never evaluated at run time.
                // It keeps the String equality helper referenced.
                if (tom_terms_equal_String("", tom_match1_1_value)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnFalse(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnTrue(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_LetVar(tom_match1_1)) {
                // A slot read whose result is not bound still counts as a reference. The LetVar
                // name and expr accessors are kept this way, as are the PathExpr steps, IfExpr
                // else and DirElemConstructor2 nscontext accessors.
                tom_get_slot_LetVar_name(tom_match1_1);
                tom_get_slot_LetVar_expr(tom_match1_1);
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_VarName(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_VarName_name(tom_match1_1);
                // Binding a slot to a typed local also fixes the accessor's return type; VarName's
                // name must be assignable to Expression. The names tom_e, tom_f and tom_el are
                // declared again with other types in later blocks. That is legal only because each
                // if-block is its own scope, so merging blocks would make the declarations clash.
                Expression tom_e = tom_match1_1_name;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_DeclVarName(tom_match1_1)) {
                Expression tom_match1_1_decl = tom_get_slot_DeclVarName_decl(tom_match1_1);
                Expression tom_e = tom_match1_1_decl;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_Literal(tom_match1_1)) {
                // Literal mixes slot types: type must fit an int and characters a String.
                int tom_match1_1_type = tom_get_slot_Literal_type(tom_match1_1);
                String tom_match1_1_characters = tom_get_slot_Literal_characters(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type) && tom_terms_equal_String("", tom_match1_1_characters)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnDistinctValues_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_OrderSpec(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_OrderSpec_expression(tom_match1_1);
                int tom_match1_1_order = tom_get_slot_OrderSpec_order(tom_match1_1);
                int tom_match1_1_emptyOrder = tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
                Expression tom_match1_1_collation = tom_get_slot_OrderSpec_collation(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                if (tom_terms_equal_int(0, tom_match1_1_order) && tom_terms_equal_int(0, tom_match1_1_emptyOrder)) {
                    Expression tom_f = tom_match1_1_collation;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
                tom_get_slot_PathExpr_steps(tom_match1_1);
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
                ExpressionList tom_match1_1_steps = tom_get_slot_PathExpr_steps(tom_match1_1);
                // Unlike the PathExpr block just above, this one binds the steps to an
                // ExpressionList local. That checks the steps accessor's return type as well as
                // calling it.
                ExpressionList tom_e = tom_match1_1_steps;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_QuantifiedExpr_type(tom_match1_1);
                ExpressionList tom_match1_1_variables = tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
                Expression tom_match1_1_satisfiesExpression = tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    ExpressionList tom_el = tom_match1_1_variables;
                    Expression tom_e = tom_match1_1_satisfiesExpression;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FilterExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_FilterExpr_expression(tom_match1_1);
                ExpressionList tom_match1_1_predicates = tom_get_slot_FilterExpr_predicates(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                ExpressionList tom_el = tom_match1_1_predicates;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_ComparisonExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FnStringLength(tom_match1_1)) {
                Expression tom_match1_1_arg1 = tom_get_slot_FnStringLength_arg1(tom_match1_1);
                Expression tom_e = tom_match1_1_arg1;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_AxisStep(tom_match1_1)) {
                int tom_match1_1_axis = tom_get_slot_AxisStep_axis(tom_match1_1);
                Expression tom_match1_1_nodeTest = tom_get_slot_AxisStep_nodeTest(tom_match1_1);
                ExpressionList tom_match1_1_predicates = tom_get_slot_AxisStep_predicates(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_axis)) {
                    Expression tom_e = tom_match1_1_nodeTest;
                    ExpressionList tom_el = tom_match1_1_predicates;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_IfExpr(tom_match1_1)) {
                Expression tom_match1_1_ifExpression = tom_get_slot_IfExpr_ifExpression(tom_match1_1);
                Expression tom_match1_1_thenExpression = tom_get_slot_IfExpr_thenExpression(tom_match1_1);
                tom_get_slot_IfExpr_elseExpression(tom_match1_1);
                Expression tom_e = tom_match1_1_ifExpression;
                Expression tom_f = tom_match1_1_thenExpression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_AndExpr(tom_match1_1)) {
                Expression tom_match1_1_lhs = tom_get_slot_AndExpr_lhs(tom_match1_1);
                Expression tom_match1_1_rhs = tom_get_slot_AndExpr_rhs(tom_match1_1);
                Expression tom_e = tom_match1_1_lhs;
                Expression tom_f = tom_match1_1_rhs;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_OrExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                Expression tom_f = tom_match1_1_rightHandSide;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_XsQName(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_XsQName_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnQName(tom_match1_1)) {
                Expression tom_match1_1_arg1 = tom_get_slot_FnQName_arg1(tom_match1_1);
                Expression tom_match1_1_arg2 = tom_get_slot_FnQName_arg2(tom_match1_1);
                Expression tom_e = tom_match1_1_arg1;
                Expression tom_f = tom_match1_1_arg2;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnBoolean(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnBoolean_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CompDocConstructor_expression(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
                Expression tom_match1_1_target = tom_get_slot_CompPIConstructor_target(tom_match1_1);
                // CompPIConstructor's characters slot is an Expression, while the characters slots
                // of AttrCharContent and ElementCharContent further down are Strings. The locals
                // they bind to follow those types.
                Expression tom_match1_1_characters = tom_get_slot_CompPIConstructor_characters(tom_match1_1);
                Expression tom_e = tom_match1_1_target;
                Expression tom_f = tom_match1_1_characters;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnNot(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnNot_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_DirElemConstructor2_name(tom_match1_1);
                ExpressionList tom_match1_1_attributes = tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
                ExpressionList tom_match1_1_content = tom_get_slot_DirElemConstructor2_content(tom_match1_1);
                tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                ExpressionList tom_el = tom_match1_1_attributes;
                ExpressionList tom_el_content = tom_match1_1_content;
                // Both arguments are ExpressionList slots of the same term, attributes and
                // content. This is the only use of the ExpressionList equality helper in this
                // method.
                if (tom_terms_equal_jtExpressionList(tom_el, tom_el_content)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_Attribute(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_Attribute_name(tom_match1_1);
                Expression tom_match1_1_value = tom_get_slot_Attribute_value(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_value;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_AdditiveExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_AttributeValue(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_AttributeValue_type(tom_match1_1);
                ExpressionList tom_match1_1_content = tom_get_slot_AttributeValue_content(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    ExpressionList tom_e = tom_match1_1_content;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_AttrCharContent_type(tom_match1_1);
                String tom_match1_1_characters = tom_get_slot_AttrCharContent_characters(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    // In this block tom_e is a String, whereas elsewhere it is an Expression or an
                    // ExpressionList.
                    String tom_e = tom_match1_1_characters;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
                String tom_match1_1_characters = tom_get_slot_ElementCharContent_characters(tom_match1_1);
                if (tom_terms_equal_String("", tom_match1_1_characters)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FnNodeName(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnNodeName_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_XsString(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_XsString_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnData(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnData_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
                int tom_match1_1_operator = tom_get_slot_UnaryExpr_operator(tom_match1_1);
                Expression tom_match1_1_expression = tom_get_slot_UnaryExpr_expression(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_e = tom_match1_1_expression;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_CastExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CastExpr_expression(tom_match1_1);
                Expression tom_match1_1_singleType = tom_get_slot_CastExpr_singleType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_singleType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_RangeExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                Expression tom_f = tom_match1_1_rightHandSide;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CastableExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_CastableExpr_expression(tom_match1_1);
                Expression tom_match1_1_singleType = tom_get_slot_CastableExpr_singleType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_singleType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_UnionExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                Expression tom_f = tom_match1_1_rightHandSide;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnMax(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnMax_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_InstanceofExpr_expression(tom_match1_1);
                Expression tom_match1_1_sequenceType = tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_sequenceType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnAvg(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnAvg_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnMin(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnMin_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
                // FLWORExpr reads four slots in the order vars, whereExpr, orderby, returnExpr,
                // and only vars is a list. tom_make_FLWORExpr below also takes four arguments.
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
            // NullExpr is recognised here but has no tom_make_ call below. The tested symbols and
            // the built constructors are separate sets: QName, AnyItemType and FnConcat, for
            // instance, are only built.
            if (tom_is_fun_sym_NullExpr(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_VarDecl(tom_match1_1)) {
                int tom_match1_1_type = tom_get_slot_VarDecl_type(tom_match1_1);
                Expression tom_match1_1_name = tom_get_slot_VarDecl_name(tom_match1_1);
                Expression tom_match1_1_typeDeclaration = tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
                Expression tom_match1_1_expression = tom_get_slot_VarDecl_expression(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_type)) {
                    Expression tom_e = tom_match1_1_name;
                    Expression tom_f = tom_match1_1_typeDeclaration;
                    Expression tom_g = tom_match1_1_expression;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_ForVar(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_ForVar_name(tom_match1_1);
                Expression tom_match1_1_expr = tom_get_slot_ForVar_expr(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_expr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_ForVarUntyped_name(tom_match1_1);
                Expression tom_match1_1_expr = tom_get_slot_ForVarUntyped_expr(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_expr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_LetVarUntyped_name(tom_match1_1);
                Expression tom_match1_1_expr = tom_get_slot_LetVarUntyped_expr(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                Expression tom_f = tom_match1_1_expr;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnCount(tom_match1_1)) {
                Expression tom_match1_1_arg = tom_get_slot_FnCount_arg(tom_match1_1);
                Expression tom_e = tom_match1_1_arg;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SequenceType(tom_match1_1)) {
                int tom_match1_1_occurrenceIndicator = tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
                Expression tom_match1_1_itemType = tom_get_slot_SequenceType_itemType(tom_match1_1);
                if (tom_terms_equal_int(0, tom_match1_1_occurrenceIndicator)) {
                    Expression tom_e = tom_match1_1_itemType;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_AtomicType(tom_match1_1)) {
                String tom_match1_1_prefix = tom_get_slot_AtomicType_prefix(tom_match1_1);
                String tom_match1_1_localPart = tom_get_slot_AtomicType_localPart(tom_match1_1);
                String tom_match1_1_uri = tom_get_slot_AtomicType_uri(tom_match1_1);
                if (tom_terms_equal_String("", tom_match1_1_prefix)
                        && tom_terms_equal_String("", tom_match1_1_localPart)
                        && tom_terms_equal_String("", tom_match1_1_uri)) {
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_FunctionCall(tom_match1_1)) {
                Expression tom_match1_1_name = tom_get_slot_FunctionCall_name(tom_match1_1);
                ExpressionList tom_match1_1_args = tom_get_slot_FunctionCall_args(tom_match1_1);
                Expression tom_e = tom_match1_1_name;
                ExpressionList tom_el = tom_match1_1_args;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_FnPosition(tom_match1_1)) {
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
                Expression tom_match1_1_leftHandSide = tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
                int tom_match1_1_operator = tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
                Expression tom_match1_1_rightHandSide = tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
                Expression tom_e = tom_match1_1_leftHandSide;
                if (tom_terms_equal_int(0, tom_match1_1_operator)) {
                    Expression tom_f = tom_match1_1_rightHandSide;
                    boolean tom_match1_tom_anti_constraints_status = true;
                }
            }
            if (tom_is_fun_sym_TreatExpr(tom_match1_1)) {
                Expression tom_match1_1_expression = tom_get_slot_TreatExpr_expression(tom_match1_1);
                Expression tom_match1_1_sequenceType = tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
                Expression tom_e = tom_match1_1_expression;
                Expression tom_f = tom_match1_1_sequenceType;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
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
            if (tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
                ExpressionList tom_match1_1_args = tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
                ExpressionList tom_el = tom_match1_1_args;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_CaseClause(tom_match1_1)) {
                Expression tom_match1_1_varName = tom_get_slot_CaseClause_varName(tom_match1_1);
                Expression tom_match1_1_sequenceType = tom_get_slot_CaseClause_sequenceType(tom_match1_1);
                Expression tom_match1_1_returnExpression = tom_get_slot_CaseClause_returnExpression(tom_match1_1);
                Expression tom_e = tom_match1_1_varName;
                Expression tom_f = tom_match1_1_sequenceType;
                Expression tom_g = tom_match1_1_returnExpression;
                boolean tom_match1_tom_anti_constraints_status = true;
            }
        }
        // This test is always false too. The block exists only to reference the NullExpressionList
        // recogniser with an ExpressionList argument.
        if (null instanceof ExpressionList) {
            ExpressionList tom_match2_1 = (ExpressionList) null;
            if (tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
                boolean tom_match2_tom_anti_constraints_status = true;
            }
        }
        // Nothing from here to the end is behind an instanceof guard. Each call passes null for
        // every reference parameter and 0 for every int parameter, so the argument count and the
        // position of each 0 must match that helper's signature. For example,
        // tom_make_AdditiveExpr(null, 0, null) follows the leftHandSide, operator and
        // rightHandSide slots read in the AdditiveExpr block above.
        tom_make_QName(null, null, null);
        tom_make_AnyItemType();
        tom_make_Attribute(null, null);
        tom_make_CaseClause(null, null, null);
        tom_make_CastableExpr(null, null);
        tom_make_CastExpr(null, null);
        tom_make_CompAttrConstructor(null, null);
        tom_make_CompAttrConstructor2(null, null, null);
        tom_make_CompCommentConstructor(null);
        tom_make_CompDocConstructor(null);
        tom_make_CompElemConstructor(null, null);
        tom_make_CompElemConstructor2(null, null, null);
        tom_make_CompNCName(null);
        tom_make_CompPIConstructor(null, null);
        tom_make_CompTextConstructor(null);
        tom_make_ContextItemExpr();
        tom_make_DirCommentConstructor(null);
        tom_make_DirElemConstructor(null, null, null);
        // Four arguments, lining up with the name, attributes, content and nscontext slots read in
        // the DirElemConstructor2 block. DirElemConstructor on the line above takes three.
        tom_make_DirElemConstructor2(null, null, null, null);
        tom_make_DirPIConstructor(null, null);
        tom_make_IfExpr(null, null, null);
        tom_make_InstanceofExpr(null, null);
        tom_make_AnyKindTest();
        tom_make_AttributeTest(null, null);
        tom_make_CommentTest();
        tom_make_DocumentTest(null);
        // ElementTest has no recogniser above, so this call alone checks that its third parameter
        // takes an int.
        tom_make_ElementTest(null, null, 0);
        tom_make_PITest(null);
        tom_make_TextTest();
        tom_make_AdditiveExpr(null, 0, null);
        tom_make_ComparisonExpr(null, 0, null);
        tom_make_IntersectExceptExpr(null, 0, null);
        tom_make_MultiplicativeExpr(null, 0, null);
        tom_make_OrExpr(null, null);
        tom_make_RangeExpr(null, null);
        tom_make_UnionExpr(null, null);
        tom_make_MainModule(null, null, null);
        tom_make_NameTest(null);
        tom_make_AttributeValue(0, null);
        tom_make_FunctionDecl(null, null, null, null);
        tom_make_FilterExpr(null, null);
        // The two zeros sit in positions 2 and 3, where the OrderSpec block reads its int slots
        // order and emptyOrder, between the expression and collation slots.
        tom_make_OrderSpec(null, 0, 0, null);
        tom_make_Param(null, null);
        tom_make_AttrCharContent(0, null);
        tom_make_ElementCharContent(null);
        tom_make_Expr(null);
        tom_make_EmptyExpr();
        tom_make_OrderByClause(0, null);
        tom_make_QuantifiedExpr(0, null, null);
        tom_make_TypeswitchExpr(null, null, null, null);
        tom_make_SequenceType(0, null);
        tom_make_SingleType(null, 0);
        tom_make_TreatExpr(null, null);
        tom_make_UnaryExpr(0, null);
        // VarDecl starts with its int type slot, followed by name, typeDeclaration and expression,
        // which matches (0, null, null, null).
        tom_make_VarDecl(0, null, null, null);
        tom_make_AxisStep(0, null, null);
        tom_make_PathExpr(null);
        tom_make_FLWORExpr(null, null, null, null);
        tom_make_VarName(null);
        tom_make_DeclVarName(null);
        tom_make_ForVar(null, null);
        tom_make_ForVarUntyped(null, null);
        tom_make_LetVar(null, null);
        tom_make_LetVarUntyped(null, null);
        tom_make_AndExpr(null, null);
        tom_make_Literal(0, null);
        tom_make_LiteralInteger(null);
        tom_make_LiteralString(null);
        tom_make_FunctionCall(null, null);
        tom_make_FnAvg(null);
        tom_make_FnMin(null);
        tom_make_FnMax(null);
        tom_make_FnTrue();
        tom_make_FnFalse();
        tom_make_FnNot(null);
        tom_make_FnBoolean(null);
        tom_make_FnCount(null);
        tom_make_FnConcat(null, null);
        tom_make_FnContains(null, null);
        tom_make_FnDistinctValues(null);
        tom_make_FnData(null);
        tom_make_FnEmpty(null);
        tom_make_FnExists(null);
        tom_make_FnLast();
        tom_make_XsString(null);
        tom_make_XsDouble(null);
        tom_make_PathExpr(null);
        tom_make_FnSubStringAfter(null, null);
        tom_make_FnSubStringBefore(null, null);
        tom_make_FnStringLength(null);
        tom_make_FnNamespaceURI(null);
        tom_make_FnName(null);
        tom_make_FnNodeName(null);
        tom_make_FnQName(null, null);
        tom_make_FnLocalName(null);
        tom_make_FnRoot(null);
        tom_make_XsUntypedAtomic(null);
        tom_make_FnStringJoin(null, null);
        tom_make_FnPosition();
        // AtomicType's three slots, prefix, localPart and uri, are all Strings, so all three
        // arguments are null.
        tom_make_AtomicType(null, null, null);
    }
}
