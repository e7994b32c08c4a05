package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Rewrite Remove Unused Lets: remove XLet-operators with unused variables.
 */
public class RewriteRemoveUnusedLets extends RewriteRule {

    /** Compute "used variables" all over again for this rewrite. */
    public static final int COMPUTE = 1;

    /** Remove the XLet-operators that are marked for removal. */
    public static final int MARKED = 2;

    /**
     * Rewrite Remove Unused Lets: remove XLet-operators with unused variables.
     * <p>
     * Using the <code>COMPUTE</code> or <code>MARKED</code> algorithm.
     * 
     * @param algebra
     *          The algebra object that has to be rewritten.
     * @param algorithm
     *          The applied rewrite algorithm.
     * @throws XQueryException
     *          In case of an error during a rewrite.
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        // Both algorithms rely on the prepare context's name generator and type information, so
        // they are asserted up front whichever one runs.
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert algorithm == COMPUTE || algorithm == MARKED;

        // COMPUTE works out usage from scratch. MARKED only drops XLet-operators already flagged
        // with isToRemove.
        switch (algorithm) {
            case COMPUTE :
                removeUnusedLets(algebra);
                break;

            case MARKED :
                removeAllXLetToRemove(algebra);
                break;

            default :
                // Unreachable while the assert above holds. With assertions disabled, any other
                // value leaves the tree and the flags untouched.
                assert false;
                break;
        }
    }

    /**
     * Rewrite Remove Unused Lets: remove XLet-operators with unused variables.
     * <p>
     * Using the <code>COMPUTE</code> algorithm.
     * 
     * @param algebra
     *          The algebra object that has to be rewritten.
     * @throws XQueryException
     *          In case of an error during a rewrite.
     */
    private void removeUnusedLets(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getAlgebraPrepareContext() != null;
        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();

        RewriteRemoveUnusedLetsVisitor unusedLetsVisitor = new RewriteRemoveUnusedLetsVisitor();
        // The pull pass below reads the used-variable set collected by this pass, so the pass must
        // run first and the visitor object must be kept.
        boolean isChanged = unusedLetsVisitor.rewrite(algebra, algebraPrepareContext.getAlgebraVarNameGenerator());

        // The pull pass only moves XSelect/XSort operators that sit over a removed XLet. If
        // nothing was removed there is nothing to move.
        if (isChanged) {
            RewritePullXSelectXSortVisitor pullVisitor = new RewritePullXSelectXSortVisitor();
            isChanged =
                pullVisitor.rewrite(algebra, algebraPrepareContext.getAlgebraVarNameGenerator(),
                    unusedLetsVisitor.usedVariables);

            // The tree has already changed through the first pass, so the rule reports a change
            // whatever the pull pass returned.
            this.isChanged = true;
            // Quantifiers only need recalculating if a void XLet was seen during the walk.
            this.isCalculateQuantifiersNeeded = unusedLetsVisitor.hasVoid;
            this.isUpdateStatisticsNeeded = true;
        }
    }

    /**
     * Rewrite Remove Unused Lets: remove the XLet-operators that are marked for removal.
     * <p>
     * Using the <code>MARKED</code> algorithm.
     * 
     * @param algebra
     *          The algebra object that has to be rewritten.
     * @throws XQueryException
     *          In case of an error during a rewrite.
     */
    private void removeAllXLetToRemove(Algebra algebra) throws XQueryException {
        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
        RewriteRemoveAllXLetToRemoveVisitor visitor = new RewriteRemoveAllXLetToRemoveVisitor();
        // This visitor stops at labeled subtrees, so marked XLet-operators inside them are left in
        // place.
        this.isChanged = visitor.rewrite(algebra, algebraPrepareContext.getAlgebraVarNameGenerator());
        this.isCalculateQuantifiersNeeded = visitor.hasVoid;
        // Reads the field assigned just above, so statistics are updated exactly when a marked
        // XLet was removed.
        this.isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * This visitor collects the used variables while walking the tree and removes XLet-operators whose target
     * variable is not used. Unused positional and window variables are dropped as well.
     */
    private static class RewriteRemoveUnusedLetsVisitor extends AlgebraPostOrderSubstituteRemoveVisitor {

        /**
         * Kept separately so the root can be replaced after the walk. The walk itself cannot
         * substitute the root.
         */
        private XOperator root;

        /** The set of variable names that are used at the moment of visiting. */
        private Set usedVariables = new HashSet();

        /**
         * Set after rewriting if the root has to be replaced by a new XReturn-operator with this target variable.
         */
        private String targetVariableToSet = null;

        /** Is true after rewriting if the tree has changed. */
        private boolean isChanged = false;

        /** Is true after rewriting if there exists a void let operator. */
        private boolean hasVoid = false;

        /** The removed variables. */
        private Set allRemovedVariables;

        /**
         * Rewrite the operator tree by removing unused XLet operators.
         * 
         * @param algebra
         *          The algebra object that has to be rewritten.
         * @param varNameGenerator
         *          The VarNameGenerator that should be used for new operators.
         * @return
         *          <code>true</code> if the operator tree has changed, <code>false</code> otherwise.
         * @throws XQueryException
         *          In case of an error during rewriting.
         */
        private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
            throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert varNameGenerator != null;

            // The same visitor instance must not be reused concurrently. All state below is reset
            // per call except usedVariables, targetVariableToSet and hasVoid.
            this.algebra = algebra;
            this.root = algebra.getRoot();
            this.varNameGenerator = varNameGenerator;

            this.isChanged = false;
            this.calculateQuantifiers = true;
            this.allRemovedVariables = new HashSet();
            // Each visit adds an operator's variables before visiting its children. An XLet
            // therefore sees the uses by its ancestors and by subtrees walked earlier.
            root.accept(this);

            // Replace the root operator if necessary.
            if (targetVariableToSet != null) {
                // The kind checked here is the one cast to XReturn on the next line.
                assert root.getOperatorKind() == XOperator.XRETURN;
                XReturn xreturn =
                    AlgebraUtil.createXReturnVarQfyCal(targetVariableToSet, ((XReturn) root).getChild(), this.algebra);

                algebra.setRoot(xreturn);
            }

            return isChanged;
        }

        /**
         * Store the used variables and visit the subtree.
         * 
         * @param operator
         *          The XDJoin-operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            if (operator.getExpression() != null) {
                // Joins without a join expression contribute no variables.
                usedVariables.addAll(operator.getExpressionVariables());
            }

            super.visit(operator);
        }

        /**
         * Add the external variables to the used variables and visit the subtree.
         * 
         * @param operator
         *            The XEvaluate operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            usedVariables.addAll(operator.getAllExternalVariables());

            super.visit(operator);
        }

        @Override
        public void visit(XEvery operator) throws XQueryException {
            // Add expression variables
            usedVariables.addAll(operator.getExpressionVariables());

            // Visit subtree
            super.visit(operator);
        }

        @Override
        public void visit(XFunction operator) throws XQueryException {
            usedVariables.addAll(operator.getAllExternalVariables());

            super.visit(operator);
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            // Add expression variables
            usedVariables.addAll(operator.getExpressionVariables());

            // Visit subtree
            super.visit(operator);
        }

        /**
         * Store the used variables and substitute the child of the XJoin-operator if necessary.
         * 
         * @param operator
         *          The XJoin-operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            if (operator.getExpression() != null) {
                usedVariables.addAll(operator.getExpressionVariables());
            }

            // Special case: the left child is an XDeclare-operator.
            if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
                // The left child is not visited, so no variables of that subtree are recorded and
                // no XLet in it can be removed.
                handleXJoinWithXDeclareChild(operator);
            } else {
                super.visit(operator);
            }
        }

        /**
         * Remove the XLet-operator if its target variable is not used, otherwise visit the subtree.
         * 
         * @param operator
         *          The XLet operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            // Update hasVoid flag.
            if (!hasVoid) {
                // Sticky: once a void XLet is seen the flag stays true for the rest of the walk.
                hasVoid = operator.isVoid();
            }

            // Only uses recorded so far count. Uses inside this operator's own subtree are not
            // consulted.
            if (usedVariables.contains(operator.getTargetVariable()) == false) {
                // Mark operator for removal
                remove = true;
                isChanged = true;

                boolean isAdded = allRemovedVariables.add(operator.getTargetVariable());
                // A target variable may be removed only once, so target variable names must be
                // unique in the tree.
                assert isAdded;
            } else {
                super.visit(operator);
            }
        }

        /**
         * Add variables that are in the link to the set of used variables and substitute the XProject-operator
         * if some of its variables have been removed.
         * 
         * @param operator
         *          The XProject-operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            // Store the variables in the link so those variables are kept.
            if (algebra.getType() == Algebra.TYPE_VIEW
                && AlgebraUtil.isLink((XProject) root, operator)) {
                usedVariables.addAll(operator.getVariables());
            }

            // Visit subtree
            super.visit(operator);

            // Remove new unused variables.
            int nrOfCommonElements =
                SetUtility.getNrOfCommonElements(operator.getVariables(), allRemovedVariables);

            if (nrOfCommonElements > 0) {
                assert operator.getSourceInfo() != null;
                // The linking projection at the root must never lose variables. Its variables were
                // marked used above.
                assert !(root.getOperatorKind() == XOperator.XPROJECT && AlgebraUtil.isLink(
                    (XProject) root, operator));

                // Example: projected {a, b, c} with b removed gives size 2. The new projection
                // must keep at least one variable.
                int size = operator.getVariables().size() - nrOfCommonElements;
                assert size > 0;
                Set variables = AlgebraUtil.getVarSet(size);

                for (Iterator it = operator.getVariables().iterator(); it.hasNext();) {
                    String variable = (String) it.next();
                    if (!allRemovedVariables.contains(variable)) {
                        variables.add(variable);
                    }
                }
                assert variables.size() > 0;

                XProject xproject =
                    AlgebraUtil.createXProjectVarQfyCal(variables, operator.getChild(), algebra);

                SourceInfo sourceInfo = operator.getSourceInfo();
                // The new projection carries the same source information as the one it replaces.
                xproject.setSourceInfo(sourceInfo);

                substitute = xproject;
                // Declared variables above this point change once the projection shrinks.
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            }
        }

        /**
         * If a XRename operator contains an unused positional variable, then remove the positional variable.
         */
        @Override
        public void visit(XRename operator) throws XQueryException {
            // Children first. The positional variable can only be used by operators above, whose
            // uses were recorded before this call.
            super.visit(operator);

            if (operator.hasPositionalVariable()
                && !usedVariables.contains(operator.getPositionalVariable())) {
                // The rebuilt rename keeps source, target and, if present, the type declaration.
                // Only the positional variable is dropped.
                if (operator.hasTypeDeclaration()) {
                    substitute = AlgebraUtil.createXRenameVarQfyCal(operator.getSourceVariable(),
                        operator.getTargetVariable(), operator.getTypeDeclaration(),
                        operator.getChild(), algebra);
                } else {
                    substitute = AlgebraUtil.createXRenameVarQfyCal(operator.getSourceVariable(),
                        operator.getTargetVariable(), operator.getChild(), algebra);
                }
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }

        /**
         * Add the target variable of the XReturn-operator to the used variables and visit the subtree.
         * 
         * @param operator
         *          The XReturn-operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XReturn operator) throws XQueryException {
            // The returned variable is always used, so any XLet binding it is kept.
            usedVariables.add(operator.getTargetVariable());

            super.visit(operator);
        }

        @Override
        public void visit(XSelect operator) throws XQueryException {
            // Add expression variables
            usedVariables.addAll(operator.getExpressionVariables());

            // Visit subtree
            super.visit(operator);
        }

        @Override
        public void visit(XSequence operator) throws XQueryException {
            // Visit subtree
            super.visit(operator);
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            // Add expression variables
            usedVariables.addAll(operator.getExpressionVariables());

            // Visit subtree
            super.visit(operator);
        }

        @Override
        public void visit(XSort operator) throws XQueryException {
            // Sort keys count as uses, so an XLet that feeds only the ordering is kept.
            usedVariables.addAll(ExprGetAllVariableNames.getVariableNames(operator.getExpression()));

            // Visit subtree
            super.visit(operator);
        }

        /**
         * Visit the XSource operator. Store the external variables as used variables.
         * 
         * @param operator
         *          The XSource operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XSource operator) throws XQueryException {
            usedVariables.addAll(operator.getAllExternalVariables());
        }

        /**
         * Visit the XTag operator. Store the external variables as used variables.
         * 
         * @param operator
         *          The XTag operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XTag operator) throws XQueryException {
            usedVariables.addAll(operator.getAllExternalVariables());
        }

        /**
         * Visit the XUngroup operator. Store the external variables as used variables.
         * 
         * @param operator
         *          The XUngroup operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XUngroup operator) throws XQueryException {
            usedVariables.addAll(operator.getAllExternalVariables());
        }

        /**
         * Visit the XUpdate operator. Store the external variables as used variables.
         * 
         * @param operator
         *          The XUpdate operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XUpdate operator) throws XQueryException {
            usedVariables.addAll(operator.getAllExternalVariables());
        }

        /**
         * Visit the subtree and then remove the unused window variables of the XWindow-operator.
         * 
         * @param operator
         *          The XWindow operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        @Override
        public void visit(XWindow operator) throws XQueryException {
            // Children first. Window variables are only used by operators above, and those were
            // recorded before this call.
            super.visit(operator);

            // Local flag. The field of the same name is set only after the checks, so that
            // variables are recalculated once.
            boolean isChanged = false;
            // Remove unused items, positions, next and previous items
            if (operator.hasStartItem() && !usedVariables.contains(operator.getStartItem())) {
                operator.setStartItem(null);
                isChanged = true;
            }
            if (operator.hasStartItemPosition()
                && !usedVariables.contains(operator.getStartItemPosition())) {
                operator.setStartItemPosition(null);
                isChanged = true;
            }
            if (operator.hasStartNextItem()
                && !usedVariables.contains(operator.getStartNextItem())) {
                operator.setStartNextItem(null);
                isChanged = true;
            }
            if (operator.hasStartPreviousItem()
                && !usedVariables.contains(operator.getStartPreviousItem())) {
                operator.setStartPreviousItem(null);
                isChanged = true;
            }
            if (operator.hasEndItem() && !usedVariables.contains(operator.getEndItem())) {
                operator.setEndItem(null);
                isChanged = true;
            }
            if (operator.hasEndItemPosition()
                && !usedVariables.contains(operator.getEndItemPosition())) {
                operator.setEndItemPosition(null);
                isChanged = true;
            }
            if (operator.hasEndNextItem() && !usedVariables.contains(operator.getEndNextItem())) {
                operator.setEndNextItem(null);
                isChanged = true;
            }
            if (operator.hasEndPreviousItem()
                && !usedVariables.contains(operator.getEndPreviousItem())) {
                operator.setEndPreviousItem(null);
                isChanged = true;
            }
            if (isChanged) {
                // The operator's own variable sets must reflect the cleared bindings before the
                // declared variables above are recalculated.
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                this.isChanged = true;
            }
        }

        /**
         * Special case: the left child of the XJoin-operator is an XDeclare-operator. Only the right child is
         * visited; if it has to be removed, the XJoin-operator is replaced by an XDJoin-operator over the
         * XDeclare-operator and a new XLet-operator.
         * 
         * @param operator
         *          The XJoin-operator to be visited.
         * @throws XQueryException
         *          In case of an error during substitution.
         */
        private void handleXJoinWithXDeclareChild(XJoin operator) throws XQueryException {
            assert operator != null;
            assert operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE;

            // Visit the child subtree.
            operator.getRightChild().accept(this);

            if (substitute != null) {
                // A child cannot be substituted and removed in one visit.
                assert remove == false;
                operator.setRightChild(substitute);
                substitute = null;
            }

            // Variable sets of the join must follow a changed right child.
            if (recalculateVariablesFlags.isSet()) {
                operator.calculateVariables();
            }

            // The right child was removed, but the join needs a right side. It is rebuilt as an
            // XDJoin over the left child and a new XLet.
            if (remove) {
                assert root.getOperatorKind() == XOperator.XRETURN;

                // Insert a XUngroup- and a XLet-operator 
                String tmpVar = varNameGenerator.newVarName();

                // The XUngroup reads the variable currently returned by the root, so the root must
                // be an XReturn when this runs.
                XUngroup xungroup =
                    AlgebraUtil.createXUngroupVarQfyCal(((XReturn) root).getTargetVariable(), tmpVar,
                        algebra);

                // The new target variable is used for the new root XReturn-operator.
                targetVariableToSet = varNameGenerator.newVarName();
                XLet xlet =
                    AlgebraUtil.createXLetVarQfyCal(tmpVar, targetVariableToSet, xungroup, algebra);

                // Insert a new XDJoin operator on top.
                if (operator.getExpression() != null) {
                    // The join expression, when present, is carried over to the new XDJoin.
                    substitute =
                        AlgebraUtil.createXDJoinVarQfyCal(operator.getExpression(),
                            operator.getLeftChild(), xlet, algebra);
                } else {
                    substitute =
                        AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(), xlet, algebra);
                }
                recalculateVariablesFlags.setRecalculateAllVariables(); 
                // The join itself is replaced through substitute, not removed. Clearing the flag
                // stops the caller from dropping it.
                remove = false;
            }
        }

    }

    /**
     * This visitor removes XSelect- and XSort-operators on top of an XLet-operator with an unused target variable
     * and re-inserts them above the substitute of the next XJoin- or XDJoin-operator.
     */
    private static class RewritePullXSelectXSortVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {

        /** The Set of the variables that are used in the tree. */
        private Set allUsedVariables;

        /** List of operators that has to be pulled. */
        private ArrayList pullList = null;

        /** Is true after rewriting if the tree has changed. */
        private boolean isChanged = false;

        /**
         * Rewrite the operator tree by moving the XSort- and XSelect-operators over XLet-operators with unused
         * variables.
         * 
         * @param algebra
         *          The algebra object that has to be rewritten.
         * @param varNameGenerator
         *          The VarNameGenerator that should be used for new operators.
         * @param allUsedVariables
         *          The <code>Set</code> of the variables that are used in the tree.
         * @return
         *          <code>true</code> if the operator tree has changed, <code>false</code> otherwise.
         * @throws XQueryException
         *          In case of an error during rewriting.
         */
        private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator, Set allUsedVariables)
            throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert varNameGenerator != null;
            assert allUsedVariables != null;

            this.algebra = algebra;
            this.varNameGenerator = varNameGenerator;
            this.allUsedVariables = allUsedVariables;
            // A fresh list per call. Leftovers from another tree would otherwise be chained into
            // this one.
            this.pullList = new ArrayList();
            this.isChanged = false;
            this.calculateQuantifiers = true;

            XOperator root = algebra.getRoot();
            root.accept(this);

            // Every pulled operator must be put back above some join. A non-empty list here means
            // operators were dropped from the tree.
            assert pullList.isEmpty();
            assert substitute == null;

            return isChanged;
        }

        /**
         * First visit the children and then insert the operators of the pull list.
         * 
         * @param operator
         *          The XDJoin-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            super.visit(operator);

            // Pulled operators are only put back where the join is being replaced. A removed join
            // or one left unchanged keeps them in the list for a join further up.
            if (!pullList.isEmpty() && !remove && substitute != null) {
                // A substitute of this kind does not get the pulled operators directly. They sit
                // on a dummy XLet/XEvaluate joined to it.
                if (substitute.getOperatorKind() == XOperator.XDECLARE) {
                    XOperator operatorToInsert = AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator);

                    XOperator rightChild = addOperatorsPullList(operatorToInsert);
                    substitute = AlgebraUtil.createXDJoinVarQfyCal(substitute, rightChild, algebra);
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                } else {
                    substitute = addOperatorsPullList(substitute);
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                }
            }
        }

        /**
         * First visit the children and then insert the operators of the pull list.
         * 
         * @param operator
         *          The XJoin-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            super.visit(operator);

            if (!pullList.isEmpty() && !remove && substitute != null) {
                if (substitute.getOperatorKind() == XOperator.XDECLARE) {
                    XOperator operatorToInsert = AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator);

                    XOperator rightChild = addOperatorsPullList(operatorToInsert);
                    substitute = AlgebraUtil.createXJoinVarQfyCal(substitute, rightChild, algebra);
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                } else {
                    substitute = addOperatorsPullList(substitute);
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                }
            }
        }

        /**
         * First visit the children and then pull the XSelect-operator if its child is an XLet-operator with an
         * unused variable.
         * 
         * @param operator
         *          The XSelect-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            super.visit(operator);

            // The kind checked here is the one cast to XLet on the next line.
            if(operator.getChild().getOperatorKind() == XOperator.XLET){
                String targetVariable = ((XLet)operator.getChild()).getTargetVariable();
                // Only an XSelect directly over an XLet whose variable is unused anywhere in the
                // tree is pulled. Other placements stay put.
                if(allUsedVariables.contains(targetVariable) == false){
                    // Remove the XSelect-operator and add it to the pull list.
                    remove = true;
                    isChanged = true;
                    pullList.add(operator);
                }
            }
        }

        /**
         * First visit the children and then pull the XSort-operator if its child is an XLet-operator with an
         * unused variable.
         * 
         * @param operator
         *            The XSort-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            super.visit(operator);

            // Same rule as for XSelect: the child must be an XLet whose variable is unused
            // anywhere in the tree.
            if(operator.getChild().getOperatorKind() == XOperator.XLET){
                String targetVariable = ((XLet)operator.getChild()).getTargetVariable();
                if(allUsedVariables.contains(targetVariable) == false){
                    // Remove the XSort-operator and add it to the pull list.
                    remove = true;
                    isChanged = true;
                    pullList.add(operator);
                }
            }
        }

        /**
         * Chain the operators from the pull list on top of the given operator.
         * 
         * @param operator
         *          The <code>XOperator</code> to be substituted.
         * @return
         *          The last <code>XUnaryOperator</code> of the chain.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        private XOperator addOperatorsPullList(XOperator operator) throws XQueryException {
            assert operator != null;
            assert !pullList.isEmpty();

            Iterator it = pullList.iterator();
            // Only operators with a single child are queued, so the casts hold for every entry.
            XUnaryOperator parent = (XUnaryOperator) it.next();
            assert parent.getOperatorKind() == XOperator.XSELECT
                || parent.getOperatorKind() == XOperator.XSORT;

            // Each reused operator's variables and quantifiers depend on its new child, so they
            // are recalculated bottom-up as the chain grows.
            parent.setChild(operator);
            parent.calculateVariables();
            parent.calculateQuantifiers(algebra);

            // Make the chain.
            while (it.hasNext()) {
                XOperator child = parent;
                parent = (XUnaryOperator) it.next();
                assert parent.getOperatorKind() == XOperator.XSELECT
                    || parent.getOperatorKind() == XOperator.XSORT;

                parent.setChild(child);
                parent.calculateVariables();
                parent.calculateQuantifiers(algebra);
            }
            // Cleared so the next join up does not insert the same operators a second time.
            pullList.clear();
            return parent;
        }
    }

    /**
     * This visitor visits all marked XLet operators and removes them from the algebra tree.
     */
    private static class RewriteRemoveAllXLetToRemoveVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {

        /** Is true after rewriting if the tree has changed. */
        private boolean isChanged;

        /** Is true after rewriting if there exists a void let operator. */
        private boolean hasVoid = false;

        /**
         * Rewrite the operator tree by removing XLet-operator that are set <code>toRemove</code>.
         * 
         * @param algebra
         *          The algebra object that has to be rewritten.
         * @param varNameGenerator
         *          The VarNameGenerator that should be used for new operators.
         * @return
         *          <code>true</code> if the operator tree has changed, <code>false</code> otherwise.
         * @throws XQueryException
         *          In case of an error during rewriting.
         */
        private boolean rewrite(Algebra algebra, VarNameGenerator varNameGenerator)
            throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert varNameGenerator != null;

            this.algebra = algebra;
            this.varNameGenerator = varNameGenerator;
            this.isChanged = false;
            // Subtrees that carry a label are skipped entirely.
            this.stopAtLabeledSubtree = true;

            XOperator root = algebra.getRoot();
            root.accept(this);

            return isChanged;
        }

        /**
         * If a XLet-operator is set <code>toRemove</code> then remove this operator.
         * 
         * @param operator
         *            The Xlet-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            // Update hasVoid flag.
            if (!hasVoid) {
                hasVoid = operator.isVoid();
            }

            // The subtree is visited before the decision, so marked XLets nested under this one
            // are handled too.
            super.visit(operator);
            if (operator.isToRemove()) {
                // Remove operator.
                remove = true;
                isChanged = true;
            }
        }
    }

}
