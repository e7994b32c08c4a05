package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanSerializer;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.Location;

/**
 * Streaming execution plan.
 *
 */
public final class SExecutionPlan {
    public static final String NativePrefix = "ellefen-stream";
    public static final String NativeUri = "ddtekjava:com.qualabex.xquery.mediator.plan.StreamingSourcePhysOpImpl";

    static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlanStream;

    SExecutionPlanGenerator.GeneratorVisitor generator;

    /**
     * The unique plan id.
     */
    final short pId;

    /**
     * The stream tree id to which this execution plan belongs.
     */
    final short stId;

    /**
     * Some statistics.
     */
    int nrOfPlansInStreamTree;

    /**
     * The name of this plan.
     */
    final String name;

    /**
     * The XQuery associated with this plan but slightly modified for logging.
     */
    final String queryForLogging;

    /**
     * The XQuery associated with this plan as shown in the explain output.
     */
    final String queryForExplain;

    /**
     * The PlanExceptionFactory.
     */
    final SExecutionContext.PlanExceptionFactory planExceptionFactory;

    /**
     * The base URI passed in from the main module static context.
     */
    final String baseURI;

    /**
     * Can be null.
     */
    final String projectionId;

    /**
     * Map of String variable name to Integer index in the tuple.
     */
    final Map variableToIndex;

    /**
     * Maps Saxon variables to Mediator variables.
     */
    final String[] returnVariables;

    /**
     * Used to construct a return tuple.
     */
    final ReturnVariableConstructor[] tupleConstructor;

    /**
     * Indicates whether the streaming variable that maps to the Saxon variable at this index
     * is referenced only once.
     */
    final boolean isStreamingVariableReferencedOnce;

    /**
     * Some statistics.
     */
    final int nrOfOperators;
    final int nrOfCurrentValues;

    /**
     * This is an intermediate plan is the value of ExecutionPlan.isIntermediate is true. If it is,
     * this plan is never used as a result plan.
     */
    final boolean isIntermediate;

    /**
     * True when relation is the header-body relation in a LoadXMLStream.
     */
    final boolean isHeaderBody;

    /**
     * The root physical operator in the execution plan.
     */
    SPhysicalOperator root;
    SourceRefSPhysOpImpl sourceSPhysOpImpl;

    /**
     * Indicates whether the root operator is a LetSPhysOpImpl.
     */
    final boolean isLet;

    /**
     * An array of SourceListeners to which all SourceListeners of the children are copied during
     * generation post-order. All independent tuples of a query are collected in an array of this
     * type.
     */
    public SourceListener[] sourceListeners;

    /**
     * True if the name stack used in a SUnionSPhysPlan, SJoinSPhysPlan, or a SSkipListenerAdapter
     * should include the names of every step, not only those whose level is a multiple of the
     * virtual level increment.
     */
    boolean ensureLevelCorrectingNameStack;

    /**
     * True when the value of headerBody expressions must return the same result for every call to
     * next while executing.
     */
    boolean ensureHeaderBodyValues;

    /**
     * The foreign listeners on this stream tree.
     */
    SPhysicalOperatorImpl.SForeignStepListener[] foreignListeners;

    /**
     * Constructs a new execution plan.
     *
     * @param  generator the generator that contains all relevant information for construction.
     */
    SExecutionPlan(SExecutionPlanGenerator.GeneratorVisitor generator, SExecutionContext.PlanExceptionFactory planExceptionFactory) {
        // Copies what execution needs out of the generator. The generator itself is kept until
        // prepareForExecution, because listener registration and the name-stack flags still go
        // through it.
        assert generator != null;
        this.generator = generator;

        this.pId = generator.id;
        this.stId = generator.stId;
        // check values.
        assert generator.name != null;
        this.name = generator.name;
        this.queryForLogging = generator.queryForLogging;
        this.queryForExplain = generator.queryForExplain;
        this.projectionId = generator.projectionId;
        this.baseURI = generator.mainModuleStaticContext.getBaseURI();
        assert generator.variableToIndex != null;
        this.variableToIndex = generator.variableToIndex;
        // check
        assert generator.returnVariables != null;
        this.returnVariables = generator.returnVariables;
        // check
        assert (generator.tupleConstructor != null) && (generator.tupleConstructor.length >= 1);
        this.tupleConstructor = generator.tupleConstructor;
        this.isStreamingVariableReferencedOnce = generator.isStreamingVariableReferencedOnce;
        // check.
        assert generator.sPhysOp != null;
        this.isIntermediate = generator.streamInfo.isIntermediate();
        this.isHeaderBody = generator.isHeaderBody;

        this.root = generator.sPhysOp;
        this.sourceSPhysOpImpl = generator.sourceSPhysOpImpl;
        assert this.sourceSPhysOpImpl != null;
        assert generator.nrOfOperators >= 1;
        this.nrOfOperators = generator.nrOfOperators;
        // Derived from the variable map, so it always equals variableToIndex.size().
        this.nrOfCurrentValues = generator.variableToIndex.size();

        // check
        assert planExceptionFactory != null;
        this.planExceptionFactory = planExceptionFactory;

        SPhysicalOperator sPhysOp = root;
        // A Let root, or an XmlProject directly over a Let, makes next() return exactly one tuple,
        // even when the Let yields no value.
        isLet = ((sPhysOp instanceof LetSPhysOpImpl)
                 || ((sPhysOp instanceof XmlProjectSPhysOpImpl)
                     && (((XmlProjectSPhysOpImpl)sPhysOp).getChild() instanceof LetSPhysOpImpl)));

        // Starts empty so that addSourceListener adopts the generator's array itself rather than a
        // copy.
        sourceListeners = SourceListener.EmptySourceListenerArray;
        addSourceListener(generator.sourceListeners);

        ensureHeaderBodyValues = false;
    }

    // Configure Execution Plan

    public void prepareForExecution() throws XQueryException {
        // Ask the mediator what the number of streaming plans is in this stream tree.
        assert root == generator.sPhysOp;
        // Must run before execute(), which asserts that the generator has been released.
        this.nrOfPlansInStreamTree = generator.mediatorPlan.getNrOfStreamingPlans(stId);
        assert nrOfPlansInStreamTree >= 1;
        generator.prepareForExecution();
        // Re-read because generator.prepareForExecution runs in between, and the plan must use
        // whatever operator the generator holds afterwards.
        this.root = generator.sPhysOp;

        assert isIntermediate || (foreignListeners == null);
        // SExecutionPlan only needs the foreign listeners of intermediate stream tree members.
        this.foreignListeners = (generator.foreignListeners == null
                                 ? null
                                 : ((SPhysicalOperatorImpl.SForeignStepListener[])generator.foreignListeners.toArray(new SPhysicalOperatorImpl.SForeignStepListener[generator.foreignListeners.size()])));

        // to allow memory recycling of the generator
        this.generator = null;
    }

    /**
     * Tuple width comes from the constructors, one slot per constructor.
     */
    public int getVariablesSize() {
        return tupleConstructor.length;
    }

    public String[] getVariables() {
        return returnVariables;
    }

    public short getStreamTreeId() {
        return stId;
    }

    /**
     * Grows the array by one element on every call, copying all existing entries.
     */
    void addSourceListener(SourceListener listener) {
        assert listener != null;
        SourceListener[] tmp = sourceListeners;
        sourceListeners = new SourceListener[tmp.length + 1];
        System.arraycopy(tmp, 0, sourceListeners, 0, tmp.length);
        sourceListeners[tmp.length] = listener;
    }

    /**
     * With no listeners yet, arr itself becomes the field. Otherwise both arrays are copied into a
     * new one and arr is left unchanged.
     */
    void addSourceListener(SourceListener[] arr) {
        assert arr != null;
        if (sourceListeners.length == 0) {
            sourceListeners = arr;
        } else {
            SourceListener[] tmp = sourceListeners;
            sourceListeners = new SourceListener[tmp.length + arr.length];
            System.arraycopy(tmp, 0, sourceListeners, 0, tmp.length);
            System.arraycopy(arr, 0, sourceListeners, tmp.length, arr.length);
        }
    }

    /**
     * Only valid before prepareForExecution. Listeners are kept in a set, so adding the same one
     * twice registers it once.
     */
    void addForeignListener(SPhysicalOperatorImpl.SForeignStepListener listener) {
        assert listener != null;
        assert generator != null;
        if (generator.foreignListeners == null) {
            generator.foreignListeners = new HashSet();
        }
        generator.foreignListeners.add(listener);
    }

    /**
     * The flag is stored only on the topmost plan of the parentPlan chain, and
     * isEnsureLevelCorrectingNameStack reads it from there.
     */
    void ensureLevelCorrectingNameStack() {
        if (generator.parentPlan != null) {
            generator.parentPlan.ensureLevelCorrectingNameStack();
        } else {
            ensureLevelCorrectingNameStack = true;
        }
    }

    boolean isEnsureLevelCorrectingNameStack() {
        if (generator.parentPlan != null) {
            return generator.parentPlan.isEnsureLevelCorrectingNameStack();
        } else {
            return ensureLevelCorrectingNameStack;
        }
    }

    /**
     * Header-body values also require the level-correcting name stack on the root plan. This flag
     * itself stays on this plan.
     */
    void ensureHeaderBodyValues() {
        ensureHeaderBodyValues = true;
        ensureLevelCorrectingNameStack();
    }

    boolean isEnsureHeaderBodyValues() {
        return ensureHeaderBodyValues;
    }

    /**
     * Initializes all resources used by this execution plan.
     *
     * @param  executionPlanContext the execution plan context.
     *
     * @return the context to be used for this execution.
     *
     * @throws XQueryException if there is something wrong with the context.
     */
    public SExecutionContext execute(ExecutionPlanContext executionPlanContext, SExecutionContext scontext) throws XQueryException {
        assert generator == null;

        // A context is reused only if it was built for this exact ExecutionPlanContext instance
        // (identity check). Otherwise the passed context is dropped and a new one is created.
        if ((scontext != null) && (scontext.shared.executionPlanContext == executionPlanContext)) {
            scontext.reset();
        } else {
            // Create a context and buffer context.
            scontext = new SExecutionContext(this, executionPlanContext);
        }

        return scontext;
    }

    /**
     * Retrieve the next tuple.
     *
     *
     * @param  scontext the context of this execution, which maintains all state information.
     *
     * @return the next tuple, or null when the end is reached.
     *
     * @throws XQueryException  if something goes wrong.
     */
    public Sequence[] next(SExecutionContext scontext) throws XQueryException {

        // A null or finished context yields null again instead of failing.
        if ((scontext == null) || scontext.atEnd) {
            return null;
        }

        // Determine the next source element,
        Sequence[] tuple = null;
        // Runs once per execution. executeSource decides between streaming and non-streaming mode,
        // and the root operator is started only in streaming mode.
        if (scontext.beforeFirst) {
            scontext.beforeFirst = false;
            scontext.isStreaming = sourceSPhysOpImpl.executeSource(scontext);
            if (scontext.isStreaming) {
                root.execute(scontext);
            }
        }

        if (!scontext.isStreaming) {
            // Non-streaming: each slot is read from the XTuple by its index; createSequence is not
            // used on this path.
            XTuple xtuple = sourceSPhysOpImpl.nextNonStreaming(scontext);
            if (xtuple == null) {
                scontext.close();
                return null;
            } else {
                assert xtuple != null;
                tuple = new Sequence[tupleConstructor.length];
                for (int ix = 0; ix < tupleConstructor.length; ix++) {
                    tuple[ix] = tupleConstructor[ix].getSequence(xtuple);
                    assert tuple[ix] != null;
                }
                // Notify ForeignStepListeners.
                if (scontext.plan.foreignListeners != null) {
                    for (int ix = 0; ix < scontext.plan.foreignListeners.length; ix++) {
                        scontext.plan.foreignListeners[ix].nextForeignResult(scontext);
                    }
                }
                return tuple;
            }
        }

        // Streaming: each call pulls one value from the root operator and wraps it as the shared
        // input for all slots.
        SValueRepresentation svalue = nextStreamingValue(scontext);
        Sequence seq = svalue == null ? null : new SXTupleSequence(scontext, svalue, isStreamingVariableReferencedOnce);

        if (isLet) {
            // if the rootSPhysOp is a LetSPhysOpImpl...
            // 1. Set scontext.atEnd to true, since we want to return only one tuple max
            // 2. Use the empty sequence when the LetSPhysOpImpl returned no value.
            // 3. Create all sequences for this tuple and return this tuple.

            scontext.atEnd = true;
            // Substituting the empty sequence guarantees the single Let tuple even when the Let
            // produced nothing.
            if (seq == null) {
                seq = Sequence.getEmptySequence();
            }
            tuple = new Sequence[tupleConstructor.length];
            for (int ix = 0; ix < tupleConstructor.length; ix++) {
                tuple[ix] = tupleConstructor[ix].createSequence(scontext, seq);
                assert tuple[ix] != null;
            }
        } else if (seq != null) {
            tuple = new Sequence[tupleConstructor.length];
            // Every constructor receives the same sequence. Streaming slots return it as is, while
            // positional slots read their operator's context instead.
            for (int ix = 0; ix < tupleConstructor.length; ix++) {
                tuple[ix] = tupleConstructor[ix].createSequence(scontext, seq);
                assert tuple[ix] != null;
            }
        }

        // Indicate end when the last value was used.
        if (tuple == null) {
            scontext.close();
            return null;
        } else {
            assert tuple != null;
            // Notify ForeignStepListeners.
            if (scontext.plan.foreignListeners != null) {
                for (int ix = 0; ix < scontext.plan.foreignListeners.length; ix++) {
                    scontext.plan.foreignListeners[ix].nextForeignResult(scontext);
                }
            }
        }

        return tuple;
    }

    SValueRepresentation nextStreamingValue(SExecutionContext scontext) throws XQueryException {
        if (scontext.atEnd) {
            return null;
        }

        SValueRepresentation value = root.next(scontext);

        if (value != null) {
            return value;
        } else {
            return null;
        }
    }

    public void log(ExecutionPlanSerializer executionPlanSerializer, Map attributes) throws XQueryException {
        // The one map is reused for every node and cleared after each beginNode, so attributes
        // must be put just before the node they belong to.
        attributes = attributes == null ? new TreeMap() : attributes;

        SPhysicalOperator.LoggerContext loggerContext = new SPhysicalOperator.LoggerContext(executionPlanSerializer, attributes);

        attributes.put("pId", Short.toString(pId));
        attributes.put("name", name);
        attributes.put("expression", queryForLogging);
        if ((foreignListeners != null) && (foreignListeners.length > 0)) {
            // Same map as attributes, since a non-null map is passed to LoggerContext.
            loggerContext.attributes.put("foreignListeners", Boolean.toString(true));
        }
        loggerContext.treeSerializer.beginNode("SExecutionPlan", attributes);
        attributes.clear();

        StringBuffer buf = new StringBuffer();
        buf.append("[");
        // A TreeMap copy sorts the variables by name, e.g. {b=1, a=0} logs as "[a=0, b=1]".
        Iterator iter = new TreeMap(variableToIndex).entrySet().iterator();
        boolean first = true;
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String name = (String)entry.getKey();
            Integer ix = (Integer)entry.getValue();

            if (!first) {
                buf.append(", ");
            }
            first = false;
            buf.append(name).append("=").append(ix.toString());
        }
        buf.append("]");
        attributes.put("indexMap", buf.toString());
        loggerContext.treeSerializer.beginNode("Variables", attributes);
        attributes.clear();
        loggerContext.treeSerializer.endNode();

        loggerContext.treeSerializer.beginNode("TupleConstructor", attributes);
        for (int ix = 0; ix < tupleConstructor.length; ix++) {
            tupleConstructor[ix].log(loggerContext);
        }
        loggerContext.treeSerializer.endNode();

        root.log(loggerContext);

        loggerContext.treeSerializer.endNode();
    }

    public String getQueryForLogging() {
        return queryForLogging;
    }

    public String getExplain() {
        return queryForExplain;
    }

    @Override
    public String toString() {
        return name + " (pId = " + pId + ")";
    }

    //
    // UTILITY CLASSES
    //

    abstract static class ReturnVariableConstructor {
        public final String name;
        public final boolean isReferencedOnce;
        public final int index;

        protected ReturnVariableConstructor(
                String name,
                boolean isReferencedOnce,
                int index) {

            super();
            assert name != null;
            this.name = name;
            this.isReferencedOnce = isReferencedOnce;
            // Must be non-negative because it is used directly as a tuple position.
            assert index >= 0;
            this.index = index;
        }

        public abstract Sequence createSequence(SExecutionContext scontext,
                Sequence seq) throws XQueryException;

        public Sequence getSequence(XTuple xtuple) {
            assert xtuple != null;
            return xtuple.getSequenceAtIndex(index);
        }

        public abstract void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException;
    }

    static class StreamingVariableConstructor extends ReturnVariableConstructor {
        protected StreamingVariableConstructor(
                String name,
                boolean isReferencedOnce,
                int index) {
            super(name, isReferencedOnce, index);
        }

        /**
         * Returns the streaming sequence unchanged, so all streaming slots of one tuple share the
         * same instance.
         */
        public Sequence createSequence(SExecutionContext scontext,
                                       Sequence seq) {
            return seq;
        }

        public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
            loggerContext.attributes.put("name", name);
            loggerContext.attributes.put("isReferencedOnce", Boolean.toString(isReferencedOnce));
            loggerContext.beginOperator("StreamingVariableConstructor");
            loggerContext.endOperator();
        }
    }

    static class PositionalVariableConstructor extends ReturnVariableConstructor {
        private final int contextIndex;

        public PositionalVariableConstructor(
                String name,
                boolean isReferencedOnce,
                int index, int contextIndex) {
            super(name, isReferencedOnce, index);
            // check
            assert contextIndex != -1;
            this.contextIndex = contextIndex;
        }

        public Sequence createSequence(SExecutionContext scontext,
                                       Sequence seq) throws XQueryException {

            // The positional value is taken from the context of the positional operator
            // and wrapped in a new Sequence.
            PositionalSPhysOpImpl.PositionalSItem sitem = (PositionalSPhysOpImpl.PositionalSItem)scontext.operatorContext[contextIndex];
            return new Sequence(sitem.asItem(), isReferencedOnce);
        }

        public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
            loggerContext.attributes.put("name", name);
            loggerContext.attributes.put("isReferencedOnce", Boolean.toString(isReferencedOnce));
            loggerContext.attributes.put("opId", Integer.toString(contextIndex));
            loggerContext.beginOperator("PositionalVariableConstructor");
            loggerContext.endOperator();
        }
    }

    /**
     * Uses -1 and null, the javax.xml.stream.Location values for unknown position and identifiers.
     */
    static final LocationProvider NoLocation = new SourceRefSPhysOpImpl.Location2LocationProvider(new Location() {
        @Override
        public int getLineNumber() {
            return -1;
        }

        @Override
        public int getColumnNumber() {
            return -1;
        }

        @Override
        public int getCharacterOffset() {
            return -1;
        }

        @Override
        public String getPublicId() {
            return null;
        }

        @Override
        public String getSystemId() {
            return null;
        }

    });

}
