// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.value.Value;

/**
 * A row of values of an identity constraint's fields, with where it was found.
 */

public class ValueEntry {

    /**
     * Flag bits in the low 16 bits; the count of matching referenced values from bit 16 up
     */

    public int flags;

    public int lineNumber;

    public String systemId;

    public Value[] values;

}
