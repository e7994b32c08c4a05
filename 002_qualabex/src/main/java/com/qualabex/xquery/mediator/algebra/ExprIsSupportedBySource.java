/*
 * Decides whether an expression can be handed to a given non-stream source by walking it with a
 * visitor whose pre-function asks SourceId.supports about every visited node and clears a shared
 * supported flag when one is refused. The two entry points differ only in how the walk starts: one
 * passes the visitor and expression to the static context's visit, the other calls accept on the
 * expression directly. External prolog variable declarations are also checked on their declared
 * type. Each call builds a fresh visitor, so the flag starts true for every query.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

public class ExprIsSupportedBySource
{

	public static boolean isAllSupportedBySource(Expression expression,
			SourceId sourceId, AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException
	{
		assert (expression != null);
		assert (sourceId != null);
		assert (sourceId != SourceId.SOURCEID_NONE);
		assert (!sourceId.isStream());
		assert (algebraPrepareContext != null);

		// Check supported expressions.
		ExpressionSupportedBySourceVisitor supportedFunctor = ExpressionSupportedBySourceVisitor.getInstance(
				sourceId, algebraPrepareContext);
		// The static context drives the walk with this visitor as its functor, where
		// isSupportedBySource calls accept on the expression instead.
		algebraPrepareContext.getStaticContext().visit(supportedFunctor, expression);
		// Stays true unless some visited node or external declaration was refused.
		return supportedFunctor.supported;
	}

	
	public static boolean isSupportedBySource(Expression expression,
			SourceId sourceId, AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException
	{
		assert (expression != null);
		assert (sourceId != null);
		assert (sourceId != SourceId.SOURCEID_NONE);
		assert (!sourceId.isStream());
		assert (algebraPrepareContext != null);

		// Check supported expressions.
		ExpressionSupportedBySourceVisitor supportedFunctor = ExpressionSupportedBySourceVisitor.getInstance(
				sourceId, algebraPrepareContext);
		supportedFunctor.visit(expression);
		return supportedFunctor.supported;
	}

	
	private static class ExpressionSupportedBySourceVisitor extends
			AllExpressionVisitor implements StaticContext.VisitFunctor
	{
		private SourceId sourceId;

		/**
		 * Starts true and is only ever set to false, so a single refused node makes the whole
		 * answer false.
		 */
		boolean supported = true;

		private AlgebraPrepareContext algebraPrepareContext;

		boolean sqlExternalVariableSequence;

		public static ExpressionSupportedBySourceVisitor getInstance(
				SourceId sourceId,
				AlgebraPrepareContext algebraPrepareContext)
		{
			return new ExpressionSupportedBySourceVisitor(sourceId,
					algebraPrepareContext);
		}

		
		private ExpressionSupportedBySourceVisitor(SourceId sourceId,
				AlgebraPrepareContext algebraPrepareContext)
		{
			super();
			assert (sourceId != null);
			this.sourceId = sourceId;
			this.algebraPrepareContext = algebraPrepareContext;
			this.sqlExternalVariableSequence = algebraPrepareContext.getSqlExternalVariableSequences();
			// Installs SupportFunctor so its fPre runs on each node the walk reaches.
			setPrePostFunction(new SupportFunctor());
		}

		public void visit(Expression expression) throws XQueryException
		{
			expression.accept(this);
		}

		/*****************************************************
		 * VarDecl
		 *****************************************************/

		public void visit(VarDecl expression) throws XQueryException
		{
			// Only external prolog variables are checked here, and on their declared type (or
			// none). All other nodes are left to the per-node check in fPre.
			if (expression.getType() == VarDecl.PROLOG &&
				expression.isExternal() &&
				!SourceId.supports(sourceId,
						expression.getXQTypeOrNone(), algebraPrepareContext))
			{
				supported = false;
			}
			// Delegates to super so the declaration's children are still walked and checked.
			super.visit(expression);
		}

		/*****************************************************
		 * DefaultFunctor
		 *****************************************************/

		private class SupportFunctor extends DefaultFunctor
		{
			public void fPre(Expression expression) throws XQueryException
			{
				// Nothing sets the flag back to true, so any refused node deep in the tree still
				// decides the result.
				if (!SourceId.supports(sourceId, expression, algebraPrepareContext))
				{
					supported = false;
				}
			}
		}
	}
}
