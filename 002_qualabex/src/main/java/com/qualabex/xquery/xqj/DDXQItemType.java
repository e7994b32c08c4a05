/*
 * Adapts the engine's internal XQType to the XQJ XQItemType interface and converts values in both
 * directions. Each instance wraps a cloned XQType of occurrence ONE, and its accessors derive the
 * kind, base type, node name and type name from it, throwing XQJ errors for kinds where an
 * accessor does not apply. Static factories build item types from XQJ base-type codes, from any
 * foreign XQItemType, from engine items and from plain Java or DOM objects. For common types they
 * reuse the shared singletons declared at the end of the class. Two switch tables translate
 * between XQJ base-type codes and BuiltInType ids. Factories that take a type name compare it with
 * the name the built type reports and throw XQJ0034 on a mismatch.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.StaticFromSaxon;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.conversion.Utils;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.typing.Quantifier;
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

	/**
	 * The wrapped type. It is never reassigned, and getXQType hands it out as is.
	 */
	private final XQType _type;

	/**
	 * Every instance passes through here, the static singletons included, so this assert covers
	 * all of them when assertions are enabled. Storing a clone means this instance does not hold
	 * the caller's XQType object.
	 */
	DDXQItemType(XQType type) {
		assert type.getOccurrence() == Quantifier.ONE;
		_type = (XQType) type.clone();
	}

	/**
	 * Returns the wrapped instance itself rather than a clone, so every user of a shared singleton
	 * sees the same object.
	 */
	XQType getXQType() {
		return _type;
	}

	/**
	 * Derives the XQJ kind in a fixed order: unions first, then node kinds, then atomic, then
	 * generic item. The accessors below call this first to decide whether they apply, so changing
	 * it changes which of them throw.
	 */
	public int getItemKind() {
		// A union has no single node kind, so it is reported by the widest kind it fits: node()
		// when isNode holds for it, otherwise item().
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
					// A document type that carries a content sequence is reported as the separate
					// document-element kind. getBaseType, getNodeName and getTypeName then read
					// the element through getContentSequence.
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
				default:
					// Reached only for an unknown node kind. With assertions off, control leaves
					// the switch and reaches the final return.
					assert false : "This is not a nodekind";
				}
			} else if (_type.isAtomicType()) {
				return XQITEMKIND_ATOMIC;
			} else if (_type.isItem()) {
				return XQITEMKIND_ITEM;
			}
		}
		assert false : "Not a handled type";
		// -1 is not an XQJ item kind. Accessors that compare the kind against the kinds they
		// accept treat it as invalid and throw; getBaseType, for example, raises XQJ0077.
		return -1;
	}

	public String toString() {
		return _type.toString();
	}

	/**
	 * An item type is its own item type, because every instance describes exactly one item.
	 */
	public XQItemType getItemType() {
		return this;
	}

	/**
	 * Only the four kinds that carry a schema type are accepted. The schema type's base built-in
	 * id is mapped back to an XQJ XQBASETYPE code through enumBuildInType2XQJItemType.
	 */
	public int getBaseType() throws XQException {
		int kind = getItemKind();
		if (!((kind == XQITEMKIND_DOCUMENT_ELEMENT) || (kind == XQITEMKIND_ELEMENT)
				|| (kind == XQITEMKIND_ATTRIBUTE) || (kind == XQITEMKIND_ATOMIC))) {
			throw Util.createXQException("XQJ0077"); /* invalid for this ItemKind */
		}

		// For the document-element kind, the base type reported is that of the element inside the
		// document, not of the document itself.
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

	/**
	 * This value is fixed because the constructor asserts that the wrapped type has occurrence
	 * ONE.
	 */
	public int getItemOccurrence() {
		return OCC_EXACTLY_ONE;
	}

	/**
	 * Applies to the element, attribute and document-element kinds; for document-element it reads
	 * the name of the content element. The engine QName is converted with Util.createQName.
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

		// A null name and a name whose local part is "*" are both wildcards, and both return null
		// instead of a QName.
		if (qname == null)
			return null;
		String local = qname.getLocalPart();
		if ((local != null) && local.equals("*"))
			return null;
		return Util.createQName(qname);
	}

	/**
	 * Accepts the same four kinds as getBaseType. A missing schema type on the document-element
	 * path, or a missing name on either path, raises XQJ0000 rather than returning null. The
	 * factories below call this on each type they build to compare it with a caller's name, so an
	 * exception here surfaces from those factories.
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

	/**
	 * Only the PI kind has a target; for it, the target stored in the XQPIType is returned as is.
	 */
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
		// A foreign XQItemType is first rebuilt as a DDXQItemType so that both sides are internal
		// types. typeMatch then receives this type first and the given type second; keep that
		// order when changing the call.
		DDXQItemType otherType = createDDXQItemType(otherItemType);
		return XQType.typeMatch(_type, otherType.getXQType());
	}

	/**
	 * Returns the internal {@code XQType} of the given item type, or null if the item type is null.
	 */
	static XQType getXQTypeFromXQItemType(XQItemType itemType) throws XQException {
		if (itemType == null)
			return null;
		// Uses createDDXQItemType, so a foreign implementation goes through the same rebuild and
		// type-name check as everywhere else.
		DDXQItemType ddItemType = createDDXQItemType(itemType);
		return ddItemType.getXQType();
	}

	/**
	 * <p>
	 * Throws an exception if the occurrence is invalid.
	 */
	static void checkOccurence(int occurence) throws XQException {
		// Accepts codes 1 to 4 inclusive. Zero, negative numbers and larger values raise XQJ0028.
		if ((occurence < 1) || (4 < occurence))
			throw Util.createXQException("XQJ0028");
	}

	/**
	 * <p>
	 * Throws an exception if baseType is not a valid XQJ base type.
	 */
	static void checkBaseType(int baseType) throws XQException {
		// The accepted range is 1 to 51 inclusive and is checked only numerically, so any code in
		// that range passes whatever its kind. The offending value goes into the message arguments
		// as an Integer.
		if ((baseType < 1) || (51 < baseType)) {
			throw Util.createXQException("XQJ0031", new Object[] { new Integer(baseType) });
		}
	}

	/**
	 * <p>
	 * Throws an exception if baseType is not an atomic type.
	 */
	static void checkAtomicType(int baseType) throws XQException {
		// Defers to isAtomicType. A list code such as XQBASETYPE_IDREFS fails here but passes
		// checkAnySimpleType.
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
		// Every atomic code counts as simple. The switch then adds anySimpleType itself and the
		// three list types IDREFS, ENTITIES and NMTOKENS, which are simple but not atomic.
		if (isAtomicType(baseType))
			return true;

		switch (baseType) {
		case XQItemType.XQBASETYPE_ANYSIMPLETYPE:
		case XQItemType.XQBASETYPE_IDREFS:
		case XQItemType.XQBASETYPE_ENTITIES:
		case XQItemType.XQBASETYPE_NMTOKENS:
			return true;

		default:
			return false;
		}
	}

	// utility to check whether an XQJ builtInTypeId is an atomic type
	static boolean isAtomicType(int baseType) throws XQException {
		// Lists each atomic XQJ base type explicitly. UNTYPED, ANYTYPE, anySimpleType and the list
		// types fall to the default and return false. A new atomic code must be added here and to
		// both enum tables.
		switch (baseType) {
		case XQItemType.XQBASETYPE_ANYATOMICTYPE:
		case XQItemType.XQBASETYPE_UNTYPEDATOMIC:
		case XQItemType.XQBASETYPE_DAYTIMEDURATION:
		case XQItemType.XQBASETYPE_YEARMONTHDURATION:
		case XQItemType.XQBASETYPE_ANYURI:
		case XQItemType.XQBASETYPE_BASE64BINARY:
		case XQItemType.XQBASETYPE_BOOLEAN:
		case XQItemType.XQBASETYPE_DATE:
		case XQItemType.XQBASETYPE_INT:
		case XQItemType.XQBASETYPE_INTEGER:
		case XQItemType.XQBASETYPE_SHORT:
		case XQItemType.XQBASETYPE_LONG:
		case XQItemType.XQBASETYPE_DATETIME:
		case XQItemType.XQBASETYPE_DECIMAL:
		case XQItemType.XQBASETYPE_DOUBLE:
		case XQItemType.XQBASETYPE_DURATION:
		case XQItemType.XQBASETYPE_FLOAT:
		case XQItemType.XQBASETYPE_GDAY:
		case XQItemType.XQBASETYPE_GMONTH:
		case XQItemType.XQBASETYPE_GMONTHDAY:
		case XQItemType.XQBASETYPE_GYEAR:
		case XQItemType.XQBASETYPE_GYEARMONTH:
		case XQItemType.XQBASETYPE_HEXBINARY:
		case XQItemType.XQBASETYPE_NOTATION:
		case XQItemType.XQBASETYPE_QNAME:
		case XQItemType.XQBASETYPE_STRING:
		case XQItemType.XQBASETYPE_TIME:
		case XQItemType.XQBASETYPE_BYTE:
		case XQItemType.XQBASETYPE_NONPOSITIVE_INTEGER:
		case XQItemType.XQBASETYPE_NONNEGATIVE_INTEGER:
		case XQItemType.XQBASETYPE_NEGATIVE_INTEGER:
		case XQItemType.XQBASETYPE_POSITIVE_INTEGER:
		case XQItemType.XQBASETYPE_UNSIGNED_LONG:
		case XQItemType.XQBASETYPE_UNSIGNED_INT:
		case XQItemType.XQBASETYPE_UNSIGNED_SHORT:
		case XQItemType.XQBASETYPE_UNSIGNED_BYTE:
		case XQItemType.XQBASETYPE_NORMALIZED_STRING:
		case XQItemType.XQBASETYPE_TOKEN:
		case XQItemType.XQBASETYPE_LANGUAGE:
		case XQItemType.XQBASETYPE_NAME:
		case XQItemType.XQBASETYPE_NCNAME:
		case XQItemType.XQBASETYPE_NMTOKEN:
		case XQItemType.XQBASETYPE_ID:
		case XQItemType.XQBASETYPE_IDREF:
		case XQItemType.XQBASETYPE_ENTITY:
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
		// The XQJ code becomes a BuiltInType id, the id selects a shared or new item type, and
		// that type's own name is compared with the caller's. Example: XQBASETYPE_INT with a null
		// typename returns the shared xsInt without any comparison. With a QName that differs from
		// xsInt's reported name, it throws XQJ0034 with the given name first and the expected name
		// second.
		int builtinBasetype = enumXQJItemType2BuildInType(xqjBasetype);
		DDXQItemType itemType = createAtomicItemTypeFromBuiltInType(builtinBasetype);
		QName ddExpectedTypeName = itemType.getTypeName();
		if ((typename != null) && (!ddExpectedTypeName.equals(typename))) {
			throw Util.createXQException("XQJ0034", new Object[]{ typename, ddExpectedTypeName });
		}		
		return itemType;
	}
	
	static DDXQItemType createAtomicItemTypeFromBuiltInType(int builtinBasetype) throws XQException {
		// Common ids return the shared singletons, so repeated calls for them return the identical
		// object. For every other id each call returns a new instance.
		switch (builtinBasetype) {
		case BuiltInType.XDT_UNTYPEDATOMIC:
			return xsuntypeAtomic;
		// This id maps to the generic item() singleton, not to an atomic type.
		case BuiltInType.ELLEFEN_JAVAOBJECT:
			return item;
		case BuiltInType.XS_STRING:
			return xsString;
		case BuiltInType.XS_BOOLEAN:
			return xsBoolean;
		case BuiltInType.XS_DECIMAL:
			return xsDecimal;
		case BuiltInType.XS_INTEGER:
			return xsInteger;
		case BuiltInType.XS_LONG:
			return xsLong;
		case BuiltInType.XS_INT:
			return xsInt;
		case BuiltInType.XS_SHORT:
			return xsShort;
		case BuiltInType.XS_BYTE:
			return xsByte;
		case BuiltInType.XS_FLOAT:
			return xsFloat;
		case BuiltInType.XS_DOUBLE:
			return xsDouble;
		case BuiltInType.XS_DURATION:
			return xsDuration;
		case BuiltInType.XS_DATETIME:
			return xsDateTime;
		case BuiltInType.XS_TIME:
			return xsTime;
		case BuiltInType.XS_DATE:
			return xsDate;
		case BuiltInType.XS_GYEARMONTH:
			return xsGYearMonth;
		case BuiltInType.XS_GYEAR:
			return xsGYear;
		case BuiltInType.XS_GMONTHDAY:
			return xsGMonthDay;
		case BuiltInType.XS_GDAY:
			return xsGDay;
		case BuiltInType.XS_GMONTH:
			return xsGMonth;
		case BuiltInType.XS_HEXBINARY:
			return xsHexBinary;
		case BuiltInType.XS_QNAME:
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
		// The base id picks the content. XDT_UNTYPED gives an untyped attribute, XS_ANYSIMPLETYPE
		// uses the one-argument createAttribute form, and any other id gives an attribute whose
		// content is that built-in atomic type. A null nodename is passed through as the wildcard.
		XQType xqType = null;
		if (builtinBasetype == BuiltInType.XDT_UNTYPED) {
			xqType = XQType.createAttributeUntyped(nodename);	
		} else if (builtinBasetype == BuiltInType.XS_ANYSIMPLETYPE) {
			xqType = XQType.createAttribute(nodename);
		} else {
			xqType = XQType.createAttribute(nodename, XQType.createBuiltInAtomic(builtinBasetype));
		}
		return new DDXQItemType(xqType);
	}
	
	/**
	 * A null attribute name stays null and so becomes the wildcard. The XQJ base code is mapped to
	 * a BuiltInType id, and typeName is then checked against the built type's name, as in
	 * createAtomicItemType.
	 */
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
		// Only an element-kind item type is accepted. A null argument or any other kind,
		// document-element included, raises XQJ0037.
		if ((documentElementType != null) && (documentElementType.getItemKind() == XQITEMKIND_ELEMENT)) {
			QName elementNodeName = documentElementType.getNodeName();
			com.qualabex.xquery.expr.QName qname = null;
			if (elementNodeName != null){
			    qname = Util.createQName(elementNodeName);
			}
			// The element type is rebuilt from the argument's name and base code rather than
			// reused, so only those two properties carry over.
			int buildinTypeID = enumXQJItemType2BuildInType(documentElementType.getBaseType());
			XQType xqType = createXQTypeElementType(qname, buildinTypeID);
			// This reads the schema type directly instead of calling getTypeName, because xqType
			// is a raw XQType and not a DDXQItemType.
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
		// Mirrors createAttributeType, with XS_ANYTYPE in place of XS_ANYSIMPLETYPE. It returns a
		// raw XQType so that createXQTypeDocumentElementType can wrap it in a document type before
		// any DDXQItemType exists.
		XQType xqType = null;
		if (builtinBasetype == BuiltInType.XDT_UNTYPED)
			xqType = XQType.createElementUntyped(nodename);
		else if (builtinBasetype == BuiltInType.XS_ANYTYPE)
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
	
	/**
	 * Converts a non-null name to an engine QName and the XQJ code to a BuiltInType id, builds the
	 * element type, and raises XQJ0034 if elementTypeName differs from the built type's name.
	 */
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
		// A null target is passed on to createPI unchanged. The DOM branch of
		// createDDXQItemType(Object) uses the shared pi singleton instead of calling this.
		XQType xqType = XQType.createPI(target);
		return new DDXQItemType(xqType);
	}

	/**
	 * Returns null for null and returns an instance of this class as is. Any other implementation
	 * is rebuilt by item kind from its accessor results, so only what those accessors expose
	 * survives the conversion.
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
				// The foreign type name is not passed here; it is checked once, after the switch.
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
				// The element part is first built as an element-kind DDXQItemType so that
				// createXQTypeDocumentElementType accepts it. It is then wrapped in a document
				// type and a new DDXQItemType.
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
				// Any kind code outside the handled ones raises XQJ0030 with the code as its
				// argument.
				throw Util.createXQException("XQJ0030", new Object[]{ new Integer(kind) });
			}

			// A second check for the kinds that carry a type name. For attribute and element kinds
			// the factories above have already compared the name, so this repeats the comparison.
			// For the atomic kind it is the only check, because createAtomicItemType received
			// null.
			if ((kind == XQITEMKIND_DOCUMENT_ELEMENT)
			|| (kind == XQITEMKIND_ELEMENT)
			|| (kind == XQITEMKIND_ATTRIBUTE)
			|| (kind == XQITEMKIND_ATOMIC)) {

				QName type = item.getTypeName();
				QName exceptedInputType;
				// A foreign getTypeName that throws is treated as giving no name. That skips the
				// check instead of failing the conversion.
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
		
		// With no requested type, the default is a document holding an untyped element.
		if( doctype == null){
			return document_element_untyped;
		}
		
		DDXQItemType ddxqType = createDDXQItemType(doctype);
		/* Validate the XQType for a document */
		try {
			// Checks that the converted type can describe a loaded document. The engine's
			// XQueryException is rewrapped as an XQException.
			StaticToSaxon.validateTypeForDocument(ddxqType.getXQType());
		} catch (com.qualabex.xquery.util.XQueryException e) {
			throw Util.createXQException(e, null);
		}
		
		return ddxqType;
	}
	
	static DDXQItemType createDDXQItemType(Item saxonObject) throws XQException {
		// Classifies the engine item first. Nameless node kinds return shared singletons, named
		// nodes get a fresh type built from the node's name, and atomic values go through the type
		// tables.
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
			// An empty prefix and an empty namespace URI are normalised to null before the engine
			// QName is built. A no-namespace name is then represented the same way as one built
			// from null arguments.
			if ((prefix != null) && (prefix.length() == 0))
				prefix = null;
			if ((uri != null) && (uri.length() == 0))
				uri = null;
			qname = new com.qualabex.xquery.expr.QName(prefix, localPart, uri);
			// Attributes get XDT_UNTYPEDATOMIC content whatever their annotation, which takes the
			// built-in atomic branch of createAttributeType.
			return createAttributeType(qname, BuiltInType.XDT_UNTYPEDATOMIC);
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
			// Elements keep their type annotation, converted to a BuiltInType id. XDT_UNTYPED or
			// XS_ANYTYPE selects the matching branch of createXQTypeElementType.
			return createElementType(qname,Utils.convertSaxonTypeAnnotation2BuildInType(nodeInfo.getTypeAnnotation()));
		case Constants.ITEMKIND_ATOMIC:
			// The built-in id is translated to an XQJ code here and back again inside
			// createAtomicItemType. An id missing from enumBuildInType2XQJItemType therefore fails
			// at this step with XQJ0000.
			int ddxqBuildInType = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) saxonObject);
			int basetype = enumBuildInType2XQJItemType(ddxqBuildInType);
			return createAtomicItemType(basetype, null);	
		case Constants.ITEMKIND_ITEM:
			return item;
		default:
			throw Util.createXQException("XQJ0000");			
		}
	}

	/**
	 * Maps Java values by runtime class, tested in order; the first match returns a shared
	 * singleton. Example: an Integer gives xs:int and a BigInteger gives xs:integer, while a
	 * byte[] gives xs:hexBinary. A null argument matches no instanceof test and reaches
	 * javaObject.getClass(), so callers must not pass null.
	 */
	static DDXQItemType createDDXQItemType(Object javaObject) throws XQException {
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
			case org.w3c.dom.Node.DOCUMENT_NODE:
				// Both a document and a document fragment are described as a document holding an
				// untyped element. Other DOM node types raise ME1003.
				return document_element_untyped;
			case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
				return document_element_untyped;
			default:
				throw Util.createXQException(MediatorMessage.Messages, "ME1003", null);
			}

		} else {
			// The walk starts at the superclass, because javax.xml.datatype.Duration and
			// XMLGregorianCalendar are abstract and values are instances of implementation
			// subclasses. Ancestors are matched by class name.
			Class clazz = javaObject.getClass ( );
			Class superClass = clazz.getSuperclass();
		    while ( superClass != null ) {
				try {
					String className = superClass.getName ();
					if ("javax.xml.datatype.Duration".equals(className)) {
						// For a Duration, the returned schema type name chooses one of the three
						// duration singletons. Any other answer lets the loop continue upward.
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
						// local part chooses one of the eight date and time singletons. A name
						// outside those eight keeps the loop going.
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
		      // Moves to the next ancestor until the null superclass of Object ends the loop.
		      superClass = superClass.getSuperclass(); 
		   }
		   // Any other class raises ME1018 with the object's class name.
		   throw Util.createXQException(MediatorMessage.Messages, "ME1018", new Object[]{ javaObject.getClass().getName() });
		}
	}
	
	/**
	 * Translates XQJ base-type codes to BuiltInType ids. Unknown codes raise XQJ0031 with the
	 * value, the same message checkBaseType uses. Every case has an inverse in
	 * enumBuildInType2XQJItemType, so additions belong in both tables. The list codes IDREFS,
	 * ENTITIES and NMTOKENS have no case here.
	 */
	static int enumXQJItemType2BuildInType(int xqjItemType) throws XQException {
		switch (xqjItemType) {
		case XQItemType.XQBASETYPE_UNTYPED:
			return BuiltInType.XDT_UNTYPED;
		case XQItemType.XQBASETYPE_ANYTYPE:
			return BuiltInType.XS_ANYTYPE;
		case XQItemType.XQBASETYPE_ANYSIMPLETYPE:
			return BuiltInType.XS_ANYSIMPLETYPE;
		case XQItemType.XQBASETYPE_ANYATOMICTYPE:
			return BuiltInType.XDT_ANYATOMICTYPE;
		case XQItemType.XQBASETYPE_UNTYPEDATOMIC:
			return BuiltInType.XDT_UNTYPEDATOMIC;
		case XQItemType.XQBASETYPE_DAYTIMEDURATION:
			return BuiltInType.XDT_DAYTIMEDURATION;
		case XQItemType.XQBASETYPE_YEARMONTHDURATION:
			return BuiltInType.XDT_YEARMONTHDURATION;
		case XQItemType.XQBASETYPE_ANYURI:
			return BuiltInType.XS_ANYURI;
		case XQItemType.XQBASETYPE_BASE64BINARY:
			return BuiltInType.XS_BASE64BINARY;
		case XQItemType.XQBASETYPE_BOOLEAN:
			return BuiltInType.XS_BOOLEAN;
		case XQItemType.XQBASETYPE_DATE:
			return BuiltInType.XS_DATE;
		case XQItemType.XQBASETYPE_INT:
			return BuiltInType.XS_INT;
		case XQItemType.XQBASETYPE_INTEGER:
			return BuiltInType.XS_INTEGER;
		case XQItemType.XQBASETYPE_SHORT:
			return BuiltInType.XS_SHORT;
		case XQItemType.XQBASETYPE_LONG:
			return BuiltInType.XS_LONG;
		case XQItemType.XQBASETYPE_DATETIME:
			return BuiltInType.XS_DATETIME;
		case XQItemType.XQBASETYPE_DECIMAL:
			return BuiltInType.XS_DECIMAL;
		case XQItemType.XQBASETYPE_DOUBLE:
			return BuiltInType.XS_DOUBLE;
		case XQItemType.XQBASETYPE_DURATION:
			return BuiltInType.XS_DURATION;
		case XQItemType.XQBASETYPE_FLOAT:
			return BuiltInType.XS_FLOAT;
		case XQItemType.XQBASETYPE_GDAY:
			return BuiltInType.XS_GDAY;
		case XQItemType.XQBASETYPE_GMONTH:
			return BuiltInType.XS_GMONTH;
		case XQItemType.XQBASETYPE_GMONTHDAY:
			return BuiltInType.XS_GMONTHDAY;
		case XQItemType.XQBASETYPE_GYEAR:
			return BuiltInType.XS_GYEAR;
		case XQItemType.XQBASETYPE_GYEARMONTH:
			return BuiltInType.XS_GYEARMONTH;
		case XQItemType.XQBASETYPE_HEXBINARY:
			return BuiltInType.XS_HEXBINARY;
		case XQItemType.XQBASETYPE_NOTATION:
			return BuiltInType.XS_NOTATION;
		case XQItemType.XQBASETYPE_QNAME:
			return BuiltInType.XS_QNAME;
		case XQItemType.XQBASETYPE_STRING:
			return BuiltInType.XS_STRING;
		case XQItemType.XQBASETYPE_TIME:
			return BuiltInType.XS_TIME;
		case XQItemType.XQBASETYPE_BYTE:
			return BuiltInType.XS_BYTE;
		case XQItemType.XQBASETYPE_NONPOSITIVE_INTEGER:
			return BuiltInType.XS_NONPOSITIVEINTEGER;
		case XQItemType.XQBASETYPE_NONNEGATIVE_INTEGER:
			return BuiltInType.XS_NONNEGATIVEINTEGER;
		case XQItemType.XQBASETYPE_NEGATIVE_INTEGER:
			return BuiltInType.XS_NEGATIVEINTEGER;
		case XQItemType.XQBASETYPE_POSITIVE_INTEGER:
			return BuiltInType.XS_POSITIVEINTEGER;
		case XQItemType.XQBASETYPE_UNSIGNED_LONG:
			return BuiltInType.XS_UNSIGNEDLONG;
		case XQItemType.XQBASETYPE_UNSIGNED_INT:
			return BuiltInType.XS_UNSIGNEDINT;
		case XQItemType.XQBASETYPE_UNSIGNED_SHORT:
			return BuiltInType.XS_UNSIGNEDSHORT;
		case XQItemType.XQBASETYPE_UNSIGNED_BYTE:
			return BuiltInType.XS_UNSIGNEDBYTE;
		case XQItemType.XQBASETYPE_NORMALIZED_STRING:
			return BuiltInType.XS_NORMALIZEDSTRING;
		case XQItemType.XQBASETYPE_TOKEN:
			return BuiltInType.XS_TOKEN;
		case XQItemType.XQBASETYPE_LANGUAGE:
			return BuiltInType.XS_LANGUAGE;
		case XQItemType.XQBASETYPE_NAME:
			return BuiltInType.XS_NAME;
		case XQItemType.XQBASETYPE_NCNAME:
			return BuiltInType.XS_NCNAME;
		case XQItemType.XQBASETYPE_NMTOKEN:
			return BuiltInType.XS_NMTOKEN;
		case XQItemType.XQBASETYPE_ID:
			return BuiltInType.XS_ID;
		case XQItemType.XQBASETYPE_IDREF:
			return BuiltInType.XS_IDREF;
		case XQItemType.XQBASETYPE_ENTITY:
			return BuiltInType.XS_ENTITY;
		default:
			throw Util.createXQException("XQJ0031", new Object[] { new Integer(xqjItemType) });
		}
	}

	/**
	 * The inverse of the table above, also used by getBaseType. Unknown ids raise the generic
	 * XQJ0000 rather than XQJ0031.
	 */
	static int enumBuildInType2XQJItemType(int buildinItemType) throws XQException {
		switch (buildinItemType) {
		case BuiltInType.XS_ANYSIMPLETYPE:
			return XQItemType.XQBASETYPE_ANYSIMPLETYPE;
		case BuiltInType.XDT_UNTYPED:
			return XQItemType.XQBASETYPE_UNTYPED;
		case BuiltInType.XS_ANYTYPE:
			return XQItemType.XQBASETYPE_ANYTYPE;
		case BuiltInType.XDT_ANYATOMICTYPE:
			return XQItemType.XQBASETYPE_ANYATOMICTYPE;
		case BuiltInType.XDT_UNTYPEDATOMIC:
			return XQItemType.XQBASETYPE_UNTYPEDATOMIC;
		case BuiltInType.XS_STRING:
			return XQItemType.XQBASETYPE_STRING;
		case BuiltInType.XS_NORMALIZEDSTRING:
			return XQItemType.XQBASETYPE_NORMALIZED_STRING;
		case BuiltInType.XS_TOKEN:
			return XQItemType.XQBASETYPE_TOKEN;
		case BuiltInType.XS_LANGUAGE:
			return XQItemType.XQBASETYPE_LANGUAGE;
		case BuiltInType.XS_NMTOKEN:
			return XQItemType.XQBASETYPE_NMTOKEN;
		case BuiltInType.XS_NAME:
			return XQItemType.XQBASETYPE_NAME;
		case BuiltInType.XS_NCNAME:
			return XQItemType.XQBASETYPE_NCNAME;
		case BuiltInType.XS_ID:
			return XQItemType.XQBASETYPE_ID;
		case BuiltInType.XS_IDREF:
			return XQItemType.XQBASETYPE_IDREF;
		case BuiltInType.XS_ENTITY:
			return XQItemType.XQBASETYPE_ENTITY;
		case BuiltInType.XS_FLOAT:
			return XQItemType.XQBASETYPE_FLOAT;
		case BuiltInType.XS_DOUBLE:
			return XQItemType.XQBASETYPE_DOUBLE;
		case BuiltInType.XS_DECIMAL:
			return XQItemType.XQBASETYPE_DECIMAL;
		case BuiltInType.XS_INTEGER:
			return XQItemType.XQBASETYPE_INTEGER;
		case BuiltInType.XS_NONPOSITIVEINTEGER:
			return XQItemType.XQBASETYPE_NONPOSITIVE_INTEGER;
		case BuiltInType.XS_NEGATIVEINTEGER:
			return XQItemType.XQBASETYPE_NEGATIVE_INTEGER;
		case BuiltInType.XS_LONG:
			return XQItemType.XQBASETYPE_LONG;
		case BuiltInType.XS_INT:
			return XQItemType.XQBASETYPE_INT;
		case BuiltInType.XS_SHORT:
			return XQItemType.XQBASETYPE_SHORT;
		case BuiltInType.XS_BYTE:
			return XQItemType.XQBASETYPE_BYTE;
		case BuiltInType.XS_NONNEGATIVEINTEGER:
			return XQItemType.XQBASETYPE_NONNEGATIVE_INTEGER;
		case BuiltInType.XS_UNSIGNEDLONG:
			return XQItemType.XQBASETYPE_UNSIGNED_LONG;
		case BuiltInType.XS_UNSIGNEDINT:
			return XQItemType.XQBASETYPE_UNSIGNED_INT;
		case BuiltInType.XS_UNSIGNEDSHORT:
			return XQItemType.XQBASETYPE_UNSIGNED_SHORT;
		case BuiltInType.XS_UNSIGNEDBYTE:
			return XQItemType.XQBASETYPE_UNSIGNED_BYTE;
		case BuiltInType.XS_POSITIVEINTEGER:
			return XQItemType.XQBASETYPE_POSITIVE_INTEGER;
		case BuiltInType.XS_DURATION:
			return XQItemType.XQBASETYPE_DURATION;
		case BuiltInType.XDT_YEARMONTHDURATION:
			return XQItemType.XQBASETYPE_YEARMONTHDURATION;
		case BuiltInType.XDT_DAYTIMEDURATION:
			return XQItemType.XQBASETYPE_DAYTIMEDURATION;
		case BuiltInType.XS_DATETIME:
			return XQItemType.XQBASETYPE_DATETIME;
		case BuiltInType.XS_DATE:
			return XQItemType.XQBASETYPE_DATE;
		case BuiltInType.XS_TIME:
			return XQItemType.XQBASETYPE_TIME;
		case BuiltInType.XS_GYEARMONTH:
			return XQItemType.XQBASETYPE_GYEARMONTH;
		case BuiltInType.XS_GYEAR:
			return XQItemType.XQBASETYPE_GYEAR;
		case BuiltInType.XS_GMONTHDAY:
			return XQItemType.XQBASETYPE_GMONTHDAY;
		case BuiltInType.XS_GDAY:
			return XQItemType.XQBASETYPE_GDAY;
		case BuiltInType.XS_GMONTH:
			return XQItemType.XQBASETYPE_GMONTH;
		case BuiltInType.XS_BOOLEAN:
			return XQItemType.XQBASETYPE_BOOLEAN;
		case BuiltInType.XS_BASE64BINARY:
			return XQItemType.XQBASETYPE_BASE64BINARY;
		case BuiltInType.XS_HEXBINARY:
			return XQItemType.XQBASETYPE_HEXBINARY;
		case BuiltInType.XS_ANYURI:
			return XQItemType.XQBASETYPE_ANYURI;
		case BuiltInType.XS_QNAME:
			return XQItemType.XQBASETYPE_QNAME;
		case BuiltInType.XS_NOTATION:
			return XQItemType.XQBASETYPE_NOTATION;

		default:
			throw Util.createXQException("XQJ0000");
		}
	}
	
	/**
	 * Shared instances returned by the factories for common types. Each is built once at class
	 * initialization and holds its own clone through the constructor. Because they are shared,
	 * getXQType on any of them returns the same object to every caller.
	 */
	static final DDXQItemType xsString 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_STRING));
	static final DDXQItemType xsBoolean 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BOOLEAN));
	static final DDXQItemType xsByte 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BYTE));
	static final DDXQItemType xsShort			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_SHORT));
	static final DDXQItemType xsInt 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INT));
	static final DDXQItemType xsLong 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_LONG));
	static final DDXQItemType xsFloat 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_FLOAT));
	static final DDXQItemType xsDouble			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DOUBLE));
	static final DDXQItemType xsHexBinary 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_HEXBINARY));
	static final DDXQItemType xsuntypeAtomic	= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_UNTYPEDATOMIC));
	static final DDXQItemType xsDecimal 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DECIMAL));
	static final DDXQItemType xsQName 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_QNAME));
	static final DDXQItemType xsInteger			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INTEGER));
	static final DDXQItemType xsDuration 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DURATION));
	static final DDXQItemType xsDayTimeDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_DAYTIMEDURATION));
	static final DDXQItemType xsYearMonthDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_YEARMONTHDURATION));
	static final DDXQItemType xsTime 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_TIME));
	static final DDXQItemType xsDate 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATE));
	static final DDXQItemType xsDateTime 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATETIME));
	static final DDXQItemType xsGDay 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GDAY));
	static final DDXQItemType xsGMonth 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTH));
	static final DDXQItemType xsGMonthDay 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTHDAY));
	static final DDXQItemType xsGYear 			= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEAR));
	static final DDXQItemType xsGYearMonth 		= new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEARMONTH));
	/**
	 * These node singletons carry no name. attribute and element are the untyped variants returned
	 * for DOM nodes.
	 */
	static final DDXQItemType attribute 		= new DDXQItemType(XQType.createAttributeUntyped());
	static final DDXQItemType element 			= new DDXQItemType(XQType.createElementUntyped());
	static final DDXQItemType pi				= new DDXQItemType(XQType.createPI());
	static final DDXQItemType document			= new DDXQItemType(XQType.createDocument());
	/**
	 * The default in createDDXQItemTypeForDocument, and the result for DOM document and fragment
	 * nodes.
	 */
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
