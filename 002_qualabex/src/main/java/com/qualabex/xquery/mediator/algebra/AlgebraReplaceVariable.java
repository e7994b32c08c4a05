package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * This class represents the algebra for rename variables of an xquery query.
 */
public class AlgebraReplaceVariable {
    /**
     * Private so the class is used only through the static replace method.
     */
    private AlgebraReplaceVariable() {
    }

    /**
     * Replaces all occurrences of <code>oldVar</code> by <code>newVar</code> in the algebra tree.
     * @param startAt The operator to start with.
     * @param oldVar The variable to replace.
     * @param newVar The replacement for all occurrences of <code>oldVar</code>.
     * @return An Algebra operator with all occurrences of <code>oldVar</code> replaced by <code>newVar</code>.
     */
    public static XOperator replace(XOperator startAt, String oldVar, String newVar) throws XQueryException {
        // Preconditions, checked only when assertions are enabled: a start operator, two non-empty
        // names, and names that differ.
        assert (startAt != null);
        assert (oldVar.length() > 0);
        assert (newVar.length() > 0);
        assert (oldVar.compareTo(newVar) != 0);
        // A new visitor is made on each call because it keeps oldVar, newVar and the substitute as
        // fields.
        AlgebraReplaceVariableVisitor visitor = new AlgebraReplaceVariableVisitor();
        return visitor.replace(startAt, oldVar, newVar);
    }

    /**
     * This algebra pre-order visitor replaces all occurrences of <code>oldVar</code> by <code>newVar</code> in the algebra tree.<br>
     * <br>
     * There is <b>NO</b> check for the situation below:
     * <OL>
     * <li>The same variable is renamed recursively or mutual recursively twice or more times, for example:<br>
     * Rename $0 to $1<br>
     * Rename $1 to $2<br>
     * Rename $2 to $1<br>
     * </OL>
     * The sub class <code>AlgebraPreOrderSubstituteVisitor</code> is used so the start operator can be substituted.
     */
    private static class AlgebraReplaceVariableVisitor extends AlgebraPreOrderSubstituteVisitor {
        private String oldVar;
        private String newVar;

        /**
         * Returns the substitute when the start operator itself was replaced during the visit,
         * otherwise the start operator.
         */
        private XOperator replace(XOperator startAt, String oldVar, String newVar) throws XQueryException {
            assert (startAt != null);
            assert (oldVar.length() > 0);
            assert (newVar.length() > 0);
            assert (oldVar.compareTo(newVar) != 0);
            this.oldVar = oldVar;
            this.newVar = newVar;
            startAt.accept(this);
            if (substitute != null) {
                return substitute;
            }
            return startAt;
        }

        /**
         * Replaces the variable in this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XDeclare operator) throws XQueryException {
            // XDeclare is handled without visiting any children; only its own variables are
            // recalculated.
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            if (isReplaced) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            // The join variants call the four-argument form with false, unlike the other
            // operators.
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar, false);
            // This operator is rewritten before its children are visited (pre-order), and its
            // variables are recalculated after them.
            super.visit(operator);
            // calculateVariables runs here only when no descendant has already set a recalculation
            // flag; once a flag is set, this operator's own recalculation is skipped.
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            // The new name must not equal the variable this operator binds, or the rename would
            // merge two distinct variables.
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            if (isReplaced) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XEvery operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XFunction operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            if (isReplaced) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XIf operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar, false);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            // Both the bound target and the source variable must differ from the new name.
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            assert (operator.getSourceVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in the children of this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XOuterJoin operator) throws XQueryException {
            // The operator itself is never rewritten; only its children are visited.
            super.visit(operator);
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XRename operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            assert (operator.getSourceVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XReturn operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XSequence operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar, false);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XSome operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XSource operator) throws XQueryException {
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            if (isReplaced) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XTag operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            if (isReplaced) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XUngroup operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            assert (operator.getSourceVariable().compareTo(newVar) != 0);
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            if (isReplaced) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        /**
         * Replaces the variable in this operator and its children.
         * @param operator The operator to visit.
         */
        @Override
        public void visit(XWindow operator) throws XQueryException {
            assert (operator.getTargetVariable().compareTo(newVar) != 0);
            assert (operator.getSourceVariable().compareTo(newVar) != 0);
            // Each optional window variable is checked only when the operator has it; absent ones
            // impose no constraint.
            assert ((!operator.hasStartItem()) || (operator.getStartItem().compareTo(newVar) != 0));
            assert ((!operator.hasStartItemPosition()) || (operator.getStartItemPosition().compareTo(newVar) != 0));
            assert ((!operator.hasStartNextItem()) || (operator.getStartNextItem().compareTo(newVar) != 0));
            assert ((!operator.hasStartPreviousItem()) || (operator.getStartPreviousItem().compareTo(newVar) != 0));
            assert ((!operator.hasEndItem()) || (operator.getEndItem().compareTo(newVar) != 0));
            assert ((!operator.hasEndItemPosition()) || (operator.getEndItemPosition().compareTo(newVar) != 0));
            assert ((!operator.hasEndNextItem()) || (operator.getEndNextItem().compareTo(newVar) != 0));
            assert ((!operator.hasEndPreviousItem()) || (operator.getEndPreviousItem().compareTo(newVar) != 0));
            boolean isReplaced = AlgebraUtil.replaceVariable(operator, oldVar, newVar);
            super.visit(operator);
            if ((recalculateVariablesFlags.isEmpty()) && (isReplaced)) {
                operator.calculateVariables();
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }
    }
}
