/*
 * Element type for an XML column, built on a schemaless element declaration with the untyped
 * schema type. It also records an untyped root type and a descendant flag, which callers set and
 * read.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.ElementDeclaration;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xml.schema.SchemalessElementDeclaration;
import com.qualabex.xquery.expr.QName;

class XQXMLColType extends XQElemuteType {
    public boolean isXmlColumn() {
        return true;
    }

    protected XQXMLColType() {
        this((QName)null);
    }

    /**
     * @param elementName : null for any element name ("*")
     */
    protected XQXMLColType(QName elementName) {
        this(new SchemalessElementDeclaration(elementName == null ? new QName("*") : elementName, SchemaManager.untypedType));
    }

    protected XQNodeType getUntypedRootType() {
        return this.untypedRootType_;
    }
    /**
     * Returns this so the call can be chained.
     */
    protected XQNodeType setUntypedRootType(XQNodeType rootType) {
        this.untypedRootType_ = rootType;
        return this;
    }
    protected boolean isUntypedRootType() {
        // True only when the stored root type is this very object, compared by identity.
        return this.untypedRootType_ == this;
    }
    protected boolean isDescendant() {
        return this.descendant_;
    }
    protected void setDescendant(boolean descendant) {
        this.descendant_ = descendant;
    }

    private XQNodeType untypedRootType_;
    private boolean descendant_;
    
    private XQXMLColType(ElementDeclaration elem) {
        super(elem);
    }
}
