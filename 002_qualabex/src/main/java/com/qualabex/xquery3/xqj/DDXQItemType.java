/*
 * Wraps an internal XQType that describes exactly one item so it can serve as an XQJ item type,
 * answering kind, base type, node name, type name and PI target queries by inspecting the wrapped
 * type. Static factories build these wrappers from other XQJ item types, from engine Items, and
 * from Java objects and DOM nodes, returning shared static instances for common built-in atomic
 * and node types. Two integer tables, enumXQJItemType2BuildInType and enumBuildInType2XQJItemType,
 * translate in both directions between XQJ base type codes and BuiltInType ids. The factories that
 * accept a requested type name compare it with the name of the type they built and raise XQJ0034
 * when the two differ.
 */
package com.qualabex.xquery3.xqj;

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
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItemType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Every query method reads only _type; the item kind codes it reports are the ones named by the
 * local constants in createDDXQItemType(XQItemType), such as 1 for atomic, 5 for document-element
 * and 9 for a processing instruction.
 */
class 
DDXQItemType
implements XQItemType
{
	/**
	 * Holds the result of clone() on the constructor argument, not the caller's own instance;
	 * getXQType hands this object out directly, so any caller that modifies it also changes this
	 * item type, including the shared static constants.
	 */
	private final XQType _type;

	/**
	 * Creates a new <code>DDXQItemType</code> instance.
	 *
	 */
	DDXQItemType(XQType type)
	{
		// The assert only runs when assertions are enabled; otherwise a type with another
		// occurrence is wrapped without complaint.
		assert (type.getOccurrence() == Quantifier.ONE);
		// clone() is declared to return Object, hence the cast back to XQType.
		this._type = (XQType )type.clone();
	}

	/**
	 * the internal representation type
	 * @return the underlying XQType class
	 */
	XQType getXQType()
	{
		// Returns the stored instance itself; match and getXQTypeFromXQItemType rely on this to
		// reach the wrapped type.
		return this._type;
	}
	
	/**
	 * Answers the kind of <code>Item</code>s whose type are described by this <code>XQItemType</code>
	 */
	public int getItemKind()
	{
		// Unions are tested before isNode, so a node union reports 8 (node) and never reaches the
		// XQNodeType cast below, while any other union reports 7 (item).
		if(_type.isUnion())
		{
			if(_type.isNode())
			{
				return 8;
			}
			else
			{
				return 7;
			}
		}
		else if(_type.isNode())
		{
			XQNodeType nodeType = (XQNodeType )_type;

			// Maps each concrete node kind to its XQJ kind code: comment 3, text 10, processing
			// instruction 9, attribute 2, element 6, and document 4 or 5.
			switch(nodeType.getNodeKind())
			{
			 case Constants.ITEMKIND_NODE: // any node
				return 8;

			 case Constants.ITEMKIND_DOCUMENT: // document
				XQDocumentType docType = (XQDocumentType )_type;
				// A document with a content sequence counts as document-element (5); getBaseType,
				// getNodeName and getTypeName then read that content sequence in place of the
				// document type.
				if(docType.getContentSequence() != null)
				{
					return 5;
				}
				else
				{
					return 4;
				}

			 case Constants.ITEMKIND_COMMENT: // comment
				return 3;

			 case Constants.ITEMKIND_TEXT: // text
				return 10;

			 case Constants.ITEMKIND_PI: // processing instruction
				return 9;

			 case Constants.ITEMKIND_ATTRIBUTE: // attribute
				return 2;

			 case Constants.ITEMKIND_ELEMENT: // element
				return 6;

			 default:
			 // With assertions disabled, an unknown node kind leaves the switch and falls through
			 // to the final return of -1.
			 assert(false) : "This is not a nodekind";
			}
		}
		else if(_type.isAtomicType())
		{
			return 1;
		}
		else if(_type.isItem())
		{
			// A non-node, non-atomic, non-union type that is still an item, such as the generic
			// item constant, reports 7.
			return 7;
		}
		assert(false) : "Not a handled type";
		// Reachable only when assertions are disabled; -1 matches none of the kind codes accepted
		// elsewhere in this class.
		return -1;
	}

	public String toString()
	{
		return _type.toString();
	}
	
	public XQItemType getItemType()
	{
		return this;
	}

	public int getBaseType() throws XQException
	{
		// Only atomic (1), attribute (2), document-element (5) and element (6) have a base type;
		// any other kind raises XQJ0077.
		int itemKind = getItemKind();
		if ((itemKind != 5) &&
				(itemKind != 6)          &&
				(itemKind != 2)        &&
				(itemKind != 1))
		{
			throw Util.createXQException("XQJ0077"); //$NON-NLS-1$
		}

		XQSchemaType xsType;
		XQType localType = this._type;
		if(itemKind == 5)
		{
			// For a document-element type the base type comes from the element inside the
			// document, not from the document itself.
			localType = ((XQDocumentType )localType).getContentSequence();
		}
		xsType = localType.getSchemaType();
		assert (xsType != null);
		// Translates the schema type's base built-in id back into an XQJ code, e.g. XS_INTEGER
		// becomes 14; an id missing from that table raises XQJ0000.
		return enumBuildInType2XQJItemType(xsType.getBaseBuiltInTypeId());
	}

	public int getItemOccurrence()
	{
		// Returns the constant 2 for every instance; the wrapped type's own occurrence is never
		// consulted.
		return 2;
	}

	public QName getNodeName() throws XQException
	{
		int itemKind = getItemKind();
		// Unlike getBaseType, atomic types are excluded here because they carry no node name, so
		// only kinds 2, 5 and 6 pass.
		if((itemKind != 5) &&
				(itemKind != 6)          
				&&(itemKind != 2)       )
		{
			throw Util.createXQException("XQJ0078"); //$NON-NLS-1$
		}

		com.qualabex.xquery.expr.QName xqname = null;
		if(itemKind == 5)
		{
			XQType localType = ((XQDocumentType )this._type).getContentSequence();
			// Relies on the content sequence of a document-element type being an XQElemuteType, as
			// built by createXQTypeDocumentElementType.
			xqname = ((XQElemuteType )localType).getQName();
		}
		else
			xqname = ((XQElemuteType )_type).getQName();
		
		// A missing name and a local part of "*" both return null, so element(*) and an element
		// with no name look the same to the caller.
		if(xqname == null)
		{
			return null;
		}	
		
		String localPart = xqname.getLocalPart();
		if((localPart != null) && localPart.equals("*"))
		{
			return null;
		}
		else 
			return Util.createQName(xqname);
	}

	public QName getTypeName() throws XQException
	{
		int itemKind = getItemKind();
		// Accepts the same four kinds as getBaseType; everything else raises XQJ0079.
		if((itemKind != 5) &&
				(itemKind != 6)          &&
				(itemKind != 2)        &&
				(itemKind != 1))
		{
			throw Util.createXQException("XQJ0079"); //$NON-NLS-1$
		}
		com.qualabex.xquery.expr.QName typeQName = null;	
		
		if (itemKind == 5)
		{
			XQType localType = ((XQDocumentType )this._type).getContentSequence();
			XQSchemaType xqSchemaType = localType.getSchemaType();
			// A document-element whose content has no schema type cannot yield a type name, so
			// XQJ0000 is raised.
			if (xqSchemaType == null)
			{
				throw Util.createXQException("XQJ0000"); //$NON-NLS-1$
			}
			typeQName = xqSchemaType.getQName();
		}
		else 
		{
			typeQName = _type.getSchemaType().getQName();
		}
		   
		// A schema type without a QName also raises XQJ0000; the factories call this method, so
		// they fail the same way for such a type.
		if (typeQName == null)
		{
			throw Util.createXQException("XQJ0000"); //$NON-NLS-1$
		}
		// Util.createQName converts the internal QName into a javax.xml.namespace.QName for the
		// XQJ caller.
		return Util.createQName(typeQName);
	}

	/**
	 * This method and the four boolean queries below return constants for every instance: no
	 * schema URI, never anonymous, never nillable, never schema-element or schema-attribute.
	 */
	public URI getSchemaURI()
	{
		return null;
	}


	public boolean isAnonymousType()
	{
		return false;
	}

	public boolean isElementNillable()
	{
		return false;
	}

	public boolean isSchemaElement()
	{
		return false;
	}
	
	public boolean isSchemaAttribute()
	{
		return false;
	}

	public String getPIName() throws XQException
	{
		int itemKind = getItemKind();
		// Only the processing-instruction kind (9) has a target; any other kind raises XQJ0080.
		if (itemKind != 9)
		{
			throw Util.createXQException("XQJ0080"); //$NON-NLS-1$
		}
		return ((XQPIType )this._type).getTarget();
	}

	boolean match(XQItemType itemType) throws XQException
	{
		// itemType must not be null: createDDXQItemType returns null for it, and the next line
		// would then dereference that null.
		DDXQItemType ddXQItemType = DDXQItemType.createDDXQItemType(itemType);
		// This item type is passed as the first argument to typeMatch and the given type as the
		// second.
		return XQType.typeMatch(this.getXQType(), ddXQItemType.getXQType());
	}

	static XQType getXQTypeFromXQItemType(XQItemType xqJItemType) throws XQException
	{
		// Unlike match, a null argument is accepted here and yields null.
		if(xqJItemType == null)
		{
			return null;
		}
		DDXQItemType ddXQJItemType = DDXQItemType.createDDXQItemType(xqJItemType);
		return ddXQJItemType.getXQType();
	}

	// static XQItemType constants, which is a wrapper of buildintypes for single atomic items
	static final DDXQItemType xsString = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_STRING));
	static final DDXQItemType xsBoolean = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BOOLEAN));
	static final DDXQItemType xsByte = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_BYTE));
	static final DDXQItemType xsShort = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_SHORT));
	static final DDXQItemType xsInt = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INT));
	static final DDXQItemType xsLong = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_LONG));
	static final DDXQItemType xsFloat = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_FLOAT));
	static final DDXQItemType xsDouble = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DOUBLE));
	static final DDXQItemType xsHexBinary = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_HEXBINARY));
	static final DDXQItemType xsuntypeAtomic = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_UNTYPEDATOMIC));
	static final DDXQItemType xsDecimal = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DECIMAL));
	static final DDXQItemType xsQName = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_QNAME));
	static final DDXQItemType xsInteger = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_INTEGER));
	static final DDXQItemType xsDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DURATION));
	static final DDXQItemType xsDayTimeDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_DAYTIMEDURATION));
	static final DDXQItemType xsYearMonthDuration = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XDT_YEARMONTHDURATION));
	static final DDXQItemType xsTime = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_TIME));
	static final DDXQItemType xsDate = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATE));
	static final DDXQItemType xsDateTime = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_DATETIME));
	static final DDXQItemType xsGDay = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GDAY));
	static final DDXQItemType xsGMonth = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTH));
	static final DDXQItemType xsGMonthDay = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GMONTHDAY));
	static final DDXQItemType xsGYear = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEAR));
	static final DDXQItemType xsGYearMonth = new DDXQItemType(XQType.createBuiltInAtomic(BuiltInType.XS_GYEARMONTH));
	
	/**
	 * These node constants carry no node name; document reports kind 4, while
	 * document_element_untyped wraps an untyped element and reports kind 5.
	 */
	static final DDXQItemType attribute = new DDXQItemType(XQType.createAttributeUntyped());
	static final DDXQItemType element = new DDXQItemType(XQType.createElementUntyped());
	static final DDXQItemType pi = new DDXQItemType(XQType.createPI());
	static final DDXQItemType document = new DDXQItemType(XQType.createDocument());
	static final DDXQItemType document_element_untyped = new DDXQItemType(XQType.createDocument(XQType.createElementUntyped()));
	static final DDXQItemType comment = new DDXQItemType(XQType.createComment());
	static final DDXQItemType text = new DDXQItemType(XQType.createText());
	static final DDXQItemType item = new DDXQItemType(XQType.createItem());
	static final DDXQItemType node = new DDXQItemType(XQType.createNode());

	/**
	 * This function checks the type occurence input from xqj
	 * @param xqj_occurence
	 * @throws XQException
	 */
	static void checkOccurence(int xqj_occurence) throws XQException
	{
		// Accepts the inclusive range 1 to 4; for example 0 or 5 raise XQJ0028.
		if(1<=xqj_occurence && 4>=xqj_occurence)
		{
			// pass
		}
		else{
			 throw Util.createXQException("XQJ0028"); //$NON-NLS-1$
		 }
	}

	/**
	 * it includes xqj types defined from 1-52
	 * @param xqj_item_base_type
	 * @throws XQException
	 */
	static void checkBaseType(int xqj_item_base_type) throws XQException
	{
		// The range 1 to 52 is wider than what enumXQJItemType2BuildInType maps, so a value such
		// as 2 or 50 passes here but raises XQJ0031 when converted.
		if(1<=xqj_item_base_type && 52>=xqj_item_base_type)
			; // pass
		else
			throw Util.createXQException("XQJ0031", new Object[]{new Integer(xqj_item_base_type)}); //$NON-NLS-1$
	}

	/**
	 * it includes xqj types defined from 5-49
	 * @param xqj_atomic_base_type
	 * @throws XQException
	 */
	static void checkAtomicType(int xqj_atomic_base_type) throws XQException
	{
		// Delegates to isAtomicType, which accepts exactly the codes 5 to 49.
		if(isAtomicType(xqj_atomic_base_type)){
			; // pass
		}
		else
			throw Util.createXQException("XQJ0033"); //$NON-NLS-1$
	}
	
	/**
	 * @param xqj_basetype
	 * @throws XQException
	 */
	static void checkAnySimpleType(int xqj_basetype) throws XQException{
		// Raises XQJ0059 for any code that isAnySimpleType rejects, such as 1 or 3.
		if(!isAnySimpleType(xqj_basetype))
			throw Util.createXQException("XQJ0059");
	}
	
	static boolean isAnySimpleType(int xqj_basetype)throws XQException{
		// Simple types are the atomic codes 5 to 49 plus 4, 50, 51 and 52; of those four, only 4
		// (XS_ANYSIMPLETYPE) has an entry in enumXQJItemType2BuildInType.
		if(isAtomicType(xqj_basetype))
			return true;
		else{
			switch (xqj_basetype)
			{
			 case 4:
			 case 50:
			 case 51:
			 case 52:
					return true;				
			 default:
					return false;
			}
		}
	}

	static boolean isAtomicType(int xqj_atomic_base_type) throws XQException
	{
			// Equivalent to the range test 5 to 49; nothing in the body throws despite the throws
			// clause.
			switch(xqj_atomic_base_type)
			{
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
			 case 49:
				return true;
			default:
			return false;
		}
	}

	/**
	 * it creates single atomic type
	 * @param xqj_item_base_type
	 * @param xqj_type_name
	 * @return
	 * @throws XQException
	 */
	static DDXQItemType createAtomicItemType(int xqj_item_base_type, QName xqj_type_name) throws XQException
	{
		// Unmapped codes raise XQJ0031 here; for example 14 maps to XS_INTEGER, and the next line
		// then returns the shared xsInteger constant.
		int buildin_baseType = enumXQJItemType2BuildInType(xqj_item_base_type);	
		DDXQItemType constructed_type = createAtomicItemTypeFromBuiltInType(buildin_baseType);
		// The requested name must equal the built-in type's own name; for code 14 only the name of
		// the XS_INTEGER schema type passes, otherwise XQJ0034 reports both names. A null name
		// skips the check.
		QName constructed_type_name = constructed_type.getTypeName();
		if (xqj_type_name != null && !constructed_type_name.equals(xqj_type_name))
		{
			throw Util.createXQException("XQJ0034", new Object[]{xqj_type_name, constructed_type_name}); //$NON-NLS-1$
		}
		return constructed_type;
	}
	
	/**
	 * it creates build-in saxon atomic type which maps the returned xqj type
	 * 
	 * @param dd_item_base_type built-in base type
	 * @return xqj item type
	 * @throws XQException XQException
	 */
	static DDXQItemType createAtomicItemTypeFromBuiltInType(int dd_item_base_type) throws XQException
	{
		// Built-in ids that have a static constant return that shared instance, so repeated calls
		// give the same object; any other id, e.g. XS_ANYURI, gets a new wrapper on every call.
		switch(dd_item_base_type)
		{
			case BuiltInType.XDT_UNTYPEDATOMIC:
				return xsuntypeAtomic;
			case BuiltInType.XS_STRING:
				return xsString;
			case BuiltInType.XS_DOUBLE: 
				return xsDouble;
			case BuiltInType.XS_FLOAT: 
				return xsFloat;
			case BuiltInType.XS_BYTE: 
				return xsByte;
			case BuiltInType.XS_SHORT: 
				return xsShort;
			case BuiltInType.XS_INT: 
				return xsInt;
			case BuiltInType.XS_LONG: 
				return xsLong;
			case BuiltInType.XS_DECIMAL: 
				return xsDecimal;
			case BuiltInType.XS_INTEGER: 
				return xsInteger;
			case BuiltInType.XS_BOOLEAN: 
				return xsBoolean;
			case BuiltInType.XS_HEXBINARY: 
				return xsHexBinary;
			case BuiltInType.XS_QNAME: 
				return xsQName;
			case BuiltInType.XS_DURATION: 
				return xsDuration;
			case BuiltInType.XS_TIME: 
				return xsTime;
			case BuiltInType.XS_DATE: 
				return xsDate;
			case BuiltInType.XS_DATETIME: 
				return xsDateTime;
			case BuiltInType.XS_GDAY: 
				return xsGDay;
			case BuiltInType.XS_GMONTH: 
				return xsGMonth;
			case BuiltInType.XS_GMONTHDAY: 
				return xsGMonthDay;
			case BuiltInType.XS_GYEAR: 
				return xsGYear;
			case BuiltInType.XS_GYEARMONTH: 
				return xsGYearMonth;
			// ELLEFEN_JAVAOBJECT maps to the generic item constant, so its getItemKind reports 7
			// rather than 1.
			case BuiltInType.ELLEFEN_JAVAOBJECT: 
				return item;

			default:
				return new DDXQItemType(XQType.createBuiltInAtomic(dd_item_base_type));
		}
	}
		  
	/**
	 * it creates XQType for an attribute
	 * 
	 * @param xqj_node_qname name of node
	 * @param xqj_node_type built-in type of node (-2 untyped, -3 any)
	 * @return 
	 * @throws XQException 
	 */
	static DDXQItemType createAttributeType(com.qualabex.xquery.expr.QName xqj_node_qname, int xqj_node_type) throws XQException
	{
		XQType newType = null;
		// Three cases: untyped attribute, attribute of any simple type, or attribute whose content
		// is the given atomic built-in type, such as XDT_UNTYPEDATOMIC for attributes read from
		// engine items.
		if(xqj_node_type == BuiltInType.XDT_UNTYPED)
		{
			newType = XQType.createAttributeUntyped(xqj_node_qname);
		}
		else if(xqj_node_type == BuiltInType.XS_ANYSIMPLETYPE)
		{
			newType = XQType.createAttribute(xqj_node_qname);
		}
		else 
		{
			XQType contentType = XQType.createBuiltInAtomic(xqj_node_type);
			newType = XQType.createAttribute(xqj_node_qname, contentType);
		}
		return new DDXQItemType(newType); 
	}

	/**
	 * it createas build-in saxon attribute type which maps the returned xqj type
	 * 
	 * @param xqj_node_qname xqj qname of node
	 * @param xqj_node_type type of node
	 * @return ddxq item type
	 * @throws XQException XQException
	 */
	static DDXQItemType createAttributeType(QName xqj_node_qname, int xqj_node_type, QName xqj_type_name, URI xqj_uri) throws XQException
	{
		// A null XQJ name becomes a null internal name, which getNodeName later reports as null
		// again.
		com.qualabex.xquery.expr.QName node_qname = (xqj_node_qname == null)?null:(Util.createQName(xqj_node_qname));
		// For example, code 1 becomes XDT_UNTYPED and yields an untyped attribute, 4 becomes
		// XS_ANYSIMPLETYPE, and 30 gives XS_STRING content.
		int buildin_baseType = enumXQJItemType2BuildInType(xqj_node_type);
		DDXQItemType constructed_type = createAttributeType(node_qname, buildin_baseType);

		// The name check works as in createAtomicItemType, except that here it compares against
		// the attribute's schema type.
		QName constructed_type_name = constructed_type.getTypeName();
		if (xqj_type_name != null && !constructed_type_name.equals(xqj_type_name))
		{
			throw Util.createXQException("XQJ0034", new Object[]{xqj_type_name, constructed_type_name}); //$NON-NLS-1$
		}
		return constructed_type;
	}

	/**
	 * it creates XQType from build-in type for the document element
	 * @param xqjType XQItemType of a element
	 * @return XQType something came from xqjType
	 * @throws XQException xqexception
	 */
	static XQType createXQTypeDocumentElementType(XQItemType xqjType) throws XQException{
		// Only an element item type (kind 6) can become document content; null and every other
		// kind raise XQJ0037.
		if (xqjType == null || xqjType.getItemKind() != 6)
		{
			throw Util.createXQException("XQJ0037"); //$NON-NLS-1$
		}
		QName node_qname = xqjType.getNodeName();
		com.qualabex.xquery.expr.QName real_qname = (node_qname == null)?null:(Util.createQName(node_qname));
		// The element's XQJ base type code is turned back into a built-in id so the element type
		// can be rebuilt in internal form.
		int buildin_baseType = enumXQJItemType2BuildInType(xqjType.getBaseType());

		XQType elementType = createXQTypeElementType(real_qname, buildin_baseType);
		// The constructed name comes from the schema type of the rebuilt element, and it is
		// checked against the element's own type name.
		QName constructed_type_name = Util.createQName(elementType.getSchemaType().getQName());

		QName xqj_type_name = xqjType.getTypeName();
		if (xqj_type_name != null && !constructed_type_name.equals(xqj_type_name))
		{
			throw Util.createXQException("XQJ0034", new Object[]{xqj_type_name, constructed_type_name}); //$NON-NLS-1$
		}
		// Wrapping the element in a document type gives it a content sequence, so getItemKind
		// reports 5 for the result.
		return XQType.createDocument(elementType);
	}
	
	/**
	 * it creates XQType for an element
	 *
	 * @param node_qname
	 * @param buildin_type built-in type of node (-2 untyped, -1 any)
	 * @return
	 */
	static XQType createXQTypeElementType(com.qualabex.xquery.expr.QName node_qname, int buildin_type)
	{
		
		XQType newType = null;
		// Mirrors createAttributeType, with XS_ANYTYPE as the unconstrained case in place of
		// XS_ANYSIMPLETYPE.
		if(buildin_type == BuiltInType.XDT_UNTYPED)
		{
			newType = XQType.createElementUntyped(node_qname);
		}
		else if(buildin_type == BuiltInType.XS_ANYTYPE)
		{
			newType = XQType.createElement(node_qname);
		}
		else 
		{
			// Any other built-in id becomes the element's content type, e.g. XS_INT produces an
			// element typed with xs:int.
			XQType basetype = XQType.createBuiltInAtomic(buildin_type);
			newType = XQType.createElement(node_qname, basetype);
		}
		return newType;
	}


	/**
	 * it creates build-in saxon element type which maps the xqj return type
	 * 
	 * @param node_qname node qname
	 * @param dd_base_type dd type
	 * @return ddxq item type
	 * @throws XQException xqexception
	 */
	static DDXQItemType createElementType(com.qualabex.xquery.expr.QName node_qname, int dd_base_type)throws XQException
	{
		return new DDXQItemType(createXQTypeElementType(node_qname,dd_base_type)); 
	}

	/**
	 * it createas build-in saxon element type which maps the returned xqj type
	 * 
	 * @param xqj_node_qname xqj qname of node
	 * @param xqj_node_type type of node
	 * @param xqj_type_name xqj type name
	 * @param URI URI
	 * @param nill allow null
	 * @return ddxq item type
	 * @throws XQException XQException
	 */
	static DDXQItemType createElementType(QName xqj_node_qname, int xqj_node_type, QName xqj_type_name, URI URI, boolean nill) throws XQException
	{
		// The URI and nill arguments are not read in this body; only the name, the base type and
		// the requested type name shape the result.
		com.qualabex.xquery.expr.QName node_qname = (xqj_node_qname == null)?null:(Util.createQName(xqj_node_qname));
		int buildin_baseType = enumXQJItemType2BuildInType(xqj_node_type);
		DDXQItemType constructed_type = createElementType(node_qname, buildin_baseType);
		QName constructed_type_name = constructed_type.getTypeName();
		if (xqj_type_name != null && !constructed_type_name.equals(xqj_type_name))
		{
			throw Util.createXQException("XQJ0034", new Object[]{xqj_type_name, constructed_type_name}); //$NON-NLS-1$
		}
		return constructed_type;
	}

	/**
	 * it creates XQType for any kind of pi
	 * 
	 * @param piTarget pi target
	 * @return DDXQItemType
	 * @throws XQException XQException
	 */
	static DDXQItemType createProcessingInstructionType(String piTarget) throws XQException{
		XQType newType = XQType.createPI(piTarget);
		return new DDXQItemType(newType); 
	}
	
	/**
	 * it creates various types for DDXQItemType
	 * @param xqj_item input xqj type
	 * @return returned xqj type
	 * @throws XQException xqexception
	 */
	static DDXQItemType createDDXQItemType(XQItemType xqj_item)throws XQException{
		// Null gives null, and instances of this class are returned unchanged without any further
		// checks.
		if (xqj_item == null){
			return null;
		}
		if (xqj_item instanceof DDXQItemType)
		{
			return (DDXQItemType )xqj_item;
		}
		DDXQItemType newType = null;
		// The kind is read from the foreign object, and the local constants below name the XQJ
		// kind codes used by the switch.
		int kind=xqj_item.getItemKind();
		final int atomictype = 1;
		final int attribute = 2;
		final int comment = 3;
		final int document = 4;
		final int documentelement = 5;
		final int element = 6;
		final int item = 7;
		final int node = 8;
		final int pi = 9;
		final int text = 10;
		switch(kind){
		 case atomictype:
			newType = createAtomicItemType(xqj_item.getBaseType(), null);
			break;
		 case attribute:        
			newType = createAttributeType(xqj_item.getNodeName(),xqj_item.getBaseType(),xqj_item.getTypeName(),xqj_item.getSchemaURI());
			break;
		 case comment:        
			newType = DDXQItemType.comment;
			break;
		 case document:        
			newType = DDXQItemType.document;
			break;
		 case documentelement:        
			// The foreign document-element item reports the inner element's name and types, so an
			// element type is built first, and createXQTypeDocumentElementType then re-reads it as
			// kind 6 and wraps it in a document.
			newType = new DDXQItemType(createXQTypeDocumentElementType(createElementType(xqj_item.getNodeName(),xqj_item.getBaseType(),xqj_item.getTypeName(),xqj_item.getSchemaURI(),xqj_item.isElementNillable())));
			break;
		 case element:        
			newType = createElementType(xqj_item.getNodeName(),xqj_item.getBaseType(),xqj_item.getTypeName(),xqj_item.getSchemaURI(),xqj_item.isElementNillable());
			break;
		 case item:        
			newType = DDXQItemType.item;
			break;
		 case node:        
			newType = DDXQItemType.node;
			break;
		 case pi:        
			// The foreign item's PI target is copied into a new processing-instruction type.
			newType =  createProcessingInstructionType(xqj_item.getPIName());
			break;
		 case text:        
			newType = DDXQItemType.text;
			break;
		 default:
			throw Util.createXQException("XQJ0030",  new Object[]{new Integer(kind)}); //$NON-NLS-1$
		}
			
		//compare the name with typename
		if (kind == documentelement || kind == element || kind == attribute || kind == atomictype)
		{
			// This call can itself raise XQJ0000 when the built type has no schema type name.
			QName constructed_type_name = newType.getTypeName();
			QName xqj_type_name = null;
			try{
				// A foreign getTypeName that throws leaves xqj_type_name null, so the comparison
				// is skipped.
				xqj_type_name = xqj_item.getTypeName();
			}
			catch(XQException exp){
				// no type name available, nothing to compare
			}
			if (xqj_type_name != null && !constructed_type_name.equals(xqj_type_name))
			{
				throw Util.createXQException("XQJ0034", new Object[]{xqj_type_name, constructed_type_name}); //$NON-NLS-1$
			}
		}
		return newType;
	}
	
	/**
	 * new method create item type for document node
	 * @param type
	 * @return
	 * @throws XQException
	 */
	static XQItemType createDDXQItemTypeForDocument(XQItemType type) throws XQException
	{
		// A null input defaults to a document node containing an untyped element.
		if (type == null){
			return DDXQItemType.document_element_untyped;
		}
		DDXQItemType dType = createDDXQItemType(type);
		try
		{	
			// Validation either passes and dType is returned unchanged, or it throws an
			// XQueryException that is converted into an XQException.
			StaticToSaxon.validateTypeForDocument(dType.getXQType());
			return dType;
		}
		catch(XQueryException xqueryException)
		{
			throw Util.createXQException(xqueryException, null);
		}
	}
	
	/**
	 * creates the item type describing a Saxon item
	 * @param saxonItem
	 * @return
	 * @throws XQException
	 */
	static DDXQItemType createDDXQItemType(Item saxonItem) throws XQException{
		// item kinds as reported by StaticFromSaxon.getItemKind
		final int node = 0;
		final int document = 1;
		final int comment = 2;
		final int text = 3;
		final int pi = 4;
		final int attribute = 5;
		final int element = 6;
		final int atomictype = 7;
		final int item = 8;

		String prefix = null;
		String localname = null;
		String URI = null;
		NodeInfo saxonNodeInfo = null;
		com.qualabex.xquery.expr.QName qname = null;
		// These kind codes differ from the XQJ codes used elsewhere in this class, e.g. element is
		// 6 in both, but node is 0 here and 8 in XQJ.
		int kind = StaticFromSaxon.getItemKind(saxonItem);

		switch(kind)
		{
		 case node:
			return DDXQItemType.node;

		 case atomictype:
				// The atomic value's built-in id goes to an XQJ code and back through
				// createAtomicItemType, so common types resolve to the shared constants; an id
				// missing from either table raises XQJ0000 or XQJ0031.
				int ddxq_item_base_type = Utils.convertSaxonAtomicType2BuildInType((AtomicValue )saxonItem);
				int xqj_item_base_type = enumBuildInType2XQJItemType(ddxq_item_base_type);
				return createAtomicItemType(xqj_item_base_type, null);
			
		 case comment:        
				return DDXQItemType.comment;		

		 case document:        
			return DDXQItemType.document;

		 case element:        
			saxonNodeInfo = (NodeInfo )saxonItem;
			
			prefix = saxonNodeInfo.getPrefix();
			localname = saxonNodeInfo.getLocalPart();
			URI = saxonNodeInfo.getURI();
			// Empty prefix and namespace strings are normalised to null before the QName is built,
			// so a node in no namespace gets a null URI.
			if(prefix != null && prefix.length() == 0)
			{
				prefix = null;
			}
			if(URI != null && URI.length() == 0)
			{
				URI = null;
			}
			qname = new com.qualabex.xquery.expr.QName(prefix, localname, URI);
			// The element's type annotation picks the untyped, any-type or specific atomic branch
			// in createXQTypeElementType.
			int tmp = Utils.convertSaxonTypeAnnotation2BuildInType(saxonNodeInfo.getTypeAnnotation());
			return createElementType(qname, tmp);

		case attribute:
			saxonNodeInfo = (NodeInfo )saxonItem;
			
			prefix = saxonNodeInfo.getPrefix();
			localname = saxonNodeInfo.getLocalPart();
			URI = saxonNodeInfo.getURI();
			if(prefix != null && prefix.length() == 0)
			{
				prefix = null;
			}
			if(URI != null && URI.length() == 0)
			{
				URI = null;
			}
			qname = new com.qualabex.xquery.expr.QName(prefix, localname, URI);
			
			// Attributes always get XDT_UNTYPEDATOMIC content here, whatever their annotation,
			// which uses the third branch of createAttributeType.
			return createAttributeType(qname, BuiltInType.XDT_UNTYPEDATOMIC);
		
		 case pi:        
			saxonNodeInfo = (NodeInfo )saxonItem;
			// The node's local part serves as the processing-instruction target.
			return createProcessingInstructionType(saxonNodeInfo.getLocalPart());

		 case text:        
			return DDXQItemType.text;

		 case item:
			return DDXQItemType.item;

		 default:
			throw Util.createXQException("XQJ0000"); //$NON-NLS-1$
		}
				
	}

	static DDXQItemType createDDXQItemType(Object o) throws XQException
	{
		// Boxed Java types map to fixed atomic constants, e.g. Integer to xs:int, Long to xs:long
		// and BigInteger to xs:integer, while byte[] maps to xs:hexBinary; a null argument matches
		// no test and fails at o.getClass() below with a NullPointerException.
		if(o instanceof Boolean)
		{
			return(xsBoolean);
		}
		if(o instanceof Byte)
		{
			return(xsByte);
		}
		if(o instanceof Float)
		{
			return(xsFloat);
		}
		if(o instanceof Double)
		{
			return(xsDouble);
		}
		if(o instanceof Integer)
		{
			return(xsInt);
		}
		if(o instanceof Long)
		{
			return(xsLong);
		}
		if(o instanceof Short)
		{
			return(xsShort);
		}
		if(o instanceof String)
		{
			return(xsString);
		}
		if(o instanceof BigDecimal)
		{
			return(xsDecimal);
		}
		if(o instanceof BigInteger)
		{
			return(xsInteger);
		}
		if(o instanceof byte[])
		{
			return(xsHexBinary);
		}
		if(o instanceof QName)
		{
			return(xsQName);
		}
		if(o instanceof Node)
		{
			Node n = (Node )o;

			// DOM documents and document fragments both map to a document containing an untyped
			// element; node types not listed, such as CDATA sections, raise ME1003.
			switch(n.getNodeType())
			{
			 case Node.ATTRIBUTE_NODE: 
				return(attribute);

			 case Node.DOCUMENT_FRAGMENT_NODE: 
				return(document_element_untyped);

			 case Node.DOCUMENT_NODE: 
				return(document_element_untyped);

			 case Node.ELEMENT_NODE: 
				return(element);

			 case Node.PROCESSING_INSTRUCTION_NODE: 
				return(pi);

			 case Node.COMMENT_NODE: 
				return(comment);

			 case Node.TEXT_NODE: 
				return(text);

			 default: 
				throw Util.createXQException(MediatorMessage.Messages,"ME1003", null);
			}
		}
		else
		{
			// The walk starts at the superclass; Duration and XMLGregorianCalendar are abstract in
			// javax.xml.datatype, so an instance's runtime class is always a subclass and the
			// match is found further up.
			Class cls = o.getClass();
			Class superCls = cls.getSuperclass();

			// walk up the hierarchy looking for the javax.xml.datatype base classes
			while(superCls != null)
			{
				try
				{
					String className = superCls.getName();
	
					// Classes are matched by name, and a duration string other than the three
					// checked lets the loop continue upward and end in ME1018.
					if("javax.xml.datatype.Duration".equals(className))
					{
						String durationType = StaticToSaxon.getSchemaTypeFromDuration(o);

						if(durationType.equals("duration"))
						{
							return xsDuration;
						}
						else if(durationType.equals("dayTimeDuration"))
						{
							return xsDayTimeDuration;
						}
						else if(durationType.equals("yearMonthDuration"))
						{
							return xsYearMonthDuration;
						}
					}
					else if("javax.xml.datatype.XMLGregorianCalendar".equals(className))
					{
						// getXMLSchemaType is called through reflection, and its local part, e.g.
						// "gYearMonth", selects the matching constant.
						QName xmlSchemaType = (QName )StaticToSaxon.reflectGetMethod(o, "getXMLSchemaType");
						String calendarType = xmlSchemaType.getLocalPart();
						if(calendarType.equals("dateTime"))
						{
							return xsDateTime;
						}
						else if (calendarType.equals("date"))
						{
							return xsDate;
						}
						else if (calendarType.equals("time"))
						{
							return xsTime;
						}
						else if (calendarType.equals("gDay"))
						{
							return  xsGDay;
						}
						else if (calendarType.equals("gMonth"))
						{
							return  xsGMonth;
						}
						else if (calendarType.equals("gMonthDay"))
						{
							return  xsGMonthDay;
						}
						else if (calendarType.equals("gYear"))
						{
							return  xsGYear;
						}
						else if (calendarType.equals("gYearMonth"))
						{
							return  xsGYearMonth;
						}
					}
				}
				catch(XQueryException xqueryException)
				{
					throw Util.createXQException(xqueryException,null);
				}
				// Moves one level up; the loop ends after java.lang.Object, whose superclass is
				// null.
				cls = superCls;
				superCls = cls.getSuperclass();
			}
		}
		// Reached for any other class, e.g. java.util.Date, whose only superclass is Object, and
		// the error reports the class name.
		throw Util.createXQException(MediatorMessage.Messages,"ME1018", new Object[]{o.getClass().getName()});
	}
	
	/**
	 * maps an xqj base type or item kind to the internal built-in type id
	 * @param xqj_item_type XQJ item type
	 * @return built-in type
	 * @throws XQException if the xqj type is unknown
	 */
	static int enumXQJItemType2BuildInType(int xqj_item_type) throws XQException{
		// Codes 1, 3 and 4 map to non-atomic built-ins and 5 to 49 to atomic ones; 2 and any code
		// outside these raise XQJ0031.
		int type;
		switch(xqj_item_type){
			case 1: type = BuiltInType.XDT_UNTYPED;break;
			case 3: type = BuiltInType.XS_ANYTYPE;break;
			case 4: type = BuiltInType.XS_ANYSIMPLETYPE;break;
			case 5: type = BuiltInType.XDT_ANYATOMICTYPE;break;
			case 6: type = BuiltInType.XDT_UNTYPEDATOMIC;break;
			case 7: type = BuiltInType.XDT_DAYTIMEDURATION;break;
			case 8: type = BuiltInType.XDT_YEARMONTHDURATION;break;
			case 9: type = BuiltInType.XS_ANYURI;break;
			case 10: type = BuiltInType.XS_BASE64BINARY;break;
			case 11: type = BuiltInType.XS_BOOLEAN;break;
			case 12: type = BuiltInType.XS_DATE;break;
			case 13: type = BuiltInType.XS_INT;break;
			case 14: type = BuiltInType.XS_INTEGER;break;
			case 15: type = BuiltInType.XS_SHORT;break;
			case 16: type = BuiltInType.XS_LONG;break;
			case 17: type = BuiltInType.XS_DATETIME;break;
			case 18: type = BuiltInType.XS_DECIMAL;break;
			case 19: type = BuiltInType.XS_DOUBLE;break;
			case 20: type = BuiltInType.XS_DURATION;break;
			case 21: type = BuiltInType.XS_FLOAT;break;
			case 22: type = BuiltInType.XS_GDAY;break;
			case 23: type = BuiltInType.XS_GMONTH;break;
			case 24: type = BuiltInType.XS_GMONTHDAY;break;
			case 25: type = BuiltInType.XS_GYEAR;break;
			case 26: type = BuiltInType.XS_GYEARMONTH;break;
			case 27: type = BuiltInType.XS_HEXBINARY;break;
			case 28: type = BuiltInType.XS_NOTATION;break;
			case 29: type = BuiltInType.XS_QNAME;break;
			case 30: type = BuiltInType.XS_STRING;break;
			case 31: type = BuiltInType.XS_TIME;break;
			case 32: type = BuiltInType.XS_BYTE;break;
			case 33: type = BuiltInType.XS_NONPOSITIVEINTEGER;break;
			case 34: type = BuiltInType.XS_NONNEGATIVEINTEGER;break;
			case 35: type = BuiltInType.XS_NEGATIVEINTEGER;break;
			case 36: type = BuiltInType.XS_POSITIVEINTEGER;break;
			case 37: type = BuiltInType.XS_UNSIGNEDLONG;break;
			case 38: type = BuiltInType.XS_UNSIGNEDINT;break;
			case 39: type = BuiltInType.XS_UNSIGNEDSHORT;break;
			case 40: type = BuiltInType.XS_UNSIGNEDBYTE;break;
			case 41: type = BuiltInType.XS_NORMALIZEDSTRING;break;
			case 42: type = BuiltInType.XS_TOKEN;break;
			case 43: type = BuiltInType.XS_LANGUAGE;break;
			case 44: type = BuiltInType.XS_NAME;break;
			case 45: type = BuiltInType.XS_NCNAME;break;
			case 46: type = BuiltInType.XS_NMTOKEN;break;
			case 47: type = BuiltInType.XS_ID;break;
			case 48: type = BuiltInType.XS_IDREF;break;
			case 49: type = BuiltInType.XS_ENTITY;break;
			default: 
				throw Util.createXQException("XQJ0031", new Object[]{new Integer(xqj_item_type)}); //$NON-NLS-1$

		}
		return type;
	}
	
	/**
	 * Change the saxon internal identify type into enum which xqj front end is used to
	 * @param builtin_item_type input buildin type
	 * @return xqj type
	 * @throws XQException if the built-in type is unknown
	 */
	static int enumBuildInType2XQJItemType(int builtin_item_type) throws XQException{
		int type;
		// This table is the exact inverse of enumXQJItemType2BuildInType over its 48 entries, so a
		// round trip such as 29 to XS_QNAME and back to 29 is preserved; any other built-in id
		// raises XQJ0000.
		switch(builtin_item_type){
			case BuiltInType.XS_ANYSIMPLETYPE: type = 4; break;
			case BuiltInType.XDT_UNTYPED: type = 1; break;
			case BuiltInType.XS_ANYTYPE: type = 3; break;
			case BuiltInType.XDT_ANYATOMICTYPE: type = 5; break;
			case BuiltInType.XDT_UNTYPEDATOMIC: type = 6; break;
			case BuiltInType.XS_STRING: type = 30; break;
			case BuiltInType.XS_NORMALIZEDSTRING: type = 41; break;
			case BuiltInType.XS_TOKEN: type = 42; break;
			case BuiltInType.XS_LANGUAGE: type = 43; break;
			case BuiltInType.XS_NMTOKEN: type = 46; break;
			case BuiltInType.XS_NAME: type = 44; break;
			case BuiltInType.XS_NCNAME: type = 45; break;
			case BuiltInType.XS_ID: type = 47; break;
			case BuiltInType.XS_IDREF: type = 48; break;
			case BuiltInType.XS_ENTITY: type = 49; break;
			case BuiltInType.XS_FLOAT: type = 21; break;
			case BuiltInType.XS_DOUBLE: type = 19; break;
			case BuiltInType.XS_DECIMAL: type = 18; break;
			case BuiltInType.XS_INTEGER: type = 14; break;
			case BuiltInType.XS_NONPOSITIVEINTEGER: type = 33; break;
			case BuiltInType.XS_NEGATIVEINTEGER: type = 35; break;
			case BuiltInType.XS_LONG: type = 16; break;
			case BuiltInType.XS_INT: type = 13; break;
			case BuiltInType.XS_SHORT: type = 15; break;
			case BuiltInType.XS_BYTE: type = 32; break;
			case BuiltInType.XS_NONNEGATIVEINTEGER: type = 34; break;
			case BuiltInType.XS_UNSIGNEDLONG: type = 37; break;
			case BuiltInType.XS_UNSIGNEDINT: type = 38; break;
			case BuiltInType.XS_UNSIGNEDSHORT: type = 39; break;
			case BuiltInType.XS_UNSIGNEDBYTE: type = 40; break;
			case BuiltInType.XS_POSITIVEINTEGER: type = 36; break;
			case BuiltInType.XS_DURATION: type = 20; break;
			case BuiltInType.XDT_YEARMONTHDURATION: type = 8; break;
			case BuiltInType.XDT_DAYTIMEDURATION: type = 7; break;
			case BuiltInType.XS_DATETIME: type = 17; break;
			case BuiltInType.XS_DATE: type = 12; break;
			case BuiltInType.XS_TIME: type = 31; break;
			case BuiltInType.XS_GYEARMONTH: type = 26; break;
			case BuiltInType.XS_GYEAR: type = 25; break;
			case BuiltInType.XS_GMONTHDAY: type = 24; break;
			case BuiltInType.XS_GDAY: type = 22; break;
			case BuiltInType.XS_GMONTH: type = 23; break;
			case BuiltInType.XS_BOOLEAN: type = 11; break;
			case BuiltInType.XS_BASE64BINARY: type = 10; break;
			case BuiltInType.XS_HEXBINARY: type = 27; break;
			case BuiltInType.XS_ANYURI: type = 9; break;
			case BuiltInType.XS_QNAME: type = 29; break;
			case BuiltInType.XS_NOTATION: type = 28; break;
			default:
			throw Util.createXQException("XQJ0000");   //$NON-NLS-1$
		}
		return type;
	}
}
