package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Generate a comment node from the given String value.
 */
class EventProducer_Comment extends AbstractEventProducer {

	protected String value;

	/**
	 * <p>Set the comment node value to the <u>xquery::stream::staxCompiler.comment</u> string value.
	 */
	EventProducer_Comment (String value) {
		// May be null; EventProducer_ComplexComment passes null and sets the value at initialize.
		this.value = value;
	}

	protected void doValidation () throws XQueryException {
	}

	/**
	 * Return the comment event type.
	 */
	public int getEventType () {
		return 5;
	}

	/**
	 * @return the comment node value.
	 */
	public String getText () {
		return value;
	}
}
