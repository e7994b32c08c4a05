/*
 * Wraps a schema type and answers typing questions about it: display name, QName, primitive
 * ancestor, nearest built-in base, numeric nature and derivation from another wrapped type. Most
 * isXs predicates either call isSubType, which walks the base-type chain while every step is a
 * restriction, or compare the id of getPrimitiveType and require restriction derivation.
 * typeMatch2 runs a derivation test against each union member of the target. The constructor
 * asserts that the special any, untyped and java-object types are held only by their dedicated
 * subclasses, and that the wrapped type is neither null nor the numeric pseudo-type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xml.schema.PrimitiveType;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.type.AtomicType;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SimpleType;

public class XQSchemaType extends XQSingleType implements Cloneable {
    private SchemaType type_;

    public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
        // Requires an exact class match and superclass equality, then compares the wrapped schema
        // types with equals. The strict flag is passed only to the superclass.
        if (obj.getClass().equals(getClass()) && super.equalsIgnoreOccurrence(obj, strict))
            return ((XQSchemaType) obj).type_.equals(type_);
        else
            return false;
    }

    public String getName() {
        return getType().getDisplayName();
    }
    
    public QName getQName() {
    	// The fingerprint is looked up in the default name pool to recover URI, prefix and local
    	// name. Prefix and URI are converted with saxon2ddtekNamespace before the QName is built.
    	int fp = this.getType().getFingerprint();
    	NamePool np = NamePool.getDefaultNamePool();
    	String uri = np.getURI(fp);
    	String prefix = np.getPrefix(fp);
    	String localpart = np.getLocalName(fp);
    	return new QName(SchemaManager.saxon2ddtekNamespace(prefix), localpart, SchemaManager.saxon2ddtekNamespace(uri));
    }
    
    public SchemaType getPrimitiveType() {
        SchemaType type;
        // Untyped atomic maps straight to the untyped-atomic type, non-atomic simple types to
        // any-simple, and all other types to any-type.
        if (isAtomicType()) {
            if (isUntyped())
                type = SchemaManager.untypedAtomicType;
            else {
                type = (AtomicType)getType();
                // Climbs base types while they stay atomic and returns the first type whose
                // fingerprint is in the listed primitive set, any-atomic included. Example: a type
                // restricting a type that restricts xs:string returns xs:string after two
                // getBaseType steps. If the chain leaves the atomic types first, the result is
                // any-atomic.
                for (; type instanceof AtomicType; ) {
                    switch (type.getFingerprint()) {
                    // 原始类型的fingerprint
                    case StandardNames.XS_STRING:
                    case StandardNames.XS_BOOLEAN:
                    case StandardNames.XS_DECIMAL:
                    case StandardNames.XS_FLOAT:
                    case StandardNames.XS_DOUBLE:
                    case StandardNames.XS_DURATION:
                    case StandardNames.XS_DATE_TIME:
                    case StandardNames.XS_TIME:
                    case StandardNames.XS_DATE:
                    case StandardNames.XS_G_YEAR_MONTH:
                    case StandardNames.XS_G_YEAR:
                    case StandardNames.XS_G_MONTH_DAY:
                    case StandardNames.XS_G_DAY:
                    case StandardNames.XS_G_MONTH:
                    case StandardNames.XS_HEX_BINARY:
                    case StandardNames.XS_BASE64_BINARY:
                    case StandardNames.XS_ANY_URI:
                    case StandardNames.XS_QNAME:
                    case StandardNames.XS_NOTATION:
                    case StandardNames.XS_ANY_ATOMIC_TYPE:
                        return type;
                    default:
                        type = type.getBaseType();
                        break;
                    }
                }
                type = SchemaManager.anyAtomicTypeType;
            }
        } else if (isSimpleType()) {
            type = SchemaManager.anySimpleTypeType;
        } else {
            type = SchemaManager.anyTypeType;
        }

        return type;
    }
    
    public int getPrimitiveTypeId() {
        // Converts the primitive schema type into the numeric id that the id-based isXs predicates
        // below compare against.
        return PrimitiveType.type2ddtek(getPrimitiveType());
    }

    public XQSchemaType getBaseBuiltInType() {
        SchemaType type = null;
        if (isAtomicType()) {
            // Climbs from this type until the current type lies in the XML Schema or XPath
            // datatypes namespace. The derivation check comes before the namespace check, so any
            // non-restriction step, even on a built-in type, yields any-atomic. Example: a type
            // restricting xs:int stops at xs:int. A type with no base ends the loop and is
            // returned unchanged.
            if (!isXdtUntypedAtomic()) {
            	SchemaType current = getType();
            	SchemaType tmpBase = current.getBaseType();
            	
            	while (tmpBase != null)
            	{
            		// 非限制派生
            		if (current.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION)
            			return XQType.create(SchemaManager.anyAtomicTypeType);
            		
            		// 到达XML Schema/XPath内置类型
            		String ns = NamePool.getDefaultNamePool().getURI(current.getFingerprint());
            		if ("http://www.w3.org/2001/XMLSchema".equals(ns) || "http://www.w3.org/2005/xpath-datatypes".equals(ns))
            			break;

            		current = tmpBase;
            		tmpBase = current.getBaseType();
            	}

            	type = current;
            }
            else
                type = SchemaManager.untypedAtomicType;
        }
        else if (isSimpleType())
            type = SchemaManager.anySimpleTypeType;
        else if (isUntyped())
        	type = SchemaManager.untypedType;
        else
            type = SchemaManager.anyTypeType;

        return XQType.create(type);
    }
    
    
    /**
     * Uses the same climb as getBaseBuiltInType but returns ids instead: -1 for a non-restriction
     * step or a non-simple typed type, -3 for non-atomic simple types, and -2 for untyped. Unlike
     * getBaseBuiltInType, untyped atomic gets no special case here.
     */
    public int getBaseBuiltInTypeId() {
    	if (isAtomicType())
    	{
        	SchemaType current = getType();
        	SchemaType tmpBase = current.getBaseType();
        	
        	while (tmpBase != null)
        	{
        		// 非限制派生
        		if (current.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION)
        			return -1;
        		
        		// 到达XML Schema/XPath内置类型
        		String ns = NamePool.getDefaultNamePool().getURI(current.getFingerprint());
        		if ("http://www.w3.org/2001/XMLSchema".equals(ns) || "http://www.w3.org/2005/xpath-datatypes".equals(ns))
        			break;

        		current = tmpBase;
        		tmpBase = current.getBaseType();
        	}
    		
    		// The fingerprint of the type where the climb stopped is mapped with
    		// BuiltInType.saxon2ddtek.
    		return BuiltInType.saxon2ddtek(current.getFingerprint());
    	}
        else if (isSimpleType())
            return -3;
        else if (isUntyped())
        	return -2;
        else
            return -1;
    }
    
    
    public int getBuiltInAtomicTypeId(){
    	if (isAtomicType()) {
    		SchemaType schemaType = getType();

    		// Maps the type's own fingerprint directly, with no base-type climb, unlike
    		// getBaseBuiltInTypeId.
    		return BuiltInType.saxon2ddtek(schemaType.getFingerprint());
    	}
    	
    	return -1; 
    }

    public String getSequenceType() {
        StringBuffer sb = new StringBuffer();
        sb.append(getType().getDisplayName()).append(Quantifier.toString(getOccurrence()));
        return sb.toString();
    }
    
    public SchemaType getType() {
        return type_;
    }

    public XQSchemaType getSchemaType() {
        // Returns clone() cast to XQSchemaType rather than this instance.
        return (XQSchemaType) clone();
    }

    public boolean isAbstract() {
        return isAbstractType();
    }

    public boolean isAbstractType() {
        SchemaType root = getType();
        // A type is abstract only when it is one of the three any-types, compared by identity.
        return root == SchemaManager.anySimpleTypeType || root == SchemaManager.anyTypeType || root == SchemaManager.anyAtomicTypeType;
    }

    public boolean isAtomic() {
        return isAtomicType();
    }

    public boolean isAtomicType() {
        return type_ instanceof AtomicType;
    }

    public boolean isComplex() {
        return isComplexType();
    }

    public boolean isComplexType() {
        // Any type that is not simple counts as complex here. The three isComplexOf checks below
        // instead require type_.isComplexType() before casting.
        return !type_.isSimpleType();
    }

    public boolean isComplexOfComplexContent() {
    	if (type_.isComplexType())
    		return ((ComplexType)type_).isComplexContent();
    	else
    		return false;
    }

    public boolean isComplexOfMixedContent() {
    	if (type_.isComplexType())
    		return ((ComplexType)type_).isMixedContent();
    	else
    		return false;
    }

    public boolean isComplexOfSimpleContent() {
    	if (type_.isComplexType())
    		return ((ComplexType)type_).isSimpleContent();
    	else
    		return false;
    }

    public boolean isDerivedFrom(XQSchemaType type2) {
        return isDerivedFrom(type2, false);
    }

    public boolean isNumeric() {
        return isNumericType();
    }

    public boolean isNumericType() {
        if (isSimpleType())  {
        	SchemaType schemaType = getType();
        	// The primitive of the common atomic type must be integer, decimal, float or double;
        	// non-simple types are never numeric.
        	int primitive = ((SimpleType)schemaType).getCommonAtomicType().getPrimitiveType();
        	return primitive == StandardNames.XS_INTEGER || primitive == StandardNames.XS_DECIMAL
        		|| primitive == StandardNames.XS_FLOAT || primitive == StandardNames.XS_DOUBLE;
        }
        else
            return false;
    }

    public boolean isRowType() {
        // Row types are recognised only by the prefix of the display name.
        return getName().startsWith("RowType.");
    }

    public boolean isSimple() {
        return isSimpleType();
    }

    public boolean isSimpleType() {
        return type_.isSimpleType();
    }

    public boolean typeMatch2(XQType type2) {
        final XQSchemaType self = this;
        // Each member of the target is tested in turn. xs:anyType accepts anything and any-atomic
        // accepts only an atomic self. Other schema types require derivation by any method, and
        // non-schema members never match. forSomeInUnion succeeds as soon as one member matches.
        BooleanFunction functor = new BooleanFunction() {
            public boolean f(XQType type) {
                if (type instanceof XQSchemaType) {
                    if (type instanceof XQXsAnyType)
                        return true;
                    else if (type instanceof XQXdtAnyAtomicType)
                        return isAtomicType();
                    else
                        return self.isDerivedFrom( (XQSchemaType) type);
                }
                else
                    return false;
            }
        };
        return type2.forSomeInUnion(functor);
    }

    public boolean isSubType(XQSchemaType type2) {
        return isDerivedFrom(type2, true);
    }
    
    public boolean isXmlColumnType(){
    	QName name = getQName();
    	// Only the local part is compared, so the namespace plays no part.
    	return "XMLTYPE".equals(name.getLocalPart());
    }
    
    public boolean isXdtAnyAtomicType() {
        // Subtype predicates like this one build the target type and call isSubType, so only
        // restriction steps count toward a match.
        return isSubType(XQType.createXdtAnyAtomicType());
    }

    public boolean isXdtDayTimeDuration() {
        return isSubType(XQType.createXdtDayTimeDuration());
    }

    public boolean isXdtYearMonthDuration() {
        return isSubType(XQType.createXdtYearMonthDuration());
    }

    public boolean isXsAnyType() {
        return true;
    }

    public boolean isXsAnyURI() {
        return isSubType(XQType.createXsAnyURI());
    }

    public boolean isXsAnySimpleType() {
        return type_.isSimpleType();
    }

    public boolean isXsBase64Binary() {
        // Id-based predicates compare the primitive id and also require this type itself to be
        // derived by restriction, so a match through some other derivation method fails.
        return getPrimitiveTypeId() == 16 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsBoolean() {
        return getPrimitiveTypeId() == 2 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsByte() {
        return isSubType(XQType.createXsByte());
    }

    public boolean isXsDate() {
        return getPrimitiveTypeId() == 9 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsDateTime() {
        return getPrimitiveTypeId() == 7 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsDecimal() {
        return getPrimitiveTypeId() == 3 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsDouble() {
        return getPrimitiveTypeId() == 4 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsDuration() {
        return getPrimitiveTypeId() == 6 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsENTITY() {
        return isSubType(XQType.createXsENTITY());
    }

    public boolean isXsFloat() {
        return getPrimitiveTypeId() == 5 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsGDay() {
        return getPrimitiveTypeId() == 13 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsGMonth() {
        return getPrimitiveTypeId() == 14 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsGMonthDay() {
        return getPrimitiveTypeId() == 12 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsGYear() {
        return getPrimitiveTypeId() == 11 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsGYearMonth() {
        return getPrimitiveTypeId() == 10 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsHexBinary() {
        return getPrimitiveTypeId() == 15 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsID() {
        return isSubType(XQType.createXsID());
    }

    public boolean isXsIDREF() {
        return isSubType(XQType.createXsIDREF());
    }

    public boolean isXsInt() {
        return isSubType(XQType.createXsInt());
    }

    public boolean isXsInteger() {
        return isSubType(XQType.createXsInteger());
    }

    public boolean isXsLanguage() {
        return isSubType(XQType.createXsLanguage());
    }

    public boolean isXsLong() {
        return isSubType(XQType.createXsLong());
    }

    public boolean isXsName() {
        return isSubType(XQType.createXsName());
    }

    public boolean isXsNCName() {
        return isSubType(XQType.createXsNCName());
    }

    public boolean isXsNegativeInteger() {
        return isSubType(XQType.createXsNegativeInteger());
    }

    public boolean isXsNMTOKEN() {
        return isSubType(XQType.createXsNMTOKEN());
    }

    public boolean isXsNonNegativeInteger() {
        return isSubType(XQType.createXsNonNegativeInteger());
    }

    public boolean isXsNonPositiveInteger() {
        return isSubType(XQType.createXsNonPositiveInteger());
    }

    public boolean isXsNormalizedString() {
        return isSubType(XQType.createXsNormalizedString());
    }

    public boolean isXsNOTATION() {
        return isSubType(XQType.createXsNOTATION());
    }

    public boolean isXsPositiveInteger() {
        return isSubType(XQType.createXsPositiveInteger());
    }

    public boolean isXsQName() {
        return getPrimitiveTypeId() == 18 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsShort() {
        return isSubType(XQType.createXsShort());
    }

    public boolean isXsString() {
        return getPrimitiveTypeId() == 1 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsTime() {
        return getPrimitiveTypeId() == 8 && type_.getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isXsToken() {
        return isSubType(XQType.createXsToken());
    }

    public boolean isXsUnsignedByte() {
        return isSubType(XQType.createXsUnsignedByte());
    }

    public boolean isXsUnsignedLong() {
        return isSubType(XQType.createXsUnsignedLong());
    }

    public boolean isXsUnsignedInt() {
        return isSubType(XQType.createXsUnsignedInt());
    }

    public boolean isXsUnsignedShort() {
        return isSubType(XQType.createXsUnsignedShort());
    }

    public SequenceType toSequenceType() {
    	// Only atomic types produce a result. When getBaseBuiltInTypeId finds a built-in base (id
    	// other than -1), that base replaces this type. Its name pool entry then builds an
    	// AtomicType with this type's occurrence converted to sequence-type constants.
    	if (isAtomicType()) {
    		int id = getBaseBuiltInTypeId();
    		XQSchemaType thiz = this;
    		
    		if (id != -1) {
        		thiz = XQType.createBuiltInAtomic(id);
    		}
    		
    		SchemaType schemaType = thiz.getType(); 
    		int fp = schemaType.getFingerprint();
    		String prefix = SchemaManager.saxon2ddtekNamespace(NamePool.getDefaultNamePool().getPrefix(fp));
    		String localName = NamePool.getDefaultNamePool().getLocalName(fp);
    		String uri = SchemaManager.saxon2ddtekNamespace(NamePool.getDefaultNamePool().getURI(fp));
    		
    		// A fingerprint without a local name falls through and yields null, as non-atomic
    		// types do.
    		if (localName != null)
    		{
    	    	QName qn = new QName(prefix, localName, uri);
    	    	com.qualabex.xquery.expr.AtomicType at = new com.qualabex.xquery.expr.AtomicType(qn);
    	    	int occur = Quantifier.toSequenceTypeConstants(getOccurrence());
    	    	SequenceType st = new SequenceType(occur, at);
    	    	return st;
    		}
        }
    	
    	return null;
    }
    
    protected XQSchemaType(SchemaType type) {
        type_ = type;
        // The special schema types may only be wrapped by their own subclasses. These asserts and
        // the state check run only with assertions enabled.
        assert(type_ != SchemaManager.anyAtomicTypeType || this instanceof XQXdtAnyAtomicType);
        assert(type_ != SchemaManager.untypedAtomicType || this instanceof XQXdtUntypedAtomic);
        assert(type_ != SchemaManager.anyTypeType || this instanceof XQXsAnyType);
        assert(type_ != SchemaManager.untypedType || this instanceof XQXdtUntyped);
        assert(type_ != SchemaManager.javaObjectType || this instanceof XQJavaObjectType);
        
        assert(debugStateCheck(this));
    }
    
    protected static boolean debugStateCheck(XQSchemaType type){
    	// Combines the single-type checks with a non-null wrapped type that is not the numeric
    	// pseudo-type.
    	return XQSingleType.debugStateCheck(type) && type.type_ != null && type.type_ != SchemaManager.numericType;
    }
    
    @Override
	protected boolean debugStateCheck(){
    	return super.debugStateCheck() && debugStateCheck(this);
    }

    private boolean isDerivedFrom(XQSchemaType type2, boolean byRestriction) {
        XQSchemaType self = this;
        // For attribute and element types the names must match through XTreeWalker.matchName
        // before any type comparison.
        if (self.isAttribute() || self.isElement()) {
			String		name1		= self.getName();
			String      name2       = type2.getName();
			if (!XTreeWalker.matchName(name1, name2, false))
				return false;
		}
        SchemaType t1 = self.getType();
        SchemaType t2 = type2.getType();
        // 同一类型
        if (t1.equals(t2))
            return true;
        // The three any-types are settled without walking: any-type accepts everything, any-simple
        // accepts simple types, and any-atomic accepts atomic types.
        if (t2.equals(SchemaManager.anyTypeType))
        	return true;
        else if (t2.equals(SchemaManager.anySimpleTypeType))
        	return self.isSimpleType();
        else if (t2.equals(SchemaManager.anyAtomicTypeType))
        	return self.isAtomicType();
        else {
    		SchemaType base = t1.getBaseType();
            // Moves t1 up the chain and compares each base with t2. In restriction-only mode the
            // walk stops at the first step that is not a restriction. Example: for short
            // restricting int restricting long, asking for long checks int and then long, and
            // returns true.
            for (; base != null; t1 = base, base = base.getBaseType()) {
            	if (byRestriction && t1.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION)
            		break;
                if (t2.equals(base))
                    return true;
            }
            return false;
        }
    }
}
