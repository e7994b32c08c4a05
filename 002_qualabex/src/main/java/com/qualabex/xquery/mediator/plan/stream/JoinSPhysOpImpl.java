package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

/** Implementation of a JoinSPhysOp operator.
  * For every tuple of the left input, the right input is executed
  * and all of its tuples are returned.
  */

class JoinSPhysOpImpl extends SPhysicalOperatorImpl {
    
    /** Constant stored as operator context to check whether we are
      * in state to fetch the right child.
      * This happens when we return the result tuple concatenated from
      * the left tuple and the right tuple.
      */
    protected static final Object FetchRightChild = "Fetch right child";
    
    /** The left input operator for producing tuples from the outer input. */
    protected final SPhysicalOperator leftChild;
    
    /** The index in the current value array where to store the
     *   additional binding produced by the left input.
     */
    protected final int leftValueIx;
    
    /** The right input operator for producing tuples from the inner
      * input stream for a given left tuple.
      */
    protected final SPhysicalOperator rightChild;
    

    /** Constructor of a new JoinSPhysOp operator.
      * @param leftChild The left input operator for producing tuples from the outer input. Must not be null.
      * @param leftValueIx The index in the current value array where to store the additional binding produced by the left input.
      * @param rightChild The right input operator for producing tuples from the inner input. It must not be null. 
      */
    public JoinSPhysOpImpl(int    opId,
                           String targetVariable,
                           String queryForLogging, 
                           SPhysicalOperator leftChild,
                           int    leftValueIx,
                           SPhysicalOperator  rightChild) {
        // leftChild, rightChild and leftValueIx are fixed at construction; leftValueIx must not be
        // -1 because it indexes scontext.currentValue.
        super(opId, targetVariable, queryForLogging);
        assert (leftChild != null);
        assert (leftValueIx != -1);
        assert (rightChild != null);
        this.leftChild = leftChild;
        this.leftValueIx = leftValueIx;
        this.rightChild = rightChild;
    }
   
    public SPhysicalOperator getLeftChild() {
      return leftChild;
    }
    
    public SPhysicalOperator getRightChild() {
      return rightChild;
    }

    /** Executes the operator and its children operators. Typically used for blocking operators.
      * @param scontext The execution context holding the execution state for the streamable operators. Must not be null.
      */  
    public void execute(SExecutionContext scontext)
            throws XQueryException {
        
        leftChild.execute(scontext);
        // Resetting the operator context to null makes the next call to next() start by fetching a
        // left tuple. Clearing the slot drops any left binding left from an earlier run.
        scontext.operatorContext[contextIndex] = null;
        scontext.currentValue[leftValueIx] = null;
    }

    /** If this operator is part of a streamable path, this method must be used to signal that XML-projection
      * should be applied on the streamable path. It is the responsibility of the invoker to make sure that this method is called
      * exactly on one operator per streamable path. Otherwise, the result of this method is undefined.
      * @return <code>true</code> if XML-projection should be applied, <code>false</code> if this is the responsiblity of a different operator
      */
    public boolean applyXmlProjection() {
      return false;
    }

    /** Signals that the source of a streamable pipeline has changed and that
      * the {@link #next(SExecutionContext) next} method shouldn't resume the execution from the current point.
      * However, it should use the scontext.operatorContext if it needs to perform a new initialization for the state.
      * @param scontext The execution context holding the execution state for the streamable operators. Must not be null.
      */
    public void streamableSourceChanged(SExecutionContext scontext)
            throws XQueryException {
      
      scontext.operatorContext[contextIndex] = null;
      // A new source invalidates both the join state and the left binding, so next() starts again
      // from the left input.
      scontext.currentValue[leftValueIx] = null;
    }
    
    /** Method that begins or continues a streamable execution of this operator
      * @param scontext The execution context holding the execution state for the streamable operators. Must not be null.
      * @return The next tuple value produced by the operator or <code>null</code> if enf of data is encountered
      *    and the {@link com.qualabex.xquery.mediator.plan.stream.SExecutionContext#close} method must be used to release
      *    the context of this operator.
      */
    public SValueRepresentation next(SExecutionContext scontext)
            throws XQueryException {
        
        // The context works as a state machine. Null means a left tuple is needed, FetchRightChild
        // means the right input is being drained for the current left tuple, and AtEnd means the
        // left input is exhausted.
        Object context = scontext.operatorContext[contextIndex];
        if (context == AtEnd) {
            return null;
        }
        
        while (context != AtEnd) {
            
            // In the FetchRightChild state, each right tuple is returned as the result. The left
            // value reaches consumers only through currentValue[leftValueIx].
            if (context == FetchRightChild) {

                // retrieve next right tuple
                final SValueRepresentation nextRight = rightChild.next(scontext);
                if (nextRight != null) {
                    return nextRight;
                }
                
                // end of right child - must move to next left tuple
                scontext.currentValue[leftValueIx] = null;
            }
            
            // Repeatedly retrieve the next left tuple
            final SValueRepresentation nextLeft = leftChild.next(scontext);
            if (nextLeft == null) {
                // Once AtEnd is stored, later calls return null without touching either child.
                scontext.operatorContext[contextIndex] = AtEnd;
                return null;
            }

            // Make the fetch from the left visible in the current value
            scontext.currentValue[leftValueIx] = nextLeft;
                        
            // Now, let's go get the right ones
            scontext.operatorContext[contextIndex] = context = FetchRightChild;
            // The right child is executed again for every left tuple, so it restarts with the new
            // left binding visible.
            rightChild.execute(scontext);
        }
        // The loop exits only through its returns, so this line is never reached.
        return null;
    }
    
    public String getOperatorName() {
      return "JoinSPhysOpImpl";
    }
    
    public void log(SPhysicalOperator.LoggerContext loggerContext)
            throws XQueryException {
      
      addCommonLoggingAttributes(loggerContext);
      loggerContext.attributes.put("leftValueIx", Integer.toString(leftValueIx));
      loggerContext.beginOperator(getOperatorName());
      leftChild.log(loggerContext);
      rightChild.log(loggerContext);
      loggerContext.endOperator();
    }
}
