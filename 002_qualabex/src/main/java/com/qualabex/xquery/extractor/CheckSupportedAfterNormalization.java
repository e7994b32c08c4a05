/*
 * Walks a normalized expression tree as a visitor and throws an XQueryException carrying an
 * extractor message code at the first construct it rejects; any node kind without an override here
 * is handled by AllExpressionVisitor. check is the entry point: it logs the tree text before
 * rethrowing a failure, and when assertions are enabled it then runs
 * CheckSupportedAfterNormalizationAsserts over the same tree. Function calls get the most checks.
 * For an xmlquery call, only the expressions bound by its let variables are visited, and some
 * built-ins are always rejected. A call in the SQL function namespace, or to xmlcol, that yields a
 * node sequence is accepted only if every ancestor up to the main module lets it pass. Computed
 * constructors go through a similar ancestor walk, while path expressions and axis steps always
 * throw.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.XQueryException;

/**
 * Checks that the normalized expression is supported, throwing an error otherwise
 */
public class CheckSupportedAfterNormalization extends AllExpressionVisitor 
{
	
	/**
	 * The static context argument is ignored, and no fields are set.
	 */
	public CheckSupportedAfterNormalization(StaticContext sc) 
	{
	}
	
	/**
	 * Checks that the expression is supported, throwing an error otherwise
	 * @param expression
	 * @throws XQueryException
	 */
	public void check(Expression expression) throws XQueryException
	{
		assert expression != null;
		
		try
		{
			// Visiting stops with an exception at the first unsupported construct.
			expression.accept(this);
		}
		catch(XQueryException e) {
			// The expression's text is logged, then the same exception is rethrown unchanged.
			LogManager.getInstance().comEllefenXqueryExtractor.log(expression.toString(false, false, true));
			throw e;
		}

		// Inside an assert, this second check only runs with assertions enabled; because its check
		// method returns true, any failure comes from the AssertionErrors raised inside it.
		assert new CheckSupportedAfterNormalizationAsserts().check(expression);
	}
	
	// If a comparison is not supported, produce an error
	@Override
	public void visit(ComparisonExpr comp) throws XQueryException {
		// Node comparisons are rejected with EX0102 at the comparison's position; any other
		// comparison goes on to its operands.
		if( comp.isNodeComparison() ){
		    throw new XQueryException("EX0102", ExtractorMessage.Messages, comp.getLineNumber(), comp.getColumnNumber(), null);
		}
		super.visit(comp);
	}
	
	@Override
	public void visit(FunctionCall expression) throws XQueryException {
		// Argument 0 is cast to FLWORExpr without a kind check. Only the expressions of its let
		// variables are visited, and returning early skips the return expression and the usual
		// super.visit.
		if (NormalizeVisitorUtil.isFunctionCall(expression, SqlConstants.QN_XMLQUERY))
		{
			FLWORExpr expr = (FLWORExpr) expression.getArguments().get(0);
			ExpressionList variables = expr.getVariables();		 
			for(int i = 0, maxI = variables.size(); i < maxI; i++)
			{
				VarDecl vd = (VarDecl) variables.get(i);
				assert vd.getType() == VarDecl.LET;
				
				vd.getExpression().accept(this);
			}		
			return;
		}
		switch (expression.getBuiltInFunction()) {

		// Argument indexes 1 and 2 are read, so the call needs at least three arguments. For
		// example, arguments (x, 10, 2) pass, but (x, $p, 2) throws EX0040 because argument 1 is
		// not an integer literal.
		case BuiltInFunctions.ELLEFEN_DECIMAL:
			Expression arg1 = expression.getArguments().get(1);
			Expression arg2 = expression.getArguments().get(2);
			if (!(arg1.getExpressionKind() == Expression.LITERAL && ((Literal) arg1).getType() == Literal.INTEGER &&
				  arg2.getExpressionKind() == Expression.LITERAL && ((Literal) arg2).getType() == Literal.INTEGER))
			{
			    throw new XQueryException("EX0040", ExtractorMessage.Messages,
			        new Object[] { 
			    		new Integer(expression.getLineNumber()),
			    		new Integer(expression.getColumnNumber()),
			    		new String(expression.getName().toString())
			        });
			}
			// An accepted decimal call still goes through the namespace check below and then has
			// its arguments visited.
			break;

		// Each of these built-ins always fails with EX0037, naming the function.
		case BuiltInFunctions.FN_COLLECTION:
		case BuiltInFunctions.FN_EMPTY:
		case BuiltInFunctions.FN_LOCAL_NAME:
		case BuiltInFunctions.FN_NAME:
		case BuiltInFunctions.FN_NAMESPACE_URI:
		case BuiltInFunctions.FN_NODE_NAME:
		case BuiltInFunctions.FN_NUMBER:
		case BuiltInFunctions.FN_ROOT:
			throw new XQueryException("EX0037", ExtractorMessage.Messages,
			    new Object[] { new String(expression.getName().toString()) });

		// fn:data always throws. It gives EX0077 with the column name when its subtree holds an
		// xmlcol call or a node-typed SQL call, and EX0037 otherwise.
		case BuiltInFunctions.FN_DATA:
			String xmlCol = extractXmlValuExpression(expression);
			if (xmlCol != null)
			{
				throw new XQueryException("EX0077", ExtractorMessage.Messages,
						new Object[] {
						new Integer(expression.getLineNumber()),
						new Integer(expression.getColumnNumber()),
						xmlCol});
			} else 
			{	
				throw new XQueryException("EX0037", ExtractorMessage.Messages,
					new Object[] { new String(expression.getName().toString())});
			}
			
		}
		if (expression.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
				expression.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL))
		{
			assert expression.getFunctionDeclarations().length == 1;	
				
			XQType xqt = expression.getXQType();
			// An unknown type gives -1. The ancestor walk runs only when the type is known, its
			// occurrence code is 2 or 3, and it is a node type; any other call skips straight to
			// visiting its children.
			int quant = xqt != null ? xqt.getOccurrence() : -1;
			
			if (xqt != null && (quant == 3 || quant == 2)
				&& xqt.isNode())
			{
				// prev keeps the child that the walk came up from, so FLWOR and if parents can
				// tell which of their slots holds the value.
				Expression prev = null, curr = expression;
				
				// Walk up the parents; a node sequence may only pass through the accepted ones
				walk:
				while(curr.getExpressionKind() != Expression.MAIN_MODULE)
				{
					prev = curr;
					curr = curr.getParent();
					assert curr != null;
	
					int ek = curr.getExpressionKind();
					switch (ek)
					{
						case Expression.MAIN_MODULE:  // Unreachable, handled by the loop condition
					  	case Expression.EXPR:
					  	case Expression.COMP_ELEM_CONSTRUCTOR:
					  	case Expression.COMP_DOC_CONSTRUCTOR:
					  	case Expression.COMP_TEXT_CONSTRUCTOR:
					  	case Expression.COMP_ATTR_CONSTRUCTOR:
					  	case Expression.COMP_COMMENT_CONSTRUCTOR:
					  	case Expression.COMP_PI_CONSTRUCTOR:
					  		continue;
							
					  	// Calls to i2av or i2n pass the value upward, while fn:exists accepts it.
					  	// A call in the SQL function or adaptor namespace passes it on when its
					  	// own type is a node type and accepts it otherwise. Any other function
					  	// call is rejected.
					  	case Expression.FUNCTION_CALL:
					  		FunctionCall cfc = (FunctionCall) curr;
					  			if (cfc.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV) ||
					  				cfc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) 
					  			{
					  				continue;
	
					  			} else if (cfc.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
					  			{
				                	break walk;
					  			} else if ((cfc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
					  					cfc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))) {
					  				XQType xqt2 = cfc.getXQType();
					  				if ( xqt2 != null && xqt2.isNode())
					  					continue;
					  				else break walk;
					  			}
					  		
			  			// This break only leaves the switch, so the code falls through to the
			  			// EX0077 throw.
			  			break;
					  	// The value may only pass through a FLWOR as its return expression; inside
					  	// a clause or where it is rejected.
					  	case Expression.FLWOR_EXPR:						
							if( ((FLWORExpr) curr).getReturnExpression() == prev )
								continue;
							break;
						case Expression.IF_EXPR:
							// The value passes when it sits in any slot except getIfExpression(),
							// and is rejected when it is that operand.
							if( ((IfExpr) curr ).getIfExpression() != prev )
								continue;
							break;
						case Expression.VAR_DECL:							
							// A prolog variable passes the value upward. A variable of a FLWOR
							// that is itself the argument of an xmlquery call accepts it, and any
							// other variable declaration is rejected.
							if( ((VarDecl) curr).isProlog() )
								continue;
							if( ((VarDecl) curr).getParent().getExpressionKind() == Expression.FLWOR_EXPR &&
									NormalizeVisitorUtil.isFunctionCall(((VarDecl) curr).getParent().getParent(), SqlConstants.QN_XMLQUERY) )
								break walk;
							break;
						default:
							break;
					}
					// The message names the call's text, or, for xmlcol, the string literal in its
					// argument 1.
					String errorOn = expression.toString();
					if(expression.getExpressionKind() == Expression.FUNCTION_CALL ) {
						FunctionCall cfc = expression;
						if( cfc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) )
							errorOn = ((Literal)cfc.getArguments().get(1)).getCharacters();
					}
					throw new XQueryException("EX0077", ExtractorMessage.Messages,
						new Object[] { 
								new Integer(expression.getLineNumber()),
								new Integer(expression.getColumnNumber()),
								new String(errorOn)});							
				}
			}
		}
		// Only after the checks above are the call's children visited.
		super.visit(expression);
	}
	
	@Override
	public void visit(PathExpr expression) throws XQueryException {
		// check for misplaced this(), since it is translated to a function call
		Expression fs = expression.getSteps().get(0);
		// Only the first step is inspected, and every branch below throws, so a path expression is
		// never accepted and its children are never visited.
		if( fs.getExpressionKind() == Expression.FUNCTION_CALL && 
			( (FunctionCall) fs).getBuiltInFunction() == BuiltInFunctions.FN_DOC)
			throw new XQueryException("EX0024", ExtractorMessage.Messages, 
		            new Object[]{new Integer(expression.getLineNumber()),
		                         new Integer(expression.getColumnNumber()),
		                         ((FunctionCall) fs).getName()});
		String xmlCol = extractXmlValuExpression(fs);
		if (xmlCol != null)
		{
			// The clone keeps the tree unchanged while the message shows the path without its
			// first step; for steps [xmlcol(...), a, b], the clone holds a and b, which are passed
			// with the column name.
			PathExpr pec = (PathExpr)expression.cloneExpression();
			pec.getSteps().remove(0);
			throw new XQueryException("EX0069", ExtractorMessage.Messages,
					new Object[] {
					new Integer(expression.getLineNumber()),
					new Integer(expression.getColumnNumber()),
					pec,xmlCol});
		} else
		if( fs.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR ||
			fs.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR ||
			fs.getExpressionKind() == Expression.COMP_ATTR_CONSTRUCTOR )
			throw new XQueryException("EX0038", ExtractorMessage.Messages,
	            new Object[] {
	            	new Integer(expression.getLineNumber()),
	                    new Integer(expression.getColumnNumber()),
	               		new String(expression.toString())});
		throw new XQueryException("EX0039", ExtractorMessage.Messages,
		            new Object[] {
		               		new String(expression.toString())});
	}
	
	@Override
	public void visit(AxisStep expression) throws XQueryException {
		// Every axis step left after normalization is rejected with EX0039.
		throw new XQueryException("EX0039", ExtractorMessage.Messages,
		        new Object[] {
		           new String(expression.toString())});
	}
	
	@Override
	public void visit(CompDocConstructor n) throws XQueryException {
		// Each computed constructor has its ancestors checked before its children are visited.
		checkCompNode(n);
		super.visit(n);
	}
	@Override
	public void visit(CompElemConstructor n) throws XQueryException {
		checkCompNode(n);
		super.visit(n);
	}
	@Override
	public void visit(CompAttrConstructor n) throws XQueryException {
		checkCompNode(n);
		super.visit(n);
	}
	@Override
	public void visit(CompTextConstructor n) throws XQueryException {
		checkCompNode(n);
		super.visit(n);
	}
	@Override
	public void visit(CompPIConstructor n) throws XQueryException {
		checkCompNode(n);
		super.visit(n);
	}
	@Override
	public void visit(CompCommentConstructor n) throws XQueryException {
		checkCompNode(n);
		super.visit(n);
	}
	/**
	 * Walks up from the constructor. Expr and if parents pass it up from any slot, and a FLWOR
	 * only from its return expression. Reaching another computed constructor, a prolog variable or
	 * the main module accepts it. Any other parent throws EX0071.
	 */
	private void checkCompNode(Expression n) throws XQueryException {
				Expression prev = null, curr = n;				
				while(curr.getExpressionKind() != Expression.MAIN_MODULE)
				{
					prev = curr;
					curr = curr.getParent();
					assert curr != null;

					int ek = curr.getExpressionKind();
					switch (ek)
					{
						case Expression.MAIN_MODULE:  // Unreachable, handled by the loop condition
					  	case Expression.EXPR:
					  	case Expression.IF_EXPR:
					  		continue;
					  	case Expression.COMP_ELEM_CONSTRUCTOR:
					  	case Expression.COMP_DOC_CONSTRUCTOR:
					  	case Expression.COMP_TEXT_CONSTRUCTOR:
					  	case Expression.COMP_ATTR_CONSTRUCTOR:
					  	case Expression.COMP_COMMENT_CONSTRUCTOR:
					  	case Expression.COMP_PI_CONSTRUCTOR:
							return;
							
					  	case Expression.FUNCTION_CALL:
					  		FunctionCall cfc = (FunctionCall) curr;
					  			// prev == n only lets update and delete calls through when the
					  			// constructor is their direct argument. For example, constructor →
					  			// update call passes, but constructor → FLWOR return → update call
					  			// fails, because by then prev is the FLWOR.
					  			if (cfc.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV) ||
					  				cfc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N) ||
					  				(prev == n && (cfc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE ||
					  				cfc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE)) )
					  			{
					  				continue;
					  			}	
					  			break;
					  	case Expression.FLWOR_EXPR:						
							if( ((FLWORExpr) curr).getReturnExpression() == prev )
								continue;
							break;
						case Expression.VAR_DECL:
							if( ((VarDecl) curr).isProlog() )
								return;
							break;
						default:
							break;
					}
					throw new XQueryException("EX0071", ExtractorMessage.Messages,
				            new Object[] {
							new String(n.toString())});
				}
	}
	
    /**
     * A local visitor looks for the first call that is either an xmlcol, giving the string literal
     * in its argument 1, or a node-typed call in the SQL function or adaptor namespace not named
     * "table", giving the call's name. xmlquery subtrees are skipped, and the result is null when
     * no such call is found.
     */
    private String extractXmlValuExpression(Expression e) throws XQueryException {
        class ExtractXmlCol extends AllExpressionVisitor {
            String xmlCol = null;
            
            @Override
			public void visit(FunctionCall fc) throws XQueryException {
                if (NormalizeVisitorUtil.isFunctionCall(fc, SqlConstants.QN_XMLQUERY))
                    return;

				if (NormalizeVisitorUtil.isXMLCol(fc)) {
					xmlCol = ((Literal) fc.getArguments().get(1)).getCharacters();
					// The shared AbortException stops the whole traversal at once; the outer
					// method catches it to read xmlCol.
					throw com.qualabex.xquery.expr.AbortException.Singleton;
				}
                if (fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
                		fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
                {
                	XQType xqt = fc.getXQType();
                	if (xqt != null && xqt.isNode() && !fc.getName().getLocalPart().equals("table"))
                	{
                		xmlCol = fc.getName().toString();
                		throw com.qualabex.xquery.expr.AbortException.Singleton;
                	}
                }
                // A call that matched nothing is searched further through its arguments.
                super.visit(fc);
            }
        };
        
		ExtractXmlCol exc = new ExtractXmlCol();
		try {
		    e.accept(exc);
		}
		catch(com.qualabex.xquery.expr.AbortException ae){
			// xmlCol is only set just before the abort is thrown, so this branch always returns
			// the name that was found.
			return exc.xmlCol;
		}
		return null;
	}
}
