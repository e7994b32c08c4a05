// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import java.util.Iterator;

/**
 * The attributes allowed by a complex type. Only the schema compiler, which is not available,
 * makes one.
 */

public abstract class AttributeGroupDecl {

    /**
     * Get an iterator over the attribute uses (AttributeUse) of the group
     */

    public abstract Iterator getAttributeUses();

}
