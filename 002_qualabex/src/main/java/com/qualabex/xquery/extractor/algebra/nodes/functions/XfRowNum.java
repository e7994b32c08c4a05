/*
 * Leaf expression-tree node for a row number that has no children or name and only reports its
 * kind code and dispatches itself to both visitor kinds.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

public final class XfRowNum extends Expression {
    public String getName() {
        return null;
    }

    /**
     * There are no children, so this returns false for any input and changes nothing.
     */
    public boolean replaceChild(Expression oldChild,
                                Expression newChild) {
        return false;
    }

    public int getExpressionKind() {
        return 135;
    }

    /**
     * SQL generation is left entirely to the visitor's XfRowNum overload.
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
