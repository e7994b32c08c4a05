/*
 * Expression-tree node for fn:dateTime combining a date and a time operand, given directly or as a
 * list, that reports its id, name and kind code and dispatches to visitors.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfDateTime extends XFunction {
    /**
     * argDate is stored as argument 0 and argTime as argument 1; visitors rely on that order
     * through getArgument.
     */
    public XfDateTime(Expression argDate, Expression argTime) {
        super(BuiltInFunctions.FN_DATETIME, argDate, argTime);
    }

    public XfDateTime(List argList) {
        super(BuiltInFunctions.FN_DATETIME, argList);
    }

    /**
     * Consulted by the base constructor's count assertion, so it must return a constant.
     */
    public int getExpressionKind() {
        return 133;
    }

    public String getFunctionName() {
        return "fn:dateTime";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
