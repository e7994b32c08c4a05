package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

class ForSPhysOpImpl extends SPhysicalOperatorImpl
  implements STypeChecker.STypeChecking {

  private final SPhysicalOperator child ;

  // optional positional variable operator, advanced once per returned item
  private final PositionalSPhysOpImpl positional;

  /**
   * Creates operator
   *
   * @param opId Id of this operator in the physical plan
   * @param targetVariable Id of variable created by this operator
   * @param child Child operator in the physical plan
   * @param positional Positional operator in the physical plan
   */
  public ForSPhysOpImpl(int opId,
                        String targetVariable,
                        SPhysicalOperator child,
                        PositionalSPhysOpImpl positional)
  {
    super(opId, targetVariable, null);

    assert child != null;
    this.child = child;

    this.positional = positional;
  }


  // ==========================================================================

  @Override
  public void setTypeCheck(STypeChecker.SType typeCheck) {
    if (child instanceof  PathSPhysOpImpl) {
      PathSPhysOpImpl pathSPhysOp = (PathSPhysOpImpl)child;
      pathSPhysOp.setTypeCheck(typeCheck);
    }    
  }

  @Override
  public boolean hasTypeCheck() {
    if (child instanceof  PathSPhysOpImpl) {
      PathSPhysOpImpl pathSPhysOp = (PathSPhysOpImpl)child;
      return pathSPhysOp.hasTypeCheck();
    }
    return false;
  }

  @Override
  public void notifyFixedResultFalse(SExecutionContext scontext) {
    if (child instanceof  PathSPhysOpImpl) {
      PathSPhysOpImpl pathSPhysOp = (PathSPhysOpImpl)child;
      pathSPhysOp.notifyFixedResultFalse(scontext);

    }
  }

  // ======================== STREAMING ===================================

  @Override
	public void execute(SExecutionContext scontext) throws XQueryException {
		// Clearing the slot after the child executes means the first next() pulls a fresh value
		// from the child.
		child.execute(scontext);

		scontext.operatorContext[contextIndex] = null;

    if(positional != null) {
      positional.execute(scontext);
    }
	}


  @Override
  public boolean applyXmlProjection() {
    return false;
  }


  /**
   * Release all resources and restore original state (like the one after execute) for
   * the current streamable source.
   */
  @Override
  public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException
  {
    scontext.operatorContext[contextIndex] = null;
  }


  /**
   * Returns the next item, flattening the sequences produced by the child.
   */
  @Override
  public SValueRepresentation next(SExecutionContext scontext) throws XQueryException {

    Object context = scontext.operatorContext[contextIndex];

    if(context == AtEnd) return null;
   
    // sequence of the child currently being iterated
    SSequence seq = (SSequence)context;

    SItem item = null;
   
    do {

      if(seq == null) {

        SValueRepresentation val = child.next(scontext);


        if(val == null) {
          scontext.operatorContext[contextIndex] = AtEnd;
          return null;
        }

        SItem sitem;
        // A singleton is returned directly and never stored, so the next call pulls from the child
        // again.
        if((sitem = val.trySingleton()) != null) {

          // The positional operator advances exactly once per returned item, on both paths, to
          // keep positions aligned with the items.
          if(positional != null) {
            positional.next(scontext);
          }

          return sitem;
        }

        // Stored so that later calls resume this sequence.
        scontext.operatorContext[contextIndex] = seq = val.iterate();
      }
      else {
        assert scontext.operatorContext[contextIndex] == seq;
      }
    
      item = seq.nextItem();
      if(item == null) {
        // An empty or finished sequence loops back to fetch the child's next value instead of
        // returning null.
        scontext.operatorContext[contextIndex] = seq = null;
        continue;
      }

      if(positional != null) {
        positional.next(scontext);
      }

      return item;

    } while(true);
	}

	/**
   * {@inheritDoc}
	 */
  @Override
	public String getOperatorName() {
	  return "ForSPhysOpImpl";
	}

	/**
   * {@inheritDoc}
	 */
  @Override
  public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
    addCommonLoggingAttributes(loggerContext);
    
		loggerContext.beginOperator(getOperatorName());

    // The positional operator is logged inside this operator, before the child.
    if(positional != null)
      positional.log(loggerContext);

    child.log(loggerContext);
		loggerContext.endOperator();
	}

}
