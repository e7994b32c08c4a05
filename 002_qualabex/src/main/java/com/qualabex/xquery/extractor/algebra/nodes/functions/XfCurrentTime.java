/*
 * Expression-tree node for fn:current-time with no arguments; it carries its id, name and kind
 * code and hands itself to the visitor overloads.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

public final class XfCurrentTime extends XFunction {
    /**
     * The id-only base constructor leaves the argument list null, which getArgumentNumber reports
     * as zero.
     */
    public XfCurrentTime() {
        super(BuiltInFunctions.FN_CURRENT_TIME);
    }

    public int getExpressionKind() {
        return 125;
    }

    public String getFunctionName() {
        return "fn:current-time";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
