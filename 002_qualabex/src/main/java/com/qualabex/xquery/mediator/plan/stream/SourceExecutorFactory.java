/*
 * Turns a planned streaming source expression into a SourceExecutor that later yields the source's
 * items as a java.util.Iterator. create tests the streamInfo flags of the generator in a fixed
 * order: fn:doc with a literal or a variable, an external variable, an external Java function,
 * fn:collection with a literal or a variable, then the HTTP built-ins. Whatever can be fixed at
 * plan time (literal URLs, current-variable indices, the prepared extension or HTTP call) is
 * captured in the executor's constructor. At execute time each executor reads the shared execution
 * context and plan context to produce Sources, values or sequences. Two helper iterators adapt a
 * Saxon-style pull iterator and resolve collection entries lazily, and every executor logs itself
 * as a single leaf node in the plan tree.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.JavaConverter;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.plan.BuiltInFunctionPhysOpImpl;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.DDXQExtensionFunctionCall;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.mediator.xtuple.ValueExpression;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.EmptyIterator;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.StructuredQName;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.SingletonNode;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SingletonIterator;
import com.qualabex.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * Factory for {@link com.qualabex.xquery.mediator.plan.stream.SourceExecutor SourceExecutor}s.
 */
final class SourceExecutorFactory
{
    /**
     * The first streamInfo flag that is set decides the executor, so the order of the tests
     * matters when more than one flag could hold. The expression is cast to FunctionCall in every
     * branch except the external-variable one, which casts it to VarDecl. The asserts check
     * argument shapes only when assertions are enabled; otherwise a wrong shape fails at the cast.
     * When no flag is set, the plan's exception factory raises an internal error.
     */
    public static SourceExecutor create
                            (int currentValueIx,
                             Expression expression,
                             SExecutionPlanGenerator.GeneratorVisitor generator
                            )
        throws XQueryException
    {
        assert expression != null;
        assert generator != null;

        // fn:doc
        if (generator.streamInfo.isDoc()) {
            FunctionCall fc = (FunctionCall) expression;
            assert fc.nrOfArguments() == 1;
            assert fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL;
            Literal literalUrl = (Literal) fc.getArguments().get(0);
            // The literal's characters are kept as written and resolved against the plan's base
            // URI only when the executor runs.
            String url = literalUrl.getCharacters();
            return new DocSourceExecutor(currentValueIx, url);
        }

        // fn:doc($var)
        if (generator.streamInfo.isDocByVar()) {
            FunctionCall fc = (FunctionCall) expression;
            assert fc.nrOfArguments() == 1;
            assert fc.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
            // Only the variable's local part is used to find it among the mediator plan's current
            // variables, and the resulting index is read at execute time to get the URL.
            int urlIx = generator.mediatorPlan.getIndexForVariable(
                ((VarName) fc.getArguments().get(0)).getName().getLocalPart()
            );
            // Describes argument 1 of a one-argument call, and is used only to report an error
            // when the URL variable holds more than one item.
            MappedExpressionLocation urlLoc = new MappedExpressionLocation(
                fc,
                generator.mainModuleStaticContext.getLocationURI(),
                // argument position
                1,
                // qname
                fc.getName().toString(),
                // function bind nr of arguments
                1
            );
            return new DocSourceExecutor(currentValueIx, urlIx, urlLoc);
        }

        // declare external variable
        if (generator.streamInfo.isExtVar()) {
            VarDecl varDecl = (VarDecl) expression;
            // Only external prolog declarations are expected here; intermediate ones are read from
            // the mediator plan's current variables, the others from the execution context's
            // global variables.
            assert varDecl.isProlog() && varDecl.isExternal();
            // intermediate variables are read from the mediator's current variables
            if (generator.streamInfo.isIntermediate()) {
                return new IntermediateVarSourceExecutor(currentValueIx, generator, varDecl);
            } else {
                return new ExtVarSourceExecutor(currentValueIx, generator, varDecl);
            }
        }

        // external Java function
        if (generator.streamInfo.isEJF()) {
            FunctionCall fc = (FunctionCall) expression;
            // No argument checks happen here; the NativeSourceExecutor constructor casts every
            // argument to VarName.
            return new NativeSourceExecutor(currentValueIx, fc, generator);
        }

        // fn:collection
        if (generator.streamInfo.isDir()) {
            FunctionCall fc = (FunctionCall) expression;
            // fn:collection takes either no argument or one literal; with no argument url stays
            // null and is passed on unchanged to the collection resolver.
            assert !fc.hasArguments() || fc.nrOfArguments() == 1 && fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL;
            String url = null;
            if(fc.hasArguments()){
                Literal literalUrl = (Literal) fc.getArguments().get(0);
                url = literalUrl.getCharacters();
            }
            return new CollectionSourceExecutor(currentValueIx, url);
        }

        // fn:collection($var)
        if (generator.streamInfo.isDirByVar()) {
            FunctionCall fc = (FunctionCall) expression;
            assert fc.nrOfArguments() == 1;
            assert fc.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
            int urlIx = generator.mediatorPlan.getIndexForVariable(
                ((VarName) fc.getArguments().get(0)).getName().getLocalPart()
            );
            MappedExpressionLocation urlLoc = new MappedExpressionLocation(
                fc,
                generator.mainModuleStaticContext.getLocationURI(),
                // argument position
                1,
                // qname
                fc.getName().toString(),
                // function bind nr of arguments
                1
            );
            return new CollectionSourceExecutor(currentValueIx, urlIx, urlLoc);
        }

        // HTTP built-in functions
        if (generator.streamInfo.isHttp()) {
            FunctionCall fc = (FunctionCall) expression;
            return new HttpSourceExecutor(currentValueIx, fc, generator);
        }

        // Reached only when none of the streamInfo flags tested above is set.
        throw generator.planExceptionFactory.createIntenalError();
    }

    /**
     * Source execution by <code>fn:doc</code>.
     */
    private static class DocSourceExecutor extends SourceExecutor {

        /**
         * Two modes: a literal URL (url set, urlIx -1, urlLoc null) or a runtime URL (url null,
         * urlIx the current-variable index). execute and log check url and urlIx to tell them
         * apart.
         */
        private final String url;
        private final int urlIx;
        private final MappedExpressionLocation urlLoc;

        /** Constructor for url literal. */
        public DocSourceExecutor(int currentValueIx, String url) {
            super(currentValueIx);
            assert url != null;
            this.url = url;
            this.urlIx = -1;
            this.urlLoc = null;
        }
        /** Constructor for runtime url resolution. */
        public DocSourceExecutor(int currentValueIx, int urlIx, MappedExpressionLocation urlLoc) {
            super(currentValueIx);
            this.url = null;
            this.urlIx = urlIx;
            this.urlLoc = urlLoc;
        }

        /**
         * Gets href from the literal or from the URL variable, then resolves it with the execution
         * context's document URI resolver against the plan's base URI. The result is a one-element
         * iterator over the resolved Source. An empty URL variable gives the empty iterator, and a
         * TransformerException becomes the XQuery error FODC0002.
         */
        @Override
        public Iterator execute(SExecutionContext scontext) throws XQueryException {
            try {
                String href = null;
                if (url != null) {
                    href = url;
                } else {
                    assert urlIx != -1;
                    // Pulling at most two items is enough to enforce the xs:string? cardinality.
                    // For example, a variable holding ("a.xml", "b.xml") reads "a.xml" and then
                    // fails on the second hasNext.
                    SequenceUngrouper iter = scontext.shared.executionPlanContext.getCurrentVariable(urlIx).getSequenceUngrouper();
                    if (!iter.hasNext()) {
                        // an empty argument evaluates to the empty sequence
                        return com.qualabex.xquery.util.EmptyIterator.Instance;
                    }
                    Value value = iter.next().getValue();
                    href = value.getStringValue();
                    if (iter.hasNext()) {
                        throw MediatorMessage.createMoreThanOneQuantifierException("xs:string?", urlLoc);
                    }
                }

                String baseUri = scontext.plan.baseURI;
                Source source = scontext.shared.executionContext.getDocumentURIResolver().resolve(href, baseUri, true, true);
                return new SingletonIterator(source);
            }
            catch (TransformerException e) {
                throw scontext.plan.planExceptionFactory.createException(e, "FODC0002");
            }
        }

        @Override
        public int getQuantifier() {
            return Quantifier.ONE;
        }

        /**
         * The attribute map is shared by all loggers, so it is filled, passed to beginNode and
         * then cleared before endNode, which leaves it empty for the next node. A literal "a.xml"
         * at index 0 logs currentValueIx=0 and url=a.xml, with no urlIx entry.
         */
        @Override
        public void log(SPhysicalOperator.LoggerContext loggerContext) {

            loggerContext.attributes.put("currentValueIx", Integer.toString(currentValueIx));
            if (url != null) {
                loggerContext.attributes.put("url", url);
            }
            if (urlIx != -1) {
                loggerContext.attributes.put("urlIx", Integer.toString(urlIx));
            }

            loggerContext.treeSerializer.beginNode("DocSourceExecutor", loggerContext.attributes);
            loggerContext.attributes.clear();
            loggerContext.treeSerializer.endNode();
        }

        @Override
        public String toString() {
            return url;
        }
    }

    /**
     * Source execution by an external variable.
     */
    private static class ExtVarSourceExecutor extends SourceExecutor {

        /** The external variable Q-Name in string form. */
        protected final String qname;

        /** The exception factory. */
        protected final SExecutionContext.PlanExceptionFactory planExceptionFactory;

        /**
         * The name used for the global lookup is taken from streamInfo.getName(), not from the
         * VarDecl.
         */
        public ExtVarSourceExecutor(int currentValueIx, SExecutionPlanGenerator.GeneratorVisitor generator, VarDecl varDecl) {
            super(currentValueIx);
            qname = generator.streamInfo.getName();
            planExceptionFactory = generator.planExceptionFactory;
        }

        @Override
        public Iterator execute(SExecutionContext scontext) throws XQueryException {

            // The value is looked up again by its string name on every execution, so it reflects
            // whatever the execution context holds at that moment.
            Sequence seq = scontext.shared.executionContext.getGlobalVariableValue(qname);
            // a source sequence that is not materialized is streamed directly
            if (!seq.isMaterialized() && seq instanceof SourceSequence) {
                assert seq instanceof SourceSequence;
                SourceSequence sseq = (SourceSequence)seq;
                return sseq.getSourceIterator();
            }

            Value v = seq.getValue();
            // A single node is handed on as its underlying Source; any other value is iterated
            // item by item through SequenceIterator2Iterator.
            if (v instanceof SingletonNode) {
                Source source = ((SingletonNode)v).getNode();
                return new SingletonIterator(source);
            } else {
                return new SequenceIterator2Iterator(v.iterate());
            }
        }

        @Override
        public int getQuantifier() {
            return Quantifier.ZERO_OR_MORE;
        }

        @Override
        public void log(SPhysicalOperator.LoggerContext loggerContext) {
            loggerContext.attributes.put("currentValueIx", Integer.toString(currentValueIx));
            loggerContext.attributes.put("qname", qname);

            loggerContext.treeSerializer.beginNode("ExtVarSourceExecutor", loggerContext.attributes);
            loggerContext.attributes.clear();
            loggerContext.treeSerializer.endNode();
        }

        @Override
        public String toString() {
            return qname;
        }

    }

    /**
     * Adapts an iterator whose next() advances and whose current() returns the current item to
     * java.util.Iterator by always reading one item ahead. It relies on current() being null once
     * the underlying iterator is exhausted. For example, with (a, b): after construction current
     * is a; next returns a and moves to b; next returns b and moves to null; hasNext is then
     * false.
     */
    private static class SequenceIterator2Iterator implements java.util.Iterator {

        private com.qualabex.xquery.saxon.om.SequenceIterator iter;

        SequenceIterator2Iterator(com.qualabex.xquery.saxon.om.SequenceIterator iter) throws XQueryException {
            assert iter != null;
            // Advancing once here positions the iterator on the first item, which hasNext and next
            // both depend on.
            this.iter = iter;
            // Initialize the iterator.
            this.iter.next();
        }

        @Override
        public boolean hasNext() {
            return iter.current() != null;
        }

        @Override
        public Object next() {
            // Iterator.next cannot throw checked exceptions, so an XPathException from advancing
            // is rethrown wrapped in a RuntimeException.
            try {
                Object obj = iter.current();
                iter.next();
                return obj;
            }
            catch (XPathException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Source execution by an intermediate variable.
     */
    private static class IntermediateVarSourceExecutor extends SourceExecutor {

        /** The variable Q-Name in string form. */
        protected final String qname;
        /**
         * Index of the variable among the mediator plan's current variables, resolved once from
         * the declared local name; the assert requires the name to be known to the plan.
         */
        protected final int mediatorCurrentVariableIndex;

        /** The exception factory. */
        protected final SExecutionContext.PlanExceptionFactory planExceptionFactory;

        public IntermediateVarSourceExecutor(int currentValueIx, SExecutionPlanGenerator.GeneratorVisitor generator, VarDecl varDecl) {
            super(currentValueIx);
            qname = generator.streamInfo.getName();
            planExceptionFactory = generator.planExceptionFactory;

            // index of the variable among the mediator plan's current variables
            mediatorCurrentVariableIndex = generator.mediatorPlan.getIndexForVariable(varDecl.getName().getLocalPart());
            assert mediatorCurrentVariableIndex != -1;
        }

        /**
         * Always returns a one-element iterator. A materialized single node becomes its Source.
         * Any other materialized value is passed as one Value item rather than being split into
         * its items. An unmaterialized sequence, expected to be an SXTupleSequence, is passed as
         * the Sequence object itself.
         */
        @Override
        public Iterator execute(SExecutionContext scontext) throws XQueryException {

            Sequence seq = scontext.shared.executionPlanContext.getCurrentVariable(mediatorCurrentVariableIndex);
            if(seq.isMaterialized()){
                Value v = seq.getValue();
                if (v instanceof SingletonNode) {
                    Source source = ((SingletonNode)v).getNode();
                    return new SingletonIterator(source);
                } else {
                    return new SingletonIterator(v);
                }
            } else{
                assert seq instanceof SXTupleSequence;
                return new SingletonIterator(seq);
            }
        }

        @Override
        public int getQuantifier() {
            return Quantifier.ZERO_OR_MORE;
        }

        @Override
        public void log(SPhysicalOperator.LoggerContext loggerContext) {
            loggerContext.attributes.put("currentValueIx", Integer.toString(currentValueIx));
            loggerContext.attributes.put("qname", qname);
            loggerContext.attributes.put("mediatorCurrentVariableIndex", Integer.toString(mediatorCurrentVariableIndex));

            loggerContext.treeSerializer.beginNode("IntermediateVarSourceExecutor", loggerContext.attributes);
            loggerContext.attributes.clear();
            loggerContext.treeSerializer.endNode();
        }

        @Override
        public String toString() {
            return qname;
        }

    }

    /**
     * Source execution by a Java method exposed as an external function.
     */
    private static class NativeSourceExecutor extends SourceExecutor {

        /**
         * The extension call is prepared once in the constructor and reused by every execute.
         * argsIx maps each argument position to a current-variable index, and quantifier comes
         * from the call's static type.
         */
        private final String name;
        private final DDXQExtensionFunctionCall extfc;
        private final int[] argsIx;
        private final int quantifier;

        public NativeSourceExecutor(
            int currentValueIx,
            FunctionCall expression,
            SExecutionPlanGenerator.GeneratorVisitor generator
            )
            throws XQueryException
        {
            super(currentValueIx);
            extfc = new DDXQExtensionFunctionCall(null);
            name = generator.streamInfo.getName();
            quantifier = expression.getXQType().quantifier();
            
            int lineNumber = expression.getLineNumber();
            int columnNumber = expression.getColumnNumber();
            
            com.qualabex.xquery.saxon.Configuration config = generator.planPrepareContext.getExpressionEvaluator().getConfiguration();
            AccessibleObject ao = expression.getJavaFunction();
            Class aoClass = expression.getJavaBaseClass();
            
            // Argument descriptors are built from the call and the main module's location URI and
            // passed to init along with the Java member and its base class.
            DDXQExtensionFunctionCall.Argument[] arguments = 
                    DDXQExtensionFunctionCall.Argument.createArray(expression, generator.mainModuleStaticContext.getLocationURI());            

            XQType resultType = expression.getXQType();
            JavaConverter resultConverter = null;
            String projectionIdentifier = generator.streamInfo.getProjectionId();
            // This local name shadows the field; the qualified name uses an empty prefix, the
            // function name from streamInfo and a fixed namespace string.
            StructuredQName name = new StructuredQName("", this.name, "ddtekjava:com.qualabex.xquery.mediator.plan.StreamingSourcePhysOpImpl");
            extfc.init(name, lineNumber, columnNumber, config,
                ao, aoClass, arguments, resultType, resultConverter, projectionIdentifier);

            // Every argument must be a variable reference, since each is cast to VarName and
            // mapped to a current-variable index. A call with no argument list gets an empty index
            // array, so execute passes no arguments.
            ExpressionList argumentList = expression.getArguments();
            if(argumentList == null){
                argsIx = new int[0];
            } else {
                int len = argumentList.size();
                argsIx = new int[len];
                for (int ix = 0; ix < len; ix++) {
                    VarName vn = (VarName) argumentList.get(ix);
                    String varname = vn.getName().getLocalPart();
                    argsIx[ix] = generator.mediatorPlan.getIndexForVariable(varname);
                    assert argsIx[ix] != -1;
                }
            }
        }

        /**
         * Before each iterate, the shared call object gets the current execution context and fresh
         * arguments. These are the values of the mediator variables at argsIx, each wrapped in a
         * ValueExpression in argument order. Evaluation uses a new XPathContext from the
         * expression evaluator.
         */
        @Override
        public Iterator execute(SExecutionContext scontext) throws XQueryException {

            extfc.setExecutionContext(scontext.shared.executionContext);
            Value[] args = new Value[argsIx.length];
            scontext.shared.executionPlanContext.copyCurrentVariableValues(args, argsIx);
            
            ValueExpression[] expressionArgs = new ValueExpression[argsIx.length];
            for(int i = 0; i < argsIx.length; i++){
              expressionArgs[i] = new ValueExpression(args[i]);
            }
            extfc.setArguments(expressionArgs);
           
            XPathContext cntxt = scontext.shared.executionContext.getExpressionEvaluator().getNewXPathContext();
            SequenceIterator iter = extfc.iterate(cntxt);
            // An empty result maps to the utility empty iterator. Any other result is expected to
            // be a lazy source-sequence iterator, whose source iterator is returned so the data
            // can stream.
            if(iter instanceof EmptyIterator){
              return com.qualabex.xquery.util.EmptyIterator.Instance;
            } else{
              return ((SourceSequence.LazySourceSequenceIterator)iter).getSourceIterator();
            }
        }

        @Override
        public int getQuantifier() {
            return quantifier;
        }

        @Override
        public void log(SPhysicalOperator.LoggerContext loggerContext) {

            loggerContext.attributes.put("currentValueIx", Integer.toString(currentValueIx));
            loggerContext.attributes.put("name", name);
            loggerContext.treeSerializer.beginNode("NativeSourceExecutor", loggerContext.attributes);
            loggerContext.attributes.clear();
            loggerContext.treeSerializer.endNode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Source execution by <code>fn:collection</code>.
     */
    private static class CollectionSourceExecutor extends SourceExecutor {

        /**
         * url may be null for a call without arguments, so the mode is told by urlIx == -1 rather
         * than by url being null.
         */
        private final String url;
        private final int urlIx;
        private final MappedExpressionLocation urlLoc;

        /** Constructor for url literal. */
        public CollectionSourceExecutor(int currentValueIx, String url) {
            super(currentValueIx);
            this.url = url;
            this.urlIx = -1;
            this.urlLoc = null;
        }
        /** Constructor for runtime url resolution. */
        public CollectionSourceExecutor(int currentValueIx, int urlIx, MappedExpressionLocation urlLoc) {
            super(currentValueIx);
            this.url = null;
            // The runtime constructor requires a non-negative variable index, which keeps it apart
            // from the literal mode's -1.
            assert urlIx >= 0;
            this.urlIx = urlIx;
            this.urlLoc = urlLoc;
        }

        /**
         * Gets href from the literal or the URL variable; an empty variable leaves href null
         * rather than returning an empty result. The collection resolver turns href and the plan
         * base URI into an iterator, which CollectionIterator wraps so its entries are resolved
         * lazily. A CollectionNotFoundException becomes the XQuery error FODC0004.
         */
        @Override
        public Iterator execute(SExecutionContext scontext) throws XQueryException {
            try {

                String href = null;
                if (urlIx == -1) {
                    href = url;
                } else {
                    assert urlIx != -1;
                    // As in the doc case, at most two items are pulled so that a second item
                    // raises the xs:string? cardinality error.
                    SequenceUngrouper iter = scontext.shared.executionPlanContext.getCurrentVariable(urlIx).getSequenceUngrouper();
                    if (iter.hasNext()){
                        Value value = iter.next().getValue();
                        href = value.getStringValue();
                        if (iter.hasNext()) {
                            throw MediatorMessage.createMoreThanOneQuantifierException("xs:string?", urlLoc);
                        }
                    } else{
                        href = null;
                    }
                }

                String baseUri = scontext.plan.baseURI;
                Iterator iter = DDXQCustomURIResolver.resolveCollection(href, baseUri, scontext.shared.executionContext);
                return new CollectionIterator(scontext, iter);
            }
            catch (DDXQCustomURIResolver.CollectionNotFoundException e) {
                // Reports the exception wrapped inside the not-found exception when there is one,
                // and otherwise the not-found exception itself.
                Throwable cause = e.getException();
                if (cause == null) {
                    cause = e;
                }
                throw scontext.plan.planExceptionFactory.createException(cause, "FODC0004");
            }
        }

        @Override
        public int getQuantifier() {
            return Quantifier.ZERO_OR_MORE;
        }

        @Override
        public void log(SPhysicalOperator.LoggerContext loggerContext) {

            loggerContext.attributes.put("currentValueIx", Integer.toString(currentValueIx));
            loggerContext.attributes.put("url", url);

            loggerContext.treeSerializer.beginNode("CollectionSourceExecutor", loggerContext.attributes);
            loggerContext.attributes.clear();
            loggerContext.treeSerializer.endNode();
        }

        @Override
        public String toString() {
            return url;
        }
    }

    /**
     * An iterator wrapper for resolving URIs lazily from a collection listing.
     */
    static class CollectionIterator implements Iterator
    {

        //
        // Data
        //

        private final String baseURI;
        /**
         * The resolver and base URI are captured once from the execution context, so every entry
         * resolves against the same base.
         */
        private final DDXQCustomURIResolver uriResolver;
        private final Iterator iterator;

        //
        // Constructors
        //

        public CollectionIterator(SExecutionContext scontext, Iterator iterator)
        {
            assert scontext != null;
            assert iterator != null;
            this.uriResolver = scontext.shared.executionContext.getDocumentURIResolver();
            this.baseURI = scontext.plan.baseURI;
            this.iterator = iterator;
        }

        //
        // Iterator methods
        //

        @Override
        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        /**
         * Entries that are Strings are treated as hrefs and resolved to a document when they are
         * pulled, so a bad href fails only when its entry is reached. Any other entry is returned
         * unchanged. TransformerException is wrapped in a RuntimeException because Iterator.next
         * cannot throw checked exceptions.
         */
        @Override
        public Object next()
        {
            Object o = iterator.next();
            if (o instanceof String) {
                String href = (String) o;
                try {
                    o = uriResolver.resolve(href, baseURI, true);
                }
                catch (TransformerException e) {
                    throw new RuntimeException(e);
                }
            }
            return o;
        }

        @Override
        public void remove()
        {
            // Removal is delegated to the collection listing's own iterator.
            iterator.remove();
        }
    }

    /**
     * Source execution by any HTTP call.
     */
    private static class HttpSourceExecutor extends SourceExecutor {

        private final String name;
        private final int quantifier;

        /**
         * Built-in HTTP operator configured once in the constructor and executed on every call to
         * execute.
         */
        private final BuiltInFunctionPhysOpImpl httpCall;

        public HttpSourceExecutor(
            int currentValueIx,
            FunctionCall expression,
            SExecutionPlanGenerator.GeneratorVisitor generator
            )
            throws XQueryException
        {
            super(currentValueIx);
            this.name = generator.streamInfo.getName();
            quantifier = expression.getXQType().quantifier();

            FunctionCall fc = expression;
            assert fc.isHttp();

            ModuleStaticContext moduleStaticContext = generator.mainModuleStaticContext;

            ExpressionLocation location = new ExpressionLocation(fc, moduleStaticContext.getLocationURI());

            // For each argument position only one slot is filled: a variable index for a variable
            // reference or a converted value for a literal. The other slot keeps its default. For
            // example, with ($u, "x") argumentIndices is [k, 0] and argumentValues is [null,
            // converted "x"].
            MappedExpressionLocation[] argumentLoc = new MappedExpressionLocation[fc.nrOfArguments()];
            int[] argumentIndices = new int[fc.nrOfArguments()];
            Value[] argumentValues =  new Value[fc.nrOfArguments()];
            String[] argumentValuesForExplain = null;

            for (int ix = 0; ix < fc.nrOfArguments(); ix++) {
                Expression arg = fc.getArguments().get(ix);

                // variables are read at runtime, literals are converted now
                if (arg.getExpressionKind() == Expression.VAR_NAME) {
                    VarName varName = (VarName) arg;
                    argumentIndices[ix] = generator.mediatorPlan.getIndexForVariable(varName.getName().getLocalPart());
                    assert argumentIndices[ix] >= 0;
                }
                else {
                    // Literal arguments are converted to Saxon values here, at plan time, instead
                    // of on every execution.
                    argumentValues[ix] = StaticToSaxon.convertLiteral(arg);
                }
                argumentLoc[ix] = new MappedExpressionLocation(
                    fc,
                    moduleStaticContext.getLocationURI(),
                    // argument position
                    1,
                    // qname
                    fc.getName().toString(),
                    // function bind nr of arguments
                    ix+1
                );

                if (argumentValuesForExplain != null)
                    argumentValuesForExplain[ix] = arg.toString();
            }

            // Picks the operator class from the built-in function id; each one gets the same
            // location and argument arrays, and any other id raises a plain XQueryException.
            switch (fc.getBuiltInFunction())
            {
                case BuiltInFunctions.ELLEFEN_HTTP_DELETE :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPDelete(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                case BuiltInFunctions.ELLEFEN_HTTP_GET :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPGet(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                case BuiltInFunctions.ELLEFEN_HTTP_HEAD :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPHead(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                case BuiltInFunctions.ELLEFEN_HTTP_OPTIONS :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPOptions(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                case BuiltInFunctions.ELLEFEN_HTTP_POST :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPPost(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                case BuiltInFunctions.ELLEFEN_HTTP_PUT :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPPut(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                case BuiltInFunctions.ELLEFEN_HTTP_TRACE :
                    httpCall = new BuiltInFunctionPhysOpImpl.HTTPTrace(location, argumentLoc, argumentIndices, argumentValues, true);
                    break;
                default :
                    throw new XQueryException();
            }
        }

        /**
         * Starts the HTTP operator with a null context, takes the context it returns and reads a
         * single tuple whose first sequence holds the response. A materialized response is
         * returned as one value. A streamed one is unwrapped to its underlying XMLStreamReader,
         * which requires the reader to be an XMLStreamReaderToXQueryStreamReader. That reader is
         * wrapped in a StAXSource carrying its system id and returned as the only item.
         */
        @Override
        public Iterator execute(SExecutionContext scontext) throws XQueryException {

            PhysicalOperatorContext context = null;
            context = httpCall.execute(scontext.shared.executionPlanContext, context);
            XTuple xtuple = httpCall.next(scontext.shared.executionPlanContext, context);
            assert xtuple != null;
            
            Sequence seq = xtuple.getSequenceAtIndex(0);
            if(seq.isMaterialized()){
              return new SingletonIterator(seq.getValue());
            } else{
                XMLStreamReaderToXQueryStreamReader wrapper =
                    (XMLStreamReaderToXQueryStreamReader) xtuple.getSequenceAtIndex(0).getStreamReader();
                XMLStreamReader xsr = wrapper.getDelegate();
                
                Source source = new StAXSource(xsr);
                source.setSystemId(xsr.getLocation().getSystemId());
                return new SingletonIterator(source);
            }
        }

        @Override
        public int getQuantifier() {
            return quantifier;
        }

        /**
         * Only the function name and value index are logged; the HTTP arguments do not appear in
         * the plan tree.
         */
        @Override
        public void log(SPhysicalOperator.LoggerContext loggerContext) {

            loggerContext.attributes.put("currentValueIx", Integer.toString(currentValueIx));
            loggerContext.attributes.put("name", name);
            loggerContext.treeSerializer.beginNode("HttpSourceExecutor", loggerContext.attributes);
            loggerContext.attributes.clear();
            loggerContext.treeSerializer.endNode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
