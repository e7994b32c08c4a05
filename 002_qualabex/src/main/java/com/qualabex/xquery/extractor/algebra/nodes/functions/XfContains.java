/*
 * Expression-tree node for fn:contains with two operands, given directly or as a list; it exposes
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

public final class XfContains extends XFunction {

    /**
     * operand1 becomes argument 0 and operand2 argument 1; both get the where-expression hook and
     * this node as father.
     */
    public XfContains(Expression operand1, Expression operand2) {
        super(BuiltInFunctions.FN_CONTAINS, operand1, operand2);
    }

    /**
     * The list form only asserts its length and does not run the where-expression hook.
     */
    public XfContains(List argList) {
        super(BuiltInFunctions.FN_CONTAINS, argList);
    }

    public int getExpressionKind() {
        return 106;
    }

    public String getFunctionName() {
        return "fn:contains";
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}
