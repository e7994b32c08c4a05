package com.qualabex.xquery.mediator.normalize;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;
import java.util.Map;

/**
 * Visitor that rewrites FLWOR expressions (inlining let variables, moving where clauses into
 * predicates and simplifying return variables) and path expressions (removing context item
 * steps and folding predicates into the preceding step).
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

    private boolean extractorDenormalizationBehaviour = false;
    private boolean preserveRootFLWOR = false;
    private boolean inlineReturnVariable = true;
    private boolean where2Predicate = true;


    @Override
    public void visit(FLWORExpr expression) throws XQueryException {

        // Children are rewritten first, so the patterns below see already simplified clauses and
        // paths.
        super.visit(expression);

        Map flworVarMap = createName2VarDeclMapping(expression.getVariables());

        // inline let-variables, but not the one from the return clause
        inlineLetVariables(expression, flworVarMap, false);

        // Inlining may already have replaced this FLWOR, so no further rewriting applies to it.
        if (isSubstitutionRegistered())
            return;


        // Where clauses are turned into predicates only outside extractor mode and only when
        // where2Predicate is on.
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

                // Only variables bound by this FLWOR are considered, and processing stops at the
                // first return variable that registers a substitution.
                ExpressionList varNamesInReturnExpr = collectVariableReferences(returnExpr);
                ExpressionIterator iter = varNamesInReturnExpr.iterator();

                while (iter.hasNext()) {

                    VarName returnVariable = (VarName) iter.next();

                    if (! flworVarMap.containsKey(returnVariable.getName().getValueKey()))
                        continue;

                    denormalizePathPartsInFLWOR(expression, flworVarMap, returnVariable);

                    if (isSubstitutionRegistered())
                        return;

                } // while
            }
        }


        // The root FLWOR is left intact when preserveRootFLWOR is set; nested ones are still
        // rewritten.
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

                if (tom_is_fun_sym_ExpressionList(vars) && !tom_is_empty_ExpressionList_jtExpressionList(vars)) {
                    Expression firstVar = tom_get_head_ExpressionList_jtExpressionList(vars);
                    ExpressionList varsTail = tom_get_tail_ExpressionList_jtExpressionList(vars);

                    if (tom_is_fun_sym_ForVarUntyped(firstVar)) {
                        Expression varName = tom_get_slot_ForVarUntyped_name(firstVar);
                        Expression varExpr = tom_get_slot_ForVarUntyped_expr(firstVar);

                        // Applies only to a single for variable with no order by, whose return
                        // clause is exactly that variable.
                        if (tom_is_empty_ExpressionList_jtExpressionList(varsTail)
                                && tom_is_fun_sym_NullExpr(orderby)
                                && tom_is_fun_sym_VarName(returnExpr)) {
                            Expression returnName = tom_get_slot_VarName_name(returnExpr);
                            boolean constraintsOk = (true);

                            if (constraintsOk && where2Predicate
                                    && varName.getValueKey().equals(returnName.getValueKey())) {

                                VarDecl varDecl = (VarDecl) firstVar;

                                if (whereExpr != null) {
                                    ExpressionList varNameReferences = collectVariableReferences(whereExpr);

                                    if (mayDenormalizeWhereClause(varDecl, whereExpr, varNameReferences)) {
                                        // The where condition is rewritten relative to the bound
                                        // variable so that it can stand as a predicate on the for
                                        // expression.
                                        whereExpr = contextualizeExpression(varDecl, whereExpr, whereExpr);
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

                        // The variable must carry no type declaration, since dropping the FLWOR
                        // would drop that declaration too.
                        if (tom_is_fun_sym_NullExpr(typeDeclaration)
                                && tom_is_empty_ExpressionList_jtExpressionList(varsTail)
                                && tom_is_fun_sym_NullExpr(whereExpr)
                                && tom_is_fun_sym_NullExpr(orderby)
                                && tom_is_fun_sym_VarName(returnExpr)) {
                            Expression returnName = tom_get_slot_VarName_name(returnExpr);
                            boolean constraintsOk = (true);

                            if (constraintsOk && varName.getValueKey().equals(returnName.getValueKey())) {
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


    @Override
    public void visit(PathExpr expression) throws XQueryException {

        super.visit(expression);

        if (isSubstitutionRegistered()) return;

        // rule: remove steps with a context item expression as second filter,
        // e.g. remove /self::node() if it is not the single or last step of a pathexpression

        ExpressionListIterator iter = expression.getSteps().listIterator();
        int stepCount = 0;
        Expression previousStep = null;

        while (iter.hasNext()) {

            Expression step = iter.next();
            stepCount++;

            // The first step is always kept, and the second only when it is also the last step, so
            // "a/." stays while "a/./b" becomes "a/b"; third and later steps are always
            // candidates.
            if ((stepCount <= 2 && !(stepCount == 2 && iter.hasNext())) || !(step instanceof Expression)) {
                previousStep = step;
                continue;
            }

            // After a removal the counter and previousStep stay on the kept step, so a following
            // ".[p]" folds into the real step rather than into the removed one.
            if (tom_is_fun_sym_ContextItemExpr(step)) {
                iter.remove();
                stepCount--;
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

                        for (ExpressionList rest = predicates; !tom_is_empty_ExpressionList_jtExpressionList(rest); rest = tom_get_tail_ExpressionList_jtExpressionList(rest)) {
                            Expression predicate = tom_get_head_ExpressionList_jtExpressionList(rest);
                            boolean constraintsOk = (true);
                            if (constraintsOk) {
                                // addPredicate returns the expression to use from now on, which is
                                // why the list slot is overwritten with it below.
                                previousStep = addPredicate(previousStep, predicate);
                            }
                        }
                    }

                    // delete filterexpression part, predicate is added to prevStep
                    iter.previous();
                    iter.previous();
                    iter.set(previousStep);

                    // Moving forward twice makes the filter step the last returned element again,
                    // so remove() deletes the filter and not the updated step.
                    iter.next();        // needed, resets last iter position
                    iter.next();
                    iter.remove();
                    stepCount--;

                    step = previousStep;
                }
            }

            previousStep = step;
        }

        // Removing and replacing steps must leave every parent link consistent.
        assert CheckParentsVisitor.checkExpression(expression, true);

        // rule: PathExpr(step) --> step

        if (expression.getSteps().size() == 1) {
            setSubstituteExpression(expression.getSteps().get(0));
            exprChanged();
        }
    }  // end of PathExpr

}
