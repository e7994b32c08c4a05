package com.qualabex.xquery3;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * Makes item types, sequence types, items and sequences outside a query.
 */
public interface XQDataFactory {
	XQItemType createAtomicType(int baseType) throws XQException;

	XQItemType createAttributeType(QName nodeName, int baseType) throws XQException;

	/**
	 * @param typeName	the name of the type, which must match the base type, or null
	 * @param schemaURI	the schema of the type, or null
	 */
	XQItemType createAttributeType(QName nodeName, int baseType, QName typeName, URI schemaURI) throws XQException;

	XQItemType createCommentType() throws XQException;

	/**
	 * @param elementType	an element type
	 */
	XQItemType createDocumentElementType(XQItemType elementType) throws XQException;

	XQItemType createDocumentType() throws XQException;

	XQItemType createElementType(QName nodeName, int baseType) throws XQException;

	XQItemType createElementType(QName nodeName, int baseType, QName typeName, URI schemaURI, boolean allowNill) throws XQException;

	/**
	 * Copies the item.
	 */
	XQItem createItem(XQItem item) throws XQException;

	XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException;

	XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException;

	XQItem createItemFromByte(byte value, XQItemType type) throws XQException;

	/**
	 * Makes a document node from the parsed stream.
	 */
	XQItem createItemFromDocument(InputStream value) throws XQException;

	XQItem createItemFromDocument(Reader value) throws XQException;

	XQItem createItemFromDocument(Source value) throws XQException;

	/**
	 * Makes a document node from the document text.
	 */
	XQItem createItemFromDocument(String value) throws XQException;

	XQItem createItemFromDocument(XMLReader value) throws XQException;

	XQItem createItemFromDocument(XMLStreamReader value) throws XQException;

	XQItem createItemFromDouble(double value, XQItemType type) throws XQException;

	XQItem createItemFromFloat(float value, XQItemType type) throws XQException;

	XQItem createItemFromInt(int value, XQItemType type) throws XQException;

	XQItem createItemFromLong(long value, XQItemType type) throws XQException;

	XQItem createItemFromNode(Node value, XQItemType type) throws XQException;

	XQItem createItemFromObject(Object value, XQItemType type) throws XQException;

	XQItem createItemFromShort(short value, XQItemType type) throws XQException;

	XQItem createItemFromString(String value, XQItemType type) throws XQException;

	XQItemType createItemType() throws XQException;

	XQItemType createNodeType() throws XQException;

	XQItemType createProcessingInstructionType(String piTarget) throws XQException;

	/**
	 * Makes a sequence of the iterator's objects, each converted as by createItemFromObject.
	 */
	XQSequence createSequence(Iterator i) throws XQException;

	/**
	 * Copies the sequence from its current position on.
	 */
	XQSequence createSequence(XQSequence s) throws XQException;

	XQSequenceType createSequenceType(XQItemType item, int occurrence) throws XQException;

	XQItemType createTextType() throws XQException;
}
