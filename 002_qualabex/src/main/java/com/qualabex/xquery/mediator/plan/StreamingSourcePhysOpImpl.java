package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.algebra.StreamInfo;
import com.qualabex.xquery.mediator.plan.stream.SExecutionContext;
import com.qualabex.xquery.mediator.plan.stream.SExecutionPlan;
import com.qualabex.xquery.mediator.plan.stream.SExecutionPlanGenerator;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.ArrayIterator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Map;

/**
 * A <code>StreamingSourcePhysOp</code> contains a stream extraction.
 */
public class StreamingSourcePhysOpImpl
    extends PhysicalOperatorImpl
    implements PlanIteratorProducer {

  /** Prefix for all streaming extensions. */
  public static final String NativePrefix = "ellefen-stream";

  /** Namespace for all streaming extensions. */
  public static final String NativeUri = "ddtekjava:com.qualabex.xquery.mediator.plan.StreamingSourcePhysOpImpl";

  /**
   * Creates a new <code>StreamingSourcePhysOp</code> instance.
   * @param quantifier of the Source
   * @param expression expression from which the operator is derived.
   * @param plan ExecutionPlanImpl what the source PhysOp belongs to.
   * @param operatorStaticContext the static context of this operator
   * @param operatorMainModule the main module of this operator
   * @param planPrepareContext - the prepare context of this operator
   * @param streamInfo a <code>StreamInfo</code> for this plan
   * @param operatorId the id of the StreamingSource-PhysOp
   * @param streamTreeId current position in tree represented by an identifier
   * @param previous - the previous streaming plan.
   * @param isRoot true if this PhysOp is the root in the operator tree
   * @exception XQueryException if an processing error occurs
   */
  public StreamingSourcePhysOpImpl(int quantifier,
                                   FLWORExpr expression,
                                   ExecutionPlanImpl plan,
                                   StaticContext operatorStaticContext,
                                   ModuleStaticContext operatorMainModule,
                                   PlanPrepareContext planPrepareContext,
                                   StreamInfo streamInfo, short operatorId,
                                   short streamTreeId,
                                   StreamingSourcePhysOpImpl previous,
                                   boolean isRoot)
      throws XQueryException {
    // No superclass constructor is called explicitly, so the no-arg one runs, and quantifier and
    // nrVariables are assigned here instead.
    this.quantifier = quantifier;

    // Create the execution plan
    SExecutionPlan previousPlan = previous == null ? null : previous.splan;

    // The new plan chains onto the previous streaming plan when there is one, and the first
    // operator passes null. Failures inside the plan are turned into XQueryExceptions by
    // DefaultXQueryExceptionFactory.
    this.splan = SExecutionPlanGenerator.generate(expression, plan, operatorMainModule,
                                                  planPrepareContext, streamInfo, operatorId,
                                                  streamTreeId, previousPlan, isRoot,
                                                  DefaultXQueryExceptionFactory);
    // Take the number of variables from the generated plan.
    this.nrVariables = splan.getVariablesSize();

    // External variable names are collected only for explain. Otherwise externalNames stays null,
    // which is what getExternalVars then returns.
    if (planPrepareContext.isExplain()) {
      int countExternal = operatorStaticContext.nrOfExternalVariables();
      externalNames = new String[countExternal];
      Iterator it = operatorStaticContext.getExternalVariables();
      // Exactly nrOfExternalVariables entries are read from the iterator, so the count and the
      // iterator have to agree.
      for (int i = 0; i < countExternal; i++) {
        VarDecl externalVar = (VarDecl)it.next();
        assert externalVar.isExternal();
        externalNames[i] = externalVar.getName().getLocalPart();
      }
    } else {
      externalNames = null;
    }

  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareForExecution(ExecutionContext executionContext)
          throws XQueryException {
    splan.prepareForExecution();
  }

  public short getStreamTreeId() {
    return splan.getStreamTreeId();
  }

  public void log(ExecutionPlanSerializer executionPlanSerializer, Map attributes) throws XQueryException {
    splan.log(executionPlanSerializer, attributes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(ExecutionPlanVisitor visitor)
    throws XQueryException
  {
    visitor.visit(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
    throws XQueryException
  {
    // The cast requires an SExecutionContext; any other context type fails here.
    return splan.execute(planContext, (SExecutionContext)operatorContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
    throws XQueryException
  {
    SExecutionContext scontext = (SExecutionContext)operatorContext;
    // A null row from the streaming plan is end of stream. Otherwise all column sequences of the
    // row are wrapped in one tuple.
    Sequence[] seq = splan.next(scontext);
    if (seq == null) {
      return null;
    }
    return new XTuple(seq, this);
  }

  /**
   * Get the variable of this operator.
   * @return the internal variable names that, are streaming, in the plan
   */
  String[] getVariables() {
    return splan.getVariables();
  }

  /**
   * Get the external variable names.
   * Only called for explain.
   * @return the list of the external variable names
   */
  String[] getExternalVars() {
    return externalNames;
  }

  /**
   * Get a query string that isn't relativized.
   * @return a query string that isn't relativized.
   */
  public String getQueryForLogging() {
    return splan.getQueryForLogging();
  }

  /**
   * Get the underlying plan for logging purposes.
   * @return the underlying plan for logging
   */
  public String getExplain() {
    return splan.getExplain();
  }

  /**
   * For qualabex streaming PhysOps the PlanIterator is generated by the
   * streaming plan.
   *
   * <P>This allows the streaming operator on the secondary operator side
   * to directly work on the streamReaders of the streaming primary operator.
   * Each variable of a row fetched from the streaming primary is returned
   * as a separate item through its stream reader.</P>
   */
  public PlanIterator getPlanIterator(ExecutionPlanContext planContext)
      throws XQueryException {
    // Each call creates a new iterator, and each iterator takes its streaming state from the plan
    // context's root context.
    return new StreamingPlanIterator(planContext);
  }

  private class StreamingPlanIterator
    extends DefaultPlanIterator
    implements SubXQueryStreamReaderProducer
  {
    private SExecutionContext scontext;
    private boolean atEnd;

    /** The current row (if the primary streams a sequence). */
    private java.util.Iterator currentTuple;

    /**
     * Constructs a new iterator context for the given plan context.
     */
    public StreamingPlanIterator(ExecutionPlanContext planContext) {
        super(planContext);
        // The streaming state lives in the root context, not in an operator context.
        scontext = (SExecutionContext)planContext.getRootContext();
        atEnd = false;
    }

    /**
     * Close the streaming primary, and then call the super.
     */
    @Override
    public void close() throws XQueryException {
      // close is idempotent. After the first call atEnd is set, and later calls return at once
      // without calling super.close again, including the one next makes at end of data.
      if (atEnd) {
        return;
      }
      try {
        if (scontext != null) {
          // End of data: close the streaming operator.
          scontext.close();
        }
      } finally {
        // The finally block marks the iterator as ended even if closing the stream throws, so a
        // later close or next does not try the stream again.
        scontext = null;
        atEnd = true;
      }
      super.close();
    }

    /**
     * For the planIterator for top level: return a streaming reader.
     *
     * <P>We must take the secondary into account.</p>
     */
    @Override
    public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
      // The append reader takes this iterator as its producer, so it can pull further readers
      // through getNextSubXQueryStreamReader when the current one ends.
      return new AppendXQueryStreamReader(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean next()
        throws XQueryException {
      if (atEnd) {
        return false;
      }
      // The previous item and reader are cleared so that a false return leaves nothing stale
      // behind.
      this.item = null;
      xqsr = null;

      // A row with several variables is handed out one variable per call, in column order. A new
      // row is fetched only after all of the current row's variables are used. Example: rows [a,b]
      // then [c] give readers a, b, c.
      if (currentTuple != null && currentTuple.hasNext()) {
        // There is an open tuple with more variables.
        xqsr = ((Sequence)currentTuple.next()).getStreamReader();
      } else {
        // Fetch the current XTuple from the streaming primary.
        currentTuple = null;
        Sequence[] seq = splan.next(scontext);
        if (seq == null) {
          // End of data: close() performs all the required cleanup.
          this.close();
          return false;
        }
        // Every row from the streaming plan has at least one column.
        assert (seq.length >= 1);
        if (seq.length == 1) {
          // Short normal case: a single variable
          xqsr = seq[0].getStreamReader();
        } else {
          // Remember the extra variables for the next next-calls
          currentTuple = new ArrayIterator(seq);
          assert currentTuple.hasNext();
          xqsr = ((Sequence)currentTuple.next()).getStreamReader();
        }
      }

      // Fetch the first event; while it is event type 13, descend into the nested stream
      int et = xqsr.next();
      // Nested readers are unwrapped, possibly several levels deep, until the first event is not
      // 13. Type and kind are then taken from the innermost reader.
      while (et == 13) {
        xqsr = xqsr.getStream();
        et = xqsr.next();
      }
      initTypeAndKindForXQueryStreamReader(xqsr);
      return true;
    }

    /**
     * Get one sub XQuery Stream Reader.
     *
     * As long as a multi value PhysicalOperator is streaming this method will be used by the 
     * next SubXQueryStreamReaderProducer to get the next start event without closing 
     * the producer. 
     *
     * @return the next sub XQueryStreamReader of this producer if there is one,
     *         <code>null</code> otherwise.
     * @throws XQueryException if an error occurs
     */
    public XQueryStreamReader getNextSubXQueryStreamReader()
        throws XQueryException {
      // This walks the rows the same way as next and shares currentTuple, so the two can be
      // interleaved without skipping or repeating a variable. Unlike next, it neither clears item
      // nor unwraps nested streams.
      if (currentTuple != null && currentTuple.hasNext()) {
        // There is an open tuple with more variables.
        return ((Sequence)currentTuple.next()).getStreamReader();
      } else {
        // Fetch the current XTuple from the streaming primary.
        currentTuple = null;
        Sequence[] seq = splan.next(scontext);
        // At end of data the iterator closes itself, and null tells the consumer that the producer
        // is exhausted.
        if (seq == null) {
          // End of data: close() performs all the required cleanup.
          this.close();
          return null;
        }
        assert (seq.length >= 1);
        if (seq.length == 1) {
          // Short normal case: a single variable
          return seq[0].getStreamReader();
        } else {
          // Remember the extra variables for the next next-calls
          currentTuple = new ArrayIterator(seq);
          assert currentTuple.hasNext();
          return ((Sequence)currentTuple.next()).getStreamReader();
        }
      }
    }
  }

  /** The streaming execution plan. */
  private final SExecutionPlan splan;
  /** The list of external variable names (used in explain only). */
  private String[] externalNames;


  /**
   * Generate an XQueryException for the specific Plan Type.
   */
  static final SExecutionContext.PlanExceptionFactory DefaultXQueryExceptionFactory = new StreamingExceptionFactory();

  /**
   * ExceptionFactory for streaming Plans.
   *
   * <P>If the Throwable is a XQueryException, it returns this XQueryException.</P>
   * <P>Otherwise it generates a StreamingException containing the cause and,
   * if set, the xQueryErrorCode.</P>
   */
  static private class StreamingExceptionFactory
    implements SExecutionContext.PlanExceptionFactory {
    /**
      * Create an XQueryException.
      * @param cause
      * @return an XQueryException containing the cause.
     */
    public XQueryException createException(Throwable cause) {
      return this.createException(cause, null);
    }

    /**
     * Create an XQueryException.
     * @param cause
     * @param xqueryErrorCode
     * @return an XQueryException containing the cause and the xquery error code.
     */
    public XQueryException createException(Throwable cause, String xqueryErrorCode) {
      // An XQueryException is passed through unchanged, so its own error code wins over
      // xqueryErrorCode.
      if (cause instanceof XQueryException) {
        return (XQueryException)cause;
      }
      // A RuntimeException that wraps a cause is unwrapped recursively, as deep as the chain goes.
      // A RuntimeException without a cause is wrapped itself.
      if (cause instanceof RuntimeException && cause.getCause() != null) {
        // Try unwrapping RuntimeExceptions
        return createException(cause.getCause(), xqueryErrorCode);
      }
      // Add the specific xqueryErrorCode as cause and the xqueryErrorCode
      return new StreamingException(cause, xqueryErrorCode);
    }

    /**
     * Create an XQueryException that indicates an internal error.
     */
    public XQueryException createIntenalError() {
      return new XQueryException();
    }

  }


  /**
   * XQueryException raised by a streaming plan.
   */
  @SuppressWarnings("serial")
  private static class StreamingException
    extends XQueryException {

    /**
     * Constructor of this Exception.
     * @param cause The cause
     * @param xqueryErrorCode the error code, null if no specific code
     */
    public StreamingException(Throwable cause, String xqueryErrorCode) {
      super(cause);
      // A null code leaves the error code unset here.
      if (xqueryErrorCode != null) {
        this.setXQueryErrorCode(xqueryErrorCode);
      }
    }
  }
}
