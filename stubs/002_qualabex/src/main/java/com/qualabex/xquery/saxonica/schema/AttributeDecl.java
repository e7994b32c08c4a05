// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaDeclaration;
import com.qualabex.xquery.saxon.type.SimpleType;

/**
 * An attribute declaration. Only the schema compiler, which is not available, makes one.
 */

public abstract class AttributeDecl extends SchemaStructure implements SchemaDeclaration {

    public abstract int getFingerprint();

    public abstract SimpleType getSimpleType();

}
