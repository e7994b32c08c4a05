/*
 * Holds the per-query state that algebra building and plan building share while a query is
 * prepared: option values resolved from the static context and the mediator configuration, the
 * algebras and execution plans made so far, resources to close later, prolog variable reference
 * counts and several name generators. The setup order matters. setMediatorConfig must come before
 * setStaticContext, which resolves every option and seeds the reference counts. setTypeVisitor
 * comes after that, because it passes on a flag the options may have changed. finishUp ends
 * preparation: it releases the algebras and the static context and makes sure an expression
 * evaluator exists, and several mutators assert that they are not called after it.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.algebra.SourceIdentifier;
import com.qualabex.xquery.mediator.algebra.Statistics;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.mediator.plan.PlanPrepareContext;
import com.qualabex.xquery.mediator.projection.ProjectionRepository;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implements both the algebra-side and the plan-side preparation interfaces, so one instance is
 * passed through both phases and carries options and registries from one phase to the next.
 */
public class PrepareContextImpl implements AlgebraPrepareContext, PlanPrepareContext {
    public static final String MAIN = ":main:";
    private MediatorConnection connection;
    private MediatorConfig mediatorConfig;
    private StaticContext staticContext;
    private TypeVisitor typeVisitor;
    private SourceIdentifier sourceIdentifier;
    private VarNameGenerator algebraVarNameGenerator;
    private VarNameGenerator normalizationVarNameGenerator;
    /**
     * The flags and sizes below are defaults; handlePragmas overwrites one only when the matching
     * option is declared in the static context or the mediator configuration.
     */
    private boolean nestedLoop = false;
    private boolean inMemory = false;
    private boolean sqlExternalVariableSequences = true;
    /**
     * Both batch bounds come from one option, so they are always replaced together as a pair.
     */
    private int minBatchSize = 11;
    private int maxBatchSize = 100;
    private boolean xmlSingleSource = true;
    private boolean xmlStreaming = true;
    /**
     * Stays null unless a streaming-factory option is declared, and no value is checked when one
     * is.
     */
    private String xmlStreamingFactory = null; 
    private boolean documentProjection = true;
    private boolean documentProjectionInterning = true;
    private boolean detectXPST0005 = true;
    private boolean preserveIdentity = true;
    private int builderSize = 100;
    /**
     * Counter handed out by nextStreamingAdaptorSourceIx, so each caller gets a distinct index
     * starting at 0.
     */
    private int nextStreamingAdaptorSourceIx = 0;
    /**
     * passthrough and forcePassthrough are both derived from a single string option in
     * handlePragmas.
     */
    private boolean passthrough = true;
    private boolean forcePassthrough = false;
    private boolean noRewriteRules = false;
    /**
     * Null unless a serialization option exists in either the configuration or the static context.
     */
    private Properties serializationParameters;
    private boolean saxonLazyConstructionMode = true;

    /**
     * Created lazily by getExpressionEvaluator, or at the latest by finishUp, so it is non-null
     * once preparation has finished.
     */
    public ExpressionEvaluator expressionEvaluator;

    /**
     * Keyed by algebra name; finishUp sets it to null, which is why every algebra accessor asserts
     * that preparation is not finished.
     */
    private Map algebras;
    /**
     * Keyed by plan name and, unlike the algebras, kept after finishUp so plans can still be
     * looked up.
     */
    private Map plans;
    /**
     * Allocated on the first added resource, so it stays null when nothing was registered.
     */
    private List executionContextResources;
    private boolean finishedUp;
    /**
     * Keyed by the local part of each variable name; it is only allocated when the static context
     * has at least one prolog variable.
     */
    private Map variableReferenceCount;
    private boolean loopInvariantInlineForJoin = false;
    private boolean loopInvariantNoInlineForJoin = false;
    private boolean hasSQLExtensionFunctions = false;
    private ProjectionRepository projectionRepository;
    private boolean inlineFunctions = true;
    /**
     * A non-null value switches on explain mode; isExplain and the evaluator creation both test
     * only whether it is null.
     */
    private Properties planexplain = null;
    private boolean stableFileCollection = false;
    private VarNameGenerator streamNameGenerator;
    private Set allExternalVariablesUsedOnce;
    private boolean conditionalPathEvaluation = false;
    private boolean automaticUpdate = false;
    private boolean isSqlUpdate = false;
    private boolean isXufUpdate = false;
    private UpdateBatchContext updateBatchContext = null;
    /**
     * Accumulates the union of all sets passed to addAllXufVariables during preparation.
     */
    private Set xufVariables = new HashSet();
    private SourceId sourceId;
    private boolean isSupported;
    /**
     * Starts as the shared immutable empty map, so isPassThroughFunctionDecl is false until a map
     * is set.
     */
    private Map allPassThroughFunctionDecl;
    private Statistics statistics;
    /**
     * Starts as the shared immutable empty map; addDefaultVariableDeclaration swaps in a HashMap
     * on its first insert.
     */
    private Map allDefaultVariableDeclaration;

    /**
     * Gives each name generator its own prefix and leaves config, static context and type visitor
     * unset; a caller using this constructor must then call setMediatorConfig, setStaticContext
     * and setTypeVisitor in that order.
     */
    public PrepareContextImpl() {
        this.algebraVarNameGenerator = new VarNameGenerator("A");
        this.normalizationVarNameGenerator = new VarNameGenerator("mnrm");
        this.algebras = new HashMap();
        this.plans = new HashMap();
        this.expressionEvaluator = null;
        this.streamNameGenerator = new VarNameGenerator("STREAM"); 
        this.allPassThroughFunctionDecl = Collections.EMPTY_MAP;
        this.allDefaultVariableDeclaration = Collections.EMPTY_MAP;
    }

    public PrepareContextImpl(MediatorConnection connection, StaticContext staticContext, TypeVisitor typeVisitor) throws XQueryException {
        this();
        assert staticContext != null;
        assert typeVisitor != null;
        assert connection != null;
        assert connection.getMediatorConfig() != null;
        this.connection = connection;
        // The order of these three calls is required: setStaticContext asserts the config is
        // already present and reads options from it, and setTypeVisitor forwards detectXPST0005,
        // which handlePragmas may just have changed.
        setMediatorConfig(connection.getMediatorConfig());
        setStaticContext(staticContext);
        setTypeVisitor(typeVisitor);
    }

    @Override
    public MediatorConnection getConnection() {
        return this.connection;
    }

    /**
     * May be set only once and only before finishUp; the option lookups in handlePragmas depend on
     * it.
     */
    public void setMediatorConfig(MediatorConfig mediatorConfig) {
        assert mediatorConfig != null;
        assert this.mediatorConfig == null;
        assert !this.finishedUp;
        this.mediatorConfig = mediatorConfig;
    }

    public void setStaticContext(StaticContext staticContext) {
        assert this.mediatorConfig != null;
        assert staticContext != null;
        assert this.staticContext == null;
        assert !this.finishedUp;
        StaticContext oldStaticContext = this.staticContext;
        this.staticContext = staticContext;

        // Passing the instance already held returns early, so options are not resolved again and
        // reference counts are not reset.
        if (oldStaticContext == staticContext) {
            return;
        }
        // Must run after the field assignment above, because every option lookup reads
        // this.staticContext.
        handlePragmas();

        Iterator iter = staticContext.getPrologVariables();
        // With no prolog variables the map stays null, and any later reference-count call then
        // fails its non-null assertion.
        if (iter.hasNext()) {
            variableReferenceCount = new HashMap();
            while (iter.hasNext()) {
                VarDecl vd = (VarDecl)iter.next();
                // Every prolog variable starts at 0; two variables with the same local part in
                // different namespaces share one entry, since only the local part is used as key.
                variableReferenceCount.put(vd.getName().getLocalPart(), new Integer(0));
            }
        }
    }

    @Override
    public StaticContext getStaticContext() {
        return this.staticContext;
    }

    /**
     * The XPST0005 flag is pushed into the visitor before it is stored, so the visitor reflects
     * the resolved option rather than the default.
     */
    public void setTypeVisitor(TypeVisitor typeVisitor) {
        assert typeVisitor != null;
        assert this.typeVisitor == null;
        assert !this.finishedUp;
        typeVisitor.setXP0005Flag(this.detectXPST0005);
        this.typeVisitor = typeVisitor;
    }

    @Override
    public TypeVisitor getTypeVisitor() {
        return this.typeVisitor;
    }

    @Override
    public VarNameGenerator getAlgebraVarNameGenerator() {
        return this.algebraVarNameGenerator;
    }

    public VarNameGenerator getNormalizationVarNameGenerator() {
        return this.normalizationVarNameGenerator;
    }
    
    public VarNameGenerator getStreamNameGenerator() {
        return this.streamNameGenerator;
    }    

    @Override
    public boolean getNestedLoop() {
        return this.nestedLoop;
    }

    @Override
    public boolean getInMemory() {
        return this.inMemory;
    }

    @Override
    public boolean getSqlExternalVariableSequences() {
        return this.sqlExternalVariableSequences;
    }

    /**
     * Lower bound of the batch size range; handlePragmas asserts that it is non-negative and not
     * above the upper bound.
     */
    public int getMinBatchSize() {
        return this.minBatchSize;
    }

    public int getMaxBatchSize() {
        return this.maxBatchSize;
    }

    @Override
    public boolean getXMLSingleSource() {
        return this.xmlSingleSource;
    }

    @Override
    public boolean getXMLStream() {
        return this.xmlStreaming;
    }

    @Override
    public String getXMLStreamingFactory() {
        return this.xmlStreamingFactory;
    }
    
    public boolean getDetectXPST0005() {
        return this.detectXPST0005;
    }

    public boolean getPreserveIdentity() {
        return this.preserveIdentity;
    }

    /**
     * False only when the pass-through option equals "no" in any letter case; any other value, or
     * no option, leaves it true.
     */
    public boolean getPassthrough() {
        return this.passthrough;
    }

    /**
     * True only for the value "force", in which case getPassthrough is also true.
     */
    public boolean getForcedPassthrough() {
        return this.forcePassthrough;
    }

    public boolean getNoRewriteRules() {
        return this.noRewriteRules;
    }

    public boolean getDocumentProjection() {
        return this.documentProjection;
    }

    public boolean getDocumentProjectionInterning() {
        return this.documentProjectionInterning;
    }

    public Properties getSerializationParameters() {
        return this.serializationParameters;
    }

    public int getBuilderSize() {
        return this.builderSize;
    }

    /**
     * Uses the algebra's own name as key, so adding a second algebra with the same name replaces
     * the first.
     */
    @Override
    public void addAlgebra(com.qualabex.xquery.mediator.algebra.Algebra algebra) {
        assert algebra != null;
        assert !this.finishedUp;
        this.algebras.put(algebra.getName(), algebra);
    }

    @Override
    public com.qualabex.xquery.mediator.algebra.Algebra getAlgebra(String name) {
        // The assertion matters because the map is null after finishUp.
        assert !this.finishedUp;
        return (com.qualabex.xquery.mediator.algebra.Algebra)this.algebras.get(name);
    }

    @Override
    public Iterator getAlgebras() {
        assert !this.finishedUp;
        // Iterates the algebra names, not the algebras; callers fetch each one with getAlgebra.
        return this.algebras.keySet().iterator();
    }

    @Override
    public int getNrOfAlgebras() {
        assert !this.finishedUp;
        return this.algebras.size();
    }

    @Override
    public com.qualabex.xquery.mediator.algebra.Algebra removeAlgebra(String name) {
        assert !this.finishedUp;
        // Returns the removed algebra, or null when no algebra had that name.
        return (com.qualabex.xquery.mediator.algebra.Algebra)this.algebras.remove(name);
    }

    /**
     * Creates the evaluator on first use from the builder size, the lazy construction mode and the
     * explain flag; the update flag is true only when the query is XUF-updating and explain mode
     * is off. For example, an updating query with an explain option gets false. The first call
     * must happen while the static context is still set, which finishUp guarantees by creating the
     * evaluator before clearing it.
     */
    @Override
    public ExpressionEvaluator getExpressionEvaluator() {
        if (this.expressionEvaluator == null)
            this.expressionEvaluator = new ExpressionEvaluator(this.builderSize, saxonLazyConstructionMode, planexplain != null,
                    staticContext.isXufUpdating() && planexplain == null);
        return this.expressionEvaluator;
    }

    /**
     * A plan added under an existing name replaces the earlier one.
     */
    @Override
    public void addPlan(String name, ExecutionPlanImpl plan) {
        assert name != null;
        assert plan != null;
        assert !this.finishedUp;
        this.plans.put(name, plan);
    }

    @Override
    public ExecutionPlanImpl getPlan(String name) {
        // Still usable after finishUp, because the plans map is never cleared.
        return (ExecutionPlanImpl)this.plans.get(name);
    }

    /**
     * Resources are kept in insertion order in a list that is created on first use.
     */
    @Override
    public void addExecutionContextResource(ClosableResource resource) {
        assert resource != null;
        assert !this.finishedUp;
        if (this.executionContextResources == null)
            this.executionContextResources = new ArrayList();
        this.executionContextResources.add(resource);
    }

    public Map getPlans() {
        return this.plans;
    }

    /**
     * Returns null when no resource was ever added, not an empty list.
     */
    public List getExecutionContextResources() {
        return this.executionContextResources;
    }

    /**
     * @return Returns the sourceIdentifier.
     */
    @Override
    public SourceIdentifier getSourceIdentifier() {
        return this.sourceIdentifier;
    }

    /**
     * @param sourceIdentifier The sourceIdentifier to set.
     */
    public void setSourceIdentifier(SourceIdentifier sourceIdentifier) {
        assert !this.finishedUp;
        this.sourceIdentifier = sourceIdentifier;
    }

    /**
     * The flag is set first so the assertions in the mutators reject any later change. An
     * evaluator that already exists gets static analysis against the static context. When none
     * exists, a fresh one is built with the same arguments as in getExpressionEvaluator, without
     * that analysis call. Both branches read staticContext, so clearing it must come last.
     */
    public void finishUp() throws XQueryException {
        this.finishedUp = true;
        this.algebras = null;
        if (this.expressionEvaluator != null)
            this.expressionEvaluator.doStaticAnalysis(this.staticContext);
        else this.expressionEvaluator = new ExpressionEvaluator(this.builderSize, saxonLazyConstructionMode, planexplain != null,
                staticContext.isXufUpdating() && planexplain == null);
        this.staticContext = null;
    }

    @Override
    public boolean getLoopInvariantInlineForJoin() {
        return this.loopInvariantInlineForJoin;
    }

    @Override
    public boolean getLoopInvariantNoInlineForJoin() {
        return this.loopInvariantNoInlineForJoin;
    }

    public boolean getInlineFunctions() {
        return this.inlineFunctions;
    }

    @Override
    public boolean isExplain() {
        // Explain mode depends only on whether an explain option was found, whatever properties it
        // holds.
        return this.planexplain != null;
    }

    @Override
    public Properties getExplainOptions() {
        return this.planexplain;
    }

    public boolean isStableFileCollection() {
        return this.stableFileCollection;
    }

    public boolean getConditionalPathEvaluation() {
        return this.conditionalPathEvaluation;
    }

    @Override
    public boolean getAutomaticUpdate() {
        return this.automaticUpdate;
    }

    /**
     * Handle the pragmas from the static context and the mediator configuration.
     */
    private void handlePragmas() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        assert !this.finishedUp;
        OptionDecl option = getPragmaJoinAlgorithm();
        if (option != null) {
            Integer algorithm = (Integer)option.getTypedValue();
            assert algorithm != null;
            // Both join flags are overwritten together: 1 sets nestedLoop only, 0 sets inMemory
            // only, and any other number, for example 2, clears both.
            this.nestedLoop = algorithm.intValue() == 1;
            this.inMemory = algorithm.intValue() == 0;
        }
        option = getPragmaSqlExternalVariableSequences();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.sqlExternalVariableSequences = allowed.booleanValue();
        }
        option = getPragmaBatchSize();
        if (option != null) {
            // The batch size option carries a two-element array of minimum and maximum; for
            // example [5, 50] gives minBatchSize 5 and maxBatchSize 50.
            Integer[] minmax = (Integer[])option.getTypedValue();
            assert minmax != null;
            assert minmax.length == 2;
            assert minmax[0].intValue() <= minmax[1].intValue();
            assert minmax[0].intValue() >= 0;
            assert minmax[0].intValue() >= 0;
            this.minBatchSize = minmax[0].intValue();
            this.maxBatchSize = minmax[1].intValue();
        }
        option = getPragmaXMLSingleSource();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.xmlSingleSource = allowed.booleanValue();
        }
        option = getPragmaXMLStreaming();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.xmlStreaming = allowed.booleanValue();
        }
        option = getPragmaXMLStreamingFactory();
        // Unlike the other options, the factory value is stored without a non-null assertion, so a
        // declared option may still leave it null.
        if (option != null) 
         this.xmlStreamingFactory = (String)option.getTypedValue();         
        
        option = getPragmaDetectXPST0005();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.detectXPST0005 = allowed.booleanValue();
        }
        option = getPragmaPreserveIdentity();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.preserveIdentity = allowed.booleanValue();
        }
        option = getPragmaPassthrough();
        if (option != null) {
            String value = (String)option.getTypedValue();
            assert value != null;
            // Case-insensitive: "no" gives passthrough false and force false, "Force" gives both
            // true, and any other string such as "yes" gives passthrough true and force false.
            this.passthrough = !value.equalsIgnoreCase("no");
            this.forcePassthrough = value.equalsIgnoreCase("force");
        }
        option = getPragmaNoRewriteRules();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.noRewriteRules = allowed.booleanValue();
        }
        option = getPragmaLoopInvariants();
        if (option != null) {
            Integer algorithm = (Integer)option.getTypedValue();
            assert algorithm != null;
            // As with the join algorithm, both flags are overwritten: 2 sets the first, 3 sets the
            // second, and any other number clears both.
            this.loopInvariantInlineForJoin = algorithm.intValue() == 2;
            this.loopInvariantNoInlineForJoin = algorithm.intValue() == 3;
        }
        option = getPragmaDocumentProjection();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.documentProjection = allowed.booleanValue();
        }
        option = getPragmaDocumentProjectionInterning();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.documentProjectionInterning = allowed.booleanValue();
        }
        // serialization parameters: static context values are merged over the configured ones
        option = this.mediatorConfig.getOption(StaticContext.OPTION_SERIALIZE);
        if (option != null) {
            this.serializationParameters = (Properties)option.getTypedValue();
            option = this.staticContext.getOption(StaticContext.OPTION_SERIALIZE);
            if (option != null) {
                // The configured Properties are cloned before the static context values are put
                // in, so the configuration's own object is not changed. For example, config
                // {method=xml, indent=yes} merged with query {indent=no} gives {method=xml,
                // indent=no}. When only the static context has the option, its object is used
                // directly without a copy.
                this.serializationParameters = (Properties)this.serializationParameters.clone();
                this.serializationParameters.putAll((Properties)option.getTypedValue());
            }
        }
        else {
            option = this.staticContext.getOption(StaticContext.OPTION_SERIALIZE);
            if (option != null) {
                this.serializationParameters = (Properties)option.getTypedValue();
            }
        }
        option = getPragmaBuilderSize();
        if (option != null) {
            Integer size = (Integer)option.getTypedValue();
            assert size != null;
            this.builderSize = size.intValue();
        }
        option = getSaxonLazyConstructionMode();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.saxonLazyConstructionMode = allowed.booleanValue();
        }
        option = getPragmaInlineFunctions();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.inlineFunctions = allowed.booleanValue();
        }
        option = getPragmaExplain();
        // A declared explain option always switches explain mode on; there is no value that turns
        // it off again.
        if (option != null) {
            Properties allowed = (Properties)option.getTypedValue();
            assert allowed != null;
            this.planexplain = allowed;
        }
        option = getPragmaStableFileCollection();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.stableFileCollection = allowed.booleanValue();
        }
        option = getPragmaConditionalPathEvaluation();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.conditionalPathEvaluation = allowed.booleanValue();
        }
        option = getPragmaAutomaticUpdate();
        if (option != null) {
            Boolean allowed = (Boolean)option.getTypedValue();
            assert allowed != null;
            this.automaticUpdate = allowed.booleanValue();
        }
    }

    /**
     * Each getPragma helper follows the same rule: an option in the static context wins, the
     * mediator configuration is used only as a fallback, and null means neither declares it.
     */
    private OptionDecl getPragmaDetectXPST0005() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_DETECT_XPST0005);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_DETECT_XPST0005);
        return option;
    }

    private OptionDecl getPragmaJoinAlgorithm() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_JOIN_ALGORITHM);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_JOIN_ALGORITHM);
        return option;
    }

    private OptionDecl getPragmaSqlExternalVariableSequences() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_SQL_EXTERNAL_VARIABLE_SEQUENCES);
        return option;
    }

    private OptionDecl getPragmaBatchSize() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_BATCHSIZE);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_BATCHSIZE);
        return option;
    }

    private OptionDecl getPragmaXMLSingleSource() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_XML_SINGLESOURCE);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_XML_SINGLESOURCE);
        return option;
    }

    private OptionDecl getPragmaXMLStreaming() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_XML_STREAMING);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_XML_STREAMING);
        return option;
    }

    private OptionDecl getPragmaXMLStreamingFactory() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_XML_STREAMING_FACTORY);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_XML_STREAMING_FACTORY);
        return option;
    }    
    
    private OptionDecl getPragmaPreserveIdentity() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_PRESERVE_IDENTITY);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_PRESERVE_IDENTITY);
        return option;
    }

    private OptionDecl getPragmaPassthrough() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_PASS_THROUGH);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_PASS_THROUGH);
        return option;
    }

    private OptionDecl getPragmaNoRewriteRules() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_NO_REWRITERULES);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_NO_REWRITERULES);
        return option;
    }

    private OptionDecl getPragmaLoopInvariants() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_LOOPINVARIANTS);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_LOOPINVARIANTS);
        return option;
    }

    private OptionDecl getPragmaDocumentProjection() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INDEX);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INDEX);
        return option;
    }

    private OptionDecl getPragmaDocumentProjectionInterning() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_XML_DOCUMENT_PROJECTION_INTERNING_INDEX);
        return option;
    }

    private OptionDecl getPragmaBuilderSize() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_BUILDERSIZE);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_BUILDERSIZE);
        return option;
    }

    private OptionDecl getSaxonLazyConstructionMode() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_SAXON_LAZY_CONSTRUCTION_MODE);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_SAXON_LAZY_CONSTRUCTION_MODE);
        return option;
    }

    private OptionDecl getPragmaInlineFunctions() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_INLINE);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_INLINE);
        return option;
    }

    private OptionDecl getPragmaExplain() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_PLANEXPLAIN);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_PLANEXPLAIN);
        return option;
    }

    private OptionDecl getPragmaStableFileCollection() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_STABLE_FILE_COLLECTION);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_STABLE_FILE_COLLECTION);
        return option;
    }

    private OptionDecl getPragmaConditionalPathEvaluation() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_CONDITIONAL_PATH_EVALUATION);
        return option;
    }

    private OptionDecl getPragmaAutomaticUpdate() {
        assert this.staticContext != null;
        assert this.mediatorConfig != null;
        OptionDecl option = this.staticContext.getOption(StaticContext.OPTION_MEDIATOR_AUTOMATIC_UPDATE);
        if (option != null)
            return option;
        option = this.mediatorConfig.getOption(StaticContext.OPTION_MEDIATOR_AUTOMATIC_UPDATE);
        return option;
    }

    @Override
    public void increaseReferenceCount(String qname, int increment) {
        assert qname != null;
        assert this.variableReferenceCount != null;
        Integer count = getReferenceCount(qname);
        assert count != null;
        this.variableReferenceCount.put(qname, new Integer(count.intValue()+increment));
    }

    @Override
    public Integer getReferenceCount(String qname) {
        assert qname != null;
        assert this.variableReferenceCount != null;
        Integer refCount = (Integer)this.variableReferenceCount.get(qname);
        if (refCount == null) {
            refCount = new Integer(0);
            this.variableReferenceCount.put(qname, refCount);
        }
        return refCount;
    }

    @Override
    public boolean hasSQLExtensionFunctions() {
        return this.hasSQLExtensionFunctions;
    }

    @Override
    public void setSQLExtensionFunctions(boolean enable) {
        this.hasSQLExtensionFunctions = enable;
    }

    @Override
    public ProjectionRepository getProjectionRepository() {
        return this.projectionRepository;
    }

    public void setProjectionRepository(ProjectionRepository projectionRepository) {
        this.projectionRepository = projectionRepository;
    }

    /**
     * Null until setAllExternalVariablesUsedOnce has been called.
     */
    public Set getAllExternalVariablesUsedOnce(){
        return allExternalVariablesUsedOnce;
    }

    public void setAllExternalVariablesUsedOnce(Set allExternalVariablesUsedOnce){
        assert allExternalVariablesUsedOnce != null;
        this.allExternalVariablesUsedOnce = allExternalVariablesUsedOnce;
    }

    @Override
    public boolean isSqlUpdate() {
        return this.isSqlUpdate;
    }

    @Override
    public boolean isXufUpdatingBody() {
        return this.isXufUpdate;
    }

    public void setSqlUpdate(boolean isSqlUpdate) {
        this.isSqlUpdate = isSqlUpdate;
    }

    @Override
    public void setXufUpdatingBody(boolean isXufUpdate) {
        this.isXufUpdate = isXufUpdate;
    }

    @Override
    public UpdateBatchContext getUpdateBatchContext() {
        return this.updateBatchContext;
    }

    /**
     * May be set only once, and only with a non-null context.
     */
    public void setUpdateBatchContext(UpdateBatchContext updateBatchContext) {
        assert updateBatchContext != null;
        assert this.updateBatchContext == null;
        this.updateBatchContext = updateBatchContext;
    }

    @Override
    public int nextStreamingAdaptorSourceIx() {
        return this.nextStreamingAdaptorSourceIx++;
    }

    @Override
    public Set getAllXufVariables() {
        return this.xufVariables;
    }

    @Override
    public void addAllXufVariables(Set xufVars) {
        if (xufVars != null)
            xufVariables.addAll(xufVars);
    }

    @Override
    public SourceId getSourceId() {
        return this.sourceId;
    }

    @Override
    public void setSourceId(SourceId sourceId) {
        assert !sourceId.isStream();
        this.sourceId = sourceId;
    }

    @Override
    public boolean isSupported() {
        return isSupported;
    }

    @Override
    public void setSupported(boolean isSupported) {
        assert (isSupported && sourceId != SourceId.SOURCEID_NONE) || !isSupported; 
        this.isSupported = isSupported;
    }

    public boolean isPassThroughFunctionDecl() {
        // True as soon as any pass-through function declaration has been set in the map.
        return !this.allPassThroughFunctionDecl.isEmpty();
    }

    public Map getAllPassThroughFunctionDecl() {
        return this.allPassThroughFunctionDecl;
    }

    /**
     * Replaces the map reference as given, so later changes to the caller's map are visible here.
     */
    public void setAllPassThroughFunctionDecl(Map allPassThroughFunctionDecl) {
        assert allPassThroughFunctionDecl != null;
        this.allPassThroughFunctionDecl = allPassThroughFunctionDecl;
    }

    public Statistics getStatistics() {
        return this.statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    /**
     * Accepts only a literal or a call recognised as fn:true or fn:false as the default value. The
     * identity check against the shared empty map is needed because that map is immutable, so the
     * first insert swaps in a private HashMap. A second call with an equal QName replaces the
     * earlier expression.
     */
    public void addDefaultVariableDeclaration(QName name, Expression expression) {
        assert name != null;
        assert expression != null;
        assert expression.getExpressionKind() == Expression.LITERAL || 
        ExprUtil.isFnTrue(expression) || ExprUtil.isFnFalse(expression);

        if(allDefaultVariableDeclaration == Collections.EMPTY_MAP) {
            allDefaultVariableDeclaration = new HashMap();
        }

        allDefaultVariableDeclaration.put(name, expression);
    }

    /**
     * Returns the immutable empty map until the first default has been added, so callers must not
     * insert into it directly.
     */
    public Map getAllDefaultVariableDeclaration() {
        return allDefaultVariableDeclaration;
    }
}
