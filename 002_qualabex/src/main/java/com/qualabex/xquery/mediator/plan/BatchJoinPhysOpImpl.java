package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.BatchJoinSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * The xtuples of the left child of a BatchJoinPhysOpImpl are collected in a batch of at most
 * <code>maxBatchSize</code> entries, and the batched variables at <code>batchIxInCurrent</code> are set to
 * <code>BatchJoinSequence</code>s. Then the rightChild is - as in a normal JOIN - asked for its xtuples. The positions
 * of the batch are processed one by one and each xtuple from the rightChild becomes a combined xtuple in the stream.
 * After all positions of the batch are processed, the whole process starts from the beginning with the next batch.
 */
public class BatchJoinPhysOpImpl extends JoinPhysOpImpl {

    private int maxBatchSize;

    private int[] batchIxInCurrent;

    private int[] batchIxInLeft;

    BatchJoinPhysOpImpl(PhysicalOperator leftChild, PhysicalOperator rightChild,
	    int[] currentLeftIndices, int[] batchIxInCurrent, int batchIxInLeft[],
	    boolean copyLeftXTuple, int batchSize) {
    	super(leftChild, rightChild, currentLeftIndices, copyLeftXTuple);
    	
		// batchIxInCurrent and batchIxInLeft are parallel arrays. Entry i of each names the same
		// batched variable, and loops run over batchIxInLeft.length, so batchIxInCurrent must be
		// at least that long.
		this.batchIxInCurrent = batchIxInCurrent;
		this.batchIxInLeft = batchIxInLeft;
	
		// The batch size must be greater than one.
		assert batchSize > 1;
		maxBatchSize = batchSize;
    }

    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
    	visitor.visit(this);
    }

    /**
     * Returns the sequence at <code>varIndex</code> of the left xtuple at the given position in the current batch.
     */
    public Sequence getSequence(PhysicalOperatorContext context, int varIndex, int position)
    	throws XQueryException {
	
	    BatchJoinContext bjContext = (BatchJoinContext) context;
	    // position must be below nrXTuplesInBatch. The batch array is reused, so slots past that
	    // count still hold xtuples from an earlier batch.
	    return bjContext.leftXTupleBatch[position].getSequenceAtIndex(varIndex);
    }

    int getBatchSize() {
    	return maxBatchSize;
    }

    int[] getBatchIxInCurrent() {
    	return batchIxInCurrent;
    }

    /**
     * Allocates a <code>BatchJoinContext</code> and sets the maximum batch size from the data member
     * <code>maxBatchSize</code>.
     */
    protected JoinPhysOpImpl.JoinContext getNewJoinContext() {
    	return new BatchJoinContext(maxBatchSize);
    }

    /**
     * At start: cast the <code>context</code> to a <code>BatchJoinContext</code>. Do the following in a loop until the
     * <code>leftChild</code> is exhausted: <list> <li>If the current batch is empty: fill a batch for a new round</li>
     * <li>set the new joined variables</li> <li>get the next
     * <code>xTuple</code> from the right child</li> <li>if not null: construct the result and return it</li> <li>if an
     * end of batch is reached: reset the counter and add to the batch number</li> <li>otherwise: go to the next
     * position in the batch</li></list>
     */
    protected XTuple generateNextXTuple(ExecutionPlanContext planContext,
	    JoinPhysOpImpl.JoinContext ctxt) throws XQueryException {
    	BatchJoinPhysOpImpl.BatchJoinContext context = 
    		(BatchJoinPhysOpImpl.BatchJoinContext) ctxt;
    	
		while (!context.isDone) {
	
		    // A zero count means a new batch is needed. This is true on the first call and again
		    // after the last position of the previous batch.
		    if (context.nrXTuplesInBatch == 0) {
		    	
				// fillBatch returns true only when the left child gave no xtuple at all. isDone
				// then makes every later call return null at once.
				if (fillBatch(planContext, context)) {
					context.isDone = true;
					return null;
				} // endif
		
				// make new sequences for the batched variables
				context.bjSequences = new BatchJoinSequence[batchIxInLeft.length];
				for (int i = 0; i < batchIxInLeft.length; i++) {
					context.bjSequences[i] = new BatchJoinSequence(this, context,
								batchIxInLeft[i], context.nrXTuplesInBatch);
					planContext.setCurrentVariable(batchIxInCurrent[i], context.bjSequences[i]);
				}
		
				context.bjPosition = 0;
				context.leftXTuple = context.leftXTupleBatch[context.bjPosition];
		
				// set the normal variables, together with the variables to be used for extract
				planContext.addXTupleBindings(context.leftXTuple, currentLeftIndices);
		
				// open the right (sub)tree
				context.rightChild = rightChild.execute(planContext, context.rightChild);
		
		    } // endif
	
		    // evaluate one xtuple in the right tree.
		    XTuple rightXTuple = rightChild.next(planContext, context.rightChild);
		
		    if (rightXTuple != null) {
		    	// bjPosition is left unchanged, so the next call keeps reading the right tree for
		    	// the same batch position.
		    	return constructResult(context, rightXTuple);
		    }
	
		    // ready with this position in the batch, go to the next
		    context.bjPosition++;
		    if (context.bjPosition < context.nrXTuplesInBatch) {
				// go to the next position in the batch
				for (int i = 0; i < batchIxInLeft.length; i++) {
					// At each new position, the batch sequences are rebound before the left
					// xtuple's bindings. The right tree is then re-executed, reusing its previous
					// context.
					planContext.setCurrentVariable(batchIxInCurrent[i], context.bjSequences[i]);
				}
				context.leftXTuple = context.leftXTupleBatch[context.bjPosition];
				planContext.addXTupleBindings(context.leftXTuple, currentLeftIndices);
				context.rightChild = rightChild.execute(planContext, context.rightChild);
		    } else {
				// end of batch, increase the batch number and clear the batch position counter
				// the current batch can be flushed.
				context.nrXTuplesInBatch = 0;
				context.batchNr++;
			} // endif
		
		} // endwhile
	
		return null;
    }

    private boolean fillBatch(ExecutionPlanContext planContext, BatchJoinContext context)
    	throws XQueryException {
	
		boolean isDone = true;
		
		XTuple leftXTuple = leftChild.next(planContext, context.leftChild);
		while (leftXTuple != null) {
			// evaluate lazy whatever needs to be evaluated 
		    leftXTuple.materialize();
	
		    isDone = false;
	
		    // Each xtuple is materialized before it is stored and before the left child is asked
		    // for the next one.
		    context.leftXTupleBatch[context.nrXTuplesInBatch] = leftXTuple;
		    context.nrXTuplesInBatch++;
	
		    // The loop stops as soon as the batch is full, without reading another left xtuple, so
		    // no xtuple is lost between batches.
		    if (context.nrXTuplesInBatch >= maxBatchSize) break;
		    
		    leftXTuple = leftChild.next(planContext, context.leftChild);
		} // endwhile 
	
		return isDone;
    }

    /** Context contains all the information about the current batch and its position. */
    public class BatchJoinContext extends JoinPhysOpImpl.JoinContext {

        protected XTuple[] leftXTupleBatch;

        protected int nrXTuplesInBatch;

        protected long batchNr;

        protected int bjPosition;

        /**
         * An array of batch sequences, one for each batched variable.
         */
        protected BatchJoinSequence[] bjSequences;

	BatchJoinContext(int batchSize) {
	    super();
	    // The array is allocated once per context at the maximum size and reused for every batch.
	    leftXTupleBatch = new XTuple[batchSize];
	}

        public long getBatchNr() {
            return batchNr;
        }

        public int getPosition() {
            return bjPosition;
        }

        /**
         * For the external variable optimization: strips the sequence at <code>varIndex</code> in every xtuple of
         * the batch.
         * 
         * @return <code>false</code> as soon as one xtuple could not be stripped
         * @throws XQueryException
         */
	public boolean stripSequenceForExtVarOptimization(int varIndex) throws XQueryException {
	    // May be called only while the first position of a batch is current. It strips the
	    // variable in every xtuple of the batch and stops at the first one that fails.
	    assert bjPosition == 0;

	    // Loop over the whole batch
	    for (int i = 0; i < nrXTuplesInBatch; i++) {
		if (!leftXTupleBatch[i].stripSequenceAtIndex(varIndex)) {
		    return false;
		}
	    }

	    return true;
	}
    }
}
