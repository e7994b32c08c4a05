/*
 * Gathers counts of document and directory access in the algebra plans held by an
 * AlgebraPrepareContext, either as one int chosen by the DOCVAR, DIRVAR or DOCCALL selector or as
 * a full Statistics record. Each public entry walks only the algebras that have at least one doc
 * source. A pre-order algebra visitor stops at XSource operators whose source id is a file and
 * hands their expression to an expression visitor. That visitor inspects every FunctionCall and
 * adds either to an int result or to the shared Statistics object.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

public class AlgebraGetStatistics {

	/**
	 * Selector values for the int-returning get methods; every such method asserts that op is one
	 * of these three.
	 */
	public final static int DOCVAR = 1;

	public final static int DIRVAR = 2;

	public final static int DOCCALL = 3;

	/**
	 * Accumulates into one Statistics across all algebras and skips those whose getNrOfDocSources
	 * is zero, so an empty context returns a fresh Statistics that nothing has touched.
	 */
	public static Statistics get(AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert algebraPrepareContext != null;

		Statistics statistics = new Statistics();

		// The iterator yields target-variable names, which are used as keys back into the same
		// context.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String targetVariable = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(targetVariable);
			assert algebra != null;
			if (algebra.getNrOfDocSources() > 0) {
				get(algebra, statistics);
			}
		}

		return statistics;
	}

	private static void get(Algebra algebra, Statistics statistics)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getNrOfDocSources() > 0;
		assert statistics != null;

		XOperator operator = algebra.getRoot();

		AlgebraGetAllStatisticsVisitor visitor = new AlgebraGetAllStatisticsVisitor();
		visitor.get(operator, statistics);
	}

	/**
	 * Sums the selected count over every algebra with doc sources; for example, two such algebras
	 * counting 2 and 1 return 3.
	 */
	public static int get(AlgebraPrepareContext algebraPrepareContext, int op)
			throws XQueryException {
		assert algebraPrepareContext != null;
		assert op == DOCVAR || op == DIRVAR || op == DOCCALL;

		int result = 0;

		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String targetVariable = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(targetVariable);
			assert algebra != null;
			if (algebra.getNrOfDocSources() > 0) {
				result += get(algebra, op);
			}
		}

		return result;
	}

	/**
	 * The caller must already know that the algebra has a root and doc sources, as the asserts
	 * require.
	 */
	public static int get(Algebra algebra, int op) throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getNrOfDocSources() > 0;
		assert op == DOCVAR || op == DIRVAR || op == DOCCALL;

		XOperator operator = algebra.getRoot();

		return get(operator, op);
	}

	private static int get(XOperator operator, int op) throws XQueryException {
		assert operator != null;
		assert op == DOCVAR || op == DIRVAR || op == DOCCALL;

		AlgebraGetStatisticVisitor visitor = new AlgebraGetStatisticVisitor();

		return visitor.get(operator, op);
	}

	private static class AlgebraGetStatisticVisitor extends
			AlgebraPreOrderVisitor {

		/**
		 * Both op and result are reset at the start of each get, so a count never carries over
		 * from an earlier walk.
		 */
		private int op;

		private int result;

		private int get(XOperator operator, int op) throws XQueryException {
			assert operator != null;
			assert op == DOCVAR || op == DIRVAR || op == DOCCALL;

			this.op = op;
			this.result = 0;

			operator.accept(this);

			return result;
		}

		@Override
		public void visit(XSource operator) throws XQueryException {
			// Only file-based sources are examined; any other XSource adds 0 to the result.
			if (operator.getSourceId().isFile()) {
				Expression expression = operator.getExpression();
				result += get(expression);
			}
		}

		private int get(Expression expression) throws XQueryException {
			assert expression != null;

			ExprGetStatisticVisitor visitor = new ExprGetStatisticVisitor();
			return visitor.get(expression, op);
		}
	}

	private static class AlgebraGetAllStatisticsVisitor extends
			AlgebraPreOrderVisitor {

		private Statistics statistics;

		private void get(XOperator operator, Statistics statistics)
				throws XQueryException {
			assert operator != null;
			assert statistics != null;

			this.statistics = statistics;

			operator.accept(this);
		}

		@Override
		public void visit(XSource operator) throws XQueryException {
			if (operator.getSourceId().isFile()) {
				Expression expression = operator.getExpression();
				get(expression);
			}
		}

		private void get(Expression expression) throws XQueryException {
			assert expression != null;

			ExprGetAllStatisticsVisitor visitor = new ExprGetAllStatisticsVisitor();
			visitor.get(expression, statistics);
		}
	}

	private static class ExprGetStatisticVisitor extends ExprAllVisitor {

		private int op;

		private int result;

		private int get(Expression expression, int op) throws XQueryException {
			assert expression != null;
			assert op == DOCVAR || op == DIRVAR || op == DOCCALL;

			this.op = op;
			this.result = 0;

			expression.accept(this);

			return result;
		}

		public void visit(FunctionCall expression) throws XQueryException {
			// Only the branch whose op matches can fire, so each call adds at most 1. With DOCVAR,
			// for instance, a call passing isFnDocWithVarNameArgument is counted whatever isFnDoc
			// says.
			if (op == DOCCALL && ExprUtil.isFnDoc(expression)) {
				result++;
			} else if (op == DOCVAR
					&& ExprUtil.isFnDocWithVarNameArgument(expression)) {
				result++;
			} else if (op == DIRVAR
					&& ExprUtil.isFileCollectionWithVarNameArgument(expression)) {
				result++;
			}
		}

	}

	private static class ExprGetAllStatisticsVisitor extends ExprAllVisitor {

		private Statistics statistics;

		private void get(Expression expression, Statistics statistics)
				throws XQueryException {
			assert expression != null;
			assert statistics != null;

			this.statistics = statistics;

			expression.accept(this);
		}

		public void visit(FunctionCall expression) throws XQueryException {
			// The checks are ordered, so an fn:doc call is never also counted as a collection, EJF
			// node type or HTTP call. For example, two doc calls with a literal name and one
			// taking a variable, all passing isFnDoc, give nrOfDoc 3, nrOfDocByVar 1 and a tally
			// of two for that name.
			if (ExprUtil.isFnDoc(expression)) {
				statistics.nrOfDoc++;

				if (ExprUtil.isFnDocWithVarNameArgument(expression)) {
					statistics.nrOfDocByVar++;
				} else {
					// A doc call that takes no variable must yield a name, whereas a directory
					// name below may be null.
					String docName = ExprGetDocName.getDocName(expression);
					assert docName != null;
					Counter.increase(statistics.docToCounterMapping, docName);
				}
			} else if (expression.isFileCollection()) {
				statistics.nrOfDir++;

				if (ExprUtil.isFileCollectionWithVarNameArgument(expression)) {
					statistics.nrOfDirByVar++;
				} else {
					String dirName = ExprGetDirName.getDirName(expression);
					// A collection call with no resolvable directory name is counted in nrOfDefDir
					// instead of the per-directory mapping.
					if (dirName == null) {
						statistics.nrOfDefDir++;
					} else {
						Counter.increase(statistics.dirToCounterMapping,
								dirName);
					}
				}

			} else if (ExprUtil.isEJFNodeType(expression)) {
				statistics.nrOfEJFNodeType++;
			} else if (ExprUtil.isElleFenHttp(expression)) {
				statistics.nrOfHttp++;
			}
		}
	}
}
