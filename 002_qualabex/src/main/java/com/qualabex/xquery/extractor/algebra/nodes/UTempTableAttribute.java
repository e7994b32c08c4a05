/*
 * A column of an update temporary table, known only by its name. UTempTableRef creates one for
 * each item of the projection that fills the table.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * A column of an update temporary table, seen through a UTempTableRef.
 */
public final class UTempTableAttribute extends Expression {

    private final String _name;

    public UTempTableAttribute(String name) {
        // The name must not be null, because UTempTableRef.getAttribute calls equals on it.
        assert name != null;
        _name = name;
    }

    /**
     * The column name in the temporary table.
     */
    public String getName() {
        return _name;
    }

    public int getExpressionKind() {
        // Kind 54 is the code AttributeExpression accepts as an update temp table column.
        return 54;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
