package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Existence test of a subquery: "EXISTS (operand)", or "NOT EXISTS (operand)"
 * when the not flag is set.
 */
public final class UnOpExists extends UnaryAtomicOp {

    /**
     * True for NOT EXISTS.
     */
    private final boolean _not;

    public UnOpExists(Expression operand, boolean not) {
        super(operand);
        _not = not;
    }

    public boolean getNot() {
        return _not;
    }

    public int getExpressionKind() {
        return 41;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * The operand is the subquery, a relation.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}
