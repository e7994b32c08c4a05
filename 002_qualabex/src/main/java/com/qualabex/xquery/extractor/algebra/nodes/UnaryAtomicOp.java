package com.qualabex.xquery.extractor.algebra.nodes;

/**
 *  The data structures for query algebras.
 *  UnaryAtomicOp is a unary operator on an item (a scalar value),
 *  e.g. NOT, IS NULL, unary minus, EXISTS or the renaming of an item.
 *               UnaryAtomicOp
 *                    |
 *                    +-- operand: Expression
 */
public abstract class UnaryAtomicOp extends UnaryOperator
{
    /**
     *  Creates a UnaryAtomicOp with the given operand.
     */
    public UnaryAtomicOp(Expression operand)
    {
        super(operand);
    } // UnaryAtomicOp
} // UnaryAtomicOp
