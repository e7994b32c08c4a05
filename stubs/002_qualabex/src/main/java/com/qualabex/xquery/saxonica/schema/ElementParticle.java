// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

/**
 * A particle whose term is an element declaration.
 */

public abstract class ElementParticle extends Particle {

    public abstract ElementDecl getDeclaration();

    public abstract int getFingerprint();

    public abstract int getNameCode();

    /**
     * Get the display name of the element
     */

    public abstract String getName();

}
