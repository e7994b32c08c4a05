/*
 * Normalizes predicate lets whose variable is used once and whose bound value holds at most one
 * item. rewrite runs three stages and returns early when any of them yields nothing: it collects
 * the variables used once and the predicate lets, a first visitor picks the lets to handle, and a
 * second visitor rewrites them. The second visitor either removes a let whose last leaf is a
 * single-item ungroup, renaming the variable in the collected select chain, or substitutes the
 * let's return child and later wraps the select chain around it at an XDJoin. Both visitors carry
 * cursor state across visits: the first a previous operator, the second an index into the handled
 * list and a pending variable rename.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Rewrite rule which normalizes predicates in the algebra.
 */
public class RewriteNormalizePredicates extends RewriteRule {

	@Override
    public void rewrite(Algebra algebra, int algorithm)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert algebra.getAlgebraPrepareContext()
				.getAlgebraVarNameGenerator() != null;
		assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
		assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
		// Only algorithm 0 is supported; any other value fails here when assertions are enabled.
		assert algorithm == 0;
		
		// Get all variables which are used once.
		final Set allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
		// Each early return leaves the inherited flags untouched, so the rule reports no change.
		if (allVariablesUsedOnce.isEmpty()) {
			return;
		}
		
		// Get all predicates.
		XOperator root = algebra.getRoot();
		final ArrayList allPredicates
				= AlgebraGetAllPredicates.getAllPredicates(root, allVariablesUsedOnce);
		if (allPredicates.isEmpty()) {
			return;
		}

		// Get all predicates which should be normalized.
		final ArrayList allPredicatesToHandle
				= getAllPredicatesToHandle(root, allVariablesUsedOnce, allPredicates);
		if (allPredicatesToHandle.isEmpty()) {
			return;
		}
		
		// Normalize predicates.
		normalizePredicates(algebra, allPredicatesToHandle);
		// Only reached after at least one let was rewritten, so isUpdateStatisticsNeeded is always
		// set to true here.
		isChanged = true;
		isCalculateQuantifiersNeeded = true;
		isUpdateStatisticsNeeded = isChanged;
	}

	/**
	 * Uses a fresh visitor per call; note that the visitor may remove entries from allPredicates,
	 * shrinking the caller's list in place.
	 */
	private static ArrayList getAllPredicatesToHandle(final XOperator root
			, final Set allVariablesUsedOnce
			, final ArrayList allPredicates) throws XQueryException {
		assert root != null;
		assert allVariablesUsedOnce != null;
		assert !allVariablesUsedOnce.isEmpty();
		assert allPredicates != null;
		assert !allPredicates.isEmpty();
		
		RewriteGetAllPredicatesToHandleVisitor visitor
			= new RewriteGetAllPredicatesToHandleVisitor();
		ArrayList allOperatorsToHandle
			= visitor.getAllPredicatesToHandle(root
					, allVariablesUsedOnce, allPredicates);
		return allOperatorsToHandle;
	}
	
	private static void normalizePredicates(final Algebra algebra
			, final ArrayList allPredicatesToHandle)
			throws XQueryException {
		assert algebra != null;
		assert algebra.getRoot() != null;
		assert algebra.getAlgebraPrepareContext() != null;
		assert allPredicatesToHandle != null;
		assert !allPredicatesToHandle.isEmpty();
		
		RewriteNormalizePredicatesVisitor visitor
				= new RewriteNormalizePredicatesVisitor();
		visitor.rewrite(algebra, allPredicatesToHandle);
	}

	/**
	 * Walks the tree and keeps each predicate let whose following leaf (evaluate, return or
	 * ungroup) shows it binds at most one item to a variable used once.
	 */
	private static class RewriteGetAllPredicatesToHandleVisitor
			extends AlgebraPreOrderVisitor {

		private ArrayList allPredicatesToHandle;
		private ArrayList allPredicates;
		private Set allVariablesUsedOnce;
		/**
		 * Last operator recorded by a visit, read by the leaf visits to find the let just before
		 * them; reset on each branch of an XIf.
		 */
		private XOperator previous;
		
		private ArrayList getAllPredicatesToHandle(final XOperator root
				, final Set allVariablesUsedOnce
				, final ArrayList allPredicates)
				throws XQueryException {
			assert root != null;
			assert allVariablesUsedOnce != null;
			assert !allVariablesUsedOnce.isEmpty();
			assert allPredicates != null;
			assert !allPredicates.isEmpty();
			
			this.allVariablesUsedOnce = allVariablesUsedOnce;
			this.allPredicates = allPredicates;
			this.allPredicatesToHandle = new ArrayList();
			root.accept(this);
			return allPredicatesToHandle;
		}

		public void visit(XDeclare operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XDJoin operator) throws XQueryException {
			assert operator.getExpression() == null;
			super.visit(operator);
		}

		public void visit(XEvaluate operator) throws XQueryException {
			// Qualifies only for a path expression with exactly one external variable that is in
			// the used-once set, plus a single-item quantifier on the evaluate or on the let's
			// target.
			if (isPredicate()) {
				final XLet xlet = (XLet) previous;
				final Expression expression = operator.getExpression();
				if ((expression.getExpressionKind() == Expression.PATH_EXPR)
						&& (operator.getAllExternalVariables().size() == 1)) {
					// Takes the first expression variable; with one external variable this is the
					// one checked against the used-once set.
					final String variable = (String) operator.getExpressionVariables().iterator().next();
					if (allVariablesUsedOnce.contains(variable)) {
						// Quantifiers 0 and 1 mark at most one item.
						if ((operator.getQuantifier() == Quantifier.ONE)
								|| (operator.getQuantifier() == Quantifier.ZERO_OR_ONE)
								|| (xlet.getQuantifierTargetVariable() == Quantifier.ONE)
								|| (xlet.getQuantifierTargetVariable() == Quantifier.ZERO_OR_ONE)) {
							allPredicatesToHandle.add(previous);
						}
					}
				}
			}
			previous = (XOperator) operator;
		}

		public void visit(XEvery operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XFunction operator) throws XQueryException {
			// Does not call super.visit, unlike most visits here; it only updates previous, as do
			// the XSource, XTag and XUpdate visits.
			previous = (XOperator) operator;
		}

		public void visit(XIf operator) throws XQueryException {
			// Resetting previous to the XIf before each branch keeps the else branch from seeing
			// the then branch's last operator as its predecessor.
			previous = (XOperator) operator;
			operator.getThenChild().accept((AlgebraPreOrderVisitor) this);
			previous = (XOperator) operator;
			operator.getElseChild().accept((AlgebraPreOrderVisitor) this);
		}

		public void visit(XJoin operator) throws XQueryException {
			assert operator.getExpression() == null;
			// The right child of a join is dropped from the predicate list, so a let there can
			// never be handled by this rule.
			if (allPredicates.contains(operator.getRightChild())) {
				allPredicates.remove(operator.getRightChild());
			}
			super.visit(operator);
		}

		public void visit(XLet operator) throws XQueryException {
			super.visit(operator);
			previous = operator;
		}

		public void visit(XProject operator) throws XQueryException {
			// The visitor expects no XProject in the tree; with assertions enabled one fails here.
			assert false;
		}

		public void visit(XRename operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XReturn operator) throws XQueryException {
			super.visit(operator);
			
			final String targetVariable = operator.getTargetVariable();
			// A return qualifies when its target variable is used once and equals the target of
			// the predicate let recorded just before it.
			if (allVariablesUsedOnce.contains(targetVariable)) {
				if (isPredicate()) {
					final XLet xlet = (XLet) previous;
					if (xlet.getTargetVariable().compareTo(targetVariable) == 0) {
						allPredicatesToHandle.add(xlet);
					}
				}
			}
			previous = (XOperator) operator;
		}

		public void visit(XSelect operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XSequence operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XSome operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XSort operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XSource operator) throws XQueryException {
			previous = (XOperator) operator;
		}

		public void visit(XTag operator) throws XQueryException {
			previous = (XOperator) operator;
		}

		public void visit(XTransform operator) throws XQueryException {
			super.visit(operator);
			previous = (XOperator) operator;
		}

		public void visit(XUngroup operator) throws XQueryException {
			assert previous != null;
			// For example a let binding $x followed by an ungroup of $x with quantifier
			// ZERO_OR_ONE is kept, provided $x is used once.
			if (isPredicate()) {
				if ((operator.getQuantifier() == Quantifier.ONE)
						|| (operator.getQuantifier() == Quantifier.ZERO_OR_ONE)) {
					final XLet xlet = (XLet) previous;
					final String sourceVariable = operator.getSourceVariable();
					if (allVariablesUsedOnce.contains(sourceVariable)) {
						if (xlet.getTargetVariable().compareTo(sourceVariable) == 0) {
							allPredicatesToHandle.add(previous);
						}
					}
				}
			}
			previous = (XOperator) operator;
		}

		public void visit(XUpdate operator) throws XQueryException {
			previous = (XOperator) operator;
		}
		
		/**
		 * Null-safe: before any operator is recorded nothing counts as a predicate.
		 */
		private boolean isPredicate() {
			if (previous != null) {
				return allPredicates.contains(previous);
			}
			return false;
		}
	}

	/**
	 * Rewrites the handled lets in tree order, relying on visiting them in the same order the
	 * first visitor added them.
	 */
	private static class RewriteNormalizePredicatesVisitor
			extends AlgebraPreOrderSubstituteRemoveVisitor {
		
		private ArrayList allPredicatesToHandle;
		/**
		 * Position of the next let to handle in allPredicatesToHandle; it only grows.
		 */
		private int index;
		/**
		 * Pending variable name, consumed and cleared by the next XEvaluate, XReturn or XUngroup
		 * visit.
		 */
		private String newTargetvariable;
		/**
		 * Current chain of consecutive selects, restarted at each select whose child is not a
		 * select.
		 */
		private ArrayList allXSelect;
		private String sourceVariable;
		private String targetVariable;
		/**
		 * Last XEvaluate or XUngroup seen, used to choose how a handled let is rewritten.
		 */
		private XOperator leaf;
		
		private void rewrite(final Algebra algebra
				, final ArrayList allPredicatesToHandle)
				throws XQueryException {
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert allPredicatesToHandle != null;
			assert !allPredicatesToHandle.isEmpty();
			
			// algebra, varNameGenerator, substitute, remove and recalculateVariablesFlags are
			// inherited from the base visitor.
			this.algebra = algebra;
			this.varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
			this.index = 0;
			this.allPredicatesToHandle = allPredicatesToHandle;
			XOperator root = algebra.getRoot();
			root.accept(this);
		}
		
		public void visit(XDJoin operator) throws XQueryException {
			assert operator.getExpression() == null;
			super.visit(operator);
			if (substitute != null) {
				// Matches the case where the let branch set substitute to a return's child; the
				// pending selects are then rebuilt above that child.
				if(substitute == operator.getLeftChild()) {
					assert allXSelect != null;
					assert !allXSelect.isEmpty();
					assert newTargetvariable != null;
					this.substitute = addAllXSelect(this.substitute, allXSelect);
					this.recalculateVariablesFlags.setRecalculateAllExternalVariables();
					// Cleared so a later XDJoin cannot wrap the same chain again.
					allXSelect = null;
				}
			}
		}
		
		public void visit(XEvaluate operator) throws XQueryException {
			if (newTargetvariable != null) {
				// The evaluate must have one external variable, which is renamed to the pending
				// name.
				assert operator.getAllExternalVariables().size() == 1;
				final String oldVariable
						= (String) operator.getAllExternalVariables().iterator().next();
				final Expression expression = operator.getExpression();
				boolean isReplaced = ExprReplaceVarName.replace(expression, oldVariable, newTargetvariable);
				assert isReplaced;
				operator.setExpression(expression);
				operator.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
				newTargetvariable = null;
			}
			// Recorded after any rename so the enclosing let sees this evaluate as its leaf.
			leaf = operator;
		}
		
		public void visit(XLet operator) throws XQueryException {
			super.visit(operator);
			if (isPredicateToHandle(operator)) {
				assert leaf != null;
				// Single-item ungroup: the let is marked for removal and its target name is
				// replaced by the ungroup's source variable in the selects above.
				if (isXUngroupNotUngrouping(leaf)) {
					remove = true;
					assert allXSelect != null;
					assert !allXSelect.isEmpty();
					assert sourceVariable != null;
					assert targetVariable != null;
					replace(allXSelect, targetVariable, sourceVariable);
					assert newTargetvariable == null;
					newTargetvariable = sourceVariable;
				} else {
					// Otherwise the let's child must be a return; its child becomes the substitute
					// and its target variable the pending rename.
					final XReturn xreturn = (XReturn) operator.getChild();
					substitute = xreturn.getChild();
					recalculateVariablesFlags.setRecalculateAllVariables();
					assert newTargetvariable == null;
					newTargetvariable = xreturn.getTargetVariable();
				}
				// Advanced only on a match, so each list entry is consumed once.
				index++;
			} else {
				final XOperator child = operator.getChild();
				// After a rewrite, later lets whose return child now yields a different variable
				// get their source variable realigned.
				if (index > 0) {
					// Operator kind 9 is a return operator.
					if (child.getOperatorKind() == XOperator.XRETURN) {
						final XReturn xreturn = (XReturn) child;
						final String targetVariable = xreturn.getTargetVariable();
						if (targetVariable.compareTo(operator.getSourceVariable()) != 0) {
							operator.setSourceVariable(targetVariable);
							recalculateVariablesFlags.setRecalculateAllVariables();
						}
					}
				}
			}
			// Kept so a later handled let can rename this target in its select chain.
			targetVariable = operator.getTargetVariable();
		}
		
		public void visit(XRename operator) throws XQueryException {
			super.visit(operator);
			final XOperator child = operator.getChild();
			// Same realignment as for XLet, applied to renames.
			if (index > 0) {
				if (child.getOperatorKind() == XOperator.XRETURN) {
					final XReturn xreturn = (XReturn) child;
					final String targetVariable = xreturn.getTargetVariable();
					if (targetVariable.compareTo(operator.getSourceVariable()) != 0) {
						operator.setSourceVariable(targetVariable);
						recalculateVariablesFlags.setRecalculateAllVariables();
					}
				}
			}
			targetVariable = operator.getTargetVariable();
		}
		
		public void visit(XReturn operator) throws XQueryException {
			super.visit(operator);
			if (newTargetvariable != null) {
				operator.setTargetVariable(newTargetvariable);
				operator.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllVariables();
				newTargetvariable = null;
			}
		}
		
		public void visit(XSelect operator) throws XQueryException {
			super.visit(operator);
			
			// Start a new chain unless the child is another select (kind 10).
			XOperator child = operator.getChild();
			// Example: for select s1 over select s2 over a let, s2 starts a new list and s1 is
			// appended to it.
			if(child.getOperatorKind() != XOperator.XSELECT) {
				allXSelect = new ArrayList();
			}
			allXSelect.add(operator);
		}
		
		public void visit(XUngroup operator) throws XQueryException {
			// Applies a pending rename to the ungroup before recording its source variable as the
			// replacement name.
			if (newTargetvariable != null) {
				operator.setSourceVariable(newTargetvariable);
				operator.calculateVariables();
				recalculateVariablesFlags.setRecalculateAllExternalVariables();
				newTargetvariable = null;
			}
			sourceVariable = operator.getSourceVariable();
			leaf = operator;
		}
		
		/**
		 * True only for an ungroup whose quantifier is ONE or ZERO_OR_ONE.
		 */
		private boolean isXUngroupNotUngrouping(final XOperator operator) {
			assert operator != null;
			
			// Operator kind 16 is an ungroup operator.
			if (operator.getOperatorKind() == XOperator.XUNGROUP) {
				final XUngroup xungroup = (XUngroup) operator;
				if ((xungroup.getQuantifier() == Quantifier.ONE)
						|| (xungroup.getQuantifier() == Quantifier.ZERO_OR_ONE)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Builds the chain bottom-up from the last entry: for [s1, s2], s2 gets operator as child,
		 * s1 gets s2, and s1 is returned as the new top.
		 */
		private XOperator addAllXSelect(final XOperator operator
				, final ArrayList allXSelect)
				throws XQueryException {
			assert operator != null;
			assert allXSelect != null;
			assert !allXSelect.isEmpty();
			
			XOperator parent = operator;
			final int size = allXSelect.size();
			for (int index = (size - 1); index >= 0; index--) {
				final XSelect xselect = (XSelect) allXSelect.get(index);
				xselect.setChild(parent);
				xselect.calculateVariables();
				parent = xselect;
			}
			return parent;
		}
		
		private static void replace(final ArrayList allXSelect
				, final String oldVarName, final String newVarName)
				throws XQueryException {
			assert allXSelect != null;
			assert !allXSelect.isEmpty();
			assert oldVarName != null;
			assert newVarName != null;
			
			final Iterator it = allXSelect.iterator();
			while (it.hasNext()) {
				final XSelect xselect = (XSelect) it.next();
				replace(xselect, oldVarName, newVarName);
			}
		}
		
		private static void replace(final XSelect operator
				, final String oldVarName, final String newVarName)
				throws XQueryException {
			assert operator != null;
			assert oldVarName != null;
			assert newVarName != null;
			
			// Selects not mentioning the old name are skipped; for the others the replacement must
			// succeed, as asserted.
			if (operator.getExpressionVariables().contains(oldVarName)) {
				final Expression expression = operator.getExpression();
				boolean isReplaced = ExprReplaceVarName.replace(expression, oldVarName, newVarName, true);
				assert isReplaced;
				operator.setExpression(expression);
			}
		}
		
		private boolean isPredicateToHandle(final XLet operator) {
			assert operator != null;
			
			// Compares by identity, so an equal but distinct let does not match.
			return ((allPredicatesToHandle.size() > index)
					 && (allPredicatesToHandle.get(index) == operator));
		}
	}
}
