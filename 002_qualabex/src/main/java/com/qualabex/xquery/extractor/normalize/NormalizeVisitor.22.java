package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;

/**
 * Three predicates that classify what an expression yields by matching on its node kind; any kind
 * not matched below gives false.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

	
	/**
	 * Must be set before isAtomicFromExpr meets a FunctionCall that is not an SQL update, because
	 * the declaration lookup goes through it.
	 */
	StaticContext staticContext = null;

    /**
     * Tells whether the expression yields atomic values only.
     */
    protected boolean isAtomicFromExpr(Expression expr) {
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = (Expression ) term;
                // Casts, castable and instance-of tests, arithmetic, comparisons, logical
                // operators, ranges, literals, quantified and unary expressions count as atomic
                // from their kind alone; operands are never inspected. The slot reads return
                // values that are not used.
                if (tom_is_fun_sym_CastableExpr(tmp_0)) {
                    tom_get_slot_CastableExpr_expression(tmp_0);
                    tom_get_slot_CastableExpr_singleType(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CastExpr(tmp_0)) {
                    tom_get_slot_CastExpr_expression(tmp_0);
                    tom_get_slot_CastExpr_singleType(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_InstanceofExpr(tmp_0)) {
                    tom_get_slot_InstanceofExpr_expression(tmp_0);
                    tom_get_slot_InstanceofExpr_sequenceType(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_AdditiveExpr(tmp_0)) {
                    tom_get_slot_AdditiveExpr_leftHandSide(tmp_0);
                    tom_get_slot_AdditiveExpr_operator(tmp_0);
                    tom_get_slot_AdditiveExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_ComparisonExpr(tmp_0)) {
                    tom_get_slot_ComparisonExpr_leftHandSide(tmp_0);
                    tom_get_slot_ComparisonExpr_operator(tmp_0);
                    tom_get_slot_ComparisonExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_MultiplicativeExpr(tmp_0)) {
                    tom_get_slot_MultiplicativeExpr_leftHandSide(tmp_0);
                    tom_get_slot_MultiplicativeExpr_operator(tmp_0);
                    tom_get_slot_MultiplicativeExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_OrExpr(tmp_0)) {
                    tom_get_slot_OrExpr_leftHandSide(tmp_0);
                    tom_get_slot_OrExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_RangeExpr(tmp_0)) {
                    tom_get_slot_RangeExpr_leftHandSide(tmp_0);
                    tom_get_slot_RangeExpr_rightHandSide(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_Literal(tmp_0)) {
                    tom_get_slot_Literal_type(tmp_0);
                    tom_get_slot_Literal_characters(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_QuantifiedExpr(tmp_0)) {
                    tom_get_slot_QuantifiedExpr_type(tmp_0);
                    tom_get_slot_QuantifiedExpr_variables(tmp_0);
                    tom_get_slot_QuantifiedExpr_satisfiesExpression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_UnaryExpr(tmp_0)) {
                    tom_get_slot_UnaryExpr_operator(tmp_0);
                    tom_get_slot_UnaryExpr_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_AndExpr(tmp_0)) {
                    tom_get_slot_AndExpr_lhs(tmp_0);
                    tom_get_slot_AndExpr_rhs(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    {
                        Expression  arg = tmp_arg1;
                        return isAtomicFromExpr(arg);
                    }
                }
                if (tom_is_fun_sym_FunctionCall(tmp_0)) {
                    tom_get_slot_FunctionCall_name(tmp_0);
                    tom_get_slot_FunctionCall_args(tmp_0);
                    {
                        Expression  fc = term;
                        // SQL update calls are atomic without consulting the static context.
                        if (((FunctionCall ) fc).isSQLUpdate()) {
                            return true;
                        } else {
                            // Only the first declaration found under the name is checked. A
                            // missing result type or item type is treated as atomic, as is an item
                            // type of kind 3; any other declared item type falls through to false.
                            FunctionDecl[] fds = staticContext.getFunction(((FunctionCall ) fc).getName());
                            if (fds != null) {
                                FunctionDecl fd = fds[0];
                                assert (fd!=null);
                                SequenceType rt = fd.getResultType();
                                Expression it = rt == null? null : rt.getItemType();
                                if (it == null || it.getExpressionKind() == 3) {
                                    return true;
                                }
                            } else if (((FunctionCall ) fc).getName().equalsIgnorePrefix(SqlConstants.QN_COL)) {
                                return true;
                            } else if (((FunctionCall ) fc).getBuiltInFunction() == 50092) {
                                return true;
                            }
                            return false;
                        }
                    }
                }
                // Only the return clause decides; the for/let variables, where and order-by
                // clauses do not change the kind of item returned.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    {
                        Expression  retExpr = tmp_returnExpr;
                        return isAtomicFromExpr(retExpr);
                    }
                }
                // An explicit empty expression is not atomic, whereas a sequence with no items
                // passes the loop below and returns true.
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    {
                        ExpressionList el = tmp_sequence;
                        if ((el instanceof ExpressionList)) {
                            ExpressionList tmp_1 = (ExpressionList ) el;
                            if (tom_is_fun_sym_ExpressionList(tmp_1)) {
                                // every item of the sequence has to be atomic
                                for (ExpressionList rest = tmp_1; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    if (!isAtomicFromExpr(curr)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        // Also reached when the sequence is not a matching ExpressionList, which
                        // counts as atomic.
                        return true;
                    }
                }
                // Both branches must be atomic; the condition does not affect the result.
                if (tom_is_fun_sym_IfExpr(tmp_0)) {
                    tom_get_slot_IfExpr_ifExpression(tmp_0);
                    Expression  tmp_thenExpression = tom_get_slot_IfExpr_thenExpression(tmp_0);
                    Expression  tmp_elseExpression = tom_get_slot_IfExpr_elseExpression(tmp_0);
                    {
                        Expression  thenExpr = tmp_thenExpression;
                         {
                             
                            Expression  elseExpr = tmp_elseExpression;
                            return isAtomicFromExpr(thenExpr) && isAtomicFromExpr(elseExpr);
                        }
                    }
                }
                
                // An external variable is assumed atomic. Otherwise the bound expression is
                // classified instead; a variable without a declaration or without an expression
                // falls through to false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    {
                        VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                        if (vd != null) {                        
                            if ( vd.isExternal()){
                                return true;
                            }                           
                            if (vd.getExpression() != null) {
                                return isAtomicFromExpr(vd.getExpression());
                            }
                        }
                    }
                }
                return false;
            }
            // Reached only when expr is null, since instanceof fails on null; with assertions
            // enabled this throws, otherwise null is reported as not atomic.
            assert false;
            return false;
        }
    }
    
    
    /**
     * Tells whether the expression yields nodes only.
     */
    protected boolean isNodeFromExpr(Expression expr) {
    	// Null is not a node source.
    	if(expr == null)return false;
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = (Expression ) term;
                // Constructors and path expressions count as nodes from their kind alone; a path's
                // steps are not inspected.
                if (tom_is_fun_sym_CompElemConstructor(tmp_0)) {
                    tom_get_slot_CompElemConstructor_name(tmp_0);
                    tom_get_slot_CompElemConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompDocConstructor(tmp_0)) {
                    tom_get_slot_CompDocConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompAttrConstructor(tmp_0)) {
                    tom_get_slot_CompAttrConstructor_name(tmp_0);
                    tom_get_slot_CompAttrConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompTextConstructor(tmp_0)) {
                    tom_get_slot_CompTextConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompCommentConstructor(tmp_0)) {
                    tom_get_slot_CompCommentConstructor_expression(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_CompPIConstructor(tmp_0)) {
                    tom_get_slot_CompPIConstructor_target(tmp_0);
                    tom_get_slot_CompPIConstructor_characters(tmp_0);
                    return true;
                }
                if (tom_is_fun_sym_PathExpr(tmp_0)) {
                    tom_get_slot_PathExpr_steps(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    {
                        Expression  arg = tmp_arg1;
                        return isNodeFromExpr(arg);
                    }
                }
                // Only the return clause decides the kind of item produced.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    {
                        Expression  retExpr = tmp_returnExpr;
                        return isNodeFromExpr(retExpr);
                    }
                }
                // An explicit empty expression does not count as nodes, but a sequence with no
                // items returns true below.
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    {
                        ExpressionList el = tmp_sequence;
                        if ((el instanceof ExpressionList)) {
                            ExpressionList tmp_1 = (ExpressionList ) el;
                            if (tom_is_fun_sym_ExpressionList(tmp_1)) {
                                // every item of the sequence has to be a node
                                for (ExpressionList rest = tmp_1; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    if (!isNodeFromExpr(curr)) {
                                        return false;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                }
                // Unlike isAtomicFromExpr, an external variable is not assumed to yield nodes. A
                // variable without a declaration or bound expression falls through to false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    {
                        VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                        if (vd != null) {
                            if (vd.isExternal()){
                                return false;
                            }
                            if (vd.getExpression() != null) {
                                return isNodeFromExpr(vd.getExpression());
                            }
                        }
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }
    
    
    /**
     * Tells whether the expression may yield a text node.
     */
    protected boolean canbeTextFromExpr(Expression expr) {
        if (expr == null) {
        	return false;
        }
        {
            Expression  term = expr;
            if ((term instanceof Expression)) {
                Expression tmp_0 = (Expression ) term;
                // Only a text constructor counts directly.
                if (tom_is_fun_sym_CompTextConstructor(tmp_0)) {
                    tom_get_slot_CompTextConstructor_expression(tmp_0);
                    return true;
                }
                // Judged by its first argument only.
                if (tom_is_fun_sym_SaXmlQuery(tmp_0)) {
                    Expression  tmp_arg1 = tom_get_slot_SaXmlQuery_arg1(tmp_0);
                    {
                        Expression  arg = tmp_arg1;
                        return canbeTextFromExpr(arg);
                    }
                }
                // Only the return clause decides.
                if (tom_is_fun_sym_FLWORExpr(tmp_0)) {
                    tom_get_slot_FLWORExpr_vars(tmp_0);
                    tom_get_slot_FLWORExpr_whereExpr(tmp_0);
                    tom_get_slot_FLWORExpr_orderby(tmp_0);
                    Expression  tmp_returnExpr = tom_get_slot_FLWORExpr_returnExpr(tmp_0);
                    {
                        Expression  retExpr = tmp_returnExpr;
                        return canbeTextFromExpr(retExpr);
                    }
                }
                if (tom_is_fun_sym_EmptyExpr(tmp_0)) {
                    return false;
                }
                if (tom_is_fun_sym_Expr(tmp_0)) {
                    ExpressionList  tmp_sequence = tom_get_slot_Expr_sequence(tmp_0);
                    {
                        ExpressionList el = tmp_sequence;
                        if ((el instanceof ExpressionList)) {
                            ExpressionList tmp_1 = (ExpressionList ) el;
                            if (tom_is_fun_sym_ExpressionList(tmp_1)) {
                                // one item that can be text is enough
                                for (ExpressionList rest = tmp_1; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    if (canbeTextFromExpr(curr)) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                }
                
                // External variables are not assumed to be text; otherwise the bound expression is
                // checked, and a variable without one gives false.
                if (tom_is_fun_sym_VarName(tmp_0)) {
                    tom_get_slot_VarName_name(tmp_0);
                    {
                        VarDecl vd = ((VarName ) expr).getVariableDeclaration();
                        if (vd != null) {
                            if (vd.isExternal()){
                                return false;
                            }
                            if (vd.getExpression() != null) {
                                return canbeTextFromExpr(vd.getExpression());
                            }
                        }
                    }
                }
                return false;
            }
            assert false;
            return false;
        }
    }

}
