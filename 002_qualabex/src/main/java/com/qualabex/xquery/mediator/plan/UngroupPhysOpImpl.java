package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * This PhysOp iterates the SequenceUngrouper
 * from the sequence and returns each item in a separate xtuple.
 */
class UngroupPhysOpImpl
    extends PhysicalOperatorImpl
{
    /**
     * Constructs a new PhysOp.
     *
     * @param quantifier the quantifier of the input and output signature
     * @param plan the execution plan
     * @param index the index of the source variable in the plan
     * @param name name of the group referenced by this operator
     * @param ungroupedName name of the ungrouped variable
     */
    UngroupPhysOpImpl(int quantifier, ExecutionPlanImpl plan,
                      int index, String name, String ungroupedName)
    {
        // always produce only one column with ungrouped items
        super(quantifier, 1);
        this.name = name;
        this.ungroupedName = ungroupedName;
        sourceVariableIndex = index;
        // The source must be a real column index in the plan.
        assert (sourceVariableIndex >= 0);
    }

    public String getName()
    {
        return name;
    }

    public String getUngroupedName()
    {
        return ungroupedName;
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
        UngroupContext context = (UngroupContext)operatorContext;
        if (context == null) {
            context = new UngroupContext();
        }
        // Both fields are reset, so re-executing with the same context starts over from the source
        // variable as currently bound.
        context.isDone = false;
        context.sequenceUngrouper = null;
        return context;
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
        UngroupContext context = (UngroupContext) operatorContext;

        if (context.isDone) {
            return null;
        }
        // The ungrouper is created lazily on the first next, so it reads the source variable as
        // bound at that moment, not at execute time.
        if (context.sequenceUngrouper == null)
            context.sequenceUngrouper = getNextSequenceUngrouper(planContext, context);

        // Each item of the group becomes its own single-column tuple. After the last one, isDone
        // makes every further next return null until execute runs again.
        if (context.sequenceUngrouper.hasNext()) {
            Sequence seq = context.sequenceUngrouper.next();
            return new XTuple(seq, this);
        }
        else {
            context.sequenceUngrouper = null;
            context.isDone = true;
            return null;
        }
    }

    int getSourceVariableIndex()
    {
        return sourceVariableIndex;
    }

    /**
     * This is protected so that subclasses can supply the sequence to ungroup. This version reads
     * the current value of the source column.
     */
    protected SequenceUngrouper getNextSequenceUngrouper(ExecutionPlanContext planContext, UngroupContext context)
        throws XQueryException
    {
        Sequence seq = planContext.getCurrentVariable(sourceVariableIndex);
        return seq.getSequenceUngrouper();
    }

    /**
     * {@inheritDoc}
     */
    public void accept(ExecutionPlanVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }


    class UngroupContext
        implements PhysicalOperatorContext
    {
      private SequenceUngrouper sequenceUngrouper;
      private boolean isDone;
    }

    private  String name;
    private  String ungroupedName;
    private  int sourceVariableIndex;
}
