/*
 * Exposes one result column of a table-valued function as an algebra expression; TableFunction
 * creates one per metadata attribute. The column name is read from the wrapped metadata attribute,
 * and the accept methods dispatch to the visitor overloads for this class.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

public class TableFunctionAttribute extends Expression {
    private com.qualabex.xquery.extractor.metadata.Attribute _attribute = null;

    
    public TableFunctionAttribute(com.qualabex.xquery.extractor.metadata.Attribute attribute) {
        setAttribute(attribute);
    }

    public com.qualabex.xquery.extractor.metadata.Attribute getAttributeMetaData() {
        return _attribute;
    }

    public void setAttribute(com.qualabex.xquery.extractor.metadata.Attribute attribute) {
        _attribute = attribute;
    }

    /**
     * Looks the name up on each call, so it needs a non-null metadata attribute and reflects any
     * later setAttribute.
     */
    public String getName() {
        return _attribute.getColumnName();
    }
    
    public int getExpressionKind() {
        return 47;
    }
    
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }
    
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
