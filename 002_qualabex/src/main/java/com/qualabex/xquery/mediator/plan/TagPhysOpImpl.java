package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.TagSequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * PhysicalOperator that produces the tagged XML.
 */
public class TagPhysOpImpl
    extends PhysicalOperatorImpl
    implements TagPhysOp
{
    /**
     * Constructor
     * @param quantifier the quantifier of the input and output signature
     * @param plan the execution plan
     * @param xqsr an ExpressionToXQueryStreamReader that matches the Expression branch below this PhysicalOperator
     * @param tagExpressionIndex expression index
     * @param isReferencedOnce true if this expression is referenced once
     */
    public TagPhysOpImpl(int quantifier,
                         ExecutionPlanImpl plan,
                         ExpressionToXQueryStreamReader xqsr,
                         int tagExpressionIndex,
                         boolean isReferencedOnce)
    {
        // Always produces a single column
        super(quantifier, 1);
        this.xqsr = xqsr;
        // The reader's external variables are resolved to plan column indices once, at
        // construction.
        this.indices = plan.getIndicesOfVariables(xqsr.getExternalVariables());
        this.tagExpressionIndex = tagExpressionIndex;
        this.isReferencedOnce = isReferencedOnce;
    }

    /**
     * Returns this TagPhysOpImpl's indices array
     * @return this TagPhysOpImpl's indices array
     */
    public int[] getIndices()
    {
        return indices;
    }

    /**
     * Returns this TagPhysOpImpl's xquery stream reader
     * @return this TagPhysOpImpl's xquery stream reader
     */
    public ExpressionToXQueryStreamReader getXQueryStreamReader()
    {
        return xqsr;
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
        TagContext context = (TagContext)operatorContext;
        // A null context means this is the first execution. An existing context is reused, and its
        // tuple is replaced.
        if (context == null) {
            context = new TagContext();
        }
        // The whole tagged result is one sequence inside one single-column tuple. isReferencedOnce
        // is passed on to the sequence unchanged.
        Sequence seq = new TagSequence(this, planContext, isReferencedOnce);
        context.xtuple = new XTuple(seq, this);
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert (planContext != null);
        assert (operatorContext != null);
        // return the prepared tuple once, then end of stream
        TagContext context = (TagContext)operatorContext;
        // The tuple prepared by execute is handed out once and then cleared, so the second call
        // returns null (end of stream) until execute runs again.
        XTuple next = context.xtuple;
        context.xtuple = null;
        return next;
    }

    /**
     * {@inheritDoc}
     */
    public void accept(ExecutionPlanVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

    public int getExpressionIndex() {
        return tagExpressionIndex;
    }
    class TagContext implements PhysicalOperatorContext {
      private XTuple xtuple;
    }

    private ExpressionToXQueryStreamReader xqsr;
    private int[] indices;
    protected int tagExpressionIndex;
    private boolean isReferencedOnce;
}
