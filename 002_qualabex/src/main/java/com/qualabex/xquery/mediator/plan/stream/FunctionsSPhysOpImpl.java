/*
 * Implements the fn:avg, fn:count, fn:min/fn:max, fn:sum and fn:document-uri functions as
 * streaming operators over the values pulled from one child operator. Each subclass's execute runs
 * the child and clears this operator's slot in scontext.operatorContext. Each next call then pulls
 * a value from the child and computes the function result from its items. When the child returns
 * null, next stores AtEnd in the slot, so later calls return null without touching the child. Avg,
 * MiniMax and Sum atomize each item to text, convert it with stringToDouble, and rethrow failures
 * as ME1504 with the function name and source location. DocumentUri also acts as a step listener,
 * so in header/body plans it can keep a URI from a path match in a shared per-plan Context.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.projection.Step;
import com.qualabex.xquery.mediator.projection.StepListenerContext;
import com.qualabex.xquery.mediator.projection.Tree;
import com.qualabex.xquery.mediator.xtuple.AtomizingSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

/**
 * Subclasses share the child operator, logging and numeric conversion from this class; each one
 * supplies its own execute, next and operator name.
 */
public abstract class FunctionsSPhysOpImpl extends SPhysicalOperatorImpl {

  /**
   * The single argument operator; the constructor asserts that it is not null.
   */
  protected final SPhysicalOperator child;
  
  /**
   * Function name used only in ME1504 messages; it is null for operators built with the
   * three-argument constructor.
   */
  protected final String name;
  
  protected final ExpressionLocation location;
  
  /**
   * Used by Count and DocumentUri, which never raise ME1504, so they need no name or location.
   */
  private FunctionsSPhysOpImpl(int opId, String targetVariable, SPhysicalOperator child) {
    this(opId, targetVariable, child, null, null);
  }
  
  private FunctionsSPhysOpImpl(int opId, String targetVariable, SPhysicalOperator child,
      String name, ExpressionLocation location) {
    super(opId, targetVariable, null);
    assert child!=null;
    this.child = child;
    this.name = name;
    this.location = location;
  }

  
  @Override
  public boolean applyXmlProjection() {
    return false;
  }

  /**
   * These operators keep no state that depends on the streamable source, so a source change needs
   * no work here.
   */
  @Override
  public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
  }

  /**
   * Common attributes are added before beginOperator, and the child is logged inside this
   * operator's element, so the log follows the operator tree.
   */
  @Override
  public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
    addCommonLoggingAttributes(loggerContext);
    loggerContext.beginOperator(getOperatorName());
    child.log(loggerContext);
    loggerContext.endOperator();
  }

  
  /**
   * Converts via Value.stringToNumber and turns a NumberFormatException into ME1503 quoting the
   * offending text.
   */
  protected static double stringToDouble(CharSequence s) throws XQueryException {
    try {
      return Value.stringToNumber(s);
    }
    catch (NumberFormatException ex) {
      // Keeps only the last 30 characters of long input: for a 40-character string, characters 10
      // to 39 are kept and "..." is appended.
      if (s.length()>30) {
        s = s.toString().substring(s.length()-30)+"...";
      }
      throw new XQueryException("ME1503", MediatorMessage.Messages, s.toString());
    }
  }
  
  public static final class Avg extends FunctionsSPhysOpImpl {
    
    /**
     * Name and location are asserted because ME1504 errors are built from them.
     */
    public Avg(int opId, String targetVariable, SPhysicalOperator child, String name, ExpressionLocation loc) {
      super(opId, targetVariable, child, name, loc);
      assert name!=null && loc!=null;
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
      child.execute(scontext);
      // Clearing the slot drops both AtEnd and any old buffer, so each run starts fresh and next
      // allocates a buffer on demand.
      scontext.operatorContext[contextIndex] = null;
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext)
        throws XQueryException {
      if (scontext.operatorContext[contextIndex]==AtEnd) return null;
      
      SValueRepresentation val = child.next(scontext);
      if (val==null) {
        scontext.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      
      // Until the child ends, the slot holds a FastStringBuffer that is reused for atomizing every
      // item; AtEnd replaces it at the end.
      FastStringBuffer buf = (FastStringBuffer) scontext.operatorContext[contextIndex];
      if (buf==null) scontext.operatorContext[contextIndex] = buf = new FastStringBuffer();
      
      double result = 0;
      long count = 0;
      
      SSequence sseq = val.iterate();
      SItem sitem = sseq.nextItem();
      // An empty child value gives null, the empty result of fn:avg.
      if (sitem==null) return null;
      
      try {
        CharSequence s = AtomizingSPhysOpImpl.atomizeSItemCS(scontext, sitem, buf);
        double d = stringToDouble(s);
        // A NaN returns NaN at once, and the remaining items of this value are not read.
        if (Double.isNaN(d)) {
          return new SItem(DoubleValue.NaN);
        }
        result = d;
        count++;
        while ((sitem = sseq.nextItem())!=null) {
          s = AtomizingSPhysOpImpl.atomizeSItemCS(scontext, sitem, buf);
          d = stringToDouble(s);
          if (Double.isNaN(d)) {
            return new SItem(DoubleValue.NaN);
          }
          // Keeps a running mean rather than a total, so the result stays within the range of the
          // inputs. For 2, 4, 9: 2, then 2+(4-2)/2=3, then 3+(9-3)/3=5.
          result += (d-result)/ ++count;
        }
      }
      catch (XQueryException ex) {
        // Errors from atomizing or converting are rethrown as ME1504 with the function name, the
        // inner raw message and this call's location.
        throw new XQueryException("ME1504", MediatorMessage.Messages, new String[]{ name, ex.getRawMessage()}, location.lineNumber, location.columnNumber, location.locationUri);
      }
      return new SItem(new DoubleValue(result));
    }

    @Override
    public String getOperatorName() {
      return "fn:avg()";
    }    
  }
  
  
  public static final class Count extends FunctionsSPhysOpImpl {
        
    public Count(int opId, String targetVariable, SPhysicalOperator child) {
      super(opId, targetVariable, child);
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
      child.execute(scontext);
      scontext.operatorContext[contextIndex] = null;
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext)
        throws XQueryException {
      if (scontext.operatorContext[contextIndex]==AtEnd) return null;
      
      SValueRepresentation val = child.next(scontext);
      if (val==null) {
        scontext.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      // no lazy evaluation here, full consumption
      long count = 0;
      // Reads the child to its end and adds the items of all values together. A singleton counts
      // as 1 without creating an iterator. A singleton followed by a three-item sequence gives 4.
      do {
        if (val.trySingleton()!=null) {
          count++;
        }
        else {
          SSequence sseq = val.iterate();
          while  (sseq.nextItem() !=null) {
            count++;
          }
        }
      }
      while ((val=child.next(scontext))!=null);
      
      // Only the first call sees a non-null child value, so a non-empty child produces exactly one
      // count, which may be 0 if its values hold no items.
      return new SItem(new Int64Value(count));
    }

    @Override
    public String getOperatorName() {
      return "fn:count()";
    }    
  }
  
  
  public static final class DocumentUri extends FunctionsSPhysOpImpl 
      implements SStepListener, SForeignStepListener {

    /**
     * Stored in the slot once a result has been produced outside header/body mode, so a second
     * item triggers the cardinality error.
     */
    public static final Object One = "One";
    
    /**
     * Kept for match, which has no execution context to take the factory from.
     */
    final SExecutionContext.PlanExceptionFactory planExceptionFactory;
    /**
     * Declares the argument as node()?. Calling checkQuantifier with Integer.MAX_VALUE is how the
     * cardinality error for a second item is raised.
     */
    private final STypeChecker.SType argType;
    /**
     * Index into scontext.shared.headerBodyContext, where this plan's Context lives.
     */
    private final short planId;
    /**
     * Set only by prepareHeaderBody; it chooses which branch of next runs.
     */
    private boolean isHeaderBody = false;
    
    public DocumentUri(int opId, String targetVariable, 
        SPhysicalOperator child, MappedExpressionLocation loc, SExecutionContext.PlanExceptionFactory planExceptionFactory) {
      super(opId, targetVariable, child);
      this.planId = getPlanId();
      assert planExceptionFactory!=null;
      this.planExceptionFactory = planExceptionFactory;
      argType = new STypeChecker.SType(-2147483647, Quantifier.ZERO_OR_ONE, "node()?", loc);
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
      // The Context may already have been created by match, so it is created here only when the
      // slot is still empty.
      if (isHeaderBody && scontext.shared.headerBodyContext[planId]==null) {
        scontext.shared.headerBodyContext[planId] = new Context();
      }
      child.execute(scontext);
      scontext.operatorContext[contextIndex] = null;
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext)
        throws XQueryException {
      if (scontext.operatorContext[contextIndex]==AtEnd) return null;
      
      SValueRepresentation val = child.next(scontext);
      if (val==null) {
        scontext.operatorContext[contextIndex] = AtEnd;
        return null;
      }

      if (isHeaderBody) {
        Context context = (Context) scontext.shared.headerBodyContext[planId];
        // Stops later matches from changing the Context while this operator reads the value.
        context.foreignEnabled = false;
        // A URI recorded by match is returned directly, without reading the child's items.
        if (context.uri!=null) {
          return new SItem(new StringValue(context.uri));
        }
        // Quantifier 1 means an item was already taken, so a second one violates node()?.
        if (context.quantifier==1) {
          argType.checkQuantifier(scontext.plan.planExceptionFactory, Integer.MAX_VALUE);
          // argType.checkQuantifier() throws, only one item is allowed
          assert false;
          return null;
        }
        // AtEnd is set before the result is built, so the next call returns null and the child is
        // not pulled again.
        scontext.operatorContext[contextIndex] = AtEnd;
        SItem sitem;
        if ((sitem=val.trySingleton())==null) {
          SSequence sseq = val.iterate();
          sitem = sseq.nextItem();
        }
        if (sitem==null) return EmptySSequence.Instance;
        // Marks that an item was consumed, so a later call that reaches this branch raises the
        // cardinality error.
        context.quantifier = 1;
        return documentUri(scontext, sitem);
      }
      else {
        SItem sitem;
        if ((sitem=val.trySingleton())!=null) {
          // In this mode the slot moves from null to One; a second singleton after One is an
          // error.
          if (scontext.operatorContext[contextIndex]==One) {
            argType.checkQuantifier(scontext.plan.planExceptionFactory, Integer.MAX_VALUE);
            assert false;
            return null;
          }
          else {
            scontext.operatorContext[contextIndex] = One;
            return documentUri(scontext, sitem);
          }
        }
        SSequence sseq = val.iterate();
        if ((sitem=sseq.nextItem())==null) {
          // An empty value still sets One, so any item arriving later counts as a second argument.
          scontext.operatorContext[contextIndex] = One;
          return EmptySSequence.Instance;
        }
  
        SValueRepresentation result = documentUri(scontext, sitem);
        // Only one more item is peeked at; if one exists, the error is raised before One is
        // stored.
        if (sseq.nextItem()!=null) {
          argType.checkQuantifier(scontext.plan.planExceptionFactory, Integer.MAX_VALUE);
        }
        scontext.operatorContext[contextIndex] = One;
        return result;
      }
    }
    
    /**
     * A materialized document node gives its system id. A streamed item uses the location
     * provider's system id when it stands on a start-of-document event. Anything else gives the
     * empty sequence.
     */
    static SValueRepresentation documentUri(SExecutionContext scontext, SItem sitem) throws XQueryException {
      assert scontext!=null;
      assert sitem!=null;
      if (sitem.item!=null) {
        assert sitem.item instanceof NodeInfo;
        NodeInfo nodeInfo = (NodeInfo) sitem.item;
        // document node
        if (nodeInfo.getNodeKind()==Type.DOCUMENT) {
          return new SItem(new StringValue(nodeInfo.getSystemId()));
        }
      }
      // start of document event
      else if (sitem.xsr.getEventType()==7) {
        return new SItem(new StringValue(scontext.shared.locationProvider.getSystemId(-1)));
      }
      return EmptySSequence.Instance;
    }
    
    @Override
    public String getOperatorName() {
      return "fn:document-uri()";
    }    

    /**
     * Listens on the first of the last steps and switches next to the shared-Context branch; it
     * must run before execution for that branch to be used.
     */
    void prepareHeaderBody(Tree tree, Step[] lastSteps) {
      lastSteps[0].addListener(this);
      isHeaderBody = true;
    }

    /**
     * Per-plan state shared between match, next and nextForeignResult through headerBodyContext.
     */
    private static final class Context {
      boolean foreignEnabled = true;
      /**
       * 0 while no item has been seen, 1 once one has.
       */
      int quantifier;
      String uri;
    }

    @Override
    public SForeignStepListener asForeignStepListener() {
      return this;
    }

    /**
     * Called on a path-step match: when foreign updates are enabled and the reader is not
     * depth-correcting, it records the document's system id. A second such match before a reset
     * raises the cardinality error.
     */
    @Override
    public void match(StepListenerContext listenerContext) throws XQueryException {
      assert listenerContext instanceof PathSPhysOpImpl.PathContext;
      PathSPhysOpImpl.PathContext foreignContext = (PathSPhysOpImpl.PathContext) listenerContext;
      Context context = (Context) foreignContext.shared.headerBodyContext[planId];
      if (context==null) {
        foreignContext.shared.headerBodyContext[planId] = context = new Context();
      }
      if (context.foreignEnabled && !foreignContext.projectingReader.isDepthCorrecting()) {
        if (context.quantifier==1) {
          argType.checkQuantifier(planExceptionFactory, Integer.MAX_VALUE);
        }
        context.quantifier = 1;
        context.uri = foreignContext.shared.locationProvider.getSystemId(-1);
      }
    }

    /**
     * Re-enables matching and clears the recorded item, so the next foreign result can supply a
     * new URI.
     */
    @Override
    public void nextForeignResult(SExecutionContext scontext) {
      Context context = (Context) scontext.shared.headerBodyContext[planId];
      if (context!=null) {
        context.foreignEnabled = true;
        context.quantifier = 0;
        context.uri = null;
      }
    }
    
  }
  
  
  public static final class MiniMax extends FunctionsSPhysOpImpl {
    
    /**
     * Values for the type field, which picks between Math.min and Math.max and sets the reported
     * function name.
     */
    public static final short MIN = 0;
    public static final short MAX = 1;

    protected final short type;
    
    public MiniMax(int opId, String targetVariable, SPhysicalOperator child,
        short type, String name, ExpressionLocation loc) {
      super(opId, targetVariable, child, name, loc);
      assert name!=null && loc!=null;
      assert type==MIN || type==MAX;
      this.type = type;
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
      child.execute(scontext);
      scontext.operatorContext[contextIndex] = null;
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext)
        throws XQueryException {
      if (scontext.operatorContext[contextIndex]==AtEnd) return null;
      
      SValueRepresentation val = child.next(scontext);
      if (val==null) {
        scontext.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      
      FastStringBuffer buf = (FastStringBuffer) scontext.operatorContext[contextIndex];
      if (buf==null) scontext.operatorContext[contextIndex] = buf = new FastStringBuffer();
      
      double result = 0;
      
      SSequence sseq = val.iterate();
      SItem sitem = sseq.nextItem();
      // An empty child value gives null, the empty result of fn:min or fn:max.
      if (sitem==null) return null;
      
      try {
        CharSequence s = AtomizingSPhysOpImpl.atomizeSItemCS(scontext, sitem, buf);
        double d = stringToDouble(s);
        if (Double.isNaN(d)) {
          return new SItem(DoubleValue.NaN);
        }
        result = d;
        while ((sitem = sseq.nextItem())!=null) {
          s = AtomizingSPhysOpImpl.atomizeSItemCS(scontext, sitem, buf);
          d = stringToDouble(s);
          if (Double.isNaN(d)) {
            return new SItem(DoubleValue.NaN);
          }
          // Folds pairwise: for MIN over 3, 1, 5 the result goes 3, 1, 1. Results are always
          // DoubleValue.
          result = (type==MIN) ? Math.min(d, result) : Math.max(d, result);
        }
      }
      catch (XQueryException ex) {
        throw new XQueryException("ME1504", MediatorMessage.Messages, new String[]{ name, ex.getRawMessage()}, location.lineNumber, location.columnNumber, location.locationUri);
      }
      return new SItem(new DoubleValue(result));
    }

    @Override
    public String getOperatorName() {
      return (type==MIN) ? "fn:min()" : "fn:max()";
    }
  }
  
  
  public static final class Sum extends FunctionsSPhysOpImpl {

    /**
     * Location reported when the zero value holds more than one item.
     */
    private final MappedExpressionLocation zeroArgumentLocation;
    /**
     * Index of a variable that supplies the zero value; -1 means none.
     */
    private final int zeroArgumentIndex;
    private final Value zeroArgumentValue;
    
    public Sum(int opId, String targetVariable, SPhysicalOperator child,
        String name, ExpressionLocation loc, 
        MappedExpressionLocation zeroArgumentLocation, int zeroArgumentIndex, Value zeroArgumentValue) {
      super(opId, targetVariable, child, name, loc);
      assert name!=null && loc!=null;
      this.zeroArgumentLocation = zeroArgumentLocation;
      this.zeroArgumentIndex = zeroArgumentIndex;
      // With neither an index nor a value, the zero value defaults to DoubleValue.ZERO. With an
      // index, the value may stay null and is read from the variable at run time.
      this.zeroArgumentValue = zeroArgumentIndex==-1 && zeroArgumentValue==null 
          ? DoubleValue.ZERO
          : zeroArgumentValue;
    }

    @Override
    public void execute(SExecutionContext scontext) throws XQueryException {
      child.execute(scontext);
      scontext.operatorContext[contextIndex] = null;
    }

    @Override
    public SValueRepresentation next(SExecutionContext scontext) 
        throws XQueryException {
      if (scontext.operatorContext[contextIndex]==AtEnd) return null;
      
      SValueRepresentation val = child.next(scontext);
      if (val==null) {
        scontext.operatorContext[contextIndex] = AtEnd;
        return null;
      }
      
      FastStringBuffer buf = (FastStringBuffer) scontext.operatorContext[contextIndex];
      if (buf==null) scontext.operatorContext[contextIndex] = buf = new FastStringBuffer();
      
      double result = 0;
      
      SSequence sseq = val.iterate();
      SItem sitem = sseq.nextItem();
      // For an empty child value, the direct zero value takes precedence over the variable.
      if (sitem==null) {
        // empty input: use the zero value, either given directly or taken from a variable
        if (zeroArgumentValue!=null) {
          return asSValue(zeroArgumentValue);
        }
        else {
          assert zeroArgumentIndex!=-1;
          // The variable's current value is atomized before it is checked for cardinality in
          // asSValue.
          Sequence seq = new AtomizingSequence(scontext.shared.executionPlanContext.getCurrentVariable(zeroArgumentIndex), null);
          return asSValue(seq.getValue());
        }
      }
      
      try {
        CharSequence s = AtomizingSPhysOpImpl.atomizeSItemCS(scontext, sitem, buf);
        double d = stringToDouble(s);
        if (Double.isNaN(d)) {
          return new SItem(DoubleValue.NaN);
        }
        result = d;
        while ((sitem = sseq.nextItem())!=null) {
          s = AtomizingSPhysOpImpl.atomizeSItemCS(scontext, sitem, buf);
          d = stringToDouble(s);
          if (Double.isNaN(d)) {
            return new SItem(DoubleValue.NaN);
          }
          // Plain accumulation: 1.5, 2 and 3 give 6.5. A NaN item returns NaN at once, before
          // later items are read.
          result += d;
        }
      }
      catch (XQueryException ex) {
        throw new XQueryException("ME1504", MediatorMessage.Messages, new String[]{ name, ex.getRawMessage()}, location.lineNumber, location.columnNumber, location.locationUri);
      }
      return new SItem(new DoubleValue(result));
    }

    /**
     * A single Item is wrapped as it is. For a sequence, an empty one gives EmptySSequence and one
     * with a second item raises xs:anyAtomicType? at zeroArgumentLocation.
     */
    private SValueRepresentation asSValue(Value val) throws XQueryException {
      if (val instanceof Item) {
        return new SItem((Item)val);
      }
      SequenceIterator iter = val.iterate();
      Item item = iter.next();
      if (item==null) return EmptySSequence.Instance;
      if (iter.next()!=null) throw MediatorMessage.createMoreThanOneQuantifierException("xs:anyAtomicType?", zeroArgumentLocation);
      return new SItem(item);
    }

    @Override
    public String getOperatorName() {
      return "fn:sum()";
    }
  }
  
}
