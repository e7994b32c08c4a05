package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * Rewrite Remove External Variables From Return: an XReturn-operator must return a variable that
 * its child delivers in the tuples. If the target variable is external to the XReturn-operator,
 * or is declared only by the XDeclare-operator below it (a prolog variable or a function
 * parameter, which the plan never puts into a tuple), its value is bound to a new variable by an
 * XLet-operator over an XUngroup-operator, and the new variable is returned:
 * XReturn($x, child) becomes XReturn($n, XDJoin(child, XLet($t->$n, XUngroup($x->$t)))), or an XJoin
 * when the child does not declare $x.
 * If the child is a join with the XDeclare-operator as left child, the XDeclare-operator stays
 * there and the new XLet-operator is joined to the right child.
 * The root XReturn-operator, the XReturn-operators below an XLet-operator and the XReturn-operators
 * of an XSequence-operator are rewritten.
 */
public class RewriteRemoveExtVarFromReturn extends RewriteRule {

    /**
     * Rewrite Remove External Variables From Return.
     * 
     * @param algebra
     *          The algebra object that has to be rewritten.
     * @param algorithm
     *          The applied rewrite algorithm, always 0.
     * @throws XQueryException
     *          In case of an error during a rewrite.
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

        RewriteRemoveExtVarFromReturnVisitor visitor = new RewriteRemoveExtVarFromReturnVisitor();
        isChanged = visitor.rewrite(algebra,
            algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator());

        // The new operators get their quantifiers from a recalculation of the whole algebra, and
        // the new XUngroup-operators are counted in the statistics.
        isCalculateQuantifiersNeeded = isChanged;
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * This visitor collects the XReturn-operators returning an external variable and rewrites
     * them after the walk.
     */
    private static class RewriteRemoveExtVarFromReturnVisitor extends AlgebraPreOrderVisitor {

        /** The XReturn-operators to rewrite, in pre-order. */
        private ArrayList allXReturn;

        /** For each XReturn-operator its parent XLet-operator, or null for the others. */
        private ArrayList allParentXLet;

        /**
         * Rewrite the XReturn-operators returning an external variable.
         * 
         * @param algebra
         *          The algebra object that has to be rewritten.
         * @param varNameGenerator
         *          The VarNameGenerator for the new variables.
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

            this.allXReturn = new ArrayList();
            this.allParentXLet = new ArrayList();
            // Subtrees pushed to a source are not part of the plan.
            this.stopAtLabeledSubtree = true;

            XOperator root = algebra.getRoot();
            if (root.getOperatorKind() == XOperator.XRETURN && isExtVarReturned((XReturn) root)) {
                allXReturn.add(root);
                allParentXLet.add(null);
            }
            root.accept(this);

            // The innermost operators are rewritten first. The variables declared by an XLet-operator
            // do not change, so the rewrite does not reach the operators above it.
            for (int ix = allXReturn.size() - 1; ix >= 0; ix--) {
                removeExtVar((XReturn) allXReturn.get(ix), (XLet) allParentXLet.get(ix),
                    varNameGenerator);
            }

            return !allXReturn.isEmpty();
        }

        /**
         * Collect the child of the XLet-operator if it is an XReturn-operator returning an external
         * variable, and visit the subtree.
         * 
         * @param operator
         *          The XLet-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            XOperator child = operator.getChild();
            if (child.getOperatorKind() == XOperator.XRETURN) {
                XReturn xreturn = (XReturn) child;
                if (operator.getSourceVariable().equals(xreturn.getTargetVariable())
                    && isExtVarReturned(xreturn)) {
                    allXReturn.add(xreturn);
                    allParentXLet.add(operator);
                }
            }

            super.visit(operator);
        }

        /**
         * Collect the children of the XSequence-operator that are XReturn-operators returning an
         * external variable, and visit the subtree.
         * 
         * @param operator
         *          The XSequence-operator to be visited.
         * @throws XQueryException
         *          In case of an error during a visit.
         */
        @Override
        public void visit(XSequence operator) throws XQueryException {
            int size = operator.size();
            for (int i = 0; i < size; i++) {
                XOperator child = operator.getChild(i);
                if (child.getOperatorKind() == XOperator.XRETURN && isExtVarReturned((XReturn) child)) {
                    allXReturn.add(child);
                    allParentXLet.add(null);
                }
            }

            super.visit(operator);
        }

        /**
         * Returns true if the target variable of the XReturn-operator is not declared by its child,
         * or is declared by the XDeclare-operator below it.
         */
        private static boolean isExtVarReturned(XReturn operator) {
            assert operator != null;

            String targetVariable = operator.getTargetVariable();
            if (operator.getAllExternalVariables().contains(targetVariable)) {
                return true;
            }
            XDeclare xdeclare = XDeclare.findXDeclare(operator);
            return xdeclare != null && xdeclare.getAllDeclaredVariables().contains(targetVariable);
        }

        /**
         * Returns a new variable bound to the value of the external variable instead of the external
         * variable.
         * 
         * @param operator
         *          The XReturn-operator returning an external variable.
         * @param parent
         *          The XLet-operator over the XReturn-operator, or null.
         * @param varNameGenerator
         *          The VarNameGenerator for the new variables.
         * @throws XQueryException
         *          In case of an error during rewriting.
         */
        private static void removeExtVar(XReturn operator, XLet parent,
            VarNameGenerator varNameGenerator) throws XQueryException {
            assert operator != null;
            assert varNameGenerator != null;

            String externalVariable = operator.getTargetVariable();
            String tmpVariable = varNameGenerator.newVarName();
            String targetVariable = varNameGenerator.newVarName();

            // $n := ungroup($x)
            XUngroup xungroup = AlgebraUtil.createXUngroupVarCal(externalVariable, tmpVariable);
            XLet xlet = AlgebraUtil.createXLetVarCal(tmpVariable, targetVariable, xungroup);

            XOperator child = operator.getChild();
            XOperator newChild;
            if ((child.getOperatorKind() == XOperator.XDJOIN || child.getOperatorKind() == XOperator.XJOIN)
                && ((XJoinOperator) child).getLeftChild().getOperatorKind() == XOperator.XDECLARE) {
                // The XDeclare-operator stays the left child of the join below the XReturn-operator.
                // The right side now uses a declared variable, so the join becomes dependent.
                XJoinOperator join = (XJoinOperator) child;
                XDJoin right = AlgebraUtil.createXDJoinVarCal(join.getRightChild(), xlet);
                if (join.getExpression() != null) {
                    newChild = AlgebraUtil.createXDJoinVarCal(join.getExpression(),
                        join.getLeftChild(), right);
                } else {
                    newChild = AlgebraUtil.createXDJoinVarCal(join.getLeftChild(), right);
                }
            } else if (child.getAllDeclaredVariables().contains(externalVariable)) {
                newChild = AlgebraUtil.createXDJoinVarCal(child, xlet);
            } else {
                // The child does not declare the variable, so the XLet-operator does not depend on
                // it.
                newChild = AlgebraUtil.createXJoinVarCal(child, xlet);
            }

            operator.setChild(newChild);
            operator.setTargetVariable(targetVariable);
            operator.calculateVariables();

            // The XLet-operator takes the value of the returned variable.
            if (parent != null) {
                parent.setSourceVariable(targetVariable);
                parent.calculateVariables();
            }
        }
    }
}
