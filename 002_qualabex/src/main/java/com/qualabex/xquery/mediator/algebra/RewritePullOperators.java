package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

//--------------------------------------------------------------------------
/**<P>This class defines the rules for moving operators in it's algebra tree</P>
* 
*/
//--------------------------------------------------------------------------
public class RewritePullOperators extends RewriteRule{

	/** Value identifying the pull XLet rule */
	public static final int PULL_XLET = 1;
	/** Value identifying the pull XSelect rule */
	public static final int PULL_SELECTS = 2;
	/** Value identifying the pull XDJoin rule */
	public static final int PULL_XDJOIN = 3;
	/** Value identifying the pull XDJoin single source rule */
	public static final int PULL_XDJOIN_SINGLESOURCE = 4;
	/** Value identifying the pull XSelect for Stream rule */
	public static final int PULL_SELECTS_FOR_STREAM = 5;

	//--------------------------------------------------------------------------
	/** 
	* Applies the pull rule selected by the given algorithm.
	*	@param algebra the algebra to rewrite.
	*	@param algorithm the rule to apply.
	*/
	@Override
	public void rewrite(Algebra algebra, int algorithm) throws XQueryException {

		assert(algebra != null);
		assert(algebra.getRoot() != null);
		assert(algebra.getAlgebraPrepareContext() != null);
		assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
		assert(algebra.getAlgebraPrepareContext().getStaticContext() != null);
		assert(algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
		assert(
			algorithm == PULL_XLET 
			|| algorithm == PULL_SELECTS 
			|| algorithm == PULL_XDJOIN 
			|| algorithm == PULL_XDJOIN_SINGLESOURCE 
			|| algorithm == PULL_SELECTS_FOR_STREAM
		);

		// For PULL_XDJOIN and PULL_XDJOIN_SINGLESOURCE this is also the root written back below.
		// Both visitors assert that the root is not an XDJoin and that no substitute is left over,
		// so the root object itself is never replaced.
		XOperator root = algebra.getRoot();
		// reset rewriting flags
		this.isChanged = false;
		// Both flags start false, so a caller reads only what this call did. PULL_SELECTS and
		// PULL_SELECTS_FOR_STREAM leave them false when their guard skips the pull.
		this.isCalculateQuantifiersNeeded = false;

		switch (algorithm) {
			case PULL_XLET :
				root = pullXLet(algebra);
				break;
			case PULL_SELECTS :
				// Without any XSelect the loop-invariant set is not computed and the tree is not
				// visited.
				if (algebra.getNrOfSelects() > 0) {
					Set allLoopInvariant = AlgebraGetAllLoopInvariant.getAllLoopInvariant(algebra, false);
					root = pullSelects(root, allLoopInvariant, false);
				}
				break;
			case PULL_XDJOIN :
				pullXDJoin(algebra);
				break;
			case PULL_XDJOIN_SINGLESOURCE :
				pullXDJoinSingleSource(algebra);
				break;
			case PULL_SELECTS_FOR_STREAM :
				// The stream variant runs only with at least one XSelect and at least one stream
				// source.
				if (algebra.getNrOfSelects() > 0 && algebra.getNrOfStreamSources() > 0) {
					Set allLoopInvariant = AlgebraGetAllLoopInvariant.getAllLoopInvariant(algebra, true);
					root = pullSelects(root, allLoopInvariant, true);
				}
				break;
			default :
				assert(false);
				break;
		}
		// The root is always written back, even when it is the same object.
		algebra.setRoot(root);
	}

	//---------------------------------------------------------------------------
	/**
	 * Pull all XLets up towards the return.
	 * @param algebra the algebra to rewrite.
	 * @return Returns the new root operator or the same if it hasn't changed.
	 * @throws XQueryException if the rule could not be applied.
	 */
	private XOperator pullXLet(Algebra algebra) throws XQueryException {

		assert(algebra != null);
		assert(algebra.getRoot() != null);
		assert(algebra.getAlgebraPrepareContext() != null);

		XOperator returnOperator;
		AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
		// The cast requires the prepare context to be a PrepareContextImpl, or it throws
		// ClassCastException.
		boolean conditionalPathEvaluation = ((PrepareContextImpl)algebraPrepareContext).getConditionalPathEvaluation();

		// create the visitor and pull all XLet operators up towards the return
		RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(algebraPrepareContext);
		returnOperator = visitor.rewrite(algebra, conditionalPathEvaluation);

		// These flags are set even when no XLet moved.
		this.isChanged = true;
		this.isCalculateQuantifiersNeeded = true;
		this.isUpdateStatisticsNeeded = true;

		return returnOperator;
	}

	//---------------------------------------------------------------------------
	/**
	 * Pull XSelects up towards the return.
	 * @param root the root operator of the tree to rewrite.
	 * @param allLoopInvariant set with variables that are loopInvariant.
	 * @param isStream true if the pull is for a stream query.
	 * @return Returns the new root operator or the same if it hasn't changed.
	 * @throws XQueryException if the rule could not be applied.
	 */
	private XOperator pullSelects(XOperator root, Set allLoopInvariant, boolean isStream) throws XQueryException {

		assert(root != null);
		assert(allLoopInvariant != null);

		// create the visitor and pull all XSelect operators up towards the return
		RewritePullXSelectVisitor visitor = new RewritePullXSelectVisitor();
		// The visitor asserts that its pull list is empty when it finishes, so every XSelect it
		// lifted has been put back somewhere in the returned tree.
		root = visitor.rewrite(root, allLoopInvariant, isStream);

		// Set even when no XSelect moved.
		this.isChanged = true;
		this.isCalculateQuantifiersNeeded = true;

		return root;
	}

	//---------------------------------------------------------------------------
	/*
	 * Up interchange XDJoin without expressions
	 */
	private void pullXDJoin(Algebra algebra) throws XQueryException {

		assert(algebra != null);

		boolean isChanged = false;

		RewritePullXDJoinVisitor visitor = new RewritePullXDJoinVisitor();
		// Each pass applies the pattern only at XDJoins it meets. A substitution can leave a new
		// match that a later pass finds, so passes repeat until one pass reports no change. The
		// same visitor object is reused for every pass.
		do {
			isChanged = visitor.rewrite(algebra);
			if (isChanged) {
				// Only raised here, never lowered, so one changing pass is enough for the rule to
				// report a change.
				this.isChanged = isChanged;
			}
		} while (isChanged);
		// The replacement joins are built with the algebra passed in, and the caller is not asked
		// to recalculate quantifiers.
		this.isCalculateQuantifiersNeeded = false;
	}

	//---------------------------------------------------------------------------
	/**
	 * Pull up XDJoins without expressions whose left children share a common source id.
	 * @param algebra the algebra to rewrite.
	 * @throws XQueryException if the rule could not be applied.
	 */
	private void pullXDJoinSingleSource(Algebra algebra) throws XQueryException {

		assert(algebra != null);

		RewritePullXDJoinSingleSourceVisitor visitor = new RewritePullXDJoinSingleSourceVisitor();
		// A single pass with no repetition. The flag takes that pass's result, true or false.
		this.isChanged = visitor.rewrite(algebra);
		this.isCalculateQuantifiersNeeded = false;
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	//---------------------------------------------------------------------------
	/**
	 * <P>Visitor to pull up XSelects as much as possible.
	 * <P>The pulled XSelects are added again above an XLet, XRename or XReturn, and
	 * above the children of an XIf or a multiary operator. An XDJoin whose right side no
	 * longer depends on its left side is turned into an XJoin.
	 */
	private static class RewritePullXSelectVisitor extends AlgebraPreOrderSubstituteVisitor {

		// stack with operators to pull up
		private LinkedList pullList;

		// members used for pulling tree stream until a join or the sequence constructor
		private Set allStreamedVariables;
		/**
		 * isStream, allStreamedVariables and allLoopInvariant are overwritten on every call of
		 * pull. Nested visitors receive the same set objects, so streamed variables collected in
		 * one subtree are seen by the others.
		 */
		private boolean isStream;
		private Set allLoopInvariant;

		//---------------------------------------------------------------------------
		/** 
		 * CONSTRUCTOR: Generate the visitor
		 */
		public RewritePullXSelectVisitor() {

			// pullList is a stack of removed XSelects in the order they were removed.
			// addAllXSelect rebuilds them with the first entry innermost.
			this.pullList = new LinkedList();
		}
		//---------------------------------------------------------------------------
		/**
		 * Rewrite by pulling up XSelects as much as possible.
		 * @param root root operator of the tree to rewrite.
		 * @param allLoopInvariant set with variables that are loopInvariant.
		 * @param isStream true if the pull is for a stream query.
		 * @return new root operator of the tree.
		 * @throws XQueryException if the rule could not be applied.
		 */
		private XOperator rewrite(XOperator root, Set allLoopInvariant, boolean isStream) throws XQueryException {

			// A visitor instance is used for one pull only. Nested parts of the tree get fresh
			// visitors.
			assert(this.pullList.isEmpty());
			assert(allLoopInvariant != null);

			// pull all XSelect without preserving order
			Set allStreamedVariables = isStream ? new HashSet() : null;
			// allStreamedVariables is null unless this is a stream pull. pull asserts that a
			// stream pull never runs without the set.
			root = pull(root, isStream, allStreamedVariables, allLoopInvariant);
			assert(this.pullList.isEmpty());

			return root;
		}
		//---------------------------------------------------------------------------
		/**
		 * Rewrite by splitting and pulling up the XSelect.
		 * @param root root operator of the tree to rewrite.
		 * @param isStream true if the pull is for a stream query.
		 * @param allStreamedVariables all variables depending on a source that streams.
		 * @param allLoopInvariant set with Variable that are loopInvariant.
		 * @return new or old root operator of tree depending on the fact if substitution, removment or order change)
		 * occured.
		 * @throws XQueryException if the rewrite failed.
		 */
		private XOperator pull(XOperator root, boolean isStream, Set allStreamedVariables, Set allLoopInvariant) throws XQueryException {

			assert(root != null);
			assert(allLoopInvariant != null);
			// All inherited substitute state must still be unset, so the same instance cannot be
			// reused after a pull.
			assert(this.recalculateVariablesFlags.isEmpty());
			assert(this.substitute == null);
			assert(this.pullList.isEmpty());
			assert(!(this.allStreamedVariables == null && this.isStream));

			this.isStream = isStream;
			// With this set the visitor stops at labeled subtrees; visit(XProject) asserts it.
			stopAtLabeledSubtree = true;
			this.allStreamedVariables = allStreamedVariables;
			this.allLoopInvariant = allLoopInvariant;
			root.accept(this);

			// A substitute means the start operator itself was replaced. This happens when it was
			// an XSelect now lifted into pullList, or an XDJoin turned into an XJoin.
			if (substitute != null) {
				return substitute;
			} else {
				return root;
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Rewrite by splitting and pulling up XSelect and adding all XSelects behind this operator.
		 * @param root root operator of the tree to rewrite.
		 * @param isStream true if the pull is for a stream query.
		 * @param allStreamedVariables all variables depending on a source that streams.
		 * @param allLoopInvariant set with Variable that are loopInvariant.
		 * @return root operator of new tree.
		 * @throws XQueryException if the rewrite failed.
		 */
		private XOperator pullAddAllXSelect(XOperator root, boolean isStream, Set allStreamedVariables, Set allLoopInvariant) throws XQueryException {

			assert(root != null);
			assert(allLoopInvariant != null);
			assert(this.recalculateVariablesFlags.isEmpty());
			assert(this.substitute == null);
			assert(this.pullList.isEmpty());
			assert(!(allStreamedVariables == null && isStream));

			// Wraps pull so that selects lifted inside this subtree are put back on top of it.
			// They never cross the boundary of the caller (an XIf branch, a multiary child or one
			// join side).
			XOperator tree = pull(root, isStream, allStreamedVariables, allLoopInvariant);
			// With an empty list the pulled tree is returned as it is.
			return (this.pullList.isEmpty() ? tree : addAllXSelect(tree));
		}

		//---------------------------------------------------------------------------
		/**
		 * Visits an XDJoin operator and pulls XSelects from it's children over the XDJoin.
		 * The XDJoin is replaced by an XJoin if the right side no longer depends on the left side.
		 * @param operator the XDJoin operator
		 * @throws XQueryException if the pull failed
		 */
		public void visit(XDJoin operator) throws XQueryException {

			// Left child of operator kind 17: only the right side is rewritten. Its selects are
			// re-stacked on top of the right side, and the left side is not visited.
			if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {

				// rewrite the right side.
				RewritePullXSelectVisitor visitor = new RewritePullXSelectVisitor();
				// The current stream flag and sets are handed on, so the nested visitor works in
				// the same mode.
				operator.setRightChild(visitor.pullAddAllXSelect(operator.getRightChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));

			} else if (isAllLoopInvariant(operator.getLeftChild())) {

				// Left side declares only loop-invariant variables (also true when it declares
				// none). Each side keeps its own selects on top of itself.
				RewritePullXSelectVisitor visitor = null;

				// rewrite the left side.
				visitor = new RewritePullXSelectVisitor();
				operator.setLeftChild(visitor.pullAddAllXSelect(operator.getLeftChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
				// rewrite the right side.
				visitor = new RewritePullXSelectVisitor();
				operator.setRightChild(visitor.pullAddAllXSelect(operator.getRightChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));

			} else {
				// Otherwise selects from both sides go into this visitor's pullList and are
				// carried above the join.
				visitXJoinOperator(operator);
			}
			// test if the XDJoin is now a XJoin
			if (SetUtility.intersectIsEmpty(operator.getLeftChild().getAllDeclaredVariables(), operator.getRightChild().getAllExternalVariables())) {
				// create new XJoin to replace the XDJoin
				XJoin xjoin = new XJoin(operator.getLeftChild(), operator.getRightChild());
				Expression expression = operator.getExpression();
				// The join expression is carried over only when one exists.
				if (expression != null) {
					xjoin.setExpression(expression);
				}
				xjoin.calculateVariables();
				// The substitute replaces this XDJoin in its parent. The flags make every ancestor
				// recalculate its variables.
				this.substitute = xjoin;
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			} else if (this.recalculateVariablesFlags.isSet()) {
				// Recalculated only when something below actually changed.
				operator.calculateVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XEvery operator and pulls an XSelect from his children.
		 * @param operator the XEvery operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XEvery operator) throws XQueryException {
			visitXMultiAryOperator(operator);
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XIf operator and pulls an XSelect from it's children through the XIf.
		 * @param operator the XIf operator.
		 * @throws XQueryException if the pull failed.
		 */
		@Override
		public void visit(XIf operator) throws XQueryException {

			// Nothing is pulled across an XIf. Each branch gets a fresh visitor and gets its own
			// selects back on top.
			assert(this.substitute == null);
			assert(this.recalculateVariablesFlags.isEmpty());

			// rewrite the then side.
			RewritePullXSelectVisitor visitor = new RewritePullXSelectVisitor();
			// Only the then and else children are rewritten here.
			operator.setThenChild(visitor.pullAddAllXSelect(operator.getThenChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
			// rewrite the else side.
			visitor = new RewritePullXSelectVisitor();
			operator.setElseChild(visitor.pullAddAllXSelect(operator.getElseChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XJoin operator and pulls XSelects from it's children over the XJoin.
		 * @param operator the XJoin operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XJoin operator) throws XQueryException {

			// Same three-way split as for XDJoin, except that an XJoin is never converted.
			if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {

				// rewrite the right side.
				RewritePullXSelectVisitor visitor = new RewritePullXSelectVisitor();
				operator.setRightChild(visitor.pullAddAllXSelect(operator.getRightChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));

			} else if (isAllLoopInvariant(operator.getLeftChild())) {

				RewritePullXSelectVisitor visitor = null;

				// rewrite the left side.
				visitor = new RewritePullXSelectVisitor();
				operator.setLeftChild(visitor.pullAddAllXSelect(operator.getLeftChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
				// rewrite the right side.
				visitor = new RewritePullXSelectVisitor();
				operator.setRightChild(visitor.pullAddAllXSelect(operator.getRightChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));

			} else {
				// Selects from both sides move up past this XJoin in this visitor's pullList.
				visitXJoinOperator(operator);
			}
			// recalculate the variables if needed
			if (this.recalculateVariablesFlags.isSet()) {
				operator.calculateVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XLet operator and pulls an XSelect from it's children through the XLet.
		 * @param operator the XLet operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XLet operator) throws XQueryException {

			// visit the children
			super.visit(operator);

			// add the pulled XSelect operators
			if (!this.pullList.isEmpty()) {
				// The children were visited first, so selects lifted from below stop here. They
				// are stacked between this XLet and its current child, and the list is emptied.
				operator.setChild(addAllXSelect(operator.getChild()));
				operator.calculateVariables();
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XOuterJoin operator, which must not occur anymore.
		 * @param operator the XOuterJoin operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XOuterJoin operator) throws XQueryException {

			// At this point there should be no more XOuterJoin operators available.
			assert(false);
		}
		//---------------------------------------------------------------------------
		/**
		 * Stops at a labeled subtree and collects its variables if it reads from a stream source.
		 * @param operator the XProject operator
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XProject operator) throws XQueryException {

			// No super call, so nothing below an XProject is visited and no XSelect inside it is
			// pulled.
			assert(this.stopAtLabeledSubtree);

			// Variables are collected only for a projection whose source id streams, and only in
			// stream mode.
			if (this.isStream) {
				SourceInfo sourceInfo = operator.getSourceInfo();
				if (sourceInfo != null && sourceInfo.getSourceId().isStream()) {
					boolean isAdded = this.allStreamedVariables.addAll(operator.getVariables());
					// Each streamed projection must add at least one new variable. A projection
					// whose variables are already all in the set trips this assertion.
					assert(isAdded);
				}
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XRename operator and pulls an XSelect from it's children through the XRename.
		 * @param operator the XRename operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XRename operator) throws XQueryException {

			// visit the children
			super.visit(operator);

			// add the pulled XSelect operators
			if (!this.pullList.isEmpty()) {
				operator.setChild(addAllXSelect(operator.getChild()));
				operator.calculateVariables();
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XReturn operator and pulls an XSelect from it's child through the XReturn.
		 * @param operator the XReturn operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XReturn operator) throws XQueryException {

			// visit the children
			super.visit(operator);

			// add the pulled XSelect operators
			if (!this.pullList.isEmpty()) {
				operator.setChild(addAllXSelect(operator.getChild()));
				operator.calculateVariables();
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XSequence operator and pulls an XSelect from it's children.
		 * @param operator the XSequence operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XSequence operator) throws XQueryException {
			visitXMultiAryOperator(operator);
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XSelect operator and pulls it up as much as possible.
		 * @param operator the XSelect operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XSelect operator) throws XQueryException {

			// The child is visited first, so a deeper XSelect enters pullList before this one.
			// Example: s1 over s2 over T gives the list [s2, s1], and addAllXSelect rebuilds s1
			// over s2 over T, keeping their nesting.
			super.visit(operator);

			// for a stream only selects on streamed variables that also depend on outer variables are pulled
			boolean isPullAllowed = (!this.isStream || (!SetUtility.intersectIsEmpty(this.allStreamedVariables, operator.getExpressionVariables()) && !operator.getAllExternalVariables().isEmpty()));
			// Outside a stream every XSelect is pulled. In a stream it is pulled only if its
			// expression reads a streamed variable and it has at least one external variable.
			if (isPullAllowed) {

				// remove the XSelect operator and add it to the operator list
				this.pullList.add(operator);
				// The XSelect's child takes its place in the parent. The XSelect itself is kept in
				// pullList and re-attached later.
				this.substitute = operator.getChild();
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XSome operator and pulls an XSelect from it's children.
		 * @param operator the XSome operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XSome operator) throws XQueryException {
			visitXMultiAryOperator(operator);
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		//---------------------------------------------------------------------------
		/**
		 * Visit a XJoin and try to pull XSelects from it's children.
		 * @param operator the XJoin operator.
		 * @throws XQueryException if the rewrite failed.
		 */
		private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {

			assert(this.substitute == null);
			assert(this.recalculateVariablesFlags.isEmpty());

			// rewrite the left side.
			RewritePullXSelectVisitor visitor = new RewritePullXSelectVisitor();
			operator.setLeftChild(visitor.pull(operator.getLeftChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
			// Left-side selects come before right-side ones, so once re-stacked they sit below the
			// right-side selects.
			this.pullList.addAll(visitor.pullList);
			RecalculateVariablesFlags leftRecalculateVariablesFlags = visitor.recalculateVariablesFlags;

			// rewrite the right side.
			visitor = new RewritePullXSelectVisitor();
			operator.setRightChild(visitor.pull(operator.getRightChild(), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
			this.pullList.addAll(visitor.pullList);
			RecalculateVariablesFlags rightRecalculateVariablesFlags = visitor.recalculateVariablesFlags;

			// combine the resulting recalculate flag
			this.recalculateVariablesFlags.or(leftRecalculateVariablesFlags);
			this.recalculateVariablesFlags.or(rightRecalculateVariablesFlags);
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a MultiAryOperator and pull XSelects up to the top of each of its children.
		 * @param operator the multiary operator.
		 * @exception XQueryException if the rewrite failed.
		 */
		private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException {

			assert(this.substitute == null);
			assert(this.recalculateVariablesFlags.isEmpty());

			// rewrite the side.
			for (int i = 0, size = operator.size(); i < size; ++i) {
				// A fresh visitor per child. The child's selects are re-stacked on top of that
				// child only, so none cross the multiary operator.
				RewritePullXSelectVisitor visitor = new RewritePullXSelectVisitor();
				operator.setChild(i, visitor.pullAddAllXSelect(operator.getChild(i), this.isStream, this.allStreamedVariables, this.allLoopInvariant));
			}
		}
		//---------------------------------------------------------------------------
		/** 
		 * This function adds all XSelects to the tree after the given operator.
		 * 	@param operator the operator to add the xselects after.
		 *  @return the returned operator (of the added list of xselects)
		 *  @throws XQueryException if the variables cannot be calculated.
		 */
		private XOperator addAllXSelect(XOperator operator) throws XQueryException {

			// Each XSelect takes the current top as its child, and variables are recalculated
			// after every step. Example: [s2, s1] over T gives s1(s2(T)). An empty list returns
			// the operator unchanged.
			ListIterator it = this.pullList.listIterator();
			XOperator parent = operator;
			while (it.hasNext()) {
				XSelect xselect = (XSelect)it.next();
				xselect.setChild(parent);
				xselect.calculateVariables();
				parent = xselect;
			}
			// Clearing prevents the same XSelect from being attached a second time higher up.
			this.pullList.clear();
			return parent;
		}
		//---------------------------------------------------------------------------
		/**
		 * Test if all declared variables of a subtree are loopInvariant.
		 * @param operator the operator to test,
		 * @return true if all declared variables are loopInvariant.
		 */
		private boolean isAllLoopInvariant(XOperator operator) {

			assert(operator != null);

			// An operator that declares no variables counts as all loop invariant.
			return this.allLoopInvariant.containsAll(operator.getAllDeclaredVariables());
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	//---------------------------------------------------------------------------
	/**
	 * <P>Visitor to pull up XLets as much as possible without preserving order.
	 * <P>The children of XIf, XTransform and XWindow operators are handled separately.
	 * An XLet over an XUngroup that binds the return variable is not pulled.
	 */
	private static class RewritePullXLetVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {

		// prepare context needed to create operators
		private AlgebraPrepareContext algebraPrepareContext;
		/**
		 * pullList holds removed XLets, to be joined back in by addAllXLets or addXLets.
		 * allXLetNotToPull holds XLets that stay where they are even below a join.
		 */
		private ArrayList pullList;
		private XOperator startToPullAt;
		private XOperator parent;
		private Set variables;
		/**
		 * joinLevel counts the joins entered. XLets are removed only when it is above zero.
		 */
		private int joinLevel = 0;
		private boolean isChildOfXIf;
		private boolean isReturnChildOfXTransform;
		private boolean isConditionChildOfXWindow;
		private Map variableToSourceIdMapping;
		private boolean conditionalPathEvaluation;
		private ArrayList allXLetNotToPull;
		// root of the algebra being rewritten
		private XOperator root;
		// mapping between variable name and it variable number.
		private Map variableToCounterMapping;

		public RewritePullXLetVisitor(AlgebraPrepareContext algebraPrepareContext) {

			assert(algebraPrepareContext != null);
			this.algebraPrepareContext = algebraPrepareContext;
			this.pullList = new ArrayList();
			this.isChildOfXIf = false;
			// The name generator comes from the prepare context, which must already provide one.
			this.varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
		}
		//---------------------------------------------------------------------------
		/**
		 * Rewrite by pulling up XLetBindings and combining them with the XReturn as much as possible.
		 * @param algebra the algebra to rewrite.
		 * @param conditionalPathEvaluation indicate if the path evaluation is enabled.
		 * @return new or old root operator of tree depending on the fact if substitution occured.
		 * @throws XQueryException if the rewrite failed.
		 */
		private XOperator rewrite(Algebra algebra, boolean conditionalPathEvaluation) throws XQueryException {

			assert(algebra != null);
			assert(algebra.getRoot() != null);
			assert(this.pullList.isEmpty());

			// pull asserts that this mapping is non-empty.
			Map variableToSourceMapping = AlgebraGetVariableToSourceIdMapping.getVariableToSourceIdMapping(algebra.getRoot(), algebraPrepareContext);
			// The top-level pull has no parent, so none of the XIf, XTransform or XWindow special
			// cases apply at the root.
			XOperator tree = pull(algebra, algebra.getRoot(), null, new HashSet(), 0, variableToSourceMapping, conditionalPathEvaluation);

			assert(this.pullList.isEmpty());
			assert(this.joinLevel == 0);

			return tree;
		}
		//---------------------------------------------------------------------------
		/**
		 * Rewrite by pulling up XLet and adding all XLet before returning.
		 * @param algebra the algebra to rewrite.
		 * @param startToPullAt the operator to start with the pull.
		 * @param parent parent operator of  startToPullAt.
		 * @param variables Set of all variables who don't need to be pulled (and are loopInvariant).
		 * @param joinLevel number of join doen when pulling.
		 * @param variableToSourceIdMapping mapping between variable name and SourceId.
		 * @param conditionalPathEvaluation indicate if the path evaluation is enabled.
		 * @return new root operator of the tree.
		 * @throws XQueryException if the rewrite failed.
		 */
		private XOperator pull(Algebra algebra, XOperator startToPullAt, XOperator parent, Set variables, int joinLevel, Map variableToSourceIdMapping, boolean conditionalPathEvaluation) throws XQueryException {

			assert(algebra != null);
			assert(algebra.getRoot() != null);
			assert(startToPullAt != null);
			assert(variables != null);
			assert(joinLevel >= 0);
			assert(variableToSourceIdMapping != null);
			assert(!variableToSourceIdMapping.isEmpty());
			// Every field must still be unset. A visitor instance serves one pull only, and nested
			// subtrees always get a new visitor.
			assert(this.algebra == null);
			assert(this.root == null);
			assert(this.startToPullAt == null);
			assert(this.parent == null);
			assert(this.recalculateVariablesFlags.isEmpty());
			assert(this.substitute == null);
			assert(this.pullList.isEmpty());
			assert(this.variables == null);
			assert(this.joinLevel == 0);

			// The variables set is shared by reference with nested visitors. Loop-invariant
			// variables found in one subtree are seen by the others that run later.
			this.algebra = algebra;
			this.root = this.algebra.getRoot();
			this.startToPullAt = startToPullAt;
			this.parent = parent;
			this.variables = variables;
			this.joinLevel = joinLevel;
			// These flags tell visit(XReturn) which XLets it must hold back for the parent instead
			// of adding them below the return.
			this.isChildOfXIf = (parent != null && parent.getOperatorKind() == XOperator.XIF);
			this.isReturnChildOfXTransform = (parent != null && parent.getOperatorKind() == XOperator.XTRANSFORM && ((XTransform)parent).getReturnChild() == startToPullAt);
			this.isConditionChildOfXWindow = (parent != null && parent.getOperatorKind() == XOperator.XWINDOW);
			this.variableToSourceIdMapping = variableToSourceIdMapping;
			this.conditionalPathEvaluation = conditionalPathEvaluation;
			this.allXLetNotToPull = new ArrayList();
			// Used by isXLetXEvaluateWithDummyExpression to decide whether a dummy XLet may be
			// dropped.
			this.variableToCounterMapping = algebra.getVariableToCounterMapping();

			// rewrite the tree
			this.startToPullAt.accept(this);
			// A substitute and a removal of the start operator are mutually exclusive.
			if (this.substitute != null) {
				assert(! this.remove);
				return this.substitute;
			} else if (this.remove) {
				// The start operator is dropped, and the join of all pulled XLets becomes the new
				// tree. This empties pullList.
				return addAllXLets();
			} else {
				return this.startToPullAt;
			}
		}

		//---------------------------------------------------------------------------
		/**
		 * Rewrite the operator and pull up all loop invariant let's and add all pulled-up let's before returning.
		 * @param algebra the algebra to rewrite.
		 * @param startToPullAt the operator to start with the pull.
		 * @param parent parent operator of  startToPullAt.
		 * @param varNameGenerator variable name generator to generate new variable-names.
		 * @param variables Set of all variables who don't need to be pulled (and are loopInvariant).
		 * @param joinLevel number of join done when pulling.
		 * @param variableToSourceIdMapping mapping between variable name and SourceId.
		 * @param conditionalPathEvaluation indicate if the path evaluation is enabled.
		 * @return new or old root operator of tree depending on the fact if substitution occured.
		 * @throws XQueryException if the rewrite failed.
		 */
		private XOperator pullAddAllLoopInvariants(Algebra algebra, XOperator startToPullAt, XOperator parent, VarNameGenerator varNameGenerator, Set variables, int joinLevel, Map variableToSourceIdMapping, boolean conditionalPathEvaluations) throws XQueryException {

			assert(algebra != null);
			assert(algebra.getRoot() != null);
			assert(startToPullAt != null);
			assert(varNameGenerator != null);
			assert(variables != null);
			assert(joinLevel >= 0);
			assert(variableToSourceIdMapping != null);
			assert(!variableToSourceIdMapping.isEmpty());

			// pull all variables out of front operators
			XOperator tree = pull(algebra, startToPullAt, parent, variables, joinLevel, variableToSourceIdMapping, conditionalPathEvaluations);

			// add let's if they exist and need to added.
			tree = ((!this.pullList.isEmpty() && !this.isChildOfXIf) ? addAllXLets(tree) : tree);
			return tree;
		}

		//---------------------------------------------------------------------------
		/**
		 * Visit a XDeclare and add the declared variables to the set of loopInvariant variables.
		 * @param operator the XDeclare operator to visit.
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XDeclare operator) throws XQueryException {

			// add to loopInvariant variables
			this.variables.addAll(operator.getAllDeclaredVariables());

			// continue rewriting the tree.
			super.visit(operator);
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XDJoin operator and pull XLet's
		 * @param operator the XDJoin operator
		 * @throws XQueryException if the pull failed
		 */
		public void visit(XDJoin operator) throws XQueryException {

			assert(operator.getExpression() == null);

			// Left child of operator kind 17: the left side is visited by this visitor one join
			// level deeper, so its XLets may enter this pullList.
			if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {

				this.joinLevel++;
				operator.getLeftChild().accept(this);

				// rewrite the right side.
				RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(this.algebraPrepareContext);
				// The right side gets its own visitor, and its XLets are joined back above the
				// right side. The level passed already includes this join.
				operator.setRightChild(visitor.pullAddAllLoopInvariants(this.algebra, operator.getRightChild(), operator, this.varNameGenerator, this.variables, joinLevel, this.variableToSourceIdMapping, this.conditionalPathEvaluation));
				operator.calculateVariables();
				this.joinLevel--;

			} else {

				this.joinLevel++;
				// An XLet with a leaf on the right that uses variables of an XRename on the left,
				// or any such XLet when the left is of operator kind 8, stays with this join.
				if (isXRenameXLetWithLeaf(operator)) {
					XLet xlet = (XLet) operator.getRightChild();
					boolean isAdded = allXLetNotToPull.add(xlet);
					assert(isAdded);
				}
				super.visit(operator);
				this.joinLevel--;

				// After the children, XLets that use variables of this join are reattached here.
				// Any others stay in pullList and keep moving up.
				if (!this.pullList.isEmpty()) {
					if (this.substitute != null) {
						// The substitute is itself a join (XDJOIN or operator kind 5), so it is
						// rebuilt from its two children with the dependent XLets.
						if (this.substitute.getOperatorKind() == XOperator.XDJOIN || this.substitute.getOperatorKind() == XOperator.XJOIN) {
							this.substitute = addXLets(((XJoinOperator) this.substitute).getLeftChild(), ((XJoinOperator) this.substitute).getRightChild());
							this.recalculateVariablesFlags.setRecalculateAllVariables();
						} else {
							this.substitute = addXLets(this.substitute);
							this.recalculateVariablesFlags.setRecalculateAllVariables();
						}
					} else if (! this.remove) {
						// Nothing replaced or removed this operator, so its own children are
						// rejoined together with the dependent XLets.
						this.substitute = addXLets(operator.getLeftChild(), operator.getRightChild());
						this.recalculateVariablesFlags.setRecalculateAllVariables();
					}
				}
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a XLet operator, try to pull it up and remove it from it's old position.
		 * @param operator the XLet operator to visit.
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XLet operator) throws XQueryException {

			// continue rewriting the children.
			super.visit(operator);

			// The start operator, scope-sensitive XLets and copy XLets are never marked loop
			// invariant and never pulled.
			if (!(this.startToPullAt == operator || operator.isScopeSensitive() || operator.isCopy())) {
				// test if it is a loopInvariant xlet
				if (operator.getAllExternalVariables().isEmpty()) {
					// No external variables makes the XLet loop invariant. Its target then counts
					// as invariant for XLets visited later.
					operator.setLoopInvariant(true);
					this.variables.add(operator.getTargetVariable());
				} else if (this.variables.containsAll(operator.getAllExternalVariables())) {
					// Children are visited first, so a chain such as let $x := 1 followed by let
					// $y := f($x) makes both invariant.
					operator.setLoopInvariant(true);
					this.variables.add(operator.getTargetVariable());
				}
				// Loop invariance does not decide the removal. Any XLet under at least one join is
				// removed unless it is listed as not to pull.
				if (this.joinLevel > 0 && !this.allXLetNotToPull.contains(operator)) {
					this.remove = true;
					this.recalculateVariablesFlags.setRecalculateAllVariables();
					this.pullList.add(operator);
				}
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XIf operator and try to pull XLet's from the then or else child of the if
		 * @param operator the XIf operator.
		 * @throws XQueryException if the pull failed.
		 */
		@Override
		public void visit(XIf operator) throws XQueryException {

			assert(this.substitute == null);
			assert(this.recalculateVariablesFlags.isEmpty());

			// rewrite the then side.
			if (operator.getThenChild().getOperatorKind() == XOperator.XRETURN) {
				// Only a branch that is an XReturn is rewritten. Other branches are not visited.
				handleChildXIf(operator, true);
			}
			// rewrite the else side.
			if (operator.getElseChild().getOperatorKind() == XOperator.XRETURN) {
				handleChildXIf(operator, false);
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XJoin operator and tries to pull up XLet's
		 * @param operator the XJoin operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XJoin operator) throws XQueryException {

			assert(operator.getExpression() == null);

			if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE) {

				this.joinLevel++;
				operator.getLeftChild().accept(this);

				// rewrite the right side.
				RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(this.algebraPrepareContext);
				operator.setRightChild(visitor.pullAddAllLoopInvariants(this.algebra, operator.getRightChild(), operator, this.varNameGenerator, this.variables, joinLevel, this.variableToSourceIdMapping, this.conditionalPathEvaluation));
				operator.calculateVariables();
				this.joinLevel--;

			} else {
				this.joinLevel++;
				super.visit(operator);
				this.joinLevel--;
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a XReturn operator and, if the pull started at it, add the pulled-up XLets to its child.
		 * @param operator the XReturn operator to visit.
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XReturn operator) throws XQueryException {

			XOperator child = operator.getChild();
			// An XLet over operator kind 16 that binds the return's own target variable stays in
			// place.
			if (isXLetXUngroupWithTargetVariable(child, operator.getTargetVariable())) {
				this.allXLetNotToPull.add(child);
			}

			// continue rewriting the children.
			super.visit(operator);

			// Only the visitor that started at this XReturn puts XLets back. Inner returns leave
			// them in pullList.
			if (this.startToPullAt == operator && !this.pullList.isEmpty()) {

				if (this.isChildOfXIf) {

					// The XLets chosen here are held back for the XIf's parent. All other pulled
					// XLets are joined below this return.
					ArrayList allXLetXIf = getAllXLetXIf();
					boolean isRemoved = this.pullList.removeAll(allXLetXIf);
					// If any XLets were chosen they came from pullList, so removeAll must have
					// removed something.
					assert(isRemoved || allXLetXIf.isEmpty());

					if (!this.pullList.isEmpty()) {
						operator.setChild(addAllXLets(operator.getChild()));
					}

					// Afterwards pullList holds exactly the XLets that move over the XIf.
					boolean isAdded = this.pullList.addAll(allXLetXIf);
					assert(isAdded || allXLetXIf.isEmpty());

				} else if (this.isReturnChildOfXTransform) {

					// Same hold-back scheme for the XTransform return child. Only XLets
					// independent of its variables child keep moving up.
					ArrayList allXLetXTransform = getAllXLetXTransform();
					boolean isRemoved = this.pullList.removeAll(allXLetXTransform);
					assert(isRemoved || allXLetXTransform.isEmpty());

					if (!this.pullList.isEmpty()) {
						operator.setChild(addAllXLets(operator.getChild()));
					}

					boolean isAdded = this.pullList.addAll(allXLetXTransform);
					assert(isAdded || allXLetXTransform.isEmpty());

				} else if (this.isConditionChildOfXWindow) {

					// Same scheme for a window condition. Only XLets independent of the window's
					// declared variables keep moving up.
					ArrayList allXLetXWindow = getAllXLetXWindow();
					boolean isRemoved = this.pullList.removeAll(allXLetXWindow);
					assert(isRemoved || allXLetXWindow.isEmpty());

					if (!this.pullList.isEmpty()) {
						operator.setChild(addAllXLets(operator.getChild()));
					}

					boolean isAdded = this.pullList.addAll(allXLetXWindow);
					assert(isAdded || allXLetXWindow.isEmpty());

				} else {
					// No special parent: every pulled XLet is joined below the return, and
					// pullList is emptied.
					operator.setChild(addAllXLets(operator.getChild()));
				}
				operator.calculateVariables();
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit an XSequence operator; a sequence of XLet-XEvaluate literals is left as it is.
		 * @param operator the XSequence operator.
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XSequence operator) throws XQueryException {

			// A sequence without external variables whose children are all literal XLet-XEvaluate
			// returns is not descended into.
			if (isAllXLetXEvaluateWithLiteral(operator)) {
				return;
			}
			super.visit(operator);
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a XWindow operator and try to pull a XLet from the StartConditionChild or the EndConditionChild.
		 * @param operator the XWindow operator to rewrite.
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XWindow operator) throws XQueryException {

			// The start condition must be an XReturn. An fn:true() condition is left untouched.
			assert(operator.getStartConditionChild().getOperatorKind() == XOperator.XRETURN);
			XReturn startConditionChild = (XReturn)operator.getStartConditionChild();

			// a condition that is fn:true() is left as it is
			if (!AlgebraUtil.isXLetXEvaluateWithFnTrue(startConditionChild.getChild())) {
				handleConditionChildXWindow(operator, true);
			}
			if (operator.hasEndConditionChild()) {
				XReturn endConditionChild = (XReturn)operator.getEndConditionChild();
				// a condition that is fn:true() is left as it is
				if (!AlgebraUtil.isXLetXEvaluateWithFnTrue(endConditionChild.getChild())) {
					handleConditionChildXWindow(operator, false);
				}
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a XTransform operator and try to pull a XLet from the modifyChild and the returnChild.
		 * @param operator the XTransform operator to rewrite.
		 * @throws XQueryException if the rewrite failed.
		 */
		@Override
		public void visit(XTransform operator) throws XQueryException {

			// The modify child is handled first, so XLets it gives up are already joined into the
			// variables child when that child is visited next.
			handleModifyChildXTransform(operator);
			operator.getVariablesChild().accept(this);
			// A removal of the variables child is not expected here. A substitute is consumed and
			// cleared, so it does not replace the XTransform itself.
			assert(!this.remove);
			if (this.substitute != null) {
				operator.setVariablesChild(this.substitute);
				this.substitute = null;
			}
			// The return child is an XReturn or of operator kind 16. Only an XReturn is rewritten.
			assert(operator.getReturnChild().getOperatorKind() == XOperator.XRETURN || operator.getReturnChild().getOperatorKind() == XOperator.XUNGROUP);
			if (operator.getReturnChild().getOperatorKind() == XOperator.XRETURN) {
				handleReturnChildXTransform(operator);
			}
			operator.calculateVariables();
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		//---------------------------------------------------------------------------
		/**
		 * Visit the modfiy Child of a XTransform operator, pull all XLet's out of it
		 * and join them to the variablesChild.
		 * @param operator the XTransform operator.
		 * @return true if some xLet's were moved, false when not.
		 * @exception XQueryException when the rewrite failed.
		 */
		private boolean handleModifyChildXTransform(XTransform operator) throws XQueryException {

			assert(operator != null);
			assert(operator.getModifyChild().getOperatorKind() == XOperator.XRETURN);

			boolean isMoved = false;
			XReturn modifyChild = (XReturn)operator.getModifyChild();
			// rewrite the child of the modifyChild.
			RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(this.algebraPrepareContext);
			// Plain pull with the modify XReturn as parent. None of the special flags apply, and
			// the pulled XLets stay in visitor.pullList instead of being added.
			XOperator newChild = visitor.pull(this.algebra, modifyChild.getChild(), modifyChild, this.variables, this.joinLevel, this.variableToSourceIdMapping, this.conditionalPathEvaluation);
			modifyChild.setChild(newChild);
			modifyChild.calculateVariables();
			// add the xLet's to the variableChild
			if (!visitor.pullList.isEmpty()) {
				// The pulled XLets are joined to the variables child. Example: variables V with
				// pulled L1 and L2 becomes join(V, joinAll(L1, L2)).
				XOperator leftChild = operator.getVariablesChild();
				XOperator rightChild = AlgebraUtil.getJoinAllOperators(visitor.pullList);
				XJoinOperator xjoinOperator = AlgebraUtil.createXJoinOperatorVarCal(leftChild, rightChild);
				operator.setVariablesChild(xjoinOperator);
				isMoved = true;
			}
			return isMoved;
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit the return Child of a XTransform operator and pull up all XLet's
		 * if there possible.
		 * @param operator the XTransform operator.
		 * @exception XQueryException when the rewrite failed.
		 */
		private void handleReturnChildXTransform(XTransform operator) throws XQueryException {

			assert(operator != null);
			assert(operator.getReturnChild().getOperatorKind() == XOperator.XRETURN);

			XReturn returnChild = (XReturn)operator.getReturnChild();
			// rewrite the returnChild.
			RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(this.algebraPrepareContext);
			// Starting at the XReturn with the XTransform as parent sets
			// isReturnChildOfXTransform. The XLets left in visitor.pullList are those that may
			// pass the XTransform.
			XOperator newChild = visitor.pull(this.algebra, returnChild, operator, this.variables, this.joinLevel, this.variableToSourceIdMapping, this.conditionalPathEvaluation);
			operator.setReturnChild(newChild);
			operator.calculateVariables();
			// keep pulling the remaining xLet's
			if (!visitor.pullList.isEmpty()) {
				// Those XLets continue upward in this visitor.
				this.pullList.addAll(visitor.pullList);
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a Child of a XIf and pull all XLet's of that child to there parent.
		 * @param operator the XIf operator.
		 * @param thenChild true for the then child, false for the else child.
		 * @exception XQueryException when the rewrite failed.
		 */
		private void handleChildXIf(XIf operator, boolean thenChild) throws XQueryException {

			assert(operator != null);

			XOperator child = (thenChild) ? operator.getThenChild() : operator.getElseChild();
			RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(this.algebraPrepareContext);
			// Because the parent is an XIf, pullAddAllLoopInvariants does not add the leftover
			// XLets. They stay in visitor.pullList.
			XOperator newChild = visitor.pullAddAllLoopInvariants(this.algebra, child, operator, this.varNameGenerator, this.variables, this.joinLevel, this.variableToSourceIdMapping, this.conditionalPathEvaluation);
			if (thenChild) {
				operator.setThenChild(newChild);
			} else {
				operator.setElseChild(newChild);
			}

			// Only XLets accepted by getAllXLetXIf are still in the list here, and they move on to
			// the XIf's parent.
			ArrayList allXLetXIf = visitor.pullList;
			if (!allXLetXIf.isEmpty()) {
				this.pullList.addAll(allXLetXIf);
				operator.calculateVariables();
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visit a Child of a XWindow and pull up some XLet operator is possible.
		 * @param operator the XWindow operator to handle.
		 * @param startCondition if true it convers a start condition, false if an end condition.
		 * @exception XQueryException if the rewrite failed.
		 */
		private void handleConditionChildXWindow(XWindow operator, boolean startCondition) throws XQueryException {

			assert(operator != null);
			assert(startCondition || operator.hasEndConditionChild());
			assert(!startCondition || !AlgebraUtil.isXLetXEvaluateWithFnTrue(((XReturn)operator.getStartConditionChild()).getChild()));

			XOperator condition = startCondition ? operator.getStartConditionChild() : operator.getEndConditionChild();
			RewritePullXLetVisitor visitor = new RewritePullXLetVisitor(this.algebraPrepareContext);
			// Plain pull with the XWindow as parent sets isConditionChildOfXWindow for the
			// condition's XReturn.
			XOperator newCondition = visitor.pull(this.algebra, condition, operator, this.variables, this.joinLevel, this.variableToSourceIdMapping, this.conditionalPathEvaluation);
			if (startCondition) {
				operator.setStartConditionChild(newCondition);
			} else {
				operator.setEndConditionChild(newCondition);
			}
			operator.calculateVariables();
			if (!visitor.pullList.isEmpty()) {
				this.pullList.addAll(visitor.pullList);
				this.recalculateVariablesFlags.setRecalculateAllVariables();
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		//---------------------------------------------------------------------------
		/**
		 * Add all XLet to the tree
		 * @return the new root operator of the tree.
		 * @exception XQueryException if the add failed
		 */
		private XOperator addAllXLets() throws XQueryException {

			assert(!this.pullList.isEmpty());
			// All pulled XLets are joined together and the list is cleared. Callers must ensure
			// the list is non-empty.
			XOperator parent = AlgebraUtil.getJoinAllOperators(this.pullList);
			this.pullList.clear();
			return parent;
		}
		//---------------------------------------------------------------------------
		/**
		 * Add all XLet to the tree by doing an operator-join on the right side
		 * @param operator the operator to join on the right side.
		 * @return the new root operator of the tree.
		 * @exception XQueryException if the add failed
		 */
		private XOperator addAllXLets(XOperator operator) throws XQueryException {

			assert(operator != null);
			assert(!this.pullList.isEmpty());

			XOperator leftChild = addAllXLets();
			// An XLet-XEvaluate with a dummy expression whose target has no counter is dropped.
			// The joined XLets take its place.
			XOperator parent = (isXLetXEvaluateWithDummyExpression(operator) ? leftChild : AlgebraUtil.createXJoinOperatorVarCal(leftChild, operator));
			return parent;
		}
		//---------------------------------------------------------------------------
		/**
		 * This function adds the pulled XLets that depend on the operator to the tree.
		 * @param operator the operator to add the XLets to
		 * @return the new operator
		 * @exception XQueryException an error occured in the conversion
		 */
		private XOperator addXLets(XOperator operator) throws XQueryException {

			assert(operator != null);
			assert(!this.pullList.isEmpty());

			// One pass over pullList. Each XLet that uses a variable declared by the growing left
			// side is attached by an XDJoin and removed.
			XOperator leftChild = operator;
			XOperator rightChild = null;
			XOperator parent = operator;
			Iterator it = this.pullList.iterator();
			while (it.hasNext()) {
				rightChild = (XOperator)it.next();
				// Earlier attachments enlarge the left side, so later XLets may depend on them.
				// Example: left declares $a and the list is [b := f($a), c := g($b)], giving
				// XDJoin(XDJoin(op, b), c). In the order [c, b], only b is attached and c stays in
				// the list.
				if (!SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(), rightChild.getAllExternalVariables())) {
					parent = AlgebraUtil.createXDJoinVarCal(leftChild, rightChild);
					leftChild = parent;
					it.remove();
				}
			}
			return parent;
		}
		//---------------------------------------------------------------------------
		/** 
		 * This function adds the pulled XLets to the tree.
		 * @param leftChild the leftChild of the joins before
		 * @param rightChild the rightChild of the joins before
		 * @return the new operator
		 * @exception XQueryException an error occured in the conversion
		 */
		private XOperator addXLets(XOperator leftChild, XOperator rightChild) throws XQueryException {

			assert(leftChild != null);
			assert(rightChild != null);
			assert(leftChild != rightChild);
			assert(!this.pullList.isEmpty());

			XOperator parent = null;

			// The loop-invariant variables count as already available from the left.
			Set allDeclaredVariables = new HashSet();
			allDeclaredVariables.addAll(leftChild.getAllDeclaredVariables());
			allDeclaredVariables.addAll(this.variables);
			// check if a cross join is neccessary
			if (rightChild.getAllExternalVariables().isEmpty() || allDeclaredVariables.containsAll(rightChild.getAllExternalVariables())) {
				// The right child needs nothing beyond those, so both sides are joined plainly and
				// the dependent XLets are attached on top.
				parent = addXLets(AlgebraUtil.createXJoinOperatorVarCal(leftChild, rightChild));
			} else {
				// try to split the xlets up
				XOperator left = leftChild;
				// Collects what the right side and XLets tied to it declare. An XLet touching
				// these must not move to the left side.
				Set allRightDeclaredVariables = new HashSet();
				allRightDeclaredVariables.addAll(rightChild.getAllDeclaredVariables());
				Iterator it = this.pullList.iterator();
				while (it.hasNext()) {
					XLet next = (XLet)it.next();
					// Loop-invariant XLets are not attached here. They remain for the final
					// addXLets.
					if (!next.isLoopInvariant()) {

						boolean leftIntersectIsEmpty = SetUtility.intersectIsEmpty(left.getAllDeclaredVariables(), next.getAllExternalVariables());
						boolean rightIntersectIsEmpty = SetUtility.intersectIsEmpty(allRightDeclaredVariables, next.getAllExternalVariables());

						// An XLet that uses only left-side variables is attached to the left by an
						// XDJoin before the right is joined.
						if (!leftIntersectIsEmpty && rightIntersectIsEmpty) {
							parent = AlgebraUtil.createXDJoinVarCal(left, next);
							left = parent;
							it.remove();
						} else if (!rightIntersectIsEmpty) {
							// Its declared variables are added, so later XLets that depend on it
							// are not moved to the left either.
							allRightDeclaredVariables.addAll(next.getAllDeclaredVariables());
						}
					}
				}
				// Any XLets still pending are attached above the combined join.
				parent = AlgebraUtil.createXJoinOperatorVarCal(left, rightChild);
				if (!this.pullList.isEmpty()) {
					parent = addXLets(parent);
				}
			}
			return parent;
		}
		//---------------------------------------------------------------------------
		/**
		 * Get all XLet's of the XTransform return child that do not depend on the variablesChild.
		 * @return an ArrayList containing all XLet's that can be pulled over the XTransform.
		 */
		private ArrayList getAllXLetXTransform() {

			assert(this.isReturnChildOfXTransform);
			assert(this.parent != null && this.parent.getOperatorKind() == XOperator.XTRANSFORM);

			XTransform xtransform = (XTransform)this.parent;
			// add all declared variables of variablesChild
			Set allDeclaredVariables = new HashSet();
			allDeclaredVariables.addAll(xtransform.getVariablesChild().getAllDeclaredVariables());

			ArrayList allXLetToPull = new ArrayList();
			// Walks in list order. An XLet that uses a blocked variable adds its target to the
			// blocked set, so XLets depending on it stay too. Example: the variables child
			// declares $v and the list is [a := f($v), b := g($a), c := 1]; only c is returned.
			Iterator it = this.pullList.iterator();
			while (it.hasNext()) {
				XLet xlet = (XLet)it.next();
				Set allExternalVariables = xlet.getAllExternalVariables();
				if (SetUtility.intersectIsEmpty(allDeclaredVariables, allExternalVariables)) {
					allXLetToPull.add(xlet);
				} else {
					allDeclaredVariables.add(xlet.getTargetVariable());
				}
			}
			return allXLetToPull;
		}
		//---------------------------------------------------------------------------
		/**
		 * Get all XLet's of the XWindow condition child that do not depend on the XWindow variables.
		 * @return an ArrayList containing all XLet's that can be pulled over the XWindow.
		 */
		private ArrayList getAllXLetXWindow() {

			assert(this.isConditionChildOfXWindow);
			assert(this.parent != null && this.parent.getOperatorKind() == XOperator.XWINDOW);

			XWindow xwindow = (XWindow)this.parent;
			// add all declared variables of the XWindow
			Set allDeclaredVariables = new HashSet();
			allDeclaredVariables.addAll(xwindow.getAllDeclaredVariables());

			ArrayList allXLetToPull = new ArrayList();
			Iterator it = this.pullList.iterator();
			while (it.hasNext()) {
				XLet xlet = (XLet)it.next();
				Set allExternalVariables = xlet.getAllExternalVariables();
				if (SetUtility.intersectIsEmpty(allDeclaredVariables, allExternalVariables)) {
					allXLetToPull.add(xlet);
				} else {
					allDeclaredVariables.add(xlet.getTargetVariable());
				}
			}
			return allXLetToPull;
		}
		//---------------------------------------------------------------------------
		/**
		 * Get all XLet's of the XIf that need to be calculated before the xif operator.
		 * @return an ArrayList containing all XLet's that need to be added to the XIf operator.
		 */
		private ArrayList getAllXLetXIf() {

			assert(this.isChildOfXIf);
			assert(this.pullList != null && !this.pullList.isEmpty());

			ArrayList allXLetXIf = new ArrayList();
			Iterator it = this.pullList.iterator();
			while (it.hasNext()) {
				XLet xlet = (XLet)it.next();
				// XLets already chosen are passed in, so a later XLet reading a chosen XLet's
				// variable can follow it.
				if (isPullAllowed(xlet, allXLetXIf)) {
					boolean isAdded = allXLetXIf.add(xlet);
					assert(isAdded);
				}
			}
			return allXLetXIf;
		}
		//---------------------------------------------------------------------------
		/**
		 * check whether we're safe to pull a xletXevaluate with PkNode, FnData or
		 * PathExpression
		 * @param operator the XLET operator
		 * @param allXLetXIf the XLet's already selected to be pulled over the XIf
		 * @return true if the XLet may be pulled.
		 */
		private boolean isPullAllowed(XLet operator, ArrayList allXLetXIf) {

			assert(operator != null);
			assert(this.pullList != null && !this.pullList.isEmpty());

			boolean isPullAllowed = false;
			// Only XEvaluate children with a PkNode, fn:data or path expression can be pulled over
			// an XIf. Any other XLet returns false.
			if (AlgebraUtil.isXEvaluateWithPkNode(operator.getChild())) {
				XEvaluate xevaluate = (XEvaluate)operator.getChild();
				assert(xevaluate.getExpressionVariables().size() == 1);
				String argument = (String)xevaluate.getExpressionVariables().iterator().next();
				assert(argument != null);
				// Allowed only if no pulled XLet binds the argument variable.
				if (!isPulled(argument)) {
					isPullAllowed = true;
				}
			} else if (AlgebraUtil.isXEvaluateWithFnData(operator.getChild())) {
				XEvaluate xevaluate = (XEvaluate)operator.getChild();
				FunctionCall functionCall =  (FunctionCall)xevaluate.getExpression();
				assert(functionCall.nrOfArguments() == 1);
				Expression argument = functionCall.getArguments().get(0);
				if (argument.getExpressionKind() == Expression.VAR_NAME) {
					VarName varName = (VarName)argument;
					String variable = varName.getName().getLocalPart();
					// Allowed if the variable is not bound by a pulled XLet, or is bound by one
					// already chosen for the XIf.
					if (!isPulled(variable) || (!allXLetXIf.isEmpty() && isPulled(variable, allXLetXIf))) {
						isPullAllowed = true;
					}
				} else if (argument.getExpressionKind() == Expression.PATH_EXPR) {
					PathExpr pathExpr = (PathExpr)argument;
					VarName varName = ExprUtil.getVarName(pathExpr);
					String variable = varName.getName().getLocalPart();
					// Every variable reached here must have an entry in the source id mapping,
					// because the result is dereferenced next.
					SourceId sourceId = (SourceId)this.variableToSourceIdMapping.get(variable);
					// check if calculation is conditional.
					if (sourceId.isSql() || !conditionalPathEvaluation) {
						// The path is pulled only for an SQL source, or when conditional path
						// evaluation is off.
						if (!isPulled(variable) || (!allXLetXIf.isEmpty() && isPulled(variable, allXLetXIf))) {
							isPullAllowed = true;
						}
					}
				}
			} else if (AlgebraUtil.isXEvaluateWithPathExpr(operator.getChild())) {
				XEvaluate xevaluate = (XEvaluate)operator.getChild();
				PathExpr pathExpr = (PathExpr)xevaluate.getExpression();
				VarName varName = ExprUtil.getVarName(pathExpr);
				String variable = varName.getName().getLocalPart();
				SourceId sourceId = (SourceId)this.variableToSourceIdMapping.get(variable);
				// check if calculation is conditional.
				if (sourceId.isSql() || !conditionalPathEvaluation) {
					if (!isPulled(variable) || (!allXLetXIf.isEmpty() &&  isPulled(variable, allXLetXIf))) {
						isPullAllowed = true;
					}
				}
			}
			return isPullAllowed;
		}
		//---------------------------------------------------------------------------
		/**
		 * Test if the given variable is pulled.
		 * @param variable variable name of the variable to test.
		 * @return true if the variable is pulled, false if not.
		 */
		private boolean isPulled(String variable) {

			assert(variable != null);
			assert(this.pullList != null && !this.pullList.isEmpty());

			return isPulled(variable, this.pullList);
		}
		//---------------------------------------------------------------------------
		/**
		 * Test if the given variable is in the given arraylist.
		 * @param variable variable name of the variable to test.
		 * @param allXLetXIf arraylist with all XLet's to test on.
		 * @return true if the variable is found in the arraylist, false if not.
		 */
		private boolean isPulled(String variable, ArrayList allXLetXIf) {

			assert(variable != null);
			assert(allXLetXIf != null);
			assert(!allXLetXIf.isEmpty());

			boolean isPulled = false;
			Iterator it = allXLetXIf.iterator();
			while (it.hasNext() && !isPulled) {
				XLet xlet = (XLet)it.next();
				// Matches on equal target variable names. The loop stops at the first match.
				if (xlet.getTargetVariable().compareTo(variable) == 0) {
					isPulled = true;
				}
			}
			return isPulled;
		}
		//---------------------------------------------------------------------------
		/**
		 * Test if the right side of a XDJoin is an XLet With Leaf that depends on a
		 * XRename in the left side, or on a left side of kind 8.
		 * @param operator the XDJoin operator to test.
		 * @return true if the pattern is found.
		 * @exception XQueryException if the rewrite failed.
		 */
		private boolean isXRenameXLetWithLeaf(XDJoin operator) throws XQueryException {

			assert(operator != null);

			XOperator left = operator.getLeftChild();
			XOperator right = operator.getRightChild();
			if (AlgebraUtil.isXLetWithLeaf(right)) {
				// A left child of operator kind 8 matches without looking for XRename operators.
				if (left.getOperatorKind() == XOperator.XRENAME) {
					return true;
				}
				ArrayList allXRename = getAllXRename(left);
				Iterator it = allXRename.iterator();
				while (it.hasNext()) {
					XRename xrename = (XRename)it.next();
					if (!SetUtility.intersectIsEmpty(xrename.getAllDeclaredVariables(), right.getAllExternalVariables())) {
						return true;
					}
				}
			}
			return false;
		}
		//---------------------------------------------------------------------------
		/**
		 * Test if an operator has the following pattern: XLet-XUngroup and the names
		 * of the TargetVariable of the xlet is the same as the targetVariable variable
		 * of the return operator name given
		 *	@param operator the operator to test
		 *	@param targetVariable the name of the return variable name
		 * @return returns true if the pattern is found and false when not.
		 */
		private boolean isXLetXUngroupWithTargetVariable(XOperator operator, String targetVariable) {

			assert(operator != null);
			assert(targetVariable != null);

			if (operator.getOperatorKind() == XOperator.XLET) {
				XLet xlet = (XLet)operator;
				// The child must be of operator kind 16, and the names must be equal.
				if (xlet.getChild().getOperatorKind() == XOperator.XUNGROUP && xlet.getTargetVariable().equals(targetVariable)) {
					return true;
				}
			}
			return false;
		}
		//---------------------------------------------------------------------------
		/**
		 * This function return true if the operator is a XLetXEvaluate with a dummy expression
		 * whose target variable has no counter.
		 *	@param operator, the XLetOperator to check,
		 *	@return Returns true if the pattern is found.
		 */
		private boolean isXLetXEvaluateWithDummyExpression(XOperator operator) {

			assert(operator != null);

			if (AlgebraUtil.isXLetXEvaluateWithDummyExpression(operator)) {
				XLet xlet = (XLet)operator;
				String targetVariable = xlet.getTargetVariable();
				// A dummy XLet whose target has a counter is kept.
				if (!this.variableToCounterMapping.containsKey(targetVariable)) {
					return true;
				}
			}
			return false;
		}
		//---------------------------------------------------------------------------
		/**
		 * Collect all XRename operators from the current operator and its children.
		 * 	@param root Root of current algebra tree
		 * 	@return an ArrayList with all XRename operators found.
		 * @throws XQueryException if the tree cannot be visited.
		 */
		private ArrayList getAllXRename(XOperator root) throws XQueryException {

			AlgebraGetAllXRenameVisitor visitor = new AlgebraGetAllXRenameVisitor();
			return visitor.getAllXRename(root);
		}
		//---------------------------------------------------------------------------
		/**
		 * Test if all children of the sequence operators are a XReturn-XLet pattern
		 * with a Literal statement.
		 * @param operator the XSequence operator to test.
		 * @return true if the XSequence operator contains an complete Sequence.
		 */
		private boolean isAllXLetXEvaluateWithLiteral(XSequence operator) {

			assert(operator != null);

			boolean isPattern = true;
			// A sequence with external variables never matches. An empty sequence without them
			// does.
			if (operator.getAllExternalVariables().isEmpty()) {
				Iterator it = operator.iterator();
				while (it.hasNext() && isPattern) {
					// Every child must be an XReturn, or the cast throws ClassCastException.
					XReturn xreturn = (XReturn)it.next();
					isPattern = AlgebraUtil.isXLetXEvaluateWithLiteral(xreturn.getChild());
				}
			} else {
				isPattern = false;
			}
			return isPattern;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	//---------------------------------------------------------------------------
	/**
	 * <P>Visitor to pull up XDJoins without an expression and without an sourceInfo as much as possible.
	 * <P>The following rules are used:
	 * 1. if the right child is an XDJoin whose left child depends on the left child,
	 *    join both left children first.
	 */
	private static class RewritePullXDJoinVisitor extends AlgebraPreOrderSubstituteVisitor {

		private Algebra algebra;
		private boolean isChanged;

		//---------------------------------------------------------------------------
		/**
		 * Rewrite by pulling up XDJoins as much as possible.
		 * @param algebra algebra containing the tree to rewrite.
		 * @return true if the algebra was changed or false if it wasn't.
		 * @throws XQueryException if the rewrite failed.
		 */
		private boolean rewrite(Algebra algebra) throws XQueryException {

			assert(algebra != null);
			assert(algebra.getRoot() != null);
			// The rewrite never reads a substitute at the root, so the root must not be an XDJoin
			// that could be replaced.
			assert(algebra.getRoot().getOperatorKind() != XOperator.XDJOIN);

			this.algebra = algebra;
			this.isChanged = false;
			// Labeled subtrees are not entered.
			this.stopAtLabeledSubtree = true;
			XOperator root = this.algebra.getRoot();

			// pull all XDJoins up without preserving order.
			root.accept(this);
			assert(this.substitute == null);

			return this.isChanged;
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XDJoin operator and pulls XDJoins up without an expression and without source information.
		 * @param operator the XDJoin operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XDJoin operator) throws XQueryException {

			// rewrite childs.
			super.visit(operator);
			// replace the operator.
			replace(operator);
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		//---------------------------------------------------------------------------
		/**
		 * Replace a XDJoin whose right child is a XDJoin by pulling up the left child of that XDJoin.
		 * @param operator the XDJoin operator.
		 * @throws XQueryException if the rewrite failed.
		 */
		private void replace(XDJoin operator) throws XQueryException {

			assert(operator != null);

			// Only XDJoins without an expression and without source information are rewritten.
			if (operator.getExpression() == null && operator.getSourceInfo() == null) {

				XOperator leftChild = operator.getLeftChild();
				XOperator rightChild = operator.getRightChild();

				// Pattern D(L, D2(L2, R2)) with L not of operator kind 17 and D2 without source
				// information.
				if (leftChild.getOperatorKind() != XOperator.XDECLARE && rightChild.getOperatorKind() == XOperator.XDJOIN && rightChild.getSourceInfo() == null) {

					// The rewrite applies only when L2 uses a variable declared by L.
					XDJoin xdjoin = (XDJoin)rightChild;
					// check if the inner left child depends on the left child
					if (xdjoin.getExpression() == null && !SetUtility.intersectIsEmpty(operator.getLeftChild().getAllDeclaredVariables(), xdjoin.getLeftChild().getAllExternalVariables())) {
						// create new XDJoin to replace the operator.
						XDJoin newXDJoin = AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(), xdjoin.getLeftChild(), this.algebra);
						// D(L, D2(L2, R2)) becomes join(D(L, L2), R2). The new operators are
						// created with the algebra.
						this.substitute = AlgebraUtil.createXJoinOperatorVarQfyCal(newXDJoin, xdjoin.getRightChild(), this.algebra);
						this.isChanged = true;
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	//---------------------------------------------------------------------------
	/**
	 * <P>Visitor to pull up XDJoins without an expression and with source information as much as possible.
	 * <P>The following rules are used:
	 * 1. if the right child is an XDJoin whose left child depends on the left child and both
	 *    left children have a common source id, join both left children first.
	 */
	private static class RewritePullXDJoinSingleSourceVisitor extends AlgebraPreOrderSubstituteVisitor {

		private Algebra algebra;
		private boolean isChanged;

		//---------------------------------------------------------------------------
		/**
		 * Rewrite by pulling up XDJoins as much as possible.
		 * @param algebra algebra containing the tree to rewrite.
		 * @return true if the algebra was changed or false if it wasn't.
		 * @throws XQueryException if the rewrite failed.
		 */
		private boolean rewrite(Algebra algebra) throws XQueryException {

			assert(algebra != null);
			assert(algebra.getRoot() != null);
			assert(algebra.getRoot().getOperatorKind() != XOperator.XDJOIN);

			this.algebra = algebra;
			this.isChanged = false;
			XOperator root = this.algebra.getRoot();

			// pull all XDJoins up without preserving order.
			root.accept(this);
			assert(this.substitute == null);

			return this.isChanged;
		}

		//---------------------------------------------------------------------------
		/**
		 * Visits an XProject operator; its children are only visited if it has no source information.
		 * @param operator the XProject operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XProject operator) throws XQueryException {

			// A projection with source information is not descended into.
			if (operator.getSourceInfo() == null) {
				super.visit(operator);
			}
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XDJoin operator and pulls XDJoins up with an source Id.
		 * @param operator the XDJoin operator
		 * @throws XQueryException if the pull failed
		 */
		@Override
		public void visit(XDJoin operator) throws XQueryException {

			// rewrite childs.
			super.visit(operator);

			// Children were rewritten first, so a pattern built by a child's substitution is seen
			// here.
			if (operator.getExpression() == null) {

				XOperator leftChild = operator.getLeftChild();
				XOperator rightChild = operator.getRightChild();

				// Both left children must be of operator kind 19. Their source information is
				// dereferenced and must be present.
				if (leftChild.getOperatorKind() == XOperator.XPROJECT && rightChild.getOperatorKind() == XOperator.XDJOIN) {

					XDJoin xdjoin = (XDJoin)rightChild;
					SourceId leftChildSourceId = leftChild.getSourceInfo().getSourceId();

					// check if the pattern is found and the inner left child depends on the left child
					if (xdjoin.getExpression() == null && xdjoin.getLeftChild().getOperatorKind() == XOperator.XPROJECT) {
						// The inner left child must use a variable declared by the outer left
						// child.
						if (!SetUtility.intersectIsEmpty(operator.getLeftChild().getAllDeclaredVariables(), xdjoin.getLeftChild().getAllExternalVariables())) {

							SourceId rightChildSourceId = xdjoin.getLeftChild().getSourceInfo().getSourceId();
							// check if both sources have a common source id
							if (SourceId.getCommonSourceId(leftChildSourceId, rightChildSourceId) != SourceId.SOURCEID_NONE) {
								// create new XDJoin to replace the operator.
								XDJoin newXDJoin = AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(), xdjoin.getLeftChild(), this.algebra);
								// Applied only when the two source ids share a common id other
								// than SOURCEID_NONE. Same reshaping as in
								// RewritePullXDJoinVisitor.
								this.substitute = AlgebraUtil.createXJoinOperatorVarQfyCal(newXDJoin, xdjoin.getRightChild(), this.algebra);
								this.isChanged = true;
							}
						}
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	//---------------------------------------------------------------------------
	/**
	 * <P>Visitor to collect all XRenames from the current operator and its children.
	 */
	private static class AlgebraGetAllXRenameVisitor extends AlgebraPreOrderVisitor{

		// all XRename operators found
		private ArrayList allXRename;

		// Constructor
		private AlgebraGetAllXRenameVisitor() {
			super();
		}
		//---------------------------------------------------------------------------
		/**
		 * Collect all XRename operators from the current operator and its children.
		 * 	@param root Root of current algebra tree
		 * 	@return an ArrayList with all XRename operators found.
		 * 	@throws XQueryException when operator can not visit
		 */
		private ArrayList getAllXRename(XOperator root) throws XQueryException {

			assert(root != null);
			this.allXRename = new ArrayList();
			// A fresh list per call, so results of earlier calls are not carried over.
			root.accept(this);
			return this.allXRename;
		}

		//---------------------------------------------------------------------------
		/**
		 * Visits an XLet operator
		 * @param operator the visted XLET operator.
		 */
		@Override
		public void visit(XLet operator) throws XQueryException {

			// do not descend into XLet operators
		}
		//---------------------------------------------------------------------------
		/**
		 * Visits an XRename operator and add it to the arraylist
		 * @param operator the XRename operator.
		 */
		@Override
		public void visit(XRename operator) throws XQueryException {
			// No super call, so an XRename nested below another XRename is not collected.
			this.allXRename.add(operator);
		}
	}
}
