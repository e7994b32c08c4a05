// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;

/**
 * A particle of a content model: a term with a minimum and maximum number of occurrences.
 * Only the schema compiler, which is not available, makes particles.
 */

public abstract class Particle {

    public abstract int getMinOccurs();

    /**
     * Get the maximum number of occurrences, -1 for unbounded
     */

    public abstract int getMaxOccurs();

    public abstract Term getTerm();

    /**
     * Test whether the particle can match an empty sequence of elements
     */

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

}
