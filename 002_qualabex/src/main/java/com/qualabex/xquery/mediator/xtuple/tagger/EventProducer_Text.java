package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * A XQueryStreamReader that reports text events to the client application.
 */
class EventProducer_Text extends AbstractEventProducer {

	private ContentProvider content;
	String value;
	boolean addSpace;
	boolean isAtomic;

	/**
	 * Convenience constructor with space addition turned off.
	 * 
	 * @param xqsr unused
	 * @param content provider to grab the values to report
	 */
	EventProducer_Text(ExpressionToXQueryStreamReader xqsr, ContentProvider content) {
		this(content, false, false);
	}

	/**
	 * Constructs the producer.
	 * 
	 * @param content provider to grab the values to report
	 * @param addSpace if true, adds a white space before the value when the previous event was atomic
	 * @param isAtomic if true, <code>lastWasAtomicValue</code> will be true
	 */
	EventProducer_Text(ContentProvider content, boolean addSpace, boolean isAtomic) {
		this.content = content;
		this.addSpace = addSpace;
		this.isAtomic = isAtomic;
	}

	protected void doValidation() throws XQueryException {
	}

	public void initialize(boolean wasAtomic, boolean defaultNSDeclared) throws XQueryException {
		value = content.getStringValueOrNull();
		// A space is added only when addSpace is set and the previous event was atomic. A null
		// value stays null, so empty content reports nothing: after atomic "a", value
		// "b" is reported as " b".
		if (addSpace && wasAtomic && value != null) {
			value = " " + value;
		}
		super.initialize(wasAtomic, defaultNSDeclared);
	}

	public boolean lastWasAtomicValue() throws XQueryException {
		return isAtomic;
	}

	public int getEventType() {
		// nothing to report: no value, or an empty value that is atomic or followed by another producer
		if ((isAtomic && "".equals(value)) || (value == null) || (nextEventProducer != null && "".equals(value))) {
			return 0;
		}
		return 4;
	}

	public String getText() {
		return value;
	}
}
