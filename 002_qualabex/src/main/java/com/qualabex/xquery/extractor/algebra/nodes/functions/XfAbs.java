/*
 * Expression-tree node for fn:abs, built from one argument or an argument list, that reports its
 * function id, name and kind code and hands itself to visitors by double dispatch.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfAbs extends XFunction {
    public XfAbs(Expression arg) {
        super(BuiltInFunctions.FN_ABS, arg);
    }

    /**
     * The list form only asserts the count for this kind and skips the where-expression hook.
     */
    public XfAbs(List argList) {
        super(BuiltInFunctions.FN_ABS, argList);
    }

    public int getExpressionKind() {
        return 109;
    }

    public String getFunctionName() {
        return "fn:abs";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
