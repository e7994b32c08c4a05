package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

/**
* A helper class that checks whether a directory is called exactly once
* in all algebras inside an <I>AlgebraPrepareContext</I>.
*
* @see AlgebraPrepareContext
*/
public class AlgebraIsDirectoryCalledOnce {
	/**
	* Checks whether directory <I>directoryName</I> is called exactly once in all
	* algebras inside <I>algebraPrepareContext</I>. A null directory name stands for
	* file collection calls without arguments.
	*/
	public static boolean isDirectoryCalledOnce(final AlgebraPrepareContext algebraPrepareContext,
												final String directoryName) throws XQueryException
	{
		assert algebraPrepareContext != null;

		int nrOfDirCalls = 0;
		// Iterate over allgebras
		final Iterator it = algebraPrepareContext.getAlgebras();
		// Counting stops once more than one call is found, since the result can then only be
		// false. Example: one call in each of two algebras gives 2 and returns false.
		while (it.hasNext() && (nrOfDirCalls <= 1)) {
			final String algebraName = (String) it.next();
			final Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
			assert algebra != null;
			final XOperator root = algebra.getRoot();
			assert root != null;
			final AlgebraGetNrOfDirCallsVisitor visitor = new AlgebraGetNrOfDirCallsVisitor();
			final int nrOfDirCalls2 = visitor.getNrOfDirCalls(root, directoryName);
			nrOfDirCalls += nrOfDirCalls2;
		}
		return (nrOfDirCalls == 1);
	}

	/**
	* A helper class that visits all algebra operators in post order
	* to determine how often a directory is called in an algebra.
	*
	* @see AlgebraPostOrderVisitor
	*/
	private static class AlgebraGetNrOfDirCallsVisitor extends AlgebraPostOrderVisitor {
		private int nrOfDirCalls;
		private String directoryName;
		
		/**
		* Returns how often subtree <I>root</I> calls directory <I>directoryName</I>.
		*
		* @param root the root of the subtree.
		* @param directoryName the name of the directory
		* @return how often subtree <I>root</I> calls directory <I>directoryName</I>.
		* @throws XQueryException
		*/
		private int getNrOfDirCalls(final XOperator root, final String directoryName) throws XQueryException {
			assert root != null;
			this.directoryName = directoryName;
			nrOfDirCalls = 0;
			root.accept(this);
			return nrOfDirCalls;
		}
		
		/**
		* Visits an XSource operator
		*
		* @param operator XSource operator
		* @throws XQueryException
		*/
		public void visit(final XSource operator) throws XQueryException {
			final SourceId sourceId = operator.getSourceId();
			// Only XSource operators of a file source are searched; directory calls in other
			// operators are not counted.
			if (sourceId.isFile()) {
				final ExprGetNrOfDirCallsVisitor visitor = new ExprGetNrOfDirCallsVisitor();
				final int nrOfDirCalls = visitor.getNrOfDirCalls(operator.getExpression(), directoryName);
				this.nrOfDirCalls += nrOfDirCalls;
			}
		}
	}
	/**
	* A helper class that visits all expressions
	* to determine how often a directory is called in an expression.
	*
	* @see ExprAllVisitor
	*/
	private static class ExprGetNrOfDirCallsVisitor extends ExprAllVisitor {
		private int nrOfDirCalls;
		private String directoryName;
		
		/**
		* Returns how often expression <I>expression</I> calls directory <I>directoryName</I>.
		*
		* @param expression the root expression.
		* @param directoryName the name of the directory
		* @return how often expression <I>expression</I> calls directory <I>directoryName</I>.
		* @throws XQueryException
		*/
		private int getNrOfDirCalls(final Expression expression, final String directoryName) throws XQueryException {
			assert expression != null;
			this.nrOfDirCalls = 0;
			this.directoryName = directoryName;
			expression.accept(this);
			return nrOfDirCalls;
		}
		
		/**
		* Visits a function call
		*
		* @param expression function call
		* @throws XQueryException
		*/
		public void visit(final FunctionCall expression) throws XQueryException {
			boolean found = false;
			if (expression.isFileCollection()) {
				if (!expression.hasArguments()) {
					// no directory argument: only counted when no directory name is given
					if (directoryName == null) {
						found = true;
					}
				} else {
					// 79 is the expression kind of a literal
					if (expression.getArguments().get(0).getExpressionKind()==Expression.LITERAL) {
						final String name = ((Literal) expression.getArguments().get(0)).getCharacters();
						// This is an exact, case-sensitive name match. A null directoryName never
						// matches a call with an argument, and a first argument that is not a
						// literal is never counted.
						if (directoryName != null && directoryName.compareTo(name) == 0) {
							found = true;
						}
					}
				}
			}
			if (found) {
				// Every matching call is counted, so two matching calls in one expression already
				// make the overall result false.
				nrOfDirCalls++;
			}
		}
	}
}
