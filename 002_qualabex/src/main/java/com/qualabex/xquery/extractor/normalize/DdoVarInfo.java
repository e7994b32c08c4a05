/*
 * Per key variable of a tree: its source declaration, how many in-scope references used it, and
 * clones of unbound references by local name.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.VarDecl;

import java.util.LinkedHashMap;

/* package private */
class DdoVarInfo {
    final VarDecl varDecl;
    int references;
    final LinkedHashMap unboundInstances;

    public DdoVarInfo(VarDecl vd) {
        this.varDecl = vd;
        this.references = 0;
        this.unboundInstances = new LinkedHashMap();
    }
}
