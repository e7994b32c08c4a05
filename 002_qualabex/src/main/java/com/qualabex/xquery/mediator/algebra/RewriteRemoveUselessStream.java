/*
 * Removes intermediate streams from an algebra tree when the way their stream variable is used
 * rules out streaming. A pre-order visitor first walks the whole tree and collects the names of
 * such variables. These are variables read by projects with a many-valued quantifier at two or
 * more places, and variables whose aggregate let result is tested in a select on an intermediate
 * stream. If that set is non-empty, a post-order substitute visitor replaces each matching project
 * with its child, clears the stream source info of the removed subtree and detaches the stream
 * from its predecessor. The collected set is then merged into the algebra so later steps can read
 * it.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites remove useless streams.
 *
 */
public class RewriteRemoveUselessStream extends RewriteRule {

    /**
     * Indicates removal of intermediate streams whose variables are used in invalid combinations.
     */
    public static final int INVALID_COMBINATIONS = 1;

    /**
     * Rewrites remove useless stream rule.
     *
     * @param algebra the algebra
     * @param algorithm the algorithm or {@link RewriteRule#NO_ALGORITHM}.
     * @throws XQueryException if there is an error while rewriting
     */
    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        // Only INVALID_COMBINATIONS is handled; any other algorithm value fails this assertion
        // when assertions are enabled.
        assert algorithm == INVALID_COMBINATIONS;

        // Roots of operator kind 14 are left untouched
        if (algebra.getNrOfStreamSources() > 0 && algebra.getRoot().getOperatorKind() != XOperator.XSOURCE) {
            // Both inherited flags follow the result, so statistics are flagged for update only
            // when at least one stream was removed.
            isChanged = removeInvalidCombinations(algebra);
            isUpdateStatisticsNeeded = isChanged;
        }
    }

    /**
     * Returns true only when at least one project was replaced; an empty set leaves both the tree
     * and the algebra's cached set untouched.
     */
    private boolean removeInvalidCombinations(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        boolean isChanged = false;
        XOperator root = algebra.getRoot();
        Set allVariablesNotAllowedToStream = getAllVariablesNotAllowedToStream(root);
        if (!allVariablesNotAllowedToStream.isEmpty()) {
            RewriteAllVariablesNotAllowedToStreamVisitor visitor = new RewriteAllVariablesNotAllowedToStreamVisitor();
            isChanged = visitor.rewrite(root, allVariablesNotAllowedToStream);
            // Because allVariablesNotAllowedToStream is not empty and contains a variable,
            // we must have rewritten the query
            assert isChanged;
            // Store allVariablesNotAllowedToStream in algebra for later usage
            Set allVariablesNotAllowedToStreamCache = algebra.getAllVariablesNotAllowedToStream();
            // The first run finds no cached set and stores the new set itself; later runs add to
            // the existing one, so the cache grows over repeated passes.
            if (allVariablesNotAllowedToStreamCache != null) {
                boolean isAdded = allVariablesNotAllowedToStreamCache.addAll(allVariablesNotAllowedToStream);
                assert isAdded; // because allVariablesNotAllowedToStream was just calculated
            }
            else {
                algebra.setAllVariablesNotAllowedToStream(allVariablesNotAllowedToStream);
            }
        }
        return isChanged;
    }

    /**
     * A fresh visitor is created per call and its collecting sets are reinitialised inside
     * getAllVariablesNotAllowedToStream, so nothing carries over between calls.
     */
    private Set getAllVariablesNotAllowedToStream(XOperator root) throws XQueryException {
        assert root != null;
        AlgebraGetAllVariablesNotAllowedToStreamVisitor visitor = new AlgebraGetAllVariablesNotAllowedToStreamVisitor();
        return visitor.getAllVariablesNotAllowedToStream(root);
    }

    /**
     * Clears the stream source info of the given project and of the operators beneath it that the
     * reset visitor reaches.
     */
    private static void resetSourceInfo(XProject operator) throws XQueryException {
        assert operator != null;
        assert operator.getSourceInfo() != null;
        assert operator.getSourceInfo().getSourceId().isStream();
        AlgebraResetSourceInfoVisitor visitor = new AlgebraResetSourceInfoVisitor();
        visitor.resetSourceInfo(operator);
    }

    // Replaces each project on an intermediate stream whose variable is not allowed
    // to stream by its child, after resetting the source info of its subtree.
    static private class RewriteAllVariablesNotAllowedToStreamVisitor extends AlgebraPostOrderSubstituteVisitor {
        /**
         * Names of stream variables whose projects must be removed, stored by rewrite before the
         * traversal starts.
         */
        private Set allVariablesNotAllowedToStream;
        /**
         * Reset at the start of each rewrite and set to true by visit whenever a project is
         * substituted.
         */
        private boolean isChanged;

        /**
         * The set must be non-empty, since an empty set would make the pass a no-op that the
         * caller asserts against.
         */
        private boolean rewrite(XOperator root, Set allVariablesNotAllowedToStream) throws XQueryException {
            assert root != null;
            assert allVariablesNotAllowedToStream != null;
            assert !allVariablesNotAllowedToStream.isEmpty();
            this.allVariablesNotAllowedToStream = allVariablesNotAllowedToStream;
            isChanged = false;
            root.accept(this);
            return isChanged;
        }

        /**
         * Projects without source info go to the inherited visit; a project with source info is
         * only examined here, and it is replaced when its intermediate stream's variable is in the
         * set.
         */
        public void visit(XProject operator) throws XQueryException {
            SourceInfo sourceInfo = operator.getSourceInfo();
            if (sourceInfo == null)
                super.visit(operator);
            else {
                if (sourceInfo.getSourceId().isStream()) {
                    StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
                    if (streamInfo.isIntermediate()) {
                        assert streamInfo.isExtVar();
                        String variable = streamInfo.getName();
                        if (allVariablesNotAllowedToStream.contains(variable)) {
                            // Source info is reset while the subtree still carries its stream
                            // source info, which the reset visitor asserts on each operator it
                            // clears.
                            RewriteRemoveUselessStream.resetSourceInfo(operator);
                            unlink(streamInfo);
                            // Setting substitute makes the inherited substitution put the child in
                            // place of this project, dropping the project from the tree.
                            substitute = operator.getChild();
                            // Flags all declared variables for recalculation because the tree
                            // shape has just changed.
                            recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                            isChanged = true;
                        }
                    }
                }
            }
        }

        /**
         * Removes the stream from its predecessor's list of following streams so the predecessor
         * no longer refers to it; the stream must be intermediate and must be listed there.
         */
        private void unlink(StreamInfo streamInfo) {
            assert streamInfo != null;
            assert streamInfo.isIntermediate();
            assert streamInfo.getPrevious() != null;
            assert streamInfo.getPrevious().getAllNext() != null;
            assert streamInfo.getPrevious().getAllNext().contains(streamInfo);
            StreamInfo previous = streamInfo.getPrevious();
            previous.getAllNext().remove(streamInfo);
        }
    }

    /**
     * Clears the source info of a streamed subtree. For each supported operator kind it asserts
     * the operator is on a stream, calls the inherited visit and then resets that operator's own
     * source info. Kinds whose visit is assert false are not expected inside such a subtree.
     */
    static private class AlgebraResetSourceInfoVisitor extends AlgebraPreOrderVisitor {

        private void resetSourceInfo(XProject operator) throws XQueryException {
            assert operator != null;
            operator.accept(this);
        }

        public void visit(XDeclare operator) throws XQueryException {
            assert false;
        }

        public void visit(XDJoin operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        /**
         * An evaluate is reset without calling the inherited visit, so the reset goes no further
         * below this operator.
         */
        public void visit(XEvaluate operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            operator.resetSourceInfo();
        }

        public void visit(XEvery operator) throws XQueryException {
            assert false;
        }

        public void visit(XFunction operator) throws XQueryException {
            assert false;
        }

        public void visit(XIf operator) throws XQueryException {
            assert false;
        }

        public void visit(XJoin operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XLet operator) throws XQueryException {
            // A copying let is not expected in a streamed subtree.
            assert !operator.isCopy();
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XProject operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XRename operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XReturn operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XSelect operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XSequence operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XSome operator) throws XQueryException {
            assert false;
        }

        public void visit(XSort operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XSource operator) throws XQueryException {
            assert false;
        }

        public void visit(XTag operator) throws XQueryException {
            assert false;
        }

        public void visit(XTransform operator) throws XQueryException {
            assert false;
        }

        public void visit(XUngroup operator) throws XQueryException {
            assert operator.getSourceInfo() != null;
            assert operator.getSourceInfo().getSourceId().isStream();
            super.visit(operator);
            operator.resetSourceInfo();
        }

        public void visit(XUpdate operator) throws XQueryException {
            assert false;
        }
    }

    /**
     * Collects stream variables whose use forbids streaming. The fields hold traversal state that
     * getAllVariablesNotAllowedToStream reinitialises before each walk.
     */
    static private class AlgebraGetAllVariablesNotAllowedToStreamVisitor extends AlgebraPreOrderVisitor {

        /**
         * Variables seen at two or more many-quantified projects; these are not allowed to stream.
         */
        private Set allVariablesQNMore;
        /**
         * Variables seen at exactly one many-quantified project so far; these stay streamable.
         */
        private Set allVariablesQNOnce;
        /**
         * Target variable quantifier of the most recently visited let or rename, multiplied into
         * each later project's quantifier.
         */
        private int quantifierTargetVariable;
        /**
         * Filled only for lets on an intermediate stream whose child evaluates an aggregate
         * function.
         */
        private Map allVariablesAggregateFunction; // Map let target variable to stream variable name
        /**
         * Stream variables of aggregate lets whose target is read by a select on an intermediate
         * stream.
         */
        private Set allVariablesAggregateFunctionUsedInSelect;

        private Set getAllVariablesNotAllowedToStream(XOperator root) throws XQueryException {
            assert root != null;
            allVariablesQNOnce = new HashSet();
            allVariablesQNMore = new HashSet();
            allVariablesAggregateFunction = new HashMap();
            allVariablesAggregateFunctionUsedInSelect = new HashSet();
            // Holds -1 until a let or rename has been visited.
            quantifierTargetVariable = -1;
            root.accept(this);
            // handle moves a variable from the once set to the more set and never leaves it in
            // both, so the two sets stay disjoint.
            assert SetUtility.intersectIsEmpty(allVariablesQNOnce, allVariablesQNMore);
            Set allVariablesNotAllowedToStream = new HashSet();
            allVariablesNotAllowedToStream.addAll(allVariablesQNMore);
            allVariablesNotAllowedToStream.addAll(allVariablesAggregateFunctionUsedInSelect);
            return allVariablesNotAllowedToStream;
        }

        // Records let target variables on an intermediate stream whose child evaluates an aggregate function
        public void visit(XLet operator) throws XQueryException {
            super.visit(operator);
            // Stored for projects visited afterwards, whose quantifier is combined with it.
            quantifierTargetVariable = operator.getQuantifierTargetVariable();
            SourceInfo sourceInfo = operator.getSourceInfo();
            if ((sourceInfo != null) && sourceInfo.getSourceId().isStream()) {
                StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
                if (streamInfo.isIntermediate()) {
                    assert streamInfo.isExtVar();
                    String variable = streamInfo.getName();
                    // The let target variable is mapped to the stream name so a later select that
                    // reads the target can mark the stream.
                    if (AlgebraUtil.isXEvaluateWithAggregateFunction(operator.getChild(), false))
                        allVariablesAggregateFunction.put(operator.getTargetVariable(), variable);
                }
            }
        }

        public void visit(XProject operator) throws XQueryException {
            super.visit(operator);
            SourceInfo sourceInfo = operator.getSourceInfo();
            if (sourceInfo != null && sourceInfo.getSourceId().isStream()) {
                StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
                if (streamInfo.isIntermediate()) {
                    assert streamInfo.isExtVar();
                    String variable = streamInfo.getName();
                    assert Quantifier.debugCheck(quantifierTargetVariable);
                    // Only a many-valued product, zero or more or one or more, counts as a use of
                    // the stream; other quantifiers leave the counts unchanged.
                    int quantifier = Quantifier.product(operator.getQuantifier(), quantifierTargetVariable);
                    if (quantifier == Quantifier.ZERO_OR_MORE || quantifier == Quantifier.ONE_OR_MORE)
                        handle(variable);
                }
            }
        }

        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);
            quantifierTargetVariable = operator.getQuantifierTargetVariable();
        }

        // Streams of aggregate lets whose target variable is used in a select on an intermediate stream
        // are not allowed to stream
        public void visit(XSelect operator) throws XQueryException {
            super.visit(operator);
            SourceInfo sourceInfo = operator.getSourceInfo();
            if ((sourceInfo != null) && sourceInfo.getSourceId().isStream()) {
                StreamInfo streamInfo = sourceInfo.getSourceId().getStreamInfo();
                if (streamInfo.isIntermediate()) {
                    // For each expression variable that is an aggregate let target, that let's
                    // stream variable is marked as not allowed to stream.
                    Set allExpressionVariables = operator.getExpressionVariables();
                    Iterator it = allExpressionVariables.iterator();
                    while (it.hasNext()) {
                        String next = (String) it.next();
                        if (allVariablesAggregateFunction.containsKey(next)) {
                            String variable = (String) allVariablesAggregateFunction.get(next);
                            allVariablesAggregateFunctionUsedInSelect.add(variable);
                        }
                    }
                }
            }
        }

        /**
         * Counts many-valued uses of a stream variable up to two. Example: for uses of s at three
         * projects, the first adds s to the once set, the second moves it to the more set, and the
         * third matches neither branch, so nothing changes.
         */
        private void handle(String variable) {
            assert variable != null;
            if (!allVariablesQNOnce.contains(variable) && !allVariablesQNMore.contains(variable))
                allVariablesQNOnce.add(variable);
            else if (allVariablesQNOnce.contains(variable)) {
                boolean isRemoved = allVariablesQNOnce.remove(variable);
                assert isRemoved;
                boolean isAdded = allVariablesQNMore.add(variable);
                assert isAdded;
            }
        }
    }

}
