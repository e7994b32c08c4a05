/*
 * An abstract visitor over XQuery expression trees that uses Java assertions to check that a tree
 * is already in a restricted form before a subclass walks it. Each overridden visit first asserts
 * shape rules on its node, mostly that operands are variable references or literals, and then
 * hands the node to the superclass traversal. The prolog is skipped, and node kinds that must not
 * occur either assert false or throw. With assertions disabled the checks do nothing, so the walk
 * matches the superclass except for the overrides that throw or skip.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.BaseURIDecl;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.CopyNamespacesDecl;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.SchemaImport;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.util.XQueryException;

/**
 * Many overrides are final so that subclasses cannot relax the checks; the non-final ones can be
 * overridden, but an override that skips the super call also skips both the check and the child
 * traversal.
 */
public abstract class ExprAllVisitor extends AllExpressionVisitor
{		
		public void visit(AxisStep axisStep) throws XQueryException
		{
			// An axis step must arrive without predicates; only then does the superclass walk it.
			assert !axisStep.hasPredicates();
			
			super.visit(axisStep);
		}
	
		public final void visit(BaseURIDecl declaration) throws XQueryException
		{
			// With assertions off this returns quietly without visiting any children, like every
			// assert-false override here.
			assert false;
		}
		
		public final void visit(BoundarySpaceDecl declaration) throws XQueryException
		{
			assert false;
		}
	
		public final void visit(CaseClause caseClause) throws XQueryException
		{
			assert false;
		}
	
		public final void visit(ContextItemExpr contextItemExpr) throws XQueryException
		{
			// A context item is accepted only as a non-first step of a path expression; indexOf >
			// 0 rejects both index 0 and -1, the case where it is not among the steps.
			assert contextItemExpr.getParent().getExpressionKind() == Expression.PATH_EXPR;
			assert ((PathExpr) contextItemExpr.getParent()).getSteps().indexOf(contextItemExpr) > 0;
			
			super.visit(contextItemExpr);
		}
 
		public void visit(ConstructionDecl declaration) throws XQueryException
		{
			assert false;
		}
	
		public void visit(CopyNamespacesDecl declaration) throws XQueryException
		{
			assert false;
		}
	
		public final void visit(DefaultCollationDecl declaration) throws XQueryException
		{
			assert false;
		}
		
		public final void visit(DefaultNamespaceDecl declaration) throws XQueryException
		{
			assert false;
		}
		
		public void visit(DeleteExpr deleteExpr) throws XQueryException
		{
			// The delete target must already be bound to a variable.
			assert deleteExpr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
			
			super.visit(deleteExpr);
		}
		
		public void visit(FilterExpr filterExpr) throws XQueryException
		{
			assert ExprUtil.isFilterAtomicType(filterExpr);
			
			super.visit(filterExpr);
		}
		
		public void visit(FLWORExpr flworExpr) throws XQueryException
		{
			// The helper runs only when assertions are enabled; it always returns true, so any
			// failure comes from its own inner asserts.
			assert checkFlworExpr(flworExpr);
			
			super.visit(flworExpr);
		}
		
		private boolean checkFlworExpr(FLWORExpr flworExpr)
		{
			Expression expression = flworExpr.getReturnExpression();
			
			if(expression.getExpressionKind() == Expression.EXPR)
			{
				Expr expr = (Expr) expression;
				
				// A return sequence of exactly one item fails here, since the inner assert then
				// needs size above one; a sequence of two or more passes on to the per-item check.
				if(expr.getSequence().size() == 1)
					assert expr.getSequence().size() > 1;

				ExpressionIterator iter = expr.getSequence().iterator();
				
				// Every item of the return sequence must be a variable reference.
				while(iter.hasNext())
					assert iter.next().getExpressionKind() == Expression.VAR_NAME;
			}
			else
				assert flworExpr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME;
			
			return true;
		}
	
		public void visit(FunctionCall functionCall) throws XQueryException
		{
			// Both helpers run only under assertions and report a bad call by returning false,
			// which fails these asserts.
			assert checkFunctionCall(functionCall);
			assert checkFunctionArguments(functionCall);
					
			super.visit(functionCall);
		}
		
		public void visit(InsertExpr insertExpr) throws XQueryException
		{
			assert insertExpr.getSourceExpression().getExpressionKind() == Expression.VAR_NAME;
			assert insertExpr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
			
			super.visit(insertExpr);
		}
	
		private boolean checkFunctionCall(FunctionCall functionCall)
		{
			// A file-collection call that has a parent must sit directly under a variable
			// declaration; a call with no parent passes.
			if(functionCall.isFileCollection() && functionCall.getParent() != null)
				return functionCall.getParent().getExpressionKind() == Expression.VAR_DECL;
			
			return true;
		}
		
		private boolean checkFunctionArguments(FunctionCall functionCall) 
		{
			// For an SQL update call each argument must be a variable reference or a literal or
			// sequence of literals.
			if(functionCall.isSQLUpdate())
			{
				ExpressionIterator iter = functionCall.getArguments().iterator();
			
				while(iter.hasNext())
				{
					Expression argument = iter.next();
	
					if(argument.getExpressionKind() != Expression.VAR_NAME && !ExprUtil.isLiteralOrSequenceOfLiterals(argument))
					{
						assert false;
						
						return false;
					}
					
					// A sequence argument that passed the check above must also have an empty
					// type.
					if(argument.getExpressionKind() == Expression.EXPR)
						assert argument.getXQType().isEmpty();
				}
			}
			else if(functionCall.isBuiltInFunction() || ExprUtil.isPassThrough(functionCall) || !functionCall.hasArguments())
			{
				if(ExprUtil.isFnDoc(functionCall) || ExprUtil.isFileCollection(functionCall))
				{
					// A document or file-collection call without arguments is allowed only when it
					// is the built-in FN_COLLECTION.
					if(!functionCall.hasArguments())
						assert functionCall.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION;
					else
					{					
						assert functionCall.hasArguments(); 
						assert functionCall.getArguments().size() == 1;
						
						Expression argument = functionCall.getArguments().get(0);
						
						// The single argument must be of kind 79 or 71, or match
						// isFnConcatWithElleFenUpdate.
						if(!(argument.getExpressionKind() == Expression.LITERAL || 
							 argument.getExpressionKind() == Expression.VAR_NAME ||
							 ExprUtil.isFnConcatWithElleFenUpdate(argument)))
						{
							assert false;
							
							return false;
						}
					}
				}
				else if(ExprUtil.isDatabaseCollection(functionCall))
				{
					// A database collection call takes exactly one argument, and it must be a
					// literal.
					assert functionCall.hasArguments();
					assert functionCall.getArguments().size() == 1;
					
					Expression argument = functionCall.getArguments().get(0);
					
					if(argument.getExpressionKind() != Expression.LITERAL)
					{
						assert false;
									
						return false;
					}						
				}
				else if(ExprUtil.isFnPut(functionCall))
				{
					// A call matching isFnPut takes exactly two arguments: a variable reference,
					// then either a variable reference or a literal.
					assert functionCall.hasArguments();
					assert functionCall.getArguments().size() == 2;
					
					Expression argument1 = functionCall.getArguments().get(0);
					
					if(argument1.getExpressionKind() != Expression.VAR_NAME)
					{
						assert false;
									
						return false;
					}			
					
					Expression argument2 = functionCall.getArguments().get(1);
					
					if(argument2.getExpressionKind() != Expression.VAR_NAME && argument2.getExpressionKind() != Expression.LITERAL)
					{
						assert false;
									
						return false;
					}	
				}
			}
			else
			{
				// Any other call, one with arguments that is neither built-in nor pass-through,
				// may only receive variable references or literals and sequences of literals.
				ExpressionIterator iter = functionCall.getArguments().iterator();
				
				while(iter.hasNext())
				{
					Expression argument = iter.next();
	
					if(argument.getExpressionKind() != Expression.VAR_NAME && !ExprUtil.isLiteralOrSequenceOfLiterals(argument))
					{
						assert false;
						
						return false;
					}
				}
			}
			
			return true;
		}
		
		/**
		 * These kinds throw whether or not assertions are enabled, unlike the assert-false
		 * overrides.
		 */
		public final void visit(LibraryModule module) throws XQueryException
		{
			throw new UnsupportedOperationException();
		}
	
		public final void visit(ModuleDecl declaration) throws XQueryException
		{
			throw new UnsupportedOperationException();
		}
 
		public final void visit(ModuleImport declaration) throws XQueryException
		{
			assert false;
		}
	
		public final void visit(NamespaceDecl declaration) throws XQueryException
		{
			assert false;
		}
	
		public void visit(OptionDecl declaration) throws XQueryException
		{
			assert false;
		}
		
		public final void visit(Param param) throws XQueryException
		{
			throw new UnsupportedOperationException();
		}
	
		public void visit(Pragma pragma) throws XQueryException
		{
			assert false;
		}
		
		/**
		 * The empty body keeps declarations under the prolog from being visited, so the
		 * declaration overrides fail only for declarations reached by some other route.
		 */
		public final void visit(Prolog prolog) throws XQueryException
		{			
			// The prolog is not visited.
		}
			
		public void visit(RenameExpr renameExpr) throws XQueryException
		{
			// Both the new name and the target of a rename must be variable references.
			assert renameExpr.getNewNameExpression().getExpressionKind() == Expression.VAR_NAME;
			assert renameExpr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
			
			super.visit(renameExpr);
		}
		
		public void visit(ReplaceExpr replaceExpr) throws XQueryException
		{
			// Both the new value and the target of a replace must be variable references.
			assert replaceExpr.getNewValueExpression().getExpressionKind() == Expression.VAR_NAME;
			assert replaceExpr.getTargetExpression().getExpressionKind() == Expression.VAR_NAME;
			
			super.visit(replaceExpr);
		}
	
		public final void visit(SchemaImport declaration) throws XQueryException
		{
			assert false;
		}
	
		public final void visit(TypeswitchExpr typeswitchExpr) throws XQueryException
		{
			assert false;
		}
		
		public final void visit(ValidateExpr validationExpr) throws XQueryException
		{
			throw new UnsupportedOperationException();
		}
	
		public void visit(VarDecl declaration) throws XQueryException
		{
			// Only variable declarations of types other than PROLOG, PARAM and TYPESWITCH are
			// expected here.
			assert declaration.getType() != VarDecl.PROLOG;
			assert declaration.getType() != VarDecl.PARAM;
			assert declaration.getType() != VarDecl.TYPESWITCH;
			
			super.visit(declaration);
		}
			
		public final void visit(VersionDecl declaration) throws XQueryException
		{
			assert false;
		}				
	
		public void visit(WindowClause windowClause) throws XQueryException
		{
			// The expression the window clause ranges over must already be a variable reference.
			assert windowClause.getExpression().getExpressionKind() == Expression.VAR_NAME;
	
			super.visit(windowClause);
		}
}
