// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.trans.XPathException;

/**
 * Passes content on without validating it, removing its type annotations: elements become
 * xs:untyped (630) and attributes xs:untypedAtomic (631).
 */

public class SkipValidator extends ContentValidator {

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, 630, locationId, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        nextReceiver.attribute(nameCode, 631, value, locationId, properties);
    }

    /**
     * A node is copied through this receiver so that its annotations are removed too
     */

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(this, copyNamespaces, false, locationId);
        } else {
            super.append(item, locationId, copyNamespaces);
        }
    }

}
