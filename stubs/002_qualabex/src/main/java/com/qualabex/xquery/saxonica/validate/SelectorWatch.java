// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.expr.ExpressionLocation;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxonica.schema.IdentityConstraint;

import java.util.HashMap;

import javax.xml.transform.SourceLocator;

/**
 * Watches the nodes selected by an identity constraint's selector and records their field values.
 * Identity constraints come only from compiled schemas, and checking them is not available.
 */

public abstract class SelectorWatch {

    protected IdentityConstraint identityConstraint;

    /**
     * Maps a key value to the list of ValueEntry rows found for it
     */

    protected HashMap table = new HashMap();

    public SelectorWatch(ConstraintChecker checker, IdentityConstraint constraint) {
        identityConstraint = constraint;
    }

    /**
     * Record a row of field values: checking identity constraints is not available.
     */

    protected void checkRow(Value[] row, boolean isReference, int nodeNumber) throws ValidationException {
        throw new ValidationException("Operation requires a license for schema-aware processing");
    }

    /**
     * Display a row of field values for messages
     */

    protected String displayRow(Value[] row) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(row[i]);
        }
        return sb.toString();
    }

    /**
     * Report a validation error found at a location, by throwing it
     */

    protected void reportValidationError(ValidationException err, ExpressionLocation location) throws ValidationException {
        err.setLocator((SourceLocator) location);
        throw err;
    }

    /**
     * Signal the end of the document
     */

    public abstract void close() throws ValidationException;

}
