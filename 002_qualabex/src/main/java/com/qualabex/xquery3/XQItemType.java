package com.qualabex.xquery3;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * The type of a single item: its kind, and for atomic values, attributes and elements its base
 * type and names.
 */
public interface XQItemType extends XQSequenceType {
	public static final int XQITEMKIND_ATOMIC = 1;
	public static final int XQITEMKIND_ATTRIBUTE = 2;
	public static final int XQITEMKIND_COMMENT = 3;
	public static final int XQITEMKIND_DOCUMENT = 4;
	public static final int XQITEMKIND_DOCUMENT_ELEMENT = 5;
	public static final int XQITEMKIND_ELEMENT = 6;
	public static final int XQITEMKIND_ITEM = 7;
	public static final int XQITEMKIND_NODE = 8;
	public static final int XQITEMKIND_PI = 9;
	public static final int XQITEMKIND_TEXT = 10;

	public static final int XQBASETYPE_UNTYPED = 1;
	public static final int XQBASETYPE_ANYTYPE = 3;
	public static final int XQBASETYPE_ANYSIMPLETYPE = 4;
	public static final int XQBASETYPE_ANYATOMICTYPE = 5;
	public static final int XQBASETYPE_UNTYPEDATOMIC = 6;
	public static final int XQBASETYPE_DAYTIMEDURATION = 7;
	public static final int XQBASETYPE_YEARMONTHDURATION = 8;
	public static final int XQBASETYPE_ANYURI = 9;
	public static final int XQBASETYPE_BASE64BINARY = 10;
	public static final int XQBASETYPE_BOOLEAN = 11;
	public static final int XQBASETYPE_DATE = 12;
	public static final int XQBASETYPE_INT = 13;
	public static final int XQBASETYPE_INTEGER = 14;
	public static final int XQBASETYPE_SHORT = 15;
	public static final int XQBASETYPE_LONG = 16;
	public static final int XQBASETYPE_DATETIME = 17;
	public static final int XQBASETYPE_DECIMAL = 18;
	public static final int XQBASETYPE_DOUBLE = 19;
	public static final int XQBASETYPE_DURATION = 20;
	public static final int XQBASETYPE_FLOAT = 21;
	public static final int XQBASETYPE_GDAY = 22;
	public static final int XQBASETYPE_GMONTH = 23;
	public static final int XQBASETYPE_GMONTHDAY = 24;
	public static final int XQBASETYPE_GYEAR = 25;
	public static final int XQBASETYPE_GYEARMONTH = 26;
	public static final int XQBASETYPE_HEXBINARY = 27;
	public static final int XQBASETYPE_NOTATION = 28;
	public static final int XQBASETYPE_QNAME = 29;
	public static final int XQBASETYPE_STRING = 30;
	public static final int XQBASETYPE_TIME = 31;
	public static final int XQBASETYPE_BYTE = 32;
	public static final int XQBASETYPE_NONPOSITIVE_INTEGER = 33;
	public static final int XQBASETYPE_NONNEGATIVE_INTEGER = 34;
	public static final int XQBASETYPE_NEGATIVE_INTEGER = 35;
	public static final int XQBASETYPE_POSITIVE_INTEGER = 36;
	public static final int XQBASETYPE_UNSIGNED_LONG = 37;
	public static final int XQBASETYPE_UNSIGNED_INT = 38;
	public static final int XQBASETYPE_UNSIGNED_SHORT = 39;
	public static final int XQBASETYPE_UNSIGNED_BYTE = 40;
	public static final int XQBASETYPE_NORMALIZED_STRING = 41;
	public static final int XQBASETYPE_TOKEN = 42;
	public static final int XQBASETYPE_LANGUAGE = 43;
	public static final int XQBASETYPE_NAME = 44;
	public static final int XQBASETYPE_NCNAME = 45;
	public static final int XQBASETYPE_NMTOKEN = 46;
	public static final int XQBASETYPE_ID = 47;
	public static final int XQBASETYPE_IDREF = 48;
	public static final int XQBASETYPE_ENTITY = 49;
	public static final int XQBASETYPE_IDREFS = 50;
	public static final int XQBASETYPE_ENTITIES = 51;
	public static final int XQBASETYPE_NMTOKENS = 52;

	/**
	 * Returns one of the XQBASETYPE_ constants; only for atomic, attribute and element types.
	 */
	int getBaseType() throws XQException;

	/**
	 * Returns one of the XQITEMKIND_ constants.
	 */
	int getItemKind();

	/**
	 * Always OCC_EXACTLY_ONE: an item type describes one item.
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

	/**
	 * Returns the type in XQuery item type syntax.
	 */
	String toString();
}
