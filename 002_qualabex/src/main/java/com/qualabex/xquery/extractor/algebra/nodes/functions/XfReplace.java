/*
 * Expression-tree node for fn:replace with three operands, given directly or as a list; it exposes
 * its function id, name and kind code and dispatches to visitors.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfReplace extends XFunction {
    /**
     * Arguments keep parameter order, arg0 to arg2, in a list created for three entries; each must
     * be non-null and is fathered by this node.
     */
    public XfReplace(Expression arg0, Expression arg1, Expression arg2) {
        super(BuiltInFunctions.FN_REPLACE, arg0, arg1, arg2);
    }

    /**
     * The list form only asserts the count for this kind and skips the where-expression hook.
     */
    public XfReplace(List argList) {
        super(BuiltInFunctions.FN_REPLACE, argList);
    }

    public int getExpressionKind() {
        return 138;
    }

    public String getFunctionName() {
        return "fn:replace";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
