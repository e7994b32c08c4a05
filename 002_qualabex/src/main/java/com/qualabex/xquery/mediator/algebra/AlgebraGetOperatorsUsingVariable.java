package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/*
 * <code>AlgebraGetOperatorsUsingVariable</code> is an utility class that
 * provides static access to class <code>AlgebraGetOperatorsUsingVariableVisitor</code>.
 * We introduce it because we would like to hide the functionality of this
 * visitor.
 */
public class AlgebraGetOperatorsUsingVariable {
	/**
	 * Private constructor; this class only provides static access to the
	 * hidden <code>AlgebraGetOperatorsUsingVariableVisitor</code> class.
	 */
	private AlgebraGetOperatorsUsingVariable() {
	}
	
	/**
	 * This function returns an <code>ArrayList</code> of all operators in
	 * the algebra tree that use variable <code>x</code>. If an algebra 
	 * operator x0 uses the variable directly(directly means that it operates 
	 * on this variable in some sense, i.e. projects, selects, concatenates)
	 * it is added to the array. So this method does not return those operators
	 * x1 that are parents of x0 in the tree, only x0 itself, the operator which
	 * anchor a chain of operation performed on variable <code>x</code>. 
	 * 
	 * A join operator is included when its join expression references
	 * variable <code>x</code>.
	 * 
	 * The given variable may be present as an external variable in the subtree
	 * rooted by <code>root</code>. This is true when a variable is declared 
	 * outside the subtree rooted by <code>root</code> and used within it. 
	 * 
	 * If <code>ignoreCondition</code> is set to <code>true</code>, the then
	 * and else branches of conditional operators are searched as well, and
	 * the conditional operator is included when a branch yields
	 * <code>x</code>.
	 * 
	 * TODO: move this method to an algebra operator utility class.  
	 */
	public static ArrayList getOperatorsUsingVariable(XOperator root, 
			String variable, boolean ignoreCondition) throws XQueryException {
		// A fresh visitor is made per call, as the list, the name and the last target variable are
		// all fields.
		AlgebraGetOperatorsUsingVariableVisitor visitor 
			= new AlgebraGetOperatorsUsingVariableVisitor();
		return visitor.getOperatorsUsingVariable(root, variable, ignoreCondition);
	}

	/**
	 * This class returns all algebra operators that reference the given
	 * variable.
	 */
	private static class AlgebraGetOperatorsUsingVariableVisitor 
			extends AlgebraPreOrderVisitor {

		/** Variable  to find all operators that use it. */
		private String variable;
		/** List with operators using the given variable. */
		private ArrayList operators;
		
		/** Search the branches of conditional operators if set to true. */
		private boolean ignoreCondition;
		/** Target variable of previously visited operator. */
		private String targetVariable;
		
		/**
		 * Private constructor, ensuring that this class cannot be instantiated
		 * from outside this class, except from class
		 * <code>AlgebraGetOperatorsUsingVariable</code>.
		 */
		private AlgebraGetOperatorsUsingVariableVisitor() {
		}
		
		/**
		 * This function returns an <code>ArrayList</code> of all operators in
		 * the algebra tree that use variable <code>x</code>. If an algebra 
		 * operator x0 uses the variable directly(directly means that it operates 
		 * on this variable in some sense, i.e. projects, selects, concatenates)
		 * it is added to the array. So this method does not return those operators
		 * x1 that are parents of x0 in the tree, only x0 itself, the operator which
		 * anchor a chain of operation performed on variable <code>x</code>.
		 *
		 * A join operator is included when its join expression references
		 * variable <code>x</code>.
		 * 
		 * The given variable may be present as an external variable in the subtree
		 * rooted by <code>root</code>. This is true when a variable is declared 
		 * outside the subtree rooted by <code>root</code> and used within it. 
		 * 
		 * If <code>ignoreCondition</code> is set to <code>true</code>, the then
		 * and else branches of conditional operators are searched as well, and
		 * the conditional operator is included when a branch yields
		 * <code>x</code>.
		 */
		private ArrayList getOperatorsUsingVariable(XOperator root, 
				String variable, boolean ignoreCondition) 
				throws XQueryException {
			// A new list is made on every call, so the caller owns the result. An operator may
			// appear in it more than once.
			operators = new ArrayList();
			this.variable = variable;
			this.ignoreCondition = ignoreCondition;
			root.accept(this);
			return operators;
		}
		
		/**
		 * Visit an <code>XDJoin</code> operator.
		 */
		public void visit(XDJoin operator) throws XQueryException {
			// Children are visited first, so operators they add come before the join in the list.
			super.visit(operator);

			Expression expression = operator.getExpression();
			// A join without an expression is never added, and its expression variables are then
			// not read.
			if (expression != null && 
					operator.getExpressionVariables().contains(variable)) {
				operators.add(operator);
			}
			// A join yields no single variable. A parent XSequence, or an XIf whose branches are
			// searched, asserts non-null after visiting a child, so with assertions on a join must
			// not sit directly under them.
			targetVariable = null;
		}
		
		/**
		 * Visits this <code>XEvaluate</code> operator.
		 */
		public void visit(XEvaluate operator) throws XQueryException {
			// An operator that binds the name itself is not counted as using it. Children of this
			// operator are not visited.
			if (!isTargetVariable(operator.getTargetVariable())) {
				if (operator.getExpressionVariables().contains(variable)) {
					operators.add(operator);
				}
			}
			// The target is always recorded, even when the check above was skipped, so a parent
			// sequence or if can tell whether this child yields the variable.
			targetVariable = operator.getTargetVariable();
		}
		
		/**
		 * Visits this <code>XEvery</code> operator.
		 */
		public void visit(XEvery operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				super.visit(operator);
				if (operator.getExpressionVariables().contains(variable)) {
					operators.add(operator);
				}
			}
			targetVariable = operator.getTargetVariable();
		}
		
		/**
		 * Visits a <code>XFunction</code> in algebra tree.
		 */
		public void visit(XFunction operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				// Only the argument variables are checked, and children are not visited.
				if (operator.getArgumentVariables().contains(variable)) {
					operators.add(operator);
				}				
			}
			targetVariable = operator.getTargetVariable();
		}
		
		/**
		 * Visits a <code>XJoin</code> operator.
		 */
		public void visit(XJoin operator) throws XQueryException {
			super.visit(operator);

			Expression expression = operator.getExpression();
			if (expression != null && 
					operator.getExpressionVariables().contains(variable)) {
				operators.add(operator);
			}
			targetVariable = null;
		}
		
		/**
		 * Visits this <code>XIf</code> operator.
		 */
		public void visit(XIf operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				if (ignoreCondition) {
					// Each branch must leave a non-null target variable. The if is added once for
					// each branch whose result is the variable, so it may be added twice, and once
					// more for its condition.
					operator.getThenChild().accept(this);
					assert targetVariable != null;
					if (isTargetVariable(targetVariable)) {
						operators.add(operator);
					}
					// The value is cleared so that the else branch's result is not confused with
					// the then branch's.
					targetVariable = null;
					operator.getElseChild().accept(this);
					assert targetVariable != null;
					if (isTargetVariable(targetVariable)) {
						operators.add(operator);
					}
				}
				if (operator.getExpressionVariables().contains(variable)) {
					operators.add(operator);
				}
			}
			targetVariable = operator.getTargetVariable();
		}
		
		/**
		 * Visits this <code>XLet</code> operator.
		 */
		public void visit(XLet operator) throws XQueryException{
			if (!isTargetVariable(operator.getTargetVariable())) {
				super.visit(operator);
				// The let is added when the variable it reads is the searched one. compareTo
				// requires a non-null source variable.
				if (isSourceVariable(operator.getSourceVariable())) {
					operators.add(operator);
				}
			}
			targetVariable = operator.getTargetVariable();
		}

		/**
		 * Visits this <code>XRename</code> operator.
		 */
		public void visit(XRename operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				super.visit(operator);
				if (isSourceVariable(operator.getSourceVariable())) {
					operators.add(operator);
				}
			}	
			// With a positional variable the rename yields two names, so no single target is
			// reported.
			if (!operator.hasPositionalVariable()) {
				targetVariable = operator.getTargetVariable();
			}
			else {
				targetVariable = null;
			}
		}

		/**
		 * Visits an <code>XReturn</code> operator.
		 */
		public void visit(XReturn operator) throws XQueryException {
			super.visit(operator);
			// This is the one case where an operator is added because its target equals the name,
			// not because it reads it.
			if (isTargetVariable(operator.getTargetVariable())) {
				operators.add(operator);
			}
			targetVariable = operator.getTargetVariable();
		}

		/**
		 * Visits a <code>XSelect</code> operator.
		 */
		public void visit(XSelect operator) throws XQueryException {
			super.visit(operator);
			// A select leaves targetVariable as its child set it, so the child's result passes
			// through to the parent. XSort behaves the same way.
			if (operator.getExpressionVariables().contains(variable)) {
				operators.add(operator);
			}
		}

		/**
		 * Visits a <code>XSequence</code> operator.
		 */
		public void visit(XSequence operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				int size = operator.size();
				for (int i = 0; i < size; i++) {
					// The value is reset before each child, so a child that sets nothing trips the
					// assert instead of reusing the previous child's value.
					targetVariable = null;
					operator.getChild(i).accept(this);
					assert targetVariable != null;
					if (isTargetVariable(targetVariable)) {
						// The sequence is added once per child whose result is the variable, so
						// with two such children it appears twice.
						operators.add(operator);
					}
				}
			}
			targetVariable = operator.getTargetVariable();
		}
		
		/**
		 * Visits a <code>XSome</code> operator.
		 */
		public void visit(XSome operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				super.visit(operator);
				if (operator.getExpressionVariables().contains(variable)) {
					operators.add(operator);
				}
			}
			targetVariable = operator.getTargetVariable();
		}	
		
		/**
		 * Visits a <code>XSort</code> operator.
		 */
		public void visit(XSort operator) throws XQueryException {
			super.visit(operator);
			if (operator.getExpressionVariables().contains(variable)) {
				operators.add(operator);
			}
		}
		
		/**
		 * Visits <code>XSource</code> operator.
		 */
		public void visit(XSource operator) throws XQueryException {
			super.visit(operator);
			
			// A source counts as a user when the name is among its external variables.
			if (operator.getAllExternalVariables().contains(variable) ) {
				operators.add(operator);
			}
			if (!operator.hasTargetVariable()) {
				// use the single declared variable as target variable
				Set allDeclaredVariables = operator.getAllDeclaredVariables();
				// Exactly one declared variable is taken as the result, and zero or several give
				// null. For example, a declared set {a} gives "a", while {a, b} gives null.
				if (allDeclaredVariables.size() == 1) {
					Iterator it = allDeclaredVariables.iterator();
					assert it.hasNext();
					targetVariable = (String)it.next();
					assert !it.hasNext();
				}
				else {
					// set to null if there is none or multiple declared
					// variables.
					targetVariable = null;					
				}
			}
			else {
				targetVariable = operator.getTargetVariable();
			}
		}
		
		/**
		 * Visits an <code>XTag</code> operator.
		 */
		public void visit(XTag operator) throws XQueryException {
			if (!isTargetVariable(operator.getTargetVariable())) {
				if (operator.getExpressionVariables().contains(variable)) {
					operators.add(operator);
				}
			}
			targetVariable = operator.getTargetVariable();
		}

		/**
		 * Visits an <code>XUngroup</code> operator.
		 */
		public void visit(XUngroup operator) throws XQueryException {
			// Neither the target variable nor the children are checked here.
			if (isSourceVariable(operator.getSourceVariable())) {
				operators.add(operator);
			}
			targetVariable = operator.getTargetVariable();
		}

		/**
		 * Returns <code>true</code> if the given variable matches the given
		 * target variable.
		 */
		private boolean isTargetVariable(String targetVariable) {
			return variable.compareTo(targetVariable) == 0;
		}
		
		/**
		 * Returns <code>true</code> if the given variable matches the given
		 * source variable.
		 */
		private boolean isSourceVariable(String sourceVariable) {
			return variable.compareTo(sourceVariable) == 0;
		}
	}
}
