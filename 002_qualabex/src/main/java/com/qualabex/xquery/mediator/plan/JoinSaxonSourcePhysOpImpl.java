/*
 * Joins each tuple of an outer child operator with the tuples produced by an embedded
 * SaxonSourcePhysOpImpl, which is built in the constructor from the FLWOR expression and its
 * static contexts. execute re-executes the child and keeps its context in a JoinContext, setting
 * the inner slot to null. next pulls one outer tuple, binds its variables into the plan context,
 * executes the inner source against those bindings, and lets the inner source extend the outer
 * tuple on behalf of this operator.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.mediator.xtuple.ExpressionEvaluator;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

public class JoinSaxonSourcePhysOpImpl extends PhysicalOperatorImpl
	implements OneChildPhysOp {

	private SaxonSourcePhysOpImpl saxonSourcePhysOpImpl;
	private PhysicalOperator child;
	private int[] childIndices;
    
	JoinSaxonSourcePhysOpImpl( int quantifier, 
							   PhysicalOperator child,
							   int[] childIndices,
							   ExpressionEvaluator functions, 
							   StaticContext forExpressionCtx, 
							   ModuleStaticContext mainModule,
							   StaticContext ctx, 
							   ExecutionPlanImpl plan, 
							   FLWORExpr expression, 
							   boolean isBuildDLP
						) throws XQueryException {
		
		// The inner source is always created with Quantifier.ONE, independent of the quantifier
		// given to this operator.
		this.saxonSourcePhysOpImpl = new SaxonSourcePhysOpImpl( Quantifier.ONE, 
			/* a JoinSaxonSourcePhysOpImpl is always created for the first 
			 * expression within a FLWORExpr 
			 * -> there the childPhysicalOperator has "0" as quantifier
			 */
			functions, forExpressionCtx, mainModule, ctx, plan, expression, isBuildDLP );
		this.child = child;
		this.childIndices = childIndices;
		this.quantifier = quantifier;
		// The tuple width is the outer child's variables followed by the inner source's variables.
		this.nrVariables = child.getVariablesSize() + this.saxonSourcePhysOpImpl.nrVariables;
	}
	
	public PhysicalOperatorContext execute( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {
		
		assert( planContext != null );

		JoinContext joinContext;

		// A fresh JoinContext starts the child with a null context; a reused one re-executes the
		// child on its previous context, and both paths set rightChild to null.
		if (operatorContext == null) {
			joinContext = new JoinContext();
			joinContext.leftChild = child.execute( planContext, operatorContext );
			joinContext.rightChild = null;
		} else {
			joinContext = (JoinContext) operatorContext;
			joinContext.leftChild = child.execute( planContext, joinContext.leftChild );
			joinContext.rightChild = null;
		}
		return joinContext;
	}
	
	public void accept(ExecutionPlanVisitor plan)
		throws XQueryException {
		
		plan.visit( this );
	}
	
	/**
	 * Method getChild.
	 * @return PhysicalOperator
	 */
	public PhysicalOperator getChild() {
		return this.child;
	}
	
	public XTuple next( ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext )
		throws XQueryException {

		assert( planContext != null );
		assert( operatorContext != null );
		
		// get the value of the outer / left child into the runtime context
		XTuple next = child.next( planContext, ((JoinContext) operatorContext).leftChild );
		// The outer variables must be bound before the inner source is executed, so its expression
		// sees the current outer values.
		if (next != null) {
			// transfer the variables in the runtime context
			planContext.addXTupleBindings( next, childIndices );
			
			// The stored rightChild is passed here; execute sets it to null and this method does
			// not write the executed context back.
			PhysicalOperatorContext innerOperatorContext = 
				((JoinContext) operatorContext).rightChild;
			
			// create a new innerOperatorContext, if one doesn't exists
			innerOperatorContext = saxonSourcePhysOpImpl.execute( planContext, innerOperatorContext );
			
			next = saxonSourcePhysOpImpl.next( planContext, innerOperatorContext, next, this );
		}
		// null means the outer child is exhausted; otherwise the tuple carries the inner source's
		// result.
		return next;
	}
	
	int[] getChildIndices() {
		return childIndices;
	}

	/**
	 * @return Returns the saxonSourcePhysOpImpl.
	 */
	public SaxonSourcePhysOpImpl getSaxonSourcePhysOpImpl() {
		return saxonSourcePhysOpImpl;
	}

	class JoinContext implements PhysicalOperatorContext {
		protected PhysicalOperatorContext leftChild;
		protected PhysicalOperatorContext rightChild;
	}
}
