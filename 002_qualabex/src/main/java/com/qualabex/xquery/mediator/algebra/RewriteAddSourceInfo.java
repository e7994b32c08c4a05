package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Add {@link SourceInfo} to all qualifying XOperators.<br>
 * <code>add-source-info ::= ∀ qualifying "O" ∈ operator: O/source-info ≔ {source-id}</code>
 * <ul>
 * <li>In each pass, current operator "O" is qualifying if all the below conditions are met:</li>
 * <li>(1) source-id is single source => all nodes involved in "O" are from same source.</li>
 * <li>(2.a) if extVarsAllowed=false, no operator with external variables will qualify.</li>
 * <li>(2.b) if extVarsAllowed=true, external variables qualify only if supported by the source.</li>
 * <li>(3.a) if builtinAllowed=false, "O" does not qualify if source-id=="builtin-xquery".</li>
 * <li>(3.b) if builtinAllowed=true, "O" can qualify as long as "O" qualifies 1 and 2.</li>
 * <li>(4) add-source-info does not rewrite XLet("tag").</li>
 * </ul>
 * 
 * @see RewriteAddSourceInfoVisitor
 */
public class RewriteAddSourceInfo
    extends RewriteRule
{
    /**
     * Algorithm levels are cumulative: NONE allows neither external variables nor builtin, EXTVARS
     * allows external variables, and BUILTIN allows both external variables and builtin.
     */
    public static final int                NONE               = 1;
    public static final int                EXTVARS            = 2;
    public static final int                BUILTIN            = 3;

    @Override
    public void rewrite(final Algebra algebra,
                        final int algorithm)
        throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert algorithm == NONE || algorithm == EXTVARS || algorithm == BUILTIN;

        final AlgebraPrepareContext algebraPrepareContext
                = algebra.getAlgebraPrepareContext();
        final boolean isExtVarsAllowed = isExtVarsAllowed(algorithm);
        final boolean isBuiltinAllowed = isBuiltinAllowed(algorithm);
        final RewriteAddSourceInfoVisitor visitor
                = new RewriteAddSourceInfoVisitor();
        // The result of the visitor is stored in the inherited isChanged flag.
        isChanged = visitor.rewrite(algebra,
                                    algebraPrepareContext,
                                    isExtVarsAllowed,
                                    isBuiltinAllowed);
        // Statistics need updating whenever the algebra changed.
        isUpdateStatisticsNeeded = isChanged;

        // Recalculate X projection flags if needed.
        if (isChanged) {
            AlgebraSetXProject.setXProject(algebra);
        }
    }

    /**
     * Rewrite algebra beginning at X operator specified.
     * 
     * @param algebraPrepareContext Context for algebra.
     * @param algebra Algebra to be rewritten.
     * @param startAt Rewrite operators starting at this operator.
     * @param variableToSourceIdMapping Variable to source Id mapping.
     * @param algorithm Algorithm to use (NONE, EXTVARS, BUILTIN).
     * @return Rewritten operator.
     * @throws XQueryException XQuery exception.
     */
    public XOperator rewriteAt(final AlgebraPrepareContext algebraPrepareContext,
                               final Algebra algebra,
                               final XOperator startAt,
                               final Map variableToSourceIdMapping,
                               final int algorithm)
        throws XQueryException
    {
        assert algebraPrepareContext != null;
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert startAt != null;
        assert variableToSourceIdMapping != null;
        // The mapping must be non-empty even for NONE, where external variables are never checked
        // against it.
        assert !variableToSourceIdMapping.isEmpty();
        assert algorithm == NONE || algorithm == EXTVARS || algorithm == BUILTIN;

        final boolean isExtVarsAllowed = isExtVarsAllowed(algorithm);
        final boolean isBuiltinAllowed = isBuiltinAllowed(algorithm);
        final RewriteAddSourceInfoVisitor visitor
                = new RewriteAddSourceInfoVisitor();
        isChanged = visitor.rewrite(algebra,
                                    algebraPrepareContext,
                                    startAt,
                                    variableToSourceIdMapping,
                                    isExtVarsAllowed,
                                    isBuiltinAllowed);
        // Statistics need updating whenever the algebra changed.
        isUpdateStatisticsNeeded = isChanged;

        // Recalculate X projection flags if needed.
        if (isChanged) {
            // setXProjectAt may return a different operator than startAt, so callers must continue
            // with the returned operator rather than their own reference.
            return AlgebraSetXProject.setXProjectAt(startAt, algebra);
        }
        return startAt;
    }

    private boolean isExtVarsAllowed(final int algorithm)
    {
        boolean isExtVarsAllowed = false;
        // BUILTIN implies EXTVARS, so both levels allow external variables.
        if (algorithm == EXTVARS || algorithm == BUILTIN) {
            isExtVarsAllowed = true;
        }
        return isExtVarsAllowed;
    }

    private boolean isBuiltinAllowed(final int algorithm)
    {
        boolean isBuiltinAllowed = false;
        if (algorithm == BUILTIN) {
            isBuiltinAllowed = true;
        }
        return isBuiltinAllowed;
    }

    /**
     * Pre-order visitor to add source info.
     */
    private static class RewriteAddSourceInfoVisitor
        extends AlgebraPreOrderVisitor
    {
        private AlgebraPrepareContext        algebraPrepareContext;
        private Algebra                      algebra;
        /**
         * Running accumulator passed bottom-up. Each visit leaves the source info of the subtree
         * it just walked here for its parent to read, so every multi-child visit must clone it
         * before resetting it for the next child.
         */
        private SourceInfo                   sourceInfo;
        private boolean                      isChanged;
        private boolean                      isExtVarsAllowed;
        private boolean                      isBuiltinAllowed;
        private Map                          variableToSourceIdMapping;

        /**
         * Walks the whole algebra from its root with a fresh accumulator.
         */
        private boolean rewrite(final Algebra algebra,
                                final AlgebraPrepareContext algebraPrepareContext,
                                final boolean isExtVarsAllowed,
                                final boolean isBuiltinAllowed)
            throws XQueryException
        {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebraPrepareContext != null;

            this.algebraPrepareContext = algebraPrepareContext;
            this.algebra = algebra;
            this.sourceInfo = new SourceInfo();
            this.isChanged = false;
            this.isExtVarsAllowed = isExtVarsAllowed;
            this.isBuiltinAllowed = isBuiltinAllowed;
            final XOperator root = algebra.getRoot();
            // Get variable to source Id mapping needed to check external variable
            // if external variable allowed.
            if (this.isExtVarsAllowed) {
                // Computed only when external variables are allowed. The visitor is new on every
                // call, so otherwise the mapping stays null, and the external variable check in
                // isAddSourceInfoAllowed is never reached without it.
                this.variableToSourceIdMapping
                        = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(root,
                                                                                           this.algebraPrepareContext);
            }
            root.accept(this);
            return isChanged;
        }

        /**
         * Walks only the subtree under startAt, using the caller's variable to source id mapping
         * instead of computing one.
         */
        private boolean rewrite(final Algebra algebra,
                                final AlgebraPrepareContext algebraPrepareContext,
                                final XOperator startAt,
                                final Map variableToSourceIdMapping,
                                final boolean isExtVarsAllowed,
                                final boolean isBuiltinAllowed)
            throws XQueryException
        {
            assert algebra != null;
            assert algebraPrepareContext != null;
            assert startAt != null;
            assert variableToSourceIdMapping != null;
            assert !variableToSourceIdMapping.isEmpty();

            this.algebraPrepareContext = algebraPrepareContext;
            this.algebra = algebra;
            this.sourceInfo = new SourceInfo();
            this.isChanged = false;
            this.isExtVarsAllowed = isExtVarsAllowed;
            this.isBuiltinAllowed = isBuiltinAllowed;
            this.variableToSourceIdMapping = variableToSourceIdMapping;
            startAt.accept(this);
            return isChanged;
        }

        @Override
        public void visit(final XDJoin operator)
            throws XQueryException
        {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(final XEvaluate operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // Leaf-like handling: the operator's children are not visited, and the operator itself
            // never gets source info here. It only reports the builtin source to its parent.
            sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
        }

        @Override
        public void visit(final XEvery operator)
            throws XQueryException
        {
            visitXMultiAryOperator(operator);
        }

        @Override
        public void visit(final XFunction operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            final SourceId sourceId
                    = AlgebraUtil.getSourceId(operator, algebraPrepareContext);
            assert sourceId != null;

            // Keep the SQL update flag if this function or the current source
            // info is an SQL update.
            final boolean isSqlUpdate
                    = AlgebraUtil.isSqlUpdate(operator, algebraPrepareContext)
                      ? true
                      : sourceInfo.isSqlUpdate();
            sourceInfo.set(sourceId, isSqlUpdate, false);
        }

        @Override
        public void visit(final XIf operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // Visit each child first, then merge.
            // Visit then child.
            operator.getThenChild().accept(this);
            // The clone is needed because visiting the else child overwrites the accumulator.
            final SourceInfo sourceInfoThenChild = (SourceInfo)sourceInfo.clone();
            sourceInfo.reset();
            // Visit else child.
            operator.getElseChild().accept(this);
            // Merge with "then" source info.
            sourceInfo.merge(sourceInfoThenChild);
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XJoin operator)
            throws XQueryException
        {
            visitXJoinOperator(operator);
        }

        @Override
        public void visit(final XLet operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            super.visit(operator);
            // Reset source info if not pushing XLet.
            if (!operator.isPushAllowed()) {
                sourceInfo.reset();
            }
            // Mark source info as scope sensitive if the operator is.
            if (operator.isScopeSensitive()) {
                sourceInfo.setScopeSensitive(true);
            }
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XProject operator)
            throws XQueryException
        {
            // If sourceinfo already exists, restore as source Id for this
            // operator, do not recursively process.
            final SourceInfo sourceInfo = operator.getSourceInfo();
            if (sourceInfo != null) {
                this.sourceInfo.set(sourceInfo.getSourceId(),
                                    sourceInfo.isSqlUpdate(),
                                    sourceInfo.isScopeSensitive());
            } else {
                super.visit(operator);
            }
        }

        @Override
        public void visit(final XRename operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            super.visit(operator);
            // Mark source info as scope sensitive if the operator is.
            if (operator.isScopeSensitive()) {
                sourceInfo.setScopeSensitive(true);
            }
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XReturn operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            super.visit(operator);
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XSelect operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            super.visit(operator);
            // Reset source info if not pushing XSelect.
            if (!operator.isPushAllowed()) {
                sourceInfo.reset();
            } else if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XSequence operator)
            throws XQueryException
        {
            visitXMultiAryOperator(operator);
        }

        @Override
        public void visit(final XSome operator)
            throws XQueryException
        {
            visitXMultiAryOperator(operator);
        }

        @Override
        public void visit(final XSort operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            super.visit(operator);
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XSource operator)
            throws XQueryException
        {
            // Leaf: the source's own id, SQL update flag and scope flag become the accumulator
            // state that ancestors merge.
            final SourceId sourceId = operator.getSourceId();
            sourceInfo.set(sourceId,
                           operator.isSqlUpdate(),
                           operator.isScopeSensitive());
        }

        @Override
        public void visit(final XTag operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // As with XEvaluate, children are skipped and only the builtin source is reported
            // upward.
            sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
        }

        @Override
        public void visit(final XTransform operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // Visit each child first, then merge.
            // Visit variables child.
            operator.getVariablesChild().accept(this);
            // The variables and modify results are cloned because each later child visit
            // overwrites the accumulator. The return child's result is the base that the other two
            // are merged into.
            final SourceInfo sourceInfoVariablesChild = (SourceInfo)sourceInfo.clone();
            sourceInfo.reset();
            // Visit modify child.
            operator.getModifyChild().accept(this);
            final SourceInfo sourceInfoModifyChild = (SourceInfo)sourceInfo.clone();
            sourceInfo.reset();
            // Visit return child.
            operator.getReturnChild().accept(this);
            // Merge for return source info.
            sourceInfo.merge(sourceInfoVariablesChild);
            sourceInfo.merge(sourceInfoModifyChild);
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        @Override
        public void visit(final XUngroup operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // As with XEvaluate, children are skipped and only the builtin source is reported
            // upward.
            sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
        }

        @Override
        public void visit(final XWindow operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // Visit each child first, then merge.
            // Visit child.
            operator.getChild().accept(this);
            final SourceInfo sourceInfoChild = (SourceInfo)sourceInfo.clone();
            sourceInfo.reset();
            // Visit start condition child.
            operator.getStartConditionChild().accept(this);
            // The end condition is optional. Without it, only the main child and the start
            // condition are merged.
            if (operator.hasEndConditionChild()) {
                final SourceInfo sourceInfoStartConditionChild
                        = (SourceInfo)sourceInfo.clone();
                sourceInfo.reset();
                // Visit end condition child.
                operator.getEndConditionChild().accept(this);
                // Merge for return source info.
                sourceInfo.merge(sourceInfoChild);
                sourceInfo.merge(sourceInfoStartConditionChild);
            } else {
                sourceInfo.merge(sourceInfoChild);
            }
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        private void visitXJoinOperator(final XJoinOperator operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // Visit each child first, then merge.
            // Visit left child.
            operator.getLeftChild().accept(this);
            // The left result is kept aside while the right child is visited, then merged. The
            // join qualifies only if both sides come from one source.
            final SourceInfo sourceInfoLeftChild = (SourceInfo)sourceInfo.clone();
            sourceInfo.reset();
            // Visit right child.
            operator.getRightChild().accept(this);
            // Merge for return source info.
            sourceInfo.merge(sourceInfoLeftChild);
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        private void visitXMultiAryOperator(final XMultiAryOperator operator)
            throws XQueryException
        {
            assert operator.getSourceInfo() == null;

            // Visit each child first, then merge.
            final int size = operator.size();
            final ArrayList sourceInfoList = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                operator.getChild(i).accept(this);
                sourceInfoList.add(i, sourceInfo.clone());
                sourceInfo.reset();
            }
            // Start from builtin XQuery source info.
            sourceInfo.set(SourceId.SOURCEID_BUILTIN_XQUERY);
            // Merge the children's source info.
            for (int i = 0; i < size && sourceInfo.isSingleSource(); i++) {
                sourceInfo.merge((SourceInfo)sourceInfoList.get(i));
            }
            if (sourceInfo.isSingleSource()) {
                addSourceInfo(operator);
            }
        }

        /**
         * Add source info to the operator.
         * 
         * @param operator Operator.
         * @throws XQueryException XQuery exception.
         */
        private void addSourceInfo(final XOperator operator)
            throws XQueryException
        {
            assert operator != null;
            assert sourceInfo != null && sourceInfo.isSingleSource();

            // If current operator has an external variable and external
            // variables are not allowed to be part of a source info,
            // do not add source info to operator.
            if (!isExtVarsAllowed && !operator.getAllExternalVariables().isEmpty()) {
                return;
            }
            // If current operator source is builtin and builtin is not
            // allowed to be part of a source info, do not add source info
            // to operator.
            if (!isBuiltinAllowed && sourceInfo.isSourceIdBuiltin()) {
                return;
            }
            // Never add source info to XLet("tag").
            if (AlgebraUtil.isXLetXTag(operator)) {
                return;
            }
            boolean isAddSourceInfoAllowed = isAddSourceInfoAllowed(operator);
            if (isAddSourceInfoAllowed) {
                // Reset the stream's "all next" list if it is not empty.
                if (sourceInfo.getSourceId().isStream()) {
                    final StreamInfo streamInfo
                            = sourceInfo.getSourceId().getStreamInfo();
                    assert streamInfo != null;
                    if (!streamInfo.getAllNext().isEmpty()) {
                        streamInfo.resetAllNext();
                    }
                }
                AlgebraSetSourceInfo.setSourceInfo(algebra,
                                                   operator,
                                                   (SourceInfo)sourceInfo.clone());
                isChanged = true;
            }
        }

        private boolean isAddSourceInfoAllowed(final XOperator operator)
            throws XQueryException
        {
            assert operator != null;

            // The source must support the operator's algebra before external variables are
            // considered at all.
            boolean isSupported = SourceId.isAlgebraSupportedBySource(sourceInfo.getSourceId(),
                                                                      operator,
                                                                      algebra);
            // External variable check.
            if (isSupported) {
                // Builtin does not require an external variable check.
                if (!sourceInfo.isSourceIdBuiltin()) {
                    // This check runs only when external variables are allowed, because
                    // addSourceInfo has already returned for operators with external variables
                    // otherwise. So variableToSourceIdMapping is always set here, either computed
                    // at the root or passed in by rewriteAt.
                    if (!operator.getAllExternalVariables().isEmpty()) {
                        // Check external variables specific to data source.
                        isSupported = AlgebraIsAllExtVarSupportedBySource.isAllExtVarSupportedBySource(operator,
                                                                                                       sourceInfo.getSourceId(),
                                                                                                       algebra,
                                                                                                       algebraPrepareContext,
                                                                                                       variableToSourceIdMapping);
                    }
                }
            }
            return isSupported;
        }
    }
}
