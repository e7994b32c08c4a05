package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Removes all unused variable declarations in the query. Parameters are 
 * not removed by this rewrite rule. An <code>XDeclare</code> without any
 * remaining declared variables is removed as a whole.
 */
public class RewriteRemoveUnusedDeclares extends RewriteRule
{
	/** 
	 * Implements the main algorithm. 
	 * Does nothing if the algebra contains no <code>XDeclare</code>.
	 *
	 * @see Algebra#getRoot()
	 * @see Algebra#getAlgebraPrepareContext()
	 * @see XDeclare#findXDeclare(XOperator)
	 */
	@Override
	public void rewrite( Algebra algebra, int algorithm ) throws XQueryException
    {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
		assert algorithm == 0;

		AlgebraPrepareContext algebraPrepareContext;
        XOperator root;
		
        algebraPrepareContext = algebra.getAlgebraPrepareContext();		
        root = algebra.getRoot();
        // Returning early leaves isChanged and isCalculateQuantifiersNeeded unchanged.
        if (XDeclare.findXDeclare(root) == null)
        {
        	// nothing to do
        	return;
        }
        	
        RewriteRemoveUnusedXDeclaresVisitor visitor;
        visitor = new RewriteRemoveUnusedXDeclaresVisitor();
        root = visitor.rewrite( algebra, algebraPrepareContext.getAlgebraVarNameGenerator() );
		isChanged = visitor.isChanged;
		
		isCalculateQuantifiersNeeded = false;
    }
	
	/**
	 * Implements the main algorithm using the given prepare context.
	 * 
     * @see #rewrite(Algebra, int)
	 */
	public void rewrite( AlgebraPrepareContext algebraPrepareContext, Algebra algebra, int algorithm ) throws XQueryException
	{
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.getAlgebraVarNameGenerator() != null;
        assert algebraPrepareContext.getStaticContext() != null;
        assert algebraPrepareContext.getTypeVisitor() != null;
        assert algebra != null;
        assert algebra.getRoot() != null;
		assert algorithm == 0;

		// Unlike rewrite(Algebra, int), this does not look for an XDeclare first. With none
		// present, visit(XDeclare) is never reached and isChanged stays false.
		RewriteRemoveUnusedXDeclaresVisitor visitor;
        visitor = new RewriteRemoveUnusedXDeclaresVisitor();
        visitor.rewrite( algebra, algebraPrepareContext.getAlgebraVarNameGenerator() );
		isChanged = visitor.isChanged;
		
		isCalculateQuantifiersNeeded = false;
	}	
	
	/**
	 * This {@link AlgebraPostOrderSubstituteRemoveVisitor} removes all unused variables declarations
	 * in the query.
	 *    
	 * @see AlgebraPostOrderSubstituteRemoveVisitor
     * @see XDeclare#removeVariable( String )
	 * @see XDeclare#getAllDeclaredVariables()
	 */
	private static class RewriteRemoveUnusedXDeclaresVisitor extends AlgebraPostOrderSubstituteRemoveVisitor
    {				
		/**
		 * Filled by each visit method as operators are reached. An XDeclare sees only the uses
		 * recorded before it is visited, so a use recorded later cannot save its declaration.
		 */
		private Set usedVariables = new HashSet();
		private boolean isChanged;
			
		/**
	     * Rewrite the algebra, collecting the used variables and removing unused declarations.
	     * 
	     * @param algebra An XQuery algebra
	     * @param varNameGenerator Will be used to generate new variable names
	     * @return the root of the algebra
	     * @throws XQueryException In case an error occurred
	     * @see Algebra#getRoot()
         */
        private XOperator rewrite( Algebra algebra, VarNameGenerator varNameGenerator ) throws XQueryException
        {
        	assert algebra != null;
	        assert algebra.getRoot() != null;
	        assert varNameGenerator != null;
	        
			this.algebra = algebra;
			this.varNameGenerator = varNameGenerator;
	        this.isChanged = false;
	        
	        XOperator root;
			
	        calculateQuantifiers = true;

            root = algebra.getRoot();
            root.accept( this );

            return root;
        }
        
        /**
         * Calculate the delta between all declared variables in XDeclare and the
         * variables actually used. Unused variables that are not parameters are removed.
         * If no declared variables remain, the XDeclare is removed as a whole. 
         *  
         * @param operator the operator to visit
         * @see XDeclare#getAllDeclaredVariables()
         * @see XDeclare#removeVariable(String)
		 * @throws XQueryException 
         */
        @Override
        public void visit( XDeclare operator ) throws XQueryException
        {
        	// Assert that nothing has been set already
        	assert substitute == null;
        	assert ! remove;
        	assert recalculateVariablesFlags.isEmpty();

        	Set adv;

            // Create a shallow copy:
            adv = new HashSet( operator.getAllDeclaredVariables() );
            // adv now holds the declared but unused names. For example, declared {a, b, c} and
            // used {b} give {a, c}.
            adv.removeAll( usedVariables );
            
            // Also entered when nothing is declared, so an empty XDeclare is removed as well.
            if ( adv.size() > 0 ||
            	 operator.getAllDeclaredVariables().isEmpty() )
            {
        		for ( Iterator iter = adv.iterator(); iter.hasNext(); )
            	{
            		String name;
            		
            		name = (String)iter.next();
            		// Parameters are kept even when unused, so an XDeclare holding only unused
            		// parameters survives.
            		if ( operator.getVariable( name ).getVarDecl().isParam() )
            		{
            	   		// note: parameters don't have to be removed
            			continue;
            		}
            		operator.removeVariable( name );
            	}
            	// Recalculated after the removals so the emptiness check below sees the remaining
            	// declarations.
            	operator.calculateVariables();
    		
            	if ( operator.getAllDeclaredVariables().isEmpty() )
                {
                    // The whole operator is dropped by the substitute-remove visitor once its last
                    // declaration is gone.
                    remove = true;
                }
            	
                // The declared set may have shrunk, so all variables are recalculated. isChanged
                // is set whenever this branch runs, even if only parameters were unused.
                recalculateVariablesFlags.setRecalculateAllVariables();
                isChanged = true;
            }            
        }
        
        @Override
        public void visit( XDJoin operator ) throws XQueryException
        {
        	// A join contributes only the variables of its join expression.
        	visitXJoinOperator( operator );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XEvaluate operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XFunction operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XIf operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XJoin operator ) throws XQueryException
        {
        	visitXJoinOperator( operator );
        	super.visit( operator );
        }

        @Override
        public void visit( XReturn operator ) throws XQueryException
        {
            // A return's target variable always counts as used, even when no expression mentions
            // it.
            usedVariables.add( operator.getTargetVariable() );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XSelect operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getExpressionVariables() );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XSort operator ) throws XQueryException
        {
        	// Sort keys are expressions, so their variable names are pulled out of the expression
        	// directly.
        	usedVariables.addAll( ExprGetAllVariableNames.getVariableNames( operator.getExpression() ) );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XSource operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
       
        @Override
        public void visit( XTag operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
        
        @Override
        public void visit( XUngroup operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
		
		@Override
		public void visit( XUpdate operator ) throws XQueryException
        {
        	usedVariables.addAll( operator.getAllExternalVariables() );
        	super.visit( operator );
        }
		
		private void visitXJoinOperator( XJoinOperator operator ) throws XQueryException
		{
			// A join without an expression contributes no variables.
			if ( operator.getExpression() != null )
			{
				usedVariables.addAll( operator.getExpressionVariables() );
			}			
		}
    }
}
