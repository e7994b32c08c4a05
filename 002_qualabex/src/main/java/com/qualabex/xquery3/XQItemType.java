package com.qualabex.xquery3;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * The type of a single item: its kind, and for atomic values, attributes and elements its base
 * type and names.
 */
public interface XQItemType extends XQSequenceType {
	/**
	 * Only for atomic, attribute and element types.
	 */
	int getBaseType() throws XQException;

	int getItemKind();

	/**
	 * Always exactly one: an item type describes one item.
	 */
	int getItemOccurrence();

	/**
	 * Returns the name of the attribute or element, or null for a wildcard; only for those kinds.
	 */
	QName getNodeName() throws XQException;

	/**
	 * Returns the target of a processing-instruction type, or null; only for that kind.
	 */
	String getPIName() throws XQException;

	/**
	 * Returns the URI of the schema the type comes from, or null.
	 */
	URI getSchemaURI();

	/**
	 * Returns the name of the type; only for atomic, attribute and element types.
	 */
	QName getTypeName() throws XQException;

	boolean isAnonymousType();

	boolean isElementNillable();

	/**
	 * True for a schema-attribute() type.
	 */
	boolean isSchemaAttribute();

	/**
	 * True for a schema-element() type.
	 */
	boolean isSchemaElement();
}
