package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Rewrites FLWOR expressions so that conditions from where clauses become predicates on the
 * expressions bound by their for clauses.
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {

    /**
     * Checks whether a FLWOR expression can be denormalized to a path expression.
     * @return 0 if it cannot be denormalized,
     *         1 if the returned variable is positional or bound to a path, axis step or filter expression,
     *         2 if the FLWOR is the expression of an untyped let whose single reference in the
     *           enclosing FLWOR lies in a path expression, or in a filter expression whose parent
     *           is of expression kind 53
     */
    private int canDenormalizeFLWOR2PathExpr(FLWORExpr forExpr, Map forVars) throws XQueryException
    {
        assert forExpr != null;
        assert forVars != null;

        ExpressionList vars = forExpr.getVariables();
        // A FLWOR with exactly one variable declaration is never denormalized; this returns before
        // the return expression is looked at.
        if (vars.size() == 1) {
            return 0;
        }
        int kind = 0; // kind of for expression
        Expression returnExpr = forExpr.getReturnExpression() ;
        do {  // do..while just to use 'break'
            if (returnExpr instanceof Expression  ) {
                if ( tom_is_fun_sym_VarName(returnExpr) ) {
                    tom_get_slot_VarName_name(returnExpr);
                    java.lang.Object vnKey = ((VarName)returnExpr).getName().getValueKey();
                    VarDecl vd = (VarDecl)forVars.get(vnKey);
                    if (vd == null) {
                        kind = 0;
                        break;
                    }
                    if (vd.isPositional()) {
                        kind = 1;
                        break ;
                    }
                    Expression declExpr = vd.getExpression() ;
                    if (declExpr instanceof Expression  ) {
                        if ( tom_is_fun_sym_PathExpr(declExpr) ) {
                            tom_get_slot_PathExpr_steps(declExpr);
                            kind = 1;
                            break;
                        }
                        if ( tom_is_fun_sym_AxisStep(declExpr) ) {
                            tom_get_slot_AxisStep_axis(declExpr);
                            tom_get_slot_AxisStep_nodeTest(declExpr);
                            tom_get_slot_AxisStep_predicates(declExpr);
                            kind = 1;
                            break;
                        }
                        if ( tom_is_fun_sym_FilterExpr(declExpr) ) {
                            tom_get_slot_FilterExpr_expression(declExpr);
                            tom_get_slot_FilterExpr_predicates(declExpr);
                            kind = 1;
                            break;
                        }
                        kind = 0;
                    }
                    break;
                }
                // A return expression that is not a variable reference gives kind 0.
                kind = 0;
            }
        } while (false);
        // This check runs whatever kind the return-expression test produced. A match here sets
        // kind 2 and overrides it, even 0.
        Expression expr = forExpr.getParent();
        if (expr != null && expr instanceof Expression && tom_is_fun_sym_LetVarUntyped(expr)) {
            tom_get_slot_LetVarUntyped_name(expr);
            tom_get_slot_LetVarUntyped_expr(expr);
            Expression letExpr = expr;
            expr = letExpr.getParent(); // 2 levels above
            if (expr != null && expr instanceof Expression && tom_is_fun_sym_FLWORExpr(expr)) {
                tom_get_slot_FLWORExpr_vars(expr);
                tom_get_slot_FLWORExpr_whereExpr(expr);
                tom_get_slot_FLWORExpr_orderby(expr);
                tom_get_slot_FLWORExpr_returnExpr(expr);
                ExpressionList list = collectLetVarReferences((FLWORExpr)expr,(VarDecl)letExpr);
                // Only a let variable referenced exactly once in the enclosing FLWOR can give kind
                // 2. No references or several keep the earlier kind.
                if (list != null && list.size() == 1) {
                    Expression e = list.get(0);
                    assert e.getExpressionKind() == 71;
                    Expression parent = e.getParent();
                    if (parent instanceof Expression  ) {
                        if ( tom_is_fun_sym_PathExpr(parent) ) {
                            tom_get_slot_PathExpr_steps(parent);
                            kind = 2;
                        }
                        // Under a filter expression, kind 2 additionally needs the filter's parent
                        // to have expression kind 53.
                        if ( tom_is_fun_sym_FilterExpr(parent) ) {
                            tom_get_slot_FilterExpr_expression(parent);
                            tom_get_slot_FilterExpr_predicates(parent);
                            parent = parent.getParent();
                            if (parent != null && parent.getExpressionKind() == 53) {
                                kind = 2;
                            }
                        }
                    }
                }
            }
        }

        return kind;
    }

    /**
     * Moves each conjunct of the where clause into a predicate on one for clause of the same
     * FLWOR. Conjuncts for the same clause are merged. Whatever cannot be moved stays in the
     * rebuilt where clause, and the clause is dropped once it is empty.
     */
    private void denormalizeWhereClause2Predicates(FLWORExpr forExpr, Map forVars) throws XQueryException
    {
        assert forExpr != null;
        assert forVars != null;

        ExpressionList vars = forExpr.getVariables();
        Expression whereClause = forExpr.getWhereClause();
        if (whereClause == null) {
            return;
        }
        ExpressionList andParts = tom_empty_list_ExpressionList();
        collectAndParts(whereClause, andParts);
        // Created lazily: null means no conjunct was moved, so no predicate is added and
        // exprChanged is not called.
        Map varDeclToNewPredicate = null;
        for (ExpressionIterator andPartsIter = andParts.iterator(); andPartsIter.hasNext();) {
            Expression andPart = andPartsIter.next();
            ExpressionList varNames = collectVariableReferences(andPart);
            int nrOfVarNames = varNames.size();
            boolean andPartIsNewPredicate = false;
            VarDecl varDeclToAddPredicate = null;
            if (  (vars instanceof ExpressionList)&&(  tom_is_fun_sym_ExpressionList(vars)) ) {
                for (ExpressionList varsIter = vars; !tom_is_empty_ExpressionList_jtExpressionList(varsIter); varsIter = tom_get_tail_ExpressionList_jtExpressionList(varsIter)) {
                    Expression varExpr = tom_get_head_ExpressionList_jtExpressionList(varsIter);
                    // the variable declarations following the current one
                    ExpressionList restExpr = tom_get_tail_ExpressionList_jtExpressionList(varsIter);

                    if (  tom_is_fun_sym_ForVarUntyped(varExpr)) {
                        Expression varName = tom_get_slot_ForVarUntyped_name(varExpr);
                        tom_get_slot_ForVarUntyped_expr(varExpr);
                        VarDecl varDecl = (VarDecl)varExpr;
                        assert varDecl.isFor();
                        boolean andPartContainsVarName = false;
                        boolean andPartIsContextualizable = true;
                        boolean andPartContainsFollowingVarNames = false;
                        java.lang.Object positionalVarName = null;
                        if (varDecl.hasPositionalVar()) {
                            positionalVarName = varDecl.getPositionalVar().getName().getValueKey();
                        }
                        // A conjunct qualifies for this for clause only if three things hold. It
                        // references the for variable or its positional variable,
                        // mayDenormalizeWhereClause accepts every such reference, and it
                        // references no variable declared later in this FLWOR. Variables declared
                        // outside the FLWOR never disqualify it.
                        varNamesLoop:
                        for (int ix = 0; ix < nrOfVarNames; ix++) {

                            java.lang.Object varNameKey = ((VarName)varNames.get(ix)).getName().getValueKey();
                            if ((varNameKey.equals(varName.getValueKey())) ||
                                (positionalVarName != null && varNameKey.equals(positionalVarName))) {

                                andPartContainsVarName = true;
                                if (!mayDenormalizeWhereClause(varDecl, andPart, varNames)) {
                                    andPartIsContextualizable = false;
                                    // This leaves only the name loop, so the conjunct is rejected
                                    // for this clause but later for clauses are still tried.
                                    break;
                                }
                            } else if (  (restExpr instanceof ExpressionList)&&(  tom_is_fun_sym_ExpressionList(restExpr)) ) {
                                for (ExpressionList restIter = restExpr; !tom_is_empty_ExpressionList_jtExpressionList(restIter); restIter = tom_get_tail_ExpressionList_jtExpressionList(restIter)) {
                                    Expression re = tom_get_head_ExpressionList_jtExpressionList(restIter);

                                    if (  tom_is_fun_sym_VarDecl(re)) {
                                        tom_get_slot_VarDecl_type(re);
                                        Expression followingName = tom_get_slot_VarDecl_name(re);
                                        tom_get_slot_VarDecl_typeDeclaration(re);
                                        tom_get_slot_VarDecl_expression(re);
                                        if (varNameKey.equals(followingName.getValueKey())) {
                                            andPartContainsFollowingVarNames = true;
                                            break varNamesLoop;
                                        }
                                        VarDecl vd = (VarDecl)re;
                                        if (vd.hasPositionalVar() &&
                                            varNameKey.equals(vd.getPositionalVar().getName().getValueKey())) {

                                            andPartContainsFollowingVarNames = true;
                                            break varNamesLoop;
                                        }
                                    }
                                }
                            }
                        }
                        if (andPartContainsVarName && andPartIsContextualizable &&
                            !andPartContainsFollowingVarNames) {

                            andPartIsNewPredicate = true;
                            varDeclToAddPredicate = varDecl;
                            // The first qualifying for clause in declaration order wins.
                            break;
                        }
                    }
                }
            }
            // Moving the conjunct into the step's predicate changes what the positional variable
            // counts. So the move is cancelled if that variable is referenced anywhere in forExpr
            // outside the where clause. References in other conjuncts of the same where clause are
            // allowed.
            if (andPartIsNewPredicate && varDeclToAddPredicate.hasPositionalVar()) {
                // the positional variable may only be referenced inside the where clause
                VarDecl positionalVar = varDeclToAddPredicate.getPositionalVar();
                java.lang.Object vnk = positionalVar.getName().getValueKey();
                Map map = new HashMap();
                map.put(vnk, null);
                map = collectVariableReferences(forExpr, map);
                ExpressionList list = (ExpressionList)map.get(vnk);
                if (list != null) {
                    for (ExpressionIterator iter = list.iterator(); iter.hasNext();) {
                        Expression expr = iter.next();
                        // Climbs from the reference until reaching either the where clause or the
                        // FLWOR itself, whichever encloses it first.
                        while (expr != forExpr && expr != whereClause) {
                            expr = expr.getParent();
                        }
                        if (expr != whereClause) {
                            andPartIsNewPredicate = false;
                            break;
                        }
                    }
                }
            }
            // The predicate-if rewrite is only attempted for conjuncts that were not already moved
            // and have expression kind 34.
            if (!andPartIsNewPredicate && andPart.getExpressionKind() == 34) {
                // check if this is a predicate-if: the same pos- and single let-var
                // referenced in the test-part and not in the then-else-parts
                boolean isPotentialPredicateTruthIf = true;
                VarDecl let = null;
                int nrOfLets = 0;
                VarDecl pos = null;
                VarDecl forDecl = null;
                // Every referenced variable must be either the one untyped let variable or the one
                // positional variable. Repeated references to the same declaration are allowed,
                // and any other variable rules the pattern out.
                for (ExpressionIterator iter = varNames.iterator(); iter.hasNext();) {
                    VarDecl var = ((VarName)iter.next()).getVariableDeclaration();
                    if (var.isLet() && !var.hasTypeDeclaration()) {
                        if (let == null) {
                            let = var;
                            nrOfLets++;
                        } else if (let == var) {
                            nrOfLets++;
                        } else {
                            isPotentialPredicateTruthIf = false;
                            break;
                        }
                    } else if (var.isPositional()) {
                        if (pos == null) {
                            pos = var;
                            // The parent of a positional variable is the for declaration that
                            // defines it.
                            forDecl = (VarDecl)pos.getParent();
                            assert forDecl != null && forDecl.isFor();
                        } else if (pos == var) {
                            // same positional variable referenced again
                        } else {
                            isPotentialPredicateTruthIf = false;
                            break;
                        }
                    } else {
                        isPotentialPredicateTruthIf = false;
                        break;
                    }
                }
                if (isPotentialPredicateTruthIf) {
                    isPotentialPredicateTruthIf = let != null && pos != null;
                }
                if (isPotentialPredicateTruthIf) {
                    // the let must be declared after the for clause of the positional variable
                    isPotentialPredicateTruthIf = vars.indexOf(let) > vars.indexOf(forDecl);
                }
                if (isPotentialPredicateTruthIf) {
                    isPotentialPredicateTruthIf = isPredicateTruthIf(andPart, let, pos);
                }
                if (isPotentialPredicateTruthIf) {
                    // extract the expression from the letVarDecl
                    andPartIsNewPredicate = true;
                    varDeclToAddPredicate = forDecl;
                    // From here the let's own expression is contextualized in place of the
                    // conjunct. The let declaration is taken out of vars, so later conjuncts no
                    // longer see it.
                    andPart = let.getExpression();

                    // remove the let variable
                    vars.remove(let);
                }
            }
            // Fallback when a variable is the argument of count(). The conjunct is attached to the
            // for clause that iterates directly over the same declaration. Only the first such
            // variable in varNames is used.
            if (!andPartIsNewPredicate) {
                // a variable used as argument of count(): try to attach the and-part
                // to the for clause iterating over that variable
                VarName countVarName = null;
                for (ExpressionIterator iter = varNames.iterator(); iter.hasNext();) {
                    VarName var = (VarName)iter.next();
                    Expression parent = var.getParent();
                    if ( parent instanceof Expression &&
                         tom_is_fun_sym_FnCount(parent)) {

                        Expression countArg = tom_get_slot_FnCount_arg(parent);
                        assert countArg == var;
                        countVarName = var;
                        break;
                    }
                }
                if (countVarName != null) {
                    VarDecl forVarDecl = null;
                    if (  (vars instanceof ExpressionList)&&(  tom_is_fun_sym_ExpressionList(vars)) ) {
                        for (ExpressionList varsIter = vars; !tom_is_empty_ExpressionList_jtExpressionList(varsIter); varsIter = tom_get_tail_ExpressionList_jtExpressionList(varsIter)) {
                            Expression forVarExpr = tom_get_head_ExpressionList_jtExpressionList(varsIter);

                            if (  tom_is_fun_sym_ForVarUntyped(forVarExpr)) {
                                tom_get_slot_ForVarUntyped_name(forVarExpr);
                                Expression expr = tom_get_slot_ForVarUntyped_expr(forVarExpr);
                                if ( tom_is_fun_sym_VarName(expr) ) {
                                    tom_get_slot_VarName_name(expr);

                                    // does the for clause iterate over the counted variable?
                                    if (countVarName.getVariableDeclaration() == ((VarName)expr).getVariableDeclaration()) {

                                        forVarDecl = (VarDecl)forVarExpr;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (forVarDecl != null) {
                        // none of the referenced variables may be declared after forVarDecl in vars
                        boolean foundFollowingReference = true;
                        int forVarDeclIx = vars.indexOf(forVarDecl);
                        assert forVarDeclIx >= 0;
                        for (ExpressionIterator iter = varNames.iterator(); iter.hasNext();) {
                            VarName varName = (VarName)iter.next();
                            VarDecl varDecl = varName.getVariableDeclaration();
                            assert varDecl != null;
                            if (vars.indexOf(varDecl) > forVarDeclIx) {
                                foundFollowingReference = false;
                            }
                        }
                        if (foundFollowingReference) {
                            andPartIsNewPredicate = true;
                            varDeclToAddPredicate = forVarDecl;
                        }
                    }
                }
            }
            if (andPartIsNewPredicate) {
                assert varDeclToAddPredicate != null;
                Expression newPredicate = contextualizeExpression(varDeclToAddPredicate, whereClause, andPart);
                if (varDeclToNewPredicate == null) {
                    varDeclToNewPredicate = new HashMap();
                }
                // Several conjuncts for the same for clause are merged into a single predicate, so
                // each clause gets exactly one addPredicate call.
                if (varDeclToNewPredicate.containsKey(varDeclToAddPredicate)) {
                    Expression predicate = (Expression)varDeclToNewPredicate.get(varDeclToAddPredicate);
                    newPredicate = mergePredicates(predicate, newPredicate);
                    varDeclToNewPredicate.put(varDeclToAddPredicate, newPredicate);
                } else {
                    varDeclToNewPredicate.put(varDeclToAddPredicate, newPredicate);
                }
                // Removing the moved conjunct keeps it out of the rebuilt where clause.
                andPartsIter.remove();
            }
        } // and parts
        // Predicates are attached only after all conjuncts are examined, so the checks above
        // always see the original for expressions.
        if (varDeclToNewPredicate != null) {
            for (Iterator iter = varDeclToNewPredicate.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                VarDecl varDeclToAddPredicate = (VarDecl)entry.getKey();
                Expression newPredicate = (Expression)entry.getValue();
                varDeclToAddPredicate.setExpression( addPredicate(varDeclToAddPredicate.getExpression(), newPredicate) );
            }
            exprChanged();
        }
        // The where clause is rebuilt from the remaining conjuncts even when none was moved.
        if (andParts.size() == 0) {
            forExpr.setWhereClause(null);
        } else {
            forExpr.setWhereClause(  mergePredicates(andParts) );
        }
    }

} // end class
