package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.LetPhysOpImpl;
import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The sequence of a LET clause.
 */
public class LetSequence extends Sequence implements SubXQueryStreamReaderProducer {
	LetPhysOpImpl operator;
	ExecutionPlanContext planContext;
	PhysicalOperatorContext childContext;
	
	/**
	 * Constructor.
	 * @param operator the operator whose child produces the tuples
	 * @param planContext the execution plan context
	 * @param childContext the context of the child operator
	 * @param isReferencedOnce whether this sequence is referenced only once
	 */
	public LetSequence(LetPhysOpImpl operator, ExecutionPlanContext planContext, PhysicalOperatorContext childContext, boolean isReferencedOnce) {
		super(null, isReferencedOnce);
		this.operator = operator;
		this.planContext = planContext;
		this.childContext = childContext;
	}

	@Override
	public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
		// A once-referenced, unmaterialized sequence is ungrouped lazily from the child tuples;
		// otherwise the generic ungrouper is used.
		if (isReferencedOnce && !this.isMaterialized()) {
			checkReleased();
			return new LetSequenceUngrouperImpl(this);
		} else {
			return new SequenceUngrouperImpl(this);
		}
	}
	
	@Override
	public XQueryStreamReader getStreamReader() throws XQueryException {
		checkReleased();
		if (isReferencedOnce && !this.isMaterialized()) {
			// Streaming drains the child operator, so the sequence is marked released and a second
			// read fails in checkReleased.
			isReleased = true;
			return new AppendXQueryStreamReader(this);
		} else {
			return super.getStreamReader();
		}
	}
	
	@Override
	public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
		assert operator != null;
		XTuple nextXTuple = operator.getChild().next(planContext, childContext);
		if (nextXTuple != null) {
			// Only the sequence at index 0 of each child tuple is used.
			return nextXTuple.getSequenceAtIndex(0).getStreamReader();
		} else {
			// this means that no (more) sequences are left
			return null;
		}
	}
	
	@Override
	protected void _materialize() throws XQueryException {
		// Materializes once; later calls keep the existing value.
		if (this.value == null) {
			PhysicalOperator childOp = operator.getChild();
			ArrayList values = new ArrayList(); // values
			XTuple nextXTuple;
			while ((nextXTuple = childOp.next(planContext, childContext)) != null) {
				values.add(nextXTuple.getSequenceAtIndex(0).getValue());
			}
			// A single tuple's value is reused directly. Zero or several values are concatenated,
			// so an empty child gives an empty SequenceExtent.
			if (values.size() == 1) {
				this.value = (Value)values.get(0);
			} else {
				AppendIterator iter = new AppendIterator(values);
				this.value = new SequenceExtent(iter);
			}
		}
	}
	
	/**
	 * Returns the next sequence in this sequence or null if there is no
	 *  next sequence.
	 */
	protected Sequence getNextSubSequence() throws XQueryException {
		assert operator != null;
		checkReleased();
		// Each tuple's sequence is returned whole, not flattened as in LetReturnSequence.
		XTuple nextXTuple = operator.getChild().next(planContext, childContext);
		if (nextXTuple != null) {
			return nextXTuple.getSequenceAtIndex(0);
		} else {
			// this means that no (more) sequences are left
			return null;
		}
	}

	///////////////////////////////////////////////////////////////////
	// inner classes
	///////////////////////////////////////////////////////////////////
	static class AppendIterator implements SequenceIterator {
		/**
		 * Iterates the given values one after another as one sequence; the list is held, not
		 * copied.
		 */
		private List subValues;
		private Iterator subValuesIterator;
		private SequenceIterator seqIterator;
		private int pos = 0;

		/**
		 * Constructor.
		 * @param subValues the values to iterate over one after another
		 * @throws XPathException
		 */
		public AppendIterator(List subValues) throws XPathException {
			this.subValues = subValues;
			this.subValuesIterator = subValues.iterator();
			// An empty list leaves seqIterator null, so next returns null at once.
			if (subValuesIterator.hasNext()) {
				Value val = (Value)subValuesIterator.next();
				this.seqIterator = val.iterate();
			}
		}

		/**
		 * @see com.qualabex.xquery.saxon.om.SequenceIterator#next()
		 */
		@Override
		public Item next() throws XPathException {
			// Exhausted values are skipped, including empty ones, until an item is found or the
			// list ends.
			while (seqIterator != null) {
				if (seqIterator.next() != null) {
					// Counts the items returned across all values. For values (a,b), () and (c),
					// the positions are 1, 2, 3.
					pos++;
					return seqIterator.current();
				} else if (subValuesIterator.hasNext()) {
					Value val = (Value) subValuesIterator.next();
					seqIterator = val.iterate();
				} else {
					// Once null, seqIterator stays null and every later next returns null.
					seqIterator = null;
				}
			}
			return null; // all iterators finished
		}

		/**
		 * @see com.qualabex.xquery.saxon.om.SequenceIterator#current()
		 */
		@Override
		public Item current() {
			// Valid only after next has returned an item; once exhausted, seqIterator is null.
			return seqIterator.current();
		}

		/**
		 * @see com.qualabex.xquery.saxon.om.SequenceIterator#position()
		 */
		@Override
		public int position() {
			return pos;
		}

		/**
		 * @see com.qualabex.xquery.saxon.om.SequenceIterator#getAnother()
		 */
		@Override
		public SequenceIterator getAnother() throws XPathException {
			// Restarts from the first value of the same list, not from the current position.
			return new AppendIterator(subValues);
		}

		/**
		 * @see com.qualabex.xquery.saxon.om.SequenceIterator#getProperties()
		 */
		@Override
		public int getProperties() {
			// Claims no iterator properties.
			return 0;
		}

		/**
		 * @see com.qualabex.xquery.saxon.om.SequenceIterator#close()
		 */
		@Override
		public void close() {
		}
	}
}
