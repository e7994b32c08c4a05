package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Intersection of two queries: the rows that are rows of both.
 * The columns are those of the left query.
 */
public final class BinOpIntersect extends BinaryAlgebra {

    public BinOpIntersect(Expression leftOperand, Expression rightOperand) {
        super(leftOperand, rightOperand);
    }

    public int getExpressionKind() {
        return 6;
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
