/*
 * Abstract schema type for anyTypeType, whose subtype test accepts only another XQXsAnyType
 * instance.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;

class XQXsAnyType extends XQSchemaType {
    XQXsAnyType() {
        super(SchemaManager.anyTypeType);
    }

    public boolean isAbstractType() {
        return true;
    }

    public boolean isXsAnyType() {
        return true;
    }

    public boolean isSubType(XQType type1) {
        return (type1 instanceof XQXsAnyType);
    }

}
