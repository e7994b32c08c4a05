/*
 * Rewrites an operator algebra by joining the XLet operators that bind a variable next to the
 * operator that uses that variable, but only where the source and loop checks accept it. The
 * public rewrite method picks one of five strategies from the algorithm code and runs the matching
 * private visitor over the tree. It then copies the visitor's results into the inherited
 * isChanged, isCloned, isToRemove and recalculation flags, which the caller reads afterwards. When
 * a bound variable is used more than once, the visitors clone the XLets and give them fresh
 * variable names; otherwise they join in fresh copies and flag the originals for removal. The
 * prolog strategy instead turns referenced prolog variable algebras into XLets inside the main
 * algebra and merges every module static context into the main module.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.MediatorUtil;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own apart from the inherited result flags; each helper creates a fresh
 * visitor, so the visitors keep no mappings from one rewrite call to the next.
 */
public class RewriteVariableInlining extends RewriteRule {
    /**
     * Inline leading variables in XRename/XLet.
     */
    public static final int INLINE_XRENAME_XLET = 1;

    /**
     * Inline leading variables in XProject.
     */
    public static final int INLINE_XPROJECT = 2;

    /**
     * Inline leading variables in xselect for SQL sources.
     */
    public static final int INLINE_XSELECTSQL = 3;

    /**
     * Inline leading variables in xselect.
     */
    public static final int INLINE_XSELECT = 4;

    /**
     * Inline prolog variables.
     */
    public static final int INLINE_XDECLARE = 5;

    /**
     * Validates the algebra and its prepare context, resets isChanged and
     * isCalculateQuantifiersNeeded, then runs at most one inlining helper. A helper is skipped,
     * leaving isChanged false, when the algebra's counters show nothing it could act on. isCloned,
     * isUpdateStatisticsNeeded and isToRemove are assigned only inside the helpers, so a skipped
     * helper leaves them as they were.
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert (algebra != null);
        assert (algebra.getRoot() != null);
        assert (algebra.getAlgebraPrepareContext() != null);
        assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
        assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
        assert (algorithm == INLINE_XRENAME_XLET || algorithm == INLINE_XPROJECT
                || algorithm == INLINE_XSELECT || algorithm == INLINE_XSELECTSQL
                || algorithm == INLINE_XDECLARE);

        AlgebraPrepareContext algebraPrepareContext = algebra
                .getAlgebraPrepareContext();
        XOperator root = algebra.getRoot();
        assert (root.quantifierIsSet());

        isChanged = false;
        isCalculateQuantifiersNeeded = false;

        switch (algorithm) {
        case INLINE_XRENAME_XLET:
            // Runs unless the whole algebra has the builtin XQuery source and contains no
            // sequence; when a sequence is present it runs even for the builtin source, because
            // the visitor's sequence path has its own builtin-source check.
            if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY
                    || algebra.getNrOfSequence() > 0) {
                inlineXRenameXLet(algebra);
            }
            break;
        case INLINE_XPROJECT:
            if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
                inlineXProject(algebra);
            }
            break;
        case INLINE_XSELECTSQL:
            // SQL mode needs at least one SQL source or SQL adapter extension, plus at least one
            // XSelect; the visitor then inlines only variables whose common source is SQL.
            if (algebra.getNrOfSqlSources() > 0
                    || algebra.getNrOfSqlAdapterExtension() > 0) {
                if (algebra.getNrOfSelects() > 0) {
                    inlineXSelectSql(algebra);
                }
            }
            break;
        case INLINE_XSELECT:
            if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY) {
                if (algebra.getNrOfSelects() > 0) {
                    inlineXSelect(algebra);
                }
            }
            break;
        case INLINE_XDECLARE:
            // Requires function inlining to be enabled, which is checked by an assertion after a
            // cast to PrepareContextImpl; more than one algebra in the context means variable or
            // function algebras exist besides the main one.
            assert (((PrepareContextImpl) algebraPrepareContext)
                    .getInlineFunctions());
            // Only the main query algebra (type 0)
            if (algebra.getType() == Algebra.TYPE_MAIN) {
                if (algebraPrepareContext.getNrOfAlgebras() > 1) {
                    inlineXDeclare(algebra);
                }
            }
            break;
        default:
            assert (false);
        }
    }

    /**
     * Try to inline variables in XRename and XLet.
     * 
     * @param algebra
     *            The algebra to rewrite.
     * @throws XQueryException
     *             An error has occurred.
     */
    private void inlineXRenameXLet(Algebra algebra) throws XQueryException {
        assert (algebra != null);
        assert (algebra.getAlgebraPrepareContext() != null);

        RewriteXRenameXLetVariableInliningVisitor visitor = new RewriteXRenameXLetVariableInliningVisitor();
        // The visitor's own isChanged and isCloned fields are copied out; the assertion holds
        // because cloning only happens inside a successful replacement.
        isChanged = visitor.rewrite(algebra);
        isCalculateQuantifiersNeeded = false;
        isCloned = visitor.isCloned;
        assert ((isCloned && isChanged) || !isCloned);
        // Statistics and removal flags are copied only on a change, and statistics are requested
        // only when XLets were cloned.
        if (isChanged) {
            isCalculateQuantifiersNeeded = true;
            isUpdateStatisticsNeeded = isCloned;
            isToRemove = visitor.isToRemove;
        }
    }

    /**
     * Try to inline all external variables of XSource or SqlAdaperExtension in
     * the child of XSelect.
     * 
     * @param algebra
     *            The algebra to rewrite.
     * @throws XQueryException
     *             An error has occurred.
     */
    private void inlineXSelect(Algebra algebra) throws XQueryException {
        assert (algebra != null);
        assert (algebra.getAlgebraPrepareContext() != null);

        RewriteXSelectVariableInliningVisitor visitor = new RewriteXSelectVariableInliningVisitor();
        // False selects general mode, in which any single common source is accepted, not only SQL.
        isChanged = visitor.rewrite(algebra, false);
        isCalculateQuantifiersNeeded = false;
        isCloned = visitor.isCloned;
        assert ((isCloned && isChanged) || !isCloned);
        isUpdateStatisticsNeeded = isCloned;
        isToRemove = visitor.isToRemove;
        assert ((isToRemove && isChanged) || !isToRemove);
    }

    /**
     * Try to inline all external variables of SqlAdapterExtension in the child
     * of XSelect.
     * 
     * @param algebra
     *            The algebra to rewrite.
     * @throws XQueryException
     *             An error has occurred.
     */
    private void inlineXSelectSql(Algebra algebra) throws XQueryException {
        assert (algebra != null);
        assert (algebra.getAlgebraPrepareContext() != null);

        RewriteXSelectVariableInliningVisitor visitor = new RewriteXSelectVariableInliningVisitor();
        // True restricts inlining to variables whose common source is SQL.
        isChanged = visitor.rewrite(algebra, true);
        isCalculateQuantifiersNeeded = false;
        isCloned = visitor.isCloned;
        assert ((isCloned && isChanged) || !isCloned);
        isUpdateStatisticsNeeded = isCloned;
        isToRemove = visitor.isToRemove;
        assert ((isToRemove && isChanged) || !isToRemove);
    }

    /**
     * Try to inline the external variables of XProject.
     * 
     * @param algebra
     *            The algebra to rewrite.
     * @throws XQueryException
     *             An error has occurred.
     */
    private void inlineXProject(Algebra algebra) throws XQueryException {
        assert (algebra != null);
        assert (algebra.getAlgebraPrepareContext() != null);

        RewriteXProjectVariableInliningVisitor visitor = new RewriteXProjectVariableInliningVisitor();
        isChanged = visitor.rewrite(algebra);
        isCalculateQuantifiersNeeded = false;
        isCloned = visitor.isCloned;
        assert ((isCloned && isChanged) || !isCloned);
        // Unlike the XRename and XSelect helpers, statistics are requested on every change, not
        // only after cloning.
        isUpdateStatisticsNeeded = isChanged;
        isToRemove = visitor.isToRemove;
        assert ((isToRemove && isChanged) || !isToRemove);
    }

    /**
     * Inline prolog variables.
     * 
     * @param algebra
     *            The algebra to rewrite.
     * @throws XQueryException
     *             An error has occurred.
     */
    private void inlineXDeclare(Algebra algebra) throws XQueryException {
        assert (algebra != null);

        RewriteXDeclareVariableInliningVisitor visitor = new RewriteXDeclareVariableInliningVisitor();
        isChanged = visitor.rewrite(algebra);
        // A change sets the quantifier, statistics and clone flags together; the prolog visitor
        // reports no removal, so isToRemove keeps its previous value.
        isCalculateQuantifiersNeeded = isChanged;
        isUpdateStatisticsNeeded = isChanged;
        isCloned = isChanged;
    }

    /**
     * Delegates to AlgebraRemoveXDeclareVisitor, which marks the XDeclare inside clone for removal
     * and returns it, so the caller can carry its external variables over.
     */
    private static XDeclare removeXDeclare(Algebra algebra, XOperator clone,
            AlgebraPrepareContext algebraPrepareContext)
            throws XQueryException {
        assert (algebra != null);
        assert (algebra.getRoot() != null);
        assert (clone != null);
        assert (XDeclare.findXDeclare(clone) != null);

        AlgebraRemoveXDeclareVisitor visitor = new AlgebraRemoveXDeclareVisitor();
        return visitor.removeXDeclare(algebra, clone, algebraPrepareContext);
    }

    /**
     * Returns the clones in input order; the original XLets stay in the tree unchanged, and the
     * caller renames what the clones declare.
     */
    private static ArrayList cloneAllXLet(ArrayList allXLet)
            throws XQueryException {
        assert (allXLet != null);
        assert (!allXLet.isEmpty());

        ArrayList clonedOperators = new ArrayList();
        Iterator it = allXLet.iterator();
        while (it.hasNext()) {
            XLet xlet = (XLet) it.next();
            clonedOperators.add(xlet.cloneOperator());
        }
        return clonedOperators;
    }

    /**
     * Builds one new XLet per input through AlgebraUtil.createXLetVarQfyCal, keeping each target
     * variable name, in input order. Unlike cloneAllXLet, the names are not changed afterwards,
     * because the callers flag the originals for removal on this path.
     */
    private static ArrayList copyAllXLet(ArrayList allXLet, Algebra algebra)
            throws XQueryException {
        assert (allXLet != null);
        assert (!allXLet.isEmpty());

        ArrayList allXLetCopy = new ArrayList();
        Iterator it = allXLet.iterator();
        while (it.hasNext()) {
            XLet xlet = (XLet) it.next();
            XLet copy = AlgebraUtil
                    .createXLetVarQfyCal(xlet, xlet.getTargetVariable(),
                            algebra);
            allXLetCopy.add(copy);
        }
        return allXLetCopy;
    }

    /**
     * Returns true as soon as one target variable is missing from the used-once set; e.g. targets
     * {a, b} with used-once {a} give true when b is reached. The callers then clone and rename
     * instead of flagging the originals, so the original XLet stays for the variable's other uses.
     */
    private static boolean isToClone(ArrayList allXLet, Set allVariablesUsedOnce) {
        assert (allXLet != null);
        assert (!allXLet.isEmpty());
        assert (allVariablesUsedOnce != null);

        boolean isToClone = false;
        Iterator it = allXLet.iterator();
        while (it.hasNext() && !isToClone) {
            XLet xlet = (XLet) it.next();
            String targetVariable = xlet.getTargetVariable();
            isToClone = !allVariablesUsedOnce.contains(targetVariable);
        }
        return isToClone;
    }

    /**
     * Applied only to fresh copies; a scope-sensitive copy keeps whatever push flag it was built
     * with.
     */
    private static void setPushAllowedFlag(ArrayList allXLet) {
        assert (allXLet != null);

        Iterator it = allXLet.iterator();
        while (it.hasNext()) {
            XLet xlet = (XLet) it.next();
            if (!xlet.isScopeSensitive()) {
                xlet.setPushAllowed(true);
            }
        }
    }

    /**
     * Applied to the originals on the copy path only; callers also set isToRemove so the rule's
     * caller learns that flagged operators exist.
     */
    private static void setToRemoveFlag(ArrayList allXLet) {
        assert (allXLet != null);

        Iterator it = allXLet.iterator();
        while (it.hasNext()) {
            XLet xlet = (XLet) it.next();
            xlet.setToRemove(true);
        }
    }

    /**
     * Collects the XLets binding variablesToInline and, transitively, the XLets binding their
     * external variables; AlgebraGetAllXLetToInlineVisitor describes the resulting order.
     */
    private static ArrayList getAllXLetToInline(XOperator root,
            Set variablesToInline) throws XQueryException {
        assert (root != null);
        assert (variablesToInline != null);
        assert (!variablesToInline.isEmpty());

        AlgebraGetAllXLetToInlineVisitor visitor = new AlgebraGetAllXLetToInlineVisitor();
        return visitor.getAllXLetToInline(variablesToInline, root);
    }

    /**
     * Visitor for the XRename/XLet strategy. It walks the tree once, tracking a loop level and
     * every XLet seen so far. After it has visited a loop-quantified XRename, an XLet over an SQL
     * update or delete, or an ungroup branch of a sequence, it picks the variables it may inline
     * and sets substitute to an XDJoin of their XLets with that operator.
     */
    private static class RewriteXRenameXLetVariableInliningVisitor extends
            AlgebraPreOrderSubstituteRemoveVisitor {
        /**
         * Variable name to SourceId, computed for the current tree and extended by updateMappings
         * when clones are renamed.
         */
        private Map variableToSourceMapping;
        private AlgebraPrepareContext algebraPrepareContext;
        private boolean isChanged;
        private boolean isCloned;
        private Map variableToLoopMapping; // String --> Integer
        /**
         * Current loop level: counts XRenames outside XQuantify whose subtree has been visited.
         * XLet and XReturn visits save and restore it, so levels raised inside their subtrees do
         * not reach the operators after them.
         */
        private int loopCount;
        /**
         * Variables the algebra reports as used once; only their XLets can be moved rather than
         * cloned, and file sources accept only these.
         */
        private Set allVariablesUsedOnce;
        private Map variableToOperatorMapping; // String --> Operator
        /**
         * XLet or XRename children of XReturns that an enclosing XSequence registered because they
         * sit over an XUngroup; each entry is removed once that operator has gone through the
         * sequence path.
         */
        private ArrayList allXUngroupChildrenOfSequence;
        /**
         * Every XLet visited so far, in visit order; getAllXLet filters it by the chosen
         * variables.
         */
        private ArrayList allXLet;
        private boolean isToRemove;
        /**
         * Typeswitch variables of the XIf operators whose subtree is currently being visited; they
         * cannot be inlined there.
         */
        private Set allVariablesNotAllowedToInline;

        private RewriteXRenameXLetVariableInliningVisitor() {
            loopCount = 0;
        }

        /**
         * Builds the source, declaration and loop mappings fresh for this tree, then visits it. A
         * substitute still set after the visit replaces the root. Returns whether any operator was
         * replaced.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (algebra.getAllVariablesUsedOnce() != null);
            assert (algebra.getAlgebraPrepareContext() != null);
            assert (algebra.getAlgebraPrepareContext()
                    .getAlgebraVarNameGenerator() != null);

            this.algebra = algebra;
            XOperator root = algebra.getRoot();

            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            calculateQuantifiers = true;
            varNameGenerator = algebraPrepareContext
                    .getAlgebraVarNameGenerator();
            assert (varNameGenerator != null);

            isChanged = false;
            isCloned = false;

            variableToSourceMapping = AlgebraGetVariableToSourceIdMapping
                    .getVariableToSourceIdMapping(root, algebraPrepareContext);
            variableToLoopMapping = new HashMap();
            loopCount = 0;
            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            variableToOperatorMapping = AlgebraCalculateVariableDecl
                    .calculateVariableDecl(root);
            allXUngroupChildrenOfSequence = new ArrayList();
            allXLet = new ArrayList();
            isToRemove = false;
            allVariablesNotAllowedToInline = new HashSet(); // XIfTypeswitch

            root.accept(this);
            if (substitute != null) {
                assert (isChanged);
                this.algebra.setRoot(substitute);
            }

            return isChanged;
        }

        /**
         * For a typeswitch XIf, its single expression variable is blocked while the subtree is
         * visited. isAdded guards the removal: if an enclosing typeswitch already blocked the same
         * variable, add returns false, so the inner XIf leaves the entry and the variable stays
         * blocked until the outer XIf finishes.
         */
        public void visit(XIf operator) throws XQueryException {
            boolean isAdded = false;
            String variable;
            if (AlgebraUtil.isTypeSwitch(operator)
                    && !operator.getExpressionVariables().isEmpty()) {
                assert (operator.getExpressionVariables().size() == 1);
                variable = (String) operator.getExpressionVariables()
                        .iterator().next();
                isAdded = allVariablesNotAllowedToInline.add(variable);
            }

            super.visit(operator);

            if (isAdded) {
                variable = (String) operator.getExpressionVariables()
                        .iterator().next();
                boolean isRemoved = allVariablesNotAllowedToInline
                        .remove(variable);
                assert (isRemoved);
            }
        }

        /**
         * Records the XLet and the loop level at which it binds its target before its subtree is
         * visited, so later checks can compare levels. After the subtree, an XLet over an SQL
         * delete or update tries to inline the variable passed as that function's first argument;
         * otherwise an XLet registered by a sequence takes the sequence path with its XUngroup's
         * source variable.
         */
        public void visit(XLet operator) throws XQueryException {
            allXLet.add(operator);
            // Saved so that XRenames inside this XLet's subtree do not raise the level seen by the
            // operators after it.
            int loopCount = this.loopCount;
            variableToLoopMapping.put(operator.getTargetVariable(), new Integer(
                    this.loopCount));
            super.visit(operator);
            this.loopCount = loopCount;

            if (AlgebraUtil.isXFunctionWithSqlUpdate(operator.getChild())) {
                XFunction xfunction = (XFunction) operator.getChild();
                FunctionCall functionCall = (FunctionCall) xfunction
                        .getExpression();
                if (ExprUtil.isSqlDelete(functionCall)
                        || ExprUtil.isSqlUpdate(functionCall)) {
                    assert (xfunction.nrOfArguments() > 0);
                    assert (xfunction.isVariable(0));
                    String variable = (String) xfunction.getArguments().get(0);
                    assert (variable != null);
                    tryToInline(operator, variable);
                }
            } else if (allXUngroupChildrenOfSequence.contains(operator)) {
                XUngroup xungroup = (XUngroup) operator.getChild();
                String sourceVariable = xungroup.getSourceVariable();
                tryToInlineForSequence(operator, sourceVariable);
                boolean isRemoved = allXUngroupChildrenOfSequence
                        .remove(operator);
                assert (isRemoved);
            }
        }

        public void visit(XRename operator) throws XQueryException {
            assert (operator.quantifierIsSet());

            super.visit(operator);
            // Only XRenames outside XQuantify with a zero-or-more, one-or-more or zero-or-one
            // quantifier try inlining; those registered by a sequence use the sequence path, and
            // the others use the general check over all their external variables.
            if (!operator.isChildOfXQuantify()) {
                // Loop quantifiers
                if (operator.getQuantifier() == Quantifier.ZERO_OR_MORE
                        || operator.getQuantifier() == Quantifier.ONE_OR_MORE
                        || operator.getQuantifier() == Quantifier.ZERO_OR_ONE) {
                    Set allExternalVariables = operator
                            .getAllExternalVariables();
                    if (!allExternalVariables.isEmpty()) {
                        if (!allXUngroupChildrenOfSequence.contains(operator)) {
                            tryToInline(operator, allExternalVariables);
                        } else {
                            XUngroup xungroup = (XUngroup) operator.getChild();
                            String sourceVariable = xungroup
                                    .getSourceVariable();
                            tryToInlineForSequence(operator, sourceVariable);
                            boolean isRemoved = allXUngroupChildrenOfSequence
                                    .remove(operator);
                            assert (isRemoved);
                        }
                    }
                }
            }

            // The level is raised only after the check above, so operators visited after this
            // XRename see one more level.
            if (!operator.isChildOfXQuantify()) {
                loopCount++;
            }
        }

        /**
         * Restores the level after the subtree, so XRenames inside an XReturn do not count for the
         * operators after it.
         */
        public void visit(XReturn operator) throws XQueryException {
            int loopCount = this.loopCount;
            super.visit(operator);
            this.loopCount = loopCount;
        }

        /**
         * Registers XReturn-XLet-XUngroup and XReturn-XRename-XUngroup children before their
         * visit, so that the middle operator takes the sequence path once its own visit runs.
         */
        public void visit(XSequence operator) throws XQueryException {
            Iterator it = operator.iterator();
            while (it.hasNext()) {
                XOperator child = (XOperator) it.next();
                if (AlgebraUtil.isXReturnXLetXUngroup(child)) {
                    XReturn xreturn = (XReturn) child;
                    allXUngroupChildrenOfSequence.add(xreturn.getChild());
                } else if (AlgebraUtil.isXReturnXRenameXUngroup(child)) {
                    XReturn xreturn = (XReturn) child;
                    allXUngroupChildrenOfSequence.add(xreturn.getChild());
                }
            }
            super.visit(operator);
        }

        /**
         * A loop-invariant operator is allowed. An XLet that is not loop invariant is allowed only
         * if it binds at the current loop level, and never when it is scope sensitive and its
         * variable is used more than once. Any other operator that is not loop invariant is
         * refused.
         */
        private boolean isInliningAllowed(XOperator operator)
                throws XQueryException {
            assert (operator != null);

            boolean isInliningAllowed = false;
            if (AlgebraUtil.isLoopInvariant(operator)) {
                isInliningAllowed = true;
            } else if (operator.getOperatorKind() == XOperator.XLET) { // XLet
                XLet xlet = (XLet) operator;
                String targetVariable = xlet.getTargetVariable();
                assert (variableToLoopMapping.containsKey(targetVariable));
                if (xlet.isScopeSensitive()
                        && !allVariablesUsedOnce.contains(targetVariable)) {
                    // Do Nothing
                } else {
                    int loopCount = ((Integer) variableToLoopMapping
                            .get(targetVariable)).intValue();
                    if (loopCount == this.loopCount) {
                        isInliningAllowed = true;
                    }
                }
            }

            return isInliningAllowed;
        }

        /**
         * Entry check for one variable against its own source. Typeswitch variables and variables
         * without a single source are refused, and a file source accepts only used-once variables;
         * the rest is judged by the operator check. Precondition: the variable is not yet in
         * variablesToInline.
         */
        private boolean isInliningAllowed(String variable,
                Set variablesToInline) throws XQueryException {
            assert (variable != null);
            assert (variablesToInline != null);
            assert (!variablesToInline.contains(variable));

            if (allVariablesNotAllowedToInline.contains(variable)) {
                return false;
            }

            SourceId sourceId = (SourceId) variableToSourceMapping
                    .get(variable);
            if (!AlgebraUtil.isSingleSource(sourceId)) {
                return false;
            }
            if (sourceId.isFile()) {
                if (!allVariablesUsedOnce.contains(variable)) {
                    return false;
                }
            }

            assert (variableToOperatorMapping.containsKey(variable));
            XOperator operatorDeclaringVariable = (XOperator) variableToOperatorMapping
                    .get(variable);
            assert (operatorDeclaringVariable != null);

            return isInliningAllowed(variable, operatorDeclaringVariable,
                    sourceId, variablesToInline);
        }

        /**
         * Check for a dependency of an operator being inlined into sourceId. The variable's own
         * source and its common source with sourceId must both be single, and a file common source
         * needs a used-once variable. The operator check then uses the outer sourceId, not the
         * common one, so deeper dependencies are judged against the same target source.
         */
        private boolean isInliningAllowed(String variable, SourceId sourceId,
                Set variablesToInline) throws XQueryException {
            assert (variable != null);
            assert (sourceId != null);
            assert (sourceId != SourceId.SOURCEID_NONE);
            assert (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
            assert (variablesToInline != null);
            assert (!variablesToInline.contains(variable));

            SourceId sourceIdVariable = (SourceId) variableToSourceMapping
                    .get(variable);
            if (!AlgebraUtil.isSingleSource(sourceIdVariable)) {
                return false;
            }
            SourceId commonSourceId = SourceId.getCommonSourceId(
                    sourceIdVariable, sourceId);
            if (!AlgebraUtil.isSingleSource(commonSourceId)) {
                return false;
            }
            if (commonSourceId.isFile()) {
                if (!allVariablesUsedOnce.contains(variable)) {
                    return false;
                }
            }

            assert (variableToOperatorMapping.containsKey(variable));
            XOperator operatorDeclaringVariable = (XOperator) variableToOperatorMapping
                    .get(variable);
            assert (operatorDeclaringVariable != null);

            return isInliningAllowed(variable, operatorDeclaringVariable,
                    sourceId, variablesToInline);
        }

        /**
         * Operator check shared by both entries. After the loop-level, source-combination and
         * support checks, an operator without external variables is accepted. Otherwise each
         * external variable is tried recursively against a scratch copy of variablesToInline, and
         * the copy is merged back only on success, so a refusal leaves the caller's set unchanged.
         * The variable itself is not added here; the caller adds it.
         */
        private boolean isInliningAllowed(String variable,
                XOperator operator, SourceId sourceId, Set variablesToInline)
                throws XQueryException {
            assert (variable != null);
            assert (operator != null);
            assert (sourceId != null);
            assert (sourceId != SourceId.SOURCEID_NONE);
            assert (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
            assert (variablesToInline != null);

            SourceId sourceId1;
            SourceId sourceId2;

            if (!isInliningAllowed(operator)) {
                return false;
            }

            sourceId1 = SourceId.getCommonSourceId(algebraPrepareContext,
                    operator);
            sourceId2 = SourceId.getCommonSourceId(sourceId, sourceId1);
            if (!AlgebraUtil.isSingleSource(sourceId2)) {
                return false;
            }
            if (!SourceId.isAlgebraSupportedBySource(sourceId, operator,
                    algebra)) {
                return false;
            }

            if (operator.getAllExternalVariables().isEmpty()) {
                return true;
            }

            boolean isInliningAllowed = true;
            boolean hasXSourceXFunction = hasXSourceXFunction(operator);
            // Counts the external variables that are inlined along, whether newly accepted or
            // already chosen; e.g. externals {x, y} with x accepted and y refused give 1.
            int nrOfVariablesToInline = 0;
            Set tempVariablesToInline = new HashSet();
            tempVariablesToInline.addAll(variablesToInline);
            Iterator it = operator.getAllExternalVariables().iterator();
            while (it.hasNext()) {
                String extVar = (String) it.next();
                if (!tempVariablesToInline.contains(extVar)) {
                    if (isInliningAllowed(extVar, sourceId,
                            tempVariablesToInline)) {
                        tempVariablesToInline.add(extVar);
                        nrOfVariablesToInline++;
                    }
                } else {
                    nrOfVariablesToInline++;
                }
            }
            // An operator whose external variables would all stay outside is refused, unless its
            // subtree contains an XSource or an XFunction.
            if (nrOfVariablesToInline == 0 && !hasXSourceXFunction) {
                isInliningAllowed = false;
            }

            // External variables left outside must still have a declaration type that the target
            // source supports; the first unsupported one ends the loop and refuses the operator.
            if (isInliningAllowed) {
                it = operator.getAllExternalVariables().iterator();
                while (it.hasNext() && isInliningAllowed) {
                    String extVar = (String) it.next();
                    if (!tempVariablesToInline.contains(extVar)) {
                        assert (variableToOperatorMapping
                                .containsKey(extVar));
                        XOperator operatorDeclaringVariable = (XOperator) variableToOperatorMapping
                                .get(extVar);
                        assert (operatorDeclaringVariable != null);
                        XQType xqtype = AlgebraGetXQTypeVariable
                                .getXQTypeVariableDeclaration(
                                        operatorDeclaringVariable, extVar);
                        isInliningAllowed = SourceId.supports(sourceId,
                                xqtype, algebraPrepareContext);
                    }
                }
            }

            if (isInliningAllowed) {
                variablesToInline.addAll(tempVariablesToInline);
            }
            return isInliningAllowed;
        }

        /**
         * Pre-order search of the operator and its subtree for any XFunction or XSource.
         */
        private boolean hasXSourceXFunction(XOperator operator)
                throws XQueryException {
            assert (operator != null);
            
            AlgebraHasXSourceXFunctionVisitor visitor = new AlgebraHasXSourceXFunctionVisitor();
            return visitor.hasXSourceXFunction(operator);
        }

        /**
         * The local list hides the field of the same name. The result keeps the field's visit
         * order and holds only XLets whose target was chosen; chosen variables bound by other
         * operator kinds produce no entry.
         */
        private ArrayList getAllXLet(Set variablesToInline)
                throws XQueryException {
            assert (variablesToInline != null);
            assert (!variablesToInline.isEmpty());
            assert (allXLet != null);
            assert (!allXLet.isEmpty());

            ArrayList allXLet = new ArrayList();
            Iterator it = this.allXLet.iterator();
            while (it.hasNext()) {
                XLet xlet = (XLet) it.next();
                if (variablesToInline.contains(xlet.getTargetVariable())) {
                    allXLet.add(xlet);
                }
            }
            return allXLet;
        }

        /**
         * Builds the XDJoin that replaces the operator: the left side joins the chosen XLets and
         * the right side is the operator. On the clone path the clones get fresh names, which are
         * also renamed in the operator where it references them, and the originals stay. On the
         * copy path the names are kept and the originals are flagged for removal, which is
         * reported through isToRemove.
         */
        private XDJoin inline(XOperator operator, ArrayList allXLetToInline)
                throws XQueryException {
            assert (operator != null);
            assert (operator.getOperatorKind() == XOperator.XRENAME || operator
                    .getOperatorKind() == XOperator.XLET);
            assert (allXLetToInline != null);
            assert (!allXLetToInline.isEmpty());
            XOperator leftChild;

            if (isToClone(allXLetToInline, allVariablesUsedOnce)) {
                isCloned = true;

                ArrayList allXLetClone = cloneAllXLet(allXLetToInline);
                leftChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(
                        allXLetClone, algebra);
                XOperator rightChild = operator;

                // Replace variables in leftChild (variables are from xlet)
                Set allDeclaredVariables = AlgebraGetAllDeclaredVariables
                        .getAllDeclaredVariables(leftChild);
                assert (!allDeclaredVariables.isEmpty());
                Iterator it = allDeclaredVariables.iterator();
                while (it.hasNext()) {
                    String oldVar = (String) it.next();
                    // Fresh names keep each declared variable unique in the tree, since the
                    // originals still declare the old names; updateMappings asserts that the new
                    // name had no declaring operator yet.
                    String newVar = varNameGenerator.newVarName();
                    leftChild = AlgebraReplaceVariable.replace(leftChild,
                            oldVar, newVar);
                    if (rightChild.getAllExternalVariables()
                            .contains(oldVar)) {
                        rightChild = AlgebraReplaceVariable.replace(rightChild,
                                oldVar, newVar);
                    }
                    XOperator operatorDeclaringVariable = AlgebraGetOperatorDeclaringVariable
                            .getOperatorDeclaringVariable(leftChild, newVar);
                    assert (operatorDeclaringVariable != null);
                    updateMappings(oldVar, newVar, operatorDeclaringVariable);
                }

                // Create xdjoin(leftChild, rightChild)
                return AlgebraUtil.createXDJoinVarQfyCal(leftChild, rightChild,
                        algebra);
            } else {
                isToRemove = true;
                
                ArrayList allXLetCopy = copyAllXLet(allXLetToInline,
                        algebra);
                setPushAllowedFlag(allXLetCopy);
                leftChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(
                        allXLetCopy, algebra);
                XOperator rightChild = operator;
                
                setToRemoveFlag(allXLetToInline);
                
                // Create xdjoin(leftChild, rightChild)
                return AlgebraUtil.createXDJoinVarQfyCal(leftChild, rightChild,
                        algebra);
            }
        }

        /**
         * Registers a renamed variable with the operator that declares it, gives it the old name's
         * source and adds the expression location mapping, so later checks in the same pass can
         * look the new name up.
         */
        private void updateMappings(String oldVar, String newVar,
                XOperator operator) {
            assert (oldVar != null);
            assert (newVar != null);
            assert (oldVar != newVar);
            assert (operator != null);
            Object ret;
            SourceId sourceId;

            ret = variableToOperatorMapping.put(newVar, operator);
            assert (ret == null);

            sourceId = (SourceId) variableToSourceMapping.get(oldVar);
            assert (sourceId != null);
            variableToSourceMapping.put(newVar, sourceId);

            AlgebraUtil.addExpressionLocationMapping(oldVar, newVar, algebra);
        }

        /**
         * Collects every external variable that passes the check, together with the dependencies
         * the check adds, then replaces the XRename with inline's XDJoin. A variable already added
         * as a dependency of an earlier one is skipped, which also keeps the precondition of
         * isInliningAllowed.
         */
        private void tryToInline(XRename operator, Set allExternalVariables)
                throws XQueryException {
            assert (operator != null);
            assert (allExternalVariables != null);
            assert (!allExternalVariables.isEmpty());

            // Find all xlet to inline.
            Set variablesToInline = new HashSet();
            Iterator it = allExternalVariables.iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();
                if (!variablesToInline.contains(variable)) {
                    if (isInliningAllowed(variable, variablesToInline)) {
                        variablesToInline.add(variable);
                    }
                }
            }
            if (!variablesToInline.isEmpty()) {
                assert (!SetUtility.intersectIsEmpty(variablesToInline,
                        allExternalVariables));
                ArrayList allXLet = getAllXLet(variablesToInline);
                substitute = inline(operator, allXLet);
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }
        }

        /**
         * Used for an XLet over an SQL update or delete: only the function's first-argument
         * variable, together with its dependencies, is considered.
         */
        private void tryToInline(XLet operator, String variable)
                throws XQueryException {
            assert (operator != null);
            assert (AlgebraUtil.isXLetXFunctionWithSqlUpdate(operator));
            assert (variable != null);

            // Try to inline variable.
            Set variablesToInline = new HashSet();
            if (isInliningAllowed(variable, variablesToInline)) {
                variablesToInline.add(variable);
            }
            if (!variablesToInline.isEmpty()) {
                ArrayList allXLet = getAllXLet(variablesToInline);
                substitute = inline(operator, allXLet);
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }
        }

        /**
         * Sequence path: the operator has exactly one external variable, the XUngroup source. If
         * the sequence check accepts it, that variable and any dependencies the check added are
         * inlined.
         */
        private void tryToInlineForSequence(XOperator operator, String variable)
                throws XQueryException {
            assert (operator != null);
            assert (AlgebraUtil.isXLetXUngroup(operator) || AlgebraUtil
                    .isXRenameXUngroup(operator));
            assert (variable != null);
            assert (operator.getAllExternalVariables().size() == 1);
            assert (operator.getAllExternalVariables().contains(variable));

            // Try to inline variable.
            Set variablesToInline = new HashSet();
            boolean isInliningAllowed = isInliningAllowedForSequence(variable,
                    variablesToInline);
            if (isInliningAllowed) {
                variablesToInline.add(variable);
                ArrayList allXLet = getAllXLet(variablesToInline);
                substitute = inline(operator, allXLet);
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }
        }

        /**
         * Only a used-once variable bound by an XLet qualifies; variables declared by XRename,
         * XWindow or XDeclare are refused.
         */
        private boolean isInliningAllowedForSequence(String variable,
                Set variablesToInline) throws XQueryException {
            assert (variable != null);
            assert (variablesToInline != null);

            XOperator operatorDeclaringVariable = (XOperator) variableToOperatorMapping
                    .get(variable);
            assert (operatorDeclaringVariable != null);
            assert (operatorDeclaringVariable.getOperatorKind() == XOperator.XLET
                    || operatorDeclaringVariable.getOperatorKind() == XOperator.XRENAME
                    || operatorDeclaringVariable.getOperatorKind() == XOperator.XWINDOW || operatorDeclaringVariable
                    .getOperatorKind() == XOperator.XDECLARE);
            boolean isInliningAllowed = allVariablesUsedOnce
                    .contains(variable)
                    && operatorDeclaringVariable.getOperatorKind() == XOperator.XLET
                    && isInliningAllowedForSequence(
                            (XLet) operatorDeclaringVariable, variablesToInline);

            return isInliningAllowed;
        }

        /**
         * Decides for one XLet and walks its external variables recursively. The condition reads
         * loopCount == 0 || ((invariant || not builtin) && (literal child || bound at the current
         * level)); e.g. at level 2, a builtin-source XLet that is not invariant is refused even
         * with a literal child. External variables bound by used-once XLets are checked the same
         * way and added to the set; those declared by XDeclare pass; any other refuses.
         */
        private boolean isInliningAllowedForSequence(XLet operator,
                Set variablesToInline) throws XQueryException {
            assert (operator != null);
            assert (variablesToInline != null);

            boolean isLoopInvariant = operator.isLoopInvariant();
            boolean isBuiltinSource = isBuiltinSource(operator);
            boolean isInliningAllowed = loopCount == 0
                    || (isLoopInvariant || !isBuiltinSource)
                    && (isLiteral(operator) || isCurrentLoop(operator.getTargetVariable()));

            Iterator it = operator.getAllExternalVariables().iterator();
            // The copy holds the entry contents of the caller's set, so a reset below restores
            // dependencies the caller had already accepted.
            Set variablesToInlineCopy = new HashSet(variablesToInline);

            while (it.hasNext() && isInliningAllowed) {
                String variable = (String) it.next();

                XOperator operatorDeclaringVariable = (XOperator) variableToOperatorMapping
                        .get(variable);
                assert (operatorDeclaringVariable != null);
                if (operatorDeclaringVariable.getOperatorKind() == XOperator.XLET
                        && allVariablesUsedOnce.contains(variable)) {
                    isInliningAllowed = isInliningAllowedForSequence(
                            (XLet) operatorDeclaringVariable, variablesToInline);
                    if (isInliningAllowed) {
                        variablesToInline.add(variable);
                    }
                } else if (operatorDeclaringVariable.getOperatorKind() != XOperator.XDECLARE) {
                    isInliningAllowed = false;
                }
            }
            // For a non-builtin source a refusal is turned into acceptance, so this method returns
            // true for every non-builtin XLet; dependencies that this call added are dropped again
            // so they stay outside.
            if (!isBuiltinSource && !isInliningAllowed) {
                isInliningAllowed = true;
                assert (variablesToInlineCopy.size() <= variablesToInline
                        .size());
                if (variablesToInlineCopy.size() < variablesToInline.size()) {
                    variablesToInline.clear();
                    variablesToInline.addAll(variablesToInlineCopy);
                }
            }

            return isInliningAllowed;
        }

        /**
         * Compares the level recorded when the XLet binding this variable was visited with the
         * current level; the variable must have been recorded, because the stored Integer is
         * unboxed directly.
         */
        private boolean isCurrentLoop(String variable) {
            assert (variable != null);

            int loopCount = ((Integer) variableToLoopMapping.get(variable))
                    .intValue();
            if (this.loopCount == loopCount) {
                return true;
            }
            return false;
        }

        /**
         * True only when the child is an XEvaluate that AlgebraUtil recognizes as holding a
         * literal.
         */
        private boolean isLiteral(XLet operator) {
            assert (operator != null);

            XOperator child = operator.getChild();
            if (AlgebraUtil.isXEvaluateWithLiteral(child)) {
                return true;
            }
            return false;
        }

        /**
         * Uses the common source of the XLet as computed with the prepare context; only the
         * builtin XQuery source counts.
         */
        private boolean isBuiltinSource(XLet operator) throws XQueryException {
            assert (operator != null);

            SourceId sourceId = SourceId.getCommonSourceId(
                    algebraPrepareContext, operator);

            if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Inlines the external variables of XProject.
     */
    private static class RewriteXProjectVariableInliningVisitor extends
            AlgebraPreOrderSubstituteRemoveVisitor {
        /**
         * Root of the whole algebra, so getAllXLetToInline can search beyond the XProject's own
         * subtree.
         */
        private XOperator root;
        private Map variableToSourceMapping;
        private AlgebraPrepareContext algebraPrepareContext;

        private boolean isChanged;
        /**
         * The XDeclare found in the tree, or null; its declared variables are never inlined here.
         */
        private XDeclare xdeclare;
        private Set allVariablesUsedOnce;

        private boolean isCloned;
        /**
         * Start and end variables of every XWindow visited so far. The set only grows during a
         * pass, so XProjects visited after a window, whether inside it or not, also skip these
         * variables.
         */
        private Set allStartEndVariablesXWindow;

        private boolean isToRemove;

        private RewriteXProjectVariableInliningVisitor() {
        }

        /**
         * Sets up the source mapping, the XDeclare lookup and the used-once set, visits with
         * stopAtLabeledSubtree on, and returns whether any XProject was replaced.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (algebra.getAlgebraPrepareContext() != null);

            this.algebra = algebra;
            root = algebra.getRoot();

            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            varNameGenerator = algebraPrepareContext
                    .getAlgebraVarNameGenerator();
            assert (varNameGenerator != null);
            isChanged = false;

            variableToSourceMapping = AlgebraGetVariableToSourceIdMapping
                    .getVariableToSourceIdMapping(root, algebraPrepareContext);
            xdeclare = XDeclare.findXDeclare(root);
            calculateQuantifiers = true;

            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            assert (allVariablesUsedOnce != null);

            isCloned = false;
            allStartEndVariablesXWindow = new HashSet();

            stopAtLabeledSubtree = true;
            isToRemove = false;

            root.accept(this);

            return isChanged;
        }

        /**
         * An XLet directly over an XProject is visited only when it is push-allowed, so XProjects
         * bound by other XLets stay as they are; copies flagged by setPushAllowedFlag are
         * traversed.
         */
        public void visit(XLet operator) throws XQueryException {
            if (operator.isPushAllowed()
                    || operator.getChild().getOperatorKind() != XOperator.XPROJECT) {
                super.visit(operator);
            }
        }

        /**
         * The XProject's children are not visited; only its own external variables are considered.
         */
        public void visit(XProject operator) throws XQueryException {
            assert (operator.sourceInfo != null);

            if (!operator.getAllExternalVariables().isEmpty()) {
                Set variablesToInline = getVariablesToInline(operator);
                if (!variablesToInline.isEmpty()) {
                    inline(operator, variablesToInline);
                }
            }
        }

        public void visit(XWindow operator) throws XQueryException {
            allStartEndVariablesXWindow.addAll(operator
                    .getAllDeclaredStartVariables());
            allStartEndVariablesXWindow.addAll(operator
                    .getAllDeclaredEndVariables());

            super.visit(operator);
        }

        /**
         * A variable qualifies when it is not a prolog variable, not a window start or end
         * variable, and AlgebraIsInliningAllowed accepts it for the XProject's source. Variables
         * are judged one by one, so any subset of the externals may qualify.
         */
        private Set getVariablesToInline(XProject operator)
                throws XQueryException {
            assert (operator != null);
            assert (operator.getSourceInfo() != null);
            assert (!operator.getAllExternalVariables().isEmpty());

            SourceId sourceId = operator.getSourceInfo().getSourceId();
            Set variablesToInline = new HashSet();
            Set xdeclareVariables = (xdeclare == null) ? Collections.EMPTY_SET
                    : xdeclare.getAllDeclaredVariables();
            Set externalVariables = operator.getAllExternalVariables();

            Iterator it = externalVariables.iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();
                if (!xdeclareVariables.contains(variable)
                        && !allStartEndVariablesXWindow.contains(variable)
                        && AlgebraIsInliningAllowed.isInliningAllowed(variable,
                                sourceId, algebra, algebraPrepareContext,
                                variableToSourceMapping)) {
                    variablesToInline.add(variable);
                }
            }
            return variablesToInline;
        }

        /**
         * Builds an XDJoin of the XLets binding the chosen variables, plus their dependencies,
         * with the XProject. When the XProject's child is an XReturn, the right side is first
         * wrapped in an XLet that binds a fresh variable to the XReturn's target. The final
         * substitute is then wrapped back into an XReturn of that fresh variable.
         */
        private void inline(XProject operator, Set variablesToInline)
                throws XQueryException {
            assert (operator != null);
            assert (operator.getSourceInfo() != null);
            assert (variablesToInline != null);
            assert (!variablesToInline.isEmpty());
            assert (operator.getAllExternalVariables().containsAll(
                    variablesToInline));

            ArrayList allXLetToInline = getAllXLetToInline(root,
                    variablesToInline);
            XOperator leftChild = null;
            XOperator rightChild = operator;
            String targetVariable = null;
            if (operator.getChild().getOperatorKind() == XOperator.XRETURN) { // XReturn
                XReturn xreturn = (XReturn) operator.getChild();
                targetVariable = varNameGenerator.newVarName();
                XLet xlet = AlgebraUtil.createXLetVarQfyCal(xreturn
                        .getTargetVariable(), targetVariable, operator, algebra);
                rightChild = xlet;
            }

            // Here the copy branch comes first: the originals are flagged before their copies are
            // made, and, unlike in the other visitors, the copies are not made push-allowed.
            if (!isToClone(allXLetToInline, allVariablesUsedOnce)) {
                isToRemove = true;
                
                setToRemoveFlag(allXLetToInline);

                ArrayList allXLetCopy = copyAllXLet(allXLetToInline,
                        algebra);
                leftChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLetCopy,
                        algebra);

                XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(leftChild,
                        rightChild, algebra);
                substitute = xdjoin;
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            } else {
                // Clone path: the renaming runs over the whole XDJoin, so the clones' declarations
                // and the XProject's references to them change together; the source mapping is not
                // extended with the new names.
                isCloned = true;

                ArrayList clonedOperators = cloneAllXLet(allXLetToInline);
                leftChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(
                        clonedOperators, algebra);

                XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(leftChild,
                        rightChild, algebra);

                // Rename variables in the operator
                Set allDeclaredVariables = AlgebraGetAllDeclaredVariables
                        .getAllDeclaredVariables(leftChild);
                substitute = replaceVariableNames(xdjoin, allDeclaredVariables);
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }

            if (targetVariable != null) {
                substitute = AlgebraUtil.createXReturnVarQfyCal(targetVariable,
                        substitute, algebra);
            }
        }

        /**
         * Gives each variable a fresh name throughout the subtree and records the location
         * mapping; the value returned by replace is kept as the root for the next rename.
         */
        private XOperator replaceVariableNames(XOperator root, Set variables)
                throws XQueryException {
            assert (root != null);
            assert (variables != null);
            assert (!variables.isEmpty());

            Iterator it = variables.iterator();
            while (it.hasNext()) {
                String oldVar = (String) it.next();
                String newVar = varNameGenerator.newVarName();
                root = AlgebraReplaceVariable.replace(root, oldVar, newVar);
                AlgebraUtil.addExpressionLocationMapping(oldVar, newVar,
                        algebra);
            }
            return root;
        }
    }

    private static class RewriteXSelectVariableInliningVisitor extends
            AlgebraPreOrderSubstituteRemoveVisitor {
        /**
         * Root of the whole algebra, searched by getAllXLetToInline.
         */
        private XOperator root;
        private Map variableToSourceMapping;
        private AlgebraPrepareContext algebraPrepareContext;
        private boolean isChanged;
        private boolean isCloned;
        private Map variableToOperatorMapping; // String --> Operator
        /**
         * True in SQL mode, where only variables with an SQL common source are inlined.
         */
        private boolean inlineCollectionOnly;
        private Set allVariablesUsedOnce;
        /**
         * The XDeclare met during the traversal; it stays null until one is visited, so XSelects
         * visited before it treat no variable as external.
         */
        private XDeclare xdeclare;
        private boolean isToRemove;

        private RewriteXSelectVariableInliningVisitor() {
        }

        /**
         * Builds the mappings, visits the tree and asserts that no substitute is left pending at
         * the root.
         */
        private boolean rewrite(Algebra algebra, boolean inlineCollectionOnly)
                throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (algebra.getAllVariablesUsedOnce() != null);
            assert (algebra.getAlgebraPrepareContext() != null);
            assert (algebra.getAlgebraPrepareContext()
                    .getAlgebraVarNameGenerator() != null);

            this.algebra = algebra;
            root = algebra.getRoot();

            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            this.inlineCollectionOnly = inlineCollectionOnly;
            calculateQuantifiers = true;
            varNameGenerator = algebraPrepareContext
                    .getAlgebraVarNameGenerator();
            assert (varNameGenerator != null);
            isChanged = false;
            isCloned = false;

            variableToSourceMapping = AlgebraGetVariableToSourceIdMapping
                    .getVariableToSourceIdMapping(root, algebraPrepareContext);
            variableToOperatorMapping = AlgebraCalculateVariableDecl
                    .calculateVariableDecl(root);
            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            xdeclare = null;
            isToRemove = false;

            root.accept(this);

            assert (substitute == null);
            return isChanged;
        }

        /**
         * Records the single XDeclare and does not visit below it.
         */
        public void visit(XDeclare operator) throws XQueryException {
            assert (xdeclare == null);
            xdeclare = operator;
        }

        /**
         * Children are visited first, so XSelects below this one are handled before it. Only
         * external variables used by the select expression itself are considered. Inlining is all
         * or nothing: every such variable, with its dependencies, must pass, and nothing changes
         * when none of them has a one-or-more or zero-or-more target quantifier.
         */
        public void visit(XSelect operator) throws XQueryException {
            super.visit(operator);

            Set allExternalVariables = new HashSet();
            allExternalVariables.addAll(operator.getAllExternalVariables());
            allExternalVariables.retainAll(operator
                    .getExpressionVariables());
            if (!allExternalVariables.isEmpty()) {
                SourceId sourceIdExtVars = SourceId.getCommonSourceId(
                        variableToSourceMapping, allExternalVariables);
                // SQL mode needs an SQL common source; general mode accepts any single common
                // source.
                if ((inlineCollectionOnly && sourceIdExtVars.isSql())
                        || (!inlineCollectionOnly && AlgebraUtil
                                .isSingleSource(sourceIdExtVars))) {
                    Set variablesToInline = new HashSet();
                    if (isInliningAllowed(sourceIdExtVars,
                            allExternalVariables, variablesToInline)) {
                        if (!isAllQuantifierZeroOne(allExternalVariables)) {
                            ArrayList allXLetToInline = getAllXLetToInline(
                                    root, variablesToInline);
                            substitute = inline(operator, allXLetToInline);
                            recalculateVariablesFlags
                                    .setRecalculateAllVariables();
                            isChanged = true;
                        }
                    }
                }
            }
        }

        /**
         * Returns false as soon as one variable's XLet binds a one-or-more or zero-or-more target;
         * each mapping entry is cast to XLet, so every variable here must be bound by an XLet.
         */
        private boolean isAllQuantifierZeroOne(Set variables) {
            assert (variables != null);
            assert (!variables.isEmpty());

            Iterator it = variables.iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();
                XLet xlet = (XLet) variableToOperatorMapping.get(variable);
                int quantifier = xlet.getQuantifierTargetVariable();
                if (quantifier == Quantifier.ONE_OR_MORE || quantifier == Quantifier.ZERO_OR_MORE) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Tries the variables in turn and stops at the first refusal, leaving a partial set that
         * the caller discards; on success the set holds every variable plus its dependencies.
         */
        private boolean isInliningAllowed(SourceId sourceId, Set variables,
                Set variablesToInline) throws XQueryException {
            assert (sourceId != null);
            assert (sourceId != SourceId.SOURCEID_NONE);
            assert (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
            assert (variables != null);
            assert (!variables.isEmpty());
            assert (variablesToInline != null);
            assert (variablesToInline.isEmpty());

            Iterator it = variables.iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();
                if (!isInliningAllowed(sourceId, variable, variablesToInline)) {
                    return false;
                }
            }
            assert (variablesToInline.containsAll(variables));
            return true;
        }

        /**
         * The declaring operator must share a source with sourceId, be loop invariant and be
         * supported by the source. Its external variables, except external prolog variables and
         * those already chosen, must pass the same check recursively. A variable is added only
         * after its dependencies: e.g. for $b depending on $a, $a enters the set first.
         */
        private boolean isInliningAllowed(SourceId sourceId, String variable,
                Set variablesToInline) throws XQueryException {
            assert (sourceId != null);
            assert (sourceId != SourceId.SOURCEID_NONE);
            assert (sourceId != SourceId.SOURCEID_BUILTIN_XQUERY);
            assert (variable != null);
            assert (variablesToInline != null);

            XOperator operator = (XOperator) variableToOperatorMapping
                    .get(variable);
            SourceId sourceIdOperator = SourceId.getCommonSourceId(
                    algebraPrepareContext, operator);

            if (SourceId.getCommonSourceId(sourceId, sourceIdOperator) == SourceId.SOURCEID_NONE) {
                return false;
            }
            if (!AlgebraUtil.isLoopInvariant(operator)) {
                return false;
            }
            if (!SourceId
                    .isAlgebraSupportedBySource(sourceId, operator, algebra)) {
                return false;
            }

            // Check all external variables of the operator
            Set allExternalVariables = operator.getAllExternalVariables();
            Iterator it = allExternalVariables.iterator();
            while (it.hasNext()) {
                String extVar = (String) it.next();
                if (!isExternalVariable(extVar)
                        && !variablesToInline.contains(extVar)) {
                    if (!isInliningAllowed(sourceId, extVar, variablesToInline)) {
                        return false;
                    }
                }
            }

            // Inlining allowed for this operator
            variablesToInline.add(variable);
            return true;
        }

        /**
         * Builds a new XSelect over a cloned expression. Its child is an XJoinOperator of the old
         * child (left) and a join of the chosen XLets (right). On the clone path the clones and
         * the cloned expression are renamed together, so the predicate refers to the fresh names;
         * on the copy path names stay and the originals are flagged for removal.
         */
        private XSelect inline(XSelect xselect, ArrayList allXLetToInline)
                throws XQueryException {
            assert (xselect != null);
            assert (allXLetToInline != null);
            assert (!allXLetToInline.isEmpty());
            XOperator leftChild;
            XOperator rightChild;
            Expression expression;

            if (isToClone(allXLetToInline, allVariablesUsedOnce)) {
                isCloned = true;

                // Clone the operator to inline.
                ArrayList allXLetClone = cloneAllXLet(allXLetToInline);
                leftChild = xselect.getChild();
                rightChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(
                        allXLetClone, algebra);
                expression = xselect.getExpression().cloneExpression();

                // Replace the variables in the cloned operator
                Set allDeclaredVariables = AlgebraGetAllDeclaredVariables
                        .getAllDeclaredVariables(rightChild);
                assert (!allDeclaredVariables.isEmpty());
                Iterator it = allDeclaredVariables.iterator();
                while (it.hasNext()) {
                    String oldVar = (String) it.next();
                    String newVar = varNameGenerator.newVarName();
                    rightChild = AlgebraReplaceVariable.replace(rightChild,
                            oldVar, newVar);
                    ExprReplaceVarName.replace(expression, oldVar, newVar);
                    XOperator operatorDeclaringVariable = AlgebraGetOperatorDeclaringVariable
                            .getOperatorDeclaringVariable(rightChild, newVar);
                    assert (operatorDeclaringVariable != null);
                    updateMappings(oldVar, newVar, operatorDeclaringVariable);
                }

                XJoinOperator xjoin = AlgebraUtil.createXJoinOperatorVarQfyCal(
                        leftChild, rightChild, algebra);
                XSelect newXSelect = AlgebraUtil.createXSelectVarQfyCal(
                        expression, xjoin, algebra);

                return newXSelect;
            } else {
                isToRemove = true;
                
                ArrayList allXLetCopy = copyAllXLet(allXLetToInline,
                        algebra);
                setPushAllowedFlag(allXLetCopy);
                leftChild = xselect.getChild();
                rightChild = AlgebraUtil.getJoinAllOperatorsVarQfyCal(
                        allXLetCopy, algebra);
                
                setToRemoveFlag(allXLetToInline);
                
                XJoinOperator xjoin = AlgebraUtil.createXJoinOperatorVarQfyCal(
                        leftChild, rightChild, algebra);
                
                expression = xselect.getExpression().cloneExpression();
                XSelect newXSelect = AlgebraUtil.createXSelectVarQfyCal(
                        expression, xjoin, algebra);
                
                return newXSelect;
            }
        }

        /**
         * True only for a prolog variable that the recorded XDeclare declares as external; false
         * while no XDeclare has been visited.
         */
        private boolean isExternalVariable(String variable) {
            assert (variable != null);

            if (xdeclare != null) {
                XDeclare.Var var = xdeclare.getVariable(variable);
                if (var != null) {
                    VarDecl varDecl = var.getVarDecl();
                    if (varDecl.isExternal()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Same registration as in the XRename visitor, applied to this visitor's own mappings.
         */
        private void updateMappings(String oldVar, String newVar,
                XOperator operator) {
            assert (oldVar != null);
            assert (newVar != null);
            assert (oldVar != newVar);
            assert (operator != null);
            Object ret;
            SourceId sourceId;

            ret = variableToOperatorMapping.put(newVar, operator);
            assert (ret == null);

            sourceId = (SourceId) variableToSourceMapping.get(oldVar);
            assert (sourceId != null);
            variableToSourceMapping.put(newVar, sourceId);

            AlgebraUtil.addExpressionLocationMapping(oldVar, newVar, algebra);
        }
    }

    /**
     * Visitor for the prolog strategy. At the XDJoin whose left child is the XDeclare, it builds
     * an XLet for each referenced prolog variable from that variable's algebra and joins the XLets
     * into the main tree.
     */
    private static class RewriteXDeclareVariableInliningVisitor extends
            AlgebraPreOrderSubstituteRemoveVisitor {
        private AlgebraPrepareContext algebraPrepareContext;
        /**
         * Starts false and is set only when the XDJoin is rewritten; a new visitor is created per
         * call.
         */
        private boolean isChanged;

        private RewriteXDeclareVariableInliningVisitor() {
        }

        /**
         * Visits only when the tree contains an XDeclare and the main algebra references at least
         * one prolog variable algebra.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getType() == Algebra.TYPE_MAIN);
            assert (algebra.getRoot() != null);
            assert (algebra.getAlgebraPrepareContext() != null);
            assert (algebra.getAlgebraPrepareContext()
                    .getAlgebraVarNameGenerator() != null);
            assert (algebra.getAllAlgebraReferences() != null);

            this.algebra = algebra;

            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            varNameGenerator = algebraPrepareContext
                    .getAlgebraVarNameGenerator();
            assert (varNameGenerator != null);

            XOperator root = algebra.getRoot();
            if (XDeclare.findXDeclare(root) != null && hasPrologVariables(algebra)) {
                root.accept(this);
            }
            return isChanged;
        }

        /**
         * XDJoins whose left child is not an XDeclare are ignored, and this override never visits
         * an XDJoin's children, so XDJoins nested below it are not examined.
         */
        public void visit(XDJoin operator) throws XQueryException {
            XDeclare xdeclare;

            if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE) { // XDeclare
                xdeclare = (XDeclare) operator.getLeftChild();

                if (isInliningAllowed()) {
                    ArrayList allXLet = new ArrayList();

                    // Dependency order: a prolog variable comes after the prolog variables it
                    // references.
                    Set allSortedPrologVariables = getAllSortedPrologVariables(algebra,
                            algebraPrepareContext);
                    Iterator it = allSortedPrologVariables.iterator();
                    while (it.hasNext()) {
                        String name = (String) it.next();
                        Algebra reference = algebraPrepareContext.getAlgebra(name);
                        assert (reference != null);
                        assert (reference.getType() == Algebra.TYPE_VARIABLE);
                        assert (reference.getOriginalExpression() != null);
                        assert (reference.getOriginalExpression()
                                .getExpressionKind() == Expression.VAR_DECL);

                        XOperator root = reference.getRoot();
                        assert (root != null);
                        assert (root.getOperatorKind() == XOperator.XRETURN);
                        assert (root.getAllDeclaredVariables().size() == 1);

                        // When the variable algebra is an XReturn over an XLet that returns its
                        // target, the XLet's child is taken as it is, without cloning; otherwise
                        // the whole root is cloned.
                        boolean isXReturnXLet = AlgebraUtil.isXReturnXLetWithTargetVariableReturned(
                                        (XReturn) root);
                        XOperator clone = (isXReturnXLet) ? getLeaf((XReturn) root)
                                : root.cloneOperator();
                        
                        String sourceVariable = (String) clone
                                .getAllDeclaredVariables().iterator().next();
                        assert (sourceVariable != null);
                        String targetVariable = name;

                        // An XDeclare inside the taken subtree is removed, and its external
                        // variables are added to the main XDeclare unless a variable of that name
                        // is already declared there.
                        if (XDeclare.findXDeclare(clone) != null) {
                            XDeclare xdeclareRemoved = removeXDeclare(algebra,
                                    clone, algebraPrepareContext);
                            assert (xdeclareRemoved != null);
                            assert (XDeclare.findXDeclare(clone) == null);
                            addExternalVariables(xdeclareRemoved, xdeclare);
                        }

                        XLet xlet = null;
                        VarDecl varDecl = (VarDecl) reference
                                .getOriginalExpression();
                        // A declared type on the prolog variable is carried onto the new XLet.
                        if (varDecl.hasTypeDeclaration()) {
                            xlet = AlgebraUtil.createXLetVarQfyCal(
                                    sourceVariable, targetVariable,
                                    varDecl.getTypeDeclaration(), clone, algebra);
                        } else {
                            xlet = AlgebraUtil.createXLetVarQfyCal(
                                    sourceVariable, targetVariable, clone,
                                    algebra);
                        }

                        allXLet.add(xlet);
                        // The variable is now bound by the XLet, so its entry in the XDeclare is
                        // dropped.
                        if (xdeclare.getVariable(targetVariable) != null) {
                            xdeclare.removeVariable(targetVariable);
                        }
                    }

                    // When the XDeclare has no variables left, the join of the XLets replaces it
                    // entirely. Otherwise the XDeclare stays on the left and recalculates its
                    // variables, and the XLets are joined in front of the old right child.
                    if (xdeclare.getVariables().isEmpty()) {
                        operator.setLeftChild(AlgebraUtil
                                .getJoinAllOperators(allXLet));
                        operator.calculateVariables();
                    } else {
                        xdeclare.calculateVariables();

                        XOperator leftChild = AlgebraUtil
                                .getJoinAllOperatorsVarQfyCal(allXLet, algebra);
                        XOperator rightChild = operator.getRightChild();
                        XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(
                                leftChild, rightChild, algebra);
                        operator.setRightChild(xdjoin);
                        operator.calculateVariables();
                    }
                    // The module contexts are merged only after the XDJoin is rewritten;
                    // isInliningAllowed has already ruled out conflicts between them.
                    mergeAllModules();
                    isChanged = true;
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }

        /**
         * Reaching an XJoin fails the assertion; with assertions disabled it is skipped without
         * visiting its children.
         */
        public void visit(XJoin operator) throws XQueryException {
            assert (false);
        }

        /**
         * Refused when any function algebra that has references uses prolog variables, or when the
         * static contexts of two modules conflict.
         */
        private boolean isInliningAllowed() throws XQueryException {
            boolean isInliningAllowed = true;

            Iterator it = algebraPrepareContext.getAlgebras();
            while (isInliningAllowed && it.hasNext()) {
                String name = (String) it.next();
                Algebra algebra = algebraPrepareContext.getAlgebra(name);
                if (algebra.getType() == Algebra.TYPE_FUNCTION
                        && algebra.getAllAlgebraReferences() != null) {
                    // XQuery functions
                    Set allPrologVariables = getAllPrologVariables(algebra);
                    if (!allPrologVariables.isEmpty()) {
                        isInliningAllowed = false;
                    }
                }
            }
            isInliningAllowed = (isInliningAllowed) ? !isModuleConflict()
                    : false;
            return isInliningAllowed;
        }

        /**
         * Two contexts conflict when MediatorUtil reports a conflict in their namespaces, base
         * URI, default collation, default element/type namespace, default function namespace or
         * ordering mode.
         */
        private static boolean isModuleConflict(
                ModuleStaticContext moduleStaticContext1,
                ModuleStaticContext moduleStaticContext2) {
            assert (moduleStaticContext1 != null);
            assert (moduleStaticContext2 != null);
            assert (moduleStaticContext1 != moduleStaticContext2);
            boolean isModuleConflict = false;

            if (MediatorUtil.isNamespaceConflict(moduleStaticContext1,
                    moduleStaticContext2)
                    || MediatorUtil.isBaseUriConflict(moduleStaticContext1,
                            moduleStaticContext2)
                    || MediatorUtil.isDefaultCollationConflict(
                            moduleStaticContext1, moduleStaticContext2)
                    || MediatorUtil.isDefaultElementTypeNamespaceConflict(
                            moduleStaticContext1, moduleStaticContext2)
                    || MediatorUtil.isDefaultFunctionNamespaceConflict(
                            moduleStaticContext1, moduleStaticContext2)
                    || MediatorUtil.isOrderingModeConflict(
                            moduleStaticContext1, moduleStaticContext2)) {
                isModuleConflict = true;
            }

            return isModuleConflict;
        }

        /**
         * Compares every ordered pair of distinct modules, so each pair is checked in both orders,
         * and stops at the first conflict; e.g. three modules give at most six comparisons.
         */
        private boolean isModuleConflict() {
            boolean isModuleConflict = false;

            Iterator it1 = algebraPrepareContext.getStaticContext()
                    .getModules();
            while (!isModuleConflict && it1.hasNext()) {
                ModuleStaticContext moduleStaticContext1 = (ModuleStaticContext) it1
                        .next();
                Iterator it2 = algebraPrepareContext.getStaticContext()
                        .getModules();
                while (!isModuleConflict && it2.hasNext()) {
                    ModuleStaticContext moduleStaticContext2 = (ModuleStaticContext) it2
                            .next();
                    if (moduleStaticContext1 != moduleStaticContext2) {
                        isModuleConflict = isModuleConflict(
                                moduleStaticContext1, moduleStaticContext2);
                    }
                }
            }
            return isModuleConflict;
        }

        /**
         * Merges each module other than the main one into the main module's static context.
         */
        private void mergeAllModules() throws XQueryException {
            ModuleStaticContext mainModuleStaticContext = algebraPrepareContext
                    .getStaticContext().getMainModule();

            Iterator it = algebraPrepareContext.getStaticContext().getModules();
            while (it.hasNext()) {
                ModuleStaticContext moduleStaticContext = (ModuleStaticContext) it
                        .next();
                if (mainModuleStaticContext != moduleStaticContext) {
                    MediatorUtil.merge(mainModuleStaticContext,
                            moduleStaticContext);
                }
            }
        }

        /**
         * The sort empties the set it is given, which here is the fresh set returned by
         * getAllPrologVariables.
         */
        private static Set getAllSortedPrologVariables(Algebra algebra,
                AlgebraPrepareContext algebraPrepareContext)
                throws XQueryException {
            assert (algebra != null);
            assert (algebra.getAllAlgebraReferences() != null);
            assert (algebraPrepareContext != null);

            Set allPrologVariables = getAllPrologVariables(algebra);
            Set allSortedPrologVariables = sortPrologVariables(
                    allPrologVariables, algebraPrepareContext);
            return allSortedPrologVariables;
        }

        /**
         * Names of the prolog variable algebras that this algebra references; the assertion
         * requires the names to be distinct.
         */
        private static Set getAllPrologVariables(Algebra algebra)
                throws XQueryException {
            assert (algebra != null);
            assert (algebra.getAllAlgebraReferences() != null);

            Set allPrologVariables = new HashSet();
            Iterator it = algebra.getAllAlgebraReferences().iterator();
            while (it.hasNext()) {
                Algebra reference = (Algebra) it.next();
                assert (reference != null);
                if (reference.getType() == Algebra.TYPE_VARIABLE) { // prolog variable
                    String name = reference.getName();
                    assert (name != null);
                    boolean isAdded = allPrologVariables.add(name);
                    assert (isAdded);
                }
            }

            return allPrologVariables;
        }

        /**
         * Stops at the first reference of variable type.
         */
        private static boolean hasPrologVariables(Algebra algebra)
                throws XQueryException {
            assert (algebra != null);
            assert (algebra.getAllAlgebraReferences() != null);

            boolean hasPrologVariables = false;
            Iterator it = algebra.getAllAlgebraReferences().iterator();
            while (it.hasNext() && !hasPrologVariables) {
                Algebra reference = (Algebra) it.next();
                assert (reference != null);
                if (reference.getType() == Algebra.TYPE_VARIABLE) {
                    String name = reference.getName();
                    assert (name != null);
                    hasPrologVariables = true;
                }
            }
            return hasPrologVariables;
        }

        /**
         * Repeats passes until every variable is placed, and empties the input set in doing so;
         * the LinkedHashSet keeps the placement order.
         */
        private static Set sortPrologVariables(Set allPrologVariables,
                AlgebraPrepareContext algebraPrepareContext)
                throws XQueryException {
            assert (allPrologVariables != null);
            assert (!allPrologVariables.isEmpty());
            assert (algebraPrepareContext != null);

            Set allSortedPrologVariables = new LinkedHashSet();
            while (!allPrologVariables.isEmpty()) {
                sortPrologVariablesHelper(allPrologVariables,
                        allSortedPrologVariables, algebraPrepareContext);
            }
            assert (!allSortedPrologVariables.isEmpty());
            return allSortedPrologVariables;
        }

        /**
         * One pass: a variable is placed when every prolog variable its own algebra references is
         * already placed. Placing updates the sorted set during the pass, so a variable may be
         * placed in the same pass as its dependency; e.g. with a referencing b and b referencing
         * nothing, b is placed in the first pass, and a in the first or second depending on
         * iteration order.
         */
        private static Set sortPrologVariablesHelper(Set allPrologVariables,
                Set allSortedPrologVariables,
                AlgebraPrepareContext algebraPrepareContext)
                throws XQueryException {
            assert (allPrologVariables != null);
            assert (!allPrologVariables.isEmpty());
            assert (allSortedPrologVariables != null);
            assert (SetUtility.intersectIsEmpty(allPrologVariables,
                    allSortedPrologVariables));
            assert (algebraPrepareContext != null);

            ArrayList allVariablesToRemove = new ArrayList();
            Iterator it = allPrologVariables.iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();

                Algebra algebra = algebraPrepareContext
                        .getAlgebra(variable);
                assert (algebra != null);
                assert (algebra.getType() == Algebra.TYPE_VARIABLE);
                assert (algebra.getAllAlgebraReferences() != null);
                Set allPrologVariablesNext = getAllPrologVariables(algebra);

                if (allSortedPrologVariables.containsAll(allPrologVariablesNext)) {
                    boolean isAdded = allSortedPrologVariables.add(variable);
                    assert (isAdded);
                    isAdded = allVariablesToRemove.add(variable);
                    assert (isAdded);
                }
            }
            allPrologVariables.removeAll(allVariablesToRemove);
            assert (SetUtility.intersectIsEmpty(allPrologVariables,
                    allSortedPrologVariables));
            return allSortedPrologVariables;
        }

        /**
         * Copies each external variable of xdeclare1 into xdeclare2 unless xdeclare2 already
         * declares that name; non-external variables are not copied.
         */
        private void addExternalVariables(XDeclare xdeclare1,
                XDeclare xdeclare2) {
            assert (xdeclare1 != null);
            assert (xdeclare2 != null);
            assert (xdeclare1 != xdeclare2);

            Iterator it = xdeclare1.getVariables().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String varName = (String) entry.getKey();
                XDeclare.Var var = (XDeclare.Var) entry.getValue();
                if (var.isExternal()) {
                    if (xdeclare2.getVariable(varName) == null) {
                        xdeclare2.addVariable(var);
                    }
                }
            }
        }

        /**
         * Returns the XLet's child itself, not a copy.
         */
        private XOperator getLeaf(XReturn operator) {
            assert (operator != null);
            assert (AlgebraUtil.isXReturnXLetWithTargetVariableReturned(operator));

            XLet xlet = (XLet) operator.getChild();
            return xlet.getChild();
        }
    }

    /**
     * Reports whether a pre-order walk meets any XFunction or XSource; the flag is reset on each
     * call.
     */
    private static class AlgebraHasXSourceXFunctionVisitor extends AlgebraPreOrderVisitor {
        private boolean hasXSourceXFunction;
        
        private AlgebraHasXSourceXFunctionVisitor() {
            hasXSourceXFunction = false;
        }

        private boolean hasXSourceXFunction(XOperator operator) throws XQueryException {
            assert (operator != null);
            
            hasXSourceXFunction = false;
            operator.accept(this);
            return hasXSourceXFunction;
        }

        public void visit(XFunction operator) throws XQueryException {
            super.visit(operator);
            hasXSourceXFunction = true;
        }
        
        public void visit(XSource operator) throws XQueryException {
            super.visit(operator);
            hasXSourceXFunction = true;
        }
    }
    
    /**
     * Post-order collector. The subtree of a matched XLet is not visited, but its external
     * variables join the search set, so XLets binding them that are visited afterwards are
     * collected too. Each match is inserted at the front, so the list is the reverse of the order
     * in which matches are found.
     */
    private static class AlgebraGetAllXLetToInlineVisitor extends
            AlgebraPostOrderVisitor {
        private Set variablesToInline;
        private ArrayList operatorsToInline;

        private AlgebraGetAllXLetToInlineVisitor() {
        }

        private ArrayList getAllXLetToInline(Set variables, XOperator root)
                throws XQueryException {
            assert (variables != null);
            assert (!variables.isEmpty());
            assert (root != null);

            variablesToInline = new HashSet();
            variablesToInline.addAll(variables);
            operatorsToInline = new ArrayList();
            root.accept(this);
            return operatorsToInline;
        }

        public void visit(XLet operator) throws XQueryException {
            if (variablesToInline.contains(operator.getTargetVariable())) {
                operatorsToInline.add(0, operator);
                variablesToInline.remove(operator.getTargetVariable());
                variablesToInline.addAll(operator.getAllExternalVariables());
            } else {
                super.visit(operator);
            }
        }
    }

    /**
     * Marks the XDeclare found under the given subtree for removal through the inherited remove
     * flag and returns it; the XDeclare's own children are not visited.
     */
    private static class AlgebraRemoveXDeclareVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
        private XDeclare xdeclare;
        
        private AlgebraRemoveXDeclareVisitor() {}
        
        private XDeclare removeXDeclare(Algebra algebra, XOperator clone, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (clone != null);
            assert (XDeclare.findXDeclare(clone) != null);
            assert (algebraPrepareContext != null);
            
            this.algebra = algebra;
            varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
            
            clone.accept(this);
            return xdeclare;
        }
        
        public void visit(XDeclare operator) throws XQueryException {
            remove = true;
            xdeclare = operator;
        }
    }
}
