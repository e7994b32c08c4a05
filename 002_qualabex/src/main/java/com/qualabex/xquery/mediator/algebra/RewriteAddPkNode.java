/*
 * Rewrite rule for queries containing SQL delete or update calls. For each let whose child
 * function is such a call, it renames the call's first argument to a new variable. That variable
 * is bound by a new let over an evaluation of the primary-key-node function on the original
 * argument. The new let is then placed in front of the old one by a djoin, which takes the old
 * let's place through the inherited substitute field. The rule reports whether anything changed
 * and asks for quantifiers and statistics to be recalculated in that case.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

public class RewriteAddPkNode extends RewriteRule
{
	/**
	 * When no SQL delete or update is counted, nothing is rewritten and the flags are left as they
	 * were.
	 */
	public void rewrite(Algebra algebra, int algorithm)
			throws XQueryException
	{
		assert (algebra != null);
		assert (algebra.getRoot() != null);
		assert (algebra.getAlgebraPrepareContext() != null);
		assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		assert (algorithm == 0);

		// Only needed when the query contains SQL deletes or updates.
		if (algebra.getNrOfSqlDelete() > 0 ||
			algebra.getNrOfSqlUpdate() > 0)
		{
			// Initialize visitor.
			RewriteAddPkNodeVisitor visitor = new RewriteAddPkNodeVisitor();

			// Rewrite.
			isChanged = visitor.rewrite(algebra);

			// isCalculateQuantifiersNeeded.
			isCalculateQuantifiersNeeded = isChanged;

			// isUpdateStatisticsNeeded.
			isUpdateStatisticsNeeded = isChanged;
		}
	}

	private static class RewriteAddPkNodeVisitor extends
			AlgebraPreOrderSubstituteVisitor
	{
		private Algebra algebra;

		private VarNameGenerator varNameGenerator;

		private boolean isChanged;

		private TypeVisitor typeVisitor;

		private boolean rewrite(Algebra algebra)
				throws XQueryException
		{
			assert (algebra != null);
			assert (algebra.getRoot() != null);
			assert (algebra.getAlgebraPrepareContext() != null);
			assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
			assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);

			// Initialization.
			this.algebra = algebra;
			this.varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			this.typeVisitor = algebra.getAlgebraPrepareContext().getTypeVisitor();
			this.isChanged = false;

			// Rewrite.
			XOperator root = algebra.getRoot();
			root.accept(this);
			// No substitution may still be pending after the walk, so the root itself is never
			// expected to be a replaced let.
			assert (substitute == null);

			// Return result.
			return isChanged;
		}

		public void visit(XLet operator) throws XQueryException
		{
			// Children are handled first, so nested lets are rewritten before this one is
			// inspected.
			super.visit(operator);

			// Replace the first argument of an SQL update or delete
			// function by its primary key node, evaluated in a let
			// that is joined in front of the function through a djoin.
			if (AlgebraUtil.isXLetXFunctionWithSqlUpdate(operator))
			{
				XFunction xfunction = (XFunction)operator.getChild();
				FunctionCall functionCall = (FunctionCall)xfunction.getExpression();

				// Ignore SQL insert functions.
				if (!ExprUtil.isSqlInsert(functionCall))
				{
					assert (ExprUtil.isSqlDelete(functionCall) ||
							ExprUtil.isSqlUpdate(functionCall));
					assert (functionCall.nrOfArguments() >= 1);

					// The first argument must be a variable reference, otherwise the cast fails.
					VarName argument = (VarName)functionCall.getArguments().get(0);
					assert (argument != null);
					String variable = argument.getName().getLocalPart();

					// Rewrite: PKNODE($node)
					XLet xlet = createXLetXEvaluatePkNode(argument);
	    			// Only the first argument is renamed; other occurrences of that variable
	    			// within the call keep referring to the original node.
	    			boolean isReplaced = ExprReplaceVarName.replace(
	    				argument, variable, xlet.getTargetVariable());
	    			// Must succeed, since the argument's own name is the one being replaced.
	    			assert (isReplaced);
					// Rebuilds the function operator around the same call, now using the new
					// variable, and keeps its target variable and source.
					XFunction newXFunction = AlgebraUtil.createXFunctionVarQfyCal(
							xfunction.getTargetVariable(), functionCall,
							xfunction.getSourceId(), algebra);
					operator.setChild(newXFunction);
					// Variables are recalculated on the let after its child changed and before it
					// goes into the djoin.
					operator.calculateVariables();
					XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(
							xlet, operator, algebra);

					// Register substitution.
					substitute = xdjoin;
		
					// The algebra changed.
					isChanged = true;
					// New variables were introduced, so declared variables need recalculating.
					recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
				}
			}
		}

		private XEvaluate createXEvaluatePkNode(VarName argument)
				throws XQueryException
		{
			assert (argument != null);

			// The argument is cloned before the original is renamed, so the new call still
			// evaluates the original node.
			FunctionCall fcPkNode = ExprUtil.createFunctionCallPkNode(
					argument.cloneExpression());

			// Type expression.
			boolean setNoRetypeFlag = !argument.getXQType().isEmpty();
			// When the argument already has a non-empty type, the no-retype flag is on while the
			// new call is typed. Afterwards it is set to false rather than restored to any earlier
			// value.
			if (setNoRetypeFlag)
			{
				typeVisitor.setNoRetypeFlag(true);
			}
			typeVisitor.typeExpression(fcPkNode);
			if (setNoRetypeFlag)
			{
				typeVisitor.setNoRetypeFlag(false);
			}

			String variable = varNameGenerator.newVarName();
			XEvaluate xevaluate = AlgebraUtil.createXEvaluateVarQfyCal(
					variable, fcPkNode, algebra);
			return xevaluate;
		}

		private XLet createXLetXEvaluatePkNode(VarName argument)
				throws XQueryException
		{
			assert (argument != null);

			XEvaluate xevaluate = createXEvaluatePkNode(argument);
			// A second fresh name is needed: the evaluation's target and the let's target differ,
			// and the call's argument is renamed to the let's target.
			String variable = varNameGenerator.newVarName();
			XLet xlet = AlgebraUtil.createXLetVarQfyCal(xevaluate.getTargetVariable(),
					variable, xevaluate, algebra);
			return xlet;
		}
	}

}
