/*
 * Builds a map from each variable bound in an algebra tree to the SourceId of the data it comes
 * from. A visitor walks the tree, and most overridden visits first call super.visit and then
 * derive the entry for the operator's own variable from entries already in the map. An entry is
 * either copied from one variable or combined from several through SourceId.getCommonSourceId.
 * Prolog variables are resolved through the AlgebraPrepareContext, which supplies the algebra of
 * each declared variable. The map is filled in place and returned, and the caller asserts that it
 * is non-empty.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AlgebraGetVariableToSourceIdMapping {

	public static Map getVariableToSourceIdMapping(
			XOperator operator, AlgebraPrepareContext algebraPrepareContext)
			throws XQueryException {
		assert operator != null;
		assert algebraPrepareContext != null;

		VariableToSourceIdMappingVisitor visitor = new VariableToSourceIdMappingVisitor();

		Map result = visitor.getVariableToSourceIdMapping(operator,
				algebraPrepareContext);
		assert result != null;
		assert !result.isEmpty();
		return result;
	}

	private static class VariableToSourceIdMappingVisitor extends
			AlgebraPreOrderVisitor {

		/**
		 * Held in a field so that the visit methods can look up other algebras; it is set before
		 * the walk starts.
		 */
		private AlgebraPrepareContext algebraPrepareContext;

		private Map map;

		public Map getVariableToSourceIdMapping(XOperator operator,
				AlgebraPrepareContext algebraPrepareContext)
				throws XQueryException {
			assert operator != null;
			assert algebraPrepareContext != null;

			// A fresh map on each call, so entries from an earlier walk never leak into this
			// result.
			this.map = new HashMap();
			this.algebraPrepareContext = algebraPrepareContext;
			operator.accept(this);

			return map;
		}

		@Override
		public void visit(XDeclare operator) throws XQueryException {
			super.visit(operator);

			Map allVars = operator.getVariables();
			Iterator it = allVars.values().iterator();
			while (it.hasNext()) {
				XDeclare.Var var = (XDeclare.Var) it.next();
				// Only non-external prolog variables have an algebra of their own to consult;
				// every other variable is attributed to the builtin XQuery source.
				if (var.isProlog() && !var.isExternal()) {
					Algebra varAlgebra = algebraPrepareContext
							.getAlgebra(var.getTargetVariable());
					assert varAlgebra != null;
					assert varAlgebra.getSourceId() != null;
					map.put(var.getTargetVariable(), varAlgebra.getSourceId());
				} else {
					map.put(var.getTargetVariable(),
							SourceId.SOURCEID_BUILTIN_XQUERY);
				}
			}
		}

		@Override
		public void visit(XEvaluate operator) throws XQueryException {
			super.visit(operator);

			Expression expr = operator.getExpression();
			// An expression that uses no variables depends on no source and gets the builtin one.
			if (operator.getExpressionVariables().isEmpty()) {
				map.put(operator.getTargetVariable(),
						SourceId.SOURCEID_BUILTIN_XQUERY);
			} else if (expr.getExpressionKind() != Expression.IF_EXPR) {
				map.put(operator.getTargetVariable(), SourceId
						.getCommonSourceId(map, operator
								.getExpressionVariables()));
			} else {
				// if-expression: use the variables of the then and else branches
				Set unionAllVars = ExprUtil
						.getAllVariablesThenElseChildren((IfExpr) expr);
				map.put(operator.getTargetVariable(), SourceId
						.getCommonSourceId(map, unionAllVars));
			}
		}

		@Override
		public void visit(XEvery operator) throws XQueryException {
			super.visit(operator);

			visitXQuantify(operator);
		}

		@Override
		public void visit(XFunction operator) throws XQueryException {
			super.visit(operator);

			// The source of a function result comes from AlgebraUtil, which is given the context
			// so it can look up algebras.
			SourceId sourceId = AlgebraUtil.getSourceId(operator,
					algebraPrepareContext);
			map.put(operator.getTargetVariable(), sourceId);
		}

		@Override
		public void visit(XIf operator) throws XQueryException {
			super.visit(operator);

			// Combines the declared variables of the then and else children into one source.
			Set allVars = new HashSet();
			allVars.addAll(operator.getThenChild().getAllDeclaredVariables());
			allVars.addAll(operator.getElseChild().getAllDeclaredVariables());
			map.put(operator.getTargetVariable(), SourceId.getCommonSourceId(
					map, allVars));
		}

		@Override
		public void visit(XLet operator) throws XQueryException {
			super.visit(operator);

			// A let takes the source of the variable it reads; if that variable has no entry yet,
			// HashMap.get returns null and null is stored.
			map.put(operator.getTargetVariable(), map.get(operator
					.getSourceVariable()));
		}

		@Override
		public void visit(XRename operator) throws XQueryException {
			super.visit(operator);

			Object sourceId = map.get(operator.getSourceVariable());
			map.put(operator.getTargetVariable(), sourceId);
			// The positional variable shares the source of the renamed variable.
			if (operator.hasPositionalVariable()) {
				map.put(operator.getPositionalVariable(), sourceId);
			}
		}

		@Override
		public void visit(XSequence operator) throws XQueryException {
			super.visit(operator);

			// Every child contributes its declared variables; for example, children declaring {a}
			// and {b, c} pass {a, b, c} to getCommonSourceId.
			Set allVars = new HashSet();

			int nrChild = operator.size();
			for (int i = 0; i < nrChild; ++i) {
				allVars.addAll(operator.getChild(i).getAllDeclaredVariables());
			}

			map.put(operator.getTargetVariable(), SourceId.getCommonSourceId(
					map, allVars));
		}

		@Override
		public void visit(XSome operator) throws XQueryException {
			super.visit(operator);

			visitXQuantify(operator);
		}

		@Override
		public void visit(XSource operator) throws XQueryException {
			super.visit(operator);

			// Each declared variable of a source maps straight to that source's id, the base case
			// the other visits build on.
			Iterator it = operator.getAllDeclaredVariables().iterator();
			while (it.hasNext()) {
				map.put(it.next(), operator.getSourceId());
			}
		}

		@Override
		public void visit(XTag operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), SourceId.getCommonSourceId(
					map, operator.getExpressionVariables()));
		}

		@Override
		public void visit(XTransform operator) throws XQueryException {
			super.visit(operator);

			Set allVars = new HashSet();
			allVars.addAll(operator.getVariablesChild()
					.getAllDeclaredVariables());
			allVars.addAll(operator.getModifyChild().getAllDeclaredVariables());
			allVars.addAll(operator.getReturnChild().getAllDeclaredVariables());

			map.put(operator.getTargetVariable(), SourceId.getCommonSourceId(
					map, allVars));
		}

		@Override
		public void visit(XUngroup operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), map.get(operator
					.getSourceVariable()));
		}

		@Override
		public void visit(XUpdate operator) throws XQueryException {
			super.visit(operator);

			map.put(operator.getTargetVariable(), SourceId.getCommonSourceId(
					map, operator.getExpressionVariables()));
		}

		@Override
		public void visit(XWindow operator) throws XQueryException {
			// children are visited one by one so that the window variables
			// are mapped before the start and end conditions are visited
			operator.getChild().accept(this);

			// This runs after the child walk, which maps the source variable read here;
			// super.visit is not called because each child is visited explicitly.
			Object sourceId = map.get(operator.getSourceVariable());
			Iterator it = operator.getAllDeclaredVariables().iterator();
			while (it.hasNext()) {
				String var = (String) it.next();
				map.put(var, sourceId);
			}

			operator.getStartConditionChild().accept(this);

			// The end condition is optional, whereas the start condition is always walked.
			if (operator.hasEndConditionChild()) {
				operator.getEndConditionChild().accept(this);
			}
		}

		/**
		 * Shared by XEvery and XSome: the quantifier's source combines the declared variables of
		 * all its children.
		 */
		private void visitXQuantify(XQuantify operator) {
			Set allVars = new HashSet();

			int nrChild = operator.size();
			for (int i = 0; i < nrChild; ++i) {
				allVars.addAll(operator.getChild(i).getAllDeclaredVariables());
			}

			map.put(operator.getTargetVariable(), SourceId.getCommonSourceId(
					map, allVars));
		}
	}
}
