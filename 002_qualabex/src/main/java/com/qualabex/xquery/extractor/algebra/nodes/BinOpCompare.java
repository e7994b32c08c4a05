package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Comparison of two items. The operator is one of the *_COMPOP codes of
 * Constants (0 =, 1 &gt;, 2 &gt;=, 3 &lt;=, 4 &lt;, 5 !=).
 */
public final class BinOpCompare extends BinaryAtomicOp {

    /**
     * True if string operands are compared directly, without the length
     * aware string comparison the SQL generators use otherwise.
     */
    private boolean _simpleStringCompare = false;

    public BinOpCompare(int operator, Expression leftOperand, Expression rightOperand) {
        super(operator, leftOperand, rightOperand);
    }

    public boolean isSimpleStringCompare() {
        return _simpleStringCompare;
    }

    public void setSimpleStringCompare(boolean simpleStringCompare) {
        _simpleStringCompare = simpleStringCompare;
    }

    public int getExpressionKind() {
        return 11;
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
}
