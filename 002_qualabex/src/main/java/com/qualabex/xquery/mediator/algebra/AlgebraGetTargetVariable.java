/*
 * Finds the single variable that an algebra operator tree binds as its result, using a visitor
 * that records the target variable of the operator it reaches. XSelect and XSort defer to the
 * inherited visit, so the variable comes from beneath them. XDeclare and the join operators are
 * asserted never to be reached. Each recording visit asserts that nothing was recorded before, so
 * only one operator may supply the result.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;
import java.util.Set;

public class AlgebraGetTargetVariable {

	/**
	 * Static helper only; it cannot be instantiated.
	 */
	private AlgebraGetTargetVariable() {
	}

	/**
	 * A result is required here: with assertions on, a tree that yields no target variable fails.
	 */
	public static String getTargetVariable(XOperator operator)
			throws XQueryException {
		assert operator != null;

		AlgebraGetTargetVariableVisitor visitor = new AlgebraGetTargetVariableVisitor();
		return visitor.getTargetVariable(operator);
	}

	/**
	 * Returns null when no visited operator records a target variable.
	 */
	public static String getOptionalTargetVariable(XOperator operator)
			throws XQueryException {
		assert operator != null;

		AlgebraGetTargetVariableVisitor visitor = new AlgebraGetTargetVariableVisitor();
		return visitor.getOptionalTargetVariable(operator);
	}

	private static class AlgebraGetTargetVariableVisitor extends
			AlgebraPreOrderVisitor {

		private String targetVariable;

		private String getTargetVariable(XOperator operator)
				throws XQueryException {
			getOptionalTargetVariable(operator);

			assert targetVariable != null;

			return targetVariable;
		}

		private String getOptionalTargetVariable(XOperator operator)
				throws XQueryException {
			assert operator != null;

			// Cleared before each walk, so the null asserts in the visit methods hold even for a
			// reused visitor.
			targetVariable = null;
			operator.accept(this);

			return targetVariable;
		}

		@Override
		public void visit(XDeclare operator) throws XQueryException {
			// Reaching a declare or join operator breaks the precondition; assert false fails only
			// with assertions enabled, and otherwise the visit does nothing.
			assert false;
		}

		@Override
		public void visit(XDJoin operator) throws XQueryException {
			assert false;
		}

		@Override
		public void visit(XEvaluate operator) throws XQueryException {
			assert targetVariable == null;
			// Records this operator's own target without calling super.visit.
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XEvery operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XFunction operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XIf operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XJoin operator) throws XQueryException {
			assert false;
		}

		@Override
		public void visit(XLet operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XOuterJoin operator) throws XQueryException {
			assert false;
		}

		@Override
		public void visit(XRename operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XReturn operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XSequence operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XSelect operator) throws XQueryException {
			assert targetVariable == null;
			// A select records nothing itself; the inherited visit lets an operator below it
			// supply the variable.
			super.visit(operator);
		}

		@Override
		public void visit(XSome operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XSource operator) throws XQueryException {
			assert targetVariable == null;
			// A source without an explicit target must declare exactly one variable, which becomes
			// the result; the two iterator asserts enforce that count.
			if (!operator.hasTargetVariable()) {
				assert operator.getAllDeclaredVariables().size() == 1;
				Set allDeclaredVariables = operator.getAllDeclaredVariables();
				Iterator it = allDeclaredVariables.iterator();
				assert it.hasNext();
				targetVariable = (String) it.next();
				assert !it.hasNext();
			} else {
				targetVariable = operator.getTargetVariable();
			}
		}

		@Override
		public void visit(XSort operator) throws XQueryException {
			assert targetVariable == null;
			super.visit(operator);
		}

		@Override
		public void visit(XTag operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XTransform operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XUngroup operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

		@Override
		public void visit(XUpdate operator) throws XQueryException {
			assert targetVariable == null;
			targetVariable = operator.getTargetVariable();
		}

	}

}
