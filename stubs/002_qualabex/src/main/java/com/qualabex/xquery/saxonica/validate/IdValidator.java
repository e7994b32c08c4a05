// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.event.ProxyReceiver;

/**
 * The stage of a validation pipeline that checks ID and IDREF values. It is built only behind a
 * ValidationStack, which reports that validation is not available, so it passes events on.
 */

public class IdValidator extends ProxyReceiver {

    private ConstraintChecker checker;

    /**
     * Set the constraint checker shared with the ValidationStack
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        this.checker = checker;
    }

}
