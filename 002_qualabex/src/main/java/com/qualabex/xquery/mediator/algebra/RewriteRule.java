package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * Rewrites the algebra.
 *
 */
public abstract class RewriteRule {

    /**
     * Indicates no algorithm parameter
     */
    public static final int NO_ALGORITHM = 0;

    /**
     * Rewrites the algebra.
     *
     * @param algebra the algebra
     * @param algorithm the algorithm or {@link #NO_ALGORITHM}
     * @throws XQueryException if there is an error while rewriting.
     */
    public abstract void rewrite(Algebra algebra, int algorithm) throws XQueryException;


    /**
     * Indicates whether the rule has changed the algebra. This variable is readable after performing rewrite rule.
     * with {@link #rewrite(AlgebraPrepareContext, String, int)}.
     */
    protected boolean isChanged;

    /**
     * Indicates whether a recalculation of the quantifiers is needed.
     */
    protected boolean isCalculateQuantifiersNeeded;

    /**
     * Indicates whether an update of the statistics is needed.
     */
    protected boolean isUpdateStatisticsNeeded;

    /**
     * Indicates whether the rule has cloned the algebra.
     */
    protected boolean isCloned;

    /**
     * Indicates whether the algebra must stop rewriting at a labeled subtree.
     */
    protected boolean isStopAtLabeledSubtree;

    /**
     * Indicates that the rewrite rule can be removed
     */
    protected boolean isToRemove;

    /**
     * Rules stop at labeled subtrees by default. All other flags start false, and the base class
     * never resets them.
     */
    protected RewriteRule() {
        isStopAtLabeledSubtree = true;
    }

    /**
     * Indicates whether the algebra was changed by the rewrite rule.
     * @return isChanged
     */
    public boolean isChanged() {
        // Meaningful only after rewrite. A subclass that does not assign the flag on a run returns
        // the value from an earlier run.
        return isChanged;
    }

    /**
     * Returns a flag indicating whether a recalculation of the quantifiers is needed.
     * @return a flag indicating whether a recalculation of the quantifiers is needed.
     */
    public boolean isCalculateQuantifiersNeeded() {
        return isCalculateQuantifiersNeeded;
    }

    /**
     * Returns a flag indicating whether an update of the statistics is needed.
     * @return a flag indicating whether an update of the statistics is needed.
     */
    public boolean isUpdateStatisticsNeeded() {
        return isUpdateStatisticsNeeded;
    }

    /**
     * Returns a flag indicating whether the algebra was cloned
     * @return a flag indicating whether the algebra was cloned
     */
    public boolean isCloned() {
        return isCloned;
    }

    /**
     * Indicates whether the algebra must stop rewriting at a labeled subtree.
     * @return returns whether algebra must stop rewriting at a subtree labeled
     */
    public boolean isStopAtLabeledSubtree() {
        return isStopAtLabeledSubtree;
    }

    /**
     * Indicates that the rewrite rule can be removed.
     * @return  indicates that the rewrite rule can be removed.
     */
    public boolean isToRemove() {
        return isToRemove;
    }

    /**
     * Rewrites an algebra resulting from  a query.
     *
     * @param algebraPrepareContext the algebra prepare context
     * @param queryName the query name
     * @param algorithm the algorithm or {@link #NO_ALGORITHM}
     * @throws XQueryException if there is an error while rewriting.
     */
    public void rewrite(AlgebraPrepareContext algebraPrepareContext, String queryName, int algorithm) throws XQueryException {
        // The query name must resolve to an algebra in the context. The same algorithm value is
        // passed on to the abstract rewrite.
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;
        assert algebraPrepareContext.getStaticContext() != null;
        assert algebraPrepareContext.getTypeVisitor() != null;
        assert queryName != null;
        assert algebraPrepareContext.getAlgebra(queryName) != null;

        Algebra algebra = algebraPrepareContext.getAlgebra(queryName);
        rewrite(algebra, algorithm);
    }

}
