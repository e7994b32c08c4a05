package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * Removes <code>XLet</code> operators whose child is an <code>XEvaluate</code> with a primary key node.
 * References to the target variable of such a let in SQL update and delete functions are replaced
 * with the single external variable of the <code>XEvaluate</code>.
 */
public class RewriteRemovePkNode extends RewriteRule 
{	
	/**
	 * Implements the main algorithm.
	 * 
	 * @param algebra The algebra model.
	 * @param algorithm The used algorithm.
	 * @exception XQueryException In case an error occurred, a translations exception is thrown.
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
		algebraPrepareContext = algebra.getAlgebraPrepareContext();		

		// Runs only when the algebra reports pk nodes; otherwise isChanged and the other flags
		// keep the values they already had.
		if ( algebra.getNrOfPkNode() > 0 )
		{
			// Remove all pk nodes from the algebra
			RewriteRemovePkNodeVisitor visitor;
			visitor = new RewriteRemovePkNodeVisitor();
			isChanged = visitor.rewrite( algebra, algebraPrepareContext.getAlgebraVarNameGenerator() );
			
			// Quantifiers are never recalculated by this rule, and statistics are refreshed only
			// when a let was actually removed.
			isCalculateQuantifiersNeeded = false;
			isUpdateStatisticsNeeded = isChanged;
		}
	}
	
	/**
	 * Removes the XEvaluate with pk column expressions and replaces all references to the variable of the XEvaluate with the 
	 * input variable.
	 */
	private static class RewriteRemovePkNodeVisitor extends AlgebraPreOrderSubstituteRemoveVisitor
	{
		/**
		 * Maps a removed let's target variable to the evaluate's single external variable. It
		 * grows during the traversal, so only functions visited after the let are rewritten.
		 */
		private Map allVariablesToReplace;
		private boolean isChanged;
		
		/**
		 * Visit the input algebra, remove the pk node lets and replace the variables referring to them.
		 * 
		 * @param algebra	the algebra to visit
		 * @param varNameGenerator	the variable name generator
		 * @return whether the algebra has been changed
		 * @throws XQueryException In case an error occurred.
		 */
		private boolean rewrite( Algebra algebra, VarNameGenerator varNameGenerator ) throws XQueryException
		{
	        assert algebra != null;
	        assert algebra.getRoot() != null;
	        
	        this.algebra = algebra;
			this.allVariablesToReplace = new HashMap();
			this.varNameGenerator = varNameGenerator;
			this.isChanged = false;
			
	        XOperator root;
	        
	        root = algebra.getRoot();
	        root.accept( this );
	        
	        return isChanged;
		}
		
		@Override
		public void visit( XFunction operator ) throws XQueryException
		{
			super.visit( operator );
			
			// replaceVariables asserts a non-empty map, so functions reached before any pk let are
			// skipped.
			if ( ! allVariablesToReplace.isEmpty() )
			{
				if ( replaceVariables( operator, allVariablesToReplace ) )
				{
					// The function's external variables now use new names, so every operator's
					// external variables must be recalculated.
					recalculateVariablesFlags.setRecalculateAllExternalVariables();
				}
			}
		}	
		
		@Override
		public void visit( XIf operator ) throws XQueryException
		{
			super.visit( operator );
	        // Only SQL update and delete functions are renamed. A replaced variable used by an XIf
	        // would be left pointing at the removed let.
	        assert SetUtility.intersectIsEmpty( operator.getAllExternalVariables(), allVariablesToReplace.keySet() );
		}
		
		@Override
		public void visit( XLet operator ) throws XQueryException
		{
			super.visit( operator );

			// A let that reads a replaced variable would keep the old name, because lets are not
			// renamed.
			assert ! allVariablesToReplace.keySet().contains( operator.getSourceVariable() );

			XOperator child;

			child = operator.getChild();
			if ( operator.getSourceInfo() == null &&
				 AlgebraUtil.isXEvaluateWithPkNode( child ) )
			{
				XEvaluate xevaluate;
				String targetVariable;
				String sourceVariable;
				
				xevaluate = (XEvaluate)child;
				targetVariable = operator.getTargetVariable();
				// The pk evaluate must depend on exactly one variable, which becomes the
				// replacement. For example, with let $t over a pk evaluate of $s, every later $t
				// in a SQL update or delete becomes $s.
				assert xevaluate.getAllExternalVariables().size() == 1;
				sourceVariable = (String)xevaluate.getAllExternalVariables().iterator().next();
				assert sourceVariable != null;
				allVariablesToReplace.put( targetVariable, sourceVariable );
				// Tells the substitute-remove visitor to drop this let. $t is then no longer
				// declared, so the declared variables are recalculated.
				remove = true;
				isChanged = true;
				recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
			}		
		}	
		
		@Override
		public void visit( XRename operator ) throws XQueryException
		{
			super.visit( operator );

			assert ! allVariablesToReplace.keySet().contains( operator.getSourceVariable() );
		}	
		
		@Override
		public void visit( XSequence operator ) throws XQueryException
		{
			super.visit( operator );

	        assert SetUtility.intersectIsEmpty( operator.getAllExternalVariables(), allVariablesToReplace.keySet() );
		}
		
		/**
	     * Try to replace all 'old' variable names in a SQL update or delete function with the 'new' name
	     * and recalculate the variables of the function.
	     * 
		 * @throws XQueryException 
         */
        private static boolean replaceVariables( XFunction operator, Map allVariablesToReplace ) throws XQueryException
		{
        	assert operator != null;
	        assert allVariablesToReplace != null;
        	assert ! allVariablesToReplace.isEmpty();

	        boolean isReplaced;

	        isReplaced = false;
			// Any other function leaves its expression untouched and yields false.
			if (operator.isSqlUpdate())
			{
	           	FunctionCall functionCall;
	        	
	        	functionCall = (FunctionCall)operator.getExpression();
	        	if (ExprUtil.isSqlDelete(functionCall) ||
	        		ExprUtil.isSqlUpdate(functionCall))
				{
					if ( exprReplaceVarNames( functionCall, allVariablesToReplace ) )
					{
						// The names are changed in place; the expression is set back and the
						// variables are recalculated so the operator reports the new names.
						operator.setExpression(functionCall);
						operator.calculateVariables();
						isReplaced = true;
					}
				}
			}
			return isReplaced;
		}		
		
		/**
         * Replace all variables names in an expression.   
         * 
		 * @throws XQueryException 
         */
        private static boolean exprReplaceVarNames(Expression expression, Map allVariablesToReplace) throws XQueryException
        {
        	assert expression != null;
	        assert allVariablesToReplace != null;

			boolean isReplaced;

			ExprReplaceVarNamesVisitor visitor;
			visitor = new ExprReplaceVarNamesVisitor();
			isReplaced = visitor.replace( expression, allVariablesToReplace );
			
			return isReplaced;
        }	
	}
		
	/**
	 * Replace a 'old' variable name with a new name. The 'old' variable name should not have
	 * a declaration. 
	 */
	private static class ExprReplaceVarNamesVisitor extends ExprAllVisitor {
		
		private Map allVariablesToReplace;
		private boolean isReplaced;
		
		/**
		 * Replace all the old variable names with the new variable names.
		 * 
		 * @param expression	the expression
		 * @param allVariablesToReplace 	the map with all variable names to replace
		 * @return whether a variable name has been replaced
		 */
		private boolean replace( Expression expression, Map allVariablesToReplace ) throws XQueryException
		{
			assert expression != null;
			assert allVariablesToReplace != null;
	        assert !allVariablesToReplace.isEmpty();
			
			this.allVariablesToReplace = allVariablesToReplace;
			this.isReplaced = false; 
			expression.accept( this );
			
			return isReplaced;
		}

		/**
		 * Visit a VarName and check if we should replace this variable name.
		 */
		@Override
		public void visit( VarName expression ) throws XQueryException
		{
			super.visit( expression );
			
			QName qname;
			qname = expression.getName();
			
			String localPart;
			localPart = qname.getLocalPart();
			
			String newVarName;
			// Lookup uses only the local part, so a prefix on the old name is ignored. The new
			// QName is built from the bare name.
			newVarName = (String)allVariablesToReplace.get( localPart );
			if ( newVarName != null )
			{
				QName newQName;
				newQName = new QName( newVarName );
				expression.setName( newQName );
				// The renamed reference now points to the outer source variable, so the old
				// declaration link would be wrong.
				expression.setVariableDeclaration( null );
				isReplaced = true;
			}
		}
		
		/**
		 * Visit a VarDecl and assert that we do not replace the old variable name.
		 */
		@Override
		public void visit( VarDecl expression ) throws XQueryException
		{
			super.visit( expression );
			
			QName qname;
			qname = expression.getName();
			
			String localPart;
			localPart = qname.getLocalPart();
			
			// Only references are renamed. A declaration of an old name inside the expression
			// would be left behind with its uses renamed away from it.
			assert allVariablesToReplace.get( localPart ) == null;
		}
	}
}
