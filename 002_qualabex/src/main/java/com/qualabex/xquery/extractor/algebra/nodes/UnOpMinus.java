/*
 * Arithmetic negation node with no state beyond its operand; SQL generation and algebra walks go
 * to the visitor overloads for this type.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Arithmetic negation of an item.
 */
public final class UnOpMinus extends UnaryAtomicOp {

    public UnOpMinus(Expression operand) {
        super(operand);
    }

    public int getExpressionKind() {
        return 43;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public boolean isValidOperand(Expression operand) {
        // Besides plain items, a query that yields one column is accepted, so a scalar subquery
        // can be negated.
        return operand != null && (IsExpression(operand) || IsOneColumnQuery(operand));
    }
}
