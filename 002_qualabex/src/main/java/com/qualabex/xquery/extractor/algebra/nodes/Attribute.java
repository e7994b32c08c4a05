/*
 * Wraps a metadata column description as an algebra expression node. Its name is the metadata's
 * column name, and both accept methods hand the node to the visitor's overload for this type.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * A column of a table, wrapping its metadata attribute.
 */
public class Attribute extends Expression {
    private final com.qualabex.xquery.extractor.metadata.Attribute _attribute;

    public Attribute(com.qualabex.xquery.extractor.metadata.Attribute attribute) {
        // A null metadata value would make getName throw later; this check runs only when
        // assertions are enabled.
        assert attribute != null;
        _attribute = attribute;
    }

    public com.qualabex.xquery.extractor.metadata.Attribute getAttributeMetaData() {
        return _attribute;
    }

    /**
     * The column name in the source table.
     */
    public String getName() {
        return _attribute.getColumnName();
    }

    public int getExpressionKind() {
        // Kind 1 is the table-column code that AttributeExpression accepts as an underlying
        // column.
        return 1;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
