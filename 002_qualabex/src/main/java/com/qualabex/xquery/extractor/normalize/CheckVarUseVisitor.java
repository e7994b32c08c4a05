/*
 * Detects whether an expression uses any variable from a given set: each variable reference met
 * during the walk is checked, and the walk aborts at the first match, which callers catch as "uses
 * one".
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;

class CheckVarUseVisitor extends AllExpressionVisitor {

    private HashMap varsToCheckFor = null;
    final NormalizeFlworExpr owner;

    public CheckVarUseVisitor(NormalizeFlworExpr owner, HashMap vtcf) {
        this.owner = owner;
        varsToCheckFor = vtcf;
    }

    public void visit(VarName vn) throws XQueryException {
        // Matches on the local name only, so the map's keys must be local parts; its values are
        // never read.
        if (varsToCheckFor.containsKey(vn.getName().getLocalPart())) {
            throw AbortException.Singleton;
        }
    }

}
