package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
* Returns whether all operators in an algebra tree are loop-invariants.
*/
public class AlgebraIsAllLoopInvariants {
	/**
	* Returns whether all operators in the subtree rooted at operator <i>root</i> are loop-invariants.
	* The test stops at XProject operators.
	*
	* @param root The root of the subtree that is tested for loop-invariants.
	* @return Whether all operators in the subtree are loop-invariants.
	*/
	public static boolean isAllLoopInvariants(final XOperator root) throws XQueryException {
		assert root != null;

		final AlgebraIsAllLoopInvariantsVisitor visitor = new AlgebraIsAllLoopInvariantsVisitor();
	    // The one-argument form always stops at XProject operators.
	    return visitor.isAllLoopInvariants (root, true);
	}
	
	/**
	* Returns whether all operators in the subtree rooted at operator <i>root</i> are loop-invariants.
	* The test stops at XProject operators if <i>stopAtLabeledSubtree</i> is true.
	*
	* @param root The root of the subtree that is tested for loop-invariants.
	* @param stopAtLabeledSubtree Whether testing for loop-invariants stops at XProject operators.
	* @return Whether all operators in the subtree are loop-invariants.
	*/
	public static boolean isAllLoopInvariants(final XOperator root,
											  final boolean stopAtLabeledSubtree) throws XQueryException
	{
		assert root != null;

		final AlgebraIsAllLoopInvariantsVisitor visitor = new AlgebraIsAllLoopInvariantsVisitor();
	    return visitor.isAllLoopInvariants (root, stopAtLabeledSubtree);
	}
	
	/**
	* A helper class that visits all operators of a subtree in pre order
	* to determine whether all operators are loop-invariants.
	*
	* @see AlgebraPreOrderVisitor
	*/
	private static class AlgebraIsAllLoopInvariantsVisitor extends AlgebraPreOrderVisitor {
		private boolean isAllLoopInvariants;
		
		/**
		* Default constructor.
		*/
		private AlgebraIsAllLoopInvariantsVisitor() {
		}
		
		/**
		* Visitor method for an XDeclare operator
		*
		* @see XDeclare
		*/
		public void visit(final XDeclare operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			// The operator alone decides the result, and its subtree is not visited further.
			isAllLoopInvariants = AlgebraUtil.isLoopInvariant(operator);
		}
		
		/**
		* Visitor method for an XDJoin operator.
		*
		* @see XDJoin
		*/
		public void visit(final XDJoin operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			visitXJoinOperator(operator);
		}
		
		/**
		* Visitor method for an XEvaluate operator.
		*
		* @see XEvaluate
		*/
		public void visit(final XEvaluate operator) throws XQueryException {
			// This operator kind must not occur in the tested subtree. With assertions disabled
			// the visit does nothing and the result keeps its current value.
			assert false;
		}
		
		/**
		* Visitor method for an XEvery operator.
		*
		* @see XEvery
		*/
		public void visit(final XEvery operator) throws XQueryException {
			assert false;
		}
		
		/**
		* Visitor method for an XFunction operator.
		*
		* @see XFunction
		*/
		public void visit(final XFunction operator) throws XQueryException {
			assert false;
		}
		
		/**
		* Visitor method for an XIf operator.
		*
		* @see XIf
		*/
		public void visit(final XIf operator) throws XQueryException {
			assert false;
		}
		
		/**
		* Visitor method for an XJoin operator.
		*
		* @see XJoin
		*/
		public void visit(final XJoin operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			visitXJoinOperator(operator);
		}

		/**
		* Visitor method for an XLet operator.
		*
		* @see XLet
		*/
		public void visit(final XLet operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			isAllLoopInvariants = AlgebraUtil.isLoopInvariant(operator);
		}

		/**
		* Visitor method for an XProject operator.
		*
		* @see XProject
		*/
		public void visit(final XProject operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			// When stopping, the XProject alone decides and its subtree is not entered; otherwise
			// the base visitor handles it like any other operator.
			if (stopAtLabeledSubtree) {
				isAllLoopInvariants = AlgebraUtil.isLoopInvariant(operator);
			} else {
				super.visit(operator);
			}
		}
	    
		/**
		* Visitor method for an XRename operator.
		*
		* @see XRename
		*/
		public void visit(final XRename operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			isAllLoopInvariants = AlgebraUtil.isLoopInvariant(operator);
		}
		
		/**
		* Visitor method for an XSequence operator.
		*
		* @see XSequence
		*/
		public void visit(final XSequence operator) throws XQueryException {
			assert false;
		}
		
		/**
		* Visitor method for an XSource operator.
		*
		* @see XSource
		*/
		public void visit(final XSource operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			isAllLoopInvariants = AlgebraUtil.isLoopInvariant(operator);
		}
		
		/**
		* Visitor method for an XSome operator.
		*
		* @see XSome
		*/
		public void visit(final XSome operator) throws XQueryException {
			assert false;
		}
		
		/**
		* Visitor method for an XWindow operator.
		*
		* @see XWindow
		*/
		public void visit(final XWindow operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			isAllLoopInvariants = AlgebraUtil.isLoopInvariant(operator);
		}

		private void visitXJoinOperator(final XJoinOperator operator) throws XQueryException {
			assert isAllLoopInvariants;
			
			operator.getLeftChild().accept(this);
			// The right child is skipped once the left one fails, which keeps the assertion on
			// entry to each visit true.
			if (isAllLoopInvariants) {
				operator.getRightChild().accept(this);
			}
		}
		
		/**
		* Returns whether all operators in the subtree rooted at operator <i>root</i> are loop-invariants.
		* The test stops at XProject operators if <i>stopAtLabeledSubtree</i> is true.
		*
		* @param root The root of the subtree that is tested.
		* @param stopAtLabeledSubtree Whether testing stops at XProject operators.
		* @return Whether all operators in the subtree are loop-invariants.
		*/
		private boolean isAllLoopInvariants(final XOperator root, final boolean stopAtLabeledSubtree) throws XQueryException {
			assert root != null;

			// Reset on each call, so every root is tested from a true starting value.
			isAllLoopInvariants = true;
			this.stopAtLabeledSubtree = stopAtLabeledSubtree;

			root.accept(this);
	    	return isAllLoopInvariants;
		}
	}
}
