/*
 * Logical negation node with no state beyond its operand; SQL generation and algebra walks go to
 * the visitor overloads for this type.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Logical negation of a boolean expression.
 */
public final class UnOpNot extends UnaryAtomicOp {

    public UnOpNot(Expression operand) {
        super(operand);
    }

    public int getExpressionKind() {
        return 44;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public boolean isValidOperand(Expression operand) {
        // UnaryOperator.setOperand asserts this test both in the constructor and when replaceChild
        // swaps in a new operand.
        return operand != null && IsBooleanExpression(operand);
    }
}
