/*
 * Marks which algebras are executed at most once, starting from ":main:". The algebras already
 * known to run once are processed in turn. For each one, a pre-order visitor walks the operator
 * tree and tracks a quantifier, which says how often the current point runs per execution of that
 * algebra. A called function, or a global variable's algebra, that is reached with quantifier ONE
 * or ZERO_OR_ONE, and is neither referenced several times nor recursive, is marked called once.
 * The newly marked names are then processed the same way, and this repeats until a pass marks
 * nothing new.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AlgebraCalculateNrOfCalls {

	public static void calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getNrOfAlgebras() > 0;

		Set allAlgebraCalledOnce = new HashSet();
		// The main algebra seeds the walk, and the visitor asserts that it is already marked
		// called once.
		allAlgebraCalledOnce.add(":main:");
		calculateNrOfCalls(algebraPrepareContext, allAlgebraCalledOnce);
	}

	/**
	 * Processes a single algebra without recursing and returns only the names it newly marked, so
	 * the caller decides whether to go deeper.
	 */
	public static Set calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext, String algebraName) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraName != null;

		AlgebraCalculateNrOfCallsVisitor algebraCalculateNrOfCallsVisitor = new AlgebraCalculateNrOfCallsVisitor();
		return algebraCalculateNrOfCallsVisitor.calculateNrOfCalls(algebraPrepareContext, algebraName);
	}

	private static void calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext, Set allAlgebraCalledOnce) throws XQueryException {
		assert algebraPrepareContext != null;
		assert algebraPrepareContext.getNrOfAlgebras() > 1;
		assert allAlgebraCalledOnce != null;
		assert !allAlgebraCalledOnce.isEmpty();

		AlgebraCalculateNrOfCallsVisitor algebraCalculateNrOfCallsVisitor = new AlgebraCalculateNrOfCallsVisitor();
		// Depth-first: each name's callees are fully processed before the next name in the set is
		// taken.
		for (Iterator iter = allAlgebraCalledOnce.iterator(); iter.hasNext();) {
			String algebraName = (String)iter.next();
			Set allAlgebraCalledOnceNext = algebraCalculateNrOfCallsVisitor.calculateNrOfCalls(algebraPrepareContext, algebraName);
			if (!allAlgebraCalledOnceNext.isEmpty()) {
				calculateNrOfCalls(algebraPrepareContext, allAlgebraCalledOnceNext);
			}
		}
	}

	private static class AlgebraCalculateNrOfCallsVisitor extends AlgebraPreOrderVisitor {
		private AlgebraPrepareContext algebraPrepareContext;
		/**
		 * Holds a Quantifier constant and is saved and restored around branches, so siblings do
		 * not see each other's multiplicity.
		 */
		private int quantifier;
		private Set algebras;
		/**
		 * Holds the local names of prolog variables seen so far in this traversal; while it is
		 * empty, all variable handling is skipped.
		 */
		private Set globalVariables;
		private Set allVariablesUsedOnce;

		private AlgebraCalculateNrOfCallsVisitor() {
			super();
		}

		private Set calculateNrOfCalls(AlgebraPrepareContext algebraPrepareContext, String algebraName) throws XQueryException {
			assert algebraPrepareContext != null;
			assert algebraName != null;

			Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
			assert algebra != null;
			assert algebra.isCalledOnce();
			XOperator root = algebra.getRoot();
			assert root != null;

			this.algebraPrepareContext = algebraPrepareContext;
			// The root of a called-once algebra runs exactly once, so counting starts at ONE.
			quantifier = Quantifier.ONE;
			algebras = new HashSet();
			globalVariables = new HashSet();
			// Only variables in this set can lead to an algebra being marked, in handleVariable.
			allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
			assert allVariablesUsedOnce != null;

			root.accept(this);

			return algebras;
		}

		public void visit(XDeclare operator) throws XQueryException {
			for (Iterator iter = operator.getVariables().values().iterator(); iter.hasNext();) {
				XDeclare.Var var = (XDeclare.Var)iter.next();
				if (var.getVarDecl().isProlog()) {
					globalVariables.add(var.getVarDecl().getName().getLocalPart());
				}
			}
		}

		public void visit(XDJoin operator) throws XQueryException {
			int originalQuantifier = quantifier;
			operator.getLeftChild().accept(this);
			// The right side runs once for each result of the left side, so its quantifier is the
			// outer quantifier times the left child's. If that product is neither ONE nor
			// ZERO_OR_ONE, calls on the right are not marked.
			quantifier = Quantifier.product(originalQuantifier, operator.getLeftChild().getQuantifier());
			operator.getRightChild().accept(this);
			if (!globalVariables.isEmpty() && (operator.getExpression() != null)) {
				handleVariables(operator.getExpressionVariables());
			}
		}

		public void visit(XEvaluate operator) throws XQueryException {
			if (!globalVariables.isEmpty()) {
				handleVariables(operator.getExpressionVariables());
			}
		}

		public void visit(XEvery operator) throws XQueryException {
			if (!globalVariables.isEmpty()) {
				handleVariables(operator.getExpressionVariables());
			}
			int originalQuantifier = quantifier;
			for (int i = 0, size = operator.size(); i < size; i++) {
				operator.getChild(i).accept(this);
				// Each child is evaluated under the quantifier that held at the operator itself,
				// not under one changed by an earlier child.
				quantifier = originalQuantifier;
			}
		}

		public void visit(XFunction operator) throws XQueryException {
			String functionName = operator.getName();
			// External and pass-through functions have no algebra to mark; handleAlgebra asserts a
			// non-null algebra, so any other function name must resolve in the context.
			if (!operator.isExternal() && !operator.isPassThrough()) {
				Algebra algebra = algebraPrepareContext.getAlgebra(functionName);
				handleAlgebra(algebra);
			}
		}

		public void visit(XIf operator) throws XQueryException {
			if (!globalVariables.isEmpty()) {
				handleVariables(operator.getExpressionVariables());
			}
			int originalQuantifier = quantifier;
			operator.getThenChild().accept(this);
			// Only one branch runs, so both branches start from the same quantifier and the else
			// branch is not affected by the then branch.
			quantifier = originalQuantifier;
			operator.getElseChild().accept(this);
		}

		public void visit(XJoin operator) throws XQueryException {
			int originalQuantifier = quantifier;
			operator.getLeftChild().accept(this);
			quantifier = Quantifier.product(originalQuantifier, operator.getLeftChild().getQuantifier());
			operator.getRightChild().accept(this);
			if (!globalVariables.isEmpty() && (operator.getExpression() != null)) {
				handleVariables(operator.getExpressionVariables());
			}
		}

		public void visit(XSelect operator) throws XQueryException {
			operator.getChild().accept(this);
			if (!globalVariables.isEmpty()) {
				// The multiplication happens after the child is visited, so it affects only the
				// select's own expression variables and whatever is visited later.
				quantifier = Quantifier.product(quantifier, operator.getQuantifier());
				handleVariables(operator.getExpressionVariables());
			}
		}

		public void visit(XSequence operator) throws XQueryException {
			int originalQuantifier = quantifier;
			for (int i = 0, size = operator.size(); i < size; i++) {
				operator.getChild(i).accept(this);
				quantifier = originalQuantifier;
			}
		}

		public void visit(XSome operator) throws XQueryException {
			if (!globalVariables.isEmpty()) {
				handleVariables(operator.getExpressionVariables());
			}
			int originalQuantifier = quantifier;
			for (int i = 0, size = operator.size(); i < size; i++) {
				operator.getChild(i).accept(this);
				quantifier = originalQuantifier;
			}
		}

		public void visit(XSort operator) throws XQueryException {
			operator.getChild().accept(this);
			if (!globalVariables.isEmpty()) {
				handleVariables(operator.getExpressionVariables());
			}
		}

		public void visit(XTransform operator) throws XQueryException {
			// When the visitor stops at labeled subtrees, a transform reaching this point must
			// have no source info.
			assert stopAtLabeledSubtree && (operator.getSourceInfo() == null) || !stopAtLabeledSubtree;

			int originalQuantifier = quantifier;
			XOperator variablesChild = operator.getVariablesChild();
			variablesChild.accept(this);
			quantifier = originalQuantifier;

			XOperator modifyChild = operator.getModifyChild();
			modifyChild.accept(this);
			quantifier = originalQuantifier;

			XOperator returnChild = operator.getReturnChild();
			returnChild.accept(this);
			quantifier = originalQuantifier;
		}

		public void visit(XUngroup operator) throws XQueryException {
			if (!globalVariables.isEmpty()) {
				// An ungroup names a single source variable instead of an expression's variable
				// set.
				handleVariable(operator.getSourceVariable());
			}
		}

		public void visit(XWindow operator) throws XQueryException {
			assert stopAtLabeledSubtree && (operator.getSourceInfo() == null) || !stopAtLabeledSubtree;

			int originalQuantifier = quantifier;
			XOperator child = operator.getChild();
			child.accept(this);
			quantifier = originalQuantifier;

			XOperator startConditionChild = operator.getStartConditionChild();
			startConditionChild.accept(this);
			quantifier = originalQuantifier;

			// The end condition is optional, and it is visited only when present.
			if (operator.hasEndConditionChild()) {
				XOperator endConditionChild = operator.getEndConditionChild();
				endConditionChild.accept(this);
				quantifier = originalQuantifier;
			}
		}

		private void handleVariables(Set variables) {
			// Every caller checks that globalVariables is non-empty before calling, which this
			// assertion relies on.
			assert !globalVariables.isEmpty();

			for (Iterator iter = variables.iterator(); iter.hasNext();) {
				String variable = (String)iter.next();
				handleVariable(variable);
			}
		}

		private void handleVariable(String variable) {
			assert variable != null;
			assert !globalVariables.isEmpty();

			// A global variable leads to an algebra only if it is used exactly once in the current
			// algebra; the algebra is looked up by the variable's local name and may be absent.
			if (globalVariables.contains(variable) && allVariablesUsedOnce.contains(variable)) {
				Algebra algebra = algebraPrepareContext.getAlgebra(variable);
				if (algebra != null) {
					handleAlgebra(algebra);
				}
			}
		}

		private void handleAlgebra(Algebra algebra) {
			assert algebra != null;

			// only algebras reached at most once in the current context are marked as called once
			if (!algebra.isReferencedMultipleTimes() && !algebra.isRecursive() && ((quantifier == Quantifier.ONE) || (quantifier == Quantifier.ZERO_OR_ONE))) {
				algebra.setCalledOnce();
				boolean ret = algebras.add(algebra.getName());
				// Algebras referenced multiple times are excluded above, so a name should not be
				// added twice in one traversal.
				assert ret;
			}
		}
	}
}
