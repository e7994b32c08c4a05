/*
 * Wraps an execution plan as a sequence whose items are produced on demand. _materialize installs
 * a SaxonValue; its first iterate() starts the plan and pulls up to two items to choose an empty,
 * singleton or caching iterator, then checks the occurrence. CachingIterator pulls further items
 * only when a reader passes the end of the shared items array, so iterators from getAnother replay
 * cached items before asking the plan for more. getValue drains the value once when it is still
 * lazy.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.SingletonIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XQueryException;

/**
 * Encapsulates an lazy execution of a physical operator.
 *
 */
public class ExecutionPlanSequence extends Sequence implements ClosableResource {

	private ExecutionPlanImpl executionPlan;
	private ExecutionContext executionContext;
	private ExecutionPlanContext planContext;

	private int occurrence;
	private String typeName;
	protected final MappedExpressionLocation loc;

	// cached items and the number of items cached
	private Item[] items;
	/**
	 * Number of filled slots in items; the array and count are shared by every CachingIterator of
	 * this sequence and exist only once at least two items were seen.
	 */
	private int itemsSize;
    /**
     * Set by _materialize and cleared by getValue after the first full drain.
     */
    private boolean lazy;

	public ExecutionPlanSequence(ExecutionContext executionContext, ExecutionPlanImpl executionPlan, boolean isReferencedOnce,
			int occurrence, String typeName, MappedExpressionLocation loc) {

        super(null, isReferencedOnce);

		assert executionContext != null;
		assert executionPlan != null;
        this.executionPlan = executionPlan;
		this.executionContext = executionContext;
		this.occurrence = occurrence;
		this.typeName = typeName;
		this.loc = loc;
    }

	public void close() throws XQueryException {

		_close();
        isReleased = false;
        this.value = null;
    }

	private void _close() throws XQueryException {

		if (planContext != null) {
			planContext.close();
		}

		planContext = null;
	}

	public Value getValue() throws XQueryException {

		// A value installed by _materialize is reused; otherwise the superclass supplies it.
		Value theValue = (value == null) ? super.getValue() : value;
        if(lazy) {
            // force execution
            SequenceIterator iter = theValue.iterate();
            // Iterating to the end pulls every remaining item from the plan, so later readers see
            // a complete value.
            while(iter.next() != null) {
                // nothing
            }
            lazy = false;
        }
        return theValue;
    }

    public Value getLazyValue() throws XQueryException {

		return super.getValue();
    }

	protected void _materialize() throws XQueryException {

        // Must be called only while no value is set, otherwise the installed SaxonValue would be
        // replaced.
        assert value == null;
        value = new SaxonValue();
        lazy = true;
	}

	public SequenceUngrouper getSequenceUngrouper() throws XQueryException {

		value = getValue();
		return super.getSequenceUngrouper();
	}

	private void executePlan() throws XQueryException {

		// A non-null planContext means the plan was started and not yet exhausted, so repeated
		// calls do nothing.
		if (planContext != null) {
			assert executionPlan != null;
			return; // already running
		}

		checkReleased();
		// Registering first lets the execution context close the plan if the sequence is
		// abandoned.
		executionContext.addClosableResource(this);
		planContext = executionPlan.execute(executionContext);
	}

	private Item getNextAsItem() throws XQueryException {

		assert executionPlan != null;
		XTuple xtuple = executionPlan.next(planContext);
		if(xtuple == null) {
			return null;
		}
		// Each xtuple is expected to carry exactly one item at index 0, as the assertions check.
		SequenceIterator iter = xtuple.getSequenceIteratorAtIndex(0);
		Item item = iter.next();
		assert item != null;
		assert iter.next() == null;
		return item;
	}

	class SaxonValue extends Value {

		private SequenceIterator bluePrintIterator;

		public SaxonValue() {
			super();
		}

		public SequenceIterator iterate() throws XPathException {

			// Only the first call runs the plan; later calls use getAnother, which for a
			// CachingIterator starts a new reader at cursor 0 over the shared cache.
			if (bluePrintIterator == null) {
	            try {
	                bluePrintIterator = materializeValue();
					// The occurrence check runs after at most two items were pulled, enough to
					// tell empty, one or many.
					Utils.checkOccurrence(occurrence, ExecutionPlanSequence.this, typeName, loc);
	            } catch (XQueryException e) {
	                throw new XPathException(e.getMessage(), e);
	            }
	            assert bluePrintIterator != null;
				return bluePrintIterator;
			}

			return bluePrintIterator.getAnother();
		}

        private SequenceIterator materializeValue() throws XQueryException {

			executePlan(); // start the plan unless it is already running

            // first ask for the first item in order to return an empty iterator if there is no item at all
            Item firstItem = getNextAsItem();
			if(firstItem == null) {
				return EmptySequence.getInstance().iterate();
			}

            // ask for a second item to detect if it is a unique or a multiple sequence
            Item secondItem = getNextAsItem();
            if(secondItem==null) {
                return SingletonIterator.makeIterator(firstItem);
            }

            // prepare a solid array at this point (then enumerate items must be kept)
			items = new Item[10]; // arbitrary size
			items[0] = firstItem;
			items[1] = secondItem;
			itemsSize = 2;

			return new CachingIterator();
		}

		public boolean isMultiValued() {
			return true;
		}
	}

	private class CachingIterator implements SequenceIterator {

		private Item current = null;
		private int position = 0;
		private int cursor = 0;

		public CachingIterator() {
			super();
		}

		public Item current() {
			return current;
		}

		public int position() {
			return position;
		}

		public SequenceIterator getAnother() throws XPathException {
			return new CachingIterator();
		}

		public Item next() throws XPathException {

			// The cursor has caught up with the cache, so the next item must come from the plan,
			// or the sequence ends if the plan was closed.
			if(cursor == itemsSize) {
				if(planContext == null) {
					current = null;

				} else {
					try {
						current = getNextAsItem();
						if(current == null) {
							// Closing nulls planContext, so every other iterator reaching the
							// cache end now stops instead of calling the plan.
							_close();
						} else {

							// increase array size by 50% when required
							if (itemsSize == items.length) {
								Item[] old = items;
								int oldCapacity = items.length;
								// Capacity grows as 10, 16, 25, 38, keeping appends amortised
								// constant.
								int newCapacity = ((oldCapacity * 3) / 2) + 1;
								items = new Item[newCapacity];
								System.arraycopy(old, 0, items, 0, oldCapacity);
							}

							// append the item to the array
							items[itemsSize++] = current;
							cursor++;
							position++;
						}

					} catch(XQueryException e) {
						throw new XPathException(e.getMessage(), e);
					}
				}

			} else {
				current = items[cursor++];
				assert current != null;
				position++;
			}

			return current;
		}

		public int getProperties() {
			return 0;
		}

		public void close() {
		}
	}
}
