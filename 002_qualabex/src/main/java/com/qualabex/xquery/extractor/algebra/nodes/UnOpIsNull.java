package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Null test of an item: "operand IS NULL", or "operand IS NOT NULL" when the
 * not flag is set.
 */
public final class UnOpIsNull extends UnaryAtomicOp {

    /**
     * True for IS NOT NULL.
     */
    private final boolean _not;

    public UnOpIsNull(Expression operand) {
        this(operand, false);
    }

    public UnOpIsNull(Expression operand, boolean not) {
        super(operand);
        _not = not;
    }

    public boolean getNot() {
        return _not;
    }

    public int getExpressionKind() {
        return 42;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public boolean isValidOperand(Expression operand) {
        return operand != null && (IsExpression(operand) || IsOneColumnQuery(operand));
    }
}
