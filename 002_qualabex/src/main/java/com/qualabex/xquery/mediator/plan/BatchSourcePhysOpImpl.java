package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.xtuple.BatchJoinSequence;
import com.qualabex.xquery.mediator.xtuple.ResultSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.SubXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.PreparedXMLStatement;

import java.util.Map;

/**
 * This class implements a source operator that executes its query in batches.
 */
public class BatchSourcePhysOpImpl extends SourcePhysOpImpl
{

    //Functions used to batch external variable
    private static final FunctionDecl ExtVarInstancesDecl;
    private static final FunctionDecl ExtVarInstanceDecl;
    private static final String BATCH_SEPARATOR_LOCALPART = "batch_separator";

    /**
     * Both built-in declarations are looked up once when the class loads, and the first entry of
     * each lookup is used. The assert only runs when assertions are enabled.
     */
    static
    {
        ExtVarInstancesDecl = (StaticContext.getBuiltInFunction(new QName(null, "extVarInstances",
                "http://www.datadirect.com/xquery/sql-adaptor")))[0];
        ExtVarInstanceDecl = (StaticContext.getBuiltInFunction(new QName(null, "extVarInstance",
                "http://www.datadirect.com/xquery/sql-adaptor")))[0];
        assert (ExtVarInstancesDecl != null && ExtVarInstanceDecl != null);

    }

    protected SQLQueryData query_batch_default;
    protected SQLQueryData query_batch_optimized;

    int minBatchSize;

    public BatchSourcePhysOpImpl(int quantifier, ExecutionPlanImpl executionPlan,
                                 PlanPrepareContext prepareContext, StaticContext staticContext,
                                 ModuleStaticContext moduleStaticContext,
                                  FLWORExpr query, SourceId sourceId, boolean multiplePrepares,
                                  Map sourceCapabilities,  int minBatchSize,
                                 boolean isTypeSafe, boolean isSqlUpdate)
            throws XQueryException
    {
        super(quantifier, executionPlan, prepareContext, staticContext, moduleStaticContext,
                query, sourceId, false, multiplePrepares, false, sourceCapabilities, true, isTypeSafe, isSqlUpdate, prepareContext.isExplain());
        // Batch mode depends on separators between query instances, and makeBatchQuery only adds
        // them when isSqlUpdate is false.
        assert (!isSqlUpdate); // batch updates are not supported
        
        this.minBatchSize = minBatchSize;
        // This must run after super(), because it reads query_default and query_optimized.
        makeBatchQuery();

    }

    public void prepareForExecution(ExecutionContext executionContext) throws XQueryException
    {
        super.prepareForExecution(executionContext);

        // garbage collection
        assert (query_batch_default.query == null);
        // makeBatchQuery already dropped the batch query trees once the query strings were built,
        // so these fields are null by this point.
        query_batch_default.query = null;
        if (query_batch_optimized != null) {
            assert (query_batch_optimized.query == null);
            query_batch_optimized.query = null;
        }
    }
    
    /**
     * The default batch query is handed back for early preparation only while explaining the plan.
     * Otherwise null is returned.
     */
    protected SQLQueryData prepareDuringPrepare() {
        if (isPlanExplain) {
            return query_batch_default;
        }
        return null;
    }
    
    protected boolean doPrepareOnConnection(boolean isOptimized) {
        // This is false only when an xmlUpdateNode exists, the query is not the optimized one, and
        // no plan explain is running.
        return xmlUpdateNode == null || isOptimized || isPlanExplain;
    }
    

    /**
     * Accept method of visitor
     *
     * @param visitor object visiting nodes from the execution plan tree
     **/
    public void accept(ExecutionPlanVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    /**
     * Runs once per outer tuple. The first external variable's BatchJoinSequence supplies the
     * batch number and size. Position counts the tuples within the current batch and must match
     * getBjPosition() on every call.
     */
    public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert (planContext != null);
        BatchSourceContext context = (BatchSourceContext) getContext(planContext, operatorContext);

        BatchJoinSequence bjSeq = (BatchJoinSequence) (planContext.getCurrentVariable(externalIndices[0]));

        // With minBatchSize 10, a batch of 4 tuples runs the plain query 4 times through
        // super.execute. A batch of 25 tuples runs the batch query once.
        if (bjSeq.getNrXTuplesInBatch() < minBatchSize)
        {
            //no batching but normal invocation
            context.nestedLoop = true;
            // A new batch number restarts position at 0. Otherwise this is the next tuple of the
            // same batch.
            if (context.batchNr != bjSeq.getBatchNr())
            {
                context.position = 0;
                context.batchNr = bjSeq.getBatchNr();
            }
            else
                context.position++;

            super.execute(planContext, context);
        }
        else
        {
            // this is a batch
            context.nestedLoop = false;
            // Only the first call for a batch number builds and executes the batch statement.
            // Later calls for the same batch only advance position over results that are already
            // fetched.
            if (context.batchNr != bjSeq.getBatchNr())
            {
                boolean useOptimized;
                if (query_batch_optimized != null) {
                    useOptimized = true;
                    // The optimized query is used only if every optimized external sequence agrees
                    // to be stripped. The loop stops at the first one that returns false.
                    for (int i = 0; i < countExternal && useOptimized; i++) {
                        if (externalIsOptimized[i]) {
                            // invariant sequences don't need to be batched, since they always contain 
                            // the same values.
                            useOptimized = ((BatchJoinSequence) (planContext.getCurrentVariable(externalIndices[i])))
                                    .stripSequenceForExtVarOptimization();
                        }
                    }
                } else {
                    useOptimized = false;
                }
                
                // This has to come before context.query and context.statement are read below.
                context.setQuery(planContext, useOptimized ? query_batch_optimized : query_batch_default, useOptimized);

                // Batch numbers must strictly increase between executions of this operator.
                assert (context.batchNr < bjSeq.getBatchNr());
                context.batchNr = bjSeq.getBatchNr();

                // ---- Execute the batch query -----

                // Add Batches
                if (logger.isLoggable())
                    logger.log("ADDBATCHES FOR: \n" + context.query.queryForLogging);

                PreparedXMLStatement statement = context.statement;
                int total = bjSeq.getNrXTuplesInBatch();
                // Each tuple index i binds the values at position i of every external sequence. So
                // 25 tuples give 25 parameter sets sent in a single execution.
                for (int i = 0; i < total; i++)
                {

                    //bind external vars to values
                    bindBatchExternalVariables(planContext, statement, context.query, i, useOptimized);
                    statement.addBatch();
                }

                if (logger.isLoggable())
                    logger.log("LAST POSITION IN BATCH: " + total);

                executeStatement(planContext, context);

                //reset results
                context.originalResultStreamReader = null;
                // Clearing the original reader makes the next call to next() treat the fresh
                // result as the start of the batch.
                context.position = 0;
            }
            else
                context.position++;
        }
        assert (context.position == bjSeq.getBjPosition());
        // This tells next() to skip whatever the previous tuple left unread and to open a new
        // separator-bounded reader.
        context.startNextXTuple = true;           

        return context;
    }

    //calls super.next or next of a BatchSource
    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext) throws XQueryException
    {
        assert (planContext != null);
        assert (operatorContext != null);

        BatchSourceContext context = (BatchSourceContext) operatorContext;

        // if we are in nested loop mode, call the superclass next()
        if (context.nestedLoop)
            return super.next(planContext, operatorContext);

        // if query is not executed yet
        if (context.resultset == null)
        {
            return null;
        }
        else
        {
            if (context.resultStreamReader == null)
            {
                // Once the result set is exhausted, resources are closed. This call and later ones
                // return null.
                if (!context.resultset.hasNext())
                {
                    // no more XTuples
                    context.closeSourceResources();
                    return null;
                }
                else
                {                
                    // Advance to the next result Set
                    context.resultStreamReader = context.resultset.nextAsXQueryStreamReader();
                }
            }

            if (context.previousResultSequence != null)
            {
                // The sequences of the previous XTuple are released before new ones are built.
                context.previousResultSequence.release();
                context.previousResultSequence = null;
            }
            if (context.startNextXTuple)
            {
                if (context.originalResultStreamReader == null)
                {
                    // First next() of the batch; initialize the readers.
                    context.originalResultStreamReader = context.resultStreamReader;
                }
                else
                {
                    // This is not the first next(); ensure the underlying reader is at the next record.
                    // This may occur if the consumer did not consume all of the data from the previous XTuple.
                    while (context.resultStreamReader.next() != 0);  // advance to batch separator
                }
                // The wrapper always reads from the original reader, never from the previous
                // wrapper, so wrappers do not nest.
                context.resultStreamReader = new BatchSeparatorsXQueryStreamReader(context, false);           
                context.startNextXTuple = false;
            }

            // Zero here means the separator came right away: this query instance returned nothing,
            // so the tuple yields null.
            if (context.resultStreamReader.next() != 0)
            {
                context.nextAlreadyRead = true; // prevent XTupleXQueryStreamReader from making the first next() call on the XMLStreamReader
                Sequence[] sequences = new Sequence[nrVariables];
                for (int i = 0; i < nrVariables; i++)
                {
                    // Each sequence is chained to the one built before it and gets the next
                    // sequencePosition. After the loop, only the last one is held for release.
                    context.previousResultSequence = new ResultSequence(this, context, isReferencedOnce[i], context.sequencePosition++, context.previousResultSequence);
                    sequences[i] = context.previousResultSequence;
                }
                return new XTuple(sequences, this);
            }
        }
        return null;

    }   

    String getQueryForLogging()
    {
        // makeBatchQuery already fills this in. The check only matters if it is still null.
        if (query_batch_default.queryForLogging == null) {
            queryForLogging(query_batch_default);
        }
        return query_batch_default.queryForLogging;        
    }

    private void makeBatchQuery()
            throws XQueryException
    {
        query_batch_default = makeBatchQuery(query_default);
        if (query_optimized != null) {
            query_batch_optimized = makeBatchQuery(query_optimized);
        }
    }
    
    /**
     * Rewrites the main module body to `for $ix in extVarInstances() let $v := extVarInstance($v,
     * $ix) ... return (body, separator)`. The key gets "_batch" appended so it stays distinct from
     * the source query's key.
     */
    private SQLQueryData makeBatchQuery(SQLQueryData queryData)
            throws XQueryException
    {
        SQLQueryData newQueryData = new SQLQueryData();
        newQueryData.key = queryData.key + "_batch";
        Module[] newQuery = new Module[queryData.query.length];

        //clone to be sure we do not modify the original query
        for (int ix = 0; ix < queryData.query.length; ix++)
        {
            newQuery[ix] = (Module) queryData.query[ix].cloneExpression();
        }
        newQueryData.query = newQuery;
        // make external var declarations
        ExpressionList exList = ((MainModule) newQueryData.query[0]).getProlog().getDeclarations();
        ExpressionList variables = new DefaultExpressionList();

        // FOR $ix in extVarInstances() let $name := extVarInstance(origName,$ix)

        // Create $ix in extVarInstances()
        VarNameGenerator varNames = new VarNameGenerator("fys");
        String ixVar = varNames.newVarName();
        FunctionDecl[] extVarInstancesDecls = new FunctionDecl[] { ExtVarInstancesDecl };
        VarDecl forIx = new VarDecl(VarDecl.FOR, new QName(ixVar), FunctionDecl.createFunctionCall(extVarInstancesDecls, null));
        variables.add(forIx);

        // For all origNames: $name := extVarInstance(origName,$ix)
        ExpressionIterator extVarsIt = exList.iterator();
        FunctionDecl[] extVarInstanceDecls = new FunctionDecl[]{ExtVarInstanceDecl};
        while (extVarsIt.hasNext()){
            // Only VarDecl entries in the prolog get a let. Other declarations are left untouched.
            Expression decl = extVarsIt.next();
            if (decl instanceof VarDecl)
            {
                VarDecl origVar = (VarDecl) decl;
                ExpressionList args = new DefaultExpressionList();
                args.add(origVar.createVarName());
                args.add(forIx.createVarName());
                // The let reuses the original variable name, so the body sees the per-instance
                // value without being rewritten.
                VarDecl letVar = new VarDecl(VarDecl.LET,
                        origVar.getName(),
                        FunctionDecl.createFunctionCall(extVarInstanceDecls, args));
                variables.add(letVar);
            }
        }
        // Create the return expression: the original return expression followed by a batch separator
        // element, which marks the end of each batch instance for the next()-function.
        ExpressionList returnExpr = new DefaultExpressionList();
        // Only query[0] is rewritten. Any other modules are carried over as clones.
        returnExpr.add(((MainModule) newQueryData.query[0]).getQueryBody());
        if (!isSqlUpdate) {
            returnExpr.add(createSeparator());
        }
        // Create a For Expression with one for and possibly multiple lets in it
        FLWORExpr newBody = new FLWORExpr(variables, new Expr(returnExpr));
        //set new query body
        ((MainModule) newQueryData.query[0]).setQueryBody(newBody);

        // set/reset code to run query
        queryForExecution(newQueryData);
        queryForLogging(newQueryData);
        
        // free up query expression tree (not needed anymore as we have the queryForLogging)
        newQueryData.query = null;
        return newQueryData;
    }

    // This creates the batch separator element for the return part of the batch query
    private CompElemConstructor createSeparator()
    {
        // The prefix, local name and namespace here must match what isSeparator tests when reading
        // results.
        QName qname = new QName("ellefen-me", BATCH_SEPARATOR_LOCALPART, "http://www.datadirect.com/xquery/mediator");
        CompElemConstructor element = new CompElemConstructor(qname);

        return element;
    }



    /**
     * Every external variable gets its value at the same position. noSequence is applied only to
     * variables flagged as optimized.
     */
    protected void bindBatchExternalVariables(ExecutionPlanContext planContext, PreparedXMLStatement statement, SQLQueryData queryData, int position, boolean noSequence) throws XQueryException
    {
        for (int i = 0; i < countExternal; i++) 
        {
            // First, get current XTuple Sequence from subclause
            BatchJoinSequence bjSeq = (BatchJoinSequence) (planContext.getCurrentVariable(externalIndices[i]));

            // Now, get Value from XTuple Sequence
            Value value = bjSeq.getValue(position);

            // Bind single value of external variable for this instance of the query:
            bindExternalVariable(statement, externalTypes[i], value, i, noSequence && externalIsOptimized[i]);
        }
    }

    protected SourceContext createContext(ExecutionPlanContext planContext) throws XQueryException {
        return new BatchSourceContext(planContext, nrVariables);        
    }
    
    /**
     * An XQueryStreamReader that wraps the original result stream reader, filtering out and responding
     * to batch separators.
     */
    class BatchSeparatorsXQueryStreamReader extends SubXQueryStreamReader
    {

        /**
         * Construct a BatchSeparatorsXQueryStreamReader.
         * @param context the context from which to obtain an underlying XQueryStreamReader.
         * @param nextAlreadyRead true iff the first next() call on the underlying stream reader has already been made
         */
        BatchSeparatorsXQueryStreamReader(BatchSourceContext context, boolean nextAlreadyRead)
        {
            super(context.originalResultStreamReader, nextAlreadyRead);
        }

        /**
         * Level 1 means the separator sits at the top of the result, not inside a returned node.
         */
        protected void checkAtEnd()
                throws XQueryException
        {

            // a separator at the top level marks the end of the current XTuple
            if (level == 1 && isSeparator())
            {
                // Event type 0 is what the callers in next() treat as the end of one tuple's data.
                eventType = 0;
                // The separator is consumed here, so the next wrapper starts at the following
                // instance's first event.
                skipSeparator(); // advance past separator, next XTuple may begin now.
                atEnd = true;
            }
        }


        protected boolean isSeparator()
        {
            boolean isSep;           
            isSep = xqsr.getEventType() == 1 &&
                                    xqsr.getLocalName().equals(BATCH_SEPARATOR_LOCALPART) &&
                                    xqsr.getNamespaceURI().equals("http://www.datadirect.com/xquery/mediator");
            return isSep;
        }

        private void skipSeparator() throws XQueryException
        {
            xqsr.next();
        }

    } // BatchSeparatorsXQueryStreamReader


    /**
     * Context of a batch source operator.
     */
    public class BatchSourceContext extends SourceContext
    {

        private XQueryStreamReader originalResultStreamReader;

        private boolean nestedLoop = false;

        /**
         * Starts at -1 so the first execute call treats its batch as new, unless a batch number is
         * itself -1.
         */
        private long batchNr = -1;
        private int position;

        private boolean startNextXTuple;
        
        public BatchSourceContext(ExecutionPlanContext planContext, int nrVariables) {
            super(planContext, nrVariables);
        }
        /**
         * Closes resources associated with this source operator.
         */
        public void closeSourceResources() throws XQueryException
        {
            super.closeSourceResources();
        }
    }
}
