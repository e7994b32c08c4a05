package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>This producer generate events corresponding to the <code>endElement()</code> SAX event.
 * It should link to a {@link EventProducer_StartElement} since the only thing to do in this class
 * is to copies features from the linked <code>StartElement</code> event.
 */
class EventProducer_EndElement extends AbstractEventProducer {

	EventProducer_StartElement startElement;

	/**
	 * Events produced by this class are created from the given <code>startElement</code>.
	 */
	EventProducer_EndElement (EventProducer_StartElement startElement) {
		// All name and namespace answers are delegated, so they reflect the start element after
		// its initialize, including any renamed prefix.
		this.startElement = startElement;
	}

	protected void doValidation () throws XQueryException {
	}

	public int getEventType () {
		return 2;
	}
	public String getLocalName () {
		return startElement.getLocalName ();
	}
	public int getNamespaceCount () {
		return startElement.getNamespaceCount ();
	}
	public String getNamespacePrefix (int index) {
		return startElement.getNamespacePrefix (index);
	}
	public String getNamespaceURI () {
		return startElement.getNamespaceURI ();
	}
	public String getNamespaceURI (int index) {
		return startElement.getNamespaceURI (index);
	}
	public String getPrefix () {
		return startElement.getPrefix ();
	}
}
