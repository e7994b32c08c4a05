/*
 * Renames variables or replaces variable references inside an expression tree, in place. Each of
 * the three visitors keeps its state in fields that its replace method sets before a single accept
 * call. The rename visitor changes every VarName and VarDecl whose local name matches. The path
 * visitor changes only a VarName that is the first step of a path. The substitution visitor uses
 * SubstituteVisitor to swap matching references for another expression. Renamed references lose
 * their declaration link so it can be resolved again, except once a matching declaration has been
 * renamed earlier in the walk.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

public class ExprReplaceVarName
{
	private ExprReplaceVarName()
	{
		super();
	}

	/**
	 * Same as the four-argument form with isAllowed false. That asserts no visited VarName or
	 * VarDecl is already called newVarName.
	 */
	public static boolean replace(Expression expression,
			String oldVarName, String newVarName)
			throws XQueryException
	{
		assert (expression != null);
		assert (oldVarName.length() > 0);
		assert (newVarName.length() > 0);
		assert (oldVarName.compareTo(newVarName) != 0);

		ExprReplaceVarNameVisitor visitor = new ExprReplaceVarNameVisitor();
		return visitor.replace(expression, oldVarName, newVarName, false);
	}


	/**
	 * With isAllowed true the tree may already contain newVarName. With false, an assertion trips
	 * on the first node that already carries it.
	 */
	public static boolean replace(Expression expression,
			String oldVarName, String newVarName, boolean isAllowed)
			throws XQueryException
	{
		assert (expression != null);
		assert (oldVarName.length() > 0);
		assert (newVarName.length() > 0);
		assert (oldVarName.compareTo(newVarName) != 0);

		ExprReplaceVarNameVisitor visitor = new ExprReplaceVarNameVisitor();
		return visitor.replace(expression, oldVarName, newVarName, isAllowed);
	}


	/**
	 * Returns true if at least one path's first step was renamed. Other uses of the variable are
	 * left alone.
	 */
	public static boolean replacePathExpr(Expression expression,
			String oldVarName, String newVarName)
			throws XQueryException
	{
		assert (expression != null);
		assert (oldVarName.length() > 0);
		assert (newVarName.length() > 0);
		assert (oldVarName.compareTo(newVarName) != 0);

		ExprReplaceVarNamePathExprVisitor visitor = new ExprReplaceVarNamePathExprVisitor();
		return visitor.replace(expression, oldVarName, newVarName);
	}


	/**
	 * With clone true, each match gets its own copy of substitute rather than one instance shared
	 * by several places.
	 */
	public static Expression replace(Expression expression, String varName,
			Expression substitute, boolean clone)
			throws XQueryException
	{
		assert (expression != null);
		assert (varName != null);
		assert (varName.length() > 0);
		assert (substitute != null);
		assert (substitute.getExpressionKind() != Expression.VAR_NAME);
		assert (expression != substitute);
	
		ExprReplaceVarNameByExpressionVisitor visitor = new ExprReplaceVarNameByExpressionVisitor();
		return visitor.replace(expression, varName, substitute, clone);
	}


	private static class ExprReplaceVarNameVisitor extends ExprAllVisitor
	{
		private String oldVarName;

		private QName newQName;

		private boolean isReplaced;

		/**
		 * True until a matching VarDecl is renamed. After that, matching VarNames keep their
		 * existing declaration link.
		 */
		private boolean reset;

		private boolean isAllowed;

		private boolean replace(Expression expression,
				String oldVarName, String newVarName, boolean isAllowed)
				throws XQueryException
		{
			assert (expression != null);
			assert (oldVarName.length() > 0);
			assert (newVarName.length() > 0);
			assert (oldVarName.compareTo(newVarName) != 0);

			this.oldVarName = oldVarName;
			this.isReplaced = false;
			// Built once. Each match receives cloneQName, so renamed nodes do not share one QName
			// instance.
			this.newQName = new QName(newVarName);
			this.reset = true;
			this.isAllowed = isAllowed;
			expression.accept(this);
			return isReplaced;
		}

		/*****************************************************
		 * VarName
		 *****************************************************/

		public void visit(VarName expression) throws XQueryException
		{
			// Children are visited before this node is examined.
			super.visit(expression);

			QName qname = expression.getName();
			// Only local parts are compared, so a prefix never affects matching.
			String localPart = qname.getLocalPart();
			assert ((isAllowed) || (newQName.getLocalPart().compareTo(localPart) != 0)); // Check
			// if
			// allowed.
			if (oldVarName.compareTo(localPart) == 0)
			{
				expression.setName(newQName.cloneQName());
				if (reset)
				{
					// Clears the link so the reference is bound again under its new name. This is
					// skipped once a matching declaration has already been renamed in this walk.
					expression.setVariableDeclaration(null);
				}
				isReplaced = true;
			}
		}

		/*****************************************************
		 * VarDecl
		 *****************************************************/

		public void visit(VarDecl expression) throws XQueryException
		{
			super.visit(expression);

			QName qname = expression.getName();
			String localPart = qname.getLocalPart();
			assert ((isAllowed) || (newQName.getLocalPart().compareTo(localPart) != 0)); // Check
			// if
			// allowed.
			if (oldVarName.compareTo(localPart) == 0)
			{
				expression.setName(newQName.cloneQName());
				isReplaced = true;
				reset = false; // No reset allowed for variable
							   // declarations.
			}
		}
	}

	private static class ExprReplaceVarNamePathExprVisitor extends ExprAllVisitor
	{
		private String oldVarName;

		private String newVarName;

		private boolean isChanged;

		
		private boolean replace(Expression expression,
				String oldVarName, String newVarName)
				throws XQueryException
		{
			assert (expression != null);
			assert (oldVarName.length() > 0);
			assert (newVarName.length() > 0);
			assert (oldVarName.compareTo(newVarName) != 0);

			this.oldVarName = oldVarName;
			this.newVarName = newVarName;
			this.isChanged = false;
			expression.accept(this);
			return isChanged;
		}

		/**
		 * No super call, so this method looks only at the first step and does not walk further
		 * into the path. An empty step list would make get(0) fail.
		 */
		public void visit(PathExpr expression) throws XQueryException
		{
			// Only replace first step.
			Expression step = expression.getSteps().get(0);
			if (step.getExpressionKind() == Expression.VAR_NAME)
			{
				VarName varName = (VarName)step;
				if (varName.getName().getLocalPart().compareTo(oldVarName) == 0)
				{
					QName qname = new QName(newVarName);
					// Unlike the rename visitor, each match gets a freshly built QName.
					varName.setName(qname);
					varName.setVariableDeclaration(null);
					isChanged = true;
				}
			}
		}

		/*****************************************************
		 * VarDecl
		 *****************************************************/

		public void visit(VarDecl expression) throws XQueryException
		{
			// Variable declarations are not expected here.
			assert (false);
		}
	}

	private static class ExprReplaceVarNameByExpressionVisitor extends SubstituteVisitor
	{
		private String variable;

		private Expression substitute;

		private boolean isReplaced;

		private boolean clone;

		private Expression replace(Expression expression, String variable, 
				Expression substitute, boolean clone)
				throws XQueryException
		{
			assert (expression != null);
			assert (variable != null);
			assert (substitute != null);

			this.variable = variable;
			this.substitute = substitute;
			this.isReplaced = false;
			this.clone = clone;
			expression.accept(this);
			// At least one reference must have matched.
			assert (isReplaced);
			// A pending registration after the walk means the matched reference had no enclosing
			// node to splice into, so the substitute itself is returned. Otherwise the modified
			// original is returned.
			if (isSubstitutionRegistered())
			{
				return getSubstituteExpression();
			}
			return expression;
		}

		
		public void visit(VarName expression) throws XQueryException
		{
			super.visit(expression);

			QName qname = expression.getName();
			String localPart = qname.getLocalPart();
			if (localPart.compareTo(variable) == 0)
			{
				Expression substitute = clone ?
						this.substitute.cloneExpression() : this.substitute;
				setSubstituteExpression(substitute);
				isReplaced = true;
			}
		}

	}

}
