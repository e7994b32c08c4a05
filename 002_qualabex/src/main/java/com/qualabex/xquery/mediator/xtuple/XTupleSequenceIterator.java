/*
 * Turns each XTuple produced by physOp into one ObjectValue that holds an array of Values, which
 * is the item form the TupleSorter in XTupleSorter sorts. Slot 0 wraps the tuple itself and each
 * later slot holds one sort key, atomized to a single atomic value or to the empty sequence. When
 * the operator is exhausted, current becomes null and position stops counting.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.saxon.expr.Atomizer;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

class XTupleSequenceIterator implements SequenceIterator
{
	boolean[] sortKeyIsGlobal; // otherwise it is operator-local
	int[] positionToSortKeys;
	PhysicalOperator physOp;
	ExecutionPlanContext planContext;
	PhysicalOperatorContext physOpCtxt;
	ObjectValue current;
	int position;
	boolean doMaterialize;

	XTupleSequenceIterator(boolean[] sortKeyIsGlobal, int[] positionToSortKeys,
				PhysicalOperator physOp, ExecutionPlanContext planContext, PhysicalOperatorContext physOpCtxt,
				boolean doMaterialize)
	{
		this.sortKeyIsGlobal = sortKeyIsGlobal;
		this.positionToSortKeys = positionToSortKeys;
		this.physOp = physOp;
		this.planContext = planContext;
		this.physOpCtxt = physOpCtxt;
		this.doMaterialize = doMaterialize;
		current = null;
		position = 0;
	}

	@Override
	public Item next() throws XPathException
	{
		try
		{
			assert(physOpCtxt != null);

			// Each call advances the child operator by one tuple; a null result marks the end of
			// input.
			XTuple nextXTuple = physOp.next(planContext, physOpCtxt);
			if (nextXTuple == null)
			{
				current = null;
			}
			else
			{

				if (doMaterialize)
				{
					nextXTuple.materialize();
				}

				int length = positionToSortKeys.length;
				// With two order specs the array has length 3: [tuple, key of spec 0, key of spec
				// 1].
				Value[] values = new Value[length + 1]; // +1 for leading container of XTuple data
				values[0] = new ObjectValue(nextXTuple);
				for(int i = 0, j = 1; i < length; i++, j++)
				{
					// Atomize sort key expressions.
					Value val;
					if (sortKeyIsGlobal[i])
					{
						// Global keys come from the plan's current binding of that variable, not
						// from the tuple.
						val = planContext.getCurrentVariable(positionToSortKeys[i]).getValue();
					}
					else
					{
						val = nextXTuple.getSequenceAtIndex(positionToSortKeys[i]).getValue();
					}

					if (val != null)
					{
						SequenceIterator iter = Atomizer.getAtomizingIterator(val.iterate(null));
						Item item = iter.next();
						// A key that atomizes to nothing is stored as the EmptySequence instance,
						// so the empty ordering set in the sort key definition can apply to it.
						if (item == null)
						{
							// empty sequence
							values[j] = EmptySequence.getInstance(); // different from null or other values
						}
						else
						{
							// A key such as (1, 2) yields a second item, so it is rejected instead
							// of being sorted on its first value.
							if (iter.next() != null)
							{
								// errcode sort-keys-atomizable
								throw new XPathException("XP0006: Atomization of order spec does not result in a single atomic value or empty sequence!");
							}
							values[j] = (Value)item;
						}
					}
					else
					{
						assert(false);
						values[j] = null;
					}
				}
				current = new ObjectValue(values);
				// Increments only for a returned tuple, so after the end it equals the number of
				// tuples delivered.
				position++;
			}
			return current;
		}
		catch (XQueryException pe)
		{
			// XPathException is rethrown unchanged; any other XQueryException is wrapped so it
			// fits the SequenceIterator signature.
			if (pe instanceof XPathException)
			{
				throw (XPathException)pe;
			}
			else
			{
				throw new XPathException(pe);
			}
		}
	}

	@Override
	public Item current()
	{
		return current;
	}

	@Override
	public int position()
	{
		return position;
	}

	@Override
	public SequenceIterator getAnother() throws XPathException
	{
		// not supported
		assert(false);
		return null;
	}

	@Override
	public int getProperties()
	{
		// No optional iterator capabilities are advertised, so callers cannot rely on lookahead or
		// on knowing the last position.
		return 0;
	}

	@Override
	public void close()
	{

	}
}
