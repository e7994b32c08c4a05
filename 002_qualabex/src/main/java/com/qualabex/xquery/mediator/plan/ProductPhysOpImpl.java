/*
 * Forms the product of two child plans as a pull operator: for each left tuple it reads through
 * the right child, returning the left tuple extended with each right tuple. The right child is
 * restarted for every left tuple after the first through ReseteablePhysOp, so it must be
 * resettable whenever the left side yields more than one tuple. When built with index arrays and a
 * filter index, it binds both tuples into the plan context and keeps only pairs for which the
 * boolean expression at filterIndex holds. All per-run state lives in ProductContext, which
 * execute creates or reuses and next advances.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

/**
 * A product physical operator implementation, combining each tuple of the
 * left plan with the tuples of the right plan.
 */
class ProductPhysOpImpl extends PhysicalOperatorImpl implements TwoChildrenPhysOp {
	private PhysicalOperator leftChild;
	private PhysicalOperator rightChild;
	/**
	 * When true each result is built on a fresh copy of the left tuple; when false the right tuple
	 * is appended to the stored left tuple object itself, and that object is returned.
	 */
	private boolean doCopyLeft;
	private boolean doFilter;
	
	protected int[] currentLeftIndices;
	protected int[] currentRightIndices;
	private int filterIndex;
	
	ProductPhysOpImpl(PhysicalOperator left, PhysicalOperator right, boolean doCopyLeft) {
		// The quantifier comes from the right child; the variable count is the sum of both sides,
		// matching the combined tuple built by constructResult.
		super(right.getQuantifier(), left.getVariablesSize() + right.getVariablesSize());
		this.leftChild = left;
		this.rightChild = right;
		this.doCopyLeft = doCopyLeft;
		this.doFilter = false;
	}
	
	ProductPhysOpImpl(PhysicalOperator left, PhysicalOperator right, 
			int[] currentLeftIndices, int[] currentRightIndices, boolean doCopyLeft, int filterIndex) {
		this(left, right, doCopyLeft);
		// Each index array has one entry per variable of its child; these positions are used when
		// the tuples are bound into the context for the filter.
		assert(left.getVariablesSize() == currentLeftIndices.length);
		assert(right.getVariablesSize() == currentRightIndices.length);
		this.currentLeftIndices = currentLeftIndices;
		this.currentRightIndices = currentRightIndices;
		this.filterIndex = filterIndex;
		this.doFilter = true;
	}
	
	@Override
	public XTuple next(ExecutionPlanContext context, PhysicalOperatorContext opContext) throws XQueryException {
		assert(context != null);
		assert(opContext != null);
		ProductContext productContext = (ProductContext) opContext;
		// isDone starts true in a new ProductContext, and generation sets it once the left child
		// is exhausted; after that, next keeps returning null until execute runs again.
		if (productContext.isDone) {
			return null;
		}
		return generateNextXTuple(context, productContext);
	}

	@Override
	public PhysicalOperatorContext execute(ExecutionPlanContext context, PhysicalOperatorContext opContext)
		throws XQueryException {
		assert(context != null);
		ProductContext productContext = (ProductContext) opContext;
		if (productContext == null) {
			productContext = new ProductContext();
		} else {
			// On a reused context the stale left tuple is dropped, so generation begins by pulling
			// a new left tuple; clearing doReset below stops the first left tuple from resetting
			// the freshly executed right child.
			productContext.leftXTuple = null;
		}
		productContext.isDone = false;
		productContext.doReset = false;
		// Each child gets back its own stored context, so repeated execute calls reuse the child
		// contexts instead of creating new ones.
		productContext.leftChild = leftChild.execute(context, productContext.leftChild);
		productContext.rightChild = rightChild.execute(context, productContext.rightChild);
		return productContext;
	}

	@Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);		
	}	
	
	public PhysicalOperator getLeftChild() {
		return leftChild;
	}
	
	public PhysicalOperator getRightChild() {
		return rightChild;
	}
	
	boolean hasFilter() {
		return doFilter;
	}
	
	int[] getLeftChildIndices() {
		return this.currentLeftIndices;
	}
	
	int[] getRightChildIndices() {
		return this.currentRightIndices;
	}
	
	int getFilterIndex() {
		return this.filterIndex;
	}
	
	private XTuple generateNextXTuple(ExecutionPlanContext context, ProductContext prodContext) throws XQueryException {
		// Example without filter: left yields L1, L2 and right yields R1, R2. Calls return L1+R1
		// and L1+R2; then right returns null, leftXTuple is cleared, L2 is read, the right child
		// is reset, and L2+R1 and L2+R2 follow. The next call finds the left child empty, sets
		// isDone and returns null.
		while (!prodContext.isDone) {
			if (prodContext.leftXTuple == null) {
				prodContext.leftXTuple = leftChild.next(context, prodContext.leftChild);
				if (prodContext.leftXTuple == null) {
					prodContext.isDone = true;
					return null;
				}
				if (doFilter) {
					// Left bindings are set once per left tuple, so the filter sees them for every
					// right tuple tried against it.
					context.addXTupleBindings(prodContext.leftXTuple, currentLeftIndices);
				}
				// The right child is reset for every left tuple except the first one
				if (prodContext.doReset) {
					assert(rightChild instanceof ReseteablePhysOp);
					((ReseteablePhysOp) rightChild).reset(context, prodContext.rightChild);
				}
				prodContext.doReset = true;
			}
			XTuple rightXTuple = rightChild.next(context, prodContext.rightChild);
			if (doFilter) {
				// Right tuples that fail the filter are skipped within this same call; if none
				// pass, control falls through to clear the left tuple and advance to the next one.
				while (rightXTuple != null) {
					context.addXTupleBindings(rightXTuple, currentRightIndices);
					if (context.getExecutionContext().getExpressionEvaluator().evaluateBooleanExpression(filterIndex, context)) {
						return constructResult(prodContext, rightXTuple);
					} else {
						rightXTuple = rightChild.next(context, prodContext.rightChild);
					}
				}
			} else if (rightXTuple != null) {
				return constructResult(prodContext, rightXTuple);		
			}
			// The right child is exhausted for the current left tuple, so the next loop pass pulls
			// a new left tuple.
			prodContext.leftXTuple = null;
		}
		return null;
	}
	
	private XTuple constructResult(ProductContext productContext, XTuple rightXTuple) throws XQueryException {
		XTuple nextXTuple;
		if (doCopyLeft) {
			nextXTuple = new XTuple(productContext.leftXTuple);
		} else {
			nextXTuple = productContext.leftXTuple;
		}
		nextXTuple.append(rightXTuple, this);
		return nextXTuple;
	}
		
	/**
	 * One-tuple lookahead over the right child: hasNext fetches and caches a tuple, and next hands
	 * it out and clears the cache. Calling next twice without hasNext in between returns null the
	 * second time.
	 */
	class ProductIterator implements XTupleIterator {
		ProductContext context;
		ExecutionPlanContext planContext;
		XTuple nextXTuple;
		
		ProductIterator(ExecutionPlanContext planContext, ProductContext context) {
			this.planContext = planContext;
			this.context = context;
		}
		
		public boolean hasNext() throws XQueryException {
			if (nextXTuple == null) {
				nextXTuple = rightChild.next(planContext, context.rightChild);
			}
			return nextXTuple != null;
		}

		public XTuple next() throws XQueryException {
			XTuple xtuple = nextXTuple;
			nextXTuple = null;
			return xtuple;
		}
		
	}
	
	class ProductContext implements PhysicalOperatorContext {
		private PhysicalOperatorContext leftChild;
		private PhysicalOperatorContext rightChild;
		/**
		 * Starts true, so next called before execute returns null.
		 */
		private boolean isDone = true;
		private XTuple leftXTuple;
		private boolean doReset;
	}
}
