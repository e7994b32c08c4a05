package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.mediator.xtuple.XTupleSorter;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * PhysicalOperator that sorts the input.
 */
public class SortPhysOpImpl
    extends PhysicalOperatorImpl
    implements ReseteablePhysOp, OneChildPhysOp
{
    /**
     * Constructor used in the loader.
     * @param plan the execution plan
     * @param planPrepareContext the plan prepare context
     * @param defaultCollation the default collation string
     * @param orderByClause the orderBy clause
     * @param variableToIndexMap a map for the names and indices of the variables.
     * @param child the child physOp
     * @param doMaterialize if true materialize the child and sort the result
     *                      if false reset the child for each row
     * @throws XQueryException when an expression in the order by contains a reference to an unknown variable
     */
    SortPhysOpImpl(ExecutionPlanImpl plan, PlanPrepareContext planPrepareContext, String defaultCollation,
                   OrderByClause orderByClause, Map variableToIndexMap,
                   PhysicalOperator child, boolean doMaterialize)
        throws XQueryException
    {
        // The sort keeps the child's quantifier and column count, since it only reorders tuples
        // and never adds or drops variables.
        super(child.getQuantifier(), child.getVariablesSize());
        this.child = child;
        // The string form is always kept. The clause object is kept only when an explain is
        // prepared, so getOrderByClause returns null otherwise.
        this.orderByClauseString = orderByClause.toString();
        if (planPrepareContext.isExplain()) {
          this.orderByClause = orderByClause;
        }
        // The sorter receives the choice between materializing the child once and resetting it per
        // row; this operator does not act on doMaterialize itself.
        this.xtupleSorter = new XTupleSorter(plan, defaultCollation, orderByClause, variableToIndexMap, child, doMaterialize);
    }

    /**
     * empty constructor for the loader
     */
    public SortPhysOpImpl() {
    }


    @Override
    public void prepareForExecution(ExecutionContext executionContext)
            throws XQueryException
    {
        // The sorter has to be initialized with the execution context before execute is called.
        xtupleSorter.initialize(executionContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
                                           PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert (planContext != null);
        SortContext context = (SortContext)operatorContext;
        // A null context means this is the first execution. A context passed in is reused, so the
        // same state object serves repeated executions.
        if (context == null) {
            context = new SortContext();
        }
        // create a sequence iterator that sorts the results of the child/grandchild
        xtupleSorter.execute(planContext, context);
        return context;
    }

    public String getOrderByClauseString() {
        return orderByClauseString;
    }

    public OrderByClause getOrderByClause() {
        return orderByClause;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XTuple next(ExecutionPlanContext planContext,
                       PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert (planContext != null);
        assert (operatorContext != null);
        SortContext context = (SortContext) operatorContext;
        assert (xtupleSorter != null);
        // This reads only the context's sit field, which the sorter receives through execute, so
        // execute must run on this context first.
        return xtupleSorter.next(context.sit);
    }

    /**
     * {@inheritDoc}
     *
     * <p>We have to reset the child of this sort operator.
     */
    public void reset(ExecutionPlanContext planContext,
                      PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        SortContext context = (SortContext) operatorContext;
        // Resetting goes through the sorter and the context's iterator. This operator keeps no row
        // state of its own.
        xtupleSorter.reset(context);
    }

    public PhysicalOperator getChild() {
        return child;
    }

    /**
     * {@inheritDoc}
     */
    public void accept(ExecutionPlanVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

    public class SortContext implements PhysicalOperatorContext {
        public PhysicalOperatorContext child;
        public SequenceIterator sit;
    }

    /** The xtuple sorter. */
    private XTupleSorter xtupleSorter;

    /**
     * String constant with the orderBy.
     * Normally there is only one orderBy clause, but it still
     * contains a list of OrderSpecs which itself contains a list
     * with one entry per level.
     */
    private String orderByClauseString;

    /**
     * Holds the orderByClause when the explain must be generated.
     */
    private OrderByClause orderByClause;

    private PhysicalOperator child;

}
