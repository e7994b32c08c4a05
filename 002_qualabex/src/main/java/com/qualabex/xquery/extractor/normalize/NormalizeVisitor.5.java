package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

// Rewrites XQuery expressions into a normalized form.
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    StaticContext staticContext = null;

    /**
     * Saved and cleared around each where clause visit in normalizeFLWORExpression. If it is set
     * after the visit, the FLWOR counts as changed.
     */
    private boolean GCtoVCOccurred;

    protected AllExpressionVisitor setTryNormalizationVisitor = null;

    private  NormalizeFlworExpr normalizeFlwor = null;
    private  ReducePathExprVisitor reducePathExpr = null;

    private  AssignExprId assignExprId = null;

    protected NormalizeVisitorUtil nvu = null;

    //this value is used only for computing the indentation in the logs
    private int neIndent = -1;

    /**
    * Normalizes a path expression whose steps carry predicates into an equivalent
    * chain of nested FLWOR expressions: each step with predicates becomes a for clause
    * whose where clause holds the merged predicates.
    */
    private Expression normalizePathExprPreds(PathExpr e)
                throws XQueryException {
        ExpressionList runningPE = tom_empty_list_ExpressionList();
        FLWORExpr rootFLWOR = null, currFLWOR = null;
        Expression currStep = null;            //axis::nodetest or primaryexpr
        ExpressionList currPredicates = null;
        boolean currIsAxisStep = false;

        boolean addDdo = false;

        boolean isNode = nvu.isNode(e);

        if (e instanceof Expression) {
            Expression pathExpr = e;
            if (tom_is_fun_sym_PathExpr(pathExpr)) {
                ExpressionList steps = tom_get_slot_PathExpr_steps(pathExpr);
                int stepNumber = 0;
                if (steps instanceof ExpressionList) {
                    if (tom_is_fun_sym_ExpressionList(steps)) {
                        for (ExpressionList rest = steps; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression step = tom_get_head_ExpressionList_jtExpressionList(rest);
                            stepNumber++;
                            isNode = nvu.isNode(step);

                            matchStep: {
                                if (step instanceof Expression) {
                                    if (tom_is_fun_sym_AxisStep(step)) {
                                        int axis = tom_get_slot_AxisStep_axis(step);
                                        Expression nodeTest = tom_get_slot_AxisStep_nodeTest(step);
                                        ExpressionList preds = tom_get_slot_AxisStep_predicates(step);
                                        if (preds != null) {
                                            currPredicates = preds;
                                            // The predicates move into the where clause, so the
                                            // step is rebuilt without them. Line and column
                                            // numbers are copied so messages still point at the
                                            // original step.
                                            currStep = tom_make_AxisStep(axis, nodeTest, null);
                                            currStep.copyLineColumnNumbering(step);
                                            currIsAxisStep = true;
                                        }
                                        else {
                                            currPredicates = null;
                                            currIsAxisStep = true;
                                        }
                                        break matchStep;
                                    }
                                    if (tom_is_fun_sym_ContextItemExpr(step)) {
                                        currPredicates = null;
                                        currIsAxisStep = true;
                                        break matchStep;
                                    }
                                    if (tom_is_fun_sym_FilterExpr(step)) {
                                        Expression inner = tom_get_slot_FilterExpr_expression(step);
                                        ExpressionList preds = tom_get_slot_FilterExpr_predicates(step);

                                        // A filter step after the first that yields nodes and
                                        // depends on the context can produce duplicates or
                                        // out-of-order nodes. The whole result then needs
                                        // distinct-doc-order.
                                        addDdo = addDdo ||
                                            (stepNumber > 1 && isNode && nvu.dependsOnContext(step, true));

                                        currPredicates = preds;
                                        currStep = inner;
                                        currIsAxisStep = false;

                                        break matchStep;
                                    }

                                    // Any other step after the first that yields nodes needs
                                    // distinct-doc-order in the same way.
                                    addDdo = addDdo || (stepNumber > 1 && isNode);
                                    currPredicates = null;
                                    currStep = step;
                                    currIsAxisStep = false;
                                }
                            }

                            // A for clause is built when the step has predicates, or when it is
                            // not an axis step and is not the first step. Other steps only collect
                            // in runningPE. Example: a/b[p]/c becomes "for $v in a/b where p'
                            // return $v/c", where p' is p with the context item replaced by $v.
                            if (currPredicates != null || !(currIsAxisStep || stepNumber <= 1)) {
                                Expression flworInExpr = null, flworWhereExpr = null, flworRetExpr = null;

                                String varName = vng.newVarName();
                                if (currIsAxisStep) {
                                    if (currFLWOR != null) {
                                        // The collected steps continue from the variable of the
                                        // innermost FLWOR, so its return variable becomes the
                                        // first step of the path.
                                        runningPE.add(0, currFLWOR.getReturnExpression());
                                    }
                                    runningPE.add(currStep);

                                    // A single step is used directly instead of as a one-step
                                    // PathExpr.
                                    if (runningPE.size() > 1) {
                                        flworInExpr = tom_make_PathExpr(runningPE);
                                    }
                                    else
                                        flworInExpr = runningPE.get(0);

                                    VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, varName, null), flworInExpr);

                                    SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(forVarDecl, NormalizeVisitor.this);
                                    // The predicates are merged into one where condition, and the
                                    // context item inside them is replaced by the new for
                                    // variable.
                                    flworWhereExpr = scv.substitute(MergePredicates(currPredicates));

                                    flworRetExpr = forVarDecl.createVarName();

                                    FLWORExpr tmpFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), flworWhereExpr, null, flworRetExpr);

                                    if (currFLWOR == null) {
                                        currFLWOR = tmpFLWOR;
                                        rootFLWOR = currFLWOR;
                                    }
                                    else {
                                        currFLWOR.setReturnExpression(tmpFLWOR);
                                        currFLWOR = tmpFLWOR;
                                    }
                                }
                                else {
                                    // Steps collected so far are bound in a for clause of their
                                    // own first. The filter or primary step then gets a second for
                                    // clause over that variable.
                                    if (runningPE.size() != 0) {
                                        if (currFLWOR != null) {
                                            runningPE.add(0, currFLWOR.getReturnExpression());
                                        }

                                        if (runningPE.size() > 1) {
                                            flworInExpr = tom_make_PathExpr(runningPE);
                                        }
                                        else
                                            flworInExpr = runningPE.get(0);

                                        VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, varName, null), flworInExpr);

                                        flworRetExpr = forVarDecl.createVarName();

                                        FLWORExpr tmpFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), null, null, flworRetExpr);

                                        if (currFLWOR == null) {
                                            currFLWOR = tmpFLWOR;
                                            rootFLWOR = currFLWOR;
                                        }
                                        else {
                                            currFLWOR.setReturnExpression(tmpFLWOR);
                                            currFLWOR = tmpFLWOR;
                                        }

                                        // The first name was used by the for clause just built, so
                                        // the step's own for clause needs a fresh one.
                                        varName = vng.newVarName();
                                    }

                                    // The results of an atomic step are not nodes, so the node
                                    // sequence built so far is wrapped in ddo here, before the
                                    // atomic step is bound. addDdo is then cleared so the wrap is
                                    // not applied a second time at the end.
                                    if (addDdo && nvu.isAtomic(currStep)) {
                                        //ddo(rootFLWOR)
                                        assert rootFLWOR != null;
                                        FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);
                                        FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(rootFLWOR, tom_empty_list_ExpressionList()));

                                        VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, vng.newVarName(), null), ddoFc);

                                        rootFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), null, null, forVarDecl.createVarName());

                                        currFLWOR = rootFLWOR;

                                        addDdo = false;
                                    }

                                    // The return expression of currFLWOR is always the VarName of
                                    // its single for variable. The step's context item is replaced
                                    // by that variable so the step is evaluated per binding.
                                    if (currFLWOR != null) {
                                        //adapt the step to the current return expression
                                        SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(((VarName) currFLWOR.getReturnExpression()).getVariableDeclaration(), NormalizeVisitor.this);
                                        currStep = scv.substitute(currStep);
                                    }

                                    flworInExpr = currStep;

                                    VarDecl forVarDecl = (VarDecl) tom_make_ForVar(tom_make_QName(null, varName, null), flworInExpr);

                                    if (currPredicates != null) {
                                        SubstituteContextItemVisitor scv = new SubstituteContextItemVisitor(forVarDecl, NormalizeVisitor.this);
                                        flworWhereExpr = scv.substitute(MergePredicates(currPredicates));
                                    }
                                    else
                                        flworWhereExpr = null;

                                    flworRetExpr = forVarDecl.createVarName();

                                    FLWORExpr tmpFLWOR = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVarDecl, tom_empty_list_ExpressionList()), flworWhereExpr, null, flworRetExpr);

                                    if (currFLWOR == null) {
                                        currFLWOR = tmpFLWOR;
                                        rootFLWOR = currFLWOR;
                                    }
                                    else {
                                        currFLWOR.setReturnExpression(tmpFLWOR);
                                        currFLWOR = tmpFLWOR;
                                    }

                                }

                                // Each new FLWOR consumes the steps collected before it.
                                runningPE = tom_empty_list_ExpressionList();
                            }
                            else
                                runningPE.add(step);
                        }
                    }
                }

                // Trailing steps without predicates are attached as a path starting from the
                // innermost for variable.
                if (rootFLWOR != null && runningPE.size() > 0) {
                    runningPE.add(0, currFLWOR.getReturnExpression());
                    currFLWOR.setReturnExpression(tom_make_PathExpr(runningPE));
                }

                assert rootFLWOR == null || CheckParentsVisitor.checkExpression(rootFLWOR);
                assert !(rootFLWOR == null) || CheckParentsVisitor.checkExpression(e);
                // The ddo wrap is only added when at least one FLWOR was built. A path that needed
                // no rewriting returns null.
                if (addDdo && rootFLWOR != null) {
                    //ddo(rootFLWOR)
                    FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);
                    FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(rootFLWOR, tom_empty_list_ExpressionList()));

                    return ddoFc;
                }
                return rootFLWOR;
            }
        }

        // A non-path input also returns null.
        return null;
    }

    /** Reduces and normalizes the steps of a path expression.
     */
    private Expression normalizePathExprSteps(PathExpr e)
                throws XQueryException {
        if (reducePathExpr == null)
            reducePathExpr = new ReducePathExprVisitor(this);

        // A result of -1 from assignExprId stops the reduction, and null is returned.
        int exprIdMode = assignExprId(e.getSteps().get(0), 1);
        if (exprIdMode == -1)
            return null;

        Expression rpeRes = reducePathExpr.substitute(e);
        // null is returned when the reducer changed nothing. Only a changed result is
        // post-processed and returned.
        if (reducePathExpr.getExprChanged()) {
            assert rpeRes != null;
            Expression rpeRes2 = null;
            // 32: function call
            if (rpeRes.getExpressionKind() == 32) {
                QName fcName = ((FunctionCall) rpeRes).getName();
                // A ddo call produced by the reducer is evaluated further. Any other result is
                // returned as it is.
                if (fcName != null && fcName.equalsIgnorePrefix(SqlConstants.QN_DDO)) {
                    log(neIndent * 2, "+ddo:", rpeRes);
                    rpeRes2 = evalDistinctDocOrder((FunctionCall) rpeRes);
                }
            }
            Expression res = (rpeRes2 != null) ? rpeRes2 : rpeRes;
            nvu.copyNodes(e, res);
            return res;
        }
        return null;
    }

    public Expression normalizeFLWORExpression(FLWORExpr e)
              throws XQueryException {
        if (normalizeFlwor == null)
            normalizeFlwor = new NormalizeFlworExpr(this);

        // The variable clauses are visited before the FLWOR as a whole is normalized.
        super.visit(e.getVariables());

        // normalize FLWOR expr
        Expression nfe = normalizeFlwor.normalize(e);
        // Any result whose kind is not 30 replaces the FLWOR outright. A kind-30 result is handled
        // below as a FLWORExpr.
        if (nfe != null && nfe.getExpressionKind() != 30) {
            if (nvu.isXMLQuery(nfe) && e.getParent().getExpressionKind() == 70) {
                //try to normalize upward
                e.getParent().getParent().accept(setTryNormalizationVisitor);
            }

            return nfe;
        }
        if (nfe != null) {
            if (nfe != e) {
                // The replacement is hooked into e's parent before its clauses are visited, so
                // that substitutions made by the visits apply to the new FLWOR.
                NormalizeVisitorUtil.hookUpInParent(e.getParent(), e, nfe);
            }
            e = (FLWORExpr) nfe;
        }

        Expression whereClause = e.getWhereClause();
        if (whereClause != null) {
            // The flag is saved and cleared so that only a conversion inside this where clause is
            // seen. It is restored afterwards so that an enclosing FLWOR keeps its own state.
            boolean rememberGCtoVCOccurred = GCtoVCOccurred;
            GCtoVCOccurred = false;

            whereClause.accept(this);
            // A conversion in the where clause counts as a change even when normalize returned
            // null, so the caller receives the FLWOR.
            if (GCtoVCOccurred && nfe == null)
                nfe = e;
            GCtoVCOccurred = rememberGCtoVCOccurred;

            // A substitution registered by the visit replaces the clause. It is reset so that the
            // next clause does not pick it up.
            if (isSubstitutionRegistered()) {
                e.setWhereClause(getSubstituteExpression());
                resetSubstitution();
            }
        }

        OrderByClause orderByClause = e.getOrderByClause();
        if (orderByClause != null) {
            orderByClause.accept(this);

            if (isSubstitutionRegistered()) {
                e.setOrderByClause((OrderByClause) getSubstituteExpression());
                resetSubstitution();
            }
        }

        e.getReturnExpression().accept(this);
        if (isSubstitutionRegistered()) {
            e.setReturnExpression(getSubstituteExpression());
            resetSubstitution();
        }

        //take the updating flag over from the return expression
        e.setUpdating(e.getReturnExpression().isUpdating());

        // null means the FLWOR was neither replaced nor changed.
        return nfe;
    }

    private Expression normalizeComparisonExpr(ComparisonExpr ce)
              throws XQueryException {
        //try to push the comparison into an XML query
        Expression pushedPred = nvu.pushComparisonInXmlquery(ce);
        if (pushedPred != null) {
            return pushedPred;
        }

        // Pushing into a conditional is tried only for general and node comparisons. Value
        // comparisons go straight to normalization.
        if (ce.isGeneralComparison() || ce.isNodeComparison()) {
            //try to push the comparison into a conditional expression
            Expression ifExpr = pushComparsisonInIf(ce);
            if (ifExpr != null)
                return ifExpr;
        }

        if( ce.isGeneralComparison() || ce.isValueComparison() )
            return normalizeGeneralOrValueComparisonExpr(ce);
        else if( ce.isNodeComparison() )
            return normalizeNodeComparisonExpr( ce );
        // Reached only if the comparison is none of general, value or node. With assertions
        // disabled, null is returned.
        assert false;
        return null;
    }

}
