package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * Let-clause over one child. Each child tuple gets one extra variable: the sequence from
 * evaluating the expression at functionIndex with that tuple's bindings.
 */
public class JoinLetEvaluateExpressionPhysOpImpl extends PhysicalOperatorImpl
	implements OneChildPhysOp {
	
	private String name;
	private PhysicalOperator child;
	private int functionIndex;	
	private int[] childIndices;
    
    private boolean isReferencedOnce;

    private final int occurrence;
    private final String typeName;
    private final MappedExpressionLocation loc;
	
	JoinLetEvaluateExpressionPhysOpImpl(String name, int quantifier, int functionExpressionIndex, PhysicalOperator child,
			int[] childIndices , boolean isReferencedOnce, int occurrence, String typeName, MappedExpressionLocation loc) {
		// One slot beyond the child's variables. For example, a child with 3 variables gives 4.
		super(quantifier, child.getVariablesSize() + 1 );
        this.name = name;
		this.functionIndex = functionExpressionIndex;
		this.child = child;
		this.childIndices = childIndices;
	    this.isReferencedOnce = isReferencedOnce;
        this.occurrence = occurrence;
        this.typeName = typeName;
        this.loc = loc;
	}
    
	public PhysicalOperatorContext execute( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );
		// -1 marks a missing expression.
		assert ( functionIndex != -1 );
		
        // there is no own context; the child's context is used
		return child.execute( planContext, operatorContext );
	}
	
	public XTuple next( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );
		assert( operatorContext != null );
		
		// get next and add the XTuple to the bindings in the plan context
		XTuple next = child.next( planContext, operatorContext );
		if (next != null) {
			// The bindings must be installed before evaluation, because the expression reads the
			// current tuple's variables through planContext.
			planContext.addXTupleBindings( next, childIndices );
			
			// evaluate the expression with the current bindings
			Sequence result =
				planContext.getExecutionContext().getExpressionEvaluator().
					evaluateExpressionToSequence( functionIndex, planContext, isReferencedOnce );
            // check the occurrence
            Utils.checkOccurrence( occurrence, result, typeName, loc );
			
			// bind the result to the variable position
			next.addSequence( result, this );
		}
		// A null from the child means it is exhausted. It is passed on without evaluating
		// anything.
		return next;
	}
	
	public void accept( ExecutionPlanVisitor plan )
		throws XQueryException {
		
		plan.visit( this );
	}
	
	/**
	 * Method getChild.
	 * @return PhysicalOperator
	 */
	public PhysicalOperator getChild() {
		return child;
	}
	
	/**
	 * Method getFunctionIndex.
	 * @return int
	 */
	int getFunctionIndex() {
		return functionIndex;
	}

	/**
	 * Method getChildIndices.
	 * @return int[]
	 */
	int[] getChildIndices() {
		return childIndices;
	}
    
    /** 
     * Returns the variable name of this JoinLetEvaluateExpressionPhysOpImpl operator
     * @return Returns the name
     */
    public String getName() {
        return name;
    }
    
}
