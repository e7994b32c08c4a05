package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.saxon.value.Whitespace;
import com.qualabex.xquery.util.XQueryException;

/**
 * Processing instructions are always static strings.
 */
class EventProducer_ProcessingInstruction extends AbstractEventProducer {

	String target, data;

	EventProducer_ProcessingInstruction (String target, String data) {
		this.target = target;
		this.data = data;
	}

	protected void doValidation () throws XQueryException {
	}

	public int getEventType () {
		return 3;
	}
	/**
	 * Strip of leading space (or other whitespace character) if any.
	 */
	public String getPIData () {
		// Only leading whitespace is removed; the stored data keeps it.
		return Whitespace.removeLeadingWhitespace (data).toString ();
	}
	public String getPITarget () {
		return target;
	}
}
