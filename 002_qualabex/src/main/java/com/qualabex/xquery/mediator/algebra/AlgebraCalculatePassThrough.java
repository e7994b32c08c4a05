/*
 * Records, for each algebra, the set of pass-through function declarations that its operator tree
 * calls. Nothing is done unless AlgebraUtil reports pass-through function declarations in the
 * context. An algebra with no pass-through calls gets the immutable empty set without a traversal.
 * Any other algebra is walked by a pre-order visitor that collects the declaration behind each
 * pass-through function operator.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraCalculatePassThrough {

	public static void calculateAllPassThrough(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;

		// When no pass-through declarations exist, no algebra's pass-through set is assigned at
		// all.
		if (AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext)) {
			for (Iterator iter = algebraPrepareContext.getAlgebras(); iter.hasNext();) {
				String algebraName = (String)iter.next();
				Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
				calculateAllPassThrough(algebra);
			}
		}
	}

	private static void calculateAllPassThrough(Algebra algebra) throws XQueryException {
		assert algebra != null;

		if (algebra.getNrOfPassThrough() > 0) {
			Set allPassThrough = getAllPassThrough(algebra);
			algebra.setAllPassThrough(allPassThrough);
		} else {
			// Collections.EMPTY_SET is immutable, so code that reads this set later must not add
			// to it.
			algebra.setAllPassThrough(Collections.EMPTY_SET);
		}
	}

	private static Set getAllPassThrough(Algebra algebra) throws XQueryException {
		assert algebra != null;
		assert algebra.getNrOfPassThrough() > 0;

		AlgebraGetAllPassThroughVisitor algebraGetAllPassThroughVisitor = new AlgebraGetAllPassThroughVisitor();
		return algebraGetAllPassThroughVisitor.getAllPassThrough(algebra);
	}

	private static class AlgebraGetAllPassThroughVisitor extends AlgebraPreOrderVisitor {
		private Set allPassThrough;

		private AlgebraGetAllPassThroughVisitor() {
			super();
		}

		private Set getAllPassThrough(Algebra algebra) throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getNrOfPassThrough() > 0;

			// Each call starts a fresh set, so the visitor does not mix declarations from
			// different algebras.
			allPassThrough = new HashSet();

			XOperator root = algebra.getRoot();
			root.accept(this);

			return allPassThrough;
		}

		public void visit(XFunction operator) throws XQueryException {
			if (operator.isPassThrough()) {
				FunctionCall functionCall = (FunctionCall)operator.getExpression();
				FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
				// The operator flag and the declaration behind the call are expected to agree on
				// pass-through.
				assert functionDecl.isPassThrough();
				// Declarations are held in a HashSet, so repeated calls that resolve to equal
				// declarations give one entry.
				allPassThrough.add(functionDecl);
			}
		}
	}
}
