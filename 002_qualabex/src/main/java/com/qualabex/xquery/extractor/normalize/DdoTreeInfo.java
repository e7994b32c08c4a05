package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.Expression;

import java.util.LinkedHashMap;

/* package private */
class DdoTreeInfo {
    /**
     * Per-tree results of DdoArgInfoHelper: the tree expression, key variable infos, and node
     * expressions per fixed id.
     */
    final int treeId;
    final Expression treeExpr;
    // maps the value key of a key variable to its DdoVarInfo
    final LinkedHashMap varInfo;
    // maps the fixed id to a map of xmlquery id to FLWORExpr
    final LinkedHashMap ddoNodeExprs;

    public DdoTreeInfo(int aTreeId, Expression treeExpression) {
        this.treeId = aTreeId;
        this.treeExpr = treeExpression;
        this.varInfo = new LinkedHashMap();
        this.ddoNodeExprs = new LinkedHashMap();
    }
}
