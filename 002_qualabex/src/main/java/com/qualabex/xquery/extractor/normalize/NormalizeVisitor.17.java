package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    protected NormalizeVisitorUtil nvu;

    /**
     * Rewrites a constructor call on its first argument. Returns the replacement expression, fc
     * itself when only its argument was rewritten, or null when nothing changed. The assert
     * requires one or three arguments; only argument 0 is ever rewritten.
     */
    private Expression evalConstructorCall(FunctionCall fc, int builtInTypeId) throws XQueryException {
        assert (fc.hasArguments() && (fc.getArguments().size() == 1 || fc.getArguments().size() == 3));

        Expression arg = fc.getArguments().get(0);
        // A constructor applied to an empty expression is replaced by that empty expression.
        if (arg != null && tom_is_fun_sym_EmptyExpr(arg)) {
            return arg;
        }

        boolean changed = false;

        // A non-null result means the argument was atomized into a new expression, which replaces
        // argument 0.
        Expression atomArg = atomizeExpression(arg, false);
        if (atomArg != null) {
            changed = true;
            fc.getArguments().set(0, atomArg);
        } else if (nvu.isAtomic(arg) || isEmpty(arg)) {
            atomArg = arg;
        } else if (!NormalizeVisitorUtil.isBuiltinFunctionCall(arg, 50098)) {
            changed = true;
            atomArg = tom_make_FnData(arg);
            fc.getArguments().set(0, atomArg);
        } else {
            atomArg = arg;
        }

        if (atomArg != null && tom_is_fun_sym_EmptyExpr(atomArg)) {
            return arg;
        }

        //push the call into the FLWOR's return expression
        if (atomArg.getExpressionKind() == 30) {
            FLWORExpr argFlwor = (FLWORExpr) atomArg;
            int q = nvu.exprQuantifier(atomArg);
            // The call moves into the return clause only for quantifier 0 or 1. fc then takes the
            // old return expression as its argument, and the FLWOR's type is cleared so it is
            // recomputed.
            if (q == 0 || q == 1) {
                fc.getArguments().set(0, argFlwor.getReturnExpression());
                argFlwor.setReturnExpression(fc);
                argFlwor.setXQType(null);
                fc.setTryNormalization(true);
                assert (CheckParentsVisitor.checkExpression(argFlwor));
                return argFlwor;
            }
        }

        //push the call into the then/else branches
        if (atomArg.getExpressionKind() == 34) {
            IfExpr argIf = (IfExpr) atomArg;
            // Each branch gets its own cloned argument list so the two new calls share no list.
            // Any further arguments are copied unchanged.
            ExpressionList thenargs = fc.getArguments().cloneExpressionList();
            thenargs.set(0, argIf.getThenExpression());
            FunctionCall te = StaticContext.createBuiltInFunctionCall(fc.getBuiltInFunction(), thenargs);
            ExpressionList elseargs = fc.getArguments().cloneExpressionList();
            elseargs.set(0, argIf.getElseExpression());
            FunctionCall ee = StaticContext.createBuiltInFunctionCall(fc.getBuiltInFunction(), elseargs);
            argIf.setThenExpression(te);
            argIf.setElseExpression(ee);
            argIf.setXQType(null);
            return argIf;
        }

        XQType argType = nvu.getExprType(atomArg);
        assert (argType == null || argType.isAtomicType() || argType.isEmpty());
        int q = nvu.exprQuantifier(atomArg);
        // The argument already has the target base type and quantifier 0 or 1, so the constructor
        // may be redundant.
        if (argType != null && nvu.getBaseBuiltInTypeId(argType) == builtInTypeId && (q == 0 || q == 1)) {
            // The argument replaces the call unless its atomic type id is 15, the function is
            // 50004, or the argument is an XML query; in those cases the call is kept.
            if (argType.getBuiltInAtomicTypeId() != 15 && fc.getBuiltInFunction() != 50004
                    && !nvu.isXMLQuery(atomArg)) {
                return atomArg;
            }
            // Reports the earlier argument rewrite so the caller still sees a change.
            if (changed) {
                return fc;
            }
            return null;
        }

        //try substitutions
        if (tom_is_fun_sym_XsString(fc)) {
            Expression xsu = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_XsUntypedAtomic(xsu)) {
                Expression e = tom_get_slot_XsUntypedAtomic_arg(xsu);
                fc.getArguments().set(0, e);
                return fc;
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression xss = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_XsString(xss)) {
                Expression e = tom_get_slot_XsString_arg(xss);
                fc.getArguments().set(0, e);
                return fc;
            }
        }
        // A string or untypedAtomic constructor around a QName constructor is replaced by the
        // inner constructor's argument.
        if (tom_is_fun_sym_XsString(fc)) {
            Expression xsq = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_XsQName(xsq)) {
                Expression qname = tom_get_slot_XsQName_arg(xsq);
                return qname;
            }
        }
        if (tom_is_fun_sym_XsString(fc)) {
            Expression xsq = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_FnQName(xsq)) {
                // For FnQName only the second argument is returned.
                tom_get_slot_FnQName_arg1(xsq);
                Expression qname = tom_get_slot_FnQName_arg2(xsq);
                return qname;
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression xsq = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_XsQName(xsq)) {
                Expression qname = tom_get_slot_XsQName_arg(xsq);
                return qname;
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression xsq = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_FnQName(xsq)) {
                tom_get_slot_FnQName_arg1(xsq);
                Expression qname = tom_get_slot_FnQName_arg2(xsq);
                return qname;
            }
        }
        // xs:string(FnNodeName(n)) is rewritten to FnName(n).
        if (tom_is_fun_sym_XsString(fc)) {
            Expression nid = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_FnNodeName(nid)) {
                Expression naNid = tom_get_slot_FnNodeName_arg(nid);
                return tom_make_FnName(naNid);
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression nid = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_FnNodeName(nid)) {
                Expression naNid = tom_get_slot_FnNodeName_arg(nid);
                return tom_make_FnName(naNid);
            }
        }
        // A normalized SaI2av argument is replaced by the evali2av result when there is one. This
        // only sets changed, so the sort-group check below still runs.
        if (tom_is_fun_sym_XsString(fc)) {
            Expression i2av = tom_get_slot_XsString_arg(fc);
            if (tom_is_fun_sym_SaI2av(i2av)) {
                tom_get_slot_SaI2av_arg(i2av);
                if (nvu.isNormalized(i2av, true)) {
                    Expression el = nvu.evali2av((FunctionCall) i2av, true);
                    if (el != null) {
                        fc.getArguments().set(0, el);
                        changed = true;
                    }
                }
            }
        }
        if (tom_is_fun_sym_XsUntypedAtomic(fc)) {
            Expression i2av = tom_get_slot_XsUntypedAtomic_arg(fc);
            if (tom_is_fun_sym_SaI2av(i2av)) {
                tom_get_slot_SaI2av_arg(i2av);
                if (nvu.isNormalized(i2av, true)) {
                    Expression el = nvu.evali2av((FunctionCall) i2av, true);
                    if (el != null) {
                        fc.getArguments().set(0, el);
                        changed = true;
                    }
                }
            }
        }

        //check unwrapping of sorting
        if (tom_is_fun_sym_SaSortGroup(arg)) {
            tom_get_slot_SaSortGroup_arg1(arg);
            Expression e = tom_get_slot_SaSortGroup_arg2(arg);
            fc.getArguments().set(0, e);
            ((FunctionCall) arg).getArguments().set(1, fc);
            arg.setXQType(null);
            return arg;
        }
        if (changed) {
            return fc;
        }
        return null;
    }


    //transforms for(x in e1, y in e2,...) return for(u in e2, v in e2) return... into single FLWOR
    private boolean expandFLWORExpr(Expression currExpr, ExpressionList newExprList, boolean dupAllowed) throws XQueryException {
        boolean changed = false;
        if (currExpr == null) {
            return changed;
        }
        if (tom_is_fun_sym_FLWORExpr(currExpr)) {
            tom_get_slot_FLWORExpr_vars(currExpr);
            tom_get_slot_FLWORExpr_whereExpr(currExpr);
            Expression order = tom_get_slot_FLWORExpr_orderby(currExpr);
            tom_get_slot_FLWORExpr_returnExpr(currExpr);
            FLWORExpr flwor = (FLWORExpr) currExpr;
            // Exist calls in the where clause are unnested only when duplicates are allowed.
            if (dupAllowed) {
                changed = nvu.unnestExistCalls(flwor, flwor.getWhereClause());
            }
            if (order != null) {
                flwor.setOrderByClause(null);
                changed = true;
            }
        }
        if (tom_is_fun_sym_FLWORExpr(currExpr)) {
            ExpressionList vd1 = tom_get_slot_FLWORExpr_vars(currExpr);
            Expression pr1 = tom_get_slot_FLWORExpr_whereExpr(currExpr);
            tom_get_slot_FLWORExpr_orderby(currExpr);
            Expression rc = tom_get_slot_FLWORExpr_returnExpr(currExpr);
            // A FLWOR whose return is another FLWOR is merged into one. Variables are merged, both
            // where clauses are joined by an and, or whichever one exists is kept, and order by is
            // dropped.
            if (tom_is_fun_sym_FLWORExpr(rc)) {
                ExpressionList vd2 = tom_get_slot_FLWORExpr_vars(rc);
                Expression pr2 = tom_get_slot_FLWORExpr_whereExpr(rc);
                tom_get_slot_FLWORExpr_orderby(rc);
                Expression rc2 = tom_get_slot_FLWORExpr_returnExpr(rc);
                Expression newPredicate = null;
                if (pr1 != null && pr2 != null) {
                    newPredicate = tom_make_AndExpr(pr1, pr2);
                } else if (pr1 != null) {
                    newPredicate = pr1;
                } else if (pr2 != null) {
                    newPredicate = pr2;
                }
                ((FLWORExpr) currExpr).setVariables(MergeExpressionLists(vd1, vd2));
                ((FLWORExpr) currExpr).setWhereClause(newPredicate);
                ((FLWORExpr) currExpr).setOrderByClause(null);
                ((FLWORExpr) currExpr).setReturnExpression(rc2);
                currExpr.setXQType(null);
                currExpr.setTryNormalization(true);
                changed = true;
            }
        }

        //if return expression is not a single expression, split returns into separate FLWORs
        if (tom_is_fun_sym_FLWORExpr(currExpr)) {
            tom_get_slot_FLWORExpr_vars(currExpr);
            tom_get_slot_FLWORExpr_whereExpr(currExpr);
            tom_get_slot_FLWORExpr_orderby(currExpr);
            Expression ret = tom_get_slot_FLWORExpr_returnExpr(currExpr);

            // return (a, b, c) yields three FLWORs returning a, b and c. The original FLWOR keeps
            // the first item; each later item gets a clone with unique variables.
            if (tom_is_fun_sym_Expr(ret)) {
                ExpressionList retExpList = tom_get_slot_Expr_sequence(ret);
                FLWORExpr flwor = (FLWORExpr) currExpr;
                boolean first = true;
                if (retExpList != null && tom_is_fun_sym_ExpressionList(retExpList)) {
                    for (ExpressionList el1 = retExpList; !tom_is_empty_ExpressionList_jtExpressionList(el1); el1 = tom_get_tail_ExpressionList_jtExpressionList(el1)) {
                        Expression currRetExpr = tom_get_head_ExpressionList_jtExpressionList(el1);
                        if (!first) {
                            Expression oldRet = flwor.getReturnExpression();
                            flwor.setReturnExpression(currRetExpr);
                            FLWORExpr newFlwor = (FLWORExpr) cloneAndMakeUnique(flwor);
                            newFlwor.setXQType(null);
                            newFlwor.setTryNormalization(true);
                            newExprList.add(newFlwor);
                            changed = true;
                            // The return is restored so the original keeps the first item after
                            // each clone.
                            flwor.setReturnExpression(oldRet);
                        } else {
                            flwor.setReturnExpression(currRetExpr);
                            flwor.setXQType(null);
                            flwor.setTryNormalization(true);
                            newExprList.add(flwor);
                            first = false;
                        }
                    }
                }
                // A one-item sequence reports no change even though the return was replaced by its
                // item.
                return changed;
            }
        }

        //unfold sequence
        if (tom_is_fun_sym_Expr(currExpr)) {
            ExpressionList el = tom_get_slot_Expr_sequence(currExpr);
            if (el != null && tom_is_fun_sym_ExpressionList(el)) {
                for (ExpressionList el1 = el; !tom_is_empty_ExpressionList_jtExpressionList(el1); el1 = tom_get_tail_ExpressionList_jtExpressionList(el1)) {
                    Expression curr = tom_get_head_ExpressionList_jtExpressionList(el1);
                    // Each sequence member is expanded recursively into the same list with the
                    // same dupAllowed.
                    boolean currChanged = expandFLWORExpr(curr, newExprList, dupAllowed);
                    changed = changed ? true : currChanged;
                }
            }
            return changed;
        }

        //default: keep the expression as is
        newExprList.add(currExpr);
        return changed;
    }
}
