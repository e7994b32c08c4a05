/*
 * Untyped schema type that reports itself as untyped and counts as a subtype only of another
 * XQXdtUntyped or an XQXsAnyType.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;

class XQXdtUntyped extends XQSchemaType {
    XQXdtUntyped() {
        super(SchemaManager.untypedType);
    }

    public boolean isXdtUntyped() {
        return true;
    }

    public boolean isSubType(XQType type1) {
        return (type1 instanceof XQXdtUntyped || type1 instanceof XQXsAnyType);
    }

    public boolean isUntyped() {
        return true;
    }
}
