package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

/** Implementation of a let operator.
  * It binds the computed sequence in the variable.
  */

class LetSPhysOpImpl
        extends SPhysicalOperatorImpl
        implements STypeChecker.STypeChecking {

    private STypeChecker.SType typeCheck;
    
    private final SPhysicalOperator child;

    
    /** Constructor of a new bind operator.
      * @param child Must not be null.
      */
    public LetSPhysOpImpl(int    opId,
                          String targetVariable,
                          SPhysicalOperator  child) {
        super(opId, targetVariable, null);
        assert (child != null);
        this.child = child;
    }
    
    public void setTypeCheck(STypeChecker.SType typeCheck){

      // Hand the type check to the path child if it has none yet
      if (child instanceof PathSPhysOpImpl) {
        // The type check goes to a path child that has none yet. In that case this operator keeps
        // no check of its own.
        final PathSPhysOpImpl pathSPhysOp = (PathSPhysOpImpl)child;
        if (!pathSPhysOp.hasTypeCheck()) {
          pathSPhysOp.setTypeCheck(typeCheck);
          return;
        }
      }
      // A type check may be set here only once; a second non-null value fails the assertion.
      assert (this.typeCheck == null && typeCheck == null) || (this.typeCheck == null && typeCheck != null);
      this.typeCheck = typeCheck;
    }
    
    public boolean hasTypeCheck(){
      return typeCheck != null;
    }

    public void notifyFixedResultFalse(SExecutionContext scontext) {
      if (child instanceof PathSPhysOpImpl) {
        final PathSPhysOpImpl pathSPhysOp = (PathSPhysOpImpl)child;
        pathSPhysOp.notifyFixedResultFalse(scontext);
      }
    }
    
    /** Executes the operator and its children operators. Typically used for blocking operators.
      * @param scontext The execution context holding the execution state for the streamable operators. Must not be null.
      */  
    public void execute(SExecutionContext scontext)
            throws XQueryException {
        
        child.execute(scontext);
        scontext.operatorContext[contextIndex] = null;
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
    }
    
    /** Method that begins or continues a streamable execution of this operator
      * @param scontext The execution context holding the execution state for the streamable operators. Must not be null.
      * @return The next tuple value produced by the operator or <code>null</code> if enf of data is encountered
      *    and the {@link com.qualabex.xquery.mediator.plan.stream.SExecutionContext#close} method must be used to release
      *    the context of this operator.
      */
    public SValueRepresentation next(SExecutionContext scontext)
            throws XQueryException {
        
        if (scontext.operatorContext[contextIndex] == AtEnd) {
            return null;
        }
        // AtEnd is stored before returning, so each execution produces exactly one sequence value
        // and the next call returns null.
        scontext.operatorContext[contextIndex] = AtEnd;
        // The sequence pulls from the child lazily. The child runs only while items are read,
        // using the same execution context.
        return 
          new LetSSequence(scontext);
    }
    
    public String getOperatorName() {
      return "LetSPhysOpImpl";
    }
    
    public void log(SPhysicalOperator.LoggerContext loggerContext)
            throws XQueryException {
        
        addCommonLoggingAttributes(loggerContext);
        if (typeCheck != null) {
          loggerContext.attributes.put("typeCheck", typeCheck.toString());
        }
        loggerContext.beginOperator(getOperatorName());
        child.log(loggerContext);
        loggerContext.endOperator();
    }

    class LetSSequence 
            extends AbstractSSequence {
      
    	private SExecutionContext scontext;
      private boolean atEnd;
      private SSequence seq;
      private int currentQuantifier;
      
      public LetSSequence(SExecutionContext scontext) {
        assert (scontext != null);
        this.scontext = scontext;
        atEnd = false;
        currentQuantifier = 0; // no item seen yet
      }

      public SItem nextItem()
              throws XQueryException {
       
        if (atEnd) {
          return null;
        }
        
        SItem sitem = null;
        while (sitem == null) {
          
          if (seq == null) {
            // All values of the child are concatenated into one sequence.
            SValueRepresentation val = child.next(scontext);
            if (val == null) {
              
              if (typeCheck != null) {
                // The cardinality is checked again at the end with the count seen so far, which is
                // 0 when the child produced nothing.
                typeCheck.checkQuantifier(scontext.plan.planExceptionFactory, currentQuantifier);
              }
              atEnd = true;
              // The context reference is dropped at the end. Further calls return null through
              // atEnd.
              scontext = null;
              return null;
            }
            // A singleton value is returned directly without creating an iterator.
            sitem = val.trySingleton();
            if (sitem != null) {
              break;
            }
            seq = val.iterate();
          }
          assert (seq != null);
          sitem = seq.nextItem();
          if (sitem == null) {
        	 // The current value is exhausted, so the loop fetches the next value from the child.
        	 seq = null;
          }
        }
        assert (sitem != null);
        if (typeCheck != null) {
          // The count is kept as 0, 1 or many. The first item gives 1 and the second gives
          // Integer.MAX_VALUE, which later items keep.
          currentQuantifier = currentQuantifier == 0 ? 1 : Integer.MAX_VALUE;
          // Checking on every item raises a cardinality error as soon as one item too many is
          // read, not only at the end.
          typeCheck.checkQuantifier(scontext.plan.planExceptionFactory, currentQuantifier);
        }
        return sitem;
      }
    }
}
