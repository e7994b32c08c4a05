package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Comparison of an item with any value of a one column query
 * ("left op ANY (right)"). The operator is one of the *_COMPOP codes of
 * Constants.
 */
public final class BinOpCompareAny extends BinaryAtomicOp {

    public BinOpCompareAny(int operator, Expression leftOperand, Expression rightOperand) {
        super(operator, leftOperand, rightOperand);
    }

    public int getExpressionKind() {
        return 12;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Codes 0 to 5 index Constants.COMPOPSSTRINGS.
     */
    public boolean isValidOperator(int operator) {
        return operator >= 0 && operator < Constants.COMPOPSSTRINGS.length;
    }

    /**
     * The right operand is the query whose values are compared.
     */
    public boolean isValidRightOperand(Expression operand) {
        return operand != null && IsOneColumnQuery(operand);
    }
}
