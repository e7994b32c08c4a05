package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Rewrites string values, typed values and effective boolean values into explicit function calls
 * and comparisons, using nvu for the type tests.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    /**
     * Must be set before nodeStringValue builds an fn:concat call, which reads it without a null
     * check.
     */
    StaticContext staticContext = null;
    protected NormalizeVisitorUtil nvu;

    /**
     * Returns expr itself when it is already a string, so repeated calls never nest xs:string.
     */
    private Expression castToString(Expression expr)
        throws XQueryException {
        if (nvu.isString(expr))
            return expr;
        else {
            expr = tom_make_XsString(expr);
            return expr;
        }
    }

    private Expression nodeStringValue(final Expression expr)
        throws XQueryException {
        if (expr instanceof Expression) {
            Expression node = expr;

            // For attribute, comment and processing-instruction
            // constructors the value is the concatenation of the
            // string values of their content items.
            if (tom_is_fun_sym_CompAttrConstructor(node)) {
                tom_get_slot_CompAttrConstructor_name(node);
                Expression content = tom_get_slot_CompAttrConstructor_expression(node);
                // Null content fails instanceof and falls through to the general string-value
                // visitor below.
                if (content instanceof Expression) {
                    if (tom_is_fun_sym_Expr(content)) {
                        // Concatenate a list of string values
                        ExpressionList items = tom_get_slot_Expr_sequence(content);
                        // Reconstruct the arg list, casting them to string
                        if (items.size() > 1) {
                            ExpressionList concatArgs = new DefaultExpressionList();
                            ExpressionIterator elit = items.iterator();
                            while (elit.hasNext()) {
                                Expression curr = elit.next();
                                concatArgs.add(castToString(curr));
                            }
                            if (concatArgs.size() == 1)
                                return concatArgs.get(0);
                            // fn:concat is looked up with an arity equal to the argument count,
                            // e.g. three content items need concat with three arguments.
                            return FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), concatArgs.size()), concatArgs);
                        } else {
                            Expression curr = items.get(0);
                            return castToString(curr);
                        }
                    }
                    // Content that is not a sequence expression is cast as a whole.
                    return castToString(content);
                }
            }

            if (tom_is_fun_sym_CompCommentConstructor(node)) {
                Expression content = tom_get_slot_CompCommentConstructor_expression(node);
                if (content instanceof Expression) {
                    if (tom_is_fun_sym_Expr(content)) {
                        // Concatenate a list of string values
                        ExpressionList items = tom_get_slot_Expr_sequence(content);
                        // Reconstruct the arg list, casting them to string
                        if (items.size() > 1) {
                            ExpressionList concatArgs = new DefaultExpressionList();
                            ExpressionIterator elit = items.iterator();
                            while (elit.hasNext()) {
                                Expression curr = elit.next();
                                concatArgs.add(castToString(curr));
                            }
                            if (concatArgs.size() == 1)
                                return concatArgs.get(0);
                            return FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), concatArgs.size()), concatArgs);
                        } else {
                            Expression curr = items.get(0);
                            return castToString(curr);
                        }
                    }
                    return castToString(content);
                }
            }

            if (tom_is_fun_sym_CompPIConstructor(node)) {
                tom_get_slot_CompPIConstructor_target(node);
                Expression characters = tom_get_slot_CompPIConstructor_characters(node);
                if (characters instanceof Expression) {
                    if (tom_is_fun_sym_Expr(characters)) {
                        // Concatenate a list of string values
                        ExpressionList items = tom_get_slot_Expr_sequence(characters);
                        // Reconstruct the arg list, casting them to string
                        if (items.size() > 1) {
                            ExpressionList concatArgs = new DefaultExpressionList();
                            ExpressionIterator elit = items.iterator();
                            while (elit.hasNext()) {
                                Expression curr = elit.next();
                                concatArgs.add(castToString(curr));
                            }
                            if (concatArgs.size() == 1)
                                return concatArgs.get(0);
                            return FunctionDecl.createFunctionCall(staticContext.getFunction(new QName("fn", "concat", "http://www.w3.org/2005/xpath-functions"), concatArgs.size()), concatArgs);
                        } else {
                            Expression curr = items.get(0);
                            return castToString(curr);
                        }
                    }
                    return castToString(characters);
                }
            }

            // If none of the above are true, then an explicit
            // string-value is needed
            NodeStringValueVisitor nsvv = new NodeStringValueVisitor(this);
            // If the visitor aborts, no string value can be built and the caller gets null.
            try {
                Expression cExpr = cloneAndMakeUnique(expr);
                cExpr.accept(nsvv);
            } catch (AbortException ae) {
                return null;
            }
            Expression nsv = nsvv.getStringValue();
            int nsvQuantifier = nvu.exprQuantifier(nsv);
            // An unbounded result is joined into one string with an empty separator. A bounded one
            // is cast to xs:string unless it is a string already.
            if (Quantifier.unbounded(nsvQuantifier))
                nsv = tom_make_FnStringJoin(nsv,
                    tom_make_LiteralString(""));
            else if (!nvu.isString(nsv))
                nsv = tom_make_XsString(nsv);
            return nsv;
        }
        // Reached only when expr is null, since instanceof fails on null. With assertions off,
        // this returns null.
        assert false;
        return null;
    }

    /**
     * Returns the column expression only for that exact content shape. Any other shape, or a null
     * expr, yields null.
     */
    private Expression nodeTypedValue(Expression expr)
        throws XQueryException {
        if (expr instanceof Expression) {
            Expression node = expr;

            // Matches an element constructor whose content is exactly one
            // attribute constructor followed by a text constructor over a
            // column; the typed value is that column expression.
            if (tom_is_fun_sym_CompElemConstructor(node)) {
                tom_get_slot_CompElemConstructor_name(node);
                Expression content = tom_get_slot_CompElemConstructor_expression(node);
                if (tom_is_fun_sym_Expr(content)) {
                    ExpressionList seq = tom_get_slot_Expr_sequence(content);
                    if (tom_is_fun_sym_ExpressionList(seq)) {
                        ExpressionList rest = seq;
                        if (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                            Expression first = tom_get_head_ExpressionList_jtExpressionList(rest);
                            rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
                            if (tom_is_fun_sym_CompAttrConstructor(first)) {
                                tom_get_slot_CompAttrConstructor_name(first);
                                tom_get_slot_CompAttrConstructor_expression(first);
                                if (!tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                                    Expression second = tom_get_head_ExpressionList_jtExpressionList(rest);
                                    rest = tom_get_tail_ExpressionList_jtExpressionList(rest);
                                    if (tom_is_fun_sym_CompTextConstructor(second)) {
                                        Expression textContent = tom_get_slot_CompTextConstructor_expression(second);
                                        if (tom_is_fun_sym_SaCol(textContent)) {
                                            tom_get_slot_SaCol_arg1(textContent);
                                            tom_get_slot_SaCol_arg2(textContent);
                                            tom_get_slot_SaCol_arg3(textContent);
                                            tom_get_slot_SaCol_arg4(textContent);
                                            // The list must end here, so the element content holds
                                            // exactly the attribute and the text constructor.
                                            if (tom_is_empty_ExpressionList_jtExpressionList(rest)) {
                                                return textContent;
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
        return null;
    }

    /**
     * Compute the effective boolean value of an expression.
     *
     * @param expr expression to apply effective boolean value to
     * @param isFnBooleanCall if true this expr the target of a fn:boolean()
     *        already, and redundant application should be avoided.
     * @param treatEmpty if true then the caller expects the empty sequence to
     *        yield true or false. If false, leave it alone.
     *
     * @return new (normalized) expression for the effective boolean value,
     *         or null where no rewrite is needed
     * @throws XQueryException
     */
    Expression effectiveBoolean(Expression expr, boolean isFnBooleanCall,
        boolean treatEmpty) throws XQueryException {
        final int eq = 200; final int ne = 201; final int gt = 204; final int quantVar = 2303; final int someQE = 1600; final int litString = 1703;
        boolean bool = nvu.isBoolean(expr);
        int quantifier = nvu.exprQuantifier(expr);

        // Already boolean and not under fn:boolean: no rewrite when the quantifier is 0, or 1 when
        // treatEmpty is false.
        if (!isFnBooleanCall
                && (bool
                && ((quantifier == 0)
                || (!(treatEmpty) && (quantifier == 1)))))
            return null;
        XQType exprType = nvu.getExprType(expr);
        // A bare xdt:anyAtomicType, whatever its occurrence, cannot be split by category, so it
        // gets a plain fn:boolean unless the caller is fn:boolean already.
        if ((exprType != null)
                && XQType.createXdtAnyAtomicType().equalsIgnoreOccurrence(exprType))
            return isFnBooleanCall ? null : tom_make_FnBoolean(expr);
        boolean atomic = ((exprType != null) && nvu.isAtomic(expr));
        boolean node = nvu.isNode(expr);
        boolean numeric = nvu.isNumeric(expr);
        boolean stringOrUntyped = nvu.isStringOrUntypedAtomic(expr);
        boolean empty = isEmpty(expr);

        // A statically empty expression becomes false before any category checks, whatever
        // treatEmpty says.
        if (empty)
            return tom_make_FnFalse();

        // A sequence or union type counts as mixed unless exactly one of the boolean, numeric,
        // string-or-untyped and node flags is set. For example, boolean plus numeric is mixed,
        // numeric alone is not, and a sequence type with none of the flags set is also mixed.
        boolean mixed = ((exprType != null)
            && (exprType.isSequence() || exprType.isUnion()) && (!(bool) || numeric || stringOrUntyped)
            && (!(numeric) || bool || stringOrUntyped)
            && (!(stringOrUntyped) || bool || numeric)
            && (!(node) || (bool || numeric || stringOrUntyped)));
        if (mixed) {

            // for a sequence expression, or together fn:boolean() of each item
            if (expr.getExpressionKind() == 29) {
                ExpressionList el = ((Expr) expr).getSequence();
                Expression oe = null;
                // Builds a left-nested or of fn:boolean over each item, e.g. (a, b, c) becomes
                // (boolean(a) or boolean(b)) or boolean(c). An empty sequence leaves oe null,
                // which the caller reads as no rewrite.
                for (int i = 0; i < el.size(); i++) {
                    Expression fnb = tom_make_FnBoolean(el.get(i));
                    if (oe == null)
                        oe = fnb;
                    else
                        oe = tom_make_OrExpr(oe, fnb);
                }
                return oe;
            } else if (expr.getExpressionKind() == 34) {
                // move the fn:boolean() inside the if expr
                IfExpr ie = (IfExpr) expr;
                Expression ebv = effectiveBoolean(ie.getThenExpression(), false, treatEmpty);
                if (ebv != null) {
                    // The branch's cached type no longer fits the rewritten expression, so it is
                    // cleared and the branch is flagged for another normalization pass.
                    ebv.setXQType(null);
                    ebv.setTryNormalization(true);
                    ie.setThenExpression(ebv);
                }
                else
                    ie.setThenExpression(tom_make_FnBoolean(ie.getThenExpression()));
                ebv = effectiveBoolean(ie.getElseExpression(), isFnBooleanCall, treatEmpty);

                if (ebv != null) {
                    ebv.setXQType(null);
                    ebv.setTryNormalization(true);
                    ie.setElseExpression(ebv);
                }
                else
                    ie.setElseExpression(tom_make_FnBoolean(ie.getElseExpression()));
                ie.setXQType(null);
                ie.setTryNormalization(true);
                // The IfExpr is changed in place, so the caller's own expr object now holds the
                // rewritten branches.
                return ie;
            } else if (expr.getExpressionKind() == 30) {
                // move the fn:boolean() inside the flwor return clause
                FLWORExpr flwor = (FLWORExpr) expr;
                Expression newRetExpr = tom_make_FnBoolean(flwor.getReturnExpression());
                // The FLWOR is changed in place, like the IfExpr above.
                flwor.setReturnExpression(newRetExpr);
                flwor.setXQType(null);
                flwor.setTryNormalization(true);
                return flwor;
            } else
                return isFnBooleanCall ? null : tom_make_FnBoolean(expr);
        }

        if (node) {
            // Nillable node sequences test for existence. Any other node quantifier is asserted to
            // be 2 or 0 and yields true outright.
            if (Quantifier.nillable(quantifier))
                return tom_make_FnExists(expr);
            else {
                assert (quantifier == 2
                    || quantifier == 0);
                return tom_make_FnTrue();
            }
        }

        Expression test = null;
        if (bool) {
            // A boolean that is not unbounded is its own test. An unbounded one is compared with
            // fn:true() using the eq code.
            if (!Quantifier.unbounded(quantifier))
                test = expr;
            else
                test = tom_make_ComparisonExpr(expr, eq, tom_make_FnTrue());
        }
        if ((test == null) && numeric)
            test = tom_make_ComparisonExpr(expr, ne,
                    tom_make_LiteralInteger("0"));

        if ((test == null) && stringOrUntyped) {
            if (!nvu.isString(expr))
                expr = tom_make_XsString(expr);
            test = tom_make_ComparisonExpr(expr, ne, tom_make_Literal(litString, ""));
        }
        if (test != null) {
            // expr already sits inside test, so fn:exists gets its own copy from
            // cloneAndMakeUnique. Because expr may have been wrapped in xs:string above, the copy
            // is of the cast form.
            if (treatEmpty && Quantifier.nillable(quantifier))
                return tom_make_AndExpr(tom_make_FnExists(
                        cloneAndMakeUnique(expr)), test);
            else
                return test;
        }
        // Only an untyped or empty type is expected to fall through to a plain fn:boolean.
        assert ((exprType == null)
            || ((exprType != null) && exprType.isEmpty()));
        return isFnBooleanCall ? null : tom_make_FnBoolean(expr);
    }
}
