/*
 * Declares the per-query runtime state that plans and operators reach through
 * ExecutionPlanContext: the connection, compiled plans, expression evaluator, object model
 * factory, serialization parameters, variable bindings, URI resolvers and update bookkeeping. It
 * extends ClosableResource, and further resources can be registered with addClosableResource.
 * DefaultPlanIterator uses its default object model factory to convert items and calls clear() on
 * close, while EvaluateExpressionPhysOpImpl takes its expression evaluator from here.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.CollectionURIResolver;
import com.qualabex.xquery.Platform;
import com.qualabex.xquery.UpdatingURIResolver;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.projection.ProjectionRepository;
import com.qualabex.xquery.mediator.xtuple.DDXQCustomURIResolver;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;

public interface ExecutionContext extends ClosableResource {

    public PlanIterator executeQuery() throws XQueryException;

    /**
     * @return Returns the connection.
     */
    public MediatorConnection getConnection();

    /**
     * @return Returns the baseURI.
     */
    public String getBaseURI();

    /**
     * Plans are looked up by String key, and getPlans iterates all of them; getPlan returns the
     * concrete ExecutionPlanImpl, while getMainPlan returns the ExecutionPlan interface.
     */
    public ExecutionPlanImpl getPlan(String key);

    public ExecutionPlan getMainPlan();

    public Iterator getPlans();

    /**
     * Lets callers check for an evaluator before calling getExpressionEvaluator.
     */
    public boolean hasExpressionEvaluator();

    public ExpressionEvaluator getExpressionEvaluator();

    /**
     * DefaultPlanIterator passes this factory to every converter call, so it may throw whenever
     * items are converted.
     */
    public ObjectModelFactory getDefaultObjectModelFactory()
    throws XQueryException;

    public Properties getSerializationParameters();

    public void addCachedStatement(Object key, PreparedXMLStatement stmt)
    throws XQueryException;

    public PreparedXMLStatement getCachedStatement(Object key);

    public Map getVariableDeclarations();

    /**
     * External variables are bound by String key to a Sequence and can all be reset at once with
     * clearExternalVariableBindings.
     */
    public void bindExternalVariable(String key, Sequence sequence)
    throws XQueryException;

    public void clearExternalVariableBindings();

    public Sequence getGlobalVariableValue(String key);

    /**
     * DefaultPlanIterator.close calls this before closing its plan context.
     */
    public void clear() throws XQueryException;

    public void addClosableResource(ClosableResource closeable); 

    public int getBuilderSize();

    public XMLInputFactory getXMLStreamingFactory() throws XQueryException;

    public DDXQCustomURIResolver getDocumentURIResolver();

    public CollectionURIResolver getCollectionURIResolver();

    public UpdatingURIResolver getUpdatingURIResolver();

    public Platform getPlatform() throws XQueryException; 

    public ProjectionRepository getProjectionRepository() throws XQueryException;

    public boolean isSqlUpdate();

    public UpdateBatchContext getUpdateBatchContext();

    public XQType getStaticType();

    public boolean isStableFileCollection();

    public void startCopy();

    public void endCopy();

    public void addCopyValue(Value target);

    public boolean isCopy(NodeInfo value);

    public boolean isValidTargetValue(Value target) throws XQueryException;

    public UnsynchronizedStack getPULStack();
    
    public List getPutList();
    
    public Set getAllDocumentInfo();
    
    public boolean isXufUpdatingBody();
    
    public Map getExpressionLocationMapping();
    
}
