/*
 * Checks whether an operator tree can run as a stream along a single chain of variables. A
 * pre-order visitor tracks the current stream variable. An evaluate or ungroup whose input is a
 * declared variable used once sets it first, and each later let, rename, evaluate or ungroup moves
 * it to its target. Return, select and built-in XQuery project operators must refer to it.
 * Declare, function, join and source operators end streaming, and several operator kinds are
 * asserted never to occur. The result is true only if no visit cleared the flag.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

public class AlgebraIsStream
{

	/**
	 * Both sets must be non-empty, and at least one declared variable must be external to the
	 * root.
	 */
	public static boolean isStream(XOperator root, Set allVariablesUsedOnce, Set allDeclaredVariables) throws XQueryException
	{
		assert(root != null);
		assert(allVariablesUsedOnce != null);
		assert(allVariablesUsedOnce.isEmpty() == false);
		assert(allDeclaredVariables != null);
		assert(allDeclaredVariables.isEmpty() == false);
		assert(SetUtility.intersectIsEmpty(allDeclaredVariables, root.getAllExternalVariables()) == false);

		AlgebraIsStreamVisitor visitor = new AlgebraIsStreamVisitor();

		return(visitor.isStream(root, allVariablesUsedOnce, allDeclaredVariables));
	}


	private static class AlgebraIsStreamVisitor extends AlgebraPreOrderVisitor
	{
		/**
		 * The current stream variable; null until an evaluate or ungroup starts the chain.
		 */
		private String variable;
		private boolean isStream;
		private Set allVariablesUsedOnce;
		/**
		 * The positional variable of the last rename in the chain, which a select may filter on
		 * instead of the stream variable.
		 */
		private String positionalVariable;
		private Set allDeclaredVariables;

		
		public AlgebraIsStreamVisitor() {}


		private boolean isStream(XOperator root, Set allVariablesUsedOnce, Set allDeclaredVariables) throws XQueryException
		{
			assert(root != null);
			assert((root.getSourceInfo() == null) ||
					(root.getSourceInfo().getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY) ||
					root.getSourceInfo().getSourceId().isStream());
			assert(allVariablesUsedOnce != null);
			assert(allVariablesUsedOnce.isEmpty() == false);
			assert(allDeclaredVariables != null);
			assert(allDeclaredVariables.isEmpty() == false);
			assert(SetUtility.intersectIsEmpty(allDeclaredVariables, root.getAllExternalVariables()) == false);

			this.variable = null;
			this.isStream = true;
			this.allVariablesUsedOnce = allVariablesUsedOnce;
			this.allDeclaredVariables = allDeclaredVariables;

			root.accept(this);

			return(isStream);
		}


		public void visit(XDeclare operator) throws XQueryException
		{
			isStream = false;
		}


		public void visit(XDJoin operator) throws XQueryException
		{
			// The right child is skipped once the left side has stopped streaming.
			operator.getLeftChild().accept(this);

			if(isStream == true)
			{
				operator.getRightChild().accept(this);
			}
		}
		

		public void visit(XEvaluate operator) throws XQueryException
		{
			assert(isStream);

			Set allExternalVariables = operator.getAllExternalVariables();
			// Exactly one external variable is expected; it is the input that the evaluate reads.
			assert(allExternalVariables.size() == 1);
			String variable = (String) allExternalVariables.iterator().next();

			// Example: with $x declared, used once and no stream variable yet, an evaluate from $x
			// to $y makes $y the stream variable. A later evaluate must then read $y, otherwise
			// streaming stops.
			if(allVariablesUsedOnce.contains(variable))
			{
				if((this.variable == null) && allDeclaredVariables.contains(variable))
				{
					this.variable = operator.getTargetVariable();
				}
				else if((this.variable != null) && (this.variable.compareTo(variable) == 0))
				{
					this.variable = operator.getTargetVariable();
				}
				else
				{
					isStream = false;
				}
			}
			else
			{
				isStream = false;
			}
		}

		
		public void visit(XEvery operator) throws XQueryException
		{
			assert(false);
		}


		public void visit(XFunction operator) throws XQueryException
		{
			isStream = false;
		}


		public void visit(XIf operator) throws XQueryException
		{
			assert(false);
		}
		
		
		public void visit(XJoin operator) throws XQueryException
		{
			isStream = false;
		}
		
		
		public void visit(XLet operator) throws XQueryException
		{
			assert(isStream);
			// Children are visited first. They must leave a stream variable equal to this let's
			// source variable, and the let's target then continues the chain.
			super.visit(operator);
			assert(!isStream || (variable != null));
			assert(!isStream || (operator.getSourceVariable().compareTo(variable) == 0));
			
			if(isStream)
			{
				variable = operator.getTargetVariable();
			}
		}
	

		public void visit(XOuterJoin operator) throws XQueryException
		{
			assert(false);
		}
		
		public void visit(XProject operator) throws XQueryException
		{
			assert((operator.getSourceInfo().getSourceId().isStream() == true) ||
				(operator.getSourceInfo().getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY));
			
			super.visit(operator);

			// A built-in XQuery project keeps streaming only if its single declared variable is
			// the current stream variable.
			if(isStream && (operator.getSourceInfo().getSourceId() == SourceId.SOURCEID_BUILTIN_XQUERY))
			{
				isStream = ((operator.getAllDeclaredVariables().size() == 1) && operator.getAllDeclaredVariables().contains(variable));
			}
		}

		
		public void visit(XRename operator) throws XQueryException
		{
			assert(isStream);
			super.visit(operator);
			assert(!isStream || (variable != null));
			assert(!isStream || (operator.getSourceVariable().compareTo(variable) == 0));
			
			if(isStream)
			{
				variable = operator.getTargetVariable();

				// The positional variable is kept so that a later select filtering only on
				// position still streams.
				if(operator.hasPositionalVariable())
				{
					positionalVariable = operator.getPositionalVariable();
				}
			}
		}
	

		public void visit(XReturn operator) throws XQueryException
		{
			super.visit(operator);
			
			if(isStream)
			{
				// The return must produce the current stream variable; returning anything else
				// ends streaming.
				if(operator.getTargetVariable().compareTo(variable) != 0)
				{
					isStream = false;
				}
			}
		}
	

		public void visit(XSelect operator) throws XQueryException
		{
			super.visit(operator);
			
			if(isStream)
			{
				// A select keeps streaming only if its expression uses the stream variable or the
				// remembered positional variable.
				Set allExpressionVariables = operator.getExpressionVariables();
				if(allExpressionVariables.contains(variable))
				{
					isStream = true;
				}
				else if((positionalVariable != null) && allExpressionVariables.contains(positionalVariable))
				{
					isStream = true;
				}
				else
				{
					isStream = false;
				}
			}
			
		}
		

		public void visit(XSequence operator) throws XQueryException
		{	
			assert(false);
		}


		public void visit(XSome operator) throws XQueryException
		{
			assert(false);
		}


		public void visit(XSort operator) throws XQueryException
		{
			assert(false);
		}
		
		
		public void visit(XSource operator) throws XQueryException
		{
			isStream = false;
		}


		public void visit(XTag operator) throws XQueryException
		{
			assert(false);
		}


		public void visit(XTransform operator) throws XQueryException
		{
			assert(false);
		}


		public void visit(XUngroup operator) throws XQueryException
		{
			assert(isStream);
			String sourceVariable = operator.getSourceVariable();

			// Same rule as for evaluate: the source variable must be used once and either start
			// the chain as a declared variable or be the current stream variable.
			if(allVariablesUsedOnce.contains(sourceVariable))
			{
				if((variable == null) && allDeclaredVariables.contains(sourceVariable))
				{
					variable = operator.getTargetVariable();
				}
				else if((variable != null) && (variable.compareTo(sourceVariable) == 0))
				{
					variable = operator.getTargetVariable();
				}
				else
				{
					isStream = false;
				}
			}
			else
			{
				isStream = false;
			}
		}


		public void visit(XUpdate operator) throws XQueryException
		{
			assert(false);
		}
		
	}

}
