package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.AttributeDeclaration;
import com.qualabex.xml.schema.ElementDeclaration;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xml.schema.SchemalessAttributeDeclaration;
import com.qualabex.xml.schema.SchemalessElementDeclaration;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.AnyItemType;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.saxon.type.SchemaDeclaration;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.schema.AttributeDecl;
import com.qualabex.xquery.saxonica.schema.AttributeGroupDecl;
import com.qualabex.xquery.saxonica.schema.AttributeUse;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.ModelGroup;
import com.qualabex.xquery.saxonica.schema.Particle;
import com.qualabex.xquery.saxonica.schema.Term;
import com.qualabex.xquery.saxonica.schema.UserComplexType;
import com.qualabex.xquery.saxonica.schema.Wildcard;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class of the static types of the XQuery type system.
 * <p>
 * An XQType represents a type on a single item, a sequence, or a union, each
 * carrying an occurrence quantifier.
 */
abstract public class XQType implements Cloneable {

    //
    // Static utilities
    //
    /**
     * Generate the sequence of the types in <code>itemTypes</code>.
     * 
     * @param itemTypes
     *            list of <code>{@link XQType}</code>.
     * @return the sequence type.
     */
    public static XQType createSequence(ArrayList itemTypes) {
        // The fold starts from the shared empty, so an empty list returns that shared instance
        // itself; callers must not set its occurrence.
        XQType result = XQType.createEmpty();
        for (Iterator iter = itemTypes.iterator(); iter.hasNext();) {
            result = XQType.sequence(result, (XQType)iter.next());
        }
        return result;
    }

    public static XQType createSequenceUnchecked(ArrayList itemTypes, int occurrence) {
        // Skips the normalisation done by sequence(). A one-item list becomes a clone of that item
        // with the product occurrence, and the item in the list is not modified. An empty list
        // gives a new sequence, not the shared empty.
        if (itemTypes.size() == 1) {
            XQType type = (XQType)itemTypes.get(0);
            occurrence = Quantifier.product(type.getOccurrence(), occurrence);
            type = (XQType)type.clone();
            type.setOccurrence(occurrence);
            return type;
        }
        return new XQTypeSequence(itemTypes, occurrence);
    }

    public static XQType createUnion(ArrayList itemTypes) {
        // The fold starts from the shared none, so an empty list returns that shared instance;
        // callers must not change it.
        XQType result = XQType.createNone();
        for (Iterator iter = itemTypes.iterator(); iter.hasNext();) {
            result = XQType.union(result, (XQType)iter.next());
        }
        return result;
    }

    public static XQType createUnionUnchecked(ArrayList itemTypes, int occurrence) {
        ArrayList arrayList = new ArrayList();
        // Duplicates are removed first, so a list holding the same type twice collapses to one
        // clone of it.
        XQTypeUnion.addAllUnique(arrayList, itemTypes);
        if (arrayList.size() == 1) {
            XQType type = (XQType)arrayList.get(0);
            occurrence = Quantifier.product(type.getOccurrence(), occurrence);
            type = (XQType)type.clone();
            type.setOccurrence(occurrence);
            return type;
        }
        return new XQTypeUnion(arrayList, occurrence);
    }

    /**
     * Return the shared empty sequence type.
     * 
     * @return the <code>{@link XQType}</code> empty sequence.
     */
    public static XQTypeSequence createEmpty() {
        // Static fields are set in textual order, and empty comes after the first shared fields. A
        // call made while those earlier fields are being built would see null; this assert catches
        // that only with assertions on.
        assert empty != null;
        return empty;
    }

    public static XQTypeSequence createVoid() {
        assert empty != null;
        return empty;
    }

    /**
     * Kinds 1, 4, 5 and 6 get dedicated subclasses. Any other kind, such as the 2 and 3 used by
     * createComment and createText, gets a plain XQNodeType.
     */
    public static XQNodeType create(int nodeType) {
        switch (nodeType) {
        case 1:
            return createDocument();
        case 4:
            return createPI();
        case 5:
            return createAttribute();
        case 6:
            return createElement();
        }
        return new XQNodeType(nodeType);
    }

    // Like create(int), but element and attribute types are untyped.
    protected static XQNodeType createUntyped(int nodeType) {
        // Attributes become xs:untypedAtomic and elements become xs:untyped; the other kinds are
        // built as in create(int).
        switch (nodeType) {
        case 1:
            return createDocument();
        case 4:
            return createPI();
        case 5:
            return createAttributeUntyped();
        case 6:
            return createElementUntyped();
        }
        return new XQNodeType(nodeType);
    }

    /**
     * Create an XQType for a built-in atomic type id.
     * 
     * @param id
     *            the built-in atomic type id.
     * @return a <code>{@link XQSchemaType}</code>, or <code>null</code> for an
     *         unknown id.
     */
    public static XQSchemaType createBuiltInAtomic(int id) {
        // Ids 0 to 44 each map to one type. Any other id returns null, and asserts when assertions
        // are on.
        switch (id) {
        case 0:
            return createXdtAnyAtomicType();
        case 1:
            return createXdtUntypedAtomic();
        case 2:
            return createXsString();
        case 3:
            return createXsNormalizedString();
        case 4:
            return createXsToken();
        case 5:
            return createXsLanguage();
        case 6:
            return createXsNMTOKEN();
        case 7:
            return createXsName();
        case 8:
            return createXsNCName();
        case 9:
            return createXsID();
        case 10:
            return createXsIDREF();
        case 11:
            return createXsENTITY();
        case 12:
            return createXsFloat();
        case 13:
            return createXsDouble();
        case 14:
            return createXsDecimal();
        case 15:
            return createXsInteger();
        case 16:
            return createXsNonPositiveInteger();
        case 17:
            return createXsNegativeInteger();
        case 18:
            return createXsLong();
        case 19:
            return createXsInt();
        case 20:
            return createXsShort();
        case 21:
            return createXsByte();
        case 22:
            return createXsNonNegativeInteger();
        case 23:
            return createXsUnsignedLong();
        case 24:
            return createXsUnsignedInt();
        case 25:
            return createXsUnsignedShort();
        case 26:
            return createXsUnsignedByte();
        case 27:
            return createXsPositiveInteger();
        case 28:
            return createXsDuration();
        case 29:
            return createXdtYearMonthDuration();
        case 30:
            return createXdtDayTimeDuration();
        case 31:
            return createXsDateTime();
        case 32:
            return createXsDate();
        case 33:
            return createXsTime();
        case 34:
            return createXsGYearMonth();
        case 35:
            return createXsGYear();
        case 36:
            return createXsGMonthDay();
        case 37:
            return createXsGDay();
        case 38:
            return createXsGMonth();
        case 39:
            return createXsBoolean();
        case 40:
            return createXsBase64Binary();
        case 41:
            return createXsHexBinary();
        case 42:
            return createXsAnyURI();
        case 43:
            return createXsQName();
        case 44:
            return createXsNOTATION();
        }
        assert false;
        return null;
    }

    /**
     * Create XQType for xs:untyped.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXdtUntyped() {
        return new XQXdtUntyped();
    }

    /**
     * Create XQType for built-in atomic type xs:anyAtomicType.
     * <p>
     * xs:anyAtomicType is the base type for all built-in atomic types.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXdtAnyAtomicType() {
        return new XQXdtAnyAtomicType();
    }

    /**
     * Create XQType for built-in atomic type xs:untypedAtomic.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXdtUntypedAtomic() {
        return new XQXdtUntypedAtomic();
    }

    /**
     * Create XQType for built-in atomic type xs:yearMonthDuration.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXdtYearMonthDuration() {
        return new XQSchemaType(SchemaManager.yearMonthDurationType);
    }

    /**
     * Create XQType for built-in atomic type xs:dayTimeDuration.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXdtDayTimeDuration() {
        return new XQSchemaType(SchemaManager.dayTimeDurationType);
    }

    /**
     * Create XQType for XML Schema built-in complex type xs:anyType.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsAnyType() {
        return new XQXsAnyType();
    }

    public static XQSchemaType createXsAnySimpleType() {
        return new XQSchemaType(SchemaManager.anySimpleTypeType);
    }

    /**
     * Create XQType for built-in atomic type xs:anyURI.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsAnyURI() {
        return new XQSchemaType(SchemaManager.anyURIType);
    }

    /**
     * Create XQType for built-in atomic type xs:base64Binary.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsBase64Binary() {
        return new XQSchemaType(SchemaManager.base64BinaryType);
    }

    /**
     * Create XQType for built-in atomic type xs:boolean.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsBoolean() {
        return new XQSchemaType(SchemaManager.booleanType);
    }

    /**
     * Create XQType for built-in atomic type xs:byte.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsByte() {
        return new XQSchemaType(SchemaManager.byteType);
    }

    /**
     * Create XQType for built-in atomic type xs:date.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsDate() {
        return new XQSchemaType(SchemaManager.dateType);
    }

    /**
     * Create XQType for built-in atomic type xs:dateTime.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsDateTime() {
        return new XQSchemaType(SchemaManager.dateTimeType);
    }

    /**
     * Create XQType for built-in atomic type xs:decimal.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsDecimal() {
        return new XQSchemaType(SchemaManager.decimalType);
    }

    /**
     * Create XQType for built-in atomic type xs:double.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsDouble() {
        return new XQSchemaType(SchemaManager.doubleType);
    }

    /**
     * Create XQType for built-in atomic type xs:duration.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsDuration() {
        return new XQSchemaType(SchemaManager.durationType);
    }

    /**
     * Create XQType for built-in atomic type xs:ENTITY.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsENTITY() {
        return new XQSchemaType(SchemaManager.entityType);
    }

    /**
     * Create XQType for built-in atomic type xs:float.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsFloat() {
        return new XQSchemaType(SchemaManager.floatType);
    }

    /**
     * Create XQType for built-in atomic type xs:gDay.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsGDay() {
        return new XQSchemaType(SchemaManager.gDayType);
    }

    /**
     * Create XQType for built-in atomic type xs:gMonth.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsGMonth() {
        return new XQSchemaType(SchemaManager.gMonthType);
    }

    /**
     * Create XQType for built-in atomic type xs:gMonthDay.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsGMonthDay() {
        return new XQSchemaType(SchemaManager.gMonthDayType);
    }

    /**
     * Create XQType for built-in atomic type xs:gYear.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsGYear() {
        return new XQSchemaType(SchemaManager.gYearType);
    }

    /**
     * Create XQType for built-in atomic type xs:gYearMonth.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsGYearMonth() {
        return new XQSchemaType(SchemaManager.gYearMonthType);
    }

    /**
     * Create XQType for built-in atomic type xs:hexBinary.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsHexBinary() {
        return new XQSchemaType(SchemaManager.hexBinaryType);
    }

    /**
     * Create XQType for built-in atomic type xs:ID.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsID() {
        return new XQSchemaType(SchemaManager.idType);
    }

    /**
     * Create XQType for built-in atomic type xs:IDREF.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsIDREF() {
        return new XQSchemaType(SchemaManager.idrefType);
    }

    /**
     * Create XQType for built-in atomic type xs:int.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsInt() {
        return new XQSchemaType(SchemaManager.intType);
    }

    /**
     * Create XQType for built-in atomic type xs:integer.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsInteger() {
        return new XQSchemaType(SchemaManager.integerType);
    }

    /**
     * Create XQType for built-in atomic type xs:language.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsLanguage() {
        return new XQSchemaType(SchemaManager.languageType);
    }

    /**
     * Create XQType for built-in atomic type xs:long.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsLong() {
        return new XQSchemaType(SchemaManager.longType);
    }

    /**
     * Create XQType for built-in atomic type xs:negativeInteger.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNegativeInteger() {
        return new XQSchemaType(SchemaManager.negativeIntegerType);
    }

    /**
     * Create XQType for built-in atomic type xs:nonNegativeInteger.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNonNegativeInteger() {
        return new XQSchemaType(SchemaManager.nonNegativeIntegerType);
    }

    /**
     * Create XQType for built-in atomic type xs:nonPositiveInteger.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNonPositiveInteger() {
        return new XQSchemaType(SchemaManager.nonPositiveIntegerType);
    }

    /**
     * Create XQType for built-in atomic type xs:Name.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsName() {
        return new XQSchemaType(SchemaManager.nameType);
    }

    /**
     * Create XQType for built-in atomic type xs:NMTOKEN.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNMTOKEN() {
        return new XQSchemaType(SchemaManager.nmtokenType);
    }

    /**
     * Create XQType for built-in atomic type xs:NCName.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNCName() {
        return new XQSchemaType(SchemaManager.ncNameType);
    }

    /**
     * Create XQType for built-in atomic type xs:normalizedString.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNormalizedString() {
        return new XQSchemaType(SchemaManager.normalizedStringType);
    }

    /**
     * Create XQType for built-in atomic type xs:positiveInteger.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsPositiveInteger() {
        return new XQSchemaType(SchemaManager.positiveIntegerType);
    }

    /**
     * Create XQType for built-in atomic type xs:NOTATION.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsNOTATION() {
        return new XQSchemaType(SchemaManager.notationType);
    }

    /**
     * Create XQType for built-in atomic type xs:QName.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsQName() {
        return new XQSchemaType(SchemaManager.qNameType);
    }

    /**
     * Create XQType for built-in atomic type xs:short.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsShort() {
        return new XQSchemaType(SchemaManager.shortType);
    }

    /**
     * Create XQType for built-in atomic type xs:string.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsString() {
        return new XQSchemaType(SchemaManager.stringType);
    }

    /**
     * Create XQType for built-in atomic type xs:time.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsTime() {
        return new XQSchemaType(SchemaManager.timeType);
    }

    /**
     * Create XQType for built-in atomic type xs:token.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsToken() {
        return new XQSchemaType(SchemaManager.tokenType);
    }

    /**
     * Create XQType for built-in atomic type xs:unsignedByte.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsUnsignedByte() {
        return new XQSchemaType(SchemaManager.unsignedByteType);
    }

    /**
     * Create XQType for built-in atomic type xs:unsignedInt.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsUnsignedInt() {
        return new XQSchemaType(SchemaManager.unsignedIntType);
    }

    public static XQSchemaType createXsUnsignedLong() {
        return new XQSchemaType(SchemaManager.unsignedLongType);
    }

    /**
     * Create XQType for built-in atomic type xs:unsignedShort.
     * 
     * @return instance of XQType.
     */
    public static XQSchemaType createXsUnsignedShort() {
        return new XQSchemaType(SchemaManager.unsignedShortType);
    }

    public static XQSchemaType create(SchemaType type) {
        // These four types, compared with equals, get dedicated subclasses; every other schema
        // type is wrapped in a plain XQSchemaType.
        if (type.equals(SchemaManager.anyAtomicTypeType)) {
            return new XQXdtAnyAtomicType();
        }
        if (type.equals(SchemaManager.untypedAtomicType)) {
            return new XQXdtUntypedAtomic();
        }
        if (type.equals(SchemaManager.anyTypeType)) {
            return new XQXsAnyType();
        }
        if (type.equals(SchemaManager.untypedType)) {
            return new XQXdtUntyped();
        }
        return new XQSchemaType(type);
    }

    public static XQSchemaType create(SchemaManager schemaManager,QName typeName) {
        SchemaType type = null;
        String ns = typeName.getNamespaceURI();
        String lp = typeName.getLocalPart();
        // With no schema manager only predefined types are found. An unknown name returns null.
        if (schemaManager != null) {
            type = schemaManager.getType(ns, lp);
        } else {
            type = SchemaManager.predefined.getType(ns, lp);
        }
        if (type != null) {
            return create(type);
        }
        return null;
    }

    //
    // Attribute types
    //
    /**
     * Return an attribute type that represents "*", all attributes.
     * 
     * @return the attribute <code>{@link XQElemuteType}</code>.
     */
    public static XQElemuteType createAttribute() {
        return XQType.createAttribute(new QName("*"));
    }

    public static XQElemuteType createAttribute(AttributeDeclaration decl) {
        return new XQElemuteType(decl);
    }

    /**
     * Return a single attribute type by name.
     * 
     * @param attribName
     *            the QName of the attribute.
     * @return the attribute <code>{@link XQElemuteType}</code>.
     */
    public static XQElemuteType createAttribute(QName attribName) {
        return XQType.createAttribute(attribName, SchemaManager.anySimpleTypeType);
    }

    /**
     * Assign an attribute name and atomic type.
     * 
     * @param attribName
     *            the QName of the attribute.
     * @param type
     *            the type of the attribute.
     * @return the attribute <code>{@link XQElemuteType}</code>.
     */
    public static XQElemuteType createAttribute(QName attribName, XQSchemaType type) {

        return XQType.createAttribute(attribName, type.getType());
    }

    /**
     * Assign an attribute name and a type given as an <code>{@link XQType}</code>; the schema type
     * of that type is used.
     */
    public static XQElemuteType createAttribute(QName attribName, XQType type) {
        return XQType.createAttribute(attribName, type.getSchemaType());
    }

    public static XQElemuteType createAttribute(QName attribName, SchemaType type) {
        assert (type != null);
        // A null name becomes the wildcard "*", matching createAttribute().
        if (attribName == null) {
            attribName = new QName("*");
        }
        return new XQElemuteType(new SchemalessAttributeDeclaration(attribName, type));
    }

    public static XQElemuteType createAttributeRef(QName attribName, SchemaType type, short use) {
        return XQType.createAttribute(attribName, type);
    }

    public static XQElemuteType createAttributeUntyped() {
        return XQType.createAttributeUntyped(new QName("*"));
    }

    public static XQElemuteType createAttributeUntyped(QName attribName) {
        return XQType.createAttribute(attribName, SchemaManager.untypedAtomicType);
    }

    //
    // Construction
    //
    /**
     * Create a wildcard for <code>element(*)</code>.
     * 
     * @return the wildcard on element <code>{@link XQElemuteType}</code>.
     */
    public static XQElemuteType createElement() {
        return XQType.createElement(new QName("*"), SchemaManager.anyTypeType);
    }

    public static XQElemuteType createElement(QName elementName) {
        return XQType.createElement(elementName, SchemaManager.anyTypeType);
    }

    /**
     * Returns a single element type.
     * 
     * @param elementName
     *            the QName of the element.
     * @param type
     *            the <code>{@link XQSchemaType}</code> of the element.
     * @return the <code>{@link XQElemuteType}</code> element type.
     */
    public static XQElemuteType createElement(QName elementName, XQSchemaType type) {

        return XQType.createElement(elementName, type.getType());
    }

    public static XQPreserveType createElement(QName elementName, XQType contentSequence, XQType attributes) {
        return XQType.createElement(elementName, contentSequence, attributes, false);
    }

    /**
     * Returns a single element type.
     * 
     * @param elementName
     *            the QName of the element.
     * @param contentSequence
     *            <code>{@link XQType}</code> the allowable content
     *            sequence.
     * @param attributes
     *            <code>{@link XQType}</code> the allowable attribute
     *            sequence.
     * @param simplified
     *            if <code>true</code> return simplified element type.
     * @return the <code>{@link XQPreserveType}</code> element tree type.
     */
    public static XQPreserveType createElement(QName elementName, XQType contentSequence, XQType attributes,
            boolean simplified) {
        // The element is declared with xs:anyType whatever the content. The simplified form
        // ignores contentSequence and attributes.
        ElementDeclaration decl1 = XQType.createElementDecl(elementName, SchemaManager.anyTypeType);
        if (simplified) {
            XQPreserveType result = new XQSimplePreserveType(decl1);
            return result;
        }

        XQPreserveType result = new XQPreserveType(decl1, contentSequence, attributes);
        return result;
    }

    /**
     * Returns a single element type whose type is given as an <code>{@link XQType}</code>; the
     * schema type of that type is used.
     */
    public static XQElemuteType createElement(QName elementName, XQType type) {
        return XQType.createElement(elementName, type.getSchemaType());
    }

    public static XQElemuteType createElement(QName elementName, SchemaType type) {
        assert type != null;
        return new XQElemuteType(XQType.createElementDecl(elementName, type));
    }

    public static XQElemuteType createElementUntyped() {
        return XQType.createElement(new QName("*"), SchemaManager.untypedType);
    }

    public static XQElemuteType createElementUntyped(QName elementName) {
        return XQType.createElement(elementName, SchemaManager.untypedType);
    }

    public static XQElemuteType createElement(ElementDeclaration decl) {
        return new XQElemuteType(decl);
    }

    public static XQNodeType createComment() {
        return new XQNodeType(Constants.ITEMKIND_COMMENT);
    }

    /**
     * Create a wildcard for <code>document-node()</code>.
     * 
     * @return the wildcard on document <code>{@link XQDocumentType}</code>.
     */
    public static XQDocumentType createDocument() {
        return new XQDocumentType();
    }

    /**
     * Return a single document type.
     * 
     * @param contentSequence
     *            the document content type or <code>null</code>.
     * @return <code>{@link XQDocumentType}</code> or <code>null</code> if the
     *         content is not valid document content.
     **/
    public static XQDocumentType createDocument(XQType contentSequence) {
        // Null content gives the wildcard document type. Content rejected by isDocumentContent
        // returns null rather than failing.
        if (contentSequence != null) {
            if (XQDocumentType.isDocumentContent(contentSequence)) {
                return new XQDocumentType(contentSequence);
            } else {
                return null;
            }
        }
        return XQType.createDocument();
    }

    /**
     * @return document type with untyped content.
     **/
    public static XQDocumentType createDocumentUntyped() {
        XQType content = XQType.union(XQType.createElementUntyped(), XQType.createText());
        content = XQType.union(content, XQType.createPI());
        content = XQType.union(content, XQType.createComment());
        // 3 is the value quantifier(0, -1) returns, so the content is any number of these node
        // kinds.
        content.setOccurrence(Quantifier.ZERO_OR_MORE);
        return new XQDocumentType(content);
    }

    /**
     * Return a PI type.
     * 
     * @return the <code>{@link XQPIType}</code>.
     **/
    public static XQPIType createPI() {
        return new XQPIType();
    }

    /**
     * Return a named PI type.
     * 
     * @param target
     *            the PI target.
     * @return the <code>{@link XQPIType}</code>.
     **/
    public static XQPIType createPI(String target) {
        return new XQPIType(target);
    }

    /**
     * Return a Text type.
     * 
     * @return the text node <code>{@link XQNodeType}</code>.
     **/
    public static XQNodeType createText() {
        return new XQNodeType(Constants.ITEMKIND_TEXT);
    }

    /**
     * Return a javaobject type.
     * 
     * @return the <code>{@link XQJavaObjectType}</code>.
     **/
    public static XQJavaObjectType createJavaObjectType() {
        return new XQJavaObjectType();
    }

    /**
     * Return a javaobject type for a class.
     * 
     * @param clazz
     *            the Java class.
     * @return the <code>{@link XQJavaObjectType}</code>.
     **/
    public static XQJavaObjectType createJavaObjectType(Class clazz) {
        return new XQJavaObjectType(clazz);
    }

    /**
     * Return a SQlRow type.
     * 
     * @return the SQlRow type <code>{@link XQType}</code>.
     **/
    public static XQType createSQlRowType() {
        return new XQSQLRowType();
    }

    /**
     * Return an XML column type.
     * 
     * @param elementName
     *            the element name.
     * @return the <code>{@link XQXMLColType}</code>.
     **/
    public static XQXMLColType createXmlColumn(QName elementName) {
        return new XQXMLColType(elementName);
    }

    //
    // Synthesis
    //
    /**
     * Create an <code>{@link XQTypeUnion}</code> for item().
     * 
     * @return the wildcard on item <code>{@link XQTypeUnion}</code>.
     */
    public static XQType createItem() {
        // The union is built directly rather than through union(), so its members are kept in this
        // order without merging or reduction.
        ArrayList list = new ArrayList();
        list.add(XQType.createElement());
        list.add(XQType.createAttribute());
        list.add(XQType.createDocument());
        list.add(XQType.createComment());
        list.add(XQType.createPI(""));
        list.add(XQType.createText());
        list.add(XQType.createXdtAnyAtomicType());
        return new XQTypeUnion(list, Quantifier.ONE);
    }

    /**
     * Create an <code>{@link XQTypeUnion}</code> for node().
     * 
     * @return the wildcard on node <code>{@link XQTypeUnion}</code>.
     */
    public static XQType createNode() {
        // Built the same way as createItem, without the atomic member.
        ArrayList list = new ArrayList();
        list.add(XQType.createElement());
        list.add(XQType.createAttribute());
        list.add(XQType.createDocument());
        list.add(XQType.createComment());
        list.add(XQType.createPI(""));
        list.add(XQType.createText());
        return new XQTypeUnion(list, Quantifier.ONE);
    }

    /**
     * Create an untyped <code>{@link XQTypeUnion}</code> of nodes.
     **/
    public static XQType createNodeUntyped() {
        ArrayList list = new ArrayList();
        list.add(XQType.createElementUntyped());
        list.add(XQType.createAttributeUntyped());
        list.add(XQType.createDocumentUntyped());
        list.add(XQType.createComment());
        list.add(XQType.createPI(""));
        list.add(XQType.createText());
        return new XQTypeUnion(list, Quantifier.ONE);
    }

    /**
     * Return the shared none type.
     * 
     * @return an XQTypeUnion representing none.
     **/
    public static XQTypeUnion createNone() {
        // Same ordering rule as createEmpty: none is null while the shared fields declared before
        // it are built.
        assert none != null;
        return none;
    }

    //
    // Static helpers
    //
    // Turns a sequence type into a choice among its items; returns none when
    // more than one item is required.
    static public XQType sequence_to_choice(XQType type) {
        // A non-sequence is returned as a copy, so callers may change its occurrence.
        if (!type.isSequence()) {
            return (XQType)type.clone();
        }
        // Worked through in order, (a?, b, c?) gives b with occurrence 0, because the first
        // required item replaces the optional ones gathered before it and later optional items are
        // skipped. (a?, c?) gives the union of a and c with occurrence 1. (a, b) gives none.
        Functor function = new Functor() {

            public void f(XQType type) {
                int quantifier = XQType.quantifier(type);
                // count holds the number of required, non-nillable items seen so far.
                if (!Quantifier.nillable(quantifier)) {
                    count++;
                }
                // Before the first required item, each optional item is added to the union with
                // its occurrence cleared. The first required item then replaces that union, and
                // the result becomes exactly one item.
                if (!flag) {
                    if (count > 0) {
                        flag = true;
                        resultQuantifier = Quantifier.ONE;
                    }
                    type = (XQType)type.clone();
                    type.setOccurrence(Quantifier.ONE);
                    if (Quantifier.nillable(quantifier)) {
                        result = (result == null) ? type : union(result, type);
                    } else {
                        result = type;
                    }
                } else {
                    // After one required item, optional items are ignored. A second required item
                    // means no single choice can stand for the sequence, so the result becomes the
                    // shared none.
                    if (count > 1) {
                        result = XQType.createNone();
                        resultQuantifier = Quantifier.ONE;
                        // Asks the sequence walk to end, since nothing after the second required
                        // item can change the answer.
                        stop = true;
                    }
                }
            }

            public Object g(Object initialValue) {
                if (result != null) {
                    result.setOccurrence(resultQuantifier);
                }
                return result;
            }

            int count = 0;
            boolean flag;
            XQType result;
            // Starts at 1, so a sequence made only of optional items yields an optional choice.
            int resultQuantifier = Quantifier.ZERO_OR_ONE;
        };

        try {
            type.forEachInSequence(function);
        } catch (XQueryException ex) {
            assert false;
        }
        XQType result = (XQType)function.g(null);
        if (result == null) {
            return (XQType)type.clone();
        } else {
            return result;
        }
    }

    // Pushes the occurrence of a union down onto its members and returns an
    // occurrence-free union.
    static XQType distribute_occurrence(XQType type) {

        if (type instanceof XQTypeUnion) {
            int occurrence = type.getOccurrence();
            // A union with occurrence 0 is returned as it is.
            if (occurrence != Quantifier.ONE) {
                ArrayList arrayList = new ArrayList();
                for (Iterator iter = ((XQTypeUnion)type).getIterator(); iter.hasNext();) {
                    XQType type1 = (XQType)iter.next();
                    int occurrence1 = type1.getOccurrence();
                    int occurrence2 = Quantifier.product(occurrence1, occurrence);
                    // Members whose occurrence the product leaves unchanged are reused. Only
                    // changed members are cloned, so the input union's members are never modified.
                    if (occurrence1 != occurrence2) {
                        type1 = (XQType)type1.clone();
                        type1.setOccurrence(occurrence2);
                    }
                    arrayList.add(type1);
                }
                type = XQType.createUnionUnchecked(arrayList, Quantifier.ONE);
            }
        }
        return type;
    }

    // Not implemented; always returns null.
    public static XQType common_base(XQType type1, XQType type2) {
        return null;
    }

    protected static XQType copyChangeOccurrence(XQType type, int occur) {
        int occur1 = type.getOccurrence();
        // When the occurrence already matches, the same instance is returned. Callers must not
        // modify the result unless they own the input.
        if (occur1 != occur) {
            type = (XQType)type.clone();
            type.setOccurrence(occur);
        }
        return type;
    }

    protected static XQType copyMultiplyOccurrence(XQType type, int occur) {
        int occur1 = type.getOccurrence();
        // As in copyChangeOccurrence, a clone is made only when the product changes the
        // occurrence.
        int occur2 = Quantifier.product(occur, occur1);
        if (occur1 != occur2) {
            type = (XQType)type.clone();
            type.setOccurrence(occur2);
        }
        return type;
    }

    public static XQType prime(XQType type1, XQType type2) {
        assert (type1 != null && type2 != null);
        // Keeps the distinct members of both types. A single survivor is returned as a clone;
        // otherwise the new union is reduced.
        ArrayList prime1 = XQType.prime1(type1);
        ArrayList prime2 = XQType.prime1(type2);
        ArrayList prime = new ArrayList();
        XQTypeUnion.addAllUnique(prime, prime1);
        XQTypeUnion.addAllUnique(prime, prime2);
        if (prime.size() == 1) {
            return (XQType)((XQType)prime.get(0)).clone();
        }
        return new XQTypeUnion(prime, Quantifier.ONE).reduce();
    }

    public static int quantifier(XQType type) {
        return type.quantifier();
    }

    /**
     * Return the occurrence quantifier of an attribute or element declaration
     * within the content model of a complex parent type.
     * 
     * @param parentType
     *            <code>{@link SchemaType}</code>.
     * @param childDecl
     *            <code>{@link SchemaDeclaration}</code>.
     * @return <code>int</code> value.
     */
    public static int quantifier(SchemaType parentType, SchemaDeclaration childDecl) {
        // The parent must be a complex type. Parents other than UserComplexType give 0.
        assert (!parentType.isSimpleType());
        if (parentType instanceof UserComplexType) {
            if (childDecl instanceof AttributeDecl) {
                // Attributes are matched by fingerprint. A required use gives 0; an optional use,
                // or an attribute not in the group, gives 1.
                int fingerprint = ((AttributeDecl)childDecl).getFingerprint();
                AttributeGroupDecl attributeGroupDecl = ((UserComplexType)parentType).getAttributeGroup();
                AttributeUse matchingUse = null;
                for (Iterator iter = attributeGroupDecl.getAttributeUses(); iter.hasNext();) {
                    AttributeUse attributeUse = (AttributeUse)iter.next();
                    if (fingerprint == attributeUse.getAttributeDeclaration().getFingerprint()) {
                        matchingUse = attributeUse;
                        break;
                    }
                }
                if (matchingUse != null) {
                    return matchingUse.isRequired() ? Quantifier.ONE : Quantifier.ZERO_OR_ONE;
                }
                return Quantifier.ZERO_OR_ONE;
            } else {
                Particle particle = null;
                try {
                    particle = ((UserComplexType)parentType).makeExtendedParticle(null);
                } catch (SchemaException ex) {
                    assert (false);
                }
                if (particle != null) {
                    int minOccurs1 = particle.getMinOccurs();
                    int maxOccurs1 = particle.getMaxOccurs();
                    Term term = particle.getTerm();
                    if (term instanceof ModelGroup) {
                        int minOccurs2 = 1;
                        int maxOccurs2 = 1;
                        // Only the direct child particles of the top group are searched, and each
                        // is compared to childDecl by identity. If the declaration is nested
                        // deeper or absent, the child counts stay 1..1, so the outer particle
                        // alone decides.
                        for (Iterator iter = ((ModelGroup)term).iterateParticles(); iter.hasNext();) {
                            Particle childParticle = (Particle)iter.next();
                            if (childParticle.getTerm() == childDecl) {
                                minOccurs2 = childParticle.getMinOccurs();
                                maxOccurs2 = childParticle.getMaxOccurs();
                                break;
                            }
                        }
                        // A negative (unbounded) max on either side gives an unbounded max.
                        // Example: outer 0..1 and child 1..-1 give min 0, max -1, which is
                        // quantifier 3.
                        int minOccurs = minOccurs1 * minOccurs2;
                        int maxOccurs = (maxOccurs1 < 0 || maxOccurs2 < 0) ? -1 : maxOccurs1 * maxOccurs2;
                        return quantifier(minOccurs, maxOccurs);
                    }
                    if (term instanceof ElementDecl) {
                        return quantifier(minOccurs1, maxOccurs1);
                    }
                    // A wildcard gives 3 whatever its particle's counts are.
                    if (term instanceof Wildcard) {
                        return Quantifier.ZERO_OR_MORE;
                    }
                    assert (false);
                } else {
                    assert (false);
                }
            }
        }
        return Quantifier.ONE;
    }

    /**
     * @return the quantifier for the given minOccurs and maxOccurs; negative
     *         values mean unbounded.
     **/
    public static int quantifier(int minOccurs, int maxOccurs) {
        // Negative counts mean unbounded and become Integer.MAX_VALUE. (0,1) gives 1, (0,5) and
        // (0,-1) give 3, (1,1) gives 0, and (1,-1) and (2,2) give 2.
        minOccurs = (minOccurs < 0) ? Integer.MAX_VALUE : minOccurs;
        maxOccurs = (maxOccurs < 0) ? Integer.MAX_VALUE : maxOccurs;
        // This is checked only with assertions enabled. Without them, (0,0) goes through the
        // minOccurs == 0 branch and gives 3.
        assert (0 <= minOccurs && minOccurs <= maxOccurs && 0 < maxOccurs);
        if (minOccurs == 0) {
            if (maxOccurs == 1) {
                return Quantifier.ZERO_OR_ONE;
            }
            return Quantifier.ZERO_OR_MORE;
        }
        if (maxOccurs == 1) {
            return Quantifier.ONE;
        }
        return Quantifier.ONE_OR_MORE;
    }

    //
    // Sequence of Types
    //
    /**
     * Returns the sequence of two types.
     */
    public static XQType sequence(XQType type1, XQType type2) {
        // Passes false, so type1 comes first in the result.
        return type1.sequence(type2, false);
    }

    //
    // Union of Types
    //
    /**
     * Returns the union of two types.
     */
    public static XQType union(XQType type1, XQType type2) {
        return type1.union(type2);
    }

    public static XQType conjunction(XQType type1, XQType type2) {
        // factor2 leaves the empty type as it is, so an empty conjunction returns that instance.
        XQType result = XQType.sequence(type1, type2);

        result = result.factor2();
        return result;
    }

    public static XQType reduce(XQType type) {
        return type.reduce();
    }

    //
    // Object operations
    //
    /**
     * Returns a shallow copy of this type.
     * 
     * @return the cloned XQType <code>Object</code>.
     **/
    public Object clone() {
        try {
            // Shallow copy: lists, declarations and other referenced objects are shared with the
            // original.
            XQType type = (XQType)super.clone();
            return type;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Internal Error please contact Example Software Support.");
        }
    }

    /**
     * The equals operator.
     * 
     * @param obj
     *            the object to compare with.
     * @return <code>boolean</code>.
     **/
    public boolean equals(Object obj) {

        return equals(obj, true);
    }

    /**
     * The equals operator.
     * 
     * @param obj
     *            the object to compare with.
     * @param strict
     *            whether to compare strictly.
     * @return <code>boolean</code>.
     **/
    public boolean equals(Object obj, boolean strict) {

        if (obj == this) {
            return true;
        }

        if (obj instanceof XQType) {
            // Occurrence is compared here; the rest of the comparison is left to
            // equalsIgnoreOccurrence.
            return (((XQType)obj).occurrence_ == occurrence_ && equalsIgnoreOccurrence((XQType)obj, strict));
        }
        return false;
    }

    public boolean equalsIgnoreOccurrence(XQType type, BinaryBooleanFunction comparator) {

        return false;
    }

    public boolean equalsIgnoreOccurrence(XQType type) {

        return equalsIgnoreOccurrence(type, true);
    }

    public boolean equalsIgnoreOccurrence(XQType type, boolean strict) {

        return true;
    }

    public boolean equalsXPathLocation(XQType type) {

        return false;
    }

    public int hashCode() {
        return super.hashCode();
    }

    //
    // Access member data
    //
    public int getBaseBuiltInTypeId() {
        // -1 is the base answer for types with no built-in id.
        return -1;
    }

    public int getBuiltInAtomicTypeId() {
        return -1;
    }

    abstract public String getSequenceType();

    public XQSchemaType getSchemaType() {
        return null;
    }

    public final int getOccurrence() {
        return occurrence_;
    }

    public XQType setOccurrence(int occurrence) {
        // Returns this so shared fields can be built and given an occurrence in one expression.
        // The value is checked with Quantifier.debugCheck only under assertions.
        occurrence_ = occurrence;
        assert debugStateCheck();
        assert com.qualabex.xquery.typing.XQType.debugWritableCheck(this);
        return this;
    }

    public SequenceType toSequenceType() {
        // None, and types with no common base, return null, so callers must handle a null
        // SequenceType.
        if (isEmpty()) {
            SequenceType st = new SequenceType(SequenceType.ZERO);
            return st;
        }

        if (isNone()) {
            return null;
        }

        XQType commonBase = getCommonBaseType(this);

        if (commonBase == null) {
            return null;
        }

        // A single common base converts itself. A union is described only as node() or item(),
        // with its occurrence.
        if (commonBase instanceof XQSingleType) {
            return commonBase.toSequenceType();
        }

        Expression itemType = null;
        if (commonBase.isNode()) {
            itemType = new AnyKindTest();
        } else {
            itemType = new AnyItemType();
        }

        int occur = Quantifier.toSequenceTypeConstants(commonBase.getOccurrence());
        SequenceType st = new SequenceType(occur, itemType);
        return st;
    }

    public static XQType getCommonBaseType(XQType type) {
        // remember occurrences
        int quantifierValue = quantifier(type);

        // strip preserved content and tree nodes
        type = type.toDisplayType();

        // drop occurrences
        type = type.prime2();

        // Folds the union members pairwise. Once a pair has no common base, commonBase becomes
        // null and, with first already false, stays null. A single unrelated member therefore
        // makes the whole result null.
        Functor f = new Functor() {

            public void f(XQType type) {
                if (commonBase == null) {
                    if (first) {
                        commonBase = type;
                        first = false;
                    }
                } else {
                    commonBase = getCommonBaseType(commonBase, type);
                }
            }

            public Object g(Object initialValue) {
                return commonBase;
            }

            XQType commonBase;
            boolean first = true;
        };
        XQType commonBase = null;

        try {
            type.forEachInUnion(f);
            commonBase = (XQType)f.g(null);
            // Restores the quantifier taken from the input before its occurrence was dropped.
            if (commonBase != null) {
                commonBase.setOccurrence(quantifierValue);
            }
        } catch (Exception ex) {
            assert (false);
        }
        return commonBase;
    }

    public static XQType getCommonBaseType(XQType type1, XQType type2) {
        assert (!type1.isSequence() && !type2.isSequence());

        XQType type = null;
        // Two items go through the node and atomic rules. Two non-items work only when both answer
        // isXsAnyType; any other mix gives null with no occurrence set.
        if (type1.isItem() && type2.isItem()) {
            // Case 1 item and/or node type.
            type = getCommonBaseType1(type1, type2);
        } else {
            // Case 2 if both xs:anyType(s)
            if (type1.isXsAnyType() && type2.isXsAnyType()) {
                type = getCommonBaseType4(type1, type2);
            } else {
                return null;
            }
        }

        // combine the occurrences
        int q1 = quantifier(type1);
        int q2 = quantifier(type2);
        // Combined with Quantifier.choice because the common base stands for either input.
        int q = Quantifier.choice(q1, q2);

        // Every branch above builds or clones a new object, so setting its occurrence leaves the
        // inputs and the shared types unchanged.
        return type.setOccurrence(q);
    }

    static public boolean typeMatch(XQType actualType, XQType expectedType) {
        assert (!expectedType.isSequence());

        // This identity check is only a shortcut. An empty operand on either side is settled here,
        // so typeMatch2 only sees two non-empty types.
        if (actualType == expectedType) {
            return true;
        }

        if (expectedType.isEmpty()) {
            return actualType.isNillable();
        } else {
            if (actualType.isEmpty()) {
                return expectedType.isNillable();
            }
        }
        return actualType.typeMatch2(expectedType);
    }

    abstract boolean typeMatch2(XQType expectedType);

    //
    // Type predicates
    //
    public boolean isAbstract() {
        return false;
    }

    /**
     * Does this type refer to a abstract complexType?
     * 
     * @return boolean.
     **/
    public boolean isAbstractType() {
        return false;
    }

    public boolean isAtomic() {
        return false;
    }

    /**
     * Return <code>true</code> if this <em>SequenceType</em> is some kind of atomic type.
     * 
     * @return <code>boolean</code> <code>true</code> if this <em>SequenceType</em> is some kind of atomic type.
     */
    public boolean isAtomicType() {
        return false;
    }
    
    /**
     * Return <code>true</code> if this <em>SequenceType</em> is an <em>AttributeTest</em>.
     * 
     * @return <code>true</code> if this <em>SequenceType</em> is an <em>AttributeTest</em>.
     */
    public boolean isAttribute() {
        return false;
    }

    public boolean isComment() {
        return false;
    }

    public boolean isComplex() {
        return false;
    }

    /**
     * Does this type refer to a complexType?
     * 
     * @return boolean.
     **/
    public boolean isComplexType() {
        return false;
    }

    public boolean isComplexOfComplexContent() {
        return false;
    }

    public boolean isComplexOfMixedContent() {
        return false;
    }

    public boolean isComplexOfSimpleContent() {
        return false;
    }

    /**
     * Return <code>true</code> if this type is the empty sequence.
     * 
     * @return <code>boolean</code> <code>true</code> if this <em>SequenceType</em> is empty.
     */
    public boolean isEmpty() {
        return false;
    }

    public boolean isDocument() {
        return false;
    }

    /**
     * Return <code>true</code> if this <em>SequenceType</em> is an <em>ElementTest</em>.
     * 
     * @return <code>true</code> if this <em>SequenceType</em> is an <em>ElementTest</em>.
     **/
    public boolean isElement() {
        return false;
    }

    public boolean isItem() {
        // Only nodes and atomic types count; other kinds, such as Java object types, answer false
        // unless they override this.
        return isNode() || isAtomicType();
    }

    public boolean isJavaObject() {
        return false;
    }

    /**
     * Returns whether this type contains a Java object type.
     * 
     * @return boolean.
     **/
    public boolean isHopsasa() {
        return forEachR(new BooleanFunction() {

            public boolean f(XQType type) {
                return type.isJavaObject();
            }
        });
    }

    public boolean isNode() {
        return false;
    }

    /**
     * @return <code>true</code> if this type matches no sequence.
     **/
    public boolean isNone() {
        return false;
    }

    /**
     * @return <code>true</code> if the quantifier allows the empty sequence.
     **/
    public boolean isNillable() {
        int quantifier = quantifier(this);
        return Quantifier.nillable(quantifier);
    }

    public boolean isNumeric() {
        return false;
    }

    public boolean isNumericType() {
        return false;
    }

    /**
     * Return <code>true</code> if this <em>SequenceType</em> is a <em>ProcessingInstructionTest</em>.
     * 
     * @return <code>true</code> if this <em>SequenceType</em> is a <em>ProcessingInstructionTest</em>.
     */
    public boolean isPI() {
        return false;
    }

    public boolean isPreserve() {
        return false;
    }

    /**
     * Return <code>true</code> if this <em>SequenceType</em> is an <code>XQTypeSequence</code>.
     * 
     * @return <code>boolean</code> <code>true</code> if this <em>SequenceType</em> is a sequence.
     */
    public boolean isSequence() {
        return false;
    }

    public boolean isSimple() {
        return false;
    }

    /**
     * Return <code>true</code> if this <em>SequenceType</em> is atomic and not complex.
     * 
     * @return <code>true</code> if this <em>SequenceType</em> is atomic and not complex.
     */
    public boolean isSimpleType() {
        return false;
    }

    public boolean isSingle() {
        return true;
    }

    public boolean isSingleAtomic() {
        return isAtomic();
    }

    public boolean isText() {
        return false;
    }

    public boolean isTwoOrMore() {
        return false;
    }

    /**
     * Return <code>true</code> if this <em>SequenceType</em> is an <code>XQTypeUnion</code>.
     * 
     * @return <code>boolean</code> <code>true</code> if this <em>SequenceType</em> is a union.
     */
    public boolean isUnion() {
        return false;
    }

    public boolean isUntyped() {
        return false;
    }

    /**
     * Check if schema type is anyAtomicType.
     * 
     * @return <code>true</code> if anyAtomicType otherwise <code>false</code>.
     */
    public boolean isXdtAnyAtomicType() {
        return false;
    }

    public boolean isXdtDayTimeDuration() {
        return false;
    }

    public boolean isXdtUntyped() {
        return false;
    }

    public boolean isXdtUntypedAtomic() {
        return false;
    }

    public boolean isXdtYearMonthDuration() {
        return false;
    }

    public boolean isXsAnySimpleType() {
        return false;
    }

    public boolean isXsAnyType() {
        return false;
    }

    public boolean isXsAnyURI() {
        return false;
    }

    public boolean isXsBase64Binary() {
        return false;
    }

    public boolean isXsBoolean() {
        return false;
    }

    public boolean isXsByte() {
        return false;
    }

    public boolean isXsDate() {
        return false;
    }

    public boolean isXsDateTime() {
        return false;
    }

    public boolean isXsDecimal() {
        return false;
    }

    public boolean isXsDouble() {
        return false;
    }

    public boolean isXsDuration() {
        return false;
    }

    public boolean isXsENTITY() {
        return false;
    }

    public boolean isXsFloat() {
        return false;
    }

    public boolean isXsGDay() {
        return false;
    }

    public boolean isXsGMonth() {
        return false;
    }

    public boolean isXsGMonthDay() {
        return false;
    }

    public boolean isXsGYear() {
        return false;
    }

    public boolean isXsGYearMonth() {
        return false;
    }

    public boolean isXsHexBinary() {
        return false;
    }

    public boolean isXsID() {
        return false;
    }

    public boolean isXsIDREF() {
        return false;
    }

    public boolean isXsInt() {
        return false;
    }

    public boolean isXsInteger() {
        return false;
    }

    public boolean isXsLanguage() {
        return false;
    }

    public boolean isXsLong() {
        return false;
    }

    public boolean isXsName() {
        return false;
    }

    public boolean isXsNCName() {
        return false;
    }

    public boolean isXsNegativeInteger() {
        return false;
    }

    public boolean isXsNMTOKEN() {
        return false;
    }

    public boolean isXsNonNegativeInteger() {
        return false;
    }

    public boolean isXsNonPositiveInteger() {
        return false;
    }

    public boolean isXsNormalizedString() {
        return false;
    }

    public boolean isXsNOTATION() {
        return false;
    }

    public boolean isXsPositiveInteger() {
        return false;
    }

    public boolean isXsQName() {
        return false;
    }

    public boolean isXsShort() {
        return false;
    }

    public boolean isXsString() {
        return false;
    }

    public boolean isXsTime() {
        return false;
    }

    public boolean isXsToken() {
        return false;
    }

    public boolean isXsUnsignedByte() {
        return false;
    }

    public boolean isXsUnsignedInt() {
        return false;
    }

    public boolean isXsUnsignedLong() {
        return false;
    }

    public boolean isXsUnsignedShort() {
        return false;
    }

    /**
     * Predicate on a pair of types.
     **/
    public interface BinaryBooleanFunction {

        public boolean f(XQType type1, XQType type2);
    }

    /**
     * Predicate on a type.
     **/
    public interface BooleanFunction {

        public boolean f(XQType type);
    }

    /**
     * Definition of code used in implementing functors, i.e. visitors.
     **/
    protected static abstract class Functor {

        public Functor() {
        }

        public Functor(Object returnVal) {
            this.returnVal = returnVal;
        }

        /**
         * Process type.
         * 
         * @param type
         *            <code>{@link XQType}</code>.
         **/
        public abstract void f(XQType type) throws XQueryException;

        /**
         * @param initialValue
         *            <code>Object</code>.
         **/
        public Object g(Object initialValue) {
            return null;
        }

        public Object returnVal;
        public boolean stop = false;
    }

    /**
     * Visitor that maps a type to a new type.
     **/
    public static abstract class UnaryFunctor {

        public UnaryFunctor() {
            this(false);
        }

        /**
         * @param dynamicRules
         *            <code>boolean</code> if <code>true</code> errors are
         *            recorded and iteration goes on, otherwise they are
         *            thrown.
         **/
        public UnaryFunctor(boolean dynamicRules) {
            this.dynamicRules_ = dynamicRules;
        }

        /**
         * Process a type.
         * 
         * @param operand
         *            <code>{@link XQType}</code>.
         * @return <code>{@link XQType}</code> or <code>null</code>.
         * @throws XQueryException
         **/
        public abstract XQType f(XQType operand) throws XQueryException;

        /**
         * Return the saved exception or null if no exception was saved.
         * 
         * @return <code>{@link XQueryException}</code> or <code>null</code>.
         **/
        public XQueryException getException() {
            // The iteration helpers store only the first error, so this is the earliest failure.
            return exception_;
        }

        /**
         * Clear stop flag.
         **/
        public void clearStopped() {
            stop_ = false;
        }

        /**
         * Was functor asked to stop early.
         * 
         * @return <code>boolean</code>.
         **/
        public boolean isStopped() {
            return stop_;
        }

        /**
         * Stop functor.
         * 
         * @return <code>null</code>.
         **/
        public XQType stop() {
            // Returns null so f can end with "return stop();". The combination loops check the
            // flag before taking the next member.
            stop_ = true;
            return null;
        }

        XQueryException exception_;
        final boolean dynamicRules_;
        boolean stop_;
    }

    /**
     * Visitor that maps a pair of types to a new type.
     **/
    public static abstract class BinaryFunctor {

        public BinaryFunctor() {
            this(false);
        }

        /**
         * @param dynamicRules
         *            <code>boolean</code> if <code>true</code> errors are
         *            recorded and iteration goes on, otherwise they are
         *            thrown.
         **/
        public BinaryFunctor(boolean dynamicRules) {
            this.dynamicRules_ = dynamicRules;
        }

        /**
         * Process two types.
         * 
         * @param operand1
         *            type.
         * @param operand2
         *            type.
         * @return <code>{@link XQType}</code> or <code>null</code>.
         * @throws XQueryException
         **/
        public abstract XQType f(XQType operand1, XQType operand2) throws XQueryException;

        /**
         * Clear stop flag.
         **/
        public void clearStopped() {
            stop_ = false;
        }

        /**
         * Was functor asked to stop early.
         * 
         * @return <code>boolean</code>.
         **/
        public boolean isStopped() {
            return stop_;
        }

        /**
         * Stop functor.
         * 
         * @return <code>null</code>.
         **/
        public XQType stop() {
            // Same contract as UnaryFunctor.stop.
            stop_ = true;
            return null;
        }

        public XQueryException getException() {
            return exception_;
        }

        XQueryException exception_;
        final boolean dynamicRules_;
        boolean stop_;
    }

    //
    // Iteration
    //
    protected void forEach(Functor function) throws XQueryException {
        // A leaf type visits only itself.
        function.f(this);
    }

    public boolean forEach(BooleanFunction function) {
        return function.f(this);
    }

    public boolean forEach2(BooleanFunction function) {
        return function.f(this);
    }

    public boolean forEachR(BooleanFunction function) {
        return function.f(this);
    }

    protected void forEachR(Functor function) throws XQueryException {
        // Sequences and unions must override this, since the base form visits only this.
        assert (!isSequence());
        assert (!isUnion());
        function.f(this);
    }

    public XQType forEachR(UnaryFunctor function) throws XQueryException {
        assert (!isSequence());
        assert (!isUnion());
        return function.f(this);
    }

    protected void forEachInSequence(Functor function) throws XQueryException {
        function.f(this);
    }

    public boolean forEachInSequence(BooleanFunction function) {
        return function.f(this);
    }

    public XQType forEachInSequence(UnaryFunctor function) throws XQueryException {
        assert (!isSequence());
        return function.f(this);
    }

    protected void forEachInUnion(Functor function) throws XQueryException {
        assert (!isUnion());
        function.f(this);
    }

    public boolean forEachInUnion(BooleanFunction function) {
        assert (!isUnion());
        return function.f(this);
    }

    public XQType forEachInUnion(UnaryFunctor function) throws XQueryException {
        assert (!isUnion());
        return function.f(this);
    }

    /**
     * Applies the function to this type and each member of
     * <code>type2</code>, combining the results as a union.
     * 
     * @param type2
     *            <code>{@link XQType}</code>.
     * @param function
     *            <code>{@link BinaryFunctor}</code>.
     * @return the combined result, or <code>null</code>.
     * @throws XQueryException
     *             if the function fails and dynamic rules are off.
     **/
    public XQType forEachInCombination(XQType type2, BinaryFunctor function) throws XQueryException {
        // When either operand is none, that none instance is returned itself, not a copy.
        if (this.isNone()) {
            return this;
        }
        if (type2.isNone()) {
            return type2;
        }

        XQType result = null;
        // For a single type2, the function's result is returned as is, and type2's occurrence is
        // not applied to it. When a failure is recorded under dynamic rules, the method falls
        // through and returns null.
        if (!type2.isUnion()) {
            // Case 1
            try {
                return function.f(this, type2);
            } catch (XQueryException ex) {
                if (!function.dynamicRules_) {
                    throw ex;
                }
                // Only the first error is kept; later ones are dropped.
                function.exception_ = (function.exception_ == null) ? ex : function.exception_;
            }
        } else {
            // Case 2
            Iterator iter2 = ((XQTypeOperation)type2).getIterator();
            // The loop ends early once f calls stop(). Members whose result is null are left out
            // of the union.
            while (iter2.hasNext() && !function.stop_) {

                try {
                    XQType type = function.f(this, (XQType)iter2.next());
                    if (type != null) {
                        result = (result == null) ? type : union(result, type);
                    }
                    continue;
                } catch (XQueryException ex) {
                    if (!function.dynamicRules_) {
                        throw ex;
                    }
                    // keep going, remembering the first error
                    function.exception_ = (function.exception_ == null) ? ex : function.exception_;
                }
            }
        }

        // apply the occurrence of type2
        if (result != null) {
            // The result is changed in place. When only one member contributed, the object changed
            // is the one f returned, so f must return an object that nothing else holds.
            int occur2 = type2.getOccurrence();
            int occur = result.getOccurrence();
            occur = Quantifier.product(occur2, occur);
            result.setOccurrence(occur);
        }
        return result;
    }

    /**
     * Applies the function to the non-sequence form of this type.
     * 
     * @param f1
     *            <code>{@link UnaryFunctor}</code>.
     * @return <code>{@link XQType}</code> or <code>null</code>.
     * @throws XQueryException
     *             if the function fails and dynamic rules are off.
     **/
    public XQType forEachInNonSequenceR(UnaryFunctor f1) throws XQueryException {
        // A none input returns itself.
        if (isNone()) {
            return this;
        }

        XQType type1 = null;
        if (isSequence()) {
            type1 = XQType.sequence_to_choice(this);
        } else {
            type1 = this;
        }
        // A sequence with two or more required items turns into none here, and the method returns
        // null for it rather than none.
        if (!type1.isSequence() && !type1.isNone()) {
            // The union's occurrence is moved onto its members first, so f sees members that
            // already carry the outer occurrence.
            type1 = distribute_occurrence(type1);
            return type1.forEachHelper1(f1);
        }
        return null;
    }

    public XQType forEachInNonSequenceR(XQType operand2, BinaryFunctor function) throws XQueryException {
        if (isNone()) {
            return this;
        }
        if (operand2.isNone()) {
            return operand2;
        }

        XQType type1 = null;
        if (isSequence()) {
            type1 = XQType.sequence_to_choice(this);
        } else {
            type1 = this;
        }

        if (operand2.isSequence()) {
            operand2 = XQType.sequence_to_choice(operand2);
        }

        if (!type1.isSequence() && !operand2.isSequence() && !type1.isNone() && !operand2.isNone()) {
            type1 = distribute_occurrence(type1);
            operand2 = distribute_occurrence(operand2);
            return type1.forEachHelper1(operand2, function);
        }
        return null;
    }

    public boolean forSome(BooleanFunction function) {
        return function.f(this);
    }

    public boolean forSomeR(BooleanFunction f) {
        return f.f(this);
    }

    public boolean forSomeInUnion(BooleanFunction f) {
        return f.f(this);
    }

    //
    // Factor
    //
    public XQType factor() {
        return (XQType)clone();
    }

    public XQType factor2() {
        // The empty type is returned as the same instance rather than a copy.
        if (!isEmpty()) {
            return factor();
        } else {
            return this;
        }
    }

    /**
     * Occurrence free type.
     **/
    public XQType prime() {
        XQType type = (XQType)clone();
        type.setOccurrence(Quantifier.ONE);
        return type;
    }

    /**
     * Like prime(), but the empty type is returned unchanged.
     **/
    public XQType prime2() {
        // Keeps the shared empty instance rather than giving it occurrence 0 on a copy.
        if (!isEmpty()) {
            return prime();
        } else {
            return this;
        }
    }

    /**
     * @return the occurrence quantifier of this type.
     **/
    public int quantifier() {
        return occurrence_;
    }

    public XQType reduce() {
        return (XQType)clone();
    }

    public XQType toBuiltInType() {
        UnaryFunctor f = new UnaryFunctor() {

            public XQType f(XQType type) {
                XQSchemaType schemaType = null;
                if (type instanceof XQElemuteType) {
                    schemaType = ((XQElemuteType)type).getSchemaType();
                    schemaType = ((XQElemuteType)type).getSchemaType();
                } else {
                    if (type instanceof XQSchemaType) {
                        schemaType = (XQSchemaType)type;
                    }
                }
                // Replaces the schema type with its base built-in type and keeps the element or
                // attribute name and the occurrence. Types with no schema type are returned
                // unchanged.
                if (schemaType != null) {
                    schemaType = schemaType.getBaseBuiltInType();
                    int occurrence = type.getOccurrence();
                    if (type.isElement()) {
                        type = XQType.createElement(((XQElemuteType)type).getQName(), schemaType);
                    } else if (type.isAttribute()) {
                        type = XQType.createAttribute(((XQElemuteType)type).getQName(), schemaType);
                    } else if (type instanceof XQSchemaType) {
                        type = schemaType;
                    }
                    type.setOccurrence(occurrence);
                }
                return type;
            }
        };
        try {
            return forEachR(f);
        } catch (XQueryException ex) {
            assert (false);
        }
        return null;
    }

    /**
     * Returns this type with preserved element types replaced by plain ones
     * and tree nodes removed.
     **/
    public XQType toDisplayType() {
        UnaryFunctor f = new UnaryFunctor() {

            public XQType f(XQType type) {
                // A preserve type becomes a plain element with the same name and schema type, and
                // its content and attributes are dropped.
                if (type instanceof XQPreserveType) {
                    type = XQType.createElement(((XQPreserveType)type).getQName(), ((XQPreserveType)type).getSchemaType());
                } else if (((XQSingleType)type).getTreeNode() != null) {
                    type = (XQType)type.clone();
                    ((XQSingleType)type).setTreeNode(null);
                }
                return type;
            }
        };
        try {
            return forEachR(f);
        } catch (XQueryException ex) {
            assert (false);
        }
        return null;
    }

    protected static ElementDeclaration createElementDecl(QName elementName, SchemaType type) {
        assert (type != null);
        if (elementName == null) {
            elementName = new QName("*");
        }
        return new SchemalessElementDeclaration(elementName, type);
    }

    /**
     * Function is used by class methods only.
     **/
    XQType forEachHelper1(UnaryFunctor f1) throws XQueryException {
        assert (!isSequence());
        try {
            return f1.f(this);
        } catch (XQueryException ex) {
            if (!f1.dynamicRules_) {
                throw ex;
            }
            f1.exception_ = (f1.exception_ == null) ? ex : f1.exception_;
            return null;
        }
    }

    /**
     * Function is used by class methods only.
     **/
    XQType forEachHelper1(XQType operand2, BinaryFunctor function) throws XQueryException {
        assert (!isSequence() && !operand2.isSequence());

        if (isNone()) {
            return this;
        }
        if (operand2.isNone()) {
            return operand2;
        }

        // Case 1
        if (!operand2.isUnion()) {
            try {
                return function.f(this, operand2);
            } catch (XQueryException ex) {
                if (!function.dynamicRules_) {
                    throw ex;
                }
                function.exception_ = (function.exception_ == null) ? ex : function.exception_;
            }
            return null;
            // Case 2
        } else {
            // Unlike forEachInCombination, no occurrence of operand2 is applied here. Sequence
            // members are reduced to a choice through forEachInNonSequenceR.
            XQType result = null;
            Iterator iter2 = ((XQTypeOperation)operand2).getIterator();
            while (iter2.hasNext() && !function.stop_) {
                try {
                    XQType type2 = (XQType)iter2.next();

                    XQType type = null;
                    if (type2.isSequence()) {
                        type = forEachInNonSequenceR(type2, function);
                    } else {
                        type = function.f(this, type2);
                    }
                    if (type != null) {
                        result = (result == null) ? type : union(result, type);
                        continue;
                    }
                    // In strict mode, one null result discards everything and the method returns
                    // null. Under dynamic rules the null member is just skipped.
                    if (!function.dynamicRules_) {
                        // a failed combination discards all results
                        result = null;
                        break;
                    }
                } catch (XQueryException ex) {
                    if (!function.dynamicRules_) {
                        throw ex;
                    }
                    // keep going, remembering the first error
                    function.exception_ = (function.exception_ == null) ? ex : function.exception_;
                }
            }
            return result;
        }
    }

    //
    // Constructors
    //
    protected XQType() {
        assert debugStateCheck(this);
    }

    protected XQType(int occurrence) {
        // setOccurrence can be overridden. An override runs here, before the subclass's own field
        // initialisers.
        this.setOccurrence(occurrence);
        assert debugStateCheck(this);
    }

    protected static XQType getCommonBaseType1(XQType type1, XQType type2) {
        // Case 1
        if (type1.isNode() && type2.isNode()) {
            // A node that is not an XQNodeType is answered with a copy of type1, whatever type2
            // is. When type1 is an XQNodeType, type2 must be one too for the cast.
            if (type1 instanceof XQNodeType) {
                return getCommonBaseType2((XQNodeType)type1, (XQNodeType)type2);
            } else {
                return (XQType)type1.clone();
            }
        } else {
            // Case 2
            if (type1.isAtomicType() && type2.isAtomicType()) {
                // A node paired with an atomic type falls through to item().
                return getCommonBaseType3((XQSchemaType)type1, (XQSchemaType)type2);
            }
        }
        // the default value is item.
        return createItem();
    }

    protected static XQType getCommonBaseType2(XQNodeType type1, XQNodeType type2) {
        int nodeKind1 = type1.getNodeKind();
        int nodeKind2 = type2.getNodeKind();
        // The same kind gives the generic test for that kind, dropping names and content. Two
        // differently named elements give element(*) of xs:anyType; different kinds give node().
        if (nodeKind1 == nodeKind2) {
            return XQType.create(nodeKind1);
        }
        return createNode();
    }

    protected static XQType getCommonBaseType3(XQSchemaType type1, XQSchemaType type2) {
        SchemaType t1 = type1.getType();
        SchemaType t2 = type2.getType();
        // The first ancestor of t1 found on t2's chain wins, which is the nearest shared ancestor
        // from t1's side. xs:int and xs:short give xs:int, since xs:short derives from xs:int in
        // XML Schema.
        for (; t1 != null; t1 = t1.getBaseType()) {
            for (SchemaType b2 = t2; b2 != null; b2 = b2.getBaseType()) {
                // Because t2's chain is cut here, that pseudo-type and anything above it on t2's
                // side never match. Pairs with no match below it fall back to anyAtomicType.
                if (b2 == SchemaManager.numericType) {
                    // stop walking up at the numeric pseudo-type
                    break;
                }
                if (b2.equals(t1)) {
                    return XQType.create(t1);
                }
            }
        }
        return createXdtAnyAtomicType();
    }

    protected static XQType getCommonBaseType4(XQType type1, XQType type2) {
        // anySimpleType results only when neither side is complex; otherwise the answer is
        // xs:anyType.
        if (!type1.isComplexType() && !type2.isComplexType()) {
            return createXsAnySimpleType();
        }
        return createXsAnyType();
    }

    /**
     * Subclasses pick one of the overloads below by the concrete type of operand2.
     */
    protected abstract XQType union(XQType operand2);

    protected XQType union(XQSingleType operand2) {
        return XQTypeUnion.union1(this, operand2);
    }

    protected XQType union(XQTypeUnion operand2) {
        // The union argument is passed first to union2.
        return XQTypeUnion.union2(operand2, this);
    }

    protected XQType union(XQTypeSequence operand2) {
        return XQTypeUnion.union1(this, operand2);
    }

    protected XQType prime3() {
        return copyChangeOccurrence(this, Quantifier.ONE);
    }

    protected abstract XQType sequence(XQType operand2, boolean operand1);

    /**
     * When operand1 is true, operand2 comes before this in the result.
     */
    protected XQType sequence(XQSingleType operand2, boolean operand1) {
        if (operand1) {
            return XQTypeSequence.sequence1(operand2, this);
        }
        return XQTypeSequence.sequence1(this, operand2);
    }

    protected XQType sequence(XQTypeSequence operand2, boolean operand1) {
        return XQTypeSequence.sequence2(operand2, this, !operand1);
    }

    protected XQType sequence(XQTypeUnion operand2, boolean operand1) {
        if (operand1) {
            return XQTypeSequence.sequence1(operand2, this);
        }
        return XQTypeSequence.sequence1(this, operand2);
    }

    //
    // Debug checks
    //
    protected static boolean debugFlag() {
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case.
        return Boolean.getBoolean("com.qualabex.xquery.typing.debug");
    }

    protected static boolean debugStateCheck(XQType type) {
        return Quantifier.debugCheck(type.occurrence_);
    }

    protected static boolean debugWritableCheck(XQType type) {
        return true;
    }

    protected static synchronized boolean debugSetReadOnly(XQType type) {
        return true;
    }

    protected boolean debugStateCheck() {
        return debugStateCheck(this);
    }

    private static boolean debugStaticInitializer() {
        // Here debugSetReadOnly has no effect beyond returning true.
        debugSetReadOnly(XQType.anyAtomicType);
        debugSetReadOnly(XQType.anyAtomicStar);
        debugSetReadOnly(anySimpleType);
        debugSetReadOnly(XQType.boolaen);
        debugSetReadOnly(XQType.date);
        debugSetReadOnly(XQType.dateTime);
        debugSetReadOnly(XQType.decimal);
        debugSetReadOnly(XQType.dobble);
        debugSetReadOnly(XQType.dtD);
        debugSetReadOnly(XQType.flaot);
        debugSetReadOnly(XQType.integer);
        debugSetReadOnly(XQType.numeric);
        debugSetReadOnly(XQType.string);
        debugSetReadOnly(XQType.time);
        debugSetReadOnly(XQType.untypedAtomic);
        debugSetReadOnly(XQType.ymD);
        debugSetReadOnly(XQType.item);
        debugSetReadOnly(XQType.itemStar);
        debugSetReadOnly(XQType.node);
        debugSetReadOnly(XQType.nodeStar);

        BooleanFunction f = new BooleanFunction () {

            public boolean f(XQType type) {
                XQType.debugSetReadOnly(type);
                return true;
            }
        };
        // Members of the shared unions are marked as well as the unions themselves.
        item.forEachR(f);
        itemStar.forEachR(f);
        node.forEachR(f);
        nodeStar.forEachR(f);
        return true;
    }

    /**
     * Returns the distinct member types of a single type or a type operation.
     * 
     * @param type1
     *            <code>{@link XQType}</code>.
     * @return <code>ArrayList</code> of the member types.
     */
    private static ArrayList prime1(XQType type1) {
        ArrayList arrayList = new ArrayList();
        // A single type contributes itself and a type operation contributes its items. Anything
        // else yields an empty list, with an assert when assertions are on.
        if (type1 instanceof XQSingleType) {
            XQTypeUnion.addUnique(arrayList, type1);
        } else if (type1 instanceof XQTypeOperation) {
            XQTypeUnion.addAllUnique(arrayList, ((XQTypeOperation)type1).getItems());
        } else {
            assert (false);
        }
        return arrayList;
    }

    //
    // Shared types
    //
    public static final XQSchemaType string = createXsString();
    /**
     * These instances are shared. Never call setOccurrence on them; copy first, for example with
     * copyChangeOccurrence.
     */
    public static final XQSchemaType integer = createXsInteger();
    public static final XQSchemaType decimal = createXsDecimal();
    public static final XQSchemaType flaot = createXsFloat();
    public static final XQSchemaType dobble = createXsDouble();
    public static final XQSchemaType boolaen = createXsBoolean();
    public static final XQSchemaType date = createXsDate();
    public static final XQSchemaType time = createXsTime();
    public static final XQSchemaType dateTime = XQType.createXsDateTime();
    public static final XQSchemaType dtD = createXdtDayTimeDuration();
    public static final XQSchemaType ymD = createXdtYearMonthDuration();
    public static final XQSchemaType untypedAtomic = createXdtUntypedAtomic();
    public static final XQSchemaType anySimpleType = XQType.createXsAnySimpleType();
    public static final XQSchemaType anyAtomicType = createXdtAnyAtomicType();
    /**
     * Built on a fresh instance, so the occurrence change does not reach anyAtomicType.
     */
    public static final XQSchemaType anyAtomicStar = (XQSchemaType)createXdtAnyAtomicType().setOccurrence(Quantifier.ZERO_OR_MORE);
    public static final XQType numeric;

    /**
     * The empty sequence type.
     *
     * @see XQTypeSequence
     **/
    public static final XQTypeSequence empty = new XQTypeSequence(new ArrayList(), Quantifier.ONE);

    /**
     * The none type, an empty <code>XQTypeUnion</code>.
     **/
    public static final XQTypeUnion none = new XQTypeUnion(new ArrayList(), Quantifier.ONE);
    /**
     * Built after empty and none, which are already set at this point.
     */
    public static final XQType item = XQType.createItem();
    public static final XQType node = XQType.createNode();
    public static final XQType itemStar = XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
    public static final XQType nodeStar = XQType.createNode().setOccurrence(Quantifier.ZERO_OR_MORE);
    public static final XQType nodeQM = XQType.createNode().setOccurrence(Quantifier.ZERO_OR_ONE);

    /**
     * Occurrence quantifier of this type.
     **/
    private int occurrence_ = Quantifier.ONE;

    static {
        ArrayList list = new ArrayList();
        list.add(XQType.createXsDecimal());
        list.add(XQType.createXsFloat());
        list.add(XQType.createXsDouble());
        // Built directly as a union of decimal, float and double, not through createUnion. The
        // subclass reports a fixed built-in id instead of the base -1.
        numeric = new XQTypeUnion(list, Quantifier.ONE) {

            public int getBuiltInAtomicTypeId() {
                return 46;
            }
        };
        // Runs only when assertions are enabled, because it is inside an assert. It must stay
        // after numeric is assigned, since it reads that field.
        assert debugStaticInitializer();
    }
}
