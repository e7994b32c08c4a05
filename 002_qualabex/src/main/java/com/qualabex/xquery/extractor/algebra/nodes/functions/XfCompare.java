/*
 * Expression-tree node for fn:compare over two operands; it names the function, reports its kind
 * code and passes itself to the matching visitor overloads.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfCompare extends XFunction {

    /**
     * Arguments are stored in order, so arg0 is compared with arg1; each must be non-null and gets
     * this node as father.
     */
    public XfCompare(Expression arg0, Expression arg1) {
        super(BuiltInFunctions.FN_COMPARE, arg0, arg1);
    }

    public XfCompare(List argList) {
        super(BuiltInFunctions.FN_COMPARE, argList);
    }

    /**
     * Read by the base constructor's count assertion, so it must stay a constant.
     */
    public int getExpressionKind() {
        return 134;
    }

    public String getFunctionName() {
        return "fn:compare";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
