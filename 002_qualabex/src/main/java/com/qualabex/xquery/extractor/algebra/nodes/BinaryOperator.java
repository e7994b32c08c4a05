package com.qualabex.xquery.extractor.algebra.nodes;

import java.util.Map;

/**
 * 	The data structures for query algebras.
 *  BinaryOperator represents a binary operator.
 *               BinaryOperator
 *                    /\
 *           ___.___./  \.______
 *          |                    |
 *          +-- left: Expression +-- right: Expression
 */
public abstract class BinaryOperator extends Expression
{
    protected Expression _rightOperand;
    protected Expression _leftOperand;

    /**
     *  Creates a BinaryOperator with the given operands and makes it
     *  the father of both.
     */
    public BinaryOperator(Expression leftOperand, Expression rightOperand)
    {
        // Both setters assert that the operand is valid and make this node its father, so a new
        // operator owns its two operands from the start. A null operand trips the assert, or
        // throws NullPointerException at setFather when assertions are off.
        setLeftOperand(leftOperand);
        setRightOperand(rightOperand);
    } // BinaryOperator

    /**
     *  Overridden method of Object.clone().
     *  <p>
     *  Used by cloneExpression().
     */
    synchronized protected Object clone(Map clonedExprs) throws CloneNotSupportedException
    {
        // super.clone is shallow, so the copy still points at the original operands until the two
        // lines below replace them.
        BinaryOperator retVal = (BinaryOperator)super.clone(clonedExprs);

        // Each operand is cloned with the shared map, and the setter makes the copy the father of
        // the cloned operand. The original operands keep the original node as father.
        retVal.setLeftOperand((Expression)getLeftOperand().clone(clonedExprs));
        retVal.setRightOperand((Expression)getRightOperand().clone(clonedExprs));

        return retVal;
    } // clone

    /**
     *  Return the left operand of this expression.
     */
    public Expression getLeftOperand()
    {
        return _leftOperand;
    }

    /**
     *  Get the right operand of this expression.
     */
    public Expression getRightOperand()
    {
        return _rightOperand;
    }

    /**
     *  Set the left operand of this expression.
     */
    public void setLeftOperand(Expression leftOperand)
    {
        assert leftOperand != null;
        assert isValidLeftOperand(leftOperand) : getClassName() + " Invalid operand" + leftOperand;

        _leftOperand = leftOperand;
        _leftOperand.setFather(this);
    }
    /**
     *  Set the right operand of this expression.
     */
    public void setRightOperand(Expression rightOperand)
    {
        assert rightOperand != null;
        assert isValidRightOperand(rightOperand) : getClassName() + " Invalid operand" + rightOperand;

        _rightOperand = rightOperand;
        _rightOperand.setFather(this);
    }

    /**
     * Returns true if the expression is a valid operand.
     */
    public abstract boolean isValidOperand(Expression operand);

    /**
     * Per-side checks fall back to isValidOperand. Override these to make the left and right sides
     * accept different operands.
     */
    public boolean isValidLeftOperand(Expression operand)
    {
        return isValidOperand(operand);
    }

    public boolean isValidRightOperand(Expression operand)
    {
        return isValidOperand(operand);
    }

    /**
     *  ref replaceChild in Expresssion
     */
    public boolean replaceChild(Expression oldChild, Expression newChild)
    {
        assert oldChild != null;
        assert newChild != null;

        boolean retVal = false;

        // Matching is by identity, not equals. If one object is both operands, only the left one
        // is replaced.
        if ( getLeftOperand() == oldChild ) {
            setLeftOperand(newChild);
            retVal = true;
        }
        else if ( getRightOperand() == oldChild ) {
            setRightOperand(newChild);
            retVal = true;
        }   // else if ( getRightOperand() == oldChild )
        return retVal;
    } // replaceChild
} // BinaryOperator
