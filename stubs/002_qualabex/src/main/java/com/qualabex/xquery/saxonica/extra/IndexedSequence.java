// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.sort.StringCollator;

/**
 * A sequence indexed by the index() extension function, which is not available.
 */

public abstract class IndexedSequence {

    /**
     * Get the indexed sequence
     */

    public abstract IndexedValue getSequence();

    /**
     * Get the expression that computes the key of an item
     */

    public abstract Expression getExpression();

    /**
     * Get the collation used to compare string keys
     */

    public abstract StringCollator getStringCollator();

}
