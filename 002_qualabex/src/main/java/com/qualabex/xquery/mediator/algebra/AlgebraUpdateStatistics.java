/*
 * Walks an algebra's operator tree with a pre-order visitor, tallying operator kinds (selects,
 * sorts, sources by kind, function calls, SQL insert/delete/update and others) and counting how
 * often each variable name is referenced, then writes these figures onto the algebra. The static
 * update runs one visitor instance over the main algebra and then over each view from
 * getAllAlgebraViews. The visitor's own update resets every counter and allocates new collections
 * before each traversal, so figures never carry over from one algebra to the next. Most overrides
 * record the variables an operator refers to before calling super.visit, and bump their counter
 * after it returns. Variable references all go through handleUsedVariable into a map of Counter
 * objects, from which the set of variables used exactly once is derived at the end.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Visitor class to update statistics on an Algebra.
 * </p>
 */
public class AlgebraUpdateStatistics {

    /**
     * The algebra must be non-null, checked only by assert. Reusing one visitor for the views
     * works because each visitor.update call starts from zeroed counters, so each view gets
     * figures for its own tree only.
     */
    public static void update(Algebra algebra) throws XQueryException {
        assert algebra != null;

        AlgebraUpdateStatisticsVisitor visitor = new AlgebraUpdateStatisticsVisitor();
        visitor.update(algebra);

        // A null view list means only the main algebra is processed.
        if (algebra.getAllAlgebraViews() != null) {
            for (Iterator i = algebra.getAllAlgebraViews().iterator(); i.hasNext();) {
                Algebra view = (Algebra) i.next();
                visitor.update(view);
            }
        }
    }

    /**
     * The fields hold the figures for the algebra currently being traversed and are valid only
     * within one update call.
     */
    private static class AlgebraUpdateStatisticsVisitor extends AlgebraPreOrderVisitor {

        private int nrOfPositionalVariables = 0;
        private int nrOfQuantifiedExpressions = 0;
        private int nrOfSorts = 0;
        private int nrOfSelects = 0;
        private int nrOfSqlSources = 0;
        private int nrOfDocSources = 0;
        private int nrOfBuiltinSources = 0;
        private int nrOfStreamSources = 0;
        private int nrOfFunctionCalls = 0;
        private int nrOfTags = 0;
        private int nrOfSqlInsert = 0;
        private int nrOfSqlDelete = 0;
        private int nrOfSqlUpdate = 0;
        private int nrOfTypeDeclarations = 0;
        private int nrOfPkNode = 0;
        private int nrOfIf = 0;
        private int nrOfTransform = 0;
        private int nrOfUpdate = 0;
        private int nrOfUngroup = 0;
        private int nrOfSequence = 0;
        private int nrOfSqlAdapterExtension = 0;
        /**
         * These three have no initializer, but int fields default to 0 and update resets them
         * anyway.
         */
        private int nrOfSideEffectExpressions;
        private int nrOfPassThrough;
        private int nrOfHttp;

        /**
         * Maps a variable name to its Counter; a name enters with count 1 on its first reference.
         */
        private Map variableToCounterMapping;
        /**
         * Collects XFunction operators that have no source info and are neither external, native
         * nor pass-through.
         */
        private List allXFunction;
        /**
         * Kept so visit(XProject) can tell, by reference identity, whether a project is the root
         * of the algebra.
         */
        private XOperator root;

        public AlgebraUpdateStatisticsVisitor() {
            super();
        }

        /**
         * The order matters: reset, traverse from the root, then write back; writing before
         * root.accept would store the previous algebra's figures. The root must be non-null. For
         * example, a variable referenced by one XReturn and by one XSelect expression ends with a
         * counter of 2 and is therefore left out of the used-once set.
         */
        public void update(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;

            root = algebra.getRoot();
            /**
             * Reset all statistics of the Algebra.
             */
            nrOfPositionalVariables = 0;
            nrOfQuantifiedExpressions = 0;
            nrOfSorts = 0;
            nrOfSelects = 0;
            nrOfSqlSources = 0;
            nrOfDocSources = 0;
            nrOfBuiltinSources = 0;
            nrOfStreamSources = 0;
            nrOfFunctionCalls = 0;
            nrOfTags = 0;
            nrOfSqlDelete = 0;
            nrOfSqlInsert = 0;
            nrOfSqlUpdate = 0;
            nrOfTypeDeclarations = 0;
            nrOfPkNode = 0;
            nrOfIf = 0;
            nrOfTransform = 0;
            nrOfUpdate = 0;
            nrOfUngroup = 0;
            nrOfSequence = 0;
            nrOfSqlAdapterExtension = 0;
            nrOfSideEffectExpressions = 0;
            nrOfPassThrough = 0;
            nrOfHttp = 0;

            // New collections on every call keep one algebra's entries from mixing with those of
            // the algebra processed before it.
            variableToCounterMapping = new HashMap();
            allXFunction = new ArrayList();

            /**
             * Calculate all statistics.
             */
            root.accept(this);

            /**
             * Update the statistics of the Algebra.
             */
            algebra.setNrOfPositionalVariables(nrOfPositionalVariables);
            algebra.setNrOfQuantifiedExpressions(nrOfQuantifiedExpressions);
            algebra.setNrOfSorts(nrOfSorts);
            algebra.setNrOfSelects(nrOfSelects);
            algebra.setNrOfSqlSources(nrOfSqlSources);
            algebra.setNrOfDocSources(nrOfDocSources);
            algebra.setNrOfBuiltinSources(nrOfBuiltinSources);
            algebra.setNrOfStreamSources(nrOfStreamSources);
            algebra.setNrOfFunctionCalls(nrOfFunctionCalls);
            algebra.setNrOfTags(nrOfTags);
            algebra.setNrOfSqlDelete(nrOfSqlDelete);
            algebra.setNrOfSqlInsert(nrOfSqlInsert);
            algebra.setNrOfSqlUpdate(nrOfSqlUpdate);
            algebra.setNrOfTypeDeclarations(nrOfTypeDeclarations);
            algebra.setNrOfPkNode(nrOfPkNode);
            algebra.setNrOfIf(nrOfIf);
            algebra.setNrOfTransform(nrOfTransform);
            algebra.setNrOfUngroup(nrOfUngroup);
            algebra.setNrOfUpdate(nrOfUpdate);
            algebra.setNrOfSequence(nrOfSequence);
            algebra.setNrOfSqlAdapterExtension(nrOfSqlAdapterExtension);
            algebra.setNrOfSideEffectExpressions(nrOfSideEffectExpressions);
            algebra.setNrOfPassThrough(nrOfPassThrough);
            algebra.setNrOfHttp(nrOfHttp);

            algebra.setVariableToCounterMapping(variableToCounterMapping);
            algebra.setAllXFunction(allXFunction);

            // Derived only after traversal, because a variable's counter can still grow until the
            // whole tree has been visited.
            Set allVariablesUsedOnce = AlgebraUtil.getAllVariablesUsedOnce(variableToCounterMapping);
            algebra.setAllVariablesUsedOnce(allVariablesUsedOnce);
        }

        /**
         * A join counts as a select only when it carries a join expression, so nrOfSelects covers
         * XSelect operators plus XJoin and XDJoin conditions.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            /**
             * If there is a join expression, then increase the counters of all
             * variables used in this expression.
             */
            if (operator.getExpression() != null) {
                handleUsedVariables(operator.getExpressionVariables());
            }
            super.visit(operator);

            /**
             * Calculate statistics for this operator.
             */
            if (operator.getExpression() != null) {
                nrOfSelects++;
            }
        }

        /**
         * The pk-node test is checked first, so an expression that matches both tests is counted
         * only as a pk node.
         */
        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            handleUsedVariables(operator.getAllExternalVariables());
            super.visit(operator);

            /**
             * Calculate statistics for this operator.
             */
            Expression expression = operator.getExpression();

            if (ExprUtil.isPkNode(expression)) {
                nrOfPkNode++;
            } else if (ExprUtil.isSideEffectExpression(expression)) {
                nrOfSideEffectExpressions++;
            }
        }

        /**
         * XEvery and XSome both feed nrOfQuantifiedExpressions.
         */
        @Override
        public void visit(XEvery operator) throws XQueryException {
            handleUsedVariables(operator.getExpressionVariables());
            super.visit(operator);

            nrOfQuantifiedExpressions++;
        }

        /**
         * The operator's expression is cast to FunctionCall, so a non-FunctionCall expression
         * raises ClassCastException. A SQL adapter extension takes precedence over the SQL update
         * checks; an isSqlUpdate function that is none of delete, insert or update raises only
         * nrOfFunctionCalls. The pass-through count is kept apart from that branch.
         */
        @Override
        public void visit(XFunction operator) throws XQueryException {
            handleUsedVariables(operator.getAllExternalVariables());
            super.visit(operator);

            FunctionCall functionCall = (FunctionCall) operator.getExpression();
            nrOfFunctionCalls++;

            if (operator.isSqlAdapterExtension()) {
                nrOfSqlAdapterExtension++;
            } else if (operator.isSqlUpdate()) {
                if (ExprUtil.isSqlDelete(functionCall)) {
                    nrOfSqlDelete++;
                } else if (ExprUtil.isSqlInsert(functionCall)) {
                    nrOfSqlInsert++;
                } else if (ExprUtil.isSqlUpdate(functionCall)) {
                    nrOfSqlUpdate++;
                }
            }

            if (operator.isPassThrough()) {
                nrOfPassThrough++;
            }

            // Only functions that are none of sourced, external, native or pass-through land in
            // allXFunction.
            if (operator.getSourceInfo() == null &&
                !operator.isExternal() &&
                !operator.isNative() &&
                !operator.isPassThrough()) {
                allXFunction.add(operator);
            }
        }

        /**
         * Each branch that is not an XRETURN counts its target variable as one use. For example,
         * an if whose then branch is an XLet and whose else branch is an XRETURN adds one
         * reference, for the XLet's target variable only.
         */
        @Override
        public void visit(XIf operator) throws XQueryException {
            if (operator.getThenChild().getOperatorKind() != XOperator.XRETURN) {
                String targetVariable = AlgebraGetTargetVariable.getTargetVariable(operator.getThenChild());
                handleUsedVariable(targetVariable);
            }

            if (operator.getElseChild().getOperatorKind() != XOperator.XRETURN) {
                String targetVariable = AlgebraGetTargetVariable.getTargetVariable(operator.getElseChild());
                handleUsedVariable(targetVariable);
            }

            handleUsedVariables(operator.getExpressionVariables());
            super.visit(operator);

            nrOfIf++;
        }

        @Override
        public void visit(XJoin operator) throws XQueryException {
            /**
             * If there is a join expression, then increase the counters of all
             * variables used in this expression.
             */
            if (operator.getExpression() != null) {
                handleUsedVariables(operator.getExpressionVariables());
            }
            super.visit(operator);

            /**
             * Calculate statistics for this operator.
             */
            if (operator.getExpression() != null) {
                nrOfSelects++;
            }
        }

        /**
         * The source variable counts as used only when the child is not an XRETURN; the type
         * declaration count does not depend on that.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            if (operator.getChild().getOperatorKind() != XOperator.XRETURN) {
                /**
                 * Increase the counter of the source variable of this XLet
                 * operator.
                 */
                handleUsedVariable(operator.getSourceVariable());
            }
            super.visit(operator);

            if (operator.hasTypeDeclaration()) {
                nrOfTypeDeclarations++;
            }
        }

        /**
         * The three branches are mutually exclusive and together cover every case. A non-builtin
         * source whose id is not a file, SQL or stream source raises none of the source counters
         * but still records its external variables. With no source info, the project's variables
         * count as used only when it is the algebra root, compared by identity.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            /**
             * A project bound to a non-builtin source is counted as a source
             * and its children are not visited.
             */

            SourceInfo sourceInfo = operator.getSourceInfo();

            if (sourceInfo != null && (!sourceInfo.isSourceIdBuiltin())) {
                SourceId sourceId = sourceInfo.getSourceId();

                if (sourceId.isFile()) {
                    nrOfDocSources++;
                } else if (sourceId.isSql()) {
                    nrOfSqlSources++;
                } else if (sourceId.isStream()) {
                    nrOfStreamSources++;
                }

                handleUsedVariables(operator.getAllExternalVariables());
            } else if (sourceInfo != null && sourceInfo.isSourceIdBuiltin()) {
                nrOfBuiltinSources++;
                super.visit(operator);
            } else if (sourceInfo == null) {
                if (root == operator) {
                    handleUsedVariables(operator.getVariables());
                }
                super.visit(operator);
            }
        }

        /**
         * The positional-variable and type-declaration counts are independent, so one rename can
         * raise both.
         */
        @Override
        public void visit(XRename operator) throws XQueryException {
            if (operator.getChild().getOperatorKind() != XOperator.XRETURN) {
                /**
                 * Increase the counter of the source variable of this XRename
                 * operator.
                 */
                handleUsedVariable(operator.getSourceVariable());
            }
            super.visit(operator);

            if (operator.hasPositionalVariable()) {
                nrOfPositionalVariables++;
            }

            if (operator.hasTypeDeclaration()) {
                nrOfTypeDeclarations++;
            }
        }

        /**
         * The target variable is recorded once for each XReturn visited.
         */
        @Override
        public void visit(XReturn operator) throws XQueryException {
            handleUsedVariable(operator.getTargetVariable());

            super.visit(operator);
        }

        @Override
        public void visit(XSelect operator) throws XQueryException {
            handleUsedVariables(operator.getExpressionVariables());
            super.visit(operator);

            nrOfSelects++;
        }

        /**
         * Each child that is not an XRETURN contributes its target variable once. For example,
         * three children of which one is an XRETURN add two references before the children are
         * visited.
         */
        @Override
        public void visit(XSequence operator) throws XQueryException {
            int size = operator.size();

            for (int i = 0; i < size; i++) {
                XOperator child = operator.getChild(i);

                if (child.getOperatorKind() != XOperator.XRETURN) {
                    String targetVariable = AlgebraGetTargetVariable.getTargetVariable(child);
                    handleUsedVariable(targetVariable);
                }
            }

            super.visit(operator);

            nrOfSequence++;
        }

        @Override
        public void visit(XSome operator) throws XQueryException {
            handleUsedVariables(operator.getExpressionVariables());
            super.visit(operator);

            nrOfQuantifiedExpressions++;
        }

        /**
         * Variable names come from the sort expression itself through ExprGetAllVariableNames, not
         * from an operator getter as in the other overrides.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            handleUsedVariables(ExprGetAllVariableNames.getVariableNames(operator.getExpression()));
            super.visit(operator);

            nrOfSorts++;
        }

        /**
         * The builtin case is matched by identity with SOURCEID_BUILTIN_XQUERY, so any other
         * builtin id adds to no source counter. The ExprUtil.isElleFenHttp check is separate from
         * the source-kind chain, so an HTTP source also raises one of the source counters.
         */
        @Override
        public void visit(XSource operator) throws XQueryException {
            handleUsedVariables(operator.getAllExternalVariables());
            super.visit(operator);

            SourceId sourceId = operator.getSourceId();

            if (sourceId.isFile()) {
                nrOfDocSources++;
            } else if (sourceId.isSql()) {
                nrOfSqlSources++;
            } else if (sourceId.isStream()) {
                nrOfStreamSources++;
            } else if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
                nrOfBuiltinSources++;
            }

            Expression expression = operator.getExpression();

            if (ExprUtil.isElleFenHttp(expression)) {
                nrOfHttp++;
            }
        }

        @Override
        public void visit(XTag operator) throws XQueryException {
            handleUsedVariables(operator.getAllExternalVariables());
            super.visit(operator);

            nrOfTags++;
        }

        /**
         * No variables are recorded for a transform; only its count rises.
         */
        @Override
        public void visit(XTransform operator) throws XQueryException {
            super.visit(operator);

            nrOfTransform++;
        }

        /**
         * Unlike most overrides, this one never calls super.visit, so the base visitor's handling
         * of an ungroup does not run.
         */
        @Override
        public void visit(XUngroup operator) throws XQueryException {
            handleUsedVariable(operator.getSourceVariable());

            nrOfUngroup++;
        }

        /**
         * As with XUngroup, super.visit is not called here.
         */
        @Override
        public void visit(XUpdate operator) throws XQueryException {
            handleUsedVariables(operator.getAllExternalVariables());

            nrOfUpdate++;
        }

        /**
         * The set must be non-null. Because it is a set, each name is counted at most once per
         * call, even if the expression mentions it several times.
         */
        private void handleUsedVariables(Set variables) {
            assert variables != null;

            for (Iterator i = variables.iterator(); i.hasNext();) {
                String variable = (String) i.next();

                handleUsedVariable(variable);
            }
        }

        /**
         * A null name fails the assert; Counter.increase asserts the same.
         */
        private void handleUsedVariable(String variable) {
            assert variable != null;

            Counter.increase(variableToCounterMapping, variable);
        }

    }
}
