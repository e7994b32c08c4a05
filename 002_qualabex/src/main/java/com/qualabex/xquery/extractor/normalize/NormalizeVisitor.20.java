package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.util.XQueryException;

/**
 * A visitor that knows how to traverse an expression tree and can do normalization.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    /**
     * Used only for the final fallback, when no simplification rule applies.
     */
    protected NormalizeVisitorUtil nvu;

    /**
     * Simplifies an and-expression; falls back to merging xml queries when no rule applies.
     */
    private Expression normalizeAndExpr(AndExpr ae) throws XQueryException {
        // Rules are tried top to bottom and the first one that returns wins, so their order is
        // part of the behavior. A node that is not an Expression skips every rule and goes
        // straight to the xml-query merge at the end.
        if(ae instanceof Expression) {
            Expression tom_expr = (Expression)ae;
            // and(true, x) reduces to x, in its effective-boolean form when effectiveBoolean
            // offers one. A null result means no conversion, and x is returned unchanged.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnTrue(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_expr;
                    boolean tom_match_NormalizeVisitor_13_2_tom_termFlag =false;
                    tom_match_NormalizeVisitor_13_2_tom_expr = tom_match_NormalizeVisitor_13_1_tom_lhs;
                    tom_match_NormalizeVisitor_13_2_tom_termFlag =true;
                    if(tom_match_NormalizeVisitor_13_2_tom_termFlag) {
                        {
                            //empty and false may differ here, so check whether the context is null-sensitive
                            final boolean treatEmpty = isNullSensitiveFnBoolean(ae);
                            final Expression e2 = effectiveBoolean(tom_match_NormalizeVisitor_13_2_tom_expr, false, treatEmpty);
                            if(e2!=null) {
                                    return e2;
                            }
                            return tom_match_NormalizeVisitor_13_2_tom_expr;
                        }
                    }
                }

            }

            // Mirror of the rule above, for and(x, true).
            if (tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if (tom_is_fun_sym_FnTrue(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_expr;
                    boolean tom_match_NormalizeVisitor_13_2_tom_termFlag = false;
                    tom_match_NormalizeVisitor_13_2_tom_expr = tom_match_NormalizeVisitor_13_1_tom_lhs;
                    tom_match_NormalizeVisitor_13_2_tom_termFlag = true;
                    if (tom_match_NormalizeVisitor_13_2_tom_termFlag) {
                        {
                            //empty and false may differ here, so check whether the context is null-sensitive
                            final boolean treatEmpty = isNullSensitiveFnBoolean(ae);
                            final Expression e2 = effectiveBoolean(tom_match_NormalizeVisitor_13_2_tom_expr, false, treatEmpty);
                            if (e2 != null) {
                                    return e2;
                            }
                            return tom_match_NormalizeVisitor_13_2_tom_expr;
                        }
                    }
                }

            }

            // A false operand makes the whole conjunction false whatever the other side is, so the
            // other operand is not inspected.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnFalse(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    return tom_make_FnFalse();
                }

            }
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_lhs(tom_expr);
                tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnFalse(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    return tom_make_FnFalse();
                }

            }
            // For and(exists(col), pred), the exists test is dropped when pred already contains an
            // exists check on the same column, because pred then cannot hold without it.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnExists(tom_match_NormalizeVisitor_13_1_tom_lhs)) {
                    {
                        tom_get_slot_FnExists_arg(tom_match_NormalizeVisitor_13_1_tom_lhs);
                        final Expression fnExistsE1 = tom_match_NormalizeVisitor_13_1_tom_lhs;
                        final Expression pred = tom_match_NormalizeVisitor_13_1_tom_term;
                        if( predIncludesFnExistsOnCol(pred,(FunctionCall)fnExistsE1 ) ) {
                            return pred;
                        }
                        {
                            // If pred lacks the check, only the direct parent is consulted. If
                            // that parent is an and-expression whose other operand holds an exists
                            // check on the same column, the sibling already enforces the check, so
                            // pred alone is kept. The loop always breaks after its first pass, so
                            // grandparents are never examined.
                            Expression parent = ae.getParent();
                            while (parent != null) {
                                if (parent instanceof Expression) {
                                    Expression tom_parent = (Expression) parent;
                                    if (tom_is_fun_sym_AndExpr(tom_parent)) {
                                        Expression tom_match_NormalizeVisitor_40_1_tom_e1 = tom_get_slot_AndExpr_lhs(tom_parent);
                                        Expression tom_match_NormalizeVisitor_40_1_tom_e2 = tom_get_slot_AndExpr_rhs(tom_parent);
                                        {
                                            // ae is compared by reference to find out which side
                                            // of the parent it occupies.
                                            if (ae == tom_match_NormalizeVisitor_40_1_tom_e1 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_40_1_tom_e2, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            if (ae == tom_match_NormalizeVisitor_40_1_tom_e2 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_40_1_tom_e1, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            parent = parent.getParent();
                                        }
                                    }
                                    if (true) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // Mirror of the exists rule, with fn:exists on the right-hand side and the predicate
            // on the left.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_term = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_FnExists(tom_match_NormalizeVisitor_13_1_tom_term)) {
                    {
                        tom_get_slot_FnExists_arg(tom_match_NormalizeVisitor_13_1_tom_term);
                        final Expression fnExistsE1 = tom_match_NormalizeVisitor_13_1_tom_term;
                        final Expression pred = tom_match_NormalizeVisitor_13_1_tom_lhs;
                        if( predIncludesFnExistsOnCol(pred, (FunctionCall)fnExistsE1) ) {
                            return pred;
                        }
                        {
                            Expression parent = ae.getParent();
                            while (parent != null) {
                                if (parent instanceof Expression) {
                                    Expression tom_parent = (Expression) parent;
                                    if (tom_is_fun_sym_AndExpr(tom_parent)) {
                                        Expression tom_match_NormalizeVisitor_50_1_tom_e1 = tom_get_slot_AndExpr_lhs(tom_parent);
                                        Expression tom_match_NormalizeVisitor_50_1_tom_e2 = tom_get_slot_AndExpr_rhs(tom_parent);
                                        {
                                            if (ae == tom_match_NormalizeVisitor_50_1_tom_e1 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_50_1_tom_e2, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            if (ae == tom_match_NormalizeVisitor_50_1_tom_e2 && predIncludesFnExistsOnCol(tom_match_NormalizeVisitor_50_1_tom_e1, (FunctionCall) fnExistsE1)) {
                                                return pred;
                                            }
                                            parent = parent.getParent();
                                        }
                                    }
                                    if (true) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            // For a and (a and b), or a and (b and a), the outer a is already required by the
            // inner conjunction, so the inner and-expression is returned as it stands.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_AndExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_AndExpr_lhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_AndExpr_rhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg2;
                        return e;
                    }

                }

            }
            // Mirror for (a and b) and a, or (b and a) and a.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_AndExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_AndExpr_lhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_AndExpr_rhs(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg2;
                        return e;
                    }

                }

            }
            // Absorption: a and (a or b) equals a, since the or-branch is true whenever a is.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_OrExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_OrExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_OrExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg1;
                        return e;
                    }

                }

            }
            // Mirror for (a or b) and a.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_OrExpr(tom_match_NormalizeVisitor_13_1_tom_arg2)) {
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_a = tom_get_slot_OrExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    Expression tom_match_NormalizeVisitor_13_2_tom_arg2_b = tom_get_slot_OrExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_arg2);
                    if((tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_a) || (tom_match_NormalizeVisitor_13_1_tom_arg1).equalsExpression(tom_match_NormalizeVisitor_13_2_tom_arg2_b)) {
                        final Expression e = tom_match_NormalizeVisitor_13_1_tom_arg1;
                        return e;
                    }

                }

            }
            // This rule matches every and-expression, so the rules below it run only when neither
            // operand has an effective-boolean rewrite and the two operands differ.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_arg1 = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_arg2 = tom_get_slot_AndExpr_rhs(tom_expr);
                {
                    {
                        Expression e1 = tom_match_NormalizeVisitor_13_1_tom_arg1;
                        Expression e2 = tom_match_NormalizeVisitor_13_1_tom_arg2;
                        // Both operands are converted with the null-sensitivity flag fixed at
                        // false. Only the collapsed duplicate further down checks whether the
                        // context is null-sensitive.
                        Expression e1b = effectiveBoolean(e1, false, false);
                        Expression e2b = effectiveBoolean(e2, false, false);
                        if(e1b!=null || e2b!=null) {
                            // The node is changed in place and the same instance is returned, so
                            // anything already holding a reference to ae sees the new operands.
                            ae.setLeftHandSide(e1b!=null?e1b:e1);
                            ae.setRightHandSide(e2b!=null?e2b:e2);
                            return ae;
                        }
                        //duplicate operands collapse into one
                        if(e1.equalsExpression(e2)){
                            //empty and false may differ here, so check whether the context is null-sensitive
                            final boolean treatEmpty = isNullSensitiveFnBoolean(ae);
                            final Expression e3 = effectiveBoolean(e1, false, treatEmpty);
                            if(e3!=null) {
                                return e3;
                            }else{
                                return e1;
                            }
                        }
                    }
                }
            }

            // Matches string-length(x) compared with operator code 201 against the integer literal
            // 0, together with x compared with operator code 200 against a string literal. Only
            // the second comparison is kept.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_rhs = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_lhs)) {
                    final Expression tom_match_NormalizeVisitor_16_2_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    int tom_match_NormalizeVisitor_16_2_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    final Expression tom_match_NormalizeVisitor_16_2_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    if(tom_is_fun_sym_FnStringLength(tom_match_NormalizeVisitor_16_2_tom_lhs)) {
                        Expression tom_match_NormalizeVisitor_16_3_tom_arg1 = tom_get_slot_FnStringLength_arg1(tom_match_NormalizeVisitor_16_2_tom_lhs);
                        if(tom_is_fun_sym_LiteralInteger(tom_match_NormalizeVisitor_16_2_tom_rhs)) {
                            String tom_match_NormalizeVisitor_16_3_tom_value = tom_get_slot_LiteralInteger_value(tom_match_NormalizeVisitor_16_2_tom_rhs);
                            // The integer literal is matched by its exact text "0", so a zero
                            // written another way, such as "00", does not trigger this rule.
                            if(tom_terms_equal_String("0", tom_match_NormalizeVisitor_16_3_tom_value)) {
                                if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_rhs)) {
                                    Expression tom_match_NormalizeVisitor_16_4_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                                    int tom_match_NormalizeVisitor_16_4_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_rhs);
                                    final Expression tom_match_NormalizeVisitor_16_4_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                                    if(tom_is_fun_sym_LiteralString(tom_match_NormalizeVisitor_16_4_tom_rhs)) {
                                        tom_get_slot_LiteralString_value(tom_match_NormalizeVisitor_16_4_tom_rhs);
                                        {
                                            if(tom_match_NormalizeVisitor_16_2_tom_operator == (201) && tom_match_NormalizeVisitor_16_4_tom_operator == (200)) {
                                                // An empty string literal blocks the rewrite. The
                                                // string-length argument must also be the same
                                                // expression, by equalsExpression, as the one
                                                // compared against the string.
                                                if(!((Literal) tom_match_NormalizeVisitor_16_4_tom_rhs).getCharacters().isEmpty() && tom_match_NormalizeVisitor_16_3_tom_arg1.equalsExpression(tom_match_NormalizeVisitor_16_4_tom_lhs)) {
                                                    // The result reuses the string-length argument,
                                                    // which equalsExpression has matched to the original
                                                    // left-hand side, along with the second comparison's
                                                    // operator and literal.
                                                    Expression tom_result= tom_make_ComparisonExpr(tom_match_NormalizeVisitor_16_3_tom_arg1,tom_match_NormalizeVisitor_16_4_tom_operator,tom_match_NormalizeVisitor_16_4_tom_rhs);
                                                    return tom_result;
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
            // The same reduction with the comparisons in the opposite order: the string comparison
            // on the left, the string-length test on the right.
            if(tom_is_fun_sym_AndExpr(tom_expr)) {
                Expression tom_match_NormalizeVisitor_13_1_tom_lhs = tom_get_slot_AndExpr_lhs(tom_expr);
                Expression tom_match_NormalizeVisitor_13_1_tom_rhs = tom_get_slot_AndExpr_rhs(tom_expr);
                if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_lhs)) {
                    final Expression tom_match_NormalizeVisitor_15_2_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    final int tom_match_NormalizeVisitor_15_2_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    final Expression tom_match_NormalizeVisitor_15_2_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_lhs);
                    if(tom_is_fun_sym_LiteralString(tom_match_NormalizeVisitor_15_2_tom_rhs)) {
                        tom_get_slot_LiteralString_value(tom_match_NormalizeVisitor_15_2_tom_rhs);
                        if(tom_is_fun_sym_ComparisonExpr(tom_match_NormalizeVisitor_13_1_tom_rhs)) {
                            Expression tom_match_NormalizeVisitor_15_4_tom_lhs = tom_get_slot_ComparisonExpr_leftHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                            int tom_match_NormalizeVisitor_15_4_tom_operator = tom_get_slot_ComparisonExpr_operator(tom_match_NormalizeVisitor_13_1_tom_rhs);
                            final Expression tom_match_NormalizeVisitor_15_4_tom_rhs = tom_get_slot_ComparisonExpr_rightHandSide(tom_match_NormalizeVisitor_13_1_tom_rhs);
                            if(tom_is_fun_sym_FnStringLength(tom_match_NormalizeVisitor_15_4_tom_lhs)) {
                                Expression tom_match_NormalizeVisitor_15_5_tom_arg1 = tom_get_slot_FnStringLength_arg1(tom_match_NormalizeVisitor_15_4_tom_lhs);
                                if(tom_is_fun_sym_LiteralInteger(tom_match_NormalizeVisitor_15_4_tom_rhs)) {
                                    String tom_match_NormalizeVisitor_15_6_tom_value = tom_get_slot_LiteralInteger_value(tom_match_NormalizeVisitor_15_4_tom_rhs);
                                    {
                                        if(tom_terms_equal_String("0", tom_match_NormalizeVisitor_15_6_tom_value)) {
                                            if(tom_match_NormalizeVisitor_15_4_tom_operator == (201) && tom_match_NormalizeVisitor_15_2_tom_operator == (200)) {
                                                if(!((Literal) tom_match_NormalizeVisitor_15_2_tom_rhs).getCharacters().isEmpty() && tom_match_NormalizeVisitor_15_5_tom_arg1.equalsExpression(tom_match_NormalizeVisitor_15_2_tom_lhs)) {
                                                    Expression tom_result= tom_make_ComparisonExpr(tom_match_NormalizeVisitor_15_5_tom_arg1,tom_match_NormalizeVisitor_15_2_tom_operator,tom_match_NormalizeVisitor_15_2_tom_rhs);
                                                    return tom_result;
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
        }
        // Reached when no rule returned, including exists rules whose checks did not hold. The
        // and-expression is handed to mergeXmlQueries as it stands.
        return nvu.mergeXmlQueries(ae);
    }
}
