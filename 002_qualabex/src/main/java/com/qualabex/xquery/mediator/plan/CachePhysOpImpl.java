package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * A physical operator which caches the tuples produced by its single child
 * into memory. Thus they may be explored several times - even in random order.
 * This specializes simply in memory caching through ArrayList.
 */

class CachePhysOpImpl extends PhysicalOperatorImpl implements
		ReseteablePhysOp, OneChildPhysOp {

	private PhysicalOperator child;

	CachePhysOpImpl(PhysicalOperator child) {
		super(child.getQuantifier(), child.getVariablesSize());
		this.child = child;
	}

	/**
	 * Context local data for CacheIterator. The cache buffer is expanding with
	 * every tuple read from the child. It is kept till the consumer stops
	 * requesting further XTuples.
	 */
	class CacheContext implements PhysicalOperatorContext {
		private PhysicalOperatorContext child;
		private List cache; // buffers XTuples from child
		private int cursor; // keeps information about XTuples user read
		private boolean childMightHaveNext; // if false the child is exhausted
											// and is not asked for more
	}

	/**
	 * Each execute re-runs the child and starts with an empty cache. Tuples cached by an earlier
	 * execute are discarded.
	 */
	public PhysicalOperatorContext execute(
			ExecutionPlanContext executionPlanContext,
			PhysicalOperatorContext physicalOperatorContext)
			throws XQueryException {
		assert (executionPlanContext != null);
		CacheContext context = (CacheContext) physicalOperatorContext;
		if (context == null) {
			context = new CacheContext();
		}
		context.child = child.execute(executionPlanContext, context.child);
		context.cache = new ArrayList();
		context.cursor = 0; // no tuples seen yet
		context.childMightHaveNext = true;
		return context;
	}

	public XTuple next(ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext) throws XQueryException {
		assert (planContext != null);
		assert (operatorContext != null);
		CacheContext context = (CacheContext) operatorContext;
		// After reset, tuples that were already read are replayed from the cache before the child
		// is asked again.
		if (context.cursor < context.cache.size()) {
			return ((XTuple) context.cache.get(context.cursor++));
		} else {
			assert (context.cursor == context.cache.size()); // exhaust case; or
																// first tuple
			if (context.childMightHaveNext) {
				XTuple next = child.next(planContext, context.child);
				if (next == null) {
					// Once the child returns null, it is never called again. All later calls
					// return null until execute runs again.
					context.childMightHaveNext = false;
					return null;
				}
				// materialize every sequence within the tuple. This makes
				// possible to
				// release previous tuple as we do not care for it any more.
				next.materialize();
				context.cache.add(next);
				// The cursor stays equal to the cache size while reading from the child.
				context.cursor++; // a successful next has been used.
				return next;
			}
			return null;
		}
	}

	/**
	 * Resets cursor to point the beginning of the cache. Taking first XTuple
	 * then will return the first XTuple from the cache. There is no need
	 * (compared with join) to create other context here. A plain new context
	 * will be just created with a new call to execute (replication of
	 * operators).
	 */
	public void reset(ExecutionPlanContext planContext,
			PhysicalOperatorContext operatorContext) throws XQueryException {
		((CacheContext) operatorContext).cursor = 0;
	}

	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/**
	 * Returns the unique child of this operator.
	 * 
	 * @return the unique child.
	 */

	public PhysicalOperator getChild() {
		return child;
	}
}
