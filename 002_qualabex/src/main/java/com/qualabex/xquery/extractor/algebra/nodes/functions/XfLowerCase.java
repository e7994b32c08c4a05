/*
 * Expression-tree node for fn:lower-case over one argument, given directly or as a list, that
 * reports its id, name and kind code and dispatches itself to both visitor kinds.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfLowerCase extends XFunction {
    /**
     * The argument gets the where-expression hook and this node as father.
     */
    public XfLowerCase(Expression arg) {
        super(BuiltInFunctions.FN_LOWER_CASE, arg);
    }

    /**
     * The list form asserts only the count and leaves the hook uncalled.
     */
    public XfLowerCase(List argList) {
        super(BuiltInFunctions.FN_LOWER_CASE, argList);
    }

    public int getExpressionKind() {
        return 120;
    }

    public String getFunctionName() {
        return "fn:lower-case";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
