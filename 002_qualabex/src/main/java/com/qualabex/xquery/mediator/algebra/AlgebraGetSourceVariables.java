package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/*
 * <code>AlgebraGetSourceVariables</code> is an utility class that
 * provides static access to class
 * <code>AlgebraGetSourceVariablesVisitor</code>. We introduce
 * it because we would like to hide the functionality of this visitor. 
 */
public class AlgebraGetSourceVariables {
	/**
	 * Private constructor; this class only provides static access to the
	 * hidden <code>AlgebraGetSourceVariablesVisitor</code> class.
	 */
	private AlgebraGetSourceVariables() {
	}
	
	/**
	 * Returns an array of <code>String</code>s containing source
	 * variables of the given sequence operator. This method collects per
	 * child the final target variable.
	 */
	public static ArrayList getSourceVariables(XSequence operator) 
			throws XQueryException {
		// A fresh visitor is made per call, since the root and the result list are fields.
		AlgebraGetSourceVariablesVisitor visitor 
			= new AlgebraGetSourceVariablesVisitor();
		return visitor.getSourceVariables(operator);
	}
	
	/**
	 * Returns an array of <code>String</code>s containing source
	 * variables of the given if operator. This method collects per
	 * child the final target variable, which is the last variable
	 * defined by the given expression.
	 */
	public static ArrayList getSourceVariables(XIf operator) 
			throws XQueryException {
		AlgebraGetSourceVariablesVisitor visitor 
			= new AlgebraGetSourceVariablesVisitor();
		return visitor.getSourceVariables(operator);
	}

	/**
	 * Visitor that collects the target variable of every child of the
	 * given sequence or if operator.
	 */
	private static class AlgebraGetSourceVariablesVisitor 
			extends AlgebraPreOrderVisitor {

		private XOperator operator;
		private ArrayList variables;
		
		/**
		 * Private constructor, ensuring that this class cannot be instantiated
		 * from outside this class, except from class
		 * <code>AlgebraGetSourceVariables</code>.
		 */
		private AlgebraGetSourceVariablesVisitor() {
		}
		
		/**
		 * Returns an array of <code>String</code>s containing source
		 * variables of the given sequence operator. This method collects per
		 * child the final target variable.
		 */
		private ArrayList getSourceVariables(XSequence operator) 
				throws XQueryException {
			// The root is kept so that the sequence and if handlers can tell it apart, by
			// identity, from a nested sequence or if child.
			this.operator = operator;
			variables = new ArrayList();
			// The root reaches visit(XSequence), which descends. Each child then adds one entry
			// and does not descend further, so only direct children contribute, in the order the
			// base visitor visits them.
			operator.accept(this);
			return variables;
		}
		
		/**
		 * Returns an array of <code>String</code>s containing source
		 * variables of the given if operator. This method collects per
		 * child the final target variable, which is the last variable
		 * defined by the given expression.
		 */
		private ArrayList getSourceVariables(XIf operator) 
			throws XQueryException {
			this.operator = operator;
			variables = new ArrayList();
			operator.accept(this);
			return variables;
		}

		/**
		 * Visits an <code>XDeclare</code> operator.
		 */
		public void visit(XDeclare operator) throws XQueryException {
			// These operators are not expected as direct children. With assertions disabled they
			// add nothing, so the list can be shorter than the child count.
			assert false;
		} 				

		/**
		 * Visits a <code>XDJoin</code> operator.
		 */
		public void visit(XDJoin operator) throws XQueryException {
			assert false;
		}

		/**
		 * Visits a <code>XEvaluate</code> operator.
		 */
		public void visit(XEvaluate operator) throws XQueryException {
			// Only the child's own target variable is taken; its subtree is not searched.
			variables.add(operator.getTargetVariable());
		}

		/**
		 * Visits a <code>XEvery</code> operator.
		 */
		public void visit(XEvery operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}

		/**
		 * Visits a <code>XIf</code> operator in the algebra tree.
		 */
		public void visit(XIf operator) throws XQueryException {
			// This compares identity, not equality, so only the root if is expanded. A nested if
			// contributes its own target variable.
			if (this.operator == operator) {
				super.visit(operator);
			}
			else {
				variables.add(operator.getTargetVariable());
			}
		}

		/**
		 * Visits a <code>XJoin</code> operator.
		 */
		public void visit(XJoin operator) throws XQueryException {
			assert false;
		}

		/**
		 * Visits a <code>XLet</code> operator in the algebra tree.
		 */
		public void visit(XLet operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}

		/**
		 * Visits an <code>XOuterJoin</code> operator.
		 */
		public void visit(XOuterJoin operator) throws XQueryException {
			assert false;
		}

		/**
		 * Visits a <code>XRename</code> operator in the algebra tree.
		 */
		public void visit(XRename operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}

		/**
		 * Visits an <code>XReturn</code> operator.
		 */
		public void visit(XReturn operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}

		/**
		 * Visits a <code>XSelect</code> operator.
		 */
		public void visit(XSelect operator) throws XQueryException {
			assert false;
		}

		/**
		 * Visits a <code>XSequence</code> operator.
		 */
		public void visit(XSequence operator) throws XQueryException {
			if (this.operator == operator) {
				super.visit(operator);
			}
			else {
				variables.add(operator.getTargetVariable());
			}
		}

		/**
		 * Visits a <code>XSome</code> operator.
		 */
		public void visit(XSome operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}
		
		/**
		 * Visits a <code>XSort</code> operator.
		 */
		public void visit(XSort operator) throws XQueryException {
			assert false;
		}

		/**
		 * Visits <code>XSource</code> operator.
		 */
		public void visit(XSource operator) throws XQueryException {
			// A source child must declare exactly one variable. With assertions disabled, every
			// declared variable is added, which makes the list longer than the child count.
			assert operator.getAllDeclaredVariables().size() == 1;
			variables.addAll(operator.getAllDeclaredVariables());
		}

		/**
		 * Visits an <code>XTag</code> operator.
		 */
		public void visit(XTag operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}

		/**
		 * Visits an <code>XUngroup</code> operator.
		 */
		public void visit(XUngroup operator) throws XQueryException {
			variables.add(operator.getTargetVariable());
		}
	}
}
