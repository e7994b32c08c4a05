/*
 * Expression-tree node for fn:concat built only from an argument list, reporting its name and kind
 * code and dispatching itself to visitors.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfConcat extends XFunction {
    public XfConcat(List arguments) {
        super(BuiltInFunctions.FN_CONCAT, arguments);
        // Runs after the base count check and requires at least two arguments: a list of two
        // passes, a list of one fails. It reads arguments.size(), so the list must not be null.
        assert 1 < arguments.size() : "1<arguments.size()";
    }

    public int getExpressionKind() {
        return 119;
    }

    public String getFunctionName() {
        return "fn:concat";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
