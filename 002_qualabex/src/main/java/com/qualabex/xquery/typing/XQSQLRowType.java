/*
 * Represents a union of any element, any attribute, document, comment, processing-instruction,
 * text and any-atomic types. It is built from an empty list and filled by addItem in the
 * constructor. It prints as sqlrow() plus its occurrence suffix, and it matches only another row
 * type or a type equal to item ignoring occurrence.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.expr.QName;

import java.util.ArrayList;

class XQSQLRowType extends XQTypeUnion {

    XQSQLRowType() {
        super(new ArrayList(), 0);
        addItem(XQType.createElement(new QName("*"), SchemaManager.anyTypeType));
        addItem(XQType.createAttribute(new QName("*"), SchemaManager.anySimpleTypeType));
        addItem(XQType.createDocument());
        addItem(XQType.createComment());
        addItem(XQType.createPI(""));
        addItem(XQType.createText());
        addItem(XQType.createXdtAnyAtomicType());
    }

    public String getSequenceType() {
        return null;
    }

    public String toString() {
        return "sqlrow()" + Quantifier.toString(getOccurrence());
    }

    public boolean typeMatch2(XQType type2) {
        return type2 instanceof XQSQLRowType || type2.equalsIgnoreOccurrence(XQType.item);
    }
}
