package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.PhysicalOperator;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * An ordered collection of sequences.
 */
public class XTuple
{
	// an array to be the template parameter to List.toArray()
	private static Sequence[] template = new Sequence[0];

	/**
	 * The length of variables must always equal operator.getVariablesSize(). Every mutator below
	 * replaces the two together.
	 */
	private Sequence[] variables;
	private PhysicalOperator operator;

	public XTuple(Sequence sequence, PhysicalOperator operator)
	{
		assert(operator != null);
		assert(operator.getVariablesSize() == 1);
		this.operator = operator;
		variables = new Sequence[1];
		variables[0] = sequence;
	}

	public XTuple(Sequence[] sequences, PhysicalOperator operator)
	{
		assert(operator != null);
		assert(sequences.length == operator.getVariablesSize());
		this.operator = operator;
		// The caller's array is kept, not copied, so setSequenceAtIndex writes into it until a
		// mutator swaps in a new array.
		variables = sequences;
	}

	public XTuple(List sequences, PhysicalOperator operator)
	{
		assert(operator != null);
		assert(sequences.size() == operator.getVariablesSize());
		this.operator = operator;
		// A zero-length template makes toArray allocate an array of the list's size. An empty list
		// returns the shared template itself, which has no slots to write into.
		variables = (Sequence[])sequences.toArray(template);
	}

	public XTuple(XTuple xtuple) throws XQueryException
	{
		operator = xtuple.getOperator();
		variables = new Sequence[xtuple.variables.length];
		// This is a shallow copy. The array is separate, so replacing a slot in one tuple does not
		// affect the other. The Sequence objects are shared, so materializing one affects both
		// tuples.
		System.arraycopy(xtuple.variables, 0, variables, 0, xtuple.variables.length);
	}

	/**
	 * Sets the PhysicalOperator field for this XTuple.
	 */
	public void setOperator(PhysicalOperator operator)
	{
		assert(operator != null);
		assert(variables.length == operator.getVariablesSize());
		this.operator = operator;
	}

	/**
	 * Gets the PhysicalOperator for this XTuple.
	 */
	public PhysicalOperator getOperator()
	{
		return operator;
	}

	/**
	 * Joins its sequences front to back, with the xtuple parameter's sequences.
	 * Length of the new sequence list should match the values provided for the
	 * PhysicalOperator parameter.
	 *
	 * @param xtuple XTuple to join this XTuple with, if null, an empty XTuple is assumed
	 * @param operator PhysicalOperator of the new XTuple
	 */
	public void append(XTuple xtuple, PhysicalOperator operator) throws XQueryException
	{
		assert(operator != null);
		// With no tuple to append, the tail is padded with empty sequences. For example, [a, b]
		// with an operator of size 4 becomes [a, b, empty, empty].
		if (xtuple == null)
		{
			// The missing fields are filled with empty sequences.
			assert(getSize() < operator.getVariablesSize());
			this.operator = operator;
			int newSize   = operator.getVariablesSize();
			Sequence[] newVariables = new Sequence[newSize];
			System.arraycopy(variables, 0, newVariables, 0, variables.length);
			for(int i = variables.length; i < newSize; i++)
			{
				newVariables[i] = Sequence.getEmptySequence();
			}
			variables = newVariables;
		}
		else
		{
			// For example, sizes 2 and 3 need an operator of size 5. This tuple's sequences land
			// at 0..1 and the argument's at 2..4.
			assert(getSize() + xtuple.getSize() == operator.getVariablesSize());
			int newSize   = operator.getVariablesSize();
			Sequence[] newVariables = new Sequence[newSize];
			System.arraycopy(variables      , 0, newVariables,              0, variables      .length);
			System.arraycopy(xtuple.variables, 0, newVariables, variables.length, xtuple.variables.length);
			variables = newVariables;
			this.operator = operator;
		}
	}

	/**
	 * Projects the elements of a tuple, with a given physical operator.
	 *
	 * @param requiredIndices contains the old indices of the variables to be projected. Their new indices will be w.r.t. their position.
	 * @param operator PhysicalOperator of the new XTuple.
	 */
	public void projectVariables(int[] requiredIndices, PhysicalOperator operator)
	{
		assert(requiredIndices != null);
		assert(operator != null);
		assert(operator.getVariablesSize() >= 1);
		assert(requiredIndices.length == operator.getVariablesSize());
		Sequence[] newVariables = new Sequence[requiredIndices.length];
		for(int i = 0; i < requiredIndices.length; i++)
		{
			// Indices may be reordered, repeated or dropped. For example, [2, 0] applied to [a, b,
			// c] gives [c, a].
			newVariables[i] = variables[requiredIndices[i]];
		}
		variables = newVariables;
		this.operator = operator;
	}

	/**
	 * Materializes all of the Sequences in this XTuple.
	 */
	public void materialize() throws XQueryException
	{
		for(int i = 0; i < variables.length; i++)
		{
			// Every slot must be non-null here. Only the stream reader and iterator getters
			// substitute an empty sequence for null.
			variables[i].materialize();
		}
	}

	/**
	 * Releases the Sequences and the PhysicalOperator held by this XTuple.
	 */
	public void release() throws XQueryException
	{
		// The sequences are only dropped, not released. Any later call that touches variables
		// throws NullPointerException.
		variables = null;
		operator = null;
	}

	/**
	 * Adds a new Sequence into this XTuple, with a new corresponding PhysicalOperator.
	 *
	 * @param sequence Sequence to be added.
	 * @param operator new PhysicalOperator to replace this XTuple's PhysicalOperator
	 */
	public void addSequence(Sequence sequence, PhysicalOperator operator)
	{
		assert(operator.getVariablesSize() == variables.length + 1);
		Sequence[] newVariables = new Sequence[variables.length + 1];
		System.arraycopy(variables, 0, newVariables, 0, variables.length);
		newVariables[variables.length] = sequence;
		variables = newVariables;
		this.operator = operator;
	}

	/**
	 * Adds an array of new Sequences into this XTuple, with a new corresponding PhysicalOperator.
	 *
	 * @param sequences array of Sequences to be added in order.
	 * @param operator new PhysicalOperator to replace this XTuple's PhysicalOperator
	 */
	public void addAllSequence(Sequence[] sequences, PhysicalOperator operator)
	{
		int nrOfVariablesToAdd = sequences.length;
		assert(operator.getVariablesSize() == variables.length + nrOfVariablesToAdd);
		Sequence[] newVariables = new Sequence[variables.length + nrOfVariablesToAdd];
		System.arraycopy(variables,   0, newVariables,               0,                    variables.length);
		System.arraycopy(sequences,   0, newVariables, variables.length,                  nrOfVariablesToAdd);
		variables = newVariables;
		this.operator = operator;
	}

	/**
	 * XQueryStreamReader of the Sequence specified with the given index.
	 * An empty Sequence is used if there is no Sequence at that index.
	 *
	 * @param index index of wanted Sequence
	 * @return XQueryStreamReader of the wanted sequence.
	 */
	public XQueryStreamReader getStreamReaderAtIndex(int index) throws XQueryException
	{
		Sequence seq = variables[index];
		if (seq == null)
		{
			seq = Sequence.getEmptySequence();
		}
		return seq.getStreamReader();
	}


	/**
	 * SequenceIterator over Values of the Sequence specified with the given index of this XTuple.
	 *
	 * @param index index of wanted Sequence
	 * @return SequenceIterator
	 */
	public SequenceIterator getSequenceIteratorAtIndex(int index) throws XQueryException
	{
		Sequence seq = variables[index];
		if (seq == null)
		{
			seq = Sequence.getEmptySequence();
		}
		return seq.getValue().iterate();
	}

	/**
	 * Atomizes the sequence at the provided index.
	 */
	public void atomizeAtIndex(int index, int requiredType, XPathContext context)
	{
		// The slot is replaced by a wrapper around its current sequence, so repeated calls stack
		// wrappers.
		setSequenceAtIndex(index, new AtomizingSequence(getSequenceAtIndex(index), requiredType, context));
	}

	/**
	 * Numerically promotes the sequence at the provided index, each item.
	 */
	public void numericPromoteAtIndex(int index, int requiredType)
	{
		setSequenceAtIndex(index, new NumericPromoterSequence(getSequenceAtIndex(index), requiredType));
	}

	/**
	 * Gets the Sequence specified with the given index of this XTuple.
	 *
	 * @param index index of wanted Sequence
	 * @return specified Sequence
	 */
	public Sequence getSequenceAtIndex(int index)
	{
		return variables[index];
	}

	/**
	 * Gets the effective boolean value of the Sequence specified with the given index of this XTuple.
	 *
	 * @param index index of wanted Sequence
	 * @return effective boolean value of specified Sequence
	 */
	public boolean getEffectiveBooleanValueAtIndex(int index) throws XQueryException
	{
		// Unlike the reader and iterator getters, a null slot is not replaced by an empty sequence
		// here.
		return variables[index].getValue().effectiveBooleanValue();
	}

	/**
	 * Strips sequence at position index.
	 *
	 * @param index index of XTuple field where stripping is to be performed
	 * @return true if the sequence at the given index is empty or holds a single item
	 */
	public boolean stripSequenceAtIndex(int index) throws XQueryException
	{
		Value v = getSequenceAtIndex(index).getValue();
		if (v == EmptySequence.getInstance())
		{
			return true; // empty sequences are treated as stripped
		}
		// A non-empty value with no item at position 1 holds exactly one item. That item replaces
		// the slot as a non-materializing Sequence.
		if (v.itemAt(1) == null)
		{
			// has only a single item
			setSequenceAtIndex(index, new Sequence((Value)v.itemAt(0), /*materializing*/false));
			return true;
		}
		return false;
	}

	/**
	 * Size of XTuple.
	 * @return Number of Sequences in tuple.
	 */
	int getSize()
	{
		return variables.length;
	}

	/**
	 * Sets the Sequence specified with the given index of this XTuple.
	 */
	protected void setSequenceAtIndex(int index, Sequence seq)
	{
		 variables[index] = seq;
	}
}
