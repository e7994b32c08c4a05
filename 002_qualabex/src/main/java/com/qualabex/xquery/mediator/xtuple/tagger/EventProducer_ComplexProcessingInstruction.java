package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

/**
 * <p>PI are a special cases.
 * To generate a PI we need two string, the PI target and the PI data.
 * A PI target is not computed the same way as a PI data.
 */
class EventProducer_ComplexProcessingInstruction extends EventProducer_ProcessingInstruction {

	ContentProvider targetProvider, dataProvider;

	EventProducer_ComplexProcessingInstruction (ContentProvider targetProvider, ContentProvider dataProvider) {
		// Target and data stay null until initialize. Calling getPIData before then passes null to
		// the whitespace stripping.
		super (null, null);
		validate = true;
		this.targetProvider = targetProvider;
		this.dataProvider   = dataProvider;
	}

	protected void doValidation () throws XQueryException {
		Validator.validateProcessingInstruction (this);
	}
	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		// Both values are computed before super.initialize, so validation sees the final target
		// and data.
		this.target = targetProvider.getStringValue ();
		this.data = dataProvider.getStringValue ();
		super.initialize (lastWasAtomicValue, defaultNSDeclared);
	}
}
