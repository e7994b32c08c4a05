package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/*
 * <code>AlgebraGetRightMostNonJoinOperator</code> is an utility class that
 * provides static access to class
 * <code>AlgebraGetRightMostNonJoinOperatorVisitor</code>. We introduce
 * it because we would like to hide the functionality of this visitor. 
 */
public class AlgebraGetRightMostNonJoinOperator {
	/**
	 * This function returns the non-join operator of join subtree rooted at
	 * <code>operator</code> by recursively taking the right child of the
	 * right-most join child. 
	 * 
	 * TODO: move this method to an algebra operator utility class.
	 */
	public static XOperator getRightMostNonJoinOperator(XOperator root) 
			throws XQueryException {
		// This is checked only with assertions enabled, and accept is called on root directly.
		assert root != null;

		AlgebraGetRightMostNonJoinOperatorVisitor visitor 
			= new AlgebraGetRightMostNonJoinOperatorVisitor();
		// A fresh visitor is made per call, since the result is kept in a field.
		return visitor.get(root);
	}
	
		/**
		 * Visitor that descends along the right children of joins until it
		 * reaches a non-join operator.
		 */
		private static class AlgebraGetRightMostNonJoinOperatorVisitor 
				extends AlgebraDefaultVisitor {

			/**
			 * This holds the result of the walk. It stays null until a non-join operator is
			 * reached and is set at most once per call.
			 */
			XOperator operator;
			
			/**
			 * This function returns the non-join operator of join subtree rooted at
			 * <code>operator</code> by recursively taking the right child of the
			 * right-most join child. 
			 */
			private XOperator get(XOperator root) throws XQueryException {
				assert root != null;
				// set to null so that we can later assume that it has been
				// assigned a value for every case
				operator = null;
				// Every handler either records its operator or descends to a right child, so the
				// walk follows one path and ends at the first non-join. For example, Join(A,
				// DJoin(B, C)) yields C.
				root.accept(this);
				// This holds only with assertions enabled; otherwise a null result is returned
				// unchecked.
				assert operator != null;
				// the result cannot be a join operator
				assert operator.getOperatorKind() != XOperator.XDJOIN;
				assert operator.getOperatorKind() != XOperator.XJOIN;
				return operator;
			}

			/**
			 * Visits an <code>XDeclare</code> operator.
			 */
			public void visit(XDeclare operator) throws XQueryException {
				assert this.operator == null;
				// Non-join operators end the descent, and their children are never visited.
				this.operator = operator;
			} 				

			/**
			 * Visits a <code>XDJoin</code> operator.
			 */
			public void visit(XDJoin operator) throws XQueryException {
				assert this.operator == null;
				// Only the right child is visited; the left child never is.
				operator.getRightChild().accept(this);
			}

			/**
			 * Visits a <code>XEvaluate</code> operator.
			 */
			public void visit(XEvaluate operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XEvery</code> operator.
			 */
			public void visit(XEvery operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XFunction</code> operator.
			 */
			public void visit(XFunction operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XIf</code> operator in the algebra tree.
			 */
			public void visit(XIf operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XJoin</code> operator.
			 */
			public void visit(XJoin operator) throws XQueryException {
				assert this.operator == null;
				operator.getRightChild().accept(this);
			}

			/**
			 * Visits a <code>XLet</code> operator in the algebra tree.
			 */
			public void visit(XLet operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits an <code>XOuterJoin</code> operator.
			 */
			public void visit(XOuterJoin operator) throws XQueryException {
				// An outer join must not be reached. With assertions disabled nothing is recorded
				// and get returns null.
				assert false;
			}

			/**
			 * Visits a <code>XProject</code> operator.
			 */
			public void visit(XProject operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XRename</code> operator in the algebra tree.
			 */
			public void visit(XRename operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits an <code>XReturn</code> operator.
			 */
			public void visit(XReturn operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XSelect</code> operator.
			 */
			public void visit(XSelect operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XSequence</code> operator.
			 */
			public void visit(XSequence operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits a <code>XSome</code> operator.
			 */
			public void visit(XSome operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}
			
			/**
			 * Visits a <code>XSort</code> operator.
			 */
			public void visit(XSort operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits <code>XSource</code> operator.
			 */
			public void visit(XSource operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits an <code>XTag</code> operator.
			 */
			public void visit(XTag operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/** 
			 * Visits an <code>XTransform</code> operator.
			 */
			public void visit(XTransform operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits an <code>XUngroup</code> operator.
			 */
			public void visit(XUngroup operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}

			/**
			 * Visits an <code>XUpdate</code> operator.
			 */
			public void visit(XUpdate operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}
		
			/**
			 * Visits <code>XWindow</code> operator.
			 */
			public void visit(XWindow operator) throws XQueryException {
				assert this.operator == null;
				this.operator = operator;
			}
}
}
