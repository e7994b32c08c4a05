/*
 * Builds the XML update batches for a query that performs SQL updates. The public entry point
 * walks the operator tree of every algebra in the prepare context with one reusable pre-order
 * visitor. The visitor adds the source id of each SQL insert, delete or update call, and of each
 * source operator flagged as an SQL update, to one shared set. The complete set is then handed to
 * AlgebraUtil.createAllXMLUpdateBatch.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraCalculateAllXMLUpdateBatch {

	public static void calculateAllXMLUpdateBatch(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.isSqlUpdate();
		assert algebraPrepareContext.getUpdateBatchContext() != null;

		// The set holds one entry per distinct source id, even when several algebras update the
		// same source.
		Set allSqlUpdateSource = getAllSqlUpdateSource(algebraPrepareContext);
		assert allSqlUpdateSource != null;
		// Because the context is flagged as an SQL update, at least one algebra must contain an
		// update source.
		assert !allSqlUpdateSource.isEmpty();

		// The batches are built only after every algebra has been scanned, so they see the full
		// set of sources at once.
		AlgebraUtil.createAllXMLUpdateBatch(algebraPrepareContext, allSqlUpdateSource);
	}

	private static Set getAllSqlUpdateSource(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.isSqlUpdate();

		AlgebraAddAllSqlUpdateSourceVisitor algebraAddAllSqlUpdateSourceVisitor = new AlgebraAddAllSqlUpdateSourceVisitor();
		Set allSqlUpdateSource = new HashSet();
		for (Iterator iter = algebraPrepareContext.getAlgebras(); iter.hasNext();) {
			String algebraName = (String)iter.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
			assert algebra != null;
			XOperator root = algebra.getRoot();
			assert root != null;
			// The same set object is passed into each call and returned, so ids from earlier
			// algebras build up in it.
			allSqlUpdateSource = algebraAddAllSqlUpdateSourceVisitor.addAllSqlUpdateSource(root, algebraPrepareContext, allSqlUpdateSource);
		}
		assert !allSqlUpdateSource.isEmpty();

		return allSqlUpdateSource;
	}

	private static class AlgebraAddAllSqlUpdateSourceVisitor extends AlgebraPreOrderVisitor {
		private AlgebraPrepareContext algebraPrepareContext;
		private Set allSqlUpdateSource;

		private AlgebraAddAllSqlUpdateSourceVisitor() {
			super();
		}

		private Set addAllSqlUpdateSource(XOperator root, AlgebraPrepareContext algebraPrepareContext, Set allSqlUpdateSource) throws XQueryException {
			assert root != null;
			assert algebraPrepareContext != null;
			assert allSqlUpdateSource != null;

			// These fields are overwritten on every call, so the visitor keeps no state from the
			// previous algebra beyond the set it is given.
			this.algebraPrepareContext = algebraPrepareContext;
			this.allSqlUpdateSource = allSqlUpdateSource;

			root.accept(this);

			return this.allSqlUpdateSource;
		}

		public void visit(XFunction operator) throws XQueryException {
			FunctionCall functionCall = (FunctionCall)operator.getExpression();
			if (ExprUtil.isSqlInsert(functionCall) || ExprUtil.isSqlDelete(functionCall) || ExprUtil.isSqlUpdate(functionCall)) {
				// The source of a function call is resolved through the prepare context, unlike
				// XSource below, which carries its own id.
				String sourceId = SourceId.getSourceFromSqlUpdate(functionCall, algebraPrepareContext);
				assert sourceId != null;
				allSqlUpdateSource.add(sourceId);
			}
		}

		public void visit(XSource operator) throws XQueryException {
			if (operator.isSqlUpdate()) {
				String sourceId = operator.getSourceId().getSourceId();
				assert sourceId != null;
				allSqlUpdateSource.add(sourceId);
			}
		}
	}
}
