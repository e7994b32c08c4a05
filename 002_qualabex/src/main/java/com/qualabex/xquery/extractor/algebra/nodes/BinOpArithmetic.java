/*
 * An arithmetic node over two operands. The base constructor checks the operator code through this
 * class's isValidOperator, and each accept method dispatches to the visitor's overload for this
 * class.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Arithmetic operation on two items. The operator is one of the
 * *_ARITHMETICS codes of Constants (0 +, 1 -, 2 *, 3 /, 4 mod, 5 idiv).
 */
public final class BinOpArithmetic extends BinaryAtomicOp {

    public BinOpArithmetic(int operator, Expression leftOperand, Expression rightOperand) {
        // The super constructor asserts the operator by calling the isValidOperator override
        // below.
        super(operator, leftOperand, rightOperand);
    }

    public int getExpressionKind() {
        return 9;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Codes 0 to 5 index Constants.ARITHMETICSSTRINGS.
     */
    public boolean isValidOperator(int operator) {
        // Any code from zero up to the table length minus one passes. A negative code fails, and
        // so does a code equal to the length, which would index past the operator strings.
        return operator >= 0 && operator < Constants.ARITHMETICSSTRINGS.length;
    }
}
