// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Value;

import java.io.Serializable;

/**
 * A facet of a user-defined simple type.
 */

public abstract class Facet implements Serializable {

    /**
     * Get the name of the facet, for example "length"
     */

    public abstract String getName();

    /**
     * Get the value of the facet as written in the schema document
     */

    public abstract String getValue();

    /**
     * Facets are made fixed only by the schema compiler, which is not available, so no facet
     * here is fixed.
     */

    public boolean isFixed() {
        return false;
    }

    /**
     * Test whether an atomic value conforms to the facet
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether a length conforms to the facet. A facet that is not a length facet places no
     * limit on the length.
     */

    public boolean testLength(int actualLength) {
        return true;
    }

    /**
     * Test whether a list value conforms to the facet: every item of the list must conform.
     */

    public boolean testListValue(Value value) {
        try {
            SequenceIterator iter = value.iterate();
            while (true) {
                Item item = iter.next();
                if (item == null) {
                    return true;
                }
                if (!testAtomicValue((AtomicValue) item)) {
                    return false;
                }
            }
        } catch (XPathException err) {
            return false;
        }
    }

    /**
     * Get the value of the facet as a long
     */

    public long toLong() {
        return Long.parseLong(getValue());
    }

}
