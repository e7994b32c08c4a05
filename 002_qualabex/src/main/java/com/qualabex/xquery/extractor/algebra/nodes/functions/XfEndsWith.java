/*
 * Expression-tree node for fn:ends-with with two operands, given directly or as a list; it reports
 * its function id, name and kind code and dispatches itself to both visitor kinds.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfEndsWith extends XFunction {
    /**
     * arg0 becomes argument 0 and arg1 argument 1; both must be non-null and get this node as
     * father.
     */
    public XfEndsWith(Expression arg0, Expression arg1) {
        super(BuiltInFunctions.FN_ENDS_WITH, arg0, arg1);
    }

    /**
     * Only the list length is asserted here; the where-expression hook is not run.
     */
    public XfEndsWith(List argList) {
        super(BuiltInFunctions.FN_ENDS_WITH, argList);
    }

    public int getExpressionKind() {
        return 107;
    }

    public String getFunctionName() {
        return "fn:ends-with";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
