package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Rewrite rule that inserts projections above operators whose declared
 * variables are not all used further up in the algebra.
 */
public class RewriteAddProjections extends RewriteRule {

    /**
     * Runs one pass that algorithm 0 must select. The set of used variables only grows during the
     * pass: variables added anywhere already visited still count as used for every operator
     * visited after them.
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert algorithm == 0;
        RewriteAddProjectionsVisitor visitor = new RewriteAddProjectionsVisitor();
        isChanged = visitor.rewrite(algebra);
        // Quantifiers are never flagged for recalculation by this rule, even when projections were
        // inserted.
        isCalculateQuantifiersNeeded = false;
    }


    /**
     * Visitor that collects used variables and inserts XProject operators.
     */
    private static class RewriteAddProjectionsVisitor extends AlgebraPostOrderSubstituteVisitor {

        /** The algebra being rewritten (this visitor can only handle one algebra at a time) */
        private Algebra algebra;

        /** All used variables */
        private Set usedVariables = new HashSet();

        /** Is algebra changed */
        private boolean isChanged = false;


        /**
         * Rewrite the given algebra, only one algebra at the time.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            // The visitor must start with no pending substitute and no recalculation flags. A
            // substitute left after the root is visited would have no parent to take it.
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            this.algebra = algebra;
            isChanged = false;
            XOperator root = algebra.getRoot();
            root.accept(this);
            assert substitute == null;
            return isChanged;
        }


        @Override
        public void visit(XDJoin operator) throws XQueryException {
            // Snapshot of the variables used above this operator, taken before its own expression
            // variables are added. Those variables are consumed here, so they must reach the
            // children but need not survive above the join.
            Set usedVariables = (Set)((HashSet)this.usedVariables).clone();
            // A join without an expression adds no used variables.
            if (operator.getExpression() != null) {
                this.usedVariables.addAll(operator.getExpressionVariables());
            }
            super.visit(operator);
            // Only operators declaring two or more variables get a projection, because a
            // projection always keeps at least one. For example, declared {a,b,c} with only b used
            // above gives an XProject keeping b, which replaces this operator in its parent.
            if (operator.getAllDeclaredVariables().size() > 1 && !usedVariables.containsAll(operator.getAllDeclaredVariables())) {
                //
                // it is possible to throw away one or more declared
                // variables, insert an xproject operator above the xdjoin
                //
                substitute = createXProjectVarQfyCal(usedVariables, operator.getAllDeclaredVariables(), operator);
                // Operators above must recompute their declared variables once the projection is
                // in place.
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }

        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XEvery operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XFunction operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XIf operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            // Same snapshot rule as for XDJoin.
            Set usedVariables = (Set)((HashSet)this.usedVariables).clone();
            if (operator.getExpression() != null) {
                this.usedVariables.addAll(operator.getExpressionVariables());
            }
            super.visit(operator);
            if (operator.getAllDeclaredVariables().size() > 1 && !usedVariables.containsAll(operator.getAllDeclaredVariables())) {
                //
                // it is possible to throw away one or more declared
                // variables, insert an xproject operator above the xjoin
                //
                substitute = createXProjectVarQfyCal(usedVariables, operator.getAllDeclaredVariables(), operator);
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }

        @Override
        public void visit(XOuterJoin operator) throws XQueryException {
            // XOuterJoin and XProject must not be present when this rule runs.
            assert false;
        }

        @Override
        public void visit(XProject operator) throws XQueryException {
            assert false;
        }

        @Override
        public void visit(XReturn operator) throws XQueryException {
            // The return target counts as used, so no projection below ever drops it.
            usedVariables.add(operator.getTargetVariable());
            XOperator child = operator.getChild();
            child.accept(this);
            // A projection proposed for the XReturn's child is dropped, not inserted, and it must
            // keep exactly one variable.
            if (substitute != null) {
                assert substitute instanceof XProject;
                assert ((XProject)substitute).getVariables().size() == 1;
                substitute = null;
            }
            // Substitutions further down may have changed the declared variables.
            if (recalculateVariablesFlags.isSet()) {
                operator.calculateVariables();
            }
        }

        @Override
        public void visit(XSelect operator) throws XQueryException {
            // Snapshot taken before the select's own expression variables are added. Only
            // variables used above it decide what the projection keeps.
            Set usedVariables = (Set)((HashSet)this.usedVariables).clone();
            //
            // process the expression of the xselect operator:
            // update the set with all used variables
            //
            this.usedVariables.addAll(operator.getExpressionVariables());
            //
            // process the child of the xselect
            //
            super.visit(operator);
            if (operator.getAllDeclaredVariables().size() > 1 && !usedVariables.containsAll(operator.getAllDeclaredVariables())) {
                //
                // it is possible to throw away one or more declared
                // variables, insert an xproject operator above the xselect
                //
                substitute = createXProjectVarQfyCal(usedVariables, operator.getAllDeclaredVariables(), operator);
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XSort operator) throws XQueryException {
            Set usedVariables = (Set)((HashSet)this.usedVariables).clone();
            //
            // process the expression of the xsort operator:
            // update the set with all used variables
            //
            this.usedVariables.addAll(operator.getExpressionVariables());
            //
            // process the child of the xsort
            //
            super.visit(operator);
            if (operator.getAllDeclaredVariables().size() > 1 && !usedVariables.containsAll(operator.getAllDeclaredVariables())) {
                //
                // it is possible to throw away one or more declared
                // variables, insert an xproject operator above the xsort
                //
                substitute = createXProjectVarQfyCal(usedVariables, operator.getAllDeclaredVariables(), operator);
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }

        @Override
        public void visit(XSource operator) throws XQueryException {
            // A source keeps every external variable it refers to.
            usedVariables.addAll(operator.getAllExternalVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {
            usedVariables.add(operator.getSourceVariable());
            super.visit(operator);
        }

        @Override
        public void visit(XUpdate operator) throws XQueryException {
            usedVariables.addAll(operator.getExpressionVariables());
            super.visit(operator);
        }


        /**
         * Create or get a XProject operator with shared quantifiers and
         * calculate the variables.
         */
        private XProject createXProjectVarQfyCal(Set usedVariables, Set allDeclaredVariables, XOperator child) throws XQueryException {
            assert usedVariables.size() > 0;
            assert allDeclaredVariables.size() > 1;
            // Keeps the declared variables that are also used. For example, declared {a,b,c} and
            // used {b,x} give {b}.
            Set variablesToRetain = new HashSet();
            variablesToRetain.addAll(allDeclaredVariables);
            variablesToRetain.retainAll(usedVariables);
            // If none is used, one declared variable is kept so the projection is never empty.
            // Which one is kept depends on HashSet iteration order; declared {a,b} with used {x}
            // keeps a or b.
            if (variablesToRetain.isEmpty()) {
                //
                // none of the declared variables is used, retain one
                // element anyway
                //
                Iterator it = allDeclaredVariables.iterator();
                variablesToRetain.add(it.next());
            }
            // This holds because the caller found a declared variable outside the used set, and
            // declared has at least two entries when one is added back.
            assert variablesToRetain.size() < allDeclaredVariables.size();
            XProject xproject = AlgebraUtil.createXProjectVarQfyCal(variablesToRetain, child, algebra);
            return xproject;
        }

    }

}
