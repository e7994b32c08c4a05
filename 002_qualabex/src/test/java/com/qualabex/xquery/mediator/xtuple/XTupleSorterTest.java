package com.qualabex.xquery.mediator.xtuple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanVisitor;
import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.mediator.plan.SortPhysOpImpl;
import com.qualabex.xquery.saxon.om.ArrayIterator;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.SingletonNode;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.SaxonConfiguration;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The sort keys of the tuples an order by sorts, and the sorted enumeration, read without a plan. */
class XTupleSorterTest {

	/** Gives one tuple of one variable, bound to the value given. */
	private static PhysicalOperator oneTuple(Value value) {
		// Apart from getVariablesSize and next, every method is a no-op or returns a constant, so
		// only those two feed the iterator.
		return new PhysicalOperator() {
			private boolean done;

			public int getVariablesSize() {
				return 1;
			}

			public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext context) {
				return context;
			}

			public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext context) {
				// The done flag makes next return the tuple once and null afterwards, which ends
				// the input after one tuple.
				if (done) {
					return null;
				}
				done = true;
				return new XTuple(new Sequence(value, false), this);
			}

			public void accept(ExecutionPlanVisitor visitor) {
			}

			public void prepareForExecution(ExecutionContext executionContext) {
			}

			public int getQuantifier() {
				return 0;
			}

			public Map getIndexToVariableNames() {
				return null;
			}

			public void setIndexToVariableNames(Map indexToVariableNames) {
			}
		};
	}

	@Test
	void atomizesASortKeyBoundToAnElement() throws Exception {
		Orphan element = new Orphan(SaxonConfiguration.createSaxonBConfiguration());
		element.setNodeKind(Type.ELEMENT);
		element.setStringValue("Bread");
		// Each array has one entry, which gives a single sort key over the one bound variable.
		XTupleSequenceIterator keys = new XTupleSequenceIterator(new boolean[] { false }, new int[] { 0 },
				oneTuple(new SingletonNode(element)), null, new PhysicalOperatorContext() { }, false);
		Value[] tuple = (Value[]) ((ObjectValue) keys.next()).getObject();
		// The key sits at index 1 of the returned array and must be the element's atomized string,
		// not the node itself.
		assertEquals("Bread", ((AtomicValue) tuple[1]).getStringValue());
	}

	@Test
	void restartsTheSortedEnumerationOnReset() throws Exception {
		// SortContext is an inner class, so it can only be created through a SortPhysOpImpl
		// instance.
		SortPhysOpImpl.SortContext context = new SortPhysOpImpl().new SortContext();
		context.sit = new ArrayIterator(new Item[] { StringValue.makeStringValue("a") });
		// Two calls move past the only item and leave the iterator exhausted before the reset.
		context.sit.next();
		context.sit.next();
		// Every constructor argument is null, so reset must work from the context alone.
		new XTupleSorter(null, null, null, null, null, false).reset(context);
		// After reset the iterator starts over and returns the single item again.
		assertEquals("a", context.sit.next().getStringValue());
	}
}
