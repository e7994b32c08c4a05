/*
 * Turns an XQuery string into a ready-to-run ExecutionContext for a MediatorConnection. The steps
 * run in order: build or take a StaticContext, parse the query, run static analysis, type it with
 * MediatorTypeVisitor, optionally compile a document projection, then either build a single
 * pass-through plan or generate, rewrite and plan algebras per fragment. MediatorTypeVisitor
 * records user-defined function calls by algebra name during typing. When two calls need different
 * argument types, it splits the function into a renamed alias so each signature is typed
 * separately. CheckXQType and logTypedQuery are diagnostic walks over the typed tree.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.OptionDecls;
import com.qualabex.xquery.StaticAnalyzer;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.algebra.AlgebraCalculateAllXMLUpdateBatch;
import com.qualabex.xquery.mediator.algebra.AlgebraGenerator;
import com.qualabex.xquery.mediator.algebra.AlgebraRewrite;
import com.qualabex.xquery.mediator.algebra.AlgebraUtil;
import com.qualabex.xquery.mediator.algebra.ExprIsSupportedBySource;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.algebra.XFunction;
import com.qualabex.xquery.mediator.metadata.MediatorMetaData;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionContextImpl;
import com.qualabex.xquery.mediator.plan.ExecutionPlan;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.ExplainExecutionPlan;
import com.qualabex.xquery.mediator.plan.ExtractorExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.SourcePhysOpImpl;
import com.qualabex.xquery.mediator.plan.UpdateBatchGenerator;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.mediator.projection.ProjectionRepository;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQElemuteType;
import com.qualabex.xquery.typing.XQSchemaType;
import com.qualabex.xquery.typing.XQSingleType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;
import com.qualabex.xquery.xdbc.XMLUpdateNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Creates a static context object and executes needed analysis prior to query method.
 */
public class ContextFactory {

    /**
     * Shared by all static methods and by MediatorTypeVisitor; every log call is guarded by
     * isLoggable so that log strings are built only when logging is on.
     */
    private static Logger logger = LogManager.getInstance().comEllefenXqueryMediator;
    /**
     * Platform line separator, used to put each pass-through query module on its own line in the
     * log.
     */
    private static String eol = System.getProperty("line.separator");

    /**
     * Private constructor: the class is only a holder of static methods and nested types.
     */
    private ContextFactory() {

    }

    /**
     * Builds a fresh StaticContext from the connection's metadata and configuration; prepareQuery
     * without a context uses it, and callers may adjust the result before passing it to the
     * four-argument overload.
     */
    public static StaticContext getDefaultStaticConext(MediatorConnection connection) throws XQueryException {
        StaticContext staticContext = new StaticContext();
        MediatorMetaData mediatorMetaData = connection.getMediatorMetaData();
        // The metadata decides whether empty sequences sort first (LEAST) or last (GREATEST) in
        // order-by clauses when the query does not say so.
        staticContext.getModuleDefaults().setDefaultEmptyOrder(mediatorMetaData.emptyIsLeast() ? 
                OrderSpec.LEAST : OrderSpec.GREATEST);
        String uriResolver = null;
        uriResolver = connection.getMediatorConfig().getModuleUriResolver();
        // Each resolver is loaded only when configured; a null setting leaves the context's own
        // default resolver in place.
        if (uriResolver != null) {
            staticContext.setModuleURIResolver(DDXQCustomURIResolver.loadModuleURIResolver(uriResolver));
        }
        uriResolver = connection.getMediatorConfig().getCollectionUriResolver();
        if (uriResolver != null) {
            staticContext.setCollectionURIResolver(DDXQCustomURIResolver.loadCollectionURIResolver(uriResolver));
        }
        uriResolver = connection.getMediatorConfig().getUpdatingUriResolver();
        if (uriResolver != null) {
            staticContext.setUpdatingURIResolver(DDXQCustomURIResolver.loadUpdatingURIResolver(uriResolver));
        }
        // Base URI and collation overwrite the module defaults only when configured, so a null
        // setting keeps the defaults.
        if (connection.getMediatorConfig().getBaseUri() != null) {
            staticContext.getModuleDefaults().setBaseURI(connection.getMediatorConfig().getBaseUri());
        }
        staticContext.setAllowJavaFunctions(connection.getMediatorConfig().isAllowJavaFunctions());
        String collation = connection.getMediatorConfig().getCollation();
        if (collation != null) {
            staticContext.getModuleDefaults().setDefaultCollation(collation);
        }
        OptionDecls optionDecls = connection.getMediatorConfig().getOptionDecls();
        if (optionDecls != null) {
            // Each configured option declaration is placed into the context slot found from its
            // local name. A later declaration with the same local part replaces an earlier one.
            Iterator it = optionDecls.getAllOptionDecls();
            while (it.hasNext()) {
                OptionDecl optionDecl = (OptionDecl) it.next();
                staticContext.setOption(
                        StaticContext.getOptionIndexFromName(optionDecl.getName().getLocalPart()), 
                        optionDecl);
            }
        }
        return staticContext;
    }
    
    /**
     * Convenience overload: prepares with a freshly built default static context.
     */
    public static ExecutionContext prepareQuery(MediatorConnection connection, String query, boolean execOnce) throws XQueryException {
        return prepareQuery(connection, query, execOnce, getDefaultStaticConext(connection));
    }

    /**
     * Prepares a query
     * @param connection current connection
     * @param query query string
     * @param execOnce true, if execution plan is executed only once (no cursor!)
     * @param staticContext initialized StaticContext
     * @return execution context
     * @throws XQueryException
     */
    public static ExecutionContext prepareQuery(
            MediatorConnection connection, 
            String query, 
            boolean execOnce, 
            StaticContext staticContext) throws XQueryException {
        // Locking the connection serializes all preparations on it, so the shared metadata and
        // configuration are not read while another query is being prepared on the same connection.
        synchronized (connection) {    
            assert connection != null;
            assert query != null;
            // Licence validation throws before any parsing work is done, so an invalid licence
            // never reaches prepareLicensedQuery through this path.
            connection.license.validateLicense();
            return prepareLicensedQuery(connection, query, execOnce, staticContext);
        }
    }

    /**
     * Prepares a query once the licence has been validated; the caller holds the connection's lock.
     */
    static ExecutionContext prepareLicensedQuery(
            MediatorConnection connection,
            String query,
            boolean execOnce,
            StaticContext staticContext) throws XQueryException {
            // Parser
            Parser parser = new Parser();
            // Parsing happens before anything else, so a syntax error surfaces as an
            // XQueryException before the static context is touched.
            Module expression = parser.parse(query);

            // Library module cannot be handled
            if (expression.getExpressionKind() == Expression.LIBRARY_MODULE) {
                // Only main modules can be executed; a library module is rejected with a mediator
                // message code.
                throw new XQueryException("ME0017", MediatorMessage.Messages);
            }
            // Safe cast: every non-library Module reaching here is handled as a MainModule.
            MainModule main = (MainModule) expression;

            // Meta data
            MediatorMetaData mediatorMetaData = connection.getMediatorMetaData();
            
            // Backup plan explain properties, restored after static analysis
            Properties planExplain = null;
            // The plan-explain Properties are captured before analysis. Whatever value analysis
            // leaves on the option is then replaced by this captured value.
            OptionDecl option = staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN);
            if (option != null) {
                // The typed value of the plan-explain option is expected to be a Properties
                // object; a different type fails here with a ClassCastException.
                planExplain = (Properties) option.getTypedValue(); 
            }
            // Static analysis
            StaticAnalyzer staticAnalyzer = new StaticAnalyzer();
            // Sharing the parser lets the analyzer handle imported modules with the same parser
            // instance.
            staticAnalyzer.setParser(parser);
            staticAnalyzer.setSaveNsContextRenameOnly(true);
            // Static context and static analysis
            staticAnalyzer.analyze(staticContext, expression);
            // set boundary-space policy
            Iterator moduleIter = staticContext.getModules();
            while (moduleIter.hasNext()) {
                // Every module, including imported ones, is forced to preserve boundary
                // whitespace, whatever its prolog declared.
                ModuleStaticContext module = (ModuleStaticContext) moduleIter.next();
                module.setBoundarySpacePolicy(BoundarySpaceDecl.PRESERVE);
            }
            
            // Restore old properties
            if (planExplain != null) {
                // Puts back the pre-analysis properties. If analysis removed the option, this call
                // has no object to work on.
                staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN).setTypedValue(planExplain);
            }

            // if plan explain is requested, install its serialization properties
            option = staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN);
            if (option != null && option.getTypedValue() != null) {
                // When plan explain is active, a serialize option is synthesized from the explain
                // properties. This makes the explained plan come out with the serialization that
                // explain needs, replacing any serialize option in the context.
                OptionDecl optionDecl = new OptionDecl(OptionDecl.MEDIATOR, new QName("ellefen",
                        StaticContext.getOptionNameFromIndex(StaticContext.OPTION_SERIALIZE),
                        "http://www.datadirect.com/xquery"),
                        "", null);
                optionDecl.setTypedValue(ExplainExecutionPlan.getSerializationProperties((Properties) option.getTypedValue()));
                staticContext.setOption(StaticContext.OPTION_SERIALIZE, optionDecl);
            }
            // Logs the analyzed prolog variables, user functions and query body only when logging
            // is on, since walking and formatting them costs time.
            if (logger.isLoggable()) {
                Iterator iter = staticContext.getPrologVariables();
                while (iter.hasNext()) {
                    VarDecl varDecl = (VarDecl) iter.next();
                    varDecl.log(logger, "Static analyzed prolog variable expression");
                }
                Iterator functionDecls = staticContext.getUserDefinedFunctions();
                while (functionDecls.hasNext()) {
                    FunctionDecl functionDecl = (FunctionDecl) functionDecls.next();
                    functionDecl.log(logger, "Static analyzed user-defined function expression");
                }
                expression.log(logger, "Static analyzed query body expression");
            }
            // Pushes the analyzed static context into the mediator metadata before typing, so the
            // type visitor created next sees the same declarations.
            mediatorMetaData.syncStaticContext(staticContext, false);
    
            // Type visitor
            MediatorTypeVisitor tv = createTypeVisitor(mediatorMetaData, staticContext, staticAnalyzer);
            // The prepare context bundles the connection, static context and type visitor. It is
            // the single object handed to projection, algebra and plan generation below.
            PrepareContextImpl prepareContext = new PrepareContextImpl(connection, staticContext, tv);
            MediatorSourceIdentifier sourceIdentifier = new MediatorSourceIdentifier(mediatorMetaData);
            prepareContext.setSourceIdentifier(sourceIdentifier);
            // Default variable declarations are normalized before the first typing pass, so typing
            // sees them in their normalized form.
            MediatorUtil.preNormalizeDefaultVariableDeclarations(prepareContext);
            // The first typing pass runs with mediator function inlining on, since the visitor's
            // constructor enables it. Here conflicting calls are split into alias functions, and
            // typeStaticContext then rewrites the alias parameter types.
            tv.typeExpression(expression);
            tv.typeStaticContext();
            // Marks the updating-function analysis as skipped for this visitor.
            tv.skipXufAnalysis();
            
            if (logger.isLoggable()) {
                logTypedQuery(staticContext, expression, "Expression tree after first type visitor invocation");
            }
    
            // set all flags for type visitor
            tv.setMediatorFunctionInlining(false);
            tv.setXP0005Flag(false);
            // The query body's type is taken after the first typing pass; it becomes the result
            // type of the execution context unless explain replaces it.
            XQType staticType = main.getQueryBody().getXQType();

            // Check if Projection is applicable
            ProjectionRepository projectionRepository = null;
            boolean documentProjection = prepareContext.getDocumentProjection();
            boolean installProjectingURIResolver = false;
            // Projection is only worth compiling when the query reads external XML (doc, external
            // variables, native functions or HTTP) and either document projection or XML streaming
            // is enabled. Otherwise projectionRepository stays null and both later projection
            // steps are skipped.
            if ((staticContext.hasDocFunction() || staticContext.hasExternalVariable() || staticContext.hasNativeFunction() || staticContext.hasHttp()) && 
            	(documentProjection || prepareContext.getXMLStream())) {
                
                boolean interning = prepareContext.getDocumentProjectionInterning();
                projectionRepository = ProjectionFactory.compile(prepareContext, main, interning);
            	projectionRepository.log(logger, "Initial tree generation.");
                
                // Install URI resolver from Projection
                installProjectingURIResolver = documentProjection;
            }
            // Stored even when null, so later stages can test the prepare context for an active
            // projection.
            prepareContext.setProjectionRepository(projectionRepository);
         
            // is passthrough forced?
            ExecutionContextImpl executionContext = null;
            // Forced pass-through bypasses algebra generation and sends the whole query to the
            // first SQL adapter. Explain requests still take the normal path because they need
            // generated plans to describe.
            if (prepareContext.getForcedPassthrough() && !prepareContext.isExplain()) {
                if (logger.isLoggable()) {
                    logger.log(ContextFactory.class.getSimpleName(), "prepareQuery", "Force passthrough");
                }
                String sqlAdaptorName = connection.getNameFirstSqlAdapter();
                // Splits the query body, plus the prolog declarations selected by the singleton
                // prolog filter, into query modules that the extractor plan sends as a whole.
                Expression[] exprs = staticContext.createQueryModules(
                        ((MainModule) expression).getQueryBody(), SourcePhysOpImpl.PrologFilter.Singleton);
                if (logger.isLoggable()) {
                    FastStringBuffer buf = new FastStringBuffer();
                    // Logs the modules from the last array element to the first, one per line.
                    for (int ix = exprs.length - 1; ix >= 0; ix--) {
                        buf.append(exprs[ix]);
                        buf.append(eol);
                    }
                    logger.log(ContextFactory.class.getSimpleName(), "prepareQuery", "Pass-through query: " + buf.toString());
                }
                // The pass-through plan gets execOnce unchanged, so cursor mode stays as the
                // caller requested.
                ExecutionPlan mep = new ExtractorExecutionPlanImpl(connection, sqlAdaptorName, exprs, execOnce);
                executionContext = new ExecutionContextImpl(connection, mep, staticType);
            } else {
                // prepare & generate execution plan
                prepare(prepareContext, (MainModule) expression, execOnce);
                
                if (prepareContext.isExplain()) {
                    ExplainExecutionPlan.installExplain(prepareContext);
                    // An explained query returns a document describing the plan instead of the
                    // query's own result, so the static type is replaced to match.
                    staticType = XQType.createDocument();
                }
                executionContext = new ExecutionContextImpl(connection, prepareContext, staticType);
            }
        
            // Both branches above assign executionContext, so it is non-null here.
            assert executionContext != null;
            // Projection tree optimization pass
            if (projectionRepository != null) {
            	// Optimization runs only after the plan exists, so it works on the tree that plan
            	// generation has already used.
            	ProjectionFactory.optimize(projectionRepository);
            	projectionRepository.log(logger, "Tree optimization.");
            }

            // install URI resolver from projection
            if (installProjectingURIResolver) {
                // Installed on the finished execution context so that documents fetched at run
                // time pass through the projection filter.
                ProjectionFactory.installURIResolver(executionContext);
            }
            
            // update the serialization parameters for the prepared statement
            executionContext.setSerializationParameters(prepareContext.getSerializationParameters());
            return executionContext;
    }

    /**
     * Generates the algebras and execution plans of a query
     * @param prepareContext prepare context of the query
     * @param expression main module of the query
     * @param execOnce true, if execution plan is executed only once (no cursor!)
     * @throws XQueryException
     */
    private static void prepare(
            PrepareContextImpl prepareContext, MainModule expression, 
            boolean execOnce) throws XQueryException {
        // Both arguments are checked only when assertions are on; prepareLicensedQuery always
        // passes its parsed main module.
        assert prepareContext != null;
        assert expression != null;

        boolean isSupported = false;
        boolean isStreaming = false;
        SourceId sourceId;
        // Pass-through is only considered when enabled and the query has no mediator evaluate,
        // native functions or HTTP access, since those need mediator-side evaluation. In every
        // other case sourceId becomes SOURCEID_NONE and isSupported stays false.
        if (prepareContext.getPassthrough() 
        		&& ! prepareContext.getStaticContext().hasMediatorEvaluate() 
        		&& ! prepareContext.getStaticContext().hasNativeFunction()
        		&& ! prepareContext.getStaticContext().hasHttp()) {
    
            // The common source id is the one source the whole query reads from; SOURCEID_NONE
            // means no single source covers it.
            sourceId = SourceId.getCommonSourceId(prepareContext);
            if (sourceId != SourceId.SOURCEID_NONE) {
                // Even with a common source, every expression must be supported by that source
                // before the pass-through path can be taken.
                isSupported = ExprIsSupportedBySource.isAllSupportedBySource(expression, sourceId, prepareContext);
            }
        } else {
            sourceId = SourceId.SOURCEID_NONE;
        }
        prepareContext.setSourceId(sourceId);
        prepareContext.setSupported(isSupported);

        // is the query streaming?
        if ((sourceId.isFile() || 
            (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY && 
                    prepareContext.getStaticContext().hasExternalVariable())) &&
            prepareContext.getXMLStream()) {
            isStreaming = true;
        }
        
        if (logger.isLoggable() && !sourceId.equals(SourceId.SOURCEID_NONE)) {
            logger.log(ContextFactory.class.getSimpleName(), "prepareQuery", "Prepare query in passthrough");
        }

        // initial algebra generation and rewrite
        if (prepareContext.getNoRewriteRules()) {
            // With rewrite rules disabled, algebras are generated but only the non-optimizing
            // rewrite runs; cursor mode is turned off for the plans built below.
            AlgebraUtil.generateInitialAlgebras(prepareContext, expression.getQueryBody(), true);
            AlgebraRewrite.rewriteNotOptimized(prepareContext);
            // disable cursor mode
            execOnce = false;
        } else if (sourceId == SourceId.SOURCEID_NONE || !isSupported || isStreaming) {
            // Used when no single source can take the whole query, when that source cannot handle
            // all of it, or when the query streams. The full rewrite runs, and cursor mode is
            // again turned off.
            AlgebraUtil.generateInitialAlgebras(prepareContext, expression.getQueryBody(), true);
            AlgebraRewrite.rewrite(prepareContext);
            // disable cursor mode
            execOnce = false;
        } else {
            // Only this pass-through branch keeps the caller's execOnce value, so only
            // pass-through plans can run in cursor mode.
            AlgebraGenerator.generateForPassThrough(expression.getQueryBody(), prepareContext, sourceId);
        }

        // UpdateBatch algebra generation and rewrite
        boolean isSqlUpdate = prepareContext.isSqlUpdate();
        if (isSqlUpdate) {
            // SQL update batches are calculated after the main algebras exist and before plans are
            // generated, so the batch algebras are planned in the loop below along with them.
            AlgebraCalculateAllXMLUpdateBatch.calculateAllXMLUpdateBatch(prepareContext);
        }

        // for every fragment do
        Iterator iter = prepareContext.getAlgebras();
        // At least one algebra is expected after generation; the loop builds an ExecutionPlanImpl
        // under each algebra's name and registers it in the prepare context.
        assert iter.hasNext();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            ExecutionPlanImpl executionPlan = new ExecutionPlanImpl(name);
            // The execOnce passed here is the value possibly turned off by the branches above, not
            // necessarily the caller's value.
            executionPlan.generate(prepareContext, prepareContext.getAlgebra(name), execOnce);
            prepareContext.addPlan(name, executionPlan);
        }
        
        // finally
        if (isSqlUpdate) {
            // The update batch context is fetched before UpdateBatchGenerator runs. The overload
            // below then prepares each of its batches once generation has filled them in.
            UpdateBatchContext updateBatchContext = prepareContext.getUpdateBatchContext();
            UpdateBatchGenerator.generate(prepareContext); // generate new
            prepare(updateBatchContext);
            if (logger.isLoggable()) {
                logger.log(updateBatchContext.toString());
            }
        }       
    }
    
    /**
     * Prepares each SQL update source's batch with its update node. Both are looked up by the same
     * source name, and either one missing trips an assertion when assertions are on.
     */
    private static void prepare(UpdateBatchContext updateBatchContext) throws XQueryException {
        assert updateBatchContext != null;

        Set allSqlUpdateSource = updateBatchContext.getAllSqlUpdateSource();
        Iterator it = allSqlUpdateSource.iterator();
        // process all update sources
        while (it.hasNext()) {
            String name = (String) it.next();
            XMLUpdateBatch xmlUpdateBatch = updateBatchContext.getXMLUpdateBatch(name);
            assert xmlUpdateBatch != null;
            XMLUpdateNode xmlUpdateNode = updateBatchContext.getXMLUpdateNode(name);
            assert xmlUpdateNode != null;
            xmlUpdateBatch.prepare(xmlUpdateNode);
        }
    }
   
    /**
     * Factory for the type visitor used by prepareLicensedQuery; the analyzer argument is accepted
     * but the visitor is built only from metadata and static context.
     */
    public static MediatorTypeVisitor createTypeVisitor(
            XQueryMetaData metaData, StaticContext staticContext, StaticAnalyzer staticAnalyzer) {
        return new MediatorTypeVisitor(metaData, staticContext);
    }

    /**
     * Type visitor that, while typing, groups calls to inlined user-defined functions by algebra
     * name. When a call's argument types conflict with every earlier call of the same function, it
     * clones the declaration under a new name, so each distinct argument typing gets its own
     * function.
     */
    public static final class MediatorTypeVisitor extends TypeVisitor {
        /**
         * Kept separately from the superclass so that alias functions can be added to, and names
         * checked against, the same context being typed.
         */
        private final StaticContext staticContext;
        /**
         * Splitting into aliases happens only while this is true; the constructor sets it and
         * prepareLicensedQuery clears it after the first typing pass.
         */
        private boolean mediatorFunctionInlining;
        /**
         * Maps an algebra name to the list of calls with a distinct argument typing, which are the
         * original function and its aliases. Insertion order is kept so typeStaticContext revisits
         * functions in first-seen order.
         */
        private LinkedHashMap functionCalls = new LinkedHashMap();
        /**
         * Declaration whose inlined body is currently being typed, or null at top level. New or
         * renamed call targets are recorded as dependencies of it.
         */
        private FunctionDecl currentDecl; // function context
        /**
         * Set when a split happens; typeFunctionCallInlined saves and restores it, so it describes
         * only the body currently being typed.
         */
        private boolean functionConflict;
        /**
         * Collects every declaration whose body has been typed inline; cleared at the start of
         * each typeExpression run.
         */
        private final Set visitedDecls = new HashSet();
        
        public MediatorTypeVisitor(XQueryMetaData metaData, StaticContext staticContext) {
            super(metaData, staticContext);
            assert staticContext != null;
            this.staticContext = staticContext;
            // Inlining starts enabled, so the first typing pass can create aliases.
            setMediatorFunctionInlining(true);
        }
        
        public void setMediatorFunctionInlining(boolean enable) {
            mediatorFunctionInlining = enable;
        }
        
        public void typeExpression(Expression expr) throws XQueryException {
            // All per-run state is reset so calls recorded by an earlier typing pass never match
            // or conflict with calls in this one.
            functionCalls.clear();
            currentDecl = null;
            functionConflict = false;
            visitedDecls.clear();
            super.typeExpression(expr);
        }
        
        /**
         * @overrides
         */
        public void typeStaticContext() throws XQueryException {
            // Prolog variables are typed before user functions, and both before parameter types
            // are rewritten, because the call lists are filled while these declarations are
            // visited.
            Iterator iter = null;
            iter = staticContext.getPrologVariables();
            while (iter.hasNext()) {
                VarDecl decl = (VarDecl) iter.next();
                decl.accept(this);
            }
            iter = staticContext.getUserDefinedFunctions(true);
            while (iter.hasNext()) {
                FunctionDecl decl = (FunctionDecl) iter.next();
                decl.accept(this);
            }
            // After the body analyses, the functions must receive SequenceTypeReferences for
            // all functions, where more than 1 calls are available, to make sure that all
            // different SequenceTypes (occurrence) are correctly analysed (-> aliases)
            iter = functionCalls.values().iterator();
            // For each function group the first recorded call fixes the parameter types of the
            // declaration it targets. Aliases got their types when they were created, and later
            // matching calls had types equal to an earlier call, ignoring occurrence.
            while (iter.hasNext()) {
                List list = (List) iter.next();
                FunctionCall call = (FunctionCall) list.get(0);
                FunctionDecl decl = call.getFunctionDeclarations()[0];
                applyParameterTypes(decl, call);
            }
        }

        /**
         * Compares two single item types while ignoring occurrence. Elements and attributes match
         * when the built-in base types of their schema types match in either direction; any other
         * pair falls back to equalsIgnoreOccurrence.
         */
        class Comparator implements XQType.BinaryBooleanFunction {
            public boolean f(XQType type1, XQType type2) {
                assert type1 instanceof XQSingleType;
                assert type2 instanceof XQSingleType;

                // for elements and attributes compare the built-in base types of their schema types
                if ((type1.isElement() && type2.isElement()) || 
                        (type1.isAttribute() && type2.isAttribute())) {
                    XQSchemaType st1 = ((XQElemuteType) type1).getSchemaType();
                    XQSchemaType st2 = ((XQElemuteType) type2).getSchemaType();
                    // get the base built in
                    st1 = st1.getBaseBuiltInType();
                    st2 = st2.getBaseBuiltInType();
                    
                    // Testing typeMatch both ways makes the comparison symmetric, so a subtype
                    // relation in either direction counts as a match.
                    return (XQType.typeMatch(st1, st2) || XQType.typeMatch(st2, st1));
                }
                
                return type1.equalsIgnoreOccurrence(type2, false);
            }
        }
        
        /**
         * @overrides
         */
        public void postVisitFunctionCall(FunctionCall expression) throws XQueryException {
            // not for builtin functions
            if (expression.isBuiltInFunction() || 
                    ExprUtil.isPassThrough(expression) || // ignore functions that are rewritten with pass-through
                    isBusyInliningFunction(expression)) {
                // Built-in calls, pass-through calls and calls inside a function still being
                // inlined are left alone and are never recorded or split.
                return;
            }
            
            assert expression.getFunctionDeclarations().length == 1;
            FunctionDecl decl = expression.getFunctionDeclarations()[0];

            // only if the function is inlined by the function visitor
            if (mediatorFunctionInlining && isFunctionInlined(decl)) {
                
                // test for conflicting occurrences indicator
                boolean typeMatch = true;
                
                // Shared list for this function's algebra name; the loop below searches it for a
                // recorded call whose argument types match this call's.
                List functionCalls = getFunctionCalls(expression);
                // is there a declaration handling this signature
                FunctionCall matchedFunctionCall = null;
                Iterator iter = functionCalls.iterator();
                // A candidate matches when every inlined parameter has matching effective argument
                // types. On the first mismatch the labelled continue moves on to the next
                // candidate, leaving typeMatch false.
                loop:while (iter.hasNext()) {
                    typeMatch = true;
                    FunctionCall call = (FunctionCall) iter.next();
                    
                    assert expression.nrOfArguments() == call.nrOfArguments();
                    assert expression.nrOfArguments() == decl.nrOfParameters();
                    if (expression.hasArguments()) {
                        ExpressionList parameters = decl.getParameters();
                        ExpressionList exprArguments = expression.getArguments();
                        ExpressionList callArguments = call.getArguments();
                        for (int argIx = 0; argIx < parameters.size(); argIx++) {
                            Param param = (Param) parameters.get(argIx);
                            XQType pt = param.getXQTypeOrNone();
                            // Only inlined parameters take the argument's type, so only they can
                            // cause a conflict; other parameters keep typeMatch as it was.
                            if (isParameterInlined(param)) {
                                // only for functions inlined with set semantics
                                XQType at1 = exprArguments.get(argIx).getXQTypeOrNone();
                                XQType at2 = callArguments.get(argIx).getXQTypeOrNone();
                                // Both argument types are reduced against the declared parameter
                                // type first, so two arguments that both fall back to the
                                // parameter type count as equal.
                                at1 = calculateEffectiveType(pt, at1);
                                at2 = calculateEffectiveType(pt, at2);
                                typeMatch = at1.equalsIgnoreOccurrence(at2, new Comparator());
                            }
                            if (!typeMatch) {
                                continue loop;
                            }
                        }
                    }
                    // success
                    if (typeMatch) {
                        matchedFunctionCall = call;
                        break;
                    }
                }
                
                // first function call
                if (functionCalls.isEmpty()) {
                    functionCalls.add(expression);
                    return; // success next | done
                }
                
                // a matching call exists => use its function
                if (typeMatch) {
                    assert matchedFunctionCall != null;

                    // name conversion
                    if (!expression.getName().getValueKey().equals(matchedFunctionCall.getName().getValueKey())) {
                        expression.setName((QName) matchedFunctionCall.getName().cloneExpression(true));
                        assert matchedFunctionCall.getFunctionDeclarations().length == 1;
                        FunctionDecl newDecl = matchedFunctionCall.getFunctionDeclarations()[0];
                        expression.setFunctionDeclarations(new FunctionDecl[] { newDecl });
                        fixFunctionDependencies(newDecl);
                    }
                
                    return;
                }

                // assert: !typeMatch
                if (!typeMatch) {
                    // indicate function conflict
                    functionConflict = true;
                    
                    // split the conflicting function declarations !
                    
                    // create a new function name
                    QName name = decl.getName().cloneQName();
                    QName originalName = name.cloneQName();
                    
                    // find an unused name
                    int ix = 0;
                    // Tries suffixes until the name is unused. Example: for local part "f" with
                    // "f_0" already in scope, the loop tries "f_0", then "f_1", and keeps "f_1".
                    String prefix = name.getLocalPart();
                    do {
                        name.setLocalPart(prefix + '_' + ix++);
                    } while (staticContext.isInScopeFunction(name));
                    expression.setName((QName) name.cloneExpression(true));

                    // clone this function and add it to the static context
                    FunctionDecl clone = (FunctionDecl) decl.cloneExpression(true);
                    clone.setName(name);
                    clone.setOriginalName(originalName);
                    if (decl.getFunctionDependencies() != null) {
                        clone.setFunctionDependencies(new HashSet(decl.getFunctionDependencies()));
                    }
                    
                    // apply the new function parameter occurrences
                    applyParameterTypes(clone, expression);
                    
                    // add the function to the module
                    ModuleStaticContext moduleStaticContext = staticContext.getModuleOfFunction(originalName, expression.nrOfArguments());
                    assert moduleStaticContext != null;
                    moduleStaticContext.addFunction(clone);
                    // add this alias to the new function history
                    expression.setFunctionDeclarations(new FunctionDecl[] { clone });
                    // Recording the call lets later calls with the same argument typing reuse this
                    // alias instead of creating another one.
                    functionCalls.add(expression);
                    
                    // fix dependencies
                    fixFunctionDependencies(clone);
                    // Logs both signatures, original and alias, so the split can be traced.
                    if (logger.isLoggable()) {
                        StringBuffer buf = new StringBuffer();
                        buf.append(decl.getName());
                        buf.append('(');
                        for (int paramIx = 0; paramIx < decl.getParameters().size(); paramIx++) {
                            if (paramIx > 0) {
                                buf.append(',');
                            }
                            buf.append(decl.getParameters().get(paramIx));
                        }
                        buf.append(')');
                        String origDeclSig = buf.toString();
                        
                        buf = new StringBuffer();
                        buf.append(clone.getName());
                        buf.append('(');
                        for (int paramIx = 0; paramIx < clone.getParameters().size(); paramIx++) {
                            if (paramIx > 0) {
                                buf.append(',');
                            }
                            buf.append(clone.getParameters().get(paramIx));
                        }
                        buf.append(')');
                        String cloneDeclSig = buf.toString(); 
                        logger.log(
                                "Created for function "+origDeclSig+" the alias function "+cloneDeclSig);
                    }
                    // assert: decl != clonedDecl
                    decl = clone;
                }
            }
        }

        /**
         * @overrides
         */
        protected XQType typeFunctionCallInlined(FunctionCall expression, FunctionDecl decl, ArrayList types) throws XQueryException {
            // save values for recursive calls
            FunctionDecl saved = currentDecl;
            currentDecl = decl;
            boolean savedConflict = functionConflict;
            functionConflict = false;
            visitedDecls.add(decl);
            
            // calculate the function body result type
            XQType type = super.typeFunctionCallInlined(expression, decl, types);

            // did this function body contain a function conflict?
            if (functionConflict) {
                // Iterates over a copy because dependencies are removed from the live set inside
                // the loop. A dependency stays only if a recorded call with exactly its name has
                // this declaration as nearest enclosing function declaration.
                Iterator iter = new HashSet(currentDecl.getFunctionDependencies()).iterator();
                while (iter.hasNext()) {
                    FunctionDecl fd = (FunctionDecl) iter.next();
                    List l = (List) functionCalls.get(XFunction.getAlgebraName(fd));
                    boolean dependencyValid = false;
                    if (l != null) {
                        int len = l.size();
                        for (int ix = 0; ix < len; ix++) {
                            FunctionCall call = (FunctionCall) l.get(ix);
                            if (call.getName().getValueKey().equals(fd.getName().getValueKey())) {
                                Expression ancestor = call.getAncestor(Expression.FUNCTION_DECL);
                                if (ancestor == currentDecl) {
                                    dependencyValid = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Drops dependencies on functions that this body no longer calls under that
                    // name after renaming to aliases.
                    if (!dependencyValid) {
                        // remove all dependencies to not-applicable functions
                        currentDecl.getFunctionDependencies().remove(fd);
                    }
                }
            }
            
            // restore context
            currentDecl = saved;
            functionConflict = savedConflict;
            
            // keep results
            return type;
        }
        
        /**
         * Rewrites each inlined, typed parameter of decl to the effective type of the matching
         * argument of call. Parameters with an empty type or not inlined keep their declaration.
         */
        private void applyParameterTypes(FunctionDecl decl, FunctionCall call) throws XQueryException {
            assert decl != null;
            assert call != null;
            ExpressionList params = decl.getParameters();
            ExpressionList args = call.getArguments();
            for (int paramIx = 0; paramIx < params.size(); paramIx++) {
                Param param = (Param) params.get(paramIx);
                XQType pxqt = param.getXQTypeOrNone();
                if (!pxqt.isEmpty()) {
                    XQType axqt = args.get(paramIx).getXQTypeOrNone();
                    // There are only changed parameter sequence types possible
                    // if the parameter is inlined
                    if (isParameterInlined(param)) {
                        axqt = calculateEffectiveType(pxqt, axqt);
                        SequenceType at = ExprUtil.createSequenceType(axqt);
                        SequenceType pt = param.getTypeDeclaration();
                        // The declared occurrence indicator is kept unless the effective type is
                        // empty. Example: a parameter declared as xs:decimal* with an xs:integer
                        // argument, where integer matches decimal, becomes xs:integer*.
                        if (!axqt.isEmpty()) {
                            at.setOccurrenceIndicator(pt.getOccurrenceIndicator());
                        }
                        param.setTypeDeclaration(at);
                    }
                }
            }
        }
        
        /**
         * Records decl as called from the function currently being inlined; at top level, with
         * currentDecl null, nothing is recorded.
         */
        private void fixFunctionDependencies(FunctionDecl decl) {
            if (currentDecl != null) {
                Set dep = currentDecl.getFunctionDependencies();
                assert dep != null;
                dep.add(decl);
            }
        }

        /**
         * Chooses the type a parameter gets from an argument. Atomic parameters see the argument
         * atomized first; an empty argument type or one not matching the parameter yields the
         * parameter type, and a matching argument type is kept as the narrower choice.
         */
        private XQType calculateEffectiveType(
                XQType pt, XQType at) throws XQueryException {
            assert pt != null;
            assert at != null;
            if (pt.isAtomicType()) {
                at = fn_data(at);
            }
            if (at.isEmpty()) {
                return pt;
            } else if (XQType.typeMatch(at, pt)) {
                return at;
            } else {
                return pt;
            }
        }
        
        /**
         * Returns the live list for the call's algebra name, creating and storing an empty one on
         * first use, so callers can add to it directly.
         */
        private List getFunctionCalls(FunctionCall expression) throws XQueryException {
            assert expression != null;
            String name = XFunction.getAlgebraName(expression);
            List calls = (List) functionCalls.get(name);
            if (calls == null) {
                calls = new ArrayList();
                functionCalls.put(name, calls);
            }
            return calls;
        }
    }
   
   
    /**
     * Expression visitor to perform an internal check of the XQuery type
     * property of XQuery expression tree.
     * <pre>
     * # For each expression visited for which <code>TypeVisitor.exprHasXQType</code>
     * # is true, the XQuery type must not be null (checked only with assertions enabled).
     * </pre>
     */
    public static class CheckXQType extends AllExpressionVisitor implements AllExpressionVisitor.Functor {
        /**
         * Read once per class load: the check is a no-op unless assertions are enabled for
         * ContextFactory.
         */
        private static final boolean assertionsOff = !ContextFactory.class.desiredAssertionStatus();

        /**
         * Checks every declaration the static context visits, then the main query body. Always
         * returns true, so it can be called from inside an assert statement.
         */
        public static boolean checkXQType(StaticContext staticContext, Expression mainQueryBody) throws XQueryException {
            staticContext.visit(new StaticContext.DefaultVisitFunctor(new CheckXQType()), mainQueryBody);
            return true;
        }
        /**
         * Checks only the given expression tree; like the overload, always returns true.
         */
        public static boolean checkXQType(Expression expression) throws XQueryException {
            expression.accept(new CheckXQType());
            return true;
        }
        private CheckXQType() {
            // Registers this object as its own pre/post functor, so fPost runs for each expression
            // the visitor walks.
            setPrePostFunction(this);
        }

        public void fPre(Expression expression) throws XQueryException {
        }
        
        /**
         * Checks after the children have been visited. Only expression kinds that carry a type are
         * required to have one, and only when assertions are on.
         */
        public void fPost(Expression expression) throws XQueryException {
            if (TypeVisitor.exprHasXQType(expression.getExpressionKind()) &&
                    !assertionsOff) { 
                if (expression.getXQType() == null) {
                    throw new AssertionError("Expression kind "+expression.getExpressionName()+" has no XQType attached.");
                }
            }
        }
        
        /**
         * @override
         */
        public void visit(FunctionDecl expression) throws XQueryException {
            // For user-defined, non-external functions only the body is checked, skipping the
            // declaration's own parts; other declarations take the default visit.
            if (expression.isUserDefined() && !expression.isExternal()) {
                expression.getBody().accept(this);
            } else {
                super.visit(expression);
            }
        }
  }
    
    /**
     * Logs every declaration visited by the static context, then the main query body, each tagged
     * with the caller's message prefix; prepareLicensedQuery calls it after the first typing pass.
     */
    public static void logTypedQuery(final StaticContext staticContext, Expression mainQueryBody, final String msgPrefix) throws XQueryException {
        staticContext.visit(new StaticContext.VisitFunctor() {
            public void visit(Expression expression) throws XQueryException {
                expression.log(logger, msgPrefix+" user-defined declaration");
            }
        });
        mainQueryBody.log(logger, msgPrefix+" main query body");
    }
}
