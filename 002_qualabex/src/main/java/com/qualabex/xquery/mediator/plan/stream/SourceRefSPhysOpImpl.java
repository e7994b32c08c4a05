/*
 * Turns each source object produced by a SourceExecutor into a streamed item read through StAX.
 * When a source cannot be streamed, it instead evaluates the operator's expression through a
 * Saxon-based non-streaming plan. The constructor rewrites the expression so the source call or
 * external variable becomes a zero-argument adaptor function, backed by a
 * NonStreamingFunctionCall. That function's sourceIterator is refilled on each execution.
 * executeSource must run first for each execution; it prepares the per-execution Context and
 * decides the mode. After that, next() is used for streamed sources and nextNonStreaming() for the
 * fallback plan. SourceResources keeps the open reader and streams, so staging a new source closes
 * the previous one.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.algebra.StreamInfo;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.mediator.plan.SaxonSourcePhysOpImpl;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.pattern.AnyNodeTest;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Reference operator whose value slot (refValueIndex) is filled either by streaming a StAX reader
 * or, for non-streamable input, by tuples from nonStreamingSource.
 */
class SourceRefSPhysOpImpl extends RefSPhysOpImpl {

    /**
     * Produces a fresh iterator of source objects on each execution; each object may be a Source
     * or a ValueRepresentation.
     */
    private final SourceExecutor sourceExecutor;
    /**
     * Compiled once from the rewritten FLWOR expression; used only when the first source object of
     * an execution cannot be streamed.
     */
    private final SaxonSourcePhysOpImpl nonStreamingSource;
    /**
     * Registered under the generated adaptor name and shared by every execution; executeSource
     * replaces its sourceIterator and execution context each time.
     */
    private final NonStreamingFunctionCall nonStreamingFunctionCall;
    /**
     * Used when a StreamSource carries only a system id, as the base against which the platform
     * URI resolver resolves it.
     */
    private final String baseUri;

    /**
     * The module's external variables are swapped, only while the Saxon plan is compiled, for
     * those the rewritten expression still references, and restored at the end, so callers see the
     * module unchanged.
     */
    public SourceRefSPhysOpImpl(int opId,
                                String targetVariable,
                                String queryForLogging,
                                int refValueIndex,
                                Expression expression,
                                ExecutionPlanImpl mediatorPlan,
                                ModuleStaticContext mainModuleStaticContext,
                                PlanPrepareContext planPrepareContext,
                                StreamInfo streamInfo,
                                String projectionId,
                                boolean isRoot,
                                SourceExecutor sourceExecutor) throws XQueryException {

        super(opId, targetVariable, queryForLogging, refValueIndex);

        assert sourceExecutor != null;

        this.sourceExecutor = sourceExecutor;
        this.baseUri = mainModuleStaticContext.getBaseURI(); // static base uri is dynamic base uri

        SourceSubstituteVisitor ssv = new SourceSubstituteVisitor(mainModuleStaticContext, planPrepareContext, streamInfo);
        // The cast requires the substituted expression to be a FLWORExpr; any other expression
        // type fails here with a ClassCastException.
        FLWORExpr saxonExpr = (FLWORExpr) ssv.substitute(expression);
        // Snapshot of the module's external variables, read by count so the array holds exactly
        // nrOfExternalVariables() entries for the restore at the end.
        VarDecl[] savedExtVars = new VarDecl[mainModuleStaticContext.nrOfExternalVariables()];

        Iterator extVarsIter = mainModuleStaticContext.getExternalVariables();
        for (int ix = 0; ix < savedExtVars.length; ix++) {
            savedExtVars[ix] = (VarDecl) extVarsIter.next();
        }

        // From here until the restore, the module declares only the external variables collected
        // by the visitor during substitution.
        mainModuleStaticContext.removeExternalVariables();
        for (extVarsIter = ssv.externalVariables.iterator(); extVarsIter.hasNext(); ) {
            VarDecl varDecl = (VarDecl) extVarsIter.next();
            mainModuleStaticContext.addVariable(varDecl);
        }

        assert !extVarsIter.hasNext();
        assert savedExtVars.length == 0 || savedExtVars[savedExtVars.length - 1] != null;

        ExpressionEvaluator expressionEvaluator = planPrepareContext.getExpressionEvaluator();
        // The fallback plan is declared ZERO_OR_MORE because the adaptor function may yield any
        // number of documents or items.
        this.nonStreamingSource = new SaxonSourcePhysOpImpl(Quantifier.ZERO_OR_MORE,
                                                            expressionEvaluator,
                                                            mainModuleStaticContext.getStaticContext(),
                                                            mainModuleStaticContext,
                                                            planPrepareContext.getStaticContext(),
                                                            mediatorPlan,
                                                            saxonExpr,
                                                            isRoot);

        // One of three constants is picked from the executor's quantifier: ONE, ZERO_OR_ONE, or
        // anything else. computeCardinality returns it as the adaptor call's static cardinality.
        int cardinality = sourceExecutor.getQuantifier() == Quantifier.ONE ?
            16384 :
            (sourceExecutor.getQuantifier() == Quantifier.ZERO_OR_ONE ?
             24576 :
             57344);

        // The function is named by the visitor's generated local name, for example nextSource3, in
        // the NativeUri namespace with an empty prefix.
        this.nonStreamingFunctionCall =
            new NonStreamingFunctionCall(
                new StructuredQName("",
                                    NativeUri,
                                    ssv.name),
                cardinality,
                projectionId,
                streamInfo.isDir());
        // Binds the generated name to this instance, so the compiled expression's call reaches the
        // same object whose sourceIterator executeSource sets.
        expressionEvaluator.getExtensionLibrary().addStreamingAdaptorFunction(ssv.name, nonStreamingFunctionCall);

        String moduleURI = mainModuleStaticContext.getModuleURI();
        String locationURI = mainModuleStaticContext.getLocationURI();
        // A module with neither a module URI nor a location URI is treated as the main module and
        // gets the native namespace directly; any other module registers it through the evaluator
        // under its URIs.
        if (moduleURI == null && locationURI == null) {
            planPrepareContext.getStaticContext().getMainModule().addNamespace(NativeDeclaration);
        } else {
            expressionEvaluator.addNamespace(moduleURI, locationURI, NativeDeclaration);
        }

        // Restores the original external variables in their original order.
        mainModuleStaticContext.removeExternalVariables();
        for (int ix = 0; ix < savedExtVars.length; ix++) {
            mainModuleStaticContext.addVariable(savedExtVars[ix]);
        }
    }

    /**
     * Returns true when there are no sources or the first one was streamed into currentValue;
     * returns false when the fallback plan was started, after which the caller must pull tuples
     * with nextNonStreaming.
     */
    boolean executeSource(SExecutionContext scontext) throws XQueryException {
        // The Context is created lazily in this operator's slot and reused across executions;
        // every field is overwritten below.
        SourceRefSPhysOpImpl.Context context = (SourceRefSPhysOpImpl.Context) scontext.operatorContext[this.contextIndex];
        if (context == null) {
            scontext.operatorContext[this.contextIndex] = context = new SourceRefSPhysOpImpl.Context();
        }

        context.documents = this.sourceExecutor.execute(scontext);
        context.nonStreamingContext = null;
        // Must precede any fallback evaluation, since the adaptor's Iter materializes sources with
        // this execution context.
        this.nonStreamingFunctionCall.setExecutionContext(scontext.shared.executionContext);

        try {
            // With no sources, documents is cleared so a later next() returns null at once, and
            // true keeps the operator in streaming mode.
            if (!context.documents.hasNext()) {
                context.documents = null;
                scontext.shared.locationProvider = SExecutionPlan.NoLocation;
                return true;
            }

            Object obj = context.documents.next();
            if (obj == null) {
                throw new XQueryException();
            }

            // On success, convertSourceObject has already staged the streamed item, which the
            // first next() call returns through super.next.
            if (this.convertSourceObject(scontext, context, obj)) {
                return true;
            }

            // Not streamable: evaluate the sources through the non-streaming plan.
            this.nonStreamingFunctionCall.sourceIterator = new OneCacheIterator(obj, context.documents);

            // From here the tuples come from nonStreamingSource, and no streamable source is
            // active, so the location provider is reset to NoLocation.
            context.nonStreamingContext = this.nonStreamingSource.execute(scontext.shared.executionPlanContext, null);
            scontext.shared.locationProvider = SExecutionPlan.NoLocation;
            if (scontext.shared.materializingContext != null) {
                scontext.shared.materializingContext.setLocationProvider(scontext.shared.locationProvider);
            }

            return false;
        } catch (RuntimeException e) { // ClassCastException... etc
            // Runtime failures such as a ClassCastException from a source are turned into plan
            // exceptions by the plan's factory.
            throw scontext.plan.planExceptionFactory.createException(e);
        }
    }

    /**
     * Fallback-mode counterpart of next(); at the end of the plan it sets atEnd and drops both the
     * documents iterator and the plan context.
     */
    XTuple nextNonStreaming(SExecutionContext scontext) throws XQueryException {
        SourceRefSPhysOpImpl.Context context = (SourceRefSPhysOpImpl.Context) scontext.operatorContext[this.contextIndex];
        XTuple xtuple = this.nonStreamingSource.next(scontext.shared.executionPlanContext, context.nonStreamingContext);
        if (xtuple == null) {
            scontext.atEnd = true;
            context.documents = null;
            context.nonStreamingContext = null;
        }
        return xtuple;
    }

    /**
     * A value staged by executeSource is handed to super.next first; later calls pull the next
     * source object, which must also be streamable, otherwise an XQueryException is thrown.
     */
    public SValueRepresentation next(SExecutionContext scontext) throws XQueryException {
        if (scontext.currentValue[this.refValueIndex] != null) {
            return super.next(scontext);
        }

        SourceRefSPhysOpImpl.Context context = (SourceRefSPhysOpImpl.Context) scontext.operatorContext[this.contextIndex];
        try {
            // documents is null when the execution had no sources or when an earlier call found it
            // exhausted; both cases end the sequence with null.
            if (context.documents == null || !context.documents.hasNext()) {
                context.documents = null;
                return null;
            }

            Object obj = context.documents.next();
            if (obj == null) {
                throw new XQueryException();
            }

            if (this.convertSourceObject(scontext, context, obj)) {
                SValueRepresentation val = scontext.currentValue[this.refValueIndex];

                // Null-ify the output before it is processed by the main-plan to increase the garbage chance
                scontext.currentValue[this.refValueIndex] = null;

                return val;
            }

            throw new XQueryException();
        } catch (RuntimeException e) { // ClassCastException... etc
            throw scontext.plan.planExceptionFactory.createException(e);
        }
    }

    /**
     * Returns true after staging an SItem in currentValue for a Source that yields a StAX reader.
     * Returns false for a ValueRepresentation or a Source no reader could be opened for. Any other
     * object type is rejected with an exception.
     */
    protected boolean convertSourceObject(SExecutionContext scontext, SourceRefSPhysOpImpl.Context context, Object obj) throws XQueryException {
        assert scontext != null;
        assert context != null;
        assert obj != null;

        Source source = null;
        XMLStreamReader xmlr = null;
        Reader r = null;
        InputStream is = null;

        if (obj instanceof Source) {
            source = (Source) obj;

            // A SAXSource with an InputSource, no declared encoding and no custom XMLReader is
            // rewritten as an equivalent StreamSource. It can then be read by the StAX factory;
            // other SAXSources go to the StAX-source branch.
            if (source instanceof SAXSource) {
                SAXSource sax = (SAXSource) source;
                InputSource input = sax.getInputSource();

                if (input != null && input.getEncoding() == null && sax.getXMLReader() == null) {
                    StreamSource ss = new StreamSource();
                    ss.setPublicId(input.getPublicId());
                    ss.setSystemId(input.getSystemId());
                    ss.setInputStream(input.getByteStream());
                    ss.setReader(input.getCharacterStream());
                    source = ss;
                }
            }

            try {
                if (source instanceof StreamSource) {
                    XMLInputFactory xmlif = scontext.shared.executionContext.getXMLStreamingFactory();
                    StreamSource ss = (StreamSource) source;

                    // Each pass prefers the character Reader, then the InputStream. If the source
                    // has neither, its system id is resolved against baseUri and the loop retries
                    // with the resolved StreamSource, until a reader is created.
                    while (xmlr == null) {
                        String systemId = ss.getSystemId();
                        r = ss.getReader();
                        if (r == null) {
                            is = ss.getInputStream();
                            if (is == null) {
                                // StreamSource may have only SystemId
                                ss = (StreamSource)scontext.shared.executionContext.getPlatform().getURIResolver().resolve(systemId, this.baseUri);
                            } else {
                                xmlr = xmlif.createXMLStreamReader(systemId, is);
                            }
                        } else {
                            xmlr = xmlif.createXMLStreamReader(systemId, r);
                        }
                    }
                } else {
                    // Non-stream sources are asked for a StAX reader; one is accepted only if it
                    // is still positioned at START_DOCUMENT, so no content has been consumed yet.
                    xmlr = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);
                    if (xmlr != null && xmlr.getEventType() != XMLStreamConstants.START_DOCUMENT) {
                        throw new XQueryException("STR0101"); // not at start
                    }
                }
            } catch (TransformerException e) {
                throw scontext.plan.planExceptionFactory.createException(e);
            } catch (XMLStreamException e) {
                throw scontext.plan.planExceptionFactory.createException(e);
            }

            // No reader was obtained, so the caller falls back to the non-streaming plan.
            if (xmlr == null) {
                return false;
            }
            assert source != null && xmlr != null;
            // reset closes the previously tracked resources before tracking the new ones.
            scontext.sourceResources.reset(xmlr, r, is);
            // The materializing context is told about the new source before it receives the new
            // location provider and before the plan's listeners run.
            scontext.shared.materializingContext.streamableSourceChanged();

            String systemId = source.getSystemId();

            // A non-empty system id yields a fixed location with that id and -1 for line and
            // column. Otherwise the reader's own Location is used, or a BaseLocationImpl with a
            // null id if the reader has none.
            if (systemId != null && systemId.length() != 0) {
                scontext.shared.locationProvider = scontext.shared.materializingContext.setLocationProvider(new Location2LocationProvider(new BaseLocationImpl(systemId)));
            } else {
                Location location = xmlr.getLocation();
                location = location == null ? new BaseLocationImpl() : location;
                scontext.shared.locationProvider = scontext.shared.materializingContext.setLocationProvider(new Location2LocationProvider(location));
            }

            // Each registered plan listener is notified, in array order, after the location
            // provider is in place.
            for (int ix = 0; ix < scontext.plan.sourceListeners.length; ix++) {
                scontext.plan.sourceListeners[ix].streamableSourceChanged(scontext);
            }

            SXQueryStreamReader xsr = new XMLStreamReader2XQueryStreamReader(scontext, xmlr);
            // The staged value is read by next() or super.next and then cleared from the slot.
            scontext.currentValue[this.refValueIndex] = new SItem(xsr);
            return true;

        } else if (obj instanceof ValueRepresentation) {
            // Only resetting the LocationProvider, if result is a non-Source
            scontext.shared.locationProvider = SExecutionPlan.NoLocation;
            // false makes executeSource switch to the fallback plan, but makes next() throw, since
            // only the first source may be non-streamable.
            return false;
        }

        throw new XQueryException();
    }

    /**
     * This operator never applies XML projection to its streamed input.
     */
    public boolean applyXmlProjection() {
        return false;
    }

    public void streamableSourceChanged(SExecutionContext scontext) throws XQueryException {
    }

    public String getOperatorName() {
        return "SourceRefSPhysOpImpl";
    }

    /**
     * Logs the source executor and then the fallback plan nested inside this operator's element,
     * so both appear under it.
     */
    public void log(SPhysicalOperator.LoggerContext loggerContext) throws XQueryException {
        this.addCommonLoggingAttributes(loggerContext);
        loggerContext.beginOperator(this.getOperatorName());

        this.sourceExecutor.log(loggerContext);
        loggerContext.executionPlanSerializer.visit(this.nonStreamingSource);

        loggerContext.endOperator();
    }

    // ***************************************************************
    // *
    // * Helper classes and methods
    // *
    // ***************************************************************

    protected static class Context {
        /**
         * The current execution's source iterator; null when the execution had no sources or when
         * it is exhausted.
         */
        private Iterator documents;
        /**
         * Non-null only while the fallback plan is active for this execution.
         */
        private PhysicalOperatorContext nonStreamingContext;

        public Context() {}
    }

    /**
     * Zero-argument Saxon function call that returns all remaining source objects of the current
     * execution. It materializes each Source as a document and flattens each ValueRepresentation
     * into its items.
     */
    private static class NonStreamingFunctionCall extends com.qualabex.xquery.saxon.expr.FunctionCall implements ClosableResource {
        static final long serialVersionUID = -8170668027710612921L;

        /**
         * Shared empty argument list, since the adaptor function takes no parameters.
         */
        static final com.qualabex.xquery.saxon.expr.Expression[] Arguments = new com.qualabex.xquery.saxon.expr.Expression[] {};

        private final int cardinality;
        private final String projectionIdentifier;
        /**
         * Passed to SourceSequence.materializeSource; set from the stream info's isDir flag in the
         * operator constructor.
         */
        private final boolean fromFileCollection;
        private ExecutionContext executionContext;
        /**
         * Set by executeSource to a OneCacheIterator over the execution's sources; cleared by
         * close().
         */
        private Iterator sourceIterator;

        public NonStreamingFunctionCall(StructuredQName name, int cardinality,
                                        String projectionIdentifier, boolean fromFileCollection) {
            setFunctionName(name);
            setArguments(Arguments);
            this.cardinality = cardinality;
            this.projectionIdentifier = projectionIdentifier;
            this.fromFileCollection = fromFileCollection;
        }

        public int getIntrinsicDependencies() {
            return super.getIntrinsicDependencies() | 0x1000000;
        }

        /**
         * Registers this call as a closable resource only when the context differs from the last
         * one. Each execution context therefore closes it once, dropping the iterator and context
         * references.
         */
        public void setExecutionContext(ExecutionContext executionContext) {
            assert executionContext != null;
            if (this.executionContext != executionContext) {
                this.executionContext = executionContext;
                executionContext.addClosableResource(this);
            }
        }

        /**
         * Evaluate the function that returns documents as a value.
         */
        public SequenceIterator iterate(XPathContext context) throws XPathException {
            SequenceIterator iter = new NonStreamingFunctionCall.Iter();
            List l = new ArrayList();
            for (Item item = iter.next(); item != null; item = iter.next()) {
                l.add(item);
            }
            if (l.size() == 0) {
                return Value.asIterator(null);
            } else if (l.size() == 1) {
                return Value.asIterator((Item) l.get(0));
            } else {
                return new SequenceExtent(l).iterate();
            }
        }

        /**
         * No arguments to check, since the call takes none.
         */
        protected void checkArguments(ExpressionVisitor visitor) throws XPathException {
        }

        /**
         * Returns this rather than a copy, so every reference in the compiled expression stays on
         * the registered instance whose sourceIterator is set at run time.
         */
        public com.qualabex.xquery.saxon.expr.Expression copy() {
            return this;
        }

        /**
         * Returning itself keeps the call from being evaluated at compile time, when no
         * sourceIterator exists yet.
         */
        public com.qualabex.xquery.saxon.expr.Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
            return this;
        }

        /**
         * Returns the constant chosen from the source executor's quantifier in the operator
         * constructor.
         */
        protected int computeCardinality() {
            return this.cardinality;
        }

        /**
         * Declares the items as nodes of any kind.
         */
        public ItemType getItemType(TypeHierarchy th) {
            return AnyNodeTest.getInstance();
        }

        public void close() throws XQueryException {
            this.executionContext = null;
            this.sourceIterator = null;
        }

        /**
         * Walks the outer sourceIterator. Each Source becomes one item; each ValueRepresentation
         * yields its items one by one through delegate, and empty values are skipped by recursing.
         */
        class Iter implements SequenceIterator {
            private Item current = null;
            private int position = 0;
            private SequenceIterator delegate = null;

            public void close() {
            }

            public Item current() {
                return current;
            }

            /**
             * The sequence is read from a shared, consumable iterator, so it cannot be restarted.
             */
            public SequenceIterator getAnother() throws XPathException {
                throw new XPathException(XQXMLMessage.Messages.getMessage("XQ0000"));
            }

            public int getProperties() {
                return 0;
            }

            public Item next() throws XPathException {
                if (delegate == null) {
                    Object obj = null;
                    try {
                        // Runtime failures from the source iterator are reported as
                        // XPathExceptions.
                        if (!sourceIterator.hasNext()) {
                            return null;
                        }

                        obj = sourceIterator.next();
                    } catch (RuntimeException e) {
                        throw new XPathException(e);
                    }

                    if (obj instanceof Source) {
                        Source source = (Source) obj;
                        try {
                            current = SourceSequence.materializeSource(source,
                                                                       executionContext,
                                                                       projectionIdentifier,
                                                                       fromFileCollection);
                        } catch (XQueryException e) {
                            throw new XPathException(e);
                        }
                    } else if (obj instanceof ValueRepresentation) {
                        // The first item is read at once; for an empty value the delegate is
                        // dropped and the next source object is tried.
                        delegate = Value.getIterator((ValueRepresentation) obj);
                        current = delegate.next();
                        if (current == null) {
                            delegate = null;
                            return next();
                        }
                    } else {
                        throw new XPathException(XQXMLMessage.Messages.getMessage("XQ0000"));
                    }
                } else {
                    // The delegate is still open, so items continue from it until it returns null,
                    // and then the next source object is tried.
                    current = delegate.next();
                    if (current == null) {
                        delegate = null;
                        return next();
                    }
                }
                // position counts returned items, so it is 1 after the first item; recursive skips
                // of empty values do not count.
                position++;
                return current;
            }

            public int position() {
                return position;
            }
        }
    }

    /**
     * Finds the one source expression described by StreamInfo and replaces it with a call to a
     * freshly declared native zero-argument function. It also collects external variables the rest
     * of the expression still references.
     */
    private static class SourceSubstituteVisitor extends SubstituteVisitor {

        private final ModuleStaticContext operatorMainModule;
        private final PlanPrepareContext planPrepareContext;
        private final StreamInfo streamInfo;

        public Expression sourceExpression;
        public String name; // name of the source function
        public Set externalVariables = new HashSet();

        public SourceSubstituteVisitor(ModuleStaticContext operatorMainModule,
                                       PlanPrepareContext planPrepareContext,
                                       StreamInfo streamInfo) {

            assert operatorMainModule != null;

            this.operatorMainModule = operatorMainModule;

            assert planPrepareContext != null;

            this.planPrepareContext = planPrepareContext;

            assert streamInfo != null;

            this.streamInfo = streamInfo;
        }

        /**
         * Which source forms are replaced depends on the stream info. The case -1 native function
         * with the stream's local name is replaced only in EJF mode. fn:collection is replaced for
         * dir modes and fn:doc for doc modes. Any http call is replaced regardless of the mode.
         */
        public void visit(FunctionCall expression) throws XQueryException {
            switch (expression.getBuiltInFunction()) {
                case -1:
                    if (this.streamInfo.isEJF() &&
                        expression.isNative() &&
                        this.streamInfo.getName().equals(expression.getName().getLocalPart())) {
                        this.setSubstituteExpression(this.replaceSourceExpression(expression));
                        return;
                    }
                    break;

                case BuiltInFunctions.FN_COLLECTION:
                    if (streamInfo.isDir() || streamInfo.isDirByVar()) {
                        this.setSubstituteExpression(this.replaceSourceExpression(expression));
                        return;
                    }
                    break;

                case BuiltInFunctions.FN_DOC:
                    if (streamInfo.isDoc() || streamInfo.isDocByVar()) {
                        this.setSubstituteExpression(this.replaceSourceExpression(expression));
                        return;
                    }
                    break;
            }

            if (expression.isHttp()) {
                setSubstituteExpression(replaceSourceExpression(expression));
                return;
            }

            // Calls not chosen for replacement are visited normally, so their arguments are still
            // searched.
            super.visit(expression);
        }

        /**
         * A prolog external variable whose local name matches the stream's name is replaced in
         * ext-var mode. Every other external variable is recorded so the constructor can declare
         * it while the fallback plan compiles.
         */
        public void visit(VarName expression) throws XQueryException {
            VarName vn = expression;
            VarDecl vd = vn.getVariableDeclaration();
            if (vd.isProlog() && vd.isExternal() &&
                streamInfo.isExtVar() &&
                streamInfo.getName().equals(vn.getName().getLocalPart())) {
                this.setSubstituteExpression(this.replaceSourceExpression(expression));
                return;
            }

            if (vd.isExternal()) {
                externalVariables.add(vd);
            }

            super.visit(expression);
        }

        /**
         * Only one replacement is allowed per visitor, as the assertions check. It records the
         * original expression, declares the adaptor function and returns a call to it.
         */
        private Expression replaceSourceExpression(Expression expression) throws XQueryException {
            assert this.sourceExpression == null;
            assert this.name == null;

            this.sourceExpression = expression;

            XQType type = this.sourceExpression.getXQType();
            assert type != null;

            // The type is cloned before its occurrence is set to ONE, so the original expression's
            // type is left unchanged; the clone becomes the declared return type.
            type = (XQType) type.clone();
            type.setOccurrence(Quantifier.ONE);

            String prefix = NativePrefix;
            String uri = NativeUri;
            // Names come from a counter on the prepare context; if it returns 3, the function is
            // nextSource3.
            this.name = "nextSource" + planPrepareContext.nextStreamingAdaptorSourceIx();
            QName qname = new QName(NativePrefix, this.name, NativeUri);
            FunctionDecl decl = new FunctionDecl(qname, type.toSequenceType());
            // The assertion checks that no zero-arity function with this name already exists in
            // the module.
            assert this.operatorMainModule.getFunction(qname, 0).length == 0;
            this.operatorMainModule.addFunction(decl);

            FunctionCall fc = FunctionDecl.createFunctionCall(this.operatorMainModule.getFunction(qname, 0), null);
            // The call is bound to Context.class as its Java implementation.
            fc.setJavaFunction(Context.class, null);
            fc.setXQType(type);

            return fc;
        }
    }

    /**
     * Prefix and namespace URI of the generated adaptor functions; the constructor declares
     * NativeDeclaration in the module that compiles the fallback plan.
     */
    public static final String NativePrefix = "ellefen-stream";
    public static final String NativeUri = "ddtekjava:com.qualabex.xquery.mediator.plan.StreamingSourcePhysOpImpl";
    public static final NamespaceContext.NamespaceDeclaration NativeDeclaration = new NamespaceContext.NamespaceDeclaration(2, NativePrefix, NativeUri);

    /**
     * Adapts one StAX Location to Saxon's LocationProvider: the locationId is ignored, and every
     * query returns the wrapped location's values.
     */
    static final class Location2LocationProvider implements LocationProvider {
        private final Location location;

        public Location2LocationProvider(Location location) {
            assert location != null;
            this.location = location;
        }

        public int getLineNumber(long locationId) {
            return this.location.getLineNumber();
        }

        public String getSystemId(long locationId) {
            return this.location.getSystemId();
        }

        public int getColumnNumber(long locationId) {
            return this.location.getColumnNumber();
        }
    }

    /**
     * Location with only a system id; offset, line and column are -1 and the public id is null, so
     * a provider built on it reports no position.
     */
    static final class BaseLocationImpl implements Location {
        private final String systemId;

        public BaseLocationImpl() {
            this(null);
        }

        public BaseLocationImpl(String systemId) {
            this.systemId = systemId;
        }

        public int getCharacterOffset() {
            return -1;
        }

        public int getColumnNumber() {
            return -1;
        }

        public int getLineNumber() {
            return -1;
        }

        public String getPublicId() {
            return null;
        }

        public String getSystemId() {
            return this.systemId;
        }
    }

    /**
     * Holds the StAX reader, character stream and byte stream of the currently streamed source, so
     * they can be closed when the next source replaces them.
     */
    public static class SourceResources implements ClosableResource {
        private XMLStreamReader xmlr = null;
        private Reader r = null;
        private InputStream is = null;

        public SourceResources() {}

        /**
         * Closes and replaces the tracked resources, without the need to create an array.
         *
         * @throws XQueryException
         */
        public void reset(XMLStreamReader xmlr, Reader r, InputStream is) throws XQueryException {
            // The finally block stores the new resources even when closing the old ones throws;
            // the close error still propagates afterwards.
            try {
                close();
            } finally {
                this.xmlr = xmlr;
                this.r = r;
                this.is = is;
            }
        }

        /**
         * Closes the reader, then the character stream, then the byte stream, and nulls each field
         * whether or not its close failed. Only the first failure is rethrown, wrapped, after all
         * three were tried.
         */
        public void close() throws XQueryException {
            // Close all resources; record first error if any
            Exception exception = null;

            if (this.xmlr != null) {
                try {
                    this.xmlr.close();
                } catch (XMLStreamException e) {
                    if (exception == null) {
                        exception = e;
                    }
                } finally {
                    this.xmlr = null; // drop reference to memory intensive object
                }
            }

            if (this.r != null) {
                try {
                    this.r.close();
                } catch (IOException e) {
                    if (exception == null) {
                        exception = e;
                    }
                } finally {
                    this.r = null; // drop reference to memory intensive object
                }
            }

            if (this.is != null) {
                try {
                    this.is.close();
                } catch (IOException e) {
                    if (exception == null) {
                        exception = e;
                    }
                } finally {
                    this.is = null; // drop reference to memory intensive object
                }
            }

            if (exception != null) {
                throw new XQueryException(exception);
            }
        }
    }

    /**
     * Iterator that yields first and then the delegate's elements. null means nothing is buffered,
     * so a null element from the delegate makes hasNext report false.
     */
    private static class OneCacheIterator implements Iterator {
        // Reference nullified when the object is used
        private Object first;

        // Iterator set to null when empty
        private Iterator delegate;

        // Next is initialized to first or delegate.next when the function hasNext() is called
        private Object next;

        OneCacheIterator(Object first, Iterator delegate) {
            this.first = first;
            this.delegate = delegate;
        }

        /**
         * Fills the one-element buffer lazily; repeated calls without next() do not advance, and
         * the delegate is dropped once it reports no more elements.
         */
        public boolean hasNext() {
            if (this.next == null) {
                if (this.first != null) {
                    this.next = this.first;
                    this.first = null;
                } else if (this.delegate != null) {
                    if (this.delegate.hasNext()) {
                        this.next = this.delegate.next();
                    } else {
                        this.delegate = null; // Set the iterator to null when it is empty
                    }
                }
            }
            return this.next != null;
        }

        /**
         * Hands out the buffered object without filling the buffer itself, so calling next()
         * without a preceding hasNext() returns null.
         */
        public Object next() {
            Object obj = this.next;
            this.next = null;
            return obj;
        }

        /**
         * Removal is not supported.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
