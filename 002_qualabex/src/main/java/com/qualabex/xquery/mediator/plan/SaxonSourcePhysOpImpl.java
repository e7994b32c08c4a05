package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.UncheckedXPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.Closure;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.SingletonNode;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.LinkedList;

//
// This class represents the physical operator implementation for a source
// of data coming from the Saxon engine.  The FLWOR expression is evaluated
// to a Saxon SequenceIterator and the items it returns are turned into
// variable tuples (XTuple objects).
//
// When the values of several variables (or a variable that may hold more
// than one item) are returned, a special Saxon object (sepValue) is bound
// to a separator variable and the return clause is rewritten so that the
// separator surrounds each returned variable.  This lets next() split the
// flat stream of items into one sequence per variable.
//

/**
 * Implements the "Source" PhysicalOperator by calling the Saxon engine
 * interface to retrieve data dynamically (through a PlanIterator).
 *
 * @see PhysicalOperator
 */
public class SaxonSourcePhysOpImpl extends PhysicalOperatorImpl implements PlanIteratorProducer, ClosableResource {
    /**
     * Creates a itself and initializes it.
     *
     * @param quantifier The quantifier of this operator.
     * @param functions The list of functions used by this query.
     * @param operatorStaticContext XQuery static context.
     * @param operatorMainModule The main module's static context.
     * @param globalStaticContext Global static context.
     * @param plan The execution plan.
     * @param expression The actual expression of this Source op.
     * @param isRoot Whether this operator is the root of the plan.
     */
    public SaxonSourcePhysOpImpl
                (int quantifier, ExpressionEvaluator functions, StaticContext operatorStaticContext,
                 ModuleStaticContext operatorMainModule, StaticContext globalStaticContext,
                 ExecutionPlanImpl plan, FLWORExpr expression,
                 boolean isRoot) throws XQueryException
    {
        this.quantifier = quantifier;
        // The prefix and URI are used to build the separator QName and the "{uri}local" name under
        // which sepValue is bound.
        modulePrefix = operatorMainModule.getModulePrefix();
        moduleURI = operatorMainModule.getModuleURI();

        // These are cleared before modifyReturnClause sets them; the assertion after that call
        // checks that the flag and the variable agree.
        isSepAdded   = false;
        isSepValueBound = false;
        sepVar       = null;

        // Generate the list of external vars from static context
        int countExternal = operatorStaticContext.nrOfExternalVariables();
        externalNames = new String [countExternal];

        Iterator it = operatorStaticContext.getExternalVariables();
        // The iterator must yield exactly countExternal entries. Only local parts are kept, so
        // externals that differ only by namespace get the same name.
        for (int i=0; i<countExternal; i++) {
            VarDecl externalVar = (VarDecl) it.next();
            assert (externalVar.isExternal());
            externalNames[i] = externalVar.getName().getLocalPart();
        }

        // This must run before nrVariables is read, because it fills variables and may rewrite the
        // return clause that is registered below.
        modifyReturnClause (functions, expression, isRoot);
        assert (isSepAdded && sepVar != null) || (! isSepAdded && sepVar == null);

        nrVariables = variables.length;

        assert functions != null;

        // Calculates whether every variable is referenced once (or less);
        // this info is used by getNextValue() when converting the values.
        isVariableReferencedOnce = new boolean[nrVariables];
        for (int i=0; i<nrVariables; i++) {
            // Each flag is later passed to convertValue and to the Sequence built for that
            // variable position.
            isVariableReferencedOnce[i] = plan.isReferencedOnce (variables[i]);
        }

        // Registers the FLWOR with the evaluator; the returned index
        // identifies it when it is evaluated.
        functionIndex = functions.addExpressionForSaxonSource (
                                        plan, expression,
                                        operatorStaticContext,
                                        operatorMainModule,
                                        globalStaticContext,
                                        isSepAdded,
                                        sepVar);

        // After registration, only the local name is needed to bind sepValue in execute.
        if (sepVar != null) {
            sepVarName = sepVar.getName().getLocalPart();
            sepVar = null;
        }
    }

    /**
     * Return the list of external var names.
     */
    String [] getExternalVars() {
        return externalNames;
    }

    /**
     * @see PhysicalOperator#accept
     */
    public void accept (ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit (this);
    }

    /**
     * @see PhysicalOperator#execute
     *
     * Call the execute() function evaluator to retrieve a SequenceIterator
     * object.  That iterator is accessible through this PhysicalOperator's
     * context.
     */
    public PhysicalOperatorContext
    execute (ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
                                        throws XQueryException
    {
        assert planContext != null;

        SaxonSourceContext context = (SaxonSourceContext) operatorContext;
        if (context == null) {
            context = new SaxonSourceContext();
        }

        // If needed we bind the "sep" special value.
        if (isSepAdded && ! isSepValueBound) {
            String variable = sepVarName;
            // With a module URI the name takes the form "{U}n"; without one, the bare local name
            // is used.
            if(moduleURI != null)
                variable = "{"+moduleURI+"}"+variable;
            Value value = sepValue;

            planContext.getExecutionContext().getExpressionEvaluator().bindGlobalVariable(variable, value);
            planContext.addClosableResource(this);
            isSepValueBound = true;
        }

        // The evaluator returns the iterator over the result of the FLWOR
        // expression; its items are consumed by next() below.
        context.si = planContext.getExecutionContext()
                                .getExpressionEvaluator()
                                .evaluateExpressionToSequenceIterator (functionIndex, planContext);
        // end is cleared so that a reused context reads the new iterator.
        context.end = false;

        return context;
    }

    /**
     * @see PhysicalOperator#next
     *
     * Returns an XTuple out of a Saxon SequenceIterator.
     */
    public XTuple next(ExecutionPlanContext  planContext,
                       PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        assert planContext != null;
        assert operatorContext != null;

        Item firstVar = null;
        SaxonSourceContext   context = (SaxonSourceContext) operatorContext;
        // Once end is set, later calls return null without touching the iterator again.
        if(context.end)
            return null;

        try{
            // Saxon's unchecked wrapper is unwrapped, and the exception it carries is rethrown.
            firstVar = context.si.next();
        } catch(UncheckedXPathException uxpe) {
            throw uxpe.getXPathException();
        }

        if(firstVar != null) {
            // Here firstVar is the leading separator. Each getNextValue call reads up to and
            // including the next separator, so the stream S a S b b S gives the sequences (a) and
            // (b, b) for two variables.
            if(isSepAdded) {
                Sequence[] sequences = new Sequence[nrVariables];
                for(int i = 0; i < nrVariables; i++) {
                    sequences[i] = getNextValue(i, context.si);
                }
                return new XTuple(sequences, this);
            } else {
                // Without a separator, every item is one tuple. Nodes are wrapped as
                // SingletonNode, and other items are used directly as Values.
                assert nrVariables == 1;
                assert !(firstVar instanceof Closure);
                return new XTuple(new Sequence(firstVar instanceof NodeInfo?new SingletonNode((NodeInfo)firstVar):(Value)firstVar, false), this);
            }
        }else{
            context.end = true;
            return null;
        }
    }

    /**
     * This works like next, but appends the sequences to the given tuple under the given operator
     * and returns that tuple, or null at the end.
     */
    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext,
                       XTuple next, PhysicalOperator operator) throws XQueryException {
        assert planContext != null;
        assert operatorContext != null;

        Item firstVar = null;
        SaxonSourceContext context = (SaxonSourceContext)operatorContext;
        if(context.end)
            return null;

        try {
            firstVar = context.si.next();
        } catch(UncheckedXPathException uxpe){
            throw uxpe.getXPathException();
        }

        if(firstVar != null){
           if(isSepAdded) {
               Sequence[] sequences = new Sequence[nrVariables];
               for(int i = 0; i < nrVariables; i++)
                   sequences[i] = getNextValue(i, context.si);

               next.addAllSequence(sequences, operator);
               return next;
           } else {
               assert nrVariables == 1;
               assert !(firstVar instanceof Closure);

               next.addSequence(new Sequence(firstVar instanceof NodeInfo?
                                            new SingletonNode((NodeInfo)firstVar):(Value)firstVar,
                                            false), operator);
               return next;
           }
        }else{
           context.end = true;
           return null;
        }
    }

    /**
     * @see PlanIteratorProducer#getPlanIterator
     * @see PlanIterator
     */
    public PlanIterator getPlanIterator (ExecutionPlanContext planContext) {
        // This is only valid for the plan root without separators, where each item streams
        // straight out of the iterator.
        assert planContext.getExecutionPlan().getRoot() == this;
        assert ! isSepAdded;

        return new SaxonPlanIterator (planContext);
    }

    //
    // Accessors for the returned variables and the evaluator index.
    //

    String [] getVariables() {
        return variables;
    }

    int getFunctionIndex() {
        return functionIndex;
    }

    //
    // The name of the source to display.
    //

    String getSource() {
        return "File Adaptor";
    }

    //
    // Handles the case of a FLWOR returning only one variable.
    //

    private void addOnlyOneVariable (ExpressionEvaluator functions,
                                     FLWORExpr expr,
                                     Expression retExpr,
                                     boolean isRoot)
    {
        XQType xqType = retExpr.getXQTypeOrNone();
        assert xqType != null;
        int quantifier = xqType.quantifier();

        // The return clause stays unchanged when the quantifier is 0 or the operator is the root;
        // then each item is one tuple.
        isSepAdded = (quantifier != Quantifier.ONE) && ! isRoot;

        if (isSepAdded) {
            ensureSepVar (functions);

            LinkedList newReturnList = new LinkedList();

            // The return clause becomes (sep, var, sep).
            newReturnList.add (sepVar);
            newReturnList.add (retExpr);
            newReturnList.add (sepVar);

            expr.setReturnExpression (new com.qualabex.xquery.expr.Expr (new DefaultExpressionList(newReturnList)));
        }

        variables = new String [1];
        // The cast requires the single return expression to be a VarName.
        variables[0] = getVariableName ((VarName)retExpr);
    }

    //
    // Records the names of the returned variables and, for more than one
    // variable, rewrites the return clause so that each variable is
    // delimited by the separator variable.
    //

    private void modifyReturnClause (ExpressionEvaluator order, FLWORExpr expr,
                                     boolean isRoot)
    {
        // The returnExpression in FLWORExpr may either be a Expr when more than one
        // node/var is being returned or a varName when only one node/var is
        // being returned.
        assert (expr.getReturnExpression() instanceof Expr) || (expr.getReturnExpression() instanceof VarName);

        Expression          retExpr;

        retExpr = expr.getReturnExpression();

        if (retExpr instanceof VarName) {
            addOnlyOneVariable (order, expr, retExpr, isRoot);
        } else {
            // Example: ($a, $b) is rewritten to (sep, $a, sep, $b, sep), so n variables need n + 1
            // separators.
            ExpressionList returnList = ((Expr)(expr.getReturnExpression())).getSequence();
            if (returnList.size() == 1) {
                addOnlyOneVariable (order, expr, returnList.get(0), isRoot);
            } else {
                LinkedList          newReturnList;

                newReturnList     = new LinkedList();
                isSepAdded   = true;
                variables    = new String [returnList.size()];

                ExpressionIterator exprIt = returnList.iterator();
                int i = 0;

                ensureSepVar (order);
                newReturnList.add (sepVar);

                while (exprIt.hasNext()) {
                    // Every entry of the return list must be a VarName, otherwise this cast fails.
                    VarName varName = (VarName) exprIt.next();
                    variables[i] = getVariableName (varName);

                    newReturnList.add (varName);
                    newReturnList.add (sepVar);

                    i++;
                }

                expr.setReturnExpression (new com.qualabex.xquery.expr.Expr (new DefaultExpressionList(newReturnList)));
            }
        }
    }

    //
    // Fills in one of the variable in the variable tuple with the next
    // value the Saxon iterator can return.
    //

    private Sequence getNextValue (int varPos, SequenceIterator it)
                                            throws XQueryException
    {
        boolean isReferencedOnce = isVariableReferencedOnce[varPos];
        return new Sequence (ExpressionEvaluator.convertValue (getNextValue (it), isReferencedOnce),
                isReferencedOnce);
    }

    //
    // Reads the items up to the next separator and returns them as one value.
    //
    private Value getNextValue (SequenceIterator it) throws XQueryException {
        assert isSepAdded;
        try{
            // An immediate separator means the variable's sequence is empty.
            Item first = it.next();
            assert first != null;
            // The comparison is by identity. sepValue is a single shared instance, so only the
            // bound separator matches it.
            if(first == sepValue)
                return EmptySequence.getInstance();
            Item second = it.next();
            assert second != null;
            // Exactly one item is returned as a plain value, without allocating an array.
            if(second == sepValue)
                return Value.asValue(first);

            // The buffer starts at 20 and doubles when full: the 21st item grows it to 40, and the
            // 41st grows it to 80.
            int size = 20;
            Item[] value = new Item[size];

            value[0] = first;
            value[1] = second;
            int i = 2;

            while(true){
                Item item = it.next();
                assert item != null;
                if(item == sepValue)
                    return new SequenceExtent(value, 0, i);
                if(i >= size) {
                    size *= 2;
                    Item[] newarray = new Item[size];
                    System.arraycopy(value, 0, newarray, 0, i);
                    value = newarray;
                }

                value[i++] = item;
            }
        } catch(UncheckedXPathException uxpe){
            throw uxpe.getXPathException();
        }
    }

    private void ensureSepVar (ExpressionEvaluator order) {
        // The separator is created at most once, so every position in the rewritten return clause
        // refers to the same variable.
        if (sepVar == null) {
            QName qname = new QName(modulePrefix, order.newSeparatorName(), moduleURI);
            sepVar = new com.qualabex.xquery.expr.VarDecl(com.qualabex.xquery.expr.VarDecl.PROLOG, qname).createVarName();
        }
    }

    private static String getVariableName (VarName expr) {
        return expr.getName().getLocalPart();
    }

    /**
     * @see ClosableResource#close
     */
    public void close() throws XQueryException {
        // The resource is only registered in execute when isSepAdded is true.
        assert isSepAdded;
        isSepValueBound = false;
    }

    /**
     * This is the one shared separator marker and is recognised by identity. It reports its item
     * type as any atomic.
     */
    public static final ObjectValue sepValue = new ObjectValue(new Object()) {
        public ItemType getItemType(TypeHierarchy th) {
            return BuiltInAtomicType.ANY_ATOMIC;
        }
    };

    private int              functionIndex;
    private String []        variables;
    private String           modulePrefix;
    private String           moduleURI;
    private boolean          isSepAdded;
    private boolean          isSepValueBound;
    private VarName         sepVar;
    private String           sepVarName;
    private boolean []       isVariableReferencedOnce;
    private String []        externalNames;

    /**
     * Implements a PlanIterator object so that this PhysicalOperatorImpl can be executed
     * through the QueryProcessor interface.
     */
    static class SaxonPlanIterator extends DefaultPlanIterator {
        private SequenceIterator si;
        /**
         * typeAndKind records whether type and kind have been computed for the current item; next
         * clears it, so the work is done lazily, at most once per item.
         */
        private boolean end = false, typeAndKind = false;

        /**
         * This constructor is used by SaxonSourcePhysOpImpl and it uses the
         * iterator of the root context.
         */
        SaxonPlanIterator (ExecutionPlanContext planContext) {
            super (planContext);

            assert planContext.getExecutionPlan().getRoot() instanceof SaxonSourcePhysOpImpl;
            // The iterator stored in the root context is used, so execute must already have run on
            // the root.
            si = ((SaxonSourceContext) planContext.getRootContext()).si;
        }

        /**
         * This constructor is used by StreamingSourcePhysOpImpl and it uses the
         * given iterator.
         */
        SaxonPlanIterator (ExecutionPlanContext planContext, SequenceIterator si) {
            super (planContext);

            assert planContext.getExecutionPlan().getRoot() instanceof StreamingSourcePhysOpImpl;
            this.si = si;
        }

        public void close() throws XQueryException {
            super.close();
        }

        public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException {
            return new SaxonToXQueryStreamReader(si);
        }

        public boolean next() throws XQueryException {
            assert si != null;

            // end latches, so calls after exhaustion never touch the iterator again.
            if(end)
                return false;

            item = si.next();
            if(item != null) {
                typeAndKind = false;
                return true;
            }else{
                end = true;
                return false;
            }
        }

        public int getBuiltInAtomicType() throws XQueryException {
            if(!typeAndKind){
                initTypeAndKindForItem();
                typeAndKind = true;
            }

            return super.getBuiltInAtomicType();
        }

        public int getItemKind() throws XQueryException {
            if(!typeAndKind){
                initTypeAndKindForItem();
                typeAndKind = true;
            }

            return super.getItemKind();
        }

        public Object getName() throws XQueryException {
            if(!typeAndKind){
                initTypeAndKindForItem();
                typeAndKind = true;
            }

            return super.getName();
        }
    }

    /**
     * Implements the context operator so it can be use outside this physical
     * operator.
     *
     * @see PhysicalOperatorContext
     */
    static class SaxonSourceContext implements PhysicalOperatorContext {
        boolean    end = false;
        SequenceIterator    si;
    }
}
