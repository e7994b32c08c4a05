package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.expr.ExpressionLocation;
import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxonica.schema.KeyRef;

import java.util.Iterator;
import java.util.List;

/**
* This class monitors the selected nodes for the "selector" XPath expression
* for an identity constraint. It maintains a map from identity values to nodesets.
*/

public class RefSelectorWatch extends SelectorWatch {

    public RefSelectorWatch(ConstraintChecker checker, KeyRef constraint) {
        super(checker, constraint);
    }

    /**
    * Notify the discovery of an actual key (whether matched or not)
    * @param keyValue  The value of the key
    * @param nodeNumber  The ID of the node in the source document
     */
    public void notifyActualKey(Value[] keyValue, int nodeNumber) throws ValidationException {
        checkRow(keyValue, true, nodeNumber);
    }


    /**
    * Signal the end of the source document
     */

    @Override
    public void close() throws ValidationException {
        // Counts reports across every row list of the table.
        int errorCount = 0;
        Iterator entries = table.values().iterator();
        rows:
        while (entries.hasNext()) {
            List row = (List)entries.next();
            Iterator rowsInRow = row.iterator();
            while (rowsInRow.hasNext()) {
                ValueEntry ve = (ValueEntry)rowsInRow.next();
                // Only entries with the lowest flag bit set are checked. Others are skipped
                // silently.
                if ((ve.flags&1)!=0) {
                    // The bits from 16 upward hold the number of matching referenced values found.
                    // The low bits hold flags.
                    int presentCount = ve.flags >> 16;
                    if (presentCount == 0) {
                        ValidationException err = new ValidationException(
                                    "No referenced value found for keyRef " +
                                    Err.wrap(identityConstraint.getName()) +
                                    ": " + displayRow(ve.values));
                        // Only the missing-value case carries a constraint reference. The
                        // duplicate case below sets none.
                        err.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        // The location comes from the system ID and line number stored in the
                        // entry.
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(ve.systemId);
                        loc.setLineNumber(ve.lineNumber);
                        // errorCount is post-incremented, so the test sees the old value and the
                        // loops stop on the 102nd report.
                        reportValidationError(err, loc);
                        // don't report too many errors
                        if (errorCount++ > 100) break rows;
                    } else if (presentCount > 1) {
                        ValidationException err = new ValidationException(
                                    "More than one referenced value found for keyRef " +
                                    Err.wrap(identityConstraint.getName()) +
                                    ": " + displayRow(ve.values));
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(ve.systemId);
                        loc.setLineNumber(ve.lineNumber);
                        reportValidationError(err, loc);

                        // don't report too many errors
                        if (errorCount++ > 100) break rows;
                    }

                }

            }
        }

    }
}
