/*
 * Expression-tree node for extracting a part from a date value, holding one argument and a
 * function id chosen by the caller rather than fixed by the class.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

public final class XfExtractPartFromDate extends XFunction {
    /**
     * xqueryFc is stored as the function id and can differ between instances, while the name and
     * kind code stay the same; arg must be non-null.
     */
    public XfExtractPartFromDate(int xqueryFc, Expression arg) {
        super(xqueryFc, arg);
    }

    public int getExpressionKind() {
        return 127;
    }

    public String getFunctionName() {
        return "extract-part";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
