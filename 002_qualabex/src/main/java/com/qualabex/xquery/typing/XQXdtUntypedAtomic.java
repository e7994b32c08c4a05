/*
 * Untyped atomic schema type that reports itself as untyped. It is a subtype of itself, the
 * any-atomic type, XQXsAnyType, and a schema type equal to anySimpleTypeType.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;

class XQXdtUntypedAtomic extends XQSchemaType {
    XQXdtUntypedAtomic() {
        super(SchemaManager.untypedAtomicType);
    }

    public boolean isUntyped() {
        return true;
    }

    public boolean isXdtUntypedAtomic() {
        return true;
    }

    public boolean isSubType(XQType type1) {
        return (type1 instanceof XQXdtUntypedAtomic || type1 instanceof XQXdtAnyAtomicType || type1 instanceof XQXsAnyType ||
                (type1 instanceof XQSchemaType && ((XQSchemaType)type1).getType().equals(SchemaManager.anySimpleTypeType)));
    }
}
