/*
 * An AND/OR node over two operands. Unlike arithmetic and comparison nodes, its operator is
 * checked against just two codes, and its operands must be boolean expressions rather than any
 * item or one-column query.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Logical AND (0) or OR (1) of two boolean expressions.
 */
public final class BinOpBoolean extends BinaryAtomicOp {

    public BinOpBoolean(int operator, Expression leftOperand, Expression rightOperand) {
        super(operator, leftOperand, rightOperand);
    }

    public int getExpressionKind() {
        return 10;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Codes 0 and 1 index Constants.BOOLEAN_OPERATORS.
     */
    public boolean isValidOperator(int operator) {
        // Only the two exact codes pass. A code such as 2 fails even if another operator table
        // accepts it.
        return operator == Constants.AND || operator == Constants.OR;
    }

    /**
     * Both operands must be boolean expressions.
     */
    public boolean isValidOperand(Expression operand) {
        // Overrides the base rule, which also admits plain items and one-column queries. Null is
        // rejected before IsBooleanExpression is called.
        return operand != null && IsBooleanExpression(operand);
    }
}
