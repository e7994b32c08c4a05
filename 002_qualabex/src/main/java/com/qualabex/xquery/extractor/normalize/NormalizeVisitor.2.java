package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
/**
 * Private and final, so only code in this class can reach it. No caller needs its result: it
 * returns nothing, and every value it computes or builds is thrown away.
 */
private final void dummyTomMakeFunctionLoader() {
		 /* Dummy function, do NOT call it:
			it only references every matched pattern and every constructor symbol.
		*/

		assert (false);
		// The assert above stops a call only when assertions are enabled. Even without it, this
		// test is always false in Java, because null is never an instance of anything, so nothing
		// in this block ever runs. Casting null to Expression only gives the variable a static
		// type, so the symbol tests and slot readers below resolve to their Expression overloads.
		if (null instanceof Expression) {
final Expression tom_match1_1 = (Expression) null;
{
// Each pattern sits in its own brace block so that locals such as tom_e, tom_f and the status flag
// can be declared again in every block without clashing. None of them outlives its block.
if (tom_is_fun_sym_LiteralString(tom_match1_1)) {
final String tom_string=tom_get_slot_LiteralString_value(tom_match1_1);
if(tom_terms_equal_String("",tom_string)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_EmptyExpr(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnFalse(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnTrue(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_LetVar(tom_match1_1)) {
tom_get_slot_LetVar_name(tom_match1_1);
tom_get_slot_LetVar_expr(tom_match1_1);
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_VarName(tom_match1_1)) {
final Expression tom_name=tom_get_slot_VarName_name(tom_match1_1);
final Expression tom_e=tom_name;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_DeclVarName(tom_match1_1)) {
final Expression tom_decl=tom_get_slot_DeclVarName_decl(tom_match1_1);
final Expression tom_e=tom_decl;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_Literal(tom_match1_1)) {
final int tom_type=tom_get_slot_Literal_type(tom_match1_1);
final String tom_string=tom_get_slot_Literal_characters(tom_match1_1);
// Both fields are compared against constants, and the flag is set only when both match. The same
// check holds for every pattern below that tests a number or string against a fixed value.
if(tom_terms_equal_int(0,tom_type)&&tom_terms_equal_String("",tom_string)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_FnDistinctValues(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnDistinctValues_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_OrderSpec(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_OrderSpec_expression(tom_match1_1);
final int tom_order=tom_get_slot_OrderSpec_order(tom_match1_1);
final int tom_emptyOrder=tom_get_slot_OrderSpec_emptyOrder(tom_match1_1);
final Expression tom_collation=tom_get_slot_OrderSpec_collation(tom_match1_1);
final Expression tom_e=tom_expression;
// Here the constant tests come after tom_e is bound, so only tom_f depends on them. Moving a
// binding across such a test changes which slots count as bound only when the constants match.
if(tom_terms_equal_int(0,tom_order)&&tom_terms_equal_int(0,tom_emptyOrder)) {
final Expression tom_f=tom_collation;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
// This pattern reads the steps slot and drops it. The pattern in the next block tests the same
// symbol but binds the steps, so PathExpr is referenced by two patterns.
tom_get_slot_PathExpr_steps(tom_match1_1);
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_PathExpr(tom_match1_1)) {
final ExpressionList tom_steps=tom_get_slot_PathExpr_steps(tom_match1_1);
final ExpressionList tom_e=tom_steps;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_QuantifiedExpr(tom_match1_1)) {
final int tom_type=tom_get_slot_QuantifiedExpr_type(tom_match1_1);
final ExpressionList tom_variables=tom_get_slot_QuantifiedExpr_variables(tom_match1_1);
final Expression tom_satisfiesExpression=tom_get_slot_QuantifiedExpr_satisfiesExpression(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final ExpressionList tom_el=tom_variables;
final Expression tom_e=tom_satisfiesExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_FilterExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_FilterExpr_expression(tom_match1_1);
final ExpressionList tom_predicates=tom_get_slot_FilterExpr_predicates(tom_match1_1);
final Expression tom_e=tom_expression;
final ExpressionList tom_el=tom_predicates;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ComparisonExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_ComparisonExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_ComparisonExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_ComparisonExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_FnStringLength(tom_match1_1)) {
final Expression tom_arg1=tom_get_slot_FnStringLength_arg1(tom_match1_1);
final Expression tom_e=tom_arg1;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_AxisStep(tom_match1_1)) {
final int tom_axis=tom_get_slot_AxisStep_axis(tom_match1_1);
final Expression tom_nodeTest=tom_get_slot_AxisStep_nodeTest(tom_match1_1);
final ExpressionList tom_predicates=tom_get_slot_AxisStep_predicates(tom_match1_1);
if(tom_terms_equal_int(0,tom_axis)) {
final Expression tom_e=tom_nodeTest;
final ExpressionList tom_el=tom_predicates;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_IfExpr(tom_match1_1)) {
final Expression tom_ifExpression=tom_get_slot_IfExpr_ifExpression(tom_match1_1);
final Expression tom_thenExpression=tom_get_slot_IfExpr_thenExpression(tom_match1_1);
// The else branch is read but never bound; only the condition and the then branch are kept.
tom_get_slot_IfExpr_elseExpression(tom_match1_1);
final Expression tom_e=tom_ifExpression;
final Expression tom_f=tom_thenExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_AndExpr(tom_match1_1)) {
final Expression tom_lhs=tom_get_slot_AndExpr_lhs(tom_match1_1);
final Expression tom_rhs=tom_get_slot_AndExpr_rhs(tom_match1_1);
final Expression tom_e=tom_lhs;
final Expression tom_f=tom_rhs;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_OrExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_OrExpr_leftHandSide(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_OrExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CompCommentConstructor(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CompCommentConstructor_expression(tom_match1_1);
final Expression tom_e=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ContextItemExpr(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_XsQName(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_XsQName_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnQName(tom_match1_1)) {
final Expression tom_arg1=tom_get_slot_FnQName_arg1(tom_match1_1);
final Expression tom_arg2=tom_get_slot_FnQName_arg2(tom_match1_1);
final Expression tom_e=tom_arg1;
final Expression tom_f=tom_arg2;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnBoolean(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnBoolean_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CompDocConstructor(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CompDocConstructor_expression(tom_match1_1);
final Expression tom_e=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CompPIConstructor(tom_match1_1)) {
final Expression tom_target=tom_get_slot_CompPIConstructor_target(tom_match1_1);
final Expression tom_characters=tom_get_slot_CompPIConstructor_characters(tom_match1_1);
final Expression tom_e=tom_target;
final Expression tom_f=tom_characters;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnNot(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnNot_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_DirElemConstructor2(tom_match1_1)) {
final Expression tom_name=tom_get_slot_DirElemConstructor2_name(tom_match1_1);
final ExpressionList tom_attributes=tom_get_slot_DirElemConstructor2_attributes(tom_match1_1);
final ExpressionList tom_content=tom_get_slot_DirElemConstructor2_content(tom_match1_1);
tom_get_slot_DirElemConstructor2_nscontext(tom_match1_1);
final Expression tom_e=tom_name;
final ExpressionList tom_el=tom_attributes;
final ExpressionList tom_renamedvar_el_1=tom_content;
// The same list variable appears twice in this pattern, for both attributes and content. The
// second occurrence gets its own name, and the pattern holds only when the two lists compare
// equal. Removing this check would let any two lists match.
if(tom_terms_equal_jtExpressionList(tom_el,tom_renamedvar_el_1)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_Attribute(tom_match1_1)) {
final Expression tom_name=tom_get_slot_Attribute_name(tom_match1_1);
final Expression tom_value=tom_get_slot_Attribute_value(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_value;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_AdditiveExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_AdditiveExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_AdditiveExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_AdditiveExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_AttributeValue(tom_match1_1)) {
final int tom_type=tom_get_slot_AttributeValue_type(tom_match1_1);
final ExpressionList tom_content=tom_get_slot_AttributeValue_content(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final ExpressionList tom_e=tom_content;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_AttrCharContent(tom_match1_1)) {
final int tom_type=tom_get_slot_AttrCharContent_type(tom_match1_1);
final String tom_characters=tom_get_slot_AttrCharContent_characters(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final String tom_e=tom_characters;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_ElementCharContent(tom_match1_1)) {
final String tom_characters=tom_get_slot_ElementCharContent_characters(tom_match1_1);
if(tom_terms_equal_String("",tom_characters)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_MultiplicativeExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_MultiplicativeExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_MultiplicativeExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_MultiplicativeExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_FnNodeName(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnNodeName_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_XsString(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_XsString_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnData(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnData_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_UnaryExpr(tom_match1_1)) {
final int tom_operator=tom_get_slot_UnaryExpr_operator(tom_match1_1);
final Expression tom_expression=tom_get_slot_UnaryExpr_expression(tom_match1_1);
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_e=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_CastExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CastExpr_expression(tom_match1_1);
final Expression tom_singleType=tom_get_slot_CastExpr_singleType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_singleType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_RangeExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_RangeExpr_leftHandSide(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_RangeExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CastableExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_CastableExpr_expression(tom_match1_1);
final Expression tom_singleType=tom_get_slot_CastableExpr_singleType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_singleType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_UnionExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_UnionExpr_leftHandSide(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_UnionExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnMax(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnMax_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_InstanceofExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_InstanceofExpr_expression(tom_match1_1);
final Expression tom_sequenceType=tom_get_slot_InstanceofExpr_sequenceType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_sequenceType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnAvg(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnAvg_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnMin(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnMin_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FLWORExpr(tom_match1_1)) {
final ExpressionList tom_vars=tom_get_slot_FLWORExpr_vars(tom_match1_1);
final Expression tom_whereExpr=tom_get_slot_FLWORExpr_whereExpr(tom_match1_1);
final Expression tom_orderby=tom_get_slot_FLWORExpr_orderby(tom_match1_1);
final Expression tom_returnExpr=tom_get_slot_FLWORExpr_returnExpr(tom_match1_1);
final ExpressionList tom_el=tom_vars;
final Expression tom_e=tom_whereExpr;
final Expression tom_f=tom_orderby;
final Expression tom_g=tom_returnExpr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_NullExpr(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_VarDecl(tom_match1_1)) {
final int tom_type=tom_get_slot_VarDecl_type(tom_match1_1);
final Expression tom_name=tom_get_slot_VarDecl_name(tom_match1_1);
final Expression tom_typeDeclaration=tom_get_slot_VarDecl_typeDeclaration(tom_match1_1);
final Expression tom_expression=tom_get_slot_VarDecl_expression(tom_match1_1);
if(tom_terms_equal_int(0,tom_type)) {
final Expression tom_e=tom_name;
final Expression tom_f=tom_typeDeclaration;
final Expression tom_g=tom_expression;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_ForVar(tom_match1_1)) {
final Expression tom_name=tom_get_slot_ForVar_name(tom_match1_1);
final Expression tom_expr=tom_get_slot_ForVar_expr(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_expr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ForVarUntyped(tom_match1_1)) {
final Expression tom_name=tom_get_slot_ForVarUntyped_name(tom_match1_1);
final Expression tom_expr=tom_get_slot_ForVarUntyped_expr(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_expr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_LetVarUntyped(tom_match1_1)) {
final Expression tom_name=tom_get_slot_LetVarUntyped_name(tom_match1_1);
final Expression tom_expr=tom_get_slot_LetVarUntyped_expr(tom_match1_1);
final Expression tom_e=tom_name;
final Expression tom_f=tom_expr;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnCount(tom_match1_1)) {
final Expression tom_arg=tom_get_slot_FnCount_arg(tom_match1_1);
final Expression tom_e=tom_arg;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_SequenceType(tom_match1_1)) {
final int tom_occurrenceIndicator=tom_get_slot_SequenceType_occurrenceIndicator(tom_match1_1);
final Expression tom_itemType=tom_get_slot_SequenceType_itemType(tom_match1_1);
if(tom_terms_equal_int(0,tom_occurrenceIndicator)) {
final Expression tom_e=tom_itemType;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_AtomicType(tom_match1_1)) {
final String tom_prefix=tom_get_slot_AtomicType_prefix(tom_match1_1);
final String tom_localPart=tom_get_slot_AtomicType_localPart(tom_match1_1);
final String tom_uri=tom_get_slot_AtomicType_uri(tom_match1_1);
// All three name parts must equal the same constant string for this pattern to hold.
if(tom_terms_equal_String("",tom_prefix)&&tom_terms_equal_String("",tom_localPart)&&tom_terms_equal_String("",tom_uri)) { boolean tom_match1_tom_anti_constraints_status = true;}
}

}
{
if (tom_is_fun_sym_FunctionCall(tom_match1_1)) {
final Expression tom_name=tom_get_slot_FunctionCall_name(tom_match1_1);
final ExpressionList tom_args=tom_get_slot_FunctionCall_args(tom_match1_1);
final Expression tom_e=tom_name;
final ExpressionList tom_el=tom_args;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_FnPosition(tom_match1_1)) {
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_IntersectExceptExpr(tom_match1_1)) {
final Expression tom_leftHandSide=tom_get_slot_IntersectExceptExpr_leftHandSide(tom_match1_1);
final int tom_operator=tom_get_slot_IntersectExceptExpr_operator(tom_match1_1);
final Expression tom_rightHandSide=tom_get_slot_IntersectExceptExpr_rightHandSide(tom_match1_1);
final Expression tom_e=tom_leftHandSide;
if(tom_terms_equal_int(0,tom_operator)) {
final Expression tom_f=tom_rightHandSide;
 boolean tom_match1_tom_anti_constraints_status = true;
}
}

}
{
if (tom_is_fun_sym_TreatExpr(tom_match1_1)) {
final Expression tom_expression=tom_get_slot_TreatExpr_expression(tom_match1_1);
final Expression tom_sequenceType=tom_get_slot_TreatExpr_sequenceType(tom_match1_1);
final Expression tom_e=tom_expression;
final Expression tom_f=tom_sequenceType;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_TypeswitchExpr(tom_match1_1)) {
final Expression tom_typeswitchExpression=tom_get_slot_TypeswitchExpr_typeswitchExpression(tom_match1_1);
final ExpressionList tom_caseClauses=tom_get_slot_TypeswitchExpr_caseClauses(tom_match1_1);
final Expression tom_defaultVarName=tom_get_slot_TypeswitchExpr_defaultVarName(tom_match1_1);
final Expression tom_defaultReturnExpression=tom_get_slot_TypeswitchExpr_defaultReturnExpression(tom_match1_1);
final Expression tom_e=tom_typeswitchExpression;
final ExpressionList tom_el=tom_caseClauses;
final Expression tom_f=tom_defaultVarName;
final Expression tom_g=tom_defaultReturnExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_ContextItemFunctionCall(tom_match1_1)) {
final ExpressionList tom_args=tom_get_slot_ContextItemFunctionCall_args(tom_match1_1);
final ExpressionList tom_el=tom_args;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
{
if (tom_is_fun_sym_CaseClause(tom_match1_1)) {
final Expression tom_varName=tom_get_slot_CaseClause_varName(tom_match1_1);
final Expression tom_sequenceType=tom_get_slot_CaseClause_sequenceType(tom_match1_1);
final Expression tom_returnExpression=tom_get_slot_CaseClause_returnExpression(tom_match1_1);
final Expression tom_e=tom_varName;
final Expression tom_f=tom_sequenceType;
final Expression tom_g=tom_returnExpression;
 boolean tom_match1_tom_anti_constraints_status = true;
}

}
}
// This is the same always-false test as the one above, here for the ExpressionList type, so the
// list pattern inside never runs either.
if (null instanceof ExpressionList) {
final ExpressionList tom_match2_1 = (ExpressionList) null;
{
if (tom_is_fun_sym_NullExpressionList(tom_match2_1)) {
 boolean tom_match2_tom_anti_constraints_status = true;
}

}
}
// When assertions are disabled, execution skips both blocks above and reaches these calls. Every
// constructor below is then invoked with null for each object field and 0 for each number field,
// and each result is dropped. The argument count of each call must match that constructor's field
// count, or this class will not compile.
tom_make_QName(null,
				  null,
				  null);
tom_make_AnyItemType();
tom_make_Attribute(null,
						 null);
tom_make_CaseClause(null,
						  null,
						  null);
tom_make_CastableExpr(null,
							  null);
tom_make_CastExpr(null,
						null);
tom_make_CompAttrConstructor(null,
								   null);
tom_make_CompAttrConstructor2(null,
									null,
									null);
tom_make_CompCommentConstructor(null);
tom_make_CompDocConstructor(null);
tom_make_CompElemConstructor(null,
								   null);
tom_make_CompElemConstructor2(null,
									null,
									null);
tom_make_CompNCName(null);
tom_make_CompPIConstructor(null,
								 null);
tom_make_CompTextConstructor(null);
tom_make_ContextItemExpr();
tom_make_DirCommentConstructor(null);
tom_make_DirElemConstructor(null,
								  null,
								  null);
tom_make_DirElemConstructor2(null,
								   null,
								   null,
								   null);
tom_make_DirPIConstructor(null,
								null);
tom_make_IfExpr(null,
					  null,
					  null);
tom_make_InstanceofExpr(null,
							  null);
tom_make_AnyKindTest();
tom_make_AttributeTest(null,
							 null);
tom_make_CommentTest();
tom_make_DocumentTest(null);
// The third argument is a number, not an object, so it takes 0 where the others take null.
tom_make_ElementTest(null,
						   null,
						   0);
tom_make_PITest(null);
tom_make_TextTest();
tom_make_AdditiveExpr(null,
							0,
							null);
tom_make_ComparisonExpr(null,
							  0,
							  null);
tom_make_IntersectExceptExpr(null,
								   0,
								   null);
tom_make_MultiplicativeExpr(null,
								  0,
								  null);
tom_make_OrExpr(null,
					  null);
tom_make_RangeExpr(null,
						 null);
tom_make_UnionExpr(null,
						 null);
tom_make_MainModule(null,
						  null,
						  null);
tom_make_NameTest(null);
tom_make_AttributeValue(0,
						  null);
tom_make_FunctionDecl(null,
							null,
							null,
							null);
tom_make_FilterExpr(null,
					      null);
tom_make_OrderSpec(null,
					      0,
					      0,
					      null);
tom_make_Param(null,
				     null);
tom_make_AttrCharContent(0,
						       null);
tom_make_ElementCharContent(null);
tom_make_Expr(null);
tom_make_EmptyExpr();
tom_make_OrderByClause(0,
				   null);
tom_make_QuantifiedExpr(0,
				   null,
				   null);
tom_make_TypeswitchExpr(null,
				   null,
				   null,
				   null);
tom_make_SequenceType(0,
				   null);
tom_make_SingleType(null,
				   0);
tom_make_TreatExpr(null,
				   null);
tom_make_UnaryExpr(0,
				   null);
tom_make_VarDecl(0,
				   null,
				   null,
				   null);
tom_make_AxisStep(0,
				   null,
				   null);
// PathExpr is built twice in this list; the second call below repeats this one with the same
// arguments.
tom_make_PathExpr(null);
tom_make_FLWORExpr(null,
				   null,
				   null,
				   null);
tom_make_VarName(null);
tom_make_DeclVarName(null);
tom_make_ForVar(null,
				null);
tom_make_ForVarUntyped(null,
				       null);
tom_make_LetVar(null,
				null);
tom_make_LetVarUntyped(null,
				       null);
tom_make_AndExpr(null,
				 null);
tom_make_Literal(0,
		       null);
tom_make_LiteralInteger(null);
tom_make_LiteralString(null);
tom_make_FunctionCall(null,
				      null);
tom_make_FnAvg(null);
tom_make_FnMin(null);
tom_make_FnMax(null);
tom_make_FnTrue();
tom_make_FnFalse();
tom_make_FnNot(null);
tom_make_FnBoolean(null);
tom_make_FnCount(null);
tom_make_FnConcat(null,
					null);
tom_make_FnContains(null,
				    null);
tom_make_FnDistinctValues(null);
tom_make_FnData(null);
tom_make_FnEmpty(null);
tom_make_FnExists(null);
tom_make_FnLast();
tom_make_XsString(null);
tom_make_XsDouble(null);
tom_make_PathExpr(null);
tom_make_FnSubStringAfter(null,
						null);
tom_make_FnSubStringBefore(null,
						 null);
tom_make_FnStringLength(null);
tom_make_FnNamespaceURI(null);
tom_make_FnName(null);
tom_make_FnNodeName(null);
tom_make_FnQName(null,
				   null);
tom_make_FnLocalName(null);
tom_make_FnRoot(null);
tom_make_XsUntypedAtomic(null);
tom_make_FnStringJoin(null,
				      null);
tom_make_FnPosition();
tom_make_AtomicType(null,
				 null,
				 null);
 }}
