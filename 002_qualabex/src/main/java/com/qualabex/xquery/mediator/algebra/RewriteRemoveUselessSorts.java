package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Rewrite Remove Useless Sorts removes the order specs of a sort operator
 * whose variables have a quantifier of 0 or 1, and the sort operator itself
 * when no order spec is left.
 * 
 */

public class RewriteRemoveUselessSorts extends RewriteRule {

    /**
     * Rewrite Remove Useless Sorts removes the order specs of a sort operator
     * whose variables have a quantifier of 0 or 1.
     * 
     * @param algebra
     *            The algebra object that has to be rewritten.
     * @param algorithm
     *            The applied rewrite algorithm.
     * @throws XQueryException
     *             In case of an error during a rewrite.
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        // This rule has a single algorithm, passed as 0.
        assert algorithm == 0;

        AlgebraPrepareContext algebraPrepareContext = algebra
                .getAlgebraPrepareContext();

        this.isChanged = false;
        this.isCalculateQuantifiersNeeded = false;

        // Trees without sort operators are not walked at all, and the change flags stay false.
        if (algebra.getNrOfSorts() > 0) {
            RewriteRemoveUselessSortsVisitor visitor = new RewriteRemoveUselessSortsVisitor();
            XOperator root = visitor.rewrite(algebra, algebraPrepareContext
                    .getAlgebraVarNameGenerator());
            // The visitor hands back the same root it started from. The root is never substituted.
            algebra.setRoot(root);

            isChanged = visitor.isChanged;
            // Removing sorts or order specs changes quantifiers and statistics only when something
            // was removed.
            isCalculateQuantifiersNeeded = isChanged;
            isUpdateStatisticsNeeded = isChanged;
        }
    }

    private static class RewriteRemoveUselessSortsVisitor extends
            AlgebraPreOrderSubstituteRemoveVisitor {

        private XOperator root;

        private boolean isChanged;

        private XOperator rewrite(Algebra algebra,
                VarNameGenerator varNameGenerator) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            // The root is returned unchanged, so a substitute computed for it would be lost. Its
            // kind is therefore asserted not to be the one this visit replaces.
            assert algebra.getRoot().getOperatorKind() != XOperator.XSORT;

            this.algebra = algebra;
            this.root = algebra.getRoot();
            this.varNameGenerator = varNameGenerator;

            this.isChanged = false;

            // Start rewrite:
            root.accept(this);

            return root;
        }

        @Override
        public void visit(XProject operator) throws XQueryException {
            // Trees given to this rule must contain no XProject-operator.
            assert false;
        }

        /**
         * Remove the order specs whose variables have a quantifier of 0 or 1,
         * or the whole sort operator if none is left.
         * 
         * @param operator
         *            The sort operator to be visited.
         * @throws XQueryException
         *             In case of an error during a visit.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            // Sorts below are simplified first.
            super.visit(operator);

            // Collect the variables whose order specs can be removed.
            int quantifier = operator.getQuantifier();
            HashSet variablesToRemove = new HashSet();
            for (Iterator it = operator.getExpressionVariables().iterator(); it
                    .hasNext();) {
                String variable = (String) it.next();

                // Check orderspec
                if (operator.getAllExternalVariables().contains(variable)) {
                    // Variable is external: use the type of its declaration.
                    XQType xqtype = AlgebraGetXQTypeVariable
                            .getXQTypeVariableDeclaration(root, variable);

                    int quantifierVariable = xqtype.quantifier();
                    assert Quantifier.debugCheck(quantifierVariable);
                    if (quantifierVariable == Quantifier.ONE
                            || quantifierVariable == Quantifier.ZERO_OR_ONE) {
                        variablesToRemove.add(variable);
                    }
                } else {
                    // Variable is local.
                    if (quantifier == Quantifier.ONE
                            || quantifier == Quantifier.ZERO_OR_ONE) {
                        XQType xqtype = AlgebraGetXQTypeVariable
                                .getXQTypeVariable(operator, variable);

                        int quantifierVariable = xqtype.quantifier();
                        assert Quantifier.debugCheck(quantifierVariable);
                        if (quantifierVariable == 0
                                || quantifierVariable == 1) {
                            variablesToRemove.add(variable);
                        }
                    }
                }
            }

            if (!variablesToRemove.isEmpty()) {
                // Example: keys {x, y} with x removable leave a sort on y. With both removable,
                // the sort is replaced by its child.
                if (operator.getExpressionVariables().size() == variablesToRemove
                        .size()) {
                    // No variables left, remove the sort operator.
                    substitute = operator.getChild();
                    recalculateVariablesFlags
                            .setRecalculateAllExternalVariables();
                } else {
                    OrderByClause orderByClause = operator.getExpression();

                    // Remove irrelevant order specs.
                    ExprRemoveOrderSpecVisitor visitor = new ExprRemoveOrderSpecVisitor();
                    // Removes from the clause obtained from the old operator. That clause is then
                    // handed to the new sort.
                    visitor.removeOrderSpecs(orderByClause, variablesToRemove);

                    // Insert new sort operator.
                    XSort xsort = AlgebraUtil.createXSortVarCal(orderByClause,
                            operator.getChild());

                    substitute = xsort;
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                }
                isChanged = true;
            }
        }

    }

    private static class ExprRemoveOrderSpecVisitor extends ExprAllVisitor {

        private Set variablesToRemove;

        private boolean remove;

        private void removeOrderSpecs(OrderByClause orderByClause,
                Set variablesToRemove) throws XQueryException {
            assert orderByClause != null;
            // Called only with something to remove. A call with no variables would walk the clause
            // for nothing.
            assert !variablesToRemove.isEmpty();

            this.variablesToRemove = variablesToRemove;
            // Reset so a flag left from an earlier clause cannot remove the first order spec.
            remove = false;

            // Start dive in
            orderByClause.accept(this);
        }

        @Override
        public void visit(OrderByClause expression) throws XQueryException {
            ExpressionList orderSpecList = expression.getOrderSpecList();

            for (ExpressionIterator it = orderSpecList.iterator(); it
                    .hasNext();) {
                OrderSpec orderSpec = (OrderSpec) it.next();
                // The spec's subexpressions are walked. One reference to a variable in the set is
                // enough to drop the whole spec.
                orderSpec.accept(this);
                if (remove) {
                    // Remove orderspec
                    it.remove();
                    // Reset after each removal so the next order spec is judged on its own
                    // references.
                    remove = false;
                }
            }
        }

        @Override
        public void visit(VarName expression) throws XQueryException {
            // Only the local part is compared, so names differing only in prefix or namespace are
            // treated as the same variable.
            String variable = expression.getName().getLocalPart();
            if (variablesToRemove.contains(variable)) {
                remove = true;
            }
        }

    }

}
