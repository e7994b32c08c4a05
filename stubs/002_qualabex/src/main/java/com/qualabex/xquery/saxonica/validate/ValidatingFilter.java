// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.event.ProxyReceiver;
import com.qualabex.xquery.saxon.expr.ExpressionLocation;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.ValidationException;

import javax.xml.transform.SourceLocator;

/**
 * A stage of a validation pipeline. Errors are reported by throwing them at once.
 */

public abstract class ValidatingFilter extends ProxyReceiver {

    /**
     * Report a validation error, with its location, by throwing it
     * @param err the error
     * @param recoverable whether processing may go on after the error; it never does here
     * @param locationId the location of the error in the document
     */

    protected void reportValidationError(ValidationException err, boolean recoverable, int locationId)
            throws XPathException {
        LocationProvider locator = getPipelineConfiguration().getLocationProvider();
        if (locator != null) {
            err.setLocator((SourceLocator) new ExpressionLocation(locator, locationId));
        }
        throw err;
    }

    /**
     * Errors are thrown as soon as they are reported, so none are left to report at the end.
     */

    protected void reportIfInvalid() throws XPathException {
    }

}
