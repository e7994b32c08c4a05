/*
 * Produces one attribute event that is not attached to any element. The name comes from a QName or
 * is set by a subclass, and the value is pulled from a ContentProvider during initialize. Every
 * attribute getter ignores its index, since the event carries exactly one attribute.
 */
package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

/**
 * Create an event for an attribute that "belongs" to no pre existing element
 */
class EventProducer_Attribute extends AbstractEventProducer {

	/** <i>null</i> means no namespace. */
	protected String localName, prefix, uri;
	protected String value;
	protected ContentProvider contentProvider;

	/**
	 * Use the given <code>contentProvider</code> to compute the value of the created attribute.
	 */
	EventProducer_Attribute (QName name, ContentProvider contentProvider) {
		this.localName = name.getLocalPart ();
		this.prefix    = name.getPrefix ();
		this.uri       = name.getNamespaceURI ();
		this.contentProvider = contentProvider;
	}
	protected EventProducer_Attribute (ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}
	protected void doValidation () throws XQueryException {
	}
	/**
	 * getStringValue turns a missing value into the empty string, not null, before the superclass
	 * initializes.
	 */
	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		this.value = contentProvider.getStringValue ();
		super.initialize (lastWasAtomicValue, defaultNSDeclared);
	}

	/**
	 * StartElementAppendAttr keeps calling next() while it returns 10 and copies attribute 0 into
	 * its own element.
	 */
	public int getEventType () {
		return 10;
	}

	public int getAttributeAtomicType (int index) {
		return 1;
	}

	public int getAttributeCount () {
		return 1;
	}
	public String getAttributeLocalName (int index) {
		return localName;
	}
	public String getAttributeNamespace (int index) {
		return uri;
	}
	public String getAttributePrefix (int index) {
		return prefix;
	}
	public String getAttributeValue (int index) {
		return value;
	}
}
