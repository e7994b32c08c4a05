package com.qualabex.xquery.extractor.algebra.nodes;

/**
 *  The data structures for query algebras.
 *  BinaryAtomicOp is a binary operator on items (scalar values) with an
 *  operator code, e.g. arithmetic, comparison or AND/OR.
 *               BinaryAtomicOp
 *                    /\
 *           ___.___./  \.______
 *          |                    |
 *          +-- left: Expression +-- right: Expression
 */
public abstract class BinaryAtomicOp extends BinaryOperator
{
    /**
     * The operator code, an index into the matching string table of Constants.
     */
    protected int _operator;

    /**
     *  Creates a BinaryAtomicOp with the given operator and operands.
     */
    public BinaryAtomicOp(int operator, Expression leftOperand, Expression rightOperand)
    {
        super(leftOperand, rightOperand);
        assert isValidOperator(operator) : getClassName() + " Invalid operator " + operator;
        _operator = operator;
    } // BinaryAtomicOp

    /**
     *  Returns the operator code.
     */
    public int getOperator()
    {
        return _operator;
    }

    /**
     * Returns true if the operator code is valid for this operator.
     */
    public abstract boolean isValidOperator(int operator);

    /**
     * An operand is an item, or a query that yields one column.
     */
    public boolean isValidOperand(Expression operand)
    {
        boolean retVal = false;
        if (operand != null) {
            retVal = IsExpression(operand) || IsOneColumnQuery(operand);
        }
        return retVal;
    }
} // BinaryAtomicOp
