package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class represents algebra functions for reset source info from the algebra tree.<br>
 */
public class AlgebraResetSourceInfo {
    /**
     * Returns true when at least one view was added to the algebra. The list of source infos to
     * remove must be non-empty.
     */
    public static boolean resetSourceInfoAddViews(Algebra algebra, ArrayList allSourceInfoToRemove) throws XQueryException {
        assert (algebra != null);
        assert (algebra.getType() != Algebra.TYPE_VIEW);
        assert (algebra.getRoot() != null);
        assert (allSourceInfoToRemove != null);
        assert (!allSourceInfoToRemove.isEmpty());
        // A new visitor per call, since it keeps the tree, the removal list and the collected
        // views in fields.
        AlgebraResetSourceInfoAddViewsVisitor visitor = new AlgebraResetSourceInfoAddViewsVisitor();
        return visitor.resetSourceInfoAddViews(algebra, allSourceInfoToRemove);
    }

    public static void resetSourceInfo(XProject operator) throws XQueryException {
        assert (operator != null);
        assert (operator.getSourceInfo() != null);
        AlgebraResetSourceInfoVisitor visitor = new AlgebraResetSourceInfoVisitor();
        visitor.resetSourceInfo(operator);
    }

    private static class AlgebraResetSourceInfoAddViewsVisitor extends AlgebraPreOrderSubstituteVisitor {
        private AlgebraPrepareContext algebraPrepareContext;
        private Algebra algebra;
        private XOperator root;
        private ArrayList allSourceInfoToRemove;
        private ArrayList allAlgebraViews;
        private boolean isXDeclare;

        private boolean resetSourceInfoAddViews(Algebra algebra, ArrayList allSourceInfoToRemove) throws XQueryException {
            assert (algebra != null);
            assert (algebra.getRoot() != null);
            assert (algebra.getAlgebraPrepareContext() != null);
            assert (allSourceInfoToRemove != null);
            assert (!allSourceInfoToRemove.isEmpty());
            this.algebra = algebra;
            algebraPrepareContext = algebra.getAlgebraPrepareContext();
            root = algebra.getRoot();
            this.allSourceInfoToRemove = allSourceInfoToRemove;
            allAlgebraViews = new ArrayList();
            // Set by visit(XDeclare); isViewNeeded sees it as true only if the XDeclare was
            // visited before the XProject.
            isXDeclare = false;
            root.accept(this);
            // A substituted root replaces the algebra's root.
            if (substitute != null) {
                algebra.setRoot(substitute);
            }
            // The algebra's view list is left untouched when no view was created.
            boolean isViewsAdded = (!allAlgebraViews.isEmpty());
            if (isViewsAdded) {
                // This local list shadows the field. The existing views are appended after the new
                // ones, so the new views come first.
                ArrayList allAlgebraViews = algebra.getAllAlgebraViews();
                if (allAlgebraViews != null) {
                    algebra.resetAllAlgebraViews();
                    this.allAlgebraViews.addAll(allAlgebraViews);
                    this.algebra.setAllAlgebraViews(this.allAlgebraViews);
                } else {
                    this.algebra.setAllAlgebraViews(this.allAlgebraViews);
                }
            }
            return isViewsAdded;
        }

        /**
         * Records that the algebra tree contains an XDeclare operator.
         * @param operator The XDeclare operator.
         */
        @Override
        public void visit(XDeclare operator) throws XQueryException {
            // The XDeclare's children are not visited.
            isXDeclare = true;
        }

        /**
         * If the operator has no source info its children are visited.<br>
         * If its source info needs to be removed then the source info of this branch is reset and either a view is created
         * for this operator (projecting only the variables that are still used) or the operator is replaced by its child.<br>
         * The sub class <code>AlgebraPreOrderSubstituteVisitor</code> is used so the operator can be substituted.
         * @param operator The operator to be visited.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            SourceInfo sourceInfo = operator.getSourceInfo();
            // Without source info the branch is searched further. With source info that is not in
            // the removal list, the branch is neither searched nor changed.
            if (sourceInfo == null) {
                super.visit(operator);
            } else if (allSourceInfoToRemove.contains(sourceInfo)) {
                // The whole branch is reset before any view or substitution is decided.
                AlgebraResetSourceInfo.resetSourceInfo(operator);
                if (isViewNeeded(operator)) {
                    Set allVariablesToRetain = getAllVariablesToRetain(operator);
                    // For example, if the operator projects $a, $b and $c and only $a has a
                    // counter of 1 or more, one variable is retained out of three, so a new
                    // project over the child is built. If all are retained, the operator is
                    // reused.
                    XProject xproject = (allVariablesToRetain.size() == operator.getVariables().size()) ? operator : createXProjectVarQfyCal(operator.getChild(), allVariablesToRetain);
                    if (operator != xproject) {
                        substitute = xproject;
                        // Set only when the tree was actually changed by a new project.
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                    }
                    Algebra algebra = AlgebraUtil.getView(this.algebra, xproject);
                    allAlgebraViews.add(algebra);
                } else {
                    // Without a view the project is dropped and its child takes its place.
                    substitute = operator.getChild();
                }
            }
        }

        /**
         * No view is needed for the root, nor for the right child of the join below the XReturn when there is a declare.
         */
        private boolean isViewNeeded(XProject operator) {
            assert (operator != null);
            boolean isViewNeeded = true;
            if (root == operator) {
                isViewNeeded = false;
            } else if (isXDeclare) {
                // These casts assume that, when an XDeclare exists, the root is an XReturn whose
                // child is a join. Any other shape throws ClassCastException.
                XReturn xreturn = (XReturn) root;
                XJoinOperator joinOperator = (XJoinOperator) xreturn.getChild();
                if (joinOperator.getRightChild() == operator) {
                    isViewNeeded = false;
                }
            }
            return isViewNeeded;
        }

        private Set getAllVariablesToRetain(XProject operator) {
            assert (operator != null);
            Map variableToCounterMapping = algebra.getVariableToCounterMapping();
            Set variablesToRetain = new HashSet();
            Iterator it = operator.getVariables().iterator();
            while (it.hasNext()) {
                String variable = (String) it.next();
                Counter counter = (Counter) variableToCounterMapping.get(variable);
                // A variable counts as still used only with a counter of at least 1; variables
                // missing from the mapping are dropped.
                if ((counter != null) && (counter.counter >= 1)) {
                    variablesToRetain.add(variable);
                }
            }
            return variablesToRetain;
        }

        private XProject createXProjectVarQfyCal(XOperator child, Set allVariablesToRetain) throws XQueryException {
            assert (child != null);
            assert (allVariablesToRetain != null);
            if (allVariablesToRetain.size() > 0) {
                XProject xproject = AlgebraUtil.createXProjectVarQfyCal(allVariablesToRetain, child, algebra);
                return xproject;
            } else {
                // No variable is retained: join a dummy let and project its variable.
                XLet xlet = AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(algebraPrepareContext.getAlgebraVarNameGenerator(), algebra);
                XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal(child, xlet, algebra);
                // This adds the dummy variable to the caller's set, so the set passed in grows by
                // one.
                allVariablesToRetain.add(xlet.getTargetVariable());
                XProject xproject = AlgebraUtil.createXProjectVarQfyCal(allVariablesToRetain, xjoin, algebra);
                return xproject;
            }
        }
    }

    /**
     * Post-order: children are reset before the operator itself.
     */
    private static class AlgebraResetSourceInfoVisitor extends AlgebraPreOrderVisitor {
        private void resetSourceInfo(XProject operator) throws XQueryException {
            assert (operator != null);
            assert (operator.getSourceInfo() != null);
            operator.accept(this);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XEvery operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XFunction operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XIf operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XReturn operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XSequence operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XSome operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Replaces the source info of this operator by a clone of it.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XSource operator) throws XQueryException {
            // An XSource gets a clone of its source info rather than a reset, and its children are
            // not visited.
            assert (operator.getSourceInfo() != null);
            SourceInfo sourceInfo = operator.getSourceInfo();
            SourceInfo clone = (SourceInfo) sourceInfo.clone();
            operator.setSourceInfo(clone);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XTag operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XTransform operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XUngroup operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the source info of this operator.
         * @param operator The operator to reset the source info.
         */
        @Override
        public void visit(XUpdate operator) throws XQueryException {
            super.visit(operator);
            handle(operator);
        }

        /**
         * Resets the <code>SourceInfo</code> of the visited operator.
         * @param operator The operator to reset the source info.
         */
        private void handle(XOperator operator) {
            // Every operator reached must carry source info, so the whole branch below the start
            // must have it.
            assert (operator != null);
            assert (operator.getSourceInfo() != null);
            operator.resetSourceInfo();
        }
    }
}
