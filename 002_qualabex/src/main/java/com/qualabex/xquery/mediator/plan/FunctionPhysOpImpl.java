package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.xtuple.AtomizingSequence;
import com.qualabex.xquery.mediator.xtuple.NumericPromoterSequence;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XQueryException;

/**
 * Evaluates a function or variable reference.
 * 
 */
public class FunctionPhysOpImpl extends PhysicalOperatorImpl {
    /**
     * Creates a FunctionPhysOp instance
     * 
     * @param   quantifier       a quantifier represent by the cardinality of the type
     * @param   sourceExecutionPlan         the execution plan the function is called from
     * @param   sourceIndices                       variable index for each parameter of the function
     * @param   argumentTypes       the argument types for the function
     * @param   argumentLoc         the location of the arguments
     * @param   resultType      the result type for the function
     * @param   resultLoc           the function location
     * @param   argumentConstants   constant values of arguments of the function. Index of constant item is -1 in the sourceIndices parameter.
     * @param   targetExecutionPlanName    the name of the target ExecutionPlan
     * @param   isReferencedOnce    if the function is a variable reference and referenced only once 
     */
    FunctionPhysOpImpl(int quantifier, ExecutionPlanImpl sourceExecutionPlan,
            int[] sourceIndices, XQType argumentTypes[], MappedExpressionLocation[] argumentLoc, XQType resultType, MappedExpressionLocation resultLoc,
            Expression[] argumentConstants, String targetExecutionPlanName, boolean isReferencedOnce) {
        super(quantifier, 1);
        assert sourceExecutionPlan != null;
        assert targetExecutionPlanName != null;       

        // An entry of -1 marks a constant argument, and all other entries are variable indices in
        // the calling plan.
        this.sourceIndices = sourceIndices;
        
        // With null argument types the per-argument arrays stay null. In that case execute only
        // works when the target plan has no parameter indices.
        if (argumentTypes != null) {
            argumentAtomicType = new int[argumentTypes.length];
            argumentCardinality = new int[argumentTypes.length];
            argumentTypeName = new String[argumentTypes.length];
            for (int ix=0; ix<argumentTypes.length; ix++) {
                argumentAtomicType[ix] = Utils.getAtomicType(argumentTypes[ix]);
                argumentCardinality[ix] = Utils.getOccurrence(argumentTypes[ix]);
                argumentTypeName[ix] = argumentTypes[ix].toString();
            }
        }
        
        this.argumentLoc = argumentLoc;
        this.resultAtomicType = Utils.getAtomicType(resultType);
        this.resultCardinality = Utils.getOccurrence(resultType);
        this.resultType = resultType;
        this.resultLoc = resultLoc;
        this.targetExecutionPlanName = targetExecutionPlanName;
        
        // Literals are converted once here, and only slots marked -1 are filled. Slots that refer
        // to variables stay null in argumentConstants.
        if (this.sourceIndices != null) {
            this.argumentConstants = new Sequence[this.sourceIndices.length];
            for (int ix=0; ix<this.sourceIndices.length; ix++) {
                if (this.sourceIndices[ix] == -1) {
                    Expression literal = argumentConstants[ix];
                    Value value = StaticToSaxon.convertLiteral(literal);
                    this.argumentConstants[ix] = new Sequence(value, false);
                }
            }
        }
    }

    /**
     * Executes this PhysicalOperator
     * 
     * @param   planContext     the context of the execution
     * @param   operatorContext      the context of the PhysicalOperator
     *
     * @return a PhysicalOperatorContext representing the results of the processing
     * @throws XQueryException if an error occurs
     */
    public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
            throws XQueryException
    {
        assert planContext != null;
        FunctionContext context = (FunctionContext) operatorContext;
        // The context is reused when given. It is registered with the plan context so the target
        // plan is closed along with it.
        if (context == null) context = new FunctionContext();
        else context.close();
        planContext.addClosableResource(context);
        // The target plan is looked up by name on first execution only. Later executions reuse it
        // even with a different ExecutionContext.
        cacheTargetExecutionPlan(planContext);
        assert targetExecutionPlan != null;
        int[] targetIndices = targetExecutionPlan.getFunctionParameterIndices();
        if (targetIndices != null) {
            Sequence[] arguments = new Sequence[sourceIndices.length];
            for (int ix=0; ix<sourceIndices.length; ix++) {
                if (sourceIndices[ix]!=-1) {
                    arguments[ix] = planContext.getCurrentVariable(sourceIndices[ix]);
                }
                else {
                    arguments[ix] = argumentConstants[ix];
                }
                // Occurrence is checked on the raw argument, before atomization or promotion wraps
                // it.
                Utils.checkOccurrence(argumentCardinality[ix], arguments[ix], argumentTypeName[ix], argumentLoc[ix]);
                // Only variable arguments are atomized, because constants already hold converted
                // literal values.
                if (argumentAtomicType[ix] != -1 && sourceIndices[ix]!=-1) {
                    arguments[ix] = new AtomizingSequence(arguments[ix], argumentAtomicType[ix], 
                            planContext.getExecutionContext().getExpressionEvaluator().getNewXPathContext());
                }
                // Numeric promotion applies to constants and variables alike.
                if (Utils.requiresNumericPromotion(argumentAtomicType[ix])) {
                    arguments[ix] = new NumericPromoterSequence(arguments[ix], argumentAtomicType[ix]);
                }
            }
    
            context.targetPlanContext = targetExecutionPlan.execute(planContext.getExecutionContext(),
                    arguments, targetIndices);
        } else {
            // The target plan takes no parameters (e.g. a variable reference)
            context.targetPlanContext = targetExecutionPlan.execute(planContext.getExecutionContext());
        }
        
        // May read up to two result tuples ahead. next() returns them in order before pulling more
        // from the target plan.
        checkResultCardinality(planContext, context);
        return context;
    }

    /**
     * Gets the next sequence of items for this PhysicalOperator
     * 
     * @param   planContext     the context of the execution
     * @param   operatorContext      the context of the PhysicalOperator
     *
     * @return  the next XTuple or null if no XTuple is available
     * @throws XQueryException if an error occurs
     */
    public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext) throws XQueryException {
        assert operatorContext != null;
        FunctionContext context = (FunctionContext) operatorContext;
        
        // Tuples buffered by the cardinality check come out first, so callers see the results in
        // their original order.
        if (context.firstXTuple != null) {
            XTuple xtuple = context.firstXTuple;
            context.firstXTuple = null;
            return xtuple;
        } else if (context.secondXTuple != null) {
            XTuple xtuple = context.secondXTuple;
            context.secondXTuple = null;
            return xtuple;
        } else {
            XTuple xtuple = _next(planContext, context);
            if (xtuple == null) {
                // The target plan is closed as soon as it is exhausted, without waiting for the
                // plan context to close.
                context.close();
            }
            return xtuple;
        }
    }
    
    public XTuple _next(ExecutionPlanContext planContext, FunctionContext context) throws XQueryException {
        assert planContext != null;
        assert context != null;
        if (context.targetPlanContext == null) return null;
        XTuple xtuple = targetExecutionPlan.next(context.targetPlanContext);
        if (xtuple != null) {
            // The function result is taken from slot 0 of each tuple.
            if (resultAtomicType != -1) {
                xtuple.atomizeAtIndex(0, resultAtomicType, planContext.getExecutionContext()
                        .getExpressionEvaluator().getNewXPathContext());
            }
            if (Utils.requiresNumericPromotion(resultAtomicType)) {
                xtuple.numericPromoteAtIndex(0, resultAtomicType);
            }
        }
        return xtuple;
    }
    
    /**
     * Called to allow a visitor to visit this PhysicalOperator
     * 
     *  @param visitor the ExecutionPlanVisitor visiting this operator 
     */
    public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Returns the value for a literal parameter
     * 
     * @param   index       the index of the literal parameter
     *
     * @return      the value of the literal parameter, quoted if it is a string
     */
    public String getArgumentLiteral(int index) throws XQueryException {
        Value v = argumentConstants[index].getValue();
        String s = v.getStringValue();
        // Only string values are quoted, with no escaping. For example, abc becomes "abc" and 42
        // stays 42. The index must be one whose source index is -1.
        if (v instanceof StringValue) {
            s = "\"" + s + "\"";
        }
        return s;
    }

    /**
     * Returns the variable index for each argument of the function.
     * A value of -1 marks an argument whose constant value is available
     * through getArgumentLiteral.
     * 
     * @return      an array of the index values for the arguments
     */
    public int[] getSourceIndices() {
        return sourceIndices;
    }

    /**
     * Returns the name of the target execution plan
     * 
     * @return      the name of the target execution plan
     */
    public String getTargetExecutionPlanName() {
        return this.targetExecutionPlanName;
    }

    /**
     * Returns the Index values for the parameters of the target execution
     * plan
     * 
     * @return      the index value for the parameter of the target execution plan,
     *              or null if the target plan is not resolved yet
     */
    public int[] getTargetIndices() {
        // Null until execute has resolved the target plan.
        return targetExecutionPlan == null ? null : targetExecutionPlan.getFunctionParameterIndices();
    }

    /*
     * Get the target ExecutionPlan from the current ExecutionContext if it is not cached.
     * ExecutionPlanContext has an ExecutionContext attached to it.
     */
    private void cacheTargetExecutionPlan(ExecutionPlanContext planContext) {
        if (targetExecutionPlan == null) {
            targetExecutionPlan = planContext.getExecutionContext().getPlan(targetExecutionPlanName);
        }
    }
    
    private void checkResultCardinality(ExecutionPlanContext planContext, FunctionContext context) throws XQueryException {
        int cardinality = resultCardinality;
        // A value of 3 skips all checks. 0 and 2 reject an empty result, and 0 and 1 reject more
        // than one item.
        if (cardinality != 3) {
            // Read the first XTuple
            context.firstXTuple = _next(planContext, context);
            // Determine the cardinality
            if (context.firstXTuple == null) {
                if (cardinality == 0
                        || cardinality == 2) {
                    throw MediatorMessage
                            .createZeroQuantifierException(resultType
                                    .toDisplayType().toString(), resultLoc);
                }
            } else {
                if (cardinality == -1) {
                    throw MediatorMessage
                            .createOneOrMoreQuantifierException(resultType
                                    .toDisplayType().toString(), resultLoc);
                } else if (cardinality == 0
                        || cardinality == 1) {
                    // Read a second XTuple to detect more than one item
                    context.firstXTuple.materialize();
                    // The first tuple is materialized before this read because it is kept and
                    // returned later while the target plan moves on.
                    context.secondXTuple = _next(planContext, context);
                    if (context.secondXTuple != null) {
                        throw MediatorMessage
                                .createMoreThanOneQuantifierException(resultType
                                        .toDisplayType().toString(), resultLoc);
                    }
                }
            }
        }
    }

    class FunctionContext implements PhysicalOperatorContext, ClosableResource {
        ExecutionPlanContext targetPlanContext;
        XTuple firstXTuple;
        XTuple secondXTuple;

        /**
         * Safe to call more than once. It also drops any buffered tuples so they are not returned
         * after close.
         */
        public void close() throws XQueryException {
            if (targetPlanContext != null) {
                targetPlanContext.close();
            }
            targetPlanContext = null;
            firstXTuple = null;
            secondXTuple = null;
        }
    }

    private int[] sourceIndices;

    private int[] argumentAtomicType;

    private int[] argumentCardinality;
    
    private String[] argumentTypeName;
    
    private MappedExpressionLocation[] argumentLoc;
    
    private Sequence[] argumentConstants;

    private int resultAtomicType;

    private int resultCardinality;

    private XQType resultType;

    private MappedExpressionLocation resultLoc;
    
    private String targetExecutionPlanName;
    
    private ExecutionPlanImpl targetExecutionPlan;


}
