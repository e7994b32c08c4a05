/*
 * Passes selected attributes of an element to the next receiver and drops them once the element's
 * content begins. Only attributes whose name code the Selection matches are forwarded.
 */
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.event.Receiver;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxonica.schema.Selection;
import com.qualabex.xquery.saxonica.validate.Checker;

/**
* Class AttributeCopier is an extension of Checker that copies selected attributes
* (not the content) of the element it is processing
*/

public class AttributeCopier extends Checker {

    /**
     * True from construction until startContent.
     */
    private boolean active;
    private Receiver nextReceiver;
    private Selection selection;

    public AttributeCopier(Selection selection, Receiver nextReceiver) {
        this.active = true;
        this.selection = selection;
        this.nextReceiver = nextReceiver;
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // An attribute is forwarded only when both hold: content has not started and the selection
        // accepts the name code.
        if (active && selection.matchesAttribute(nameCode)) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void startContent() throws XPathException {
        // From here on every attribute event is ignored, including those of descendant elements.
        active = false;
    }

}
