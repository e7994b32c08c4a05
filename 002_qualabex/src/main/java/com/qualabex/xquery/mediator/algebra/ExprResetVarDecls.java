/*
 * Walks an expression tree and clears the declaration link of every variable reference it reaches.
 * Afterwards each reference has to be bound to its declaration again before anything relies on
 * that link.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

public class ExprResetVarDecls
{
	public static void resetVarDecls(Expression expression)
			throws XQueryException
	{
		ExprResetVarDeclsVisitor visitor = new ExprResetVarDeclsVisitor();
		expression.accept(visitor);
	}


	private static class ExprResetVarDeclsVisitor extends ExprAllVisitor
	{
		public void visit(VarName expression) throws XQueryException
		{
			// Children are reset first, then this reference.
			super.visit(expression);
			expression.setVariableDeclaration(null);
		}
	}

}
