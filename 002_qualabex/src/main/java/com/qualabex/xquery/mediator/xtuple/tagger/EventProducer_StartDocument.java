/*
 * Emits a start-document event that carries no data, and doValidation does nothing.
 */
package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

class EventProducer_StartDocument extends AbstractEventProducer {

	protected void doValidation () throws XQueryException {
	}
	
	public int getEventType () {
		return 7;
	}
}
