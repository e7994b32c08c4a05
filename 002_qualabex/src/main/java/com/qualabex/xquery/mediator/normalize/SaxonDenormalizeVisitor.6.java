package com.qualabex.xquery.mediator.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;
import java.util.Iterator;
import java.util.Map;

/**
 * Rewrites FLWOR expressions by inlining let variables, under the scope, where-clause and
 * namespace rules checked below.
 */
public class SaxonDenormalizeVisitor extends TomBaseSubstitutionVisitor {
    private StaticContext staticContext;

    private IsScopeSensitiveVisitor issv = new IsScopeSensitiveVisitor();
    private NeedScopeSensitivityVisitor nssv = new NeedScopeSensitivityVisitor();
    /**
     * When true, the root FLWOR is kept even after all of its variables are inlined.
     */
    private boolean preserveRootFLWOR = false;

    /**
     * Inlines the let-variables of a FLWOR expression where this is safe.
     *
     * @param expression
     *            a FLWORExpr containing the let variables
     * @param flworVarMap
     *            a map from variable name keys to their VarDecl objects
     * @param inlineReturnVariable
     *            whether a variable referenced by the return clause may be inlined
     */
    private void inlineLetVariables(FLWORExpr expression,
            Map flworVarMap, boolean inlineReturnVariable) throws XQueryException {
        assert expression != null;
        assert flworVarMap != null;

        int inlineCount = 0;
        Map refs = collectLetVarReferences(expression);

        Iterator refsIter = refs.keySet().iterator();
        QName firstLetName = null;
        // continue nextRef abandons the current variable from inside the nested loops.
        nextRef: while (refsIter.hasNext()) {
            Object refKey = refsIter.next();
            ExpressionList refList = (ExpressionList) refs.get(refKey);
            // A variable with no references is left untouched here.
            int refCount = refList == null ? 0 : refList.size();
            if (refCount == 0) {
                continue;
            }
            if (refCount == 1) {

                VarName ref0 = (VarName) refList.get(0);
                // This counts as the return variable only when the reference is the whole return
                // expression.
                boolean returnVariableIsInlined = ref0 == expression
                        .getReturnExpression();
                if (!inlineReturnVariable && returnVariableIsInlined) {
                    continue;
                }

                /* Check for cast expressions on constructed QName */
                Expression ref0Parent = ref0.getParent();
                // A reference under a kind 10 parent that targets xs:QName keeps its variable.
                if (ref0Parent != null
                        && ref0Parent.getExpressionKind() == 10) {
                    CastableExpr castableExpr = (CastableExpr) ref0Parent;
                    XQType castType = castableExpr.getSingleType()
                            .getXQTypeOrNone();
                    if (castType.isXsQName()) {
                        continue;
                    }
                }

                VarDecl letVar = (VarDecl) flworVarMap.get(refKey);
                if (letVar instanceof Expression) {
                    Expression letVarExpr = letVar;
                    if (tom_is_fun_sym_LetVarUntyped(letVarExpr)) {
                        Expression letVarExpressionToExamine = tom_get_slot_LetVarUntyped_expr(letVarExpr);
                        if (tom_is_fun_sym_FnData(letVarExpressionToExamine)) {
                            /* Drop an fn:data wrapper that the reference makes redundant. */
                            if (isRedundantFnData(ref0)) {
                                // The fn:data call is unwrapped to its single argument even if the
                                // variable is not inlined afterwards.
                                assert ((FunctionCall) letVarExpressionToExamine)
                                        .nrOfArguments() == 1;
                                letVar
                                        .setExpression(((FunctionCall) letVarExpressionToExamine)
                                                .getArguments().get(0));
                                exprChanged();
                            }
                        }
                    }
                }

                Expression ancestorFlwor = getAncestor(30, ref0);
                if (ancestorFlwor != null && ancestorFlwor != expression) {
                    /* References inside a nested FLWOR are not inlined. */
                    continue;
                }
                if (ancestorFlwor != null && ancestorFlwor == expression) {

                    /*
                     * Outside the where clause, a let value must not be moved
                     * past a later for clause.
                     */

                    boolean ref0InWhereClause = false;
                    Expression ancestorWhereClause = ref0.getParent();
                    // This terminates because this FLWOR is the nearest kind 30 ancestor of the
                    // reference.
                    while (ancestorWhereClause != ancestorFlwor) {
                        if (ancestorWhereClause == expression.getWhereClause()) {
                            ref0InWhereClause = true;
                            break;
                        }
                        ancestorWhereClause = ancestorWhereClause.getParent();
                    }

                    if (!ref0InWhereClause) {

                        /* One particular built-in function call is exempt. */

                        if (letVar.getExpression().getExpressionKind() != 32
                                || letVar.getExpression().getExpressionKind() == 32 && ((FunctionCall) letVar
                                .getExpression()).getBuiltInFunction() != 50094) {
                            /*
                             * Find the child of the FLWOR that holds the
                             * reference, then look for a for clause between
                             * the let variable and that child.
                             */
                            Expression child = ref0;
                            // Terminates because this FLWOR is an ancestor of the reference here.
                            while (child.getParent() != expression) {
                                child = child.getParent();
                            }
                            assert child != null;

                            ExpressionList variables = expression.getVariables();
                            int ancestorIx = variables.indexOf(child);
                            // The reference is not inside any variable's binding, so every for
                            // clause after the let lies between it and the reference.
                            if (ancestorIx == -1) {
                                int letIx = variables.indexOf(letVar);
                                assert letIx != -1;
                                int len = variables.size();
                                for (int ix = letIx + 1; ix < len; ix++) {
                                    if (((VarDecl) variables.get(ix))
                                            .isFor()) {
                                        continue nextRef;
                                    }
                                }

                            } else {
                                int letIx = variables.indexOf(letVar);
                                assert letIx != -1;
                                // A let can only be referenced from a later clause, so its index
                                // is below the one holding the reference.
                                assert letIx < ancestorIx;
                                for (int ix = letIx + 1; ix < ancestorIx; ix++) {
                                    if (((VarDecl) variables.get(ix))
                                            .isFor()) {
                                        continue nextRef;
                                    }
                                }
                            }
                        }
                    }
                }

                /*
                 * A scope sensitive let value is not inlined across a for
                 * clause, nor where the reference needs its scope.
                 */

                if (issv.isScopeSensitive(staticContext, letVar.getExpression())) {

                    Expression ancestorChild = getDirectChildOfAncestor(
                            expression, ref0);
                    ExpressionList variables = expression.getVariables();
                    int letVarIx = variables.indexOf(letVar);
                    assert letVarIx != -1;
                    int varIx = variables.indexOf(ancestorChild);
                    // The scan starts just before the clause holding the reference, or at the last
                    // variable when the reference is outside every binding. For example, with
                    // variables [let $a, for $b, let $c] and the reference inside $c, the scan
                    // covers index 1 only, finds the for clause and skips $a.
                    varIx = varIx == -1 ? variables.size() - 1 : varIx - 1;
                    // any intervening for loop means not in-scope
                    while (varIx > letVarIx) {
                        VarDecl varDecl = (VarDecl) variables.get(varIx--);
                        if (varDecl.isFor()) {
                            continue nextRef;
                        }
                    }

                    // The variable is kept when the clause holding the reference needs the
                    // original scope.
                    if (nssv.needScopeSensitivity(staticContext,
                            ancestorChild, ref0)) {
                        continue;
                    }
                }

                /* Values that depend on the initial context stay bound. */

                if (dependsOnInitialContext(letVar.getExpression())) {
                    continue;
                }

                // The name is taken before inlining is attempted, so it can belong to a candidate
                // whose inlining found no reference to replace.
                firstLetName = firstLetName != null ? firstLetName : letVar
                        .getName();

                // Only untyped let declarations reach the inlining step.
                assert letVar.isLet()
                        && !letVar.hasTypeDeclaration();

                if (inlineVarDecl(letVar, expression)) {
                    inlineCount++;
                }

            } else {

                // This is true when one of the references is the return expression itself.
                boolean returnVariableIsInlined = refList.contains(expression
                        .getReturnExpression());
                if (!inlineReturnVariable && returnVariableIsInlined) {
                    continue;
                }

                ExpressionIterator letRefsIter = refList.iterator();
                // Every reference must sit directly in this FLWOR; one under another kind 30
                // ancestor skips the variable.
                while (letRefsIter.hasNext()) {
                    /* References inside a nested FLWOR are not inlined. */
                    Expression ref = (Expression) letRefsIter.next();
                    Expression ancestorFlwor = getAncestor(30, ref);
                    if (ancestorFlwor != null && ancestorFlwor != expression) {
                        continue nextRef;
                    }
                }

                VarDecl letVar = (VarDecl) flworVarMap.get(refKey);
                Expression letVarExpr = letVar.getExpression();

                if (letVarExpr instanceof Expression) {
                    // A let bound to a plain variable reference is inlined whatever its reference
                    // count.
                    if (tom_is_fun_sym_VarName(letVarExpr)) {
                        if (inlineVarDecl(letVar, expression)) {
                            inlineCount++;
                            firstLetName = firstLetName != null ? firstLetName
                                    : letVar.getName();
                        }
                        continue;
                    }

                    // The fn:count rewrite is tried first; the filter rewrite runs only when it
                    // inlined nothing.
                    int count = denormalizeFnLastConstructPart1(expression, letVar, refList, refs);
                    if (count > 0) {
                        inlineCount += count;
                        firstLetName = firstLetName != null ? firstLetName
                                : letVar.getName();
                        continue;
                    }

                    count = denormalizeFnLastConstructPart2(expression, letVar, refList);
                    if (count > 0) {
                        inlineCount += count;
                        firstLetName = firstLetName != null ? firstLetName
                                : letVar.getName();
                    }
                }

            }
        }

        if (expression instanceof Expression) {
            Expression flwor = expression;
            if (tom_is_fun_sym_FLWORExpr(flwor)) {
                ExpressionList vars = tom_get_slot_FLWORExpr_vars(flwor);
                Expression whereExpr = tom_get_slot_FLWORExpr_whereExpr(flwor);
                Expression orderByExpr = tom_get_slot_FLWORExpr_orderby(flwor);
                Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(flwor);
                // Every variable has been inlined away.
                if (vars.size() == 0) {
                    /*
                     * No variables left: replace the FLWOR by its return
                     * expression, or bind that expression to a new let
                     * variable when the FLWOR has to stay.
                     */
                    if (whereExpr == null && orderByExpr == null
                            && (!preserveRootFLWOR || rootExpr != expression)) {
                        setSubstituteExpression(returnExpr);
                    } else {
                        // Reaching here requires at least one let in this call to have been picked
                        // for inlining, since its name is reused.
                        assert firstLetName != null;
                        VarDecl letVar = (VarDecl) tom_make_LetVar(firstLetName, returnExpr);
                        vars.add(letVar);
                        expression.setReturnExpression(tom_make_DeclVarName(letVar));
                        // The map is kept in step so later lookups by key find the new
                        // declaration.
                        flworVarMap.put(letVar.getName()
                                .getValueKey(), letVar);
                        // With exactly one inlining, the rebuilt let reuses firstLetName, so the
                        // count is reset to 0 and exprChanged is not signalled for this step; with
                        // two or more inlinings the count is kept.
                        inlineCount = inlineCount == 1 ? 0
                                : inlineCount;
                    }
                }
            }
        }

        if (inlineCount > 0) {
            exprChanged();
        }
    }

    /**
     * Returns the child of the given ancestor on the path up from the nested
     * child.
     */
    private Expression getDirectChildOfAncestor(Expression ancestor, Expression nestedChild) {
        assert ancestor != null;
        assert nestedChild != null;
        assert ancestor != nestedChild;
        Expression child = nestedChild;
        Expression parent = child.getParent();
        // The ancestor must be on the parent chain; otherwise parent becomes null and getParent
        // throws a NullPointerException.
        while (parent != ancestor) {
            child = parent;
            parent = parent.getParent();
        }
        assert child != null;
        return child;
    }

    /**
     * Returns the nearest ancestor of the given expression kind, or null if
     * there is none.
     */
    private Expression getAncestor(int expressionKind, Expression expression) {
        assert expression != null;
        // The search starts at the parent, so the expression itself is never returned even if it
        // has the requested kind.
        Expression ancestor = expression.getParent();
        while (ancestor != null && ancestor.getExpressionKind() != expressionKind) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }

    /**
     * Inlines a let variable bound to fn:count($v) when $v has exactly two
     * references, one being the base of a filter expression, and every
     * reference to the let variable lies within that filter's first
     * predicate.
     *
     * @return the number of inlined variables
     */
    private int denormalizeFnLastConstructPart1(FLWORExpr expression,
            VarDecl letVar, ExpressionList refList, Map refs)
            throws XQueryException {
        assert expression != null;
        assert letVar != null;
        assert refList != null;
        assert refs != null;
        Expression letVarExpression = letVar.getExpression();
        VarDecl varx = null;
        if (letVarExpression instanceof Expression) {
            if (!tom_is_fun_sym_FnCount(letVarExpression)) {
                return 0;
            }
            Expression countArg = tom_get_slot_FnCount_arg(letVarExpression);
            if (!tom_is_fun_sym_VarName(countArg)) {
                return 0;
            }
            varx = ((VarName) countArg).getVariableDeclaration();
        }

        assert varx != null;

        ExpressionList varxRefList = (ExpressionList) refs.get(varx.getName()
                .getValueKey());
        // The count argument must have exactly two references, one of them expected to be the
        // filter base.
        if (varxRefList == null || varxRefList.size() != 2) {
            return 0;
        }

        Expression filterStep = null;
        Expression filterStepVar = null;
        ExpressionList filterStepPredicates = null;
        Expression filterStepFirstPredicate = null;

        ExpressionIterator varxRefListIter = varxRefList.iterator();
        while (varxRefListIter.hasNext()) {
            Expression ref = (Expression) varxRefListIter.next();

            Expression refParent = ref.getParent();
            if (!(refParent instanceof Expression) || !tom_is_fun_sym_FilterExpr(refParent)) {
                continue;
            }
            Expression filterExprExpression = tom_get_slot_FilterExpr_expression(refParent);
            ExpressionList predicates = tom_get_slot_FilterExpr_predicates(refParent);
            if (!tom_is_fun_sym_VarName(filterExprExpression)
                    || !tom_is_fun_sym_ExpressionList(predicates)
                    || tom_is_empty_ExpressionList_jtExpressionList(predicates)) {
                continue;
            }
            assert filterExprExpression == ref;

            filterStep = refParent;
            filterStepVar = ref;
            filterStepPredicates = predicates;
            filterStepFirstPredicate = tom_get_head_ExpressionList_jtExpressionList(predicates);
            break;
        }

        if (filterStep == null) {
            return 0;
        }

        // Any reference to the let variable outside the filter's first predicate blocks inlining.
        ExpressionIterator refListIter = refList.iterator();
        while (refListIter.hasNext()) {
            Expression ref = (Expression) refListIter.next();

            Expression refParent = ref.getParent();
            boolean inFirstPredicate = false;
            // Any depth counts; the walk goes up to the root.
            while (refParent != null) {
                if (refParent == filterStepFirstPredicate) {
                    inFirstPredicate = true;
                    break;
                }
                refParent = refParent.getParent();
            }
            if (!inFirstPredicate) {
                return 0;
            }
        }

        /* Else FilterExpr with correct predicate is found. */
        if (inlineVarDecl(letVar, expression)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Inlines a let variable that is the base of a filter expression and is
     * otherwise only used as the fn:count() argument inside that filter's
     * first predicate; the contextualized predicate is appended to the
     * filter's predicates.
     *
     * @return the number of inlined variables
     */
    private int denormalizeFnLastConstructPart2(FLWORExpr expression,
            VarDecl letVar, ExpressionList refList)
            throws XQueryException {
        assert expression != null;
        assert letVar != null;
        assert refList != null;

        Expression filterStep = null;
        Expression filterStepVar = null;
        ExpressionList filterStepPredicates = null;
        Expression filterStepFirstPredicate = null;

        ExpressionIterator refListIter = refList.iterator();
        while (refListIter.hasNext()) {
            Expression ref = (Expression) refListIter.next();

            Expression refParent = ref.getParent();
            if (!(refParent instanceof Expression) || !tom_is_fun_sym_FilterExpr(refParent)) {
                continue;
            }
            Expression filterExprExpression = tom_get_slot_FilterExpr_expression(refParent);
            ExpressionList predicates = tom_get_slot_FilterExpr_predicates(refParent);
            if (!tom_is_fun_sym_VarName(filterExprExpression)
                    || !tom_is_fun_sym_ExpressionList(predicates)
                    || tom_is_empty_ExpressionList_jtExpressionList(predicates)
                    || filterExprExpression != ref) {
                continue;
            }
            assert filterExprExpression == ref;

            filterStep = refParent;
            filterStepVar = ref;
            filterStepPredicates = predicates;
            filterStepFirstPredicate = tom_get_head_ExpressionList_jtExpressionList(predicates);
            break;
        }

        if (filterStep == null) {

            /* No filter expression step predicate. */

            return 0;
        }

        boolean foundFnCount = true;
        boolean inFirstPredicate = false;
        refListIter = refList.iterator();
        while (refListIter.hasNext()) {
            Expression ref = (Expression) refListIter.next();

            Expression refParent = ref.getParent();
            // The filter base itself is allowed. Every other reference must be the fn:count
            // argument and lie inside the first predicate.
            if (ref == filterStepVar) {
                continue;
            }
            if (refParent instanceof Expression) {
                boolean isCountArgument = false;
                if (tom_is_fun_sym_FnCount(refParent)) {
                    Expression countArg = tom_get_slot_FnCount_arg(refParent);
                    if (tom_is_fun_sym_VarName(countArg)) {
                        assert countArg == ref;
                        isCountArgument = true;
                    }
                }
                if (!isCountArgument) {
                    foundFnCount = false;
                    break;
                }
            }

            inFirstPredicate = false;
            while (refParent != null) {
                if (refParent == filterStepFirstPredicate) {
                    inFirstPredicate = true;
                    break;
                }
                refParent = refParent.getParent();
            }

            // The check stops at the first reference outside the first predicate; inFirstPredicate
            // then stays false and nothing is inlined.
            if (!inFirstPredicate) {
                break;
            }
        }

        if (!(foundFnCount && inFirstPredicate)) {
            return 0;
        } else {
            int inlineCount = 0;
            assert filterStepPredicates
                    .get(0) == filterStepFirstPredicate;
            // The first predicate is removed before inlining, and its contextualized form is
            // appended afterwards, so it becomes the last predicate. With a single predicate its
            // position does not change.
            Expression tmp = filterStepPredicates
                    .remove(0);

            Expression newPredicate = contextualizeExpression(
                    letVar, tmp, tmp);
            if (inlineVarDecl(letVar, expression)) {
                inlineCount++;
            }

            filterStepPredicates.add(newPredicate);
            return inlineCount;
        }
    }

    /**
     * Replaces references to a let declaration of this FLWOR and removes the declaration only when
     * at least one reference was replaced. Returns whether any replacement happened.
     */
    private boolean inlineVarDecl(VarDecl varDecl, FLWORExpr flwor)
            throws XQueryException {
        assert varDecl != null;
        assert varDecl.getParent() == flwor;

        InlineVarDeclVisitor visitor = new InlineVarDeclVisitor();
        visitor.varDecl = varDecl;
        visitor.isNamespaceSensitive = isNamespaceSensitive(varDecl);
        visitor.flwor = flwor;
        visitor.inlineCount = 0;

        // The namespace context is taken at the declaration's position within the whole tree.
        visitor.varDeclNSContext = getNamespacesForExpression(
                getRootExpr(), varDecl);

        assert visitor.varDeclNSContext != null;
        visitor.substitute(flwor);
        if (visitor.inlineCount > 0) {
            boolean removed = flwor.getVariables().remove(varDecl);
            assert removed;
        }

        return visitor.inlineCount > 0;
    }
}
