package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.LetReturnPhysOpImpl;
import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.mediator.plan.PhysicalOperatorContext;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * A let-return sequence: the concatenation of the sequence at projectIndex from each tuple
 * produced by the child operator.
 */
public class LetReturnSequence extends Sequence implements SubXQueryStreamReaderProducer {
	LetReturnPhysOpImpl operator;
	ExecutionPlanContext planContext;
	PhysicalOperatorContext childContext;
	int projectIndex;
	private SequenceUngrouper currentSubSequenceUngrouper;
	
	/**
	 * Constructor.
	 * @param operator the operator whose child produces the tuples
	 * @param planContext the execution plan context
	 * @param childContext the context of the child operator
	 * @param projectIndex index of the sequence taken from each child tuple
	 * @param isReferencedOnce whether this sequence is referenced only once
	 */
	public LetReturnSequence(LetReturnPhysOpImpl operator, ExecutionPlanContext planContext, PhysicalOperatorContext childContext, int projectIndex, boolean isReferencedOnce) {
		super(null, isReferencedOnce);
		this.operator = operator;
		this.planContext = planContext;
		this.childContext = childContext;
		this.projectIndex = projectIndex;
	}

	@Override
	public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
		// A once-referenced, unmaterialized sequence is ungrouped lazily by pulling child tuples;
		// otherwise the generic ungrouper works on the whole sequence.
		if (isReferencedOnce && !this.isMaterialized()) {
			checkReleased();
			return new LetReturnSequenceUngrouperImpl(this);
		} else {
			return new SequenceUngrouperImpl(this);
		}
	}
	
	@Override
	public XQueryStreamReader getStreamReader() throws XQueryException {
		checkReleased();
		if (isReferencedOnce && !this.isMaterialized()) {
			// Streaming drains the child operator, so the sequence is marked released and
			// checkReleased rejects any further read.
			isReleased = true;
			return new AppendXQueryStreamReader(this);
		} else {
			return super.getStreamReader();
		}
	}

	@Override
	public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
		assert operator != null;
		// After _materialize, the stored value is handed out once as a single reader and then
		// cleared. The next call pulls from the already drained child and returns null.
		if (this.value == null) {
			XTuple nextXTuple = operator.getChild().next(planContext, childContext);
			if (nextXTuple != null) {
				return nextXTuple.getSequenceAtIndex(projectIndex).getStreamReader();
			} else {
				// this means that no (more) sequences are left
				return null;
			}
		} else {
			// this means that the sequence is materialized
			Value tmp = this.value;
			this.value = null;
			return new SaxonToXQueryStreamReader(tmp);
		}
	}

	@Override
	protected void _materialize() throws XQueryException {
		if (this.value == null) {
			PhysicalOperator childOp = operator.getChild();

			ArrayList values = new ArrayList(); // values
			XTuple nextXTuple;
			while ((nextXTuple = childOp.next(planContext, childContext)) != null) {
				values.add(nextXTuple.getSequenceAtIndex(projectIndex).getValue());
			}
			// A single tuple's value is reused as is. Zero or several values are concatenated, so
			// an empty child gives an empty SequenceExtent.
			if (values.size() == 1) {
				this.value = (Value)values.get(0);
			} else {
				SequenceIterator iter = new LetSequence.AppendIterator(values);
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

		// Sub-sequences whose ungrouper is empty are skipped until one has an entry or the child
		// is exhausted.
		while (currentSubSequenceUngrouper == null
			|| !currentSubSequenceUngrouper.hasNext()) {
			XTuple nextXTuple = operator.getChild().next(planContext, childContext);
			if (nextXTuple != null) {
				// Each tuple's sequence is itself ungrouped, flattening one level.
				currentSubSequenceUngrouper = nextXTuple.getSequenceAtIndex(projectIndex).getSequenceUngrouper();
			} else {
				// this means that no (more) sequences are left
				currentSubSequenceUngrouper = null;
				return null;
			}
		}
		return currentSubSequenceUngrouper.next();
	}
}
