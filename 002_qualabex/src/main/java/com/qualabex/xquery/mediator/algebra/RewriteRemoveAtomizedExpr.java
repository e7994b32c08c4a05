/*
 * Rewrites an algebra query plan by inlining expressions bound by XLet operators into the
 * operators that use them, with the case chosen by the algorithm constant passed to rewrite. Two
 * cases substitute inside XSelect and XIf expressions: one rebuilds an XQuery expression from an
 * XLet's child subtree and puts it in place of the variable, the other copies and/or/comparison
 * expressions from XLet-XEvaluate pairs into XSelects. The third case collapses XDJoin and XIf
 * subtrees made of XLet-XEvaluate patterns into one XEvaluate. Each case walks the tree from the
 * root and reports changes through inherited flags.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * RewriteRemoveAtomizedExpr removes atomized expressions in certain cases:<br />
 * <br />
 * 1) for XSelect-XIf with only atomized arguments in the test clause<br />
 * 2) for modules with only atomized arguments and a pattern<br />
 * 3) for ands, ors and comparison expressions in XSelect operators<br />
 *
 */
public class RewriteRemoveAtomizedExpr extends RewriteRule
{
    /**
     * Algorithm selector for rewrite: substitutes XLet-bound subexpressions into XSelect and XIf
     * expressions.
     */
    public static final int REMOVE_AE_XSELECT_XIF = 1;

    /**
     * Algorithm selector for rewrite: merges XLet-XEvaluate patterns under XDJoins and XIfs into
     * one XEvaluate.
     */
    public static final int REMOVE_AE_MODULE = 2;

    /**
     * Algorithm selector for rewrite: inlines and/or/comparison expressions bound by
     * XLet-XEvaluate pairs into XSelect expressions.
     */
    public static final int REMOVE_AOC_XSELECT = 3;

    /**
     * rewrite removes atomized expressions
     * @param algebra the algebra tree
     * @param algorithm the algorithm to use (REMOVE_AE_XSELECT_XIF or REMOVE_AE_MODULE or REMOVE_AOC_XSELECT)
     * @throws XQueryException
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm)
            throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        // Any other algorithm value is rejected here when assertions are enabled; with them
        // disabled the switch default does nothing.
        assert algorithm == REMOVE_AE_XSELECT_XIF || algorithm == REMOVE_AE_MODULE || algorithm == REMOVE_AOC_XSELECT;

        switch (algorithm)
        {
        case REMOVE_AE_XSELECT_XIF:
            removeAtomizedExprXSelectXIf(algebra);
            break;
        case REMOVE_AE_MODULE:
            removeAtomizedExprModule(algebra);
            break;
        case REMOVE_AOC_XSELECT:
            // The XSelect visitor asserts that at least one XSelect exists, so with none the
            // rewrite is skipped and the inherited flags keep the values they already had.
            if (algebra.getNrOfSelects() > 0)
                removeAtomizedOrAndCmpExprXSelect(algebra);
            break;
        default:
            assert false;
        }
    }

    private void removeAtomizedExprXSelectXIf(Algebra algebra)
            throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;

        XOperator root = algebra.getRoot();

        /* collects the use counters of all variables */
        Map variableToCounterMapping = AlgebraGetAllVariablesUsedOnce.getVariableToCounterMapping(root, false);
        assert variableToCounterMapping != null;
        // With no variables in the plan nothing can be substituted; the guard also keeps the
        // non-empty precondition of getAllVariablesUsedInXSelectXIfOnly, and in that case the
        // inherited flags are left untouched.
        if (!variableToCounterMapping.isEmpty())
        {
            /* collects all variables only used in XSelect and XIf */
            Set allVariablesUsedInXSelectOnly = getAllVariablesUsedInXSelectXIfOnly(root, variableToCounterMapping);
            assert allVariablesUsedInXSelectOnly != null;

            /* creates a mapping from variable to static type of the variable */
            Map variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root,
                    algebra.getAlgebraPrepareContext());
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            /* removes atomized expressions in XSelect and XIf */
            RewriteRemoveAtomizedExprXIfXSelectVisitor visitor = new RewriteRemoveAtomizedExprXIfXSelectVisitor();
            // The visitor reports whether any XSelect or XIf expression was rewritten; quantifier
            // recalculation and statistics updates are requested only in that case.
            isChanged = visitor.rewrite(algebra, allVariablesUsedInXSelectOnly, variableToXQTypeMapping);
            isCalculateQuantifiersNeeded = isChanged;
            isStopAtLabeledSubtree = false;
            isUpdateStatisticsNeeded = isChanged;
        }
    }

    private void removeAtomizedOrAndCmpExprXSelect(Algebra algebra)
            throws XQueryException
    {
        assert algebra != null;
        assert algebra.getNrOfSelects() > 0;

        /* removes atomized ands, ors and comparison expressions in XSelects */
        RewriteRemoveAtomizedOrAndCmpExprXSelectVisitor visitor = new RewriteRemoveAtomizedOrAndCmpExprXSelectVisitor();
        // Unlike the XSelect-XIf case, no use counts or types are gathered, because the bound
        // expressions are taken as they are instead of being rebuilt from an operator subtree.
        isChanged = visitor.rewrite(algebra);
        isCalculateQuantifiersNeeded = isChanged;
        isStopAtLabeledSubtree = false;
        isUpdateStatisticsNeeded = isChanged;
    }

    private void removeAtomizedExprModule(Algebra algebra)
            throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;

        XOperator root = algebra.getRoot();

        /* creates a mapping from variable to static type of the variable */
        Map variableToXQTypeMapping = AlgebraGetVariableToXQTypeMapping.getVariableToXQTypeMapping(root,
                algebra.getAlgebraPrepareContext());

        /* merges XLet-XEvaluate patterns below XDJoins and XIfs into a single XEvaluate */
        RewriteRemoveAtomizedExprModuleVisitor visitor = new RewriteRemoveAtomizedExprModuleVisitor();
        // Only isChanged and the statistics flag are set here; the quantifier and labeled-subtree
        // flags keep their values. The visitor asserts a non-empty type mapping.
        isChanged = visitor.rewrite(algebra, variableToXQTypeMapping);
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * Converts the operator subtree at startAt into an XQuery expression and type-checks it.
     * exprInfo is passed straight to algebraToExpression, and the module visitor passes null for
     * it. Types of the subtree's external variables are copied from variableToXQTypeMapping onto
     * the expression before typing, so those variables are not retyped.
     */
    private static Expression getExpression(XOperator startAt, Algebra algebra,
            AlgebraPrepareContext algebraPrepareContext, Map variableToXQTypeMapping, ExprInfo exprInfo)
            throws XQueryException
    {
        assert startAt != null;
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.getTypeVisitor() != null;
        assert variableToXQTypeMapping != null;
        assert !variableToXQTypeMapping.isEmpty();

        /* creates an XQuery expression */
        Expression expression = RewriteSourceOptimization.algebraToExpression(startAt, algebra, algebraPrepareContext,
                variableToXQTypeMapping, exprInfo);

        /* set XQType on all external variables */
        Set allExternalVariables = startAt.getAllExternalVariables();
        // setXQTypeExternalVariables asserts a non-empty set, so a subtree without external
        // variables skips it.
        if (!allExternalVariables.isEmpty())
            setXQTypeExternalVariables(expression, allExternalVariables, variableToXQTypeMapping);

        /* type check expression and do not retype variables */
        TypeVisitor typeVisitor = algebraPrepareContext.getTypeVisitor();
        // Types just set on the external variables must survive type checking, so retyping is
        // switched off for this pass. The external types must therefore be set before this call.
        // Both flags are reset afterwards on the shared TypeVisitor.
        typeVisitor.setNoRetypeFlag(true);
        typeVisitor.setStopIfTypedFlag(true);
        typeVisitor.typeExpression(expression);
        typeVisitor.setNoRetypeFlag(false);
        typeVisitor.setStopIfTypedFlag(false);

        return expression;
    }

    /**
     * Delegates to a visitor that gives each VarName whose local name is among the external
     * variables its type from the mapping.
     */
    private static void setXQTypeExternalVariables(Expression expression, Set allExternalVariables, Map variableToXQTypeMapping)
            throws XQueryException
    {
        assert expression != null;
        assert allExternalVariables != null;
        assert !allExternalVariables.isEmpty();
        assert variableToXQTypeMapping != null;
        assert !variableToXQTypeMapping.isEmpty();

        /* set xqtype on all external variables */
        ExprSetXQTypeExternalVariablesVisitor visitor = new ExprSetXQTypeExternalVariablesVisitor();
        visitor.setXQTypesExternalVariables(expression, allExternalVariables, variableToXQTypeMapping);
    }

    /**
     * Returns false when the subtree at root contains any operator that blocks substitution;
     * AlgebraIsRemoveAllowedVisitor holds the cases.
     */
    private static boolean isRemoveAllowed(XOperator root)
            throws XQueryException
    {
        assert root != null;

        /* checks if removal/substitution into XEvaluate is allowed */
        AlgebraIsRemoveAllowedVisitor visitor = new AlgebraIsRemoveAllowedVisitor();
        boolean isRemoveAllowed = visitor.isRemoveAllowed(root);
        return isRemoveAllowed;
    }

    /**
     * Returns the variables whose every counted use lies in XSelect or XIf expressions, found by
     * comparing per-region counts with the totals in variableToCounterMapping.
     */
    private static Set getAllVariablesUsedInXSelectXIfOnly(XOperator root, Map variableToCounterMapping)
            throws XQueryException
    {
        assert root != null;
        assert variableToCounterMapping != null;
        assert !variableToCounterMapping.isEmpty();

        /* collects all variables used in XSelects and XIfs only in the query plan */
        AlgebraGetAllVariablesUsedInXSelectXIfOnlyVisitor visitor = new AlgebraGetAllVariablesUsedInXSelectXIfOnlyVisitor();
        Set allVariablesUsedInXSelectXIfOnly = visitor.getAllVariablesUsedInXSelectXIfOnly(root, variableToCounterMapping);
        return allVariablesUsedInXSelectXIfOnly;
    }

    /**
     * Replaces variables in XSelect and XIf expressions with expressions rebuilt from the subtree
     * under the binding XLet. An XLet registers itself in variableToXLetMapping after its own
     * subtree has been visited, so an XSelect sees bindings from its subtree when its handle runs;
     * the XIf and XRename visits copy, restore or clear the mapping to limit where entries stay
     * visible.
     */
    private static class RewriteRemoveAtomizedExprXIfXSelectVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
    {
        private XOperator root;

        private AlgebraPrepareContext algebraPrepareContext;

        private Set allVariablesUsedInXSelectXIfOnly;

        /**
         * Maps a target variable name to the XLet that binds it; only XLets that pass the checks
         * in visit(XLet) are entered.
         */
        private HashMap variableToXLetMapping;

        /**
         * Set by handle when any operator is rewritten and returned by rewrite.
         */
        private boolean isChanged;

        private Map variableToXQTypeMapping;

        /**
         * Resets all per-run state before the traversal; the algebra and varNameGenerator fields
         * assigned here are inherited from the superclass.
         */
        private boolean rewrite(Algebra algebra, Set allVariablesUsedInXSelectXIfOnly, Map variableToXQTypeMapping)
                throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAllVariablesUsedOnce() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
            assert allVariablesUsedInXSelectXIfOnly != null;
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            this.algebra = algebra;
            this.root = algebra.getRoot();
            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
            this.allVariablesUsedInXSelectXIfOnly = allVariablesUsedInXSelectXIfOnly;
            this.variableToXQTypeMapping = variableToXQTypeMapping;
            // A fresh mapping per run, so bindings from an earlier call do not carry over.
            this.variableToXLetMapping = new HashMap();
            this.isChanged = false;

            root.accept(this);

            return isChanged;
        }

        public void visit(XIf operator)
                throws XQueryException
        {
            /* protect the variableToXLetMapping variable */
            HashMap variableToXLetMapping = (HashMap) this.variableToXLetMapping.clone();
            super.visit(operator);
            // Restoring the copy drops every entry registered by XLets inside this XIf's subtree
            // and brings back any entries cleared there by an XRename, so handle below sees only
            // the bindings known before the XIf was entered.
            this.variableToXLetMapping = variableToXLetMapping;

            // handle asserts a non-empty mapping; unlike the XSelect case, its result is not used
            // here.
            if (!this.variableToXLetMapping.isEmpty())
                handle(operator);
        }

        public void visit(XLet operator)
                throws XQueryException
        {
            /* 9: XReturn */
            boolean isXReturnChild = (operator.getChild().getOperatorKind() == XOperator.XRETURN);

            /* protect the variableToXLetMapping variable */
            HashMap variableToXLetMapping = isXReturnChild ? (HashMap) this.variableToXLetMapping.clone() : null;
            super.visit(operator);

            // XLets with a type declaration or marked as copy are never registered, so their
            // variables stay bound.
            if (!operator.hasTypeDeclaration() && !operator.isCopy())
            {
                /* variable is used by an XSelect or XIf only? */
                if (allVariablesUsedInXSelectXIfOnly.contains(operator.getTargetVariable())
                        || AlgebraUtil.isXLetXEvaluateWithFnDataVarName(operator))
                {
                    // A binding qualifies if its variable is used only in XSelect and XIf
                    // expressions, or if AlgebraUtil.isXLetXEvaluateWithFnDataVarName accepts the
                    // XLet, whatever its other uses.
                    this.variableToXLetMapping.put(operator.getTargetVariable(), operator);
                }
            }

            /* restore the variableToXLetMapping variable */
            if (isXReturnChild)
                this.variableToXLetMapping.putAll(variableToXLetMapping);
        }

        public void visit(XRename operator)
                throws XQueryException
        {
            /* clear entries */
            variableToXLetMapping.clear();
            // Because the mapping was just cleared, no binding registered before this XRename is
            // substituted below or after it, unless an enclosing XIf or XLet-over-XReturn visit
            // restores its copy.
            super.visit(operator);
        }

        public void visit(XSelect operator)
                throws XQueryException
        {
            super.visit(operator);

            // Only a successful rewrite marks the XSelect as push-allowed; with an empty mapping
            // handle is not called, since it asserts that entries exist.
            if (!variableToXLetMapping.isEmpty() && handle(operator))
                operator.setPushAllowed(true);
        }

        /**
         * Scans the operator's expression variables and replaces each registered one with an
         * expression rebuilt from its XLet's child subtree, repeating until a full pass changes
         * nothing. Returns whether any replacement was made.
         */
        private boolean handle(XOperator operator)
                throws XQueryException
        {
            assert operator != null;
            assert operator.getOperatorKind() == XOperator.XSELECT || operator.getOperatorKind() == XOperator.XIF;
            assert variableToXLetMapping != null;
            assert !variableToXLetMapping.isEmpty();

            boolean repeat = false;
            boolean isChanged = false;

            do
            {
                repeat = false;

                // Each pass restarts from the operator's current expression and variable set,
                // because a replacement and the following calculateVariables change which
                // variables occur.
                Expression expression = AlgebraUtil.getExpression(operator);

                /* for all external variables, replace atomized expressions */
                Set expressionVariables = getExpressionVariables(operator);
                for (Iterator it = expressionVariables.iterator(); it.hasNext();)
                {
                    String variable = (String) it.next();

                    XLet xlet = (XLet) variableToXLetMapping.get(variable);
                    // First case: XLets accepted by isXLetXEvaluateWithFnDataVarName, which need
                    // neither the XSelect/XIf-only use check nor the source id check.
                    if (xlet != null && AlgebraUtil.isXLetXEvaluateWithFnDataVarName(xlet))
                    {
                        /* substitute only when both operators have the same source info */
                        XOperator child = xlet.getChild();
                        // Source infos are compared by reference, so the operator and the XLet
                        // must share the same object; otherwise the variable is left unchanged.
                        if (operator.getSourceInfo() == xlet.getSourceInfo())
                        {
                            ExprInfo exprInfo = new ExprInfo();
                            // The same exprInfo is passed to the conversion and then to
                            // setExpression, so the operator receives the info belonging to this
                            // converted expression.
                            Expression atomizedExpression = RewriteRemoveAtomizedExpr.getExpression(child, algebra,
                                    algebraPrepareContext, variableToXQTypeMapping, exprInfo);

                            expression = ExprReplaceVarName.replace(expression, variable, atomizedExpression, true);
                            setExpression(operator, expression, exprInfo);
                            // Recomputing the operator's variables after each replacement keeps
                            // getExpressionVariables in step with the new expression for the next
                            // pass.
                            operator.calculateVariables();

                            isChanged = true;
                            // Another full pass follows, since the inserted expression may bring
                            // in variables that are themselves registered.
                            repeat = true;
                        }
                    }
                    else if (xlet != null && allVariablesUsedInXSelectXIfOnly.contains(variable))
                    {
                        // Second case: variables used only in XSelects and XIfs. Substitution
                        // needs the XLet's common source id to be the built-in XQuery one and the
                        // same source info object as the operator; otherwise continue moves to the
                        // next variable.
                        SourceId sourceId = SourceId.getCommonSourceId(algebraPrepareContext, xlet);
                        if (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY || operator.getSourceInfo() != xlet.getSourceInfo())
                            continue;

                        /* 16: XDM sequence */
                        XOperator child = xlet.getChild();
                        // Subtrees rooted at an XUngroup, or containing an operator that
                        // isRemoveAllowed rejects, are not inlined.
                        if (child.getOperatorKind() == XOperator.XUNGROUP || !RewriteRemoveAtomizedExpr.isRemoveAllowed(child))
                            continue;

                        /* replace variable by atomized expression for source optimization */
                        ExprInfo exprInfo = new ExprInfo();
                        Expression atomizedExpression = RewriteRemoveAtomizedExpr.getExpression(child, algebra,
                                algebraPrepareContext, variableToXQTypeMapping, exprInfo);

                        expression = ExprReplaceVarName.replace(expression, variable, atomizedExpression, true);
                        setExpression(operator, expression, exprInfo);
                        operator.calculateVariables();

                        isChanged = true;
                        repeat = true;
                    }
                }
            } while (repeat);

            // Any rewrite flags all variables for recalculation on the inherited flags and records
            // the change for rewrite's return value.
            if (isChanged)
            {
                recalculateVariablesFlags.setRecalculateAllVariables();
                this.isChanged = true;
            }

            return isChanged;
        }

        /**
         * Dispatches on operator kind to the matching getExpressionVariables; any other kind trips
         * the assertion, or yields null when assertions are disabled.
         */
        private Set getExpressionVariables(XOperator operator)
        {
            assert operator != null;

            switch (operator.getOperatorKind())
            {
            case XOperator.XIF:
                return ((XIf) operator).getExpressionVariables();
            case XOperator.XSELECT:
                return ((XSelect) operator).getExpressionVariables();
            case XOperator.XDJOIN:
                return ((XDJoin) operator).getExpressionVariables();
            case XOperator.XJOIN:
                return ((XJoin) operator).getExpressionVariables();
            default:
                assert false;
                return null;
            }
        }

        /**
         * Stores the rewritten expression with its exprInfo on an XIf or XSelect; the assertion
         * rejects any other kind.
         */
        private void setExpression(XOperator operator, Expression expression, ExprInfo exprInfo)
                throws XQueryException
        {
            assert operator != null;
            assert exprInfo != null;

            switch (operator.getOperatorKind())
            {
            case XOperator.XIF:
                ((XIf) operator).setExpression(expression, exprInfo);
                break;
            case XOperator.XSELECT:
                ((XSelect) operator).setExpression(expression, exprInfo);
                break;
            default:
                assert false;
            }
        }
    }

    /**
     * Inlines and/or/comparison expressions into XSelect expressions. The expression is taken
     * directly from the XEvaluate under the binding XLet, so no subtree conversion, type check or
     * source check is done. Visibility of bindings follows the same rules as the XSelect-XIf
     * visitor: an XLet registers after its subtree, and an XLet over an XReturn restores entries
     * removed below it.
     */
    private static class RewriteRemoveAtomizedOrAndCmpExprXSelectVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
    {
        private XOperator root;

        private AlgebraPrepareContext algebraPrepareContext;

        private HashMap variableToXLetMapping;

        private boolean isChanged;

        /**
         * Resets per-run state, including the inherited algebra and varNameGenerator fields, and
         * walks the tree from the root.
         */
        private boolean rewrite(Algebra algebra)
                throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getNrOfSelects() > 0;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;

            this.algebra = algebra;
            this.root = algebra.getRoot();
            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
            this.variableToXLetMapping = new HashMap();
            this.isChanged = false;

            root.accept(this);

            return isChanged;
        }

        public void visit(XLet operator)
                throws XQueryException
        {
            /* 9: XReturn */
            boolean isXReturnChild = (operator.getChild().getOperatorKind() == XOperator.XRETURN);

            /* protect the variableToXLetMapping variable */
            HashMap variableToXLetMapping = isXReturnChild ? (HashMap) this.variableToXLetMapping.clone() : null;
            super.visit(operator);

            if (!operator.hasTypeDeclaration() && !operator.isCopy())
            {
                /* 2: XEvaluate */
                XOperator child = operator.getChild();
                if (child.getOperatorKind() == XOperator.XEVALUATE)
                {
                    XEvaluate xevaluate = (XEvaluate) child;
                    Expression expression = xevaluate.getExpression();
                    if (!expression.hasMediatorEvaluatePragma() && ExprUtil.isAndOrComparison(expression))
                    {
                        this.variableToXLetMapping.put(operator.getTargetVariable(), operator);
                    }
                }
            }

            /* restore the variableToXLetMapping variable */
            if (isXReturnChild)
                this.variableToXLetMapping.putAll(variableToXLetMapping);
        }

        public void visit(XSelect operator)
                throws XQueryException
        {
            super.visit(operator);

            // The XSelect is marked push-allowed only when at least one variable was replaced.
            if (!variableToXLetMapping.isEmpty() && handle(operator))
                operator.setPushAllowed(true);
        }

        /**
         * Replaces each expression variable bound by a registered XLet with that XLet's XEvaluate
         * expression, repeating until a pass replaces nothing. Example: with $c registered for
         * XEvaluate($x > 5) and $x not registered, an XSelect testing $c and $d becomes ($x > 5)
         * and $d, and the next pass finds nothing to replace and stops.
         */
        private boolean handle(XSelect operator)
                throws XQueryException
        {
            assert operator != null;
            assert variableToXLetMapping != null;
            assert !variableToXLetMapping.isEmpty();

            boolean repeat = false;
            boolean isChanged = false;

            do
            {
                repeat = false;

                Expression expression = operator.getExpression();

                Set expressionVariables = operator.getExpressionVariables();
                for (Iterator it = expressionVariables.iterator(); it.hasNext();)
                {
                    String variable = (String) it.next();
                    if (variableToXLetMapping.containsKey(variable))
                    {
                        XLet xlet = (XLet) variableToXLetMapping.get(variable);
                        // The cast holds because visit(XLet) registers only XLets whose child is
                        // an XEvaluate.
                        XEvaluate child = (XEvaluate) xlet.getChild();
                        Expression atomizedExpression = child.getExpression();

                        /* replaced variable by AND, OR or comparison expression */
                        expression = ExprReplaceVarName.replace(expression, variable, atomizedExpression, true);
                        // Unlike the other visitor, setExpression takes no exprInfo here;
                        // calculateVariables refreshes the variable set for the next pass.
                        operator.setExpression(expression);
                        operator.calculateVariables();

                        isChanged = true;
                        repeat = true;
                    }
                }
            } while (repeat);

            if (isChanged)
            {
                // Any replacement flags all variables for recalculation and marks the run as
                // changed.
                recalculateVariablesFlags.setRecalculateAllVariables();
                this.isChanged = true;
            }

            return isChanged;
        }
    }

    /**
     * Decides whether a subtree may be converted to an expression and inlined. The flag starts
     * true and is only ever set to false, so one blocking operator anywhere in the visited subtree
     * decides the result.
     */
    private static class AlgebraIsRemoveAllowedVisitor extends AlgebraPreOrderVisitor
    {
        private boolean isRemoveAllowed;

        private boolean isRemoveAllowed(XOperator root)
                throws XQueryException
        {
            assert root != null;

            isRemoveAllowed = true;
            root.accept(this);

            return isRemoveAllowed;
        }

        public void visit(XEvaluate operator)
                throws XQueryException
        {
            Expression expression = operator.getExpression();

            /* evaluate with a mediator pragma, fn:put, http or serialize may not be substituted */
            boolean hasMediatorEvaluatePragma = expression.hasMediatorEvaluatePragma();
            if (hasMediatorEvaluatePragma)
            {
                isRemoveAllowed = false;
            }
            else if (ExprUtil.isFnPut(expression))
            {
                isRemoveAllowed = false;
            }
            else if (ExprUtil.isElleFenHttp(expression))
            {
                isRemoveAllowed = false;
            }
            else if (ExprUtil.isEllefenSerialize(expression))
            {
                isRemoveAllowed = false;
            }
        }

        public void visit(XFunction operator)
                throws XQueryException
        {
            // An XFunction blocks substitution unless it is pass-through and
            // AlgebraUtil.isAllAtomicArgumentMaxOne accepts it.
            if (!operator.isPassThrough() || !AlgebraUtil.isAllAtomicArgumentMaxOne(operator))
                isRemoveAllowed = false;

            // Any source listed as not supporting the function's expression blocks substitution
            // too.
            if (operator.getExprInfo().getSourcesNotSupportingExpression().hasNext())
                isRemoveAllowed = false;

            // So does a function without expression variables.
            if (operator.getExpressionVariables().isEmpty())
                isRemoveAllowed = false;
        }

        public void visit(XLet operator)
                throws XQueryException
        {
            isRemoveAllowed = false; /* substitution is not allowed if a let variable occurs in the relative subtree */
        }

        public void visit(XRename operator)
                throws XQueryException
        {
            // An XRename anywhere in the subtree blocks substitution as well.
            isRemoveAllowed = false;
        }

        public void visit(XSource operator)
                throws XQueryException
        {
            isRemoveAllowed = false; /* substitution is not allowed if a source is defined in the relative subtree */
        }

        public void visit(XUpdate operator)
                throws XQueryException
        {
            isRemoveAllowed = false; /* substitution is not allowed if an XUpdate occurs in the relative subtree */
        }
    }

    /**
     * Sets static types on variable references in an expression. Variables are matched by the
     * local part of their QName only, and each matched name must have a type in the mapping.
     */
    private static class ExprSetXQTypeExternalVariablesVisitor extends ExprAllVisitor
    {
        private Set allExternalVariables;

        private Map variableToXQTypeMapping;

        private void setXQTypesExternalVariables(Expression expression, Set allExternalVariables, Map variableToXQTypeMapping)
                throws XQueryException
        {
            assert expression != null;
            assert allExternalVariables != null;
            assert !allExternalVariables.isEmpty();
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            this.allExternalVariables = allExternalVariables;
            this.variableToXQTypeMapping = variableToXQTypeMapping;

            expression.accept(this);
        }

        public void visit(VarName expression)
                throws XQueryException
        {
            // Nested expressions are visited first; then this reference is typed if its local name
            // is an external variable.
            super.visit(expression);

            QName qname = expression.getName();
            String localPart = qname.getLocalPart();
            if (allExternalVariables.contains(localPart))
            {
                /* retrieve type of variable */
                XQType xqtype = (XQType) variableToXQTypeMapping.get(localPart);
                assert xqtype != null;

                /* set type of variable */
                expression.setXQType(xqtype);
            }
        }
    }

    /**
     * Finds variables whose uses all occur in XSelect and XIf expressions. Uses are counted per
     * region in variableToCounterMappingUsed and, at each region end, compared with the plan-wide
     * totals.
     */
    private static class AlgebraGetAllVariablesUsedInXSelectXIfOnlyVisitor extends AlgebraPreOrderVisitor
    {
        private Set allVariablesUsedInXSelectXIfOnly;

        /**
         * Uses counted since the last flush; cleared after each comparison.
         */
        private Map variableToCounterMappingUsed;

        /**
         * Plan-wide use count per variable, as passed in; only read here.
         */
        private Map variableToCounterMappingTotal;

        private Set getAllVariablesUsedInXSelectXIfOnly(XOperator root, Map variableToCounterMapping)
                throws XQueryException
        {
            assert root != null;
            assert variableToCounterMapping != null;
            assert !variableToCounterMapping.isEmpty();

            variableToCounterMappingUsed = new HashMap();
            variableToCounterMappingTotal = variableToCounterMapping;
            allVariablesUsedInXSelectXIfOnly = new HashSet();

            root.accept(this);

            return allVariablesUsedInXSelectXIfOnly;
        }

        public void visit(XIf operator)
                throws XQueryException
        {
            // An XIf counts its test-clause variables and flushes at once, before its branches are
            // visited.
            handle(operator.getExpressionVariables());
            getAllVariablesUsedInXSelectXIfOnly();
            super.visit(operator);
        }

        public void visit(XSelect operator)
                throws XQueryException
        {
            // Example: $a used once in an outer XSelect and once in the XSelect directly below it,
            // with a total of 2: the outer adds 1 without flushing, the inner adds 1 and flushes,
            // 2 equals 2, so $a is collected. With a total of 3 it is not.
            handle(operator.getExpressionVariables());

            /* uses are collected across directly nested XSelects (10: XSelect) */
            if (operator.getChild().getOperatorKind() != XOperator.XSELECT)
                getAllVariablesUsedInXSelectXIfOnly();

            super.visit(operator);
        }

        private void handle(Set allExpressionVariables)
        {
            assert allExpressionVariables != null;

            for (Iterator it = allExpressionVariables.iterator(); it.hasNext();)
            {
                String variable = (String) it.next();
                handle(variable);
            }
        }

        private void handle(String variable)
        {
            assert variable != null;

            Counter.increase(variableToCounterMappingUsed, variable);
        }

        /**
         * Moves each variable whose per-region count equals its plan-wide total into the result
         * set, then clears the per-region counts. A variable missing from the totals, or counted
         * more often than its total, violates the assertions.
         */
        private void getAllVariablesUsedInXSelectXIfOnly()
        {
            assert variableToCounterMappingUsed != null;
            assert variableToCounterMappingTotal != null;
            assert !variableToCounterMappingTotal.isEmpty();
            assert allVariablesUsedInXSelectXIfOnly != null;

            for (Iterator it = variableToCounterMappingUsed.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                String variable = (String) entry.getKey();
                Counter counter1 = (Counter) entry.getValue();

                /* find total number of uses for the variable */
                Counter counter2 = (Counter) variableToCounterMappingTotal.get(variable);
                assert counter2 != null;
                assert counter2.counter >= counter1.counter;
                if (counter1.counter == counter2.counter)
                {
                    boolean isAdded = allVariablesUsedInXSelectXIfOnly.add(variable);
                    // A variable may reach its full count in one region only, so adding it twice
                    // trips this assertion.
                    assert isAdded;
                }
            }

            variableToCounterMappingUsed.clear();
        }
    }

    /**
     * Collapses XLet-XEvaluate patterns into one XEvaluate after each operator's subtree is
     * visited, by assigning the replacement to the inherited substitute field. It handles an
     * XDJoin without expression whose left side binds variables used once by the right
     * XLet-XEvaluate, and an XIf whose two branches are each an XReturn over an untyped XLet over
     * a simple leaf.
     */
    private static class RewriteRemoveAtomizedExprModuleVisitor extends AlgebraPreOrderSubstituteVisitor
    {
        private Algebra algebra;

        private AlgebraPrepareContext algebraPrepareContext;

        private Map variableToXQTypeMapping;

        /**
         * Set returned by algebra.getAllVariablesUsedOnce; a left-side XLet is merged only if its
         * target variable is in it.
         */
        private Set allVariablesUsedOnce;

        private boolean isChanged;

        private boolean rewrite(Algebra algebra, Map variableToXQTypeMapping)
                throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert variableToXQTypeMapping != null;
            assert !variableToXQTypeMapping.isEmpty();

            this.algebra = algebra;
            this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.variableToXQTypeMapping = variableToXQTypeMapping;
            this.allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            this.isChanged = false;

            XOperator root = algebra.getRoot();
            root.accept(this);

            return isChanged;
        }

        public void visit(XDJoin operator)
                throws XQueryException
        {
            super.visit(operator);

            // Only XDJoins without their own expression are merged.
            if (operator.getExpression() == null)
            {
                Set allExternalVariables = operator.getAllExternalVariables();
                // All external variables of the join must be atomic-typed, or there must be none;
                // isAllAtomicType is skipped for an empty set because it asserts non-empty input.
                if (allExternalVariables.isEmpty() || isAllAtomicType(allExternalVariables))
                {
                    Set allExternalVariablesRightChild = operator.getRightChild().getAllExternalVariables();
                    assert !allExternalVariablesRightChild.isEmpty();
                    // The right child must be an untyped XLet over an XEvaluate accepted by
                    // isXEvaluate, and the left child such an XLet or a tree of expression-less
                    // XJoins of them, each binding a variable the right child uses and that is
                    // used once in the plan.
                    if (isXLetXEvaluate(operator.getRightChild())
                            && isAllXLetXEvaluate(operator.getLeftChild(), allExternalVariablesRightChild))
                    {
                        ArrayList allXLet = getAllXLet(operator.getLeftChild());
                        XLet xlet = (XLet) operator.getRightChild();
                        XEvaluate xevaluate = (XEvaluate) xlet.getChild();
                        Expression expression = xevaluate.getExpression();

                        // Example: left $a := XEvaluate(1 + 2), right $b := XEvaluate($a * 2); the
                        // loop replaces $a and the right XEvaluate becomes (1 + 2) * 2.
                        for (Iterator it = allXLet.iterator(); it.hasNext();)
                        {
                            XLet next = (XLet) it.next();
                            XEvaluate child = (XEvaluate) next.getChild();
                            expression = ExprReplaceVarName.replace(expression, next.getTargetVariable(), child.getExpression(), true);
                        }

                        xevaluate.setExpression(expression);
                        xevaluate.calculateVariables();

                        // The XLet's variables are recomputed too, since its child's expression
                        // changed.
                        xlet.calculateVariables();

                        // The right XLet replaces the whole XDJoin, so the left subtree leaves the
                        // plan; declared variables are flagged for recalculation.
                        substitute = xlet;
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                        isChanged = true;
                    }
                }
            }
        }

        public void visit(XIf operator)
                throws XQueryException
        {
            super.visit(operator);

            /*
             * check if both branches match the pattern
             *
             *      XReturn
             *         |
             *       XLet
             *         |
             *      XEvaluate
             */

            Set allExternalVariables = getAllExternalVariablesNotUsedInTestClauseOnly(operator);
            // As for XDJoin, the atomic check is skipped on an empty set, which isAllAtomicType
            // would reject.
            if (allExternalVariables.isEmpty() || isAllAtomicType(allExternalVariables))
            {
                XOperator thenChild = operator.getThenChild();
                XOperator elseChild = operator.getElseChild();

                // The casts require both branches to be XReturn operators; any other kind throws
                // ClassCastException.
                if (isPattern((XReturn) thenChild) && isPattern((XReturn) elseChild))
                {
                    XOperator thenLeaf = getLeaf((XReturn) thenChild);
                    XOperator elseLeaf = getLeaf((XReturn) elseChild);

                    // The XReturn and XLet of each branch are cut away so the branches end in
                    // their leaves; this must happen before the expression is built from the XIf.
                    operator.setThenChild(thenLeaf);
                    operator.setElseChild(elseLeaf);

                    /* create expression */
                    Expression expression = RewriteRemoveAtomizedExpr.getExpression(operator, algebra, algebraPrepareContext,
                            variableToXQTypeMapping, null);

                    /* create XEvaluate var CAL */
                    substitute = AlgebraUtil.createXEvaluateVarQfyCal(operator.getTargetVariable(), expression, algebra);
                    // The XIf is replaced by an XEvaluate created for its target variable from the
                    // built expression.
                    isChanged = true;
                }
            }
        }

        /**
         * Takes the XIf's external variables minus those of its test clause, then adds back the
         * external variables of both branches. A variable used in the test and also in a branch is
         * therefore kept; one used only in the test is dropped.
         */
        private Set getAllExternalVariablesNotUsedInTestClauseOnly(XIf operator)
        {
            assert operator != null;

            Set allExternalVariables = new HashSet();
            allExternalVariables.addAll(operator.getAllExternalVariables());
            allExternalVariables.removeAll(operator.getExpressionVariables());
            allExternalVariables.addAll(operator.getThenChild().getAllExternalVariables());
            allExternalVariables.addAll(operator.getElseChild().getAllExternalVariables());
            return allExternalVariables;
        }

        /**
         * Returns true when each variable's type from the mapping is atomic, stopping at the first
         * non-atomic one. Every variable must have an entry in the mapping.
         */
        private boolean isAllAtomicType(Set allVariables)
        {
            assert allVariables != null;
            assert !allVariables.isEmpty();

            boolean isAllAtomicType = true;

            for (Iterator it = allVariables.iterator(); it.hasNext() && isAllAtomicType;)
            {
                String variable = (String) it.next();
                XQType xqtype = (XQType) variableToXQTypeMapping.get(variable);
                isAllAtomicType = xqtype.isAtomicType();
            }

            return isAllAtomicType;
        }

        private boolean isXEvaluate(XOperator operator)
                throws XQueryException
        {
            assert operator != null;

            /* 2: XEvaluate */
            if (operator.getOperatorKind() == XOperator.XEVALUATE)
            {
                XEvaluate xevaluate = (XEvaluate) operator;
                Expression expression = xevaluate.getExpression();

                if (!expression.hasMediatorEvaluatePragma() && !isExprWithPathExpr(expression)
                        && !ExprUtil.isEllefenSerialize(expression)
                        && !ExprUtil.isFnPut(expression)
                        && !ExprUtil.isElleFenHttp(expression))
                    return true;
            }

            return false;
        }

        private static boolean isExprWithPathExpr(Expression expression)
                throws XQueryException
        {
            assert expression != null;

            ExprIsExprWithPathExprVisitor visitor = new ExprIsExprWithPathExprVisitor();
            return visitor.isExprWithPathExpr(expression);
        }

        /**
         * Matches an XReturn over an untyped XLet whose child is an XUngroup, an XEvaluate
         * accepted by isXEvaluate, or an operator that AlgebraUtil.isXSequence accepts.
         */
        private boolean isPattern(XReturn operator)
                throws XQueryException
        {
            assert operator != null;

            boolean isPattern = false;

            XOperator child = operator.getChild();
            if (AlgebraUtil.isXLetWithoutTypeDecl(child))
            {
                XLet xlet = (XLet) child;
                XOperator leaf = xlet.getChild();
                isPattern = (leaf.getOperatorKind() == XOperator.XUNGROUP || isXEvaluate(leaf) || AlgebraUtil.isXSequence(leaf));
            }

            return isPattern;
        }

        /**
         * Returns the grandchild below the XReturn; a child other than an XLet is cast to XRename.
         */
        private XOperator getLeaf(XReturn operator)
        {
            assert operator != null;

            XOperator child = operator.getChild();

            /* 6: XLet */
            if (child.getOperatorKind() == XOperator.XLET)
            {
                XLet xlet = (XLet) child;
                return xlet.getChild();
            }
            else
            {
                XRename xrename = (XRename) child;
                return xrename.getChild();
            }
        }

        /**
         * True for an untyped XLet whose child passes isXEvaluate.
         */
        private boolean isXLetXEvaluate(XOperator operator)
                throws XQueryException
        {
            assert operator != null;

            boolean isPattern = false;

            if (AlgebraUtil.isXLetWithoutTypeDecl(operator))
            {
                XLet xlet = (XLet) operator;
                XOperator child = xlet.getChild();
                if (isXEvaluate(child))
                    isPattern = true;
            }

            return isPattern;
        }

        /**
         * Recursively checks that operator is an untyped XLet-XEvaluate binding a variable that is
         * in allExternalVariables and used once in the plan, or an XJoin without expression whose
         * two sides both pass. An XJoin with an expression fails.
         */
        private boolean isAllXLetXEvaluate(XOperator operator, Set allExternalVariables)
                throws XQueryException
        {
            assert operator != null;
            assert allExternalVariables != null;
            assert !allExternalVariables.isEmpty();

            boolean isPattern = false;

            /* 5: XJoin */
            if (operator.getOperatorKind() == XOperator.XJOIN)
            {
                XJoin xjoin = (XJoin) operator;
                if (xjoin.getExpression() == null)
                    isPattern = (isAllXLetXEvaluate(xjoin.getLeftChild(), allExternalVariables) && isAllXLetXEvaluate(
                            xjoin.getRightChild(), allExternalVariables));
            }
            else
            {
                if (isXLetXEvaluate(operator))
                {
                    XLet xlet = (XLet) operator;
                    String targetVariable = xlet.getTargetVariable();
                    if (allExternalVariables.contains(targetVariable) && allVariablesUsedOnce.contains(targetVariable))
                        isPattern = true;
                }
            }

            return isPattern;
        }

        /**
         * Flattens an XLet or a tree of XJoins into its XLets, left side before right; callers
         * pass only trees that isAllXLetXEvaluate accepted.
         */
        private ArrayList getAllXLet(XOperator operator)
        {
            assert operator != null;
            assert operator.getOperatorKind() == XOperator.XLET || operator.getOperatorKind() == XOperator.XJOIN;

            ArrayList allXLet = new ArrayList();
            if (operator.getOperatorKind() == XOperator.XLET)
            {
                allXLet.add(operator);
            }
            else
            {
                XJoin xjoin = (XJoin) operator;
                allXLet.addAll(getAllXLet(xjoin.getLeftChild()));
                allXLet.addAll(getAllXLet(xjoin.getRightChild()));
            }

            return allXLet;
        }
    }

    /**
     * Reports whether an expression contains a PathExpr. Once set, the flag stays true for the
     * call; the path's own subexpressions are not visited.
     */
    private static class ExprIsExprWithPathExprVisitor extends ExprAllVisitor
    {
        private boolean isExprWithPathExpr;

        private boolean isExprWithPathExpr(Expression expression)
                throws XQueryException
        {
            assert expression != null;

            isExprWithPathExpr = false;
            expression.accept(this);

            return isExprWithPathExpr;
        }

        public void visit(PathExpr expression)
                throws XQueryException
        {
            isExprWithPathExpr = true;
        }
    }
}
