/*
 * Decides whether a document name is passed, as a literal, to exactly one fn:doc call across all
 * algebras in a prepare context. For each algebra, a post-order algebra visitor walks the operator
 * tree. At each source operator whose source id is a file, it hands the operator's expression to
 * an expression visitor that counts matching fn:doc calls. The per-algebra counts are summed, and
 * the scan stops once the sum passes one.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

public class AlgebraIsDocumentCalledOnce
{
	
	public static boolean isDocumentCalledOnce(AlgebraPrepareContext algebraPrepareContext, String documentName) throws XQueryException
	{
		assert(algebraPrepareContext != null);
		assert(documentName != null);

		int nrOfDocCalls = 0;

		Iterator it = algebraPrepareContext.getAlgebras();
		// Once the count exceeds one the answer can only be false, so the loop stops early; for
		// example, counts of 1 and then 1 give 2 and end the scan.
		while(it.hasNext() && (nrOfDocCalls <= 1))
		{
			String algebraName = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
			assert(algebra != null);

			XOperator root = algebra.getRoot();
			assert(root != null);

			AlgebraGetNrOfDocCallsVisitor visitor = new AlgebraGetNrOfDocCallsVisitor();
			nrOfDocCalls = nrOfDocCalls + visitor.getNrOfDocCalls(root, documentName);
		}

		// A total of zero also gives false.
		return(nrOfDocCalls == 1);
	}


	private static class AlgebraGetNrOfDocCallsVisitor extends AlgebraPostOrderVisitor
	{

		private int nrOfDocCalls;
		private String documentName;

		public AlgebraGetNrOfDocCallsVisitor() {}


		/**
		 * The counter is reset on each call, so the result covers only this root.
		 */
		private int getNrOfDocCalls(XOperator root, String documentName) throws XQueryException 
		{
			assert(root != null);
			assert(documentName != null);

			this.documentName = documentName;
			nrOfDocCalls = 0;

			root.accept(this);

			return(nrOfDocCalls);
		}

		public void visit(XSource operator) throws XQueryException
		{
			SourceId sourceId = operator.getSourceId();
			// Only file sources are examined; doc calls under any other kind of source are not
			// counted.
			if(sourceId.isFile())
			{
				ExprGetNrOfDocCallsVisitor visitor = new ExprGetNrOfDocCallsVisitor();
				int nrOfDocCalls = visitor.getNrOfDocCalls(operator.getExpression(), documentName);
				this.nrOfDocCalls = this.nrOfDocCalls + nrOfDocCalls;
			}
		}

	}
	
	
	private static class ExprGetNrOfDocCallsVisitor extends ExprAllVisitor
	{
		private int nrOfDocCalls;
		private String documentName;

		public ExprGetNrOfDocCallsVisitor() {}


	  private int getNrOfDocCalls(Expression expression, String documentName) throws XQueryException
		{
			assert(expression != null);
			assert(documentName != null);
				
			nrOfDocCalls = 0;
			this.documentName = documentName;

			expression.accept(this);

			return(nrOfDocCalls);
		}


		public void visit(FunctionCall expression) throws XQueryException
		{		
			// document call whose first argument is a literal name
			if(expression.getBuiltInFunction() == BuiltInFunctions.FN_DOC)
			{
				// Only a literal first argument is compared; a name computed from a variable or
				// another expression is never counted.
				if(expression.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
				{
					String name = ((Literal)expression.getArguments().get(0)).getCharacters();
					// A compareTo result of 0 means an exact, case-sensitive match.
					if(documentName.compareTo(name) == 0)
					{
						nrOfDocCalls++;
					}
				}
			}
		}


	}

}
