package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.CollectionURIResolver;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.Platform;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.UpdatingURIResolver;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.algebra.AlgebraUtil;
import com.qualabex.xquery.mediator.projection.ProjectionRepository;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ExecutionPlanSequence;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResourceManager;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;

/**
 * Implementation of a closable ExecutionContext.
 *
 * @see ExecutionContext
 */
public class ExecutionContextImpl extends ClosableResourceManager implements
                                                                  ExecutionContext
{
    /** Host mediator connection object. */
    private MediatorConnection connection;
    /** Base URI of the query. */
    private String baseURI;
    /** Mapping from names to plans. */
    private Map plans;
    /** The main execution plan. */
    private ExecutionPlan mainPlan;
    /** Expression evaluator for this execution plan. */
    private ExpressionEvaluator expressionEvaluator;
    /** Variable declarations for this execution context, maps name to VarDecl. */
    private Map variableDeclarations;
    /** Maps variable name (without namespace prefix) to a Sequence. */
    private Map globalVariableValues;
    /** Mapping of expression to be evaluated to location. */
    private Map expressionLocationMapping;
    /** Prepared statement cache. */
    private Map preparedStatementCache;
    /** Default object model factory. */
    private ObjectModelFactory defaultOMF;
    /** Output parameters. */
    private Properties serializationParameters;

    /** Size of a builder. */
    private final int builderSize;
    /** Streaming factory id. */
    private final String xmlStreamingFactoryId;
    /** Streaming factory in use. */
    private javax.xml.stream.XMLInputFactory xmlStreamingFactory = null;
    /** Document uri resolver. */
    private DDXQCustomURIResolver documentURIResolver;
    /** Collection uri resolver. */
    private CollectionURIResolver collectionURIResolver;
    /** Updating uri resolver. */
    private UpdatingURIResolver updatingURIResolver;
    /** Platform. */
    private Platform platform;
    /** Projection repository. */
    private ProjectionRepository projectionRepository;
    /** Indicates whether this is an (SQL)update context */
    private boolean isSqlUpdate;
    /** Update batch context. */
    private UpdateBatchContext updateBatchContext;
    /** Static type of the expression. */
    private XQType staticType;
    /** Is the file collection stable. */
    private boolean stableFileCollection;
    /** Pending update list stack. */
    private UnsynchronizedStack pullStack = new UnsynchronizedStack();
    /** List of roots that need to be updated when the source value changes (auto-put). */
    private ArrayList putList = new ArrayList();
    /** Set of XF Update Variables. */
    private Set xufVariables;
    /** Actual Set of Copy Variables. */
    private UnsynchronizedStack copyStack = new UnsynchronizedStack();
    /** All document info - existing and newly created. */
    private Set allDocumentInfo;
    /** Is the update-body an xuf update body? */
    private boolean isXufUpdatingBody;
    /** HTTP Session context. */
    private HTTPContext httpContext;

    /**
     * Constructor.
     *
     * @param connection              host connection.
     * @param prepareContext          prepare context.
     * @param staticType              static type of expression.
     *
     * @exception XQueryException     on evaluation error.
     */
    public ExecutionContextImpl(MediatorConnection connection,
                                PrepareContextImpl prepareContext,
                                XQType staticType)
        throws XQueryException
    {
        // Copies the prepared query's plans, resolvers and flags, binds every prolog variable,
        // then prepares each plan for execution. All three arguments must be non-null.
        assert connection != null;
        assert prepareContext != null;
        assert staticType != null;

        // reference the prepared queries
        plans = prepareContext.getPlans();
        StaticContext s = prepareContext.getStaticContext();
        this.connection = connection;
        this.staticType = staticType;
        baseURI = s.getBaseURI();
        builderSize = prepareContext.getBuilderSize();
        xmlStreamingFactoryId = prepareContext.getXMLStreamingFactory();
        expressionEvaluator = prepareContext.getExpressionEvaluator();
        projectionRepository = prepareContext.getProjectionRepository();
        expressionLocationMapping = s.getExpressionLocationMapping();
        // getPlatform reads expressionEvaluator, so the evaluator must be assigned before this
        // step. Otherwise the platform would be built from a default configuration instead of the
        // evaluator's.
        documentURIResolver =
            new DDXQCustomURIResolver(
                connection.getMediatorConfig().getDocumentUriResolver(),
                getPlatform());
        collectionURIResolver = s.getCollectionURIResolver();
        updatingURIResolver = s.getUpdatingURIResolver();
        // The main query is stored in the plan map under the name ":main:". getPlan returns null
        // if no plan has that name.
        mainPlan = getPlan(":main:");
        // Resources collected by the prepare context are handed to this context's resource
        // manager, so clear and close act on them.
        setClosableResources(prepareContext.getExecutionContextResources());
        // Set the sql update flag
        isSqlUpdate = prepareContext.isSqlUpdate();
        // Set the update context
        updateBatchContext = isSqlUpdate ? prepareContext.getUpdateBatchContext() : null;
        // Set the file stability
        stableFileCollection = prepareContext.isStableFileCollection();
        // Set the set of all XQFull Update variable names.
        xufVariables = prepareContext.getAllXufVariables();
        // Document info is only tracked when automatic update is on. Otherwise getAllDocumentInfo
        // returns null.
        allDocumentInfo = prepareContext.getAutomaticUpdate() ? new HashSet() : null;
        isXufUpdatingBody = prepareContext.isXufUpdatingBody();

        // An HTTP context exists only for HTTP queries. close releases it only when it was
        // created.
        if (AlgebraUtil.isHttp(prepareContext))
        {
            httpContext = new HTTPContext();
        }

        // bind the globals declarations
        Iterator iter = s.getPrologVariables();
        // With no prolog variables, both maps are the shared immutable empty map. No external
        // variable can then be declared, so bindExternalVariable has nothing to write to them.
        if (!iter.hasNext())
        {
            variableDeclarations = Collections.EMPTY_MAP;
            globalVariableValues = Collections.EMPTY_MAP;
        }
        else
        {
            variableDeclarations = new HashMap();
            globalVariableValues = new HashMap();
            while (iter.hasNext())
            {
                VarDecl vd = (VarDecl) iter.next();
                String qname = vd.getName().getLocalPart();
                // External variables are keyed by their original name's value key in
                // variableDeclarations, but by local name in globalVariableValues. Their value
                // stays null until bindExternalVariable supplies one.
                if (vd.isExternal())
                {
                    variableDeclarations.put(vd.getOriginalName().getValueKey(),
                                             vd);
                    globalVariableValues.put(qname, null);
                }
                else
                {
                    // query
                    ExecutionPlanImpl plan = getPlan(qname);
                    // A non-external variable is evaluated by the plan stored under its local
                    // name. A variable without such a plan is skipped and stays absent from
                    // globalVariableValues.
                    if (plan == null)
                        continue; // Shouldn't happen.
                    prepareContext.getReferenceCount(qname);
                    boolean isReferencedOnce = false;
                    // value
                    XQType t = vd.getXQTypeOrNone();
                    int occurence = Utils.getOccurrence(t);
                    MappedExpressionLocation loc =
                        new MappedExpressionLocation(
                            vd,
                            s.getModuleOfVariable(vd.getName())
                                .getLocationURI(),
                            2,
                            qname,
                            -1);
                    Sequence value =
                        new ExecutionPlanSequence(
                            this,
                            plan,
                            isReferencedOnce,
                            occurence,
                            t.toDisplayType().toString(),
                            loc);
                    // bind it to the execution plans
                    Iterator planIter = getPlans();
                    // The same Sequence object is bound into every plan, the global map and the
                    // evaluator, so all of them share one value.
                    while (planIter.hasNext())
                    {
                        ExecutionPlanImpl p =
                            (ExecutionPlanImpl) planIter.next();
                        p.bindGlobalVariable(qname, value);
                    }
                    // bind it to the map
                    globalVariableValues.put(qname, value);
                    // bind it in the expression evaluator
                    String name = qname;
                    ModuleStaticContext m =
                        s.getModuleOfVariable(vd.getName());
                    // Variables of a module with a URI are bound in the evaluator as "{uri}local".
                    // For example, module "urn:m" and local name "x" give "{urn:m}x". Without a
                    // module URI the bare local name is used.
                    if (m.getModuleURI() != null)
                        name = '{' + m.getModuleURI() + '}' + name;
                    expressionEvaluator.bindGlobalVariable(name, value, false);
                }
            }
            // Make unmodifiable
            variableDeclarations =
                Collections.unmodifiableMap(variableDeclarations);
        }
        // free memory for GC
        s = null;
        iter = null;

        // Plans are prepared last: after all globals are bound, the prepare context is finished,
        // and the evaluator points at this context.
        prepareContext.finishUp();
        expressionEvaluator.setExecutionContext(this);

        // give each execution plan an execution plan context
        Logger logger =
            LogManager.getInstance().comEllefenXqueryMediatorPlan;
        // The logger is set to null when logging is disabled, so serializing each plan is skipped
        // entirely.
        logger = logger.isLoggable() ? logger : null;
        PrepareForExecutionPlanVisitor visitor =
            new PrepareForExecutionPlanVisitor(this);
        // Every named plan, not only the main one, is visited, so each one has its execution state
        // before any query runs.
        Iterator i = plans.values().iterator();
        while (i.hasNext())
        {
            ExecutionPlanImpl plan = (ExecutionPlanImpl) i.next();
            plan.getRoot().accept(visitor);
            if (logger != null)
                logger.log(
                    ExecutionPlanSerializer.GetString(plan, "EXECUTIONPLAN"));
        }
    }

    /**
     * For internal usage only.
     *
     * @param connection              host mediator connection.
     * @param mainExecutionPlan       main query.
     * @param staticType              type of expression.
     */
    public ExecutionContextImpl(
        MediatorConnection connection,
        ExecutionPlan mainExecutionPlan,
        XQType staticType)
    {
        // This constructor has no prepare context. There are no named plans, no evaluator and no
        // resolvers, and globalVariableValues and xufVariables stay null. Only the main plan is
        // meant to be run. It is registered as a closable resource so that it is closed with this
        // context.
        assert connection != null;
        assert mainExecutionPlan != null;
        assert staticType != null;
        this.connection = connection;
        this.staticType = staticType;
        this.plans = Collections.EMPTY_MAP;
        this.mainPlan = mainExecutionPlan;
        addClosableResource(mainExecutionPlan);
        this.variableDeclarations = Collections.EMPTY_MAP;
        // Final fields must be assigned in every constructor; these two values are not read on
        // this path.
        builderSize = 100; // should never be used
        xmlStreamingFactoryId = null; // never used
    }

    ////////////////////////////////////////
    // ExecutionContext Implementation
    ////////////////////////////////////////

    /**
     * Execute the main query. Note that as soon as an exception gets thrown
     * we clear this context since many of our internal datatypes
     * are not necessarily in a usable state anymore.
     *
     * @return PlanIterator for the main query.
     * @exception XQueryException      on error.
     */
    public PlanIterator executeQuery() throws XQueryException
    {
        assert mainPlan != null;
        // On failure the context is cleared before rethrowing, because internal state may be
        // inconsistent. close is still needed to release cached statements and update batches.
        try
        {
            return mainPlan.executeQuery(this);
        }
        catch (XQueryException e)
        {
            clear();
            throw e;
        }
    }

    /**
     * Get the parent connection.
     *
     * @return mediated connection.
     */
    public MediatorConnection getConnection()
    {
        return connection;
    }

    /**
     * Get the baseURI for this query.
     *
     * @return baseURI as a string.
     */
    public String getBaseURI()
    {
        return baseURI;
    }

    /**
     * Get the execution plan with the given name.
     *
     * @param uri          name of query.
     * @return ExecutionPlan of query.
     */
    public ExecutionPlanImpl getPlan(String uri)
    {
        return (ExecutionPlanImpl) plans.get(uri);
    }

    /**
     * Get the main plan for this execution context.
     *
     * @return the mainPlan.
     */
    public ExecutionPlan getMainPlan()
    {
        return mainPlan;
    }

    /**
     * Get an iterator over all plans.
     *
     * @return all plans.
     */
    public Iterator getPlans()
    {
        return plans.values().iterator();
    }

    /**
     * Pending-Update-List stack.
     *
     * @return the PUL stack.
     */
    public UnsynchronizedStack getPULStack()
    {
        return pullStack;
    }

    /**
     * All document info for this context.
     *
     * @return the document info hashset or null.
     */
    public Set getAllDocumentInfo()
    {
        return allDocumentInfo;
    }

    // Copy Statement.
    public void addCopyValue(Value copy)
    {
        // Registers the tree root of the copied node in the innermost copy scope, so startCopy
        // must already have pushed a set. The value must be a single node. An XPathException from
        // asItem is treated as impossible.
        UnsynchronizedStack stack = getCopyStack();
        try
        {
            NodeInfo n = (NodeInfo) copy.asItem();
            NodeInfo root = getRoot(n);
            HashSet copyVars = (HashSet) stack.peek();
            copyVars.add(root);
        }
        catch (XPathException ex)
        {
            assert false;
        }
    }

    /**
     * A node counts as a copy only if its tree root was registered in the innermost copy scope;
     * outer scopes are not consulted. Outside any copy scope the result is false.
     */
    public boolean isCopy(NodeInfo node)
    {
        assert node != null;
        boolean isCopy = false;
        UnsynchronizedStack stack = getCopyStack();
        if (!stack.empty())
        {
            NodeInfo root = getRoot(node);
            HashSet copyVars = (HashSet) stack.peek();
            isCopy = copyVars.contains(root);
        }
        return isCopy;
    }

    /**
     * Follows parent links to the topmost ancestor. A node without a parent is its own root.
     */
    private NodeInfo getRoot(NodeInfo node)
    {
        assert node != null;
        NodeInfo root = node;
        NodeInfo parent = root.getParent();
        while (parent != null)
        {
            root = parent;
            parent = root.getParent();
        }
        return root;
    }

    /**
     * Every item must be a node whose root is in the innermost copy set; the first item that fails
     * makes the result false. With no open copy scope, any target is accepted. Items are cast to
     * NodeInfo, so a non-node item throws ClassCastException.
     */
    public boolean isValidTargetValue(Value targetValue)
        throws XQueryException
    {
        //Validate that every node of the targetValue belongs to a Copy Variable.
        //As soon as one doesn't, stop.
        boolean isValid = true;
        UnsynchronizedStack stack = getCopyStack();
        if (stack.size() > 0)
        {
            HashSet copyVars = (HashSet) stack.peek();
            SequenceIterator iterator = targetValue.iterate();
            Item current = iterator.next();
            while (current != null)
            {
                // Only the document root is checked against the Copy Variable set.
                NodeInfo n = (NodeInfo) current;
                if (n != null)
                {
                    NodeInfo root = getRoot(n);
                    if (copyVars.contains(root))
                    {
                        current = iterator.next();
                    } else
                    {
                        isValid = false;
                        break;
                    }
                }
            }
        }
        return isValid;
    }

    public void endCopy()
    {
        UnsynchronizedStack stack = getCopyStack();
        stack.pop();
    }

    /**
     * Each copy scope gets a fresh set, so a nested copy sees only its own roots. endCopy must be
     * paired with this call and discards the innermost set.
     */
    public void startCopy()
    {
        //Push a new set on the stack.
        UnsynchronizedStack stack = getCopyStack();
        stack.push(new HashSet());
    }

    public UnsynchronizedStack getCopyStack()
    {
        return copyStack;
    }

    /**
     * List with all roots of elements that need to perform an auto-put when the source data changes.
     *
     * @return the auto-put-list.
     */
    public List getPutList()
    {
        return putList;
    }

    /**
     * Does this context have an expressionEvaluator?
     *
     * @return true when it has one.
     */
    public boolean hasExpressionEvaluator()
    {
        return expressionEvaluator != null;
    }

    /**
     * Get the expression evaluator associated with this plan.
     *
     * @return expression evaluator.
     */
    public ExpressionEvaluator getExpressionEvaluator()
    {
        assert expressionEvaluator != null;
        return expressionEvaluator;
    }

    /**
     * Get the default ObjectModelFactory. This is only
     * for internal usage.
     *
     * @return ObjectModelFactory to use.
     * @exception XQueryException   on error.
     */
    public ObjectModelFactory getDefaultObjectModelFactory()
        throws XQueryException
    {
        // Built on first request. clear drops it, so the next call builds a new factory.
        if (defaultOMF == null)
            defaultOMF = expressionEvaluator.makeNewObjectModelFactory(this);
        return defaultOMF;
    }

    /**
     * Set the serialization parameters to be used by new readers.
     *
     * @param p          serialization parameters
     */
    public void setSerializationParameters(Properties p)
    {
        serializationParameters = p;
    }

    /**
     * Get the serialization parameters. This is
     * only for internal usage.
     *
     * @return Output parameters.
     */
    public Properties getSerializationParameters()
    {
        return serializationParameters;
    }

    /**
     * Cache a prepared statement for later reuse.
     *
     * @param key            key in the map
     * @param statement      statement to cache
     * @exception XQueryException   on error.
     */
    public void addCachedStatement(Object key, PreparedXMLStatement statement)
        throws XQueryException
    {
        // The first statement cached under a key wins. A later statement with the same key is
        // closed at once and must not be used by the caller afterwards.
        if (preparedStatementCache == null)
            preparedStatementCache = new HashMap();
        if (preparedStatementCache.get(key) == null)
            preparedStatementCache.put(key, statement);
        else
            // ignore statements with the same key, just close them
            statement.close();
    }

    /**
     * Get a cached prepared statement.
     *
     * @param key          key in the map
     * @return prepared statement or null if not found
     */
    public PreparedXMLStatement getCachedStatement(Object key)
    {
        // The entry is removed, so each cached statement is handed out at most once. The caller
        // can return it with addCachedStatement.
        if (preparedStatementCache != null)
            return (PreparedXMLStatement) preparedStatementCache.remove(key);
        return null;
    }

    /**
     * Get the Map of the variableDeclarations.
     *
     * @return a map from name to VarDecl.
     */
    public Map getVariableDeclarations()
    {
        return variableDeclarations;
    }

     /**
     * Bind a external variable to a base query of this module.
     *
     * @param qname        name of variable minus any namespace prefix.
     * @param value        value of base query.
     * @exception XQueryException            on error.
     */
    public void bindExternalVariable(String qname, Sequence value)
        throws XQueryException
    {
        // The lookup uses the same key the constructor stored: the original name's value key. The
        // value is then rebound under the declaration's local name.
        VarDecl decl = (VarDecl) variableDeclarations.get(qname);
        assert decl != null;
        qname = decl.getName().getLocalPart();
        //We need a deep copy when a XUF variable is used,
        //because a copy variable might be using it.
        //
        //Ex:
        //  declare variable $p := let $x := (copy $y := $p modify () ...)
        //If we had no deep copy, we wouldn't be able to pass the $p variable here, because it's going
        //to be overwritten during the copy-statement. In Streaming mainly it's going to actually use
        //part of the updated tree.
        if (isXufVariable(qname))
        {
            if (value instanceof SourceSequence)
            {
                SourceSequence ss = (SourceSequence) value;
                ss.setProjectionIdentifier(null);
            }
            //copy makes the up-front copy
            value = ExecutionPlanImpl.copy(expressionEvaluator.getConfiguration(), value);
        }

    // bind it to the execution plans
    Iterator planIter = getPlans();
    while (planIter.hasNext())
    {
        ExecutionPlanImpl p = (ExecutionPlanImpl) planIter.next();
        p.bindGlobalVariable(qname, value);
    }
    // bind it to the map
    globalVariableValues.put(qname, value);
    // bind it in the expression evaluator
    if (expressionEvaluator != null)
        expressionEvaluator.bindGlobalVariable(qname, value, true);
}

/**
 * Get the document URIResolver for this query.
 *
 * @return URI resolver.
 */
public DDXQCustomURIResolver getDocumentURIResolver()
{
    return documentURIResolver;
}

/**
 * Get the collection URIResolver for this query.
 *
 * @return URI resolver.
 */
public CollectionURIResolver getCollectionURIResolver()
{
    return collectionURIResolver;
}

/**
 * Get the updating URIResolver for this query.
 *
 * @return URI resolver.
 */
public UpdatingURIResolver getUpdatingURIResolver()
{
    return updatingURIResolver;
}

/**
 * Remove all external variable bindings from the execution plans.
 */
public void clearExternalVariableBindings()
{
    // unbind the external variable bindings to the execution plans
    Iterator planIter = getPlans();
    // Only the plans are cleared. globalVariableValues and the evaluator keep their last bound
    // values.
    while (planIter.hasNext())
    {
        ExecutionPlanImpl p = (ExecutionPlanImpl) planIter.next();
        p.clearExternalVariableBindings();
    }
}

/**
 * Get the value of a given global variable. Note that the variable
 * name should not include a prefix.
 *
 * @param qname        variable name .
 * @return value of variable or null if unknown (prolog variables).
 */
public Sequence getGlobalVariableValue(String qname)
{
    assert qname != null;
    // null means the name is unknown, or it is an external variable that has not been bound yet.
    return (Sequence) globalVariableValues.get(qname);
}

/**
 * Get the default size of a sequence builder.
 *
 * @return the size of a builder.
 */
public int getBuilderSize()
{
    return builderSize;
}

/**
 * Get the factory.
 *
 * @return the XMLInputFactory
 * @exception XQueryException                      on error.
 */
public javax.xml.stream.XMLInputFactory getXMLStreamingFactory() throws XQueryException
{
    // Created once, on first use, and always made namespace-aware. A factory that rejects the
    // property causes an XQueryException.
    if (xmlStreamingFactory == null)
    {
        xmlStreamingFactory =
            platform.getXMLInputFactory(xmlStreamingFactoryId);
        assert xmlStreamingFactory != null;
        // Always be namespace aware
        try
        {
            xmlStreamingFactory.setProperty(
                javax.xml.stream.XMLInputFactory.IS_NAMESPACE_AWARE,
                Boolean.TRUE);
        }
        catch (IllegalArgumentException e)
        {
            throw MediatorMessage.createException(e);
        }
    }
    return xmlStreamingFactory;
}

/**
 * Clear the current state of an ExecutionContext, but do not completely
 * close the object. This method should not be used except in special cases.
 * Instead, it is recommended that you close this object.
 *
 * @exception XQueryException                on error.
 */
  public void clear() throws XQueryException
{
    // Resets per-run state and the managed resources. The prepared-statement cache, update
    // batches, plans and variable bindings are kept.
    if (expressionEvaluator != null)
        expressionEvaluator.clear();
    defaultOMF = null;
    pullStack.clear();
    putList.clear();
    super.close();
}

  /**
   * Close this context.
   *
   * @exception XQueryException         on error
   */
  public void close() throws XQueryException
  {
      // Every cleanup step runs even if an earlier one fails. Only the first exception is thrown,
      // and only after all steps have run. The fields are nulled in finally, so the context is
      // unusable after close even when closing fails.
      try
      {
          XQueryException closeResourceException = null;

          try
          {
              clear();
          }
          catch (XQueryException pe)
          {
              // preserve first exception
              closeResourceException = pe;
          }
          if (preparedStatementCache != null)
          {
              Iterator keys = preparedStatementCache.keySet().iterator();
              while (keys.hasNext())
              {
                  try
                  {
                      ((PreparedXMLStatement) preparedStatementCache.get(keys.next())).close();
                  }
                  catch (XQueryException e)
                  {
                      // preserve first exception
                      if (closeResourceException == null)
                          closeResourceException = e;
                  }
              }
          }
          if (updateBatchContext != null)
          {
              // Close any open XMLUpdateBatch on this context
              Set allSqlUpdateSource = updateBatchContext.getAllSqlUpdateSource();
              Iterator it = allSqlUpdateSource.iterator();
              while (it.hasNext())
              {
                  String aSQLUpdateSource = (String) it.next();
                  XMLUpdateBatch xmlUpdateBatch = updateBatchContext.getXMLUpdateBatch(aSQLUpdateSource);
                  assert xmlUpdateBatch != null;
                  try
                  {
                      xmlUpdateBatch.close();
                  }
                  catch (XQueryException e)
                  {
                      // preserve first exception
                      if (closeResourceException == null)
                          closeResourceException = e;
                  }
              }
          }
          if (closeResourceException != null)
              throw closeResourceException;
      }
      finally
      {
          // Force GC
          pullStack.clear();
          putList.clear();
          connection = null;
          plans = null;
          expressionEvaluator = null;
          preparedStatementCache = null;
          if (httpContext != null)
            httpContext.release();
      }
  }

/**
 * Get a platform implementation.
 *
 * @return a platform.
 * @exception XQueryException   when no platform could be instantiated.
 */
public Platform getPlatform() throws XQueryException
{
    // Built once: from the evaluator's configuration when an evaluator exists, otherwise from a
    // default configuration. Later calls return the same instance.
    if (platform == null)
    {
        // get the configuration from the expression evaluator or
        // bootstrap with default
        Configuration configuration = null;
        if (expressionEvaluator != null)
            configuration = expressionEvaluator.getConfiguration();
        else
            configuration = ObjectModelFactory.MakeConfiguration(false);

        // go get a platform
        platform = Constants.PlatformFactory.newPlatform(configuration);
    }
    return platform;
}

    /**
     * Get the projection repository.
     *
     * @return a repository of projections.
     * @throws XQueryException on error.
     */
    public ProjectionRepository getProjectionRepository() throws XQueryException {
        return projectionRepository;
    }

    public Map getExpressionLocationMapping()
    {
        return expressionLocationMapping;
    }

    /**
     * Indicates whether a variable is one of the set of XF Update variables.
     *
     * @param varName   name of the variable.
     * @return true when it is an XF Update variable.
     */
    public boolean isXufVariable(String varName)
    {
        // xufVariables is only set by the constructor that takes a prepare context.
        return xufVariables.contains(varName);
    }

    /**
     * Indicates whether this is an SQL update context
     * @return true =is an SQL update context
     */
    public boolean isSqlUpdate()
    {
        return isSqlUpdate;
    }

    /**
     * Obtain the update batch context
     * @return UpdateBatchContext with update context information
     */
    public UpdateBatchContext getUpdateBatchContext()
    {
        return updateBatchContext;
    }

    /**
     * Returns the static type of this expression.
     *
     * @return staticType
     */
    public XQType getStaticType()
    {
        return staticType;
    }

    /**
     * Is the list of files obtained for a collection/directory call
     * stable or not.
     *
     * @return stable or not.
     */
    public boolean isStableFileCollection()
    {
        return stableFileCollection;
    }

    /**
     * Is the update-body an xuf update body or not.
     *
     * @return true when update expression.
     */
    public boolean isXufUpdatingBody()
    {
        return isXufUpdatingBody;
    }

    public HTTPContext getHTTPContext() {
        return httpContext;
    }
}
