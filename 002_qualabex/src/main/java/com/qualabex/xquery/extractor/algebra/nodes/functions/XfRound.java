/*
 * Expression-tree node for fn:round with one argument or an argument list; it carries its function
 * id, name and kind code and passes itself to the visitor overloads.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfRound extends XFunction {
    /**
     * The one-argument base constructor asserts the count and a non-null argument, then sets the
     * father link.
     */
    public XfRound(Expression arg) {
        super(BuiltInFunctions.FN_ROUND, arg);
    }

    public XfRound(List argList) {
        super(BuiltInFunctions.FN_ROUND, argList);
    }

    /**
     * Read by the base constructor's count assertion, so it has to be a constant.
     */
    public int getExpressionKind() {
        return 116;
    }

    public String getFunctionName() {
        return "fn:round";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
