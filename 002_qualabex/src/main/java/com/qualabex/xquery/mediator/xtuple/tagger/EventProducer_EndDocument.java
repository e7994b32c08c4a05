/*
 * Emits an end-document event that carries no data; doValidation is an empty no-op.
 */
package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * Generate the <code>endDocument()</code> event.
 * No argument.
 */
class EventProducer_EndDocument extends AbstractEventProducer {

	protected void doValidation () throws XQueryException {
	}

	public int getEventType () {
		return 8;
	}
}
