package com.qualabex.xquery.extractor.algebra.nodes;

import java.util.Map;

/**
 *  The data structures for query algebras.
 *  UnaryOperator represents an operator with one operand.
 *               UnaryOperator
 *                    |
 *                    +-- operand: Expression
 */
public abstract class UnaryOperator extends Expression
{
    protected Expression _operand;

    /**
     *  Creates a UnaryOperator with the given operand and makes it the
     *  father of the operand.
     */
    public UnaryOperator(Expression operand)
    {
        setOperand(operand);
    } // UnaryOperator

    /**
     *  Overridden method of Object.clone().
     *  <p>
     *  Used by cloneExpression().
     */
    synchronized protected Object clone(Map clonedExprs) throws CloneNotSupportedException
    {
        UnaryOperator retVal = (UnaryOperator)super.clone(clonedExprs);

        // The operand is cloned with the shared map and the copy becomes its father.
        retVal.setOperand((Expression)getOperand().clone(clonedExprs));

        return retVal;
    } // clone

    /**
     *  Returns the operand of this expression.
     */
    public Expression getOperand()
    {
        return _operand;
    }

    /**
     *  Sets the operand of this expression and makes this its father.
     */
    public void setOperand(Expression operand)
    {
        assert operand != null;
        assert isValidOperand(operand) : getClassName() + " Invalid operand" + operand;

        _operand = operand;
        _operand.setFather(this);
    }

    /**
     * Returns true if the expression is a valid operand.
     */
    public abstract boolean isValidOperand(Expression operand);

    /**
     *  ref replaceChild in Expresssion
     */
    public boolean replaceChild(Expression oldChild, Expression newChild)
    {
        assert oldChild != null;
        assert newChild != null;

        boolean retVal = false;

        // Matching is by identity, as in BinaryOperator.
        if ( getOperand() == oldChild ) {
            setOperand(newChild);
            retVal = true;
        }
        return retVal;
    } // replaceChild
} // UnaryOperator
