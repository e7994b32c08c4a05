package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * A JoinPhysOpImpl is a physical operator which handles joins two intermediate
 * results into new intermediate results.
 */
class JoinPhysOpImpl extends PhysicalOperatorImpl implements
        TwoChildrenPhysOp {

    /**
     * Nested-loop join. For each left tuple, the right child is re-executed with the left
     * variables bound, and each right tuple that passes the optional filter is appended to the
     * left tuple.
     */
    protected PhysicalOperator leftChild;

    protected PhysicalOperator rightChild;

    /**
     * When false, the stored left tuple itself is appended to and returned, so all results built
     * from one left tuple are the same object.
     */
    protected boolean doCopyLeft;

    protected int[] currentLeftIndices;

    private boolean doFilter;

    /**
     * Set only by the filter constructor. It stays null otherwise.
     */
    protected int[] currentRightIndices;

    private int filterIndex;

    /**
     * Class JoinPhysicalOperatorContext. this Context is bound to the left child
     * Operator. it must be a copy on this if necessary
     */
    class JoinContext implements PhysicalOperatorContext {
        protected PhysicalOperatorContext leftChild;

        protected PhysicalOperatorContext rightChild;

        protected boolean isDone;

        protected XTuple leftXTuple; // the last produced result from the left
                                     // child

        {
            // A new context reports done until execute() runs, so next() before execute() returns
            // null without touching either child.
            isDone = true; // to implement lazy evaluation
        }
    }

    /**
     * The quantifier comes from the right child. The variable count is the sum of both sides, so 2
     * left and 3 right gives 5.
     */
    JoinPhysOpImpl( PhysicalOperator leftChild, PhysicalOperator rightChild,
            int[] currentLeftIndices, boolean doCopyLeft ) {

        // IMPORTANT: The first argument is the QUantifier
        // which is involed by the constructor !!!
        super(rightChild.getQuantifier(), leftChild.getVariablesSize()
                + rightChild.getVariablesSize());

        // There must be exactly one index per left variable.
        assert (leftChild.getVariablesSize() == currentLeftIndices.length);

        this.leftChild = leftChild;
        this.currentLeftIndices = currentLeftIndices;
        this.rightChild = rightChild;
        this.doCopyLeft = doCopyLeft;
        this.doFilter = false;
    }

    /*
     * Constructor for a join with a filter condition
     */
    JoinPhysOpImpl( PhysicalOperator leftChild, PhysicalOperator rightChild,
            int[] currentLeftIndices, int[] currentRightIndices,
            boolean doCopyLeft, int filterIndex ) {
        // filterIndex and currentRightIndices are meaningful only when doFilter is true.
        this(leftChild, rightChild, currentLeftIndices, doCopyLeft);
        this.currentRightIndices = currentRightIndices;
        this.filterIndex = filterIndex;
        this.doFilter = true;
    }

    /**
     * For lazy evaluation the work is done in the <code>next</code> method. The
     * <code>execute</code> method only reset the internal PhysicalOperatorContext.
     * Method only makes a copy of child PhysicalOperatorContexts.
     */
    public PhysicalOperatorContext execute( ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext ) throws XQueryException {

        assert (planContext != null);

        // create a new Context for join
        JoinContext joinContext = (JoinContext) operatorContext;
        if (joinContext == null) {
            joinContext = getNewJoinContext();
        } else {
            // reset pointer
            joinContext.leftXTuple = null;
        }

        // always update the leftChild context. rightChild context doesn't be
        // carried on to very begiining
        joinContext.leftChild = leftChild.execute(planContext,
                joinContext.leftChild);
        // This is set only after the left child has been re-executed, so next() never runs against
        // a stale left context.
        joinContext.isDone = false; // ready to run

        // return new or updated JoinContext
        return joinContext;
    }

    /**
     * Lazy evaluation: the work is done here.
     * the <code>execute</code> only reset the PhysicalOperatorContext
     */
    public XTuple next( ExecutionPlanContext planContext,
            PhysicalOperatorContext operatorContext ) throws XQueryException {

        assert (planContext != null);
        assert (operatorContext != null);

        JoinContext joinContext = (JoinContext) operatorContext;
        
        // check if call to next() is allowed to save a call to the child(ren)
        if (joinContext.isDone) {
            // Once done, the join stays done until the next execute().
            return null;
        }
        return generateNextXTuple(planContext, joinContext);
    }

    /**
     * Method accept.
     * @param plan
     * @throws XQueryException
     */
    public void accept( ExecutionPlanVisitor plan ) throws XQueryException {

        // call the visit method for this physicalOperator
        plan.visit(this);
    }

    /**
     * Method getLeftChild.
     * @return PhysicalOperator
     */
    public PhysicalOperator getLeftChild() {
        return leftChild;
    }

    /**
     * Method getRightChild.
     * @return PhysicalOperator
     */
    public PhysicalOperator getRightChild() {
        return rightChild;
    }

    /**
     * Method hasFilter.
     * @return boolean
     */
    boolean hasFilter() {
        return doFilter;
    }

    int[] getLeftChildIndices() {
        return currentLeftIndices;
    }

    int[] getRightChildIndices() {
        return currentRightIndices;
    }

    int getFilterIndex() {
        return filterIndex;
    }

    /**
     * Subclasses can override this to supply their own JoinContext.
     */
    protected JoinContext getNewJoinContext() {
        return new JoinContext();
    }

    /**
     * Method generateNextXTuple.
     * Checks the condition, if present, or generate join result XTuple.
     * 
     * @param planContext
     * @param joinContext
     * @return XTuple Next Join result. Null, if no result encountered.
     * @throws XQueryException
     */
    protected XTuple generateNextXTuple( ExecutionPlanContext planContext,
            JoinContext joinContext ) throws XQueryException {

        // rightChild already done, not really necessary, but saves us 
        // from going deep to Sources
        while (!joinContext.isDone) {
            // A null leftXTuple means a new left tuple is needed. The right child is re-executed
            // only after that tuple's bindings are installed, so the right side sees them.
            if (joinContext.leftXTuple == null) {
                joinContext.leftXTuple = leftChild.next(planContext,
                        joinContext.leftChild);
                if (joinContext.leftXTuple == null) {
                    // left child done
                    joinContext.isDone = true;
                    return null;
                }
                // OK, have new leftXTuple
                // temorarily make the left variables visible in rt context
                planContext.addXTupleBindings(joinContext.leftXTuple,
                        currentLeftIndices);
                // reset right child here
                joinContext.rightChild = rightChild.execute(planContext,
                        joinContext.rightChild);
            }

            // generate result - FILTER + CONSTRUCTION for each .next(...)
            XTuple rightXTuple = rightChild.next(planContext,
                    joinContext.rightChild);
            // The filter loop consumes right tuples until one matches. The right context keeps its
            // position, so the next call resumes after the match with the same left tuple.
            if (doFilter) {
                // store variables needed in the underlying expression that
                // will only be made visible in RT context, if the rightXTuple
                // is not null, ie. there is a production (exists)
        
                while (rightXTuple != null) {
                    // make the variables visible in planContext
                    planContext.addXTupleBindings(rightXTuple,
                            currentRightIndices);
                    // and perfrom the filter on the expression
                    boolean filtered = planContext.getExecutionContext().getExpressionEvaluator().
                    	evaluateBooleanExpression( filterIndex, planContext );
                    
                    if (filtered) {
                        // filtering condition matches
                        // construct result tuple and return
                        return constructResult(joinContext, rightXTuple);
                    }
                    rightXTuple = rightChild.next(planContext,
                            joinContext.rightChild);
                }// while(rightXTuple != null)
            } else if (rightXTuple != null) { // filtering not necessary and join XTuple
                // constructResult for theta / left outer join
                return constructResult(joinContext, rightXTuple);
            }
            // The right side is exhausted for this left tuple, or gave nothing without a filter,
            // so move on to the next left tuple.
            joinContext.leftXTuple = null; // force leftChild go to next XTuple
        }// main while - does only loop, if there are some XTuples left in
        // left child
        return null; // no result
    }

    /**
     * Method constructResult.
     * Only appends the XTuple parts and makes copy of the left XTuple
     * if necessary.
     * @param joinContext
     * @param rightXTuple
     * @return XTuple
     * @throws XQueryException
     */
    protected XTuple constructResult( JoinContext joinContext,
            XTuple rightXTuple ) throws XQueryException {

        XTuple nextXTuple;
        if (doCopyLeft) {
            // copy constructor for new XTuple object. Needed in case, that the
            // leftXTuple must be cached (input + theta)
            nextXTuple = new XTuple(joinContext.leftXTuple);
        } else {
            nextXTuple = joinContext.leftXTuple; // will be sent on
        }

        // append main XTuple at the end
        nextXTuple.append(rightXTuple, this);
        return nextXTuple;
    }
}
