/*
 * Expression-tree node for fn:floor with one argument or an argument list; it supplies its
 * function id, name and kind code and dispatches itself to visitors.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfFloor extends XFunction {
    /**
     * Goes through the one-argument base constructor: count assertion, non-null check,
     * where-expression hook, then the father link.
     */
    public XfFloor(Expression arg) {
        super(BuiltInFunctions.FN_FLOOR, arg);
    }

    public XfFloor(List argList) {
        super(BuiltInFunctions.FN_FLOOR, argList);
    }

    /**
     * Called during base construction by the count assertion, so it must be a constant.
     */
    public int getExpressionKind() {
        return 111;
    }

    public String getFunctionName() {
        return "fn:floor";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
