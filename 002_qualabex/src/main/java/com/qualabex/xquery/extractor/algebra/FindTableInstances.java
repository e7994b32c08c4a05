/*
 * Decides whether an expression refers only to an allowed set of table instances. It visits the
 * expression and clears a flag when an attribute expression names a table instance outside the
 * set. The flag and the set are per-call fields, so one instance must not run overlapping checks.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

final class FindTableInstances extends DefaultCompleteVisitor {

    private Set _allowedTableInstances;

    private boolean _referencesOnlyProvidedTables;

    /** @todo moveto expr */
    public boolean exprReferencesOnlyTableInstances(Set allowedTableInstances,
                                     Expression expr) throws XQueryException {
        // Reset before each walk so one instance can be reused, as FindRestrictItems does in its
        // loop.
        _referencesOnlyProvidedTables = true;
        _allowedTableInstances = allowedTableInstances;
        expr.accept(this);
        return _referencesOnlyProvidedTables;
    }

    /** @todo generalize and check / realize for quantifier */
    public void visit(AttributeExpression expr) throws XQueryException {
        Expression ti = expr.getTableInstance();
        // Attributes without a table instance never clear the flag, so an expression with no
        // table-bound attributes yields true.
        if ( (ti != null) &&
            (!_allowedTableInstances.contains(ti))) {
            _referencesOnlyProvidedTables = false;
        }
    }

}
