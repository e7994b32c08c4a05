/*
 * Builds a map from each variable bound in an algebra tree to its XQuery type, as reported by the
 * operator that binds it. A visitor walks the tree, and each overridden visit calls super.visit
 * and then records the operator's target variable. It also records any extra variables the
 * operator binds, such as positional or window item variables. Unlike the source-id mapping,
 * entries are read straight off the operators and never derived from other entries. If two
 * operators bind the same name, the later put overwrites the earlier type. The HashMap is
 * returned, and the caller asserts that it is non-empty.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraGetVariableToXQTypeMapping {

	public static Map getVariableToXQTypeMapping(XOperator operator,
			AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
		assert operator != null;
		assert algebraPrepareContext != null;

		VariableToXQTypeMappingVisitor visitor = new VariableToXQTypeMappingVisitor();

		Map result = visitor.getVariableToXQTypeMapping(operator,
				algebraPrepareContext);
		assert result != null;
		assert !result.isEmpty();
		return result;
	}

	private static class VariableToXQTypeMappingVisitor extends
			AlgebraPreOrderVisitor {

		/**
		 * Replaced by a new HashMap on each call, so separate walks give independent results.
		 */
		private Map map;

		private Map getVariableToXQTypeMapping(XOperator operator,
				AlgebraPrepareContext algebraPrepareContext)
				throws XQueryException {
			assert operator != null;
			assert algebraPrepareContext != null;

			map = new HashMap();

			operator.accept(this);

			return map;
		}

		@Override
		public void visit(XDeclare operator) throws XQueryException {
			super.visit(operator);

			// Every declared variable is typed, external or not, with the type taken from its
			// XDeclare.Var.
			Map allVars = operator.getVariables();
			Iterator it = allVars.values().iterator();
			while (it.hasNext()) {
				XDeclare.Var var = (XDeclare.Var) it.next();
				map.put(var.getTargetVariable(), var.getXQTypeTargetVariable());
			}
		}

		@Override
		public void visit(XEvaluate operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XEvery operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XFunction operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XIf operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XLet operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XRename operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());

			// The positional variable is typed separately and only when the rename binds one.
			if (operator.hasPositionalVariable()) {
				map.put(operator.getPositionalVariable(), operator
						.getXQTypePositionalVariable());
			}
		}

		@Override
		public void visit(XSequence operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XSome operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XSource operator) throws XQueryException {
			super.visit(operator);

			// A FLWOR source can bind several variables, so each declared one is typed through
			// getXQTypeVariable; any other source records only its target variable.
			if (operator.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
				Set allDeclaredVariables = operator.getAllDeclaredVariables();
				Iterator it = allDeclaredVariables.iterator();
				while (it.hasNext()) {
					String var = (String) it.next();
					map.put(var, operator.getXQTypeVariable(var));
				}
			} else {
				map.put(operator.getTargetVariable(), operator
						.getXQTypeTargetVariable());
			}
		}

		@Override
		public void visit(XTag operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XTransform operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XUngroup operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XUpdate operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());
		}

		@Override
		public void visit(XWindow operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), operator
					.getXQTypeTargetVariable());

			// Each optional start and end variable is typed only when the window binds it, whereas
			// the target variable above is always typed.
			if (operator.hasStartItem()) {
				map.put(operator.getStartItem(), operator
						.getXQTypeStartItem());
			}
			if (operator.hasStartItemPosition()) {
				map.put(operator.getStartItemPosition(), operator
						.getXQTypeStartItemPosition());
			}
			if (operator.hasStartNextItem()) {
				map.put(operator.getStartNextItem(), operator
						.getXQTypeStartNextItem());
			}
			if (operator.hasStartPreviousItem()) {
				map.put(operator.getStartPreviousItem(), operator
						.getXQTypeStartPreviousItem());
			}
			if (operator.hasEndItem()) {
				map.put(operator.getEndItem(), operator
						.getXQTypeEndItem());
			}
			if (operator.hasEndItemPosition()) {
				map.put(operator.getEndItemPosition(), operator
						.getXQTypeEndItemPosition());
			}
			if (operator.hasEndNextItem()) {
				map.put(operator.getEndNextItem(), operator
						.getXQTypeEndNextItem());
			}
			if (operator.hasEndPreviousItem()) {
				map.put(operator.getEndPreviousItem(), operator
						.getXQTypeEndPreviousItem());
			}
		}
	}
}
