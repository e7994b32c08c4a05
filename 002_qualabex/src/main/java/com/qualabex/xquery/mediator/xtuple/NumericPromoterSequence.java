package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.expr.MappingFunction;
import com.qualabex.xquery.saxon.expr.MappingIterator;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

/**
 * Sequence which wraps another sequence for
 * numeric promotion. 
 */
public class NumericPromoterSequence extends Sequence {
	private Sequence delegate;
	private MappingFunction mappingFunction;
	
	/**
	 * Constructor. 
	 * @param value sequence to promote.
	 * @param requiredType item type to produce.
	 */
	public NumericPromoterSequence(Sequence value, int requiredType) {
		// Keeps the once-referenced flag of the wrapped sequence.
		super(null, value.isReferencedOnce);
		delegate = value;
		mappingFunction = Utils.getNumericPromoterMappingFunction(requiredType);
	}

	@Override
	protected void _materialize() throws XQueryException {
		assert delegate != null;
		Value val = delegate.getValue();
		try {
			// Each item of the delegate's value goes through the promotion mapping for
			// requiredType.
			value = new SequenceExtent( new MappingIterator(val.iterate(), mappingFunction) );	
		}
		finally {
			// The delegate is dropped even if promotion throws, so materializing can be attempted
			// only once.
			delegate = null;
		}
	}
}
