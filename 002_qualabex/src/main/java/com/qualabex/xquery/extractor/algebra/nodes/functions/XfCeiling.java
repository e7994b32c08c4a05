/*
 * Expression-tree node for fn:ceiling with one argument or an argument list; it supplies its
 * function id, name and kind code and dispatches itself to the SQL-generating and algebra
 * visitors.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfCeiling extends XFunction {
    /**
     * Uses the one-argument base constructor, which asserts a non-null argument, runs the
     * where-expression hook and sets the father link.
     */
    public XfCeiling(Expression arg) {
        super(BuiltInFunctions.FN_CEILING, arg);
    }

    public XfCeiling(List argList) {
        super(BuiltInFunctions.FN_CEILING, argList);
    }

    public int getExpressionKind() {
        return 110;
    }

    public String getFunctionName() {
        return "fn:ceiling";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
