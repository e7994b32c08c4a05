package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * A reference to a whole tuple (row) of a table instance, e.g. a variable
 * bound to the rows of a table. It has no SQL form of its own.
 */
public final class TupleExpression extends Expression {

    /**
     * The table instance whose tuple is referred to.
     */
    private RenameRelation _tableInstance;

    /**
     * The expression of the enclosing nested loop that has to provide the
     * tuple through bind markers, null if none is needed.
     */
    private Expression _bindMarkerProvider = null;

    public TupleExpression(RenameRelation tableInstance) {
        assert tableInstance != null;
        _tableInstance = tableInstance;
    }

    /**
     * The copy refers to the clone of the table instance if it was cloned in
     * the same run.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        TupleExpression retVal = (TupleExpression) super.clone(clonedExprs);
        RenameRelation clonedTableInstance = (RenameRelation) clonedExprs.get(_tableInstance);
        if (clonedTableInstance != null) {
            retVal._tableInstance = clonedTableInstance;
        }
        return retVal;
    }

    public RenameRelation getTableInstance() {
        return _tableInstance;
    }

    /**
     * Marks this tuple as coming from the outer query of a nested loop; the
     * given expression of that loop has to provide it through bind markers.
     */
    public void needsBindMarker(Expression provider) {
        _bindMarkerProvider = provider;
    }

    public int getExpressionKind() {
        return 30;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
