/*
 * Checks invariants that normalization should leave in place, all with Java assert statements, so
 * it does nothing when assertions are disabled. check always returns true, which lets a caller run
 * it inside an assert. The CheckTyped pre-function checks each node for pending normalization. The
 * visit overrides check and/or operands, where clauses, FLWOR binding order, quantifiers,
 * comparisons, Expr nesting and the shape of xmlquery calls.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

class CheckSupportedAfterNormalizationAsserts extends AllExpressionVisitor
{
	/**
	 * Fails for a node that has normalization rules and still has its try-normalization flag set.
	 * The message includes the text of the whole tree so the node can be found in its context.
	 */
	private class CheckTyped extends DefaultFunctor
	{
		@Override
		public void fPre(Expression expression) throws XQueryException {
			assert !NormalizeVisitorUtil.isExprWithNormRules(expression)
						|| !expression.getTryNormalization() : 
					"expression that needs normalization "
					+ expression.getExpressionName() + " "
					+ expression + ""
					+ getLogString(expression);
		}
	};
	
	public CheckSupportedAfterNormalizationAsserts()
	{
		// Registers CheckTyped as the pre/post function used during visiting.
		setPrePostFunction(new CheckTyped());
	}
	
	public boolean check(Expression expr) throws XQueryException 
	{
		expr.accept(this);
		return true;
	}
	
	String getLogString(Expression expression) throws XQueryException
	{
		// Climbs to the root so the logged text covers the whole query rather than only the
		// failing node.
		while (expression.getParent() != null){
			expression = expression.getParent();
		}

		return expression.toString(false, true);
	}
	
	@Override
	public void visit(AndExpr expression) throws XQueryException {
		assert validAndOperand(expression.getLeftHandSide()); 
		assert validAndOperand(expression.getRightHandSide());		super.visit(expression);
	}

	@Override
	public void visit(OrExpr expression) throws XQueryException {
		assert validAndOperand(expression.getLeftHandSide()); 
		assert validAndOperand(expression.getRightHandSide());		super.visit(expression);
	}
	/**
	 * Returns false for calls to fn:true or fn:false and for Expr nodes, and true for anything
	 * else; it is also used for or operands and for where clauses.
	 */
	private boolean validAndOperand(Expression expression) throws XQueryException {
		switch(expression.getExpressionKind()) {
			case Expression.FUNCTION_CALL:
				switch(((FunctionCall)expression).getBuiltInFunction()) {
					case BuiltInFunctions.FN_FALSE:
					case BuiltInFunctions.FN_TRUE:
						return false;
					
				}
				// Any other function call leaves the outer switch here and is valid.
				break;
			case Expression.EXPR:
				return false;
		}
		return true;
	}
	
	@Override
	public void visit(FLWORExpr flwor) throws XQueryException {
		Expression where = flwor.getWhereClause();
		assert where == null || validAndOperand(where): "invalid where-clause "+flwor;
		
		ExpressionList variables = flwor.getVariables();
		assert variables != null && variables.size() > 0;
		
		// Each index stays -1 until a binding of that kind is seen.
		int lastSaTable = -1, firstXMLQuery = -1, firstNonSaTableNonXMLQuery = -1;
		for(int i = 0, maxI = variables.size(); i < maxI; i++)
		{
			VarDecl vd = (VarDecl) variables.get(i);
			assert vd.getType() == VarDecl.FOR;
			
			if (NormalizeVisitorUtil.isFunctionCall(vd.getExpression(), SqlConstants.QN_XMLQUERY))
			{
				if (firstXMLQuery == -1)
					firstXMLQuery = i;
			} else if (NormalizeVisitorUtil.isSaTable(vd.getExpression()))
			{
				lastSaTable = i;
			} else if (firstNonSaTableNonXMLQuery == -1)
			{
				firstNonSaTableNonXMLQuery = i;
			}
		}
		// Holds when some binding is neither kind, when there is no xmlquery binding, or when
		// every sa table comes before the first xmlquery. For example, [saTable, saTable,
		// xmlquery] gives 1 < 2 and passes, while [xmlquery, saTable] gives 1 < 0 and fails.
		assert firstNonSaTableNonXMLQuery != -1 || firstXMLQuery == -1 || lastSaTable < firstXMLQuery : "Flwor not reordered: "+flwor;		super.visit(flwor);
	}
	
	@Override
	public void visit(QuantifiedExpr expression) throws XQueryException
	{
		assert expression.getType() == QuantifiedExpr.SOME;		super.visit(expression);
	}
	
	@Override

	public void visit(FunctionCall expression) throws XQueryException {
		// The xmlquery argument must be a single FLWOR without where or order by, and it may only
		// return a bare variable name when the call is bound by a for variable. The pre and post
		// functions are called directly for this node, and the early return means the argument
		// subtree is never visited.
		if (NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_XMLQUERY))
		{
			assert expression.getArguments().size() == 1;
			assert expression.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR : 
				"ellefen-sa:xmlquery argument needs to be a flwor "+expression;
			FLWORExpr flworArg = (FLWORExpr) expression.getArguments().get(0);
			assert flworArg.getWhereClause() == null;
			assert flworArg.getOrderByClause() == null;
			assert (flworArg.getReturnExpression().getExpressionKind() != Expression.VAR_NAME) ||
						(expression.getParent().getExpressionKind() == Expression.VAR_DECL &&
						 ((VarDecl)expression.getParent()).getType() == VarDecl.FOR) : 
					"ellefen-sa:xmlquery just returning input variable?";
			prePostFunction.fPre(expression);
			prePostFunction.fPost(expression);
			return;
		}
		
		super.visit(expression);
	}
	
	@Override
	public void visit(ComparisonExpr comparison) throws XQueryException 
	{		
		assert !comparison.isGeneralComparison(): "Unsupported general comparison" ;
		assert !comparison.isNodeComparison(): "Unsupported node-comparison" ;
		super.visit(comparison);
	}

	
	@Override
	public void visit(Expr expr) throws XQueryException {
		// A sequence expression must not be the direct child of another one.
		assert 
			expr.getParent() == null || 
			expr.getParent().getExpressionKind() != Expression.EXPR;
		super.visit(expr);
	}
}
