package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Difference (EXCEPT) of two queries: the rows of the left query that are not rows of the right one.
 * The columns are those of the left query.
 */
public final class BinOpDifference extends BinaryAlgebra {

    public BinOpDifference(Expression leftOperand, Expression rightOperand) {
        super(leftOperand, rightOperand);
    }

    public int getExpressionKind() {
        return 5;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Operands are queries.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}
