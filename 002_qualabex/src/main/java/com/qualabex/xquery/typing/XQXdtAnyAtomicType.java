/*
 * Abstract schema type for any atomic value. Its subtype test accepts only itself, an XQXsAnyType,
 * or a schema type whose type equals anySimpleTypeType.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;

class XQXdtAnyAtomicType extends XQSchemaType {
    XQXdtAnyAtomicType() {
        super(SchemaManager.anyAtomicTypeType);
    }

    public boolean isAbstractType() {
        return true;
    }

    public boolean isXdtAnyAtomicType() {
        return true;
    }

    public boolean isSubType(XQType type1) {
        return (type1 instanceof XQXdtAnyAtomicType || type1 instanceof XQXsAnyType ||
                (type1 instanceof XQSchemaType && ((XQSchemaType)type1).getType().equals(SchemaManager.anySimpleTypeType)));
    }
}
