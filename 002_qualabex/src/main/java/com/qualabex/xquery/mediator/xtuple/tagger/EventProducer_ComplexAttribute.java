package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

/**
 * Schema compilation may yield to issues like what name to use for the atributes and elements.
 * So we just define "the value of" the {@link NameProvider} but we will delay until
 * query execution the generation of the name.
 */
class EventProducer_ComplexAttribute extends EventProducer_Attribute {

	protected NameProvider nameProvider;

	/**
	 * @param nameProvider defines how to compute the name of this attribute.
	 * @param contentProvider defines how to compute the value of this event.
	 */
	EventProducer_ComplexAttribute (NameProvider nameProvider, ContentProvider contentProvider) {
		// The name is resolved again on every initialize, so different executions can produce
		// different names.
		super (contentProvider);
		validate = true;
		this.nameProvider = nameProvider;
	}

	protected void doValidation () throws XQueryException {
		Validator.validateAttribute (this);
	}

	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		// The name is set before super.initialize evaluates the value, so validation sees both.
		Triple triple = nameProvider.getName ();
		this.localName = triple.localName;
		this.prefix = triple.prefix;
		this.uri = triple.uri;
		super.initialize (lastWasAtomicValue, defaultNSDeclared);
	}
}
