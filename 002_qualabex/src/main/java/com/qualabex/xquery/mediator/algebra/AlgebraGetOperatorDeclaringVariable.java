package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

/*
 * <code>AlgebraGetOperatorDeclaringVariable</code> is an utility class that
 * provides static access to class <code>AlgebraGetOperatorDeclaringVariableVisitor</code>.
 * We introduce it because we would like to hide the functionality of this
 * visitor.
 */
public class AlgebraGetOperatorDeclaringVariable {
	/**
	 * Private constructor; this class only provides static access to the
	 * hidden <code>AlgebraGetOperatorDeclaringVariableVisitor</code> class.
	 */
	private AlgebraGetOperatorDeclaringVariable() {
	}

	/**
	 * This function return the operator declaring variable <code>x</code>. It
	 * returns null if this variable is defined outside the given operator.
	 * 
	 * TODO: move to an operator tree utility class.
	 */
	public static XOperator getOperatorDeclaringVariable(XOperator root,
			String variable) throws XQueryException {
		// A new visitor is made on every call because the visitor keeps the searched name and the
		// result in fields between visits.
		AlgebraGetOperatorDeclaringVariableVisitor visitor = new AlgebraGetOperatorDeclaringVariableVisitor();
		return visitor.getOperatorDeclaringVariable(root, variable);
	}

	/**
	 * This class determines by means of a pre-order visitor if a given operator
	 * declared a given variable.
	 */
	private static class AlgebraGetOperatorDeclaringVariableVisitor extends
			AlgebraPreOrderVisitor {
		/** Variable to find the declaring operator for. */
		private String variable;
		/** The operator that declares the given variable. */
		private XOperator operator;

		/**
		 * Constructor.
		 */
		private AlgebraGetOperatorDeclaringVariableVisitor() {
		}

		/**
		 * This function return the operator declaring variable <code>x</code>.
		 * It returns null if this variable is defined outside the given
		 * operator.
		 */
		private XOperator getOperatorDeclaringVariable(XOperator root,
				String variable) throws XQueryException {
			this.variable = variable;
			// The result is reset before the walk. Every visit method asserts that nothing has
			// been found yet, and the result stays null when no operator in the subtree declares
			// the variable.
			operator = null;
			root.accept(this);
			return operator;
		}

		/**
		 * Visits a <code>XDeclare</code> operator.
		 */
		public void visit(XDeclare operator) throws XQueryException {
			// Every descent is guarded so that no operator is visited after a match, and this
			// assert holds in every visit method.
			assert this.operator == null;
			// the operator declares the variable itself
			Set allDeclaredVariables = operator.getAllDeclaredVariables();
			// A declaring operator is itself the answer, and its subtree is not searched.
			if (allDeclaredVariables.contains(variable)) {
				this.operator = operator;
			} else {
				// else, continue looking in the subtree
				super.visit(operator);
			}
		}

		/**
		 * Visits a <code>XDJoin</code> operator by searching the subtree that
		 * declares the given variable.
		 */
		public void visit(XDJoin operator) throws XQueryException {
			assert this.operator == null;
			// A join searches only the side whose declared-variable set contains the name; see
			// visitXBinaryOperator.
			visitXBinaryOperator(operator);
		}

		/**
		 * Visits this <code>XEvaluate</code> operator.
		 */
		public void visit(XEvaluate operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			// The target variable must be non-null here, since isTargetVariable calls compareTo on
			// it.
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits this <code>XEvery</code> operator.
		 */
		public void visit(XEvery operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				// Children are tried in order, and the search stops at the first child that yields
				// a match.
				visitXMultiAryOperator(operator);
			}
		}

		/**
		 * Visits this <code>XFunction</code> operator.
		 */
		public void visit(XFunction operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits this <code>XIf</code> operator.
		 */
		public void visit(XIf operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				// Only the then and else children are searched, then first. The else child is
				// skipped once the then child has declared the variable.
				operator.getThenChild().accept(this);
				if (this.operator == null) {
					operator.getElseChild().accept(this);
				}
			}
		}

		/**
		 * Visits a <code>XJoin</code> operator.
		 */
		public void visit(XJoin operator) throws XQueryException {
			assert this.operator == null;
			visitXBinaryOperator(operator);
		}

		/**
		 * Visits this <code>XLet</code> operator.
		 */
		public void visit(XLet operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits an <code>XOuterJoin</code> operator.
		 */
		public void visit(XOuterJoin operator) throws XQueryException {
			assert this.operator == null;
			visitXBinaryOperator(operator);
		}

		/**
		 * Visits this <code>XRename</code> operator.
		 */
		public void visit(XRename operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else if (operator.hasPositionalVariable()
					&& isTargetVariable(operator.getPositionalVariable())) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits this <code>XReturn</code> operator.
		 */
		public void visit(XReturn operator) throws XQueryException {
			assert this.operator == null;
			// A return operator binds nothing here and is always descended through.
			super.visit(operator);
		}

		/**
		 * Visits this <code>XSequence</code> operator.
		 */
		public void visit(XSequence operator) throws XQueryException {
			assert this.operator == null;

			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				visitXMultiAryOperator(operator);
			}
		}

		/**
		 * Visits this <code>XSelect</code> operator.
		 */
		public void visit(XSelect operator) throws XQueryException {
			assert this.operator == null;
			super.visit(operator);
		}

		/**
		 * Visits this <code>XSome</code> operator.
		 */
		public void visit(XSome operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				visitXMultiAryOperator(operator);
			}
		}

		/**
		 * Visits this <code>XSource</code> operator.
		 */
		public void visit(XSource operator) throws XQueryException {
			assert this.operator == null;
			// the operator declares the variable itself
			Set allDeclaredVariables = operator.getAllDeclaredVariables();
			if (allDeclaredVariables.contains(variable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits this <code>XSort</code> operator.
		 */
		public void visit(XSort operator) throws XQueryException {
			assert this.operator == null;
			super.visit(operator);
		}

		/**
		 * Visits a <code>XTag</code> operator in the algebra tree.
		 */
		public void visit(XTag operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits this <code>XTransform</code> operator.
		 */
		public void visit(XTransform operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				// Children are searched in the order variables, modify, return, and the search
				// stops at the first match.
				operator.getVariablesChild().accept(this);
				if (this.operator == null) {
					operator.getModifyChild().accept(this);
					if (this.operator == null) {
						operator.getReturnChild().accept(this);
					}
				}
			}

		}

		/**
		 * Visits this <code>XUngroup</code> operator.
		 */
		public void visit(XUngroup operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits this <code>XUpdate</code> operator.
		 */
		public void visit(XUpdate operator) throws XQueryException {
			assert this.operator == null;
			String targetVariable = operator.getTargetVariable();
			if (isTargetVariable(targetVariable)) {
				this.operator = operator;
			} else {
				super.visit(operator);
			}
		}

		/**
		 * Visits <code>XWindow</code> operator.
		 */
		public void visit(XWindow operator) throws XQueryException {
			assert this.operator == null;
			// the operator declares the variable itself
			Set allDeclaredVariables = operator.getAllDeclaredVariables();
			if (allDeclaredVariables.contains(variable)) {
				this.operator = operator;
			} else {
				// else, continue looking in the subtree
				operator.getChild().accept(this);
				// The start condition is searched only if the main child had no match. The end
				// condition is searched only when it exists and nothing matched before it.
				if (this.operator == null) {
					operator.getStartConditionChild().accept(this);
				}
				if (this.operator == null && operator.hasEndConditionChild()) {
					operator.getEndConditionChild().accept(this);
				}
			}
		}

		/**
		 * Visits this <code>XBinaryOperator</code> by selecting the subtree
		 * where the given variable is declared.
		 */
		private void visitXBinaryOperator(XBinaryOperator operator)
				throws XQueryException {
			assert this.operator == null;
			// If both sides list the name, the left side wins. If neither does, both sides are
			// searched, left first, and the right side only while no match has been found.
			if (isDeclaredLeftSubtree(operator)) {
				operator.getLeftChild().accept(this);
			} else if (isDeclaredRightSubtree(operator)) {
				operator.getRightChild().accept(this);
			} else {
				operator.getLeftChild().accept(this);
				if (this.operator == null) {
					operator.getRightChild().accept(this);
				}
			}
		}

		/**
		 * Visits <code>XMultiAryOperator</code> operator.
		 */
		private void visitXMultiAryOperator(XMultiAryOperator operator)
				throws XQueryException {
			assert this.operator == null;

			int size = operator.size();
			// The loop stops as soon as a child has found the declaring operator. An operator with
			// size zero yields no match.
			for (int i = 0; i < size && this.operator == null; i++) {
				operator.getChild(i).accept(this);
			}
		}

		/**
		 * Returns <code>true</code> if the target variable is the one we are
		 * determining the declaring operator for.
		 */
		private boolean isTargetVariable(String targetVariable) {
			// compareTo returning zero means the same characters, as equals would. A null argument
			// throws NullPointerException.
			return variable.compareTo(targetVariable) == 0;
		}

		/**
		 * Returns <code>true</code> if the given variable is declared by the
		 * subtree rooted at the left child of the given binary operator.
		 */

		private boolean isDeclaredLeftSubtree(XBinaryOperator operator) {
			Set allLeftDeclaredVariables = operator.getAllLeftDeclaredVariables();
			return allLeftDeclaredVariables.contains(variable);
		}

		/**
		 * This mirrors isDeclaredLeftSubtree, using the right child's declared-variable set.
		 */
		private boolean isDeclaredRightSubtree(XBinaryOperator operator) {
			Set allRightDeclaredVariables = operator
					.getAllRightDeclaredVariables();
			return allRightDeclaredVariables.contains(variable);
		}
	}
}
