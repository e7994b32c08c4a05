/*
 * Clears the cached static types across an expression tree, using a visitor whose pre-function
 * sets each visited node's type to null. With resetAllXQTypes false, references to external
 * variables keep their types. With true, every node is cleared, including those references.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

public class ExprResetXQTypes
{
	private ExprResetXQTypes()
	{
		super();
	}

	public static void resetXQTypes(Expression expression, boolean resetAllXQTypes)
			throws XQueryException
	{
		assert (expression != null);

		ExprResetXQTypesVisitor visitor = new ExprResetXQTypesVisitor(resetAllXQTypes);
		expression.accept(visitor);
	}


	private static class ExprResetXQTypesVisitor extends ExprAllVisitor
	{

		private ExprResetXQTypesVisitor(boolean resetAllXQTypes)
		{
			super();
			// The functor is chosen once per walk. Both variants share the same traversal and
			// differ only in fPre.
			if (resetAllXQTypes)
			{
				setPrePostFunction(new ExprResetAllXQTypesFunctor());
			}
			else
			{
				setPrePostFunction(new ExprResetXQTypesFunctor());
			}
		}
	}

	private static class ExprResetXQTypesFunctor extends AllExpressionVisitor.DefaultFunctor
	{
		public void fPre(Expression expression) throws XQueryException
		{
			boolean isExtVarDecl = false;
			if (expression.getExpressionKind() == Expression.VAR_NAME)
			{
				// Don't reset types for external variable declarations.
				VarDecl varDecl = ((VarName)expression).getVariableDeclaration();
				// Every variable reference must already be bound to a declaration here. With
				// assertions off, an unbound one fails on the isExternal call.
				assert (varDecl != null);
				if (varDecl.isExternal())
				{
					isExtVarDecl = true;
				}
			}
			if (!isExtVarDecl)
			{
				expression.setXQType(null);
			}
		}
	}

	private static class ExprResetAllXQTypesFunctor extends AllExpressionVisitor.DefaultFunctor
	{
		public void fPre(Expression expression) throws XQueryException
		{
			// No exception for external variables, unlike ExprResetXQTypesFunctor.
			expression.setXQType(null);
		}
	}
}
