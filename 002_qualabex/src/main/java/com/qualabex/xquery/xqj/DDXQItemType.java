package com.qualabex.xquery.xqj;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.StaticFromSaxon;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.conversion.Utils;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.typing.XQDocumentType;
import com.qualabex.xquery.typing.XQElemuteType;
import com.qualabex.xquery.typing.XQNodeType;
import com.qualabex.xquery.typing.XQPIType;
import com.qualabex.xquery.typing.XQSchemaType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;

/**
 * An {@code XQItemType} backed by an internal {@code XQType}.
 */
class DDXQItemType implements XQItemType {

	private final XQType _type;

	/**
	 * Every instance holds a single item type. The internal occurrence must be 0, and
	 * getItemOccurrence reports the fixed value 2. A clone is kept so that later changes to the
	 * caller's XQType don't reach this instance.
	 */
	DDXQItemType(XQType type) {
		assert type.getOccurrence() == 0;
		_type = (XQType) type.clone();
	}

	/**
	 * Returns the held type itself. The static constants below are shared by every caller, so the
	 * result must not be modified.
	 */
	XQType getXQType() {
		return _type;
	}

	public int getItemKind() {
		// A union of node types is reported as the node kind (9), and any other union as the item
		// kind (8).
		if (_type.isUnion()) {
			if (_type.isNode())
				return XQITEMKIND_NODE;
			else
				return XQITEMKIND_ITEM;
		} else {
			if (_type.isNode()) {
				XQNodeType ntype = ((XQNodeType) _type);
				// maps the internal node kind to the XQJ item kind
				switch (ntype.getNodeKind()) {
				case Constants.ITEMKIND_NODE:
					return XQITEMKIND_NODE;
				case Constants.ITEMKIND_DOCUMENT:
					// A document becomes the document-element kind (5) only when it has a content
					// sequence. Otherwise it is the plain document kind (4).
					if (((XQDocumentType) _type).getContentSequence() != null)
						return XQITEMKIND_DOCUMENT_ELEMENT;
					else
						return XQITEMKIND_DOCUMENT;
				case Constants.ITEMKIND_COMMENT:
					return XQITEMKIND_COMMENT;
				case Constants.ITEMKIND_TEXT:
					return XQITEMKIND_TEXT;
				case Constants.ITEMKIND_PI:
					return XQITEMKIND_PI;
				case Constants.ITEMKIND_ATTRIBUTE:
					return XQITEMKIND_ATTRIBUTE;
				case Constants.ITEMKIND_ELEMENT:
					return XQITEMKIND_ELEMENT;
				// An unknown node kind falls out of the switch to the assertion below. With
				// assertions disabled, the method returns -1.
				default:
					assert false : "This is not a nodekind";
				}
			} else if (_type.isAtomicType()) {
				return XQITEMKIND_ATOMIC;
			} else if (_type.isItem()) {
				return XQITEMKIND_ITEM;
			}
		}
		assert false : "Not a handled type";
		return -1;
	}

	public String toString() {
		return _type.toString();
	}

	public XQItemType getItemType() {
		return this;
	}

	/**
	 * Valid only for the atomic, attribute, element and document-element kinds; any other kind
	 * throws XQJ0077. For a document-element type, the base type is that of its content element.
	 */
	public int getBaseType() throws XQException {
		int kind = getItemKind();
		if (!((kind == XQITEMKIND_DOCUMENT_ELEMENT) || (kind == XQITEMKIND_ELEMENT)
				|| (kind == XQITEMKIND_ATTRIBUTE) || (kind == XQITEMKIND_ATOMIC))) {
			throw Util.createXQException("XQJ0077"); /* invalid for this ItemKind */
		}

		if (kind == XQITEMKIND_DOCUMENT_ELEMENT) {
			XQDocumentType dtype = (XQDocumentType) _type;
			XQType contentType = dtype.getContentSequence();
			XQSchemaType schemaType = contentType.getSchemaType();
			assert (schemaType != null);
			return enumBuildInType2XQJItemType(schemaType.getBaseBuiltInTypeId());
		} else {
			XQSchemaType schemaType = _type.getSchemaType();
			assert (schemaType != null);
			return enumBuildInType2XQJItemType(schemaType.getBaseBuiltInTypeId());
		}
	}

	public int getItemOccurrence() {
		return OCC_EXACTLY_ONE;
	}

	/**
	 * Valid only for the attribute, element and document-element kinds. Null is returned both for
	 * an absent name and for a local part of "*".
	 */
	public QName getNodeName() throws XQException {
		int kind = getItemKind();
		if (!((kind == XQITEMKIND_DOCUMENT_ELEMENT) || (kind == XQITEMKIND_ELEMENT) || (kind == XQITEMKIND_ATTRIBUTE))) {
			throw Util.createXQException("XQJ0078"); /* invalid for this ItemKind */
		}

		/*
		 * A wildcard name is reported as null
		 */
		com.qualabex.xquery.expr.QName qname = null;
		if (kind == XQITEMKIND_DOCUMENT_ELEMENT) {
			XQDocumentType dtype = (XQDocumentType) _type;
			XQType contentType = dtype.getContentSequence();
			qname = ((XQElemuteType) contentType).getQName();
		} else {
			qname = ((XQElemuteType) _type).getQName();
		}

		if (qname == null)
			return null;
		String local = qname.getLocalPart();
		if ((local != null) && local.equals("*"))
			return null;
		return Util.createQName(qname);
	}

	/**
	 * For a document-element type, the name comes from the content element's schema type, and a
	 * missing schema type throws XQJ0000. A schema type without a name throws XQJ0000 for every
	 * kind.
	 */
	public QName getTypeName() throws XQException {
		int kind = getItemKind();
		if (!((kind == XQITEMKIND_DOCUMENT_ELEMENT) || (kind == XQITEMKIND_ELEMENT) || (kind == XQITEMKIND_ATTRIBUTE) || (kind == XQITEMKIND_ATOMIC))) {
			throw Util.createXQException("XQJ0079"); /* invalid for this ItemKind */
		}
		com.qualabex.xquery.expr.QName qname = null;
		if (kind == XQITEMKIND_DOCUMENT_ELEMENT) {
			XQDocumentType dtype = (XQDocumentType) _type;
			XQType contentType = dtype.getContentSequence();
			XQSchemaType schemaType = contentType.getSchemaType();
			if (schemaType == null)
				throw Util.createXQException("XQJ0000");
			qname = schemaType.getQName();
		} else {
			qname = _type.getSchemaType().getQName();
		}
		if (qname == null)
			throw Util.createXQException("XQJ0000");
		return Util.createQName(qname);
	}

	/**
	 * The schema URI is not tracked. Return null
	 */
	public URI getSchemaURI() {
		return null;
	}

	/**
	 * Anonymous types are not reported. Return false
	 */
	public boolean isAnonymousType() {
		return false;
	}

	/**
	 * Nillability is not tracked. Return false
	 */
	public boolean isElementNillable() {
		return false;
	}

	public String getPIName() throws XQException {
		int kind = getItemKind();
		if (kind != XQITEMKIND_PI) {
			throw Util.createXQException("XQJ0080");
		}
		XQPIType piType = (XQPIType) _type;
		return piType.getTarget();
	}

	/**
	 * Returns true if the type of this item matches the given item type.
	 */
	boolean match(XQItemType otherItemType) throws XQException {
		// The other type is converted first, so any XQItemType implementation can be compared
		// against this one.
		DDXQItemType otherType = createDDXQItemType(otherItemType);
		return XQType.typeMatch(_type, otherType.getXQType());
	}

	/**
	 * Returns the internal {@code XQType} of the given item type, or null if the item type is null.
	 */
	static XQType getXQTypeFromXQItemType(XQItemType itemType) throws XQException {
		if (itemType == null)
			return null;
		DDXQItemType ddItemType = createDDXQItemType(itemType);
		return ddItemType.getXQType();
	}

	/**
	 * <p>
	 * Throws an exception if the occurrence is invalid.
	 */
	static void checkOccurence(int occurence) throws XQException {
		// Accepts only occurrence values 1 to 4. Anything else, including 0, throws XQJ0028.
		if ((occurence < 1) || (4 < occurence))
			throw Util.createXQException("XQJ0028");
	}

	/**
	 * <p>
	 * Throws an exception if baseType is not a valid XQJ base type.
	 */
	static void checkBaseType(int baseType) throws XQException {
		// Accepts 1 to 51, a wider range than the conversion methods map.
		if ((baseType < 1) || (51 < baseType)) {
			throw Util.createXQException("XQJ0031", new Object[] { new Integer(baseType) });
		}
	}

	/**
	 * <p>
	 * Throws an exception if baseType is not an atomic type.
	 */
	static void checkAtomicType(int baseType) throws XQException {
		if (!isAtomicType(baseType))
			throw Util.createXQException("XQJ0033"); /* invalid value for the parameter */
	}

	/**
	 * <p>
	 * Throws an exception if baseType is not an anySimpleType.
	 */
	static void checkAnySimpleType(int baseType) throws XQException {
		if (!isAnySimpleType(baseType))
			throw Util.createXQException("XQJ0059"); /* invalid value for the parameter */
	}

	// utility to check whether an XQJ builtInTypeId is an anySimpleType
	static boolean isAnySimpleType(int baseType) throws XQException {
		// Atomic base types, 4 to 48, count as simple, as do 3 and 49 to 51.
		if (isAtomicType(baseType))
			return true;

		switch (baseType) {
		case 3:
		case 49:
		case 50:
		case 51:
			return true;

		default:
			return false;
		}
	}

	// utility to check whether an XQJ builtInTypeId is an atomic type
	static boolean isAtomicType(int baseType) throws XQException {
		switch (baseType) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
			return true;

		default:
			return false;
		}
	}

	/**
	 * <p>
	 * Create an atomic ItemType from the given parameters. The returned DDXQItemType will have cardinality "exactly
	 * one". <p> 
	 * @param xqjBasetype the XQJ base item type of the created {@code DDXQItemType} 
	 * @param typename the QName of the simple type. The QName is for error checking. Must be null if the {@code DDXQItemType} is an anonymous type.
	 * @return the created DDXQItemType 
	 * @throws XQException
	 */
	static DDXQItemType createAtomicItemType(int xqjBasetype, QName typename) throws XQException {
		// A non-null typename must equal the name of the built-in type that the base type maps to.
		// Otherwise XQJ0034 reports both names.
		int builtinBasetype = enumXQJItemType2BuildInType(xqjBasetype);
		DDXQItemType itemType = createAtomicItemTypeFromBuiltInType(builtinBasetype);
		QName ddExpectedTypeName = itemType.getTypeName();
		if ((typename != null) && (!ddExpectedTypeName.equals(typename))) {
			throw Util.createXQException("XQJ0034", new Object[]{ typename, ddExpectedTypeName });
		}		
		return itemType;
	}
	
	/**
	 * Returns the shared constant for common ids and a new instance for any other id. No id is
	 * rejected here.
	 */
	static DDXQItemType createAtomicItemTypeFromBuiltInType(int builtinBasetype) throws XQException {
		switch (builtinBasetype) {
		case 1:
			return xsuntypeAtomic;
		case 45:
			return item;
		case 2:
			return xsString;
		case 39:
			return xsBoolean;
		case 14:
			return xsDecimal;
		case 15:
			return xsInteger;
		case 18:
			return xsLong;
		case 19:
			return xsInt;
		case 20:
			return xsShort;
		case 21:
			return xsByte;
		case 12:
			return xsFloat;
		case 13:
			return xsDouble;
		case 28:
			return xsDuration;
		case 31:
			return xsDateTime;
		case 33:
			return xsTime;
		case 32:
			return xsDate;
		case 34:
			return xsGYearMonth;
		case 35:
			return xsGYear;
		case 36:
			return xsGMonthDay;
		case 37:
			return xsGDay;
		case 38:
			return xsGMonth;
		case 41:
			return xsHexBinary;
		case 43:
			return xsQName;
		default:
			/* other built-in types get a new item type */
			return new DDXQItemType(XQType.createBuiltInAtomic(builtinBasetype));
		}
	}
	
	/**
	 * Create an attribute Type from the given parameters. The returned DDXQItemType will have cardinality "exactly one".
	 * The given parameters must be consistent.
	 * 
	 * @param nodename the QName of the node name. Null is a wildcard.
	 * @param builtinBasetype the build-in base item type of the created {@code DDXQItemType}
	 * @return the created DDXQItemType 
	 * @throws XQException
	 */
	static DDXQItemType createAttributeType(com.qualabex.xquery.expr.QName nodename, int builtinBasetype) throws XQException {
		XQType xqType = null;
		// -2 builds an untyped attribute and -3 an attribute with no content type. Any other value
		// is passed on as a built-in atomic id.
		if (builtinBasetype == -2) {
			xqType = XQType.createAttributeUntyped(nodename);	
		} else if (builtinBasetype == -3) {
			xqType = XQType.createAttribute(nodename);
		} else {
			xqType = XQType.createAttribute(nodename, XQType.createBuiltInAtomic(builtinBasetype));
		}
		return new DDXQItemType(xqType);
	}
	
	static DDXQItemType createAttributeType(QName attributeNodeName,int xqjBaseType,QName typeName,java.net.URI schemaURI) throws XQException {
		com.qualabex.xquery.expr.QName qname = null;
		if (attributeNodeName != null){
		    qname = Util.createQName(attributeNodeName);
		}
		int buildinTypeID = enumXQJItemType2BuildInType(xqjBaseType);
		DDXQItemType itemType = createAttributeType(qname, buildinTypeID);
		QName ddExpectedTypeName = itemType.getTypeName();
		if ((typeName != null) && (!ddExpectedTypeName.equals(typeName))) {
			throw Util.createXQException("XQJ0034", new Object[]{ typeName, ddExpectedTypeName });
		}
		return itemType;
	}
	
	/**
	 * Create a document type with document element type specified in {@code XQItemType}.
	 * 
	 * @param documentElementType the document element type. Its ItemKind method must return the element item kind
	 * @return the created XQType with document
	 * @throws XQException when the documentElementType is null or not of the element item kind 
	 */
	static XQType createXQTypeDocumentElementType(XQItemType documentElementType) throws XQException {
		// Null or any kind other than element throws XQJ0037. A null node name stays null and acts
		// as a wildcard for the document's element.
		if ((documentElementType != null) && (documentElementType.getItemKind() == XQITEMKIND_ELEMENT)) {
			QName elementNodeName = documentElementType.getNodeName();
			com.qualabex.xquery.expr.QName qname = null;
			if (elementNodeName != null){
			    qname = Util.createQName(elementNodeName);
			}
			int buildinTypeID = enumXQJItemType2BuildInType(documentElementType.getBaseType());
			XQType xqType = createXQTypeElementType(qname, buildinTypeID);
			QName ddExpectedTypeName = Util.createQName(xqType.getSchemaType().getQName());
			QName typeName = documentElementType.getTypeName();
			if ((typeName != null) && (!ddExpectedTypeName.equals(typeName))) {
				throw Util.createXQException("XQJ0034", new Object[]{ typeName, ddExpectedTypeName });
			}
			return XQType.createDocument(xqType);
		} else {
			throw Util.createXQException("XQJ0037"); /* invalid ItemType */
		}
	}
	
	/**
	 * Create an element Type from the given parameters. This method returns an XQType hence manipulate the Document type.
	 * Schema element is not supported currently.
     *
	 * @param nodename the expr QName of the node name. Null is a wildcard.
	 * @param builtinBasetype the build-in base item type of the created {@code XQType}
	 * @return the created XQType
	 */
	static XQType createXQTypeElementType(com.qualabex.xquery.expr.QName nodename, int builtinBasetype) {
		XQType xqType = null;
		// -2 builds an untyped element and -1 an element with no content type. Every other value,
		// including -3, is passed on as a built-in atomic id.
		if (builtinBasetype == -2)
			xqType = XQType.createElementUntyped(nodename);
		else if (builtinBasetype == -1)
			xqType = XQType.createElement(nodename);
		else
			xqType = XQType.createElement(nodename, XQType.createBuiltInAtomic(builtinBasetype));
		return xqType;
	}
	
	/**
	 * 
	 * Create an element Type from the given parameters. The returned DDXQItemType will have cardinality "exactly one".
	 * Schema element is not supported currently.
     *
	 * @param nodeName the expr QName of the node name. Null is a wildcard.
	 * @param buildinTypeID the build-in base item type of the created {@code DDXQItemType}
	 * @return the created DDXQItemType 
	 * @throws XQException
	 */
	static DDXQItemType createElementType(com.qualabex.xquery.expr.QName nodeName, int buildinTypeID) throws XQException {
		return new DDXQItemType(createXQTypeElementType(nodeName, buildinTypeID));
	}
	
	static DDXQItemType createElementType(QName elementName, int elementTypeBT, QName elementTypeName, java.net.URI schemaURI, boolean elementNillable) 
	throws XQException {
	    com.qualabex.xquery.expr.QName qname = null;
	    if (elementName != null){
	        qname = Util.createQName(elementName);
	    }
	    int buildinTypeID = enumXQJItemType2BuildInType(elementTypeBT);
		DDXQItemType itemType = createElementType(qname,buildinTypeID);
		QName ddExpectedTypeName = itemType.getTypeName();
		if ((elementTypeName != null) && (!ddExpectedTypeName.equals(elementTypeName))) {
			throw Util.createXQException("XQJ0034", new Object[]{ elementTypeName, ddExpectedTypeName });
		}
		return itemType;
	}
	
	/**
	 * Creates a new processing instruction {@code DDXQItemType} with the specified target.
	 * 
	 * @param target An NCName of the PI target or {@code null}
	 * @return a new {@code DDXQItemType} 
	 * @throws XQException
	 */
	static DDXQItemType createProcessingInstructionType(String target) throws XQException {
		XQType xqType = XQType.createPI(target);
		return new DDXQItemType(xqType);
	}

	/**
	 * Instances of this class are returned as they are, without conversion. Any other
	 * implementation is rebuilt from its kind, base type and names. A kind not handled by the
	 * switch throws XQJ0030.
	 */
	static DDXQItemType createDDXQItemType(XQItemType input) throws XQException {
		if (input == null) {
			return null;
		} else if(input instanceof DDXQItemType) {
			return (DDXQItemType)input;
		} else {
			DDXQItemType item = null;
			int kind = input.getItemKind();
			switch (kind) {
			case XQITEMKIND_ATOMIC:
				item = createAtomicItemType(input.getBaseType(), null);
				break;
			case XQITEMKIND_ATTRIBUTE:
				item = createAttributeType(input.getNodeName(), input.getBaseType(), input.getTypeName(), input.getSchemaURI());
				break;
			case XQITEMKIND_COMMENT:
				item = comment;
				break;
			case XQITEMKIND_DOCUMENT:
				item = document;
				break;
			case XQITEMKIND_DOCUMENT_ELEMENT:
				// The element is built first and then wrapped as a document.
				// createXQTypeDocumentElementType sees it as element kind and repeats the
				// type-name check.
				item = new DDXQItemType(createXQTypeDocumentElementType(createElementType(input.getNodeName(), input.getBaseType(), input.getTypeName(), input.getSchemaURI(), input.isElementNillable())));
				break;
			case XQITEMKIND_ELEMENT:
				item = createElementType(input.getNodeName(), input.getBaseType(), input.getTypeName(), input.getSchemaURI(), input.isElementNillable());
				break;
			case XQITEMKIND_ITEM:
				item = DDXQItemType.item;
				break;
			case XQITEMKIND_NODE:
				item = node;
				break;
			case XQITEMKIND_PI:
				item = createProcessingInstructionType(input.getPIName());
				break;
			case XQITEMKIND_TEXT:
				item = text;
				break;
			default:
				throw Util.createXQException("XQJ0030", new Object[]{ new Integer(kind) });
			}

			// The rebuilt type name is compared with the input's own type name. An input whose
			// getTypeName throws is treated as having no name, so only an explicit mismatch throws
			// XQJ0034.
			if ((kind == XQITEMKIND_DOCUMENT_ELEMENT)
			|| (kind == XQITEMKIND_ELEMENT)
			|| (kind == XQITEMKIND_ATTRIBUTE)
			|| (kind == XQITEMKIND_ATOMIC)) {

				QName type = item.getTypeName();
				QName exceptedInputType;
				try {
					exceptedInputType = input.getTypeName();
				} catch (XQException e) {
					exceptedInputType = null;
				}

				if ((null != exceptedInputType)
				&& (!type.equals(exceptedInputType))) {
					throw Util.createXQException("XQJ0034", new Object[]{ exceptedInputType, type });
				}
			}
			return item;
		}
	}
	
	/**
	 * Create a {@code DDXQItemType} for loading a document.
	 * The {@code DDXQItemType} returned from this method does not contain occurrence information.
	 * 
	 * @param doctype the doctype to be converted to {@code DDXQItemType}
	 * @return a new {@code DDXQItemType}
	 * @throws XQException
	 */
	static XQItemType createDDXQItemTypeForDocument(XQItemType doctype) throws XQException {
		
		// Null stands for a document whose element is untyped and may have any name.
		if( doctype == null){
			return document_element_untyped;
		}
		
		DDXQItemType ddxqType = createDDXQItemType(doctype);
		/* Validate the XQType for a document */
		try {
			// Validation failures from the engine are rethrown as XQException.
			StaticToSaxon.validateTypeForDocument(ddxqType.getXQType());
		} catch (com.qualabex.xquery.util.XQueryException e) {
			throw Util.createXQException(e, null);
		}
		
		return ddxqType;
	}
	
	/**
	 * Maps the engine's item kinds, 0 for node through 8 for item, to shared or newly built item
	 * types. Unknown kinds throw XQJ0000.
	 */
	static DDXQItemType createDDXQItemType(Item saxonObject) throws XQException {
		int ddxqItemkind = StaticFromSaxon.getItemKind(saxonObject);
		String prefix = null;
		String localPart = null;
		String uri = null;
		NodeInfo nodeInfo = null;
		com.qualabex.xquery.expr.QName qname = null;
		switch (ddxqItemkind) {
		case Constants.ITEMKIND_NODE:
			return node;
		case Constants.ITEMKIND_DOCUMENT:
			return document;
		case Constants.ITEMKIND_COMMENT:
			return comment;
		case Constants.ITEMKIND_TEXT:
			return text;
		case Constants.ITEMKIND_PI:
			nodeInfo = (NodeInfo) saxonObject;
			return createProcessingInstructionType(nodeInfo.getLocalPart());
		case Constants.ITEMKIND_ATTRIBUTE:
			nodeInfo = (NodeInfo) saxonObject;				
			prefix = nodeInfo.getPrefix();
			localPart = nodeInfo.getLocalPart();
			uri = nodeInfo.getURI();
			// Empty prefix and namespace URI are both stored as null, so a name without a
			// namespace is always built the same way.
			if ((prefix != null) && (prefix.length() == 0))
				prefix = null;
			if ((uri != null) && (uri.length() == 0))
				uri = null;
			qname = new com.qualabex.xquery.expr.QName(prefix, localPart, uri);
			// Attributes are typed with built-in id 1, the id of the xsuntypeAtomic constant,
			// whatever annotation the node carries.
			return createAttributeType(qname, 1);
		case Constants.ITEMKIND_ELEMENT:
			nodeInfo = (NodeInfo) saxonObject;
			prefix = nodeInfo.getPrefix();
			localPart = nodeInfo.getLocalPart();
			uri = nodeInfo.getURI();
			if ((prefix != null) && (prefix.length() == 0))
				prefix = null;
			if ((uri != null) && (uri.length() == 0))
				uri = null;
			qname = new com.qualabex.xquery.expr.QName(prefix, localPart, uri);
			// Unlike attributes, elements keep their type annotation, converted to a built-in id.
			return createElementType(qname,Utils.convertSaxonTypeAnnotation2BuildInType(nodeInfo.getTypeAnnotation()));
		case Constants.ITEMKIND_ATOMIC:
			// The atomic value goes from built-in id to XQJ base type and back through
			// createAtomicItemType, which returns the shared constant where one exists. A null
			// type name skips the name check.
			int ddxqBuildInType = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) saxonObject);
			int basetype = enumBuildInType2XQJItemType(ddxqBuildInType);
			return createAtomicItemType(basetype, null);	
		case Constants.ITEMKIND_ITEM:
			return item;
		default:
			throw Util.createXQException("XQJ0000");			
		}
	}

	static DDXQItemType createDDXQItemType(Object javaObject) throws XQException {
		// Each boxed Java type maps to one fixed constant. Integer maps to xsInt, while BigInteger
		// maps to xsInteger.
		if (javaObject instanceof Boolean) {
			return xsBoolean;
		} else if (javaObject instanceof Byte) {
			return xsByte;
		} else if (javaObject instanceof Float) {
			return xsFloat;
		} else if (javaObject instanceof Double) {
			return xsDouble;
		} else if (javaObject instanceof Integer) {
			return xsInt;
		} else if (javaObject instanceof Long) {
			return xsLong;
		} else if (javaObject instanceof Short) {
			return xsShort;
		} else if (javaObject instanceof String) {
			return xsString;
		} else if (javaObject instanceof BigDecimal) {
			return xsDecimal;
		} else if (javaObject instanceof BigInteger) {
			return xsInteger;
		} else if (javaObject instanceof byte[]) {
			return xsHexBinary;
		} else if (javaObject instanceof QName) {
			return xsQName;			

		} else if (javaObject instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node domNode = (org.w3c.dom.Node) javaObject;
			switch (domNode.getNodeType()) {
			case org.w3c.dom.Node.ELEMENT_NODE:
				return element;
			case org.w3c.dom.Node.ATTRIBUTE_NODE:
				return attribute;
			case org.w3c.dom.Node.TEXT_NODE:
				return text;
			case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
				return pi;
			case org.w3c.dom.Node.COMMENT_NODE:
				return comment;
			// Both a document and a document fragment map to a document with an untyped element.
			// Other DOM node types throw ME1003.
			case org.w3c.dom.Node.DOCUMENT_NODE:
				return document_element_untyped;
			case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
				return document_element_untyped;
			default:
				throw Util.createXQException(MediatorMessage.Messages, "ME1003", null);
			}

		} else {
			Class clazz = javaObject.getClass ( );
			// Only superclasses are compared, by name, starting one level above the object's own
			// class. This finds the abstract javax.xml.datatype classes that every concrete
			// Duration or XMLGregorianCalendar extends. Interfaces are never examined. A subtype
			// string not listed below lets the walk continue upward until ME1018 is thrown.
			Class superClass = clazz.getSuperclass();
		    while ( superClass != null ) {
				try {
					String className = superClass.getName ();
					if ("javax.xml.datatype.Duration".equals(className)) {
						String dataType=StaticToSaxon.getSchemaTypeFromDuration(javaObject);
						if (dataType.equals("duration"))
							return xsDuration;
						else if (dataType.equals("dayTimeDuration"))
							return xsDayTimeDuration;
						else if (dataType.equals("yearMonthDuration"))
							return xsYearMonthDuration;
					}
					else if ("javax.xml.datatype.XMLGregorianCalendar"
							.equals(className)) {
						// The schema type is read reflectively through getXMLSchemaType, and its
						// local part selects the constant.
						QName qName = (QName) StaticToSaxon.reflectGetMethod(
								javaObject, "getXMLSchemaType");
						String dataType = qName.getLocalPart();
						if (dataType.equals("dateTime"))
							return xsDateTime;
						else if (dataType.equals("date"))
							return xsDate;
						else if (dataType.equals("time"))
							return xsTime;
						else if (dataType.equals("gDay"))
							return xsGDay;
						else if (dataType.equals("gMonth"))
							return xsGMonth;
						else if (dataType.equals("gMonthDay"))
							return xsGMonthDay;
						else if (dataType.equals("gYear"))
							return xsGYear;
						else if (dataType.equals("gYearMonth"))
							return xsGYearMonth;
					}
		      } catch (XQueryException ex) { throw Util.createXQException(ex, null); }
		      superClass = superClass.getSuperclass(); 
		   }
		   throw Util.createXQException(MediatorMessage.Messages, "ME1018", new Object[]{ javaObject.getClass().getName() });
		}
	}
	
	/**
	 * Maps an XQJ base type to the internal built-in id, and is the inverse of
	 * enumBuildInType2XQJItemType over XQJ values 1 to 48. For example, 12 maps to 19, the id of
	 * the xsInt constant, and 19 maps back to 12. Values 49 to 51 pass checkBaseType but throw
	 * XQJ0031 here.
	 */
	static int enumXQJItemType2BuildInType(int xqjItemType) throws XQException {
		switch (xqjItemType) {
		case 1:
			return -2;
		case 2:
			return -1;
		case 3:
			return -3;
		case 4:
			return 0;
		case 5:
			return 1;
		case 6:
			return 30;
		case 7:
			return 29;
		case 8:
			return 42;
		case 9:
			return 40;
		case 10:
			return 39;
		case 11:
			return 32;
		case 12:
			return 19;
		case 13:
			return 15;
		case 14:
			return 20;
		case 15:
			return 18;
		case 16:
			return 31;
		case 17:
			return 14;
		case 18:
			return 13;
		case 19:
			return 28;
		case 20:
			return 12;
		case 21:
			return 37;
		case 22:
			return 38;
		case 23:
			return 36;
		case 24:
			return 35;
		case 25:
			return 34;
		case 26:
			return 41;
		case 27:
			return 44;
		case 28:
			return 43;
		case 29:
			return 2;
		case 30:
			return 33;
		case 31:
			return 21;
		case 32:
			return 16;
		case 33:
			return 22;
		case 34:
			return 17;
		case 35:
			return 27;
		case 36:
			return 23;
		case 37:
			return 24;
		case 38:
			return 25;
		case 39:
			return 26;
		case 40:
			return 3;
		case 41:
			return 4;
		case 42:
			return 5;
		case 43:
			return 7;
		case 44:
			return 8;
		case 45:
			return 6;
		case 46:
			return 9;
		case 47:
			return 10;
		case 48:
			return 11;
		default:
			throw Util.createXQException("XQJ0031", new Object[] { new Integer(xqjItemType) });
		}
	}

	/**
	 * Inverse of enumXQJItemType2BuildInType. The negative ids -3, -2 and -1 are the sentinels
	 * that createAttributeType and createXQTypeElementType handle without creating a built-in
	 * atomic type. Any id outside -3 to 44 throws XQJ0000.
	 */
	static int enumBuildInType2XQJItemType(int buildinItemType) throws XQException {
		switch (buildinItemType) {
		case -3:
			return 3;
		case -2:
			return 1;
		case -1:
			return 2;
		case 0:
			return 4;
		case 1:
			return 5;
		case 2:
			return 29;
		case 3:
			return 40;
		case 4:
			return 41;
		case 5:
			return 42;
		case 6:
			return 45;
		case 7:
			return 43;
		case 8:
			return 44;
		case 9:
			return 46;
		case 10:
			return 47;
		case 11:
			return 48;
		case 12:
			return 20;
		case 13:
			return 18;
		case 14:
			return 17;
		case 15:
			return 13;
		case 16:
			return 32;
		case 17:
			return 34;
		case 18:
			return 15;
		case 19:
			return 12;
		case 20:
			return 14;
		case 21:
			return 31;
		case 22:
			return 33;
		case 23:
			return 36;
		case 24:
			return 37;
		case 25:
			return 38;
		case 26:
			return 39;
		case 27:
			return 35;
		case 28:
			return 19;
		case 29:
			return 7;
		case 30:
			return 6;
		case 31:
			return 16;
		case 32:
			return 11;
		case 33:
			return 30;
		case 34:
			return 25;
		case 35:
			return 24;
		case 36:
			return 23;
		case 37:
			return 21;
		case 38:
			return 22;
		case 39:
			return 10;
		case 40:
			return 9;
		case 41:
			return 26;
		case 42:
			return 8;
		case 43:
			return 28;
		case 44:
			return 27;

		default:
			throw Util.createXQException("XQJ0000");
		}
	}
	
	/**
	 * Shared instances returned by the factory methods instead of new objects. Each wraps a
	 * built-in id that createAtomicItemTypeFromBuiltInType and enumBuildInType2XQJItemType must
	 * agree on.
	 */
	static final DDXQItemType xsString 			= new DDXQItemType(XQType.createBuiltInAtomic(2));
	static final DDXQItemType xsBoolean 		= new DDXQItemType(XQType.createBuiltInAtomic(39));
	static final DDXQItemType xsByte 			= new DDXQItemType(XQType.createBuiltInAtomic(21));
	static final DDXQItemType xsShort			= new DDXQItemType(XQType.createBuiltInAtomic(20));
	static final DDXQItemType xsInt 			= new DDXQItemType(XQType.createBuiltInAtomic(19));
	static final DDXQItemType xsLong 			= new DDXQItemType(XQType.createBuiltInAtomic(18));
	static final DDXQItemType xsFloat 			= new DDXQItemType(XQType.createBuiltInAtomic(12));
	static final DDXQItemType xsDouble			= new DDXQItemType(XQType.createBuiltInAtomic(13));
	static final DDXQItemType xsHexBinary 		= new DDXQItemType(XQType.createBuiltInAtomic(41));
	static final DDXQItemType xsuntypeAtomic	= new DDXQItemType(XQType.createBuiltInAtomic(1));
	static final DDXQItemType xsDecimal 		= new DDXQItemType(XQType.createBuiltInAtomic(14));
	static final DDXQItemType xsQName 			= new DDXQItemType(XQType.createBuiltInAtomic(43));
	static final DDXQItemType xsInteger			= new DDXQItemType(XQType.createBuiltInAtomic(15));
	static final DDXQItemType xsDuration 		= new DDXQItemType(XQType.createBuiltInAtomic(28));
	static final DDXQItemType xsDayTimeDuration = new DDXQItemType(XQType.createBuiltInAtomic(30));
	static final DDXQItemType xsYearMonthDuration = new DDXQItemType(XQType.createBuiltInAtomic(29));
	static final DDXQItemType xsTime 			= new DDXQItemType(XQType.createBuiltInAtomic(33));
	static final DDXQItemType xsDate 			= new DDXQItemType(XQType.createBuiltInAtomic(32));
	static final DDXQItemType xsDateTime 		= new DDXQItemType(XQType.createBuiltInAtomic(31));
	static final DDXQItemType xsGDay 			= new DDXQItemType(XQType.createBuiltInAtomic(37));
	static final DDXQItemType xsGMonth 			= new DDXQItemType(XQType.createBuiltInAtomic(38));
	static final DDXQItemType xsGMonthDay 		= new DDXQItemType(XQType.createBuiltInAtomic(36));
	static final DDXQItemType xsGYear 			= new DDXQItemType(XQType.createBuiltInAtomic(35));
	static final DDXQItemType xsGYearMonth 		= new DDXQItemType(XQType.createBuiltInAtomic(34));
	static final DDXQItemType attribute 		= new DDXQItemType(XQType.createAttributeUntyped());
	static final DDXQItemType element 			= new DDXQItemType(XQType.createElementUntyped());
	static final DDXQItemType pi				= new DDXQItemType(XQType.createPI());
	static final DDXQItemType document			= new DDXQItemType(XQType.createDocument());
	static final DDXQItemType document_element_untyped	= new DDXQItemType(XQType.createDocument(XQType.createElementUntyped()));
	static final DDXQItemType comment			= new DDXQItemType(XQType.createComment());
	static final DDXQItemType text				= new DDXQItemType(XQType.createText());
	static final DDXQItemType item				= new DDXQItemType(XQType.createItem());
	static final DDXQItemType node				= new DDXQItemType(XQType.createNode());
		
	/**
	 * Schema element and schema attribute types are not supported. 
	 * 
	 * @return false
	 */
	public boolean isSchemaElement() {
		return false;
	}
	
	/**
	 * Schema element and schema attribute types are not supported. 
	 * 
	 * @return false
	 */
	public boolean isSchemaAttribute() {
		return false;
	}

}
