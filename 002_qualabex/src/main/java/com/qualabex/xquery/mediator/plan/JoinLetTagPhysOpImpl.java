/*
 * Adds one let-bound variable to each tuple from a single child operator, where the bound value is
 * a lazily evaluated tag (constructor) expression rather than a computed sequence. execute only
 * delegates to the child, so the operator context handed to next is the child's own context. Each
 * call to next pulls one child tuple, publishes its variables into the plan context, wraps this
 * operator in a TagSequence, checks its occurrence, and appends it to the same tuple.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.TagSequence;
import com.qualabex.xquery.mediator.xtuple.Utils;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.mediator.xtuple.tagger.ExpressionToXQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

public class JoinLetTagPhysOpImpl extends PhysicalOperatorImpl
	implements OneChildPhysOp, TagPhysOp {
    
    private String name;
	private PhysicalOperator child;
    public ExpressionToXQueryStreamReader xqsr;
    public int[] indices;
	private int tagExpressionIndex;
	private int[] childIndices;
    
    private boolean isReferencedOnce;
    
    private final int occurrence;
    private final String typeName;
    private final MappedExpressionLocation loc;
    
	JoinLetTagPhysOpImpl( String name, int quantifier, 
                          ExecutionPlanImpl plan,
                          ExpressionToXQueryStreamReader xqsr, int tagFunctionExpressionIndex, PhysicalOperator child,
                          int[] childIndices , boolean isReferencedOnce, int occurrence, String typeName, MappedExpressionLocation loc)
        throws XQueryException {
		// One slot more than the child: the TagSequence appended in next occupies it.
		super(quantifier, child.getVariablesSize() + 1 );
        this.name = name;
        this.xqsr = xqsr;
        // Plan variable indices of the reader's external variables are resolved once here and
        // exposed through getIndices for the TagPhysOp contract.
        this.indices = plan.getIndicesOfVariables( xqsr.getExternalVariables() );
		this.tagExpressionIndex = tagFunctionExpressionIndex;
		this.child = child;
		this.childIndices = childIndices;
        this.isReferencedOnce = isReferencedOnce;
        this.occurrence = occurrence;
        this.typeName = typeName;
        this.loc = loc;
	}
	
	
	public int[] getIndices() {
		return indices;
	}
	
	public ExpressionToXQueryStreamReader getXQueryStreamReader() {
		return xqsr;
	}
	
	/**
	 * No JoinLetTag context of its own exists; the returned value is the child's context, which
	 * next must pass on to child.next unchanged.
	 */
	public PhysicalOperatorContext execute( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );
		
		// context not used
		return child.execute( planContext, operatorContext );
	}
	
	public XTuple next( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );
		assert( operatorContext != null );
		
		// make one stap in the child operator and place the result in variables
		XTuple next = child.next( planContext, operatorContext );
		if (next != null) {
			// The child's variables are placed into planContext before the TagSequence is created
			// with that same planContext.
			planContext.addXTupleBindings( next, childIndices );
        
			// bind the result to the variable position and let the ExpressionEvaluator finish the evaluation.
            Sequence result = new TagSequence( this, planContext, isReferencedOnce );
            // check the occurrence
            Utils.checkOccurrence( occurrence, result, typeName, loc );
			// The sequence is attached to the tuple only after Utils.checkOccurrence returns,
			// keyed by this operator.
			next.addSequence( result, this );
		}
		
		// A null from the child is passed through unchanged and marks the end of the stream.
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
	 * Method getChildIndices.
	 * @return int[]
	 */
	public int[] getChildIndices() {
		return childIndices;
	}

	/* (non-Javadoc)
	 * @see com.qualabex.xquery.mediator.plan.TagPhysOp#getExpressionIndex()
	 */
	public int getExpressionIndex() {
		// Index of the tag expression that the TagSequence is evaluated from.
		return tagExpressionIndex;
	}
    
    /**
     * Returns the variable name of this JoinLetTagPhysOpImpl operator
     * @return Returns the name
     */
    public String getName() {
        return name;
    }
    
}
