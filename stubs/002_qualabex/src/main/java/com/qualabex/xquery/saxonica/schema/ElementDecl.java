// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaDeclaration;

import java.util.Set;

/**
 * An element declaration. Only the schema compiler, which is not available, makes one.
 */

public abstract class ElementDecl extends SchemaStructure implements SchemaDeclaration, Term {

    public abstract int getFingerprint();

    public abstract String getDisplayName();

    /**
     * Test whether this is a global (top-level) declaration
     */

    public abstract boolean isGlobal();

    /**
     * Get the head of the substitution group of this element, or null if there is none
     */

    public abstract ElementDecl getSubstitutionGroupOwner();

    /**
     * Get the declarations (ElementDecl) of the elements in this element's substitution group
     */

    public abstract Set getSubstitutionGroupMembers();

}
